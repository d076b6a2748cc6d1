/*
 * Tests MainActivity. The cases cover row order and status text, refresh on broadcasts, the route
 * through the chooser to the split screen, launch extras, the Play services flag, and how the open
 * button's container reacts to a Snackbar. Jobs are stored straight into AppSettings. Rows are
 * read back by scrolling the RecyclerView and idling the main looper so a holder is bound for the
 * position.
 */
package com.cyvetix.pdfsplitter;

import static com.cyvetix.pdfsplitter.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvetix.pdfsplitter.stubs.ConversionServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private AppSettings settings;

    @Before
    public void setUp() {
        TestSupport.reset();
        settings = new AppSettings(app());
    }

    /**
     * Only name and status matter to the list, so the job gets just those and a fresh id.
     */
    private ConversionJob store(String name, int status) {
        ConversionJob job = new ConversionJob();
        job.setFileName(name);
        job.setStatus(status);
        job.setJobId(PdfUtils.generateJobId());
        settings.addJob(job);
        return job;
    }

    /**
     * Scrolls first because only bound positions have a view holder; a row off screen would have
     * none.
     */
    private String row(Activity activity, int position, int view) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        list.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(view)).getText().toString();
    }

    /**
     * Idles the looper so a Snackbar posted by the receiver is in place before its text is read.
     */
    private String snackbarText(Activity activity) {
        ShadowLooper.idleMainLooper();
        return ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void listsStoredJobsSortedWithTheirStatusAndRefreshesOnBroadcast() throws Exception {
        store("b.pdf", 4);
        store("a.pdf", 2);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // a.pdf comes first although it was stored second; status 2 reads as converting and status
        // 4 as Ready.
        assertEquals("a.pdf", row(activity, 0, R.id.filename_textview));
        assertEquals(app().getString(R.string.file_is_converting), row(activity, 0, R.id.filesize_textview));
        assertEquals("Ready", row(activity, 1, R.id.filesize_textview));

        // Status 8 reads as upload failed in row 2. The broadcast is sent with the PRIVATE
        // permission the receiver requires, and failed on a refresh brings up the upload-failed
        // Snackbar.
        store("c.pdf", 8);
        app().sendBroadcast(new Intent("com.cyvetix.pdfsplitter.ACTION_REFRESH_UI").putExtra("intent_status", "failed"),
                "com.cyvetix.pdfsplitter.PRIVATE");
        assertEquals(app().getString(R.string.upload_failed), snackbarText(activity));
        assertEquals(app().getString(R.string.upload_failed), row(activity, 2, R.id.filesize_textview));

        // A part downloaded while the list is open shows as ready, told by a Snackbar, not a notification.
        ConversionServer server = new ConversionServer(8642);
        server.start();
        try {
            // Splitting after page 5 gives two parts; once the second is taken out of the queue,
            // only the first is downloaded.
            TestSupport.uploadSixPages("5");
            Robolectric.buildService(NoPlayPollService.class).create().get().onHandleIntent(null);
            // Robolectric gives a receiver one pending result for all queued ordered broadcasts: one part is fetched.
            settings.removeDownloadingJob(settings.getDownloadingJobs().get(1));
            Robolectric.buildService(DownloadFileService.class).create().get().onHandleIntent(null);
        } finally {
            server.stop();
        }
        assertEquals(app().getString(R.string.conversion_complete_l), snackbarText(activity));
        assertEquals("six_part_1.pdf", row(activity, 4, R.id.filename_textview));
        assertEquals("Ready", row(activity, 4, R.id.filesize_textview));
        // An empty notification list shows that the open activity kept the download from posting
        // one.
        assertTrue(shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void buttonLeadsToTheChooserAndAChosenFileToTheSplitScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.open_pdf).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FileChooserActivity.class.getName(), chooser.getComponent().getClassName());

        // An empty result intent is enough, because onActivityResult checks only the request and
        // result codes.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        assertEquals(SplitActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationExtrasAreShownAndPlayServicesRecorded() {
        Intent launch = new Intent(app(), MainActivity.class).putExtra("NETWORK_NOTIFICATION", true);
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals(app().getString(R.string.network_connection_dialog_text), snackbarText(activity));
        // With no Play services package installed the flag is false; installing a package with
        // that name and creating a new activity records true.
        assertFalse(settings.isPlayServicesAvailable());

        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app().getPackageManager()).installPackage(playServices);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(settings.isPlayServicesAvailable());
    }

    @Test
    public void fabContainerRisesAboveASnackbar() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout container = (LinearLayout) activity.findViewById(R.id.open_pdf).getParent();
        FabBehavior behavior = (FabBehavior) ((CoordinatorLayout.LayoutParams) container.getLayoutParams()).getBehavior();
        CoordinatorLayout parent = (CoordinatorLayout) container.getParent();

        Snackbar.SnackbarLayout snackbar = new Snackbar.SnackbarLayout(activity);
        // A Snackbar 144 pixels high lifts the container by -144; once the Snackbar is translated
        // down by 144, the lift returns to 0. A plain view is not a dependency.
        snackbar.layout(0, 0, 320, 144);
        assertTrue(behavior.layoutDependsOn(parent, container, snackbar));
        assertFalse(behavior.layoutDependsOn(parent, container, new View(activity)));
        behavior.onDependentViewChanged(parent, container, snackbar);
        assertEquals(-144f, container.getTranslationY(), 0f);
        snackbar.setTranslationY(144);
        behavior.onDependentViewChanged(parent, container, snackbar);
        assertEquals(0f, container.getTranslationY(), 0f);
    }
}
