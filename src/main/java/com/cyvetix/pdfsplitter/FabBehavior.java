/*
 * Lifts a LinearLayout above a Snackbar while one is shown. The behavior depends only on Snackbar
 * layouts and moves the container by the Snackbar's visible height.
 */
package com.cyvetix.pdfsplitter;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class FabBehavior extends CoordinatorLayout.Behavior<LinearLayout> {

    public FabBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, LinearLayout fabContainerLayout,
                     View dependency) {

        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, LinearLayout fabContainerLayout,
                     View dependency) {

        // For example, a 120 px Snackbar fully shown (translation 0) gives -120. While it slides
        // in at translation 120, the result is min(0, 0) = 0, so the container never moves down.
        float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
        fabContainerLayout.setTranslationY(translationY);
        return true;
    }
}
