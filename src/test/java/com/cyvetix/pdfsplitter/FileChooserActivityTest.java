/*
 * Tests FileChooserActivity. The activity is built with setup and the main looper is drained, and
 * AsyncTask work runs inline so the scan finishes before any assertion. One case puts a PDF and a
 * text file under Docs in external storage and expects a directory header plus one file row.
 * Clicking the file must then leave the current task in TaskStore and finish with RESULT_OK. The
 * other case expects the empty-state view.
 */
package com.cyvetix.pdfsplitter;

import static com.cyvetix.pdfsplitter.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileChooserActivityTest {

    @Before
    public void setUp() {
        TestSupport.reset();
        // Running AsyncTask work on the calling thread makes the scan synchronous, so open()
        // already sees the filled list.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private FileChooserActivity open() {
        FileChooserActivity activity = Robolectric.buildActivity(FileChooserActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void listsPdfsUnderTheirDirectoryAndAClickMakesTheCurrentTask() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        File docs = new File(storage, "Docs");
        TestSupport.pdf(docs, "report.pdf", 2);
        new File(docs, "notes.txt").createNewFile();

        FileChooserActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.filechooser_activity_recycler_view);
        // Two rows, the Docs header and report.pdf; notes.txt is left out, and the file row shows
        // its name without the .pdf ending.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(docs.getPath(), ((TextView) list.getChildAt(0).findViewById(R.id.directory_path)).getText().toString());
        View file = list.getChildAt(1);
        assertEquals("report", ((TextView) file.findViewById(R.id.filename_textview)).getText().toString());

        file.performClick();
        ConversionJob task = TaskStore.getInstance(app()).getCurrentTask();
        assertEquals(new File(docs, "report.pdf").getPath(), task.getFilePath());
        assertEquals("report.pdf", task.getFileName());
        assertEquals(new File(docs, "report.pdf").length(), task.getFileSize());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saysSoWhenThereAreNoPdfs() {
        FileChooserActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_pdf_files_found).getVisibility());
    }
}
