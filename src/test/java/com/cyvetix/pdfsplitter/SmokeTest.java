package com.cyvetix.pdfsplitter;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void mainListsJobs() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void splitShowsPages() throws Exception {
        File pdf = new File(System.getProperty("java.io.tmpdir"), "six.pdf");
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < 6; i++) doc.addPage(new PDPage());
            doc.save(pdf);
        }
        ConversionJob job = new ConversionJob();
        job.setFilePath(pdf.getPath());
        job.setFileName("six.pdf");
        TaskStore.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).setCurrentTask(job);
        SplitActivity activity = Robolectric.buildActivity(SplitActivity.class).setup().get();
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        assertEquals(6, list.getAdapter().getItemCount());
    }
}
