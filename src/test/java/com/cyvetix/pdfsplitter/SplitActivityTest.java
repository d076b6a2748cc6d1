/*
 * Drives SplitActivity over a blank six-page PDF, which setUp places in external storage and
 * registers as TaskStore's current task. The tests cover the page tiles and thumbnails, tile
 * sizing, keeping the document across a restart, refusal of unreadable files, and the one-time
 * info dialog. They also cover long-press split points and their colouring, and the split button's
 * free-conversion, purchase, subscriber and offline paths. Split points after pages 2 and 4 are
 * the common fixture, so the expected page string is "2 4".
 */
package com.cyvetix.pdfsplitter;

import static com.cyvetix.pdfsplitter.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SplitActivityTest {

    private AppSettings settings;
    private SplitActivity activity;
    private RecyclerView pages;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        settings = new AppSettings(app());
        // Status 1 and a fresh job id are set before the task becomes TaskStore's current task.
        // Tests that change its path do so before calling open.
        File pdf = TestSupport.pdf(new File(Environment.getExternalStorageDirectory(), "Docs"), "six.pdf", 6);
        ConversionJob task = new ConversionJob();
        task.setFileName(pdf.getName());
        task.setStatus(1);
        task.setJobId(PdfUtils.generateJobId());
        task.setFilePath(pdf.getPath());
        TaskStore.getInstance(app()).setCurrentTask(task);
    }

    /**
     * Each call builds and resumes a new activity and rebinds pages, so a test that swaps the file
     * must call this afterwards.
     */
    private void open() {
        activity = Robolectric.buildActivity(SplitActivity.class).setup().get();
        pages = activity.findViewById(R.id.recycler_view);
    }

    /**
     * getChildAt counts laid-out children, so a page index maps to a child only while every tile
     * from the first one is attached.
     */
    private View tile(int page) {
        return pages.getChildAt(page).findViewById(R.id.pdf_page_layout);
    }

    /**
     * Returns the background colour of a tile's colouring frame, or 0 when the frame is hidden, so
     * 0 means the tile has no part colour.
     */
    private int colour(int page) {
        View frame = pages.getChildAt(page).findViewById(R.id.coloring_frame);
        return frame.getVisibility() == View.VISIBLE ? ((ColorDrawable) frame.getBackground()).getColor() : 0;
    }

    /**
     * Long-pressing tiles 1 and 3 (pages 2 and 4) adds split points after those pages. Dialogs are
     * then reset so a later getLatestDialog sees only the dialog the split button opens.
     */
    private void splitAfterPages2And4() {
        tile(1).performLongClick();
        tile(3).performLongClick();
        ShadowDialog.reset();
    }

    @Test
    public void showsATilePerPageWithItsNumberAndThumbnail() throws Exception {
        open();
        assertEquals(6, pages.getAdapter().getItemCount());
        assertEquals("6", ((TextView) pages.getChildAt(5).findViewById(R.id.pdf_page_num)).getText().toString());
        ImageView image = pages.getChildAt(0).findViewById(R.id.pdf_image);
        // Thumbnails render off the main thread. The loop tries up to 100 times, 50 ms apart
        // (about five seconds), and idles the looper so the posted bitmap reaches the ImageView.
        for (int i = 0; i < 100 && !(image.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // A letter page is 612 x 792 points; a blank one renders white.
        assertEquals(792, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
        assertEquals(Color.WHITE, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(300, 400));
    }

    @Test
    public void pagesNarrowerThanAColumnKeepTheirSize() throws Exception {
        // A 60 by 80 point page must keep its own size in the tile rather than being scaled to
        // fill a column.
        File pdf = new File(Environment.getExternalStorageDirectory(), "small.pdf");
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage(new PDRectangle(60, 80)));
            document.save(pdf);
        }
        TaskStore.getInstance(app()).getCurrentTask().setFilePath(pdf.getPath());
        open();
        assertEquals(60, tile(0).getLayoutParams().width);
        assertEquals(80, tile(0).getLayoutParams().height);
    }

    /**
     * Counts live threads named ThumbnailRenderer, so a restart that started a second renderer
     * shows up as a higher count.
     */
    private static int thumbnailThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("ThumbnailRenderer")) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void aRestartKeepsTheOpenDocument() {
        ActivityController<SplitActivity> controller = Robolectric.buildActivity(SplitActivity.class).setup();
        int threads = thumbnailThreads();
        // Pause, stop, restart and resume without a destroy must not start another renderer
        // thread, and the adapter must still hold six pages.
        controller.pause().stop().restart().resume();
        assertEquals(threads, thumbnailThreads());
        assertEquals(6, ((RecyclerView) controller.get().findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void unreadableFilesAreRefused() throws Exception {
        // An encrypted file with a user password, a text file with a .pdf name, and a file that
        // does not exist must each show the cannot_open toast and finish the activity.
        File locked = new File(Environment.getExternalStorageDirectory(), "locked.pdf");
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.protect(new StandardProtectionPolicy("owner", "user", new AccessPermission()));
            document.save(locked);
        }
        File notAPdf = new File(Environment.getExternalStorageDirectory(), "notes.pdf");
        Files.write(notAPdf.toPath(), "notes".getBytes());
        File missing = new File(Environment.getExternalStorageDirectory(), "missing.pdf");
        for (File pdf : new File[] {locked, notAPdf, missing}) {
            // Toasts are reset for each file so the assertion sees only this file's toast; the
            // file name serves as the assertion message.
            ShadowToast.reset();
            TaskStore.getInstance(app()).getCurrentTask().setFilePath(pdf.getPath());
            open();
            assertEquals(pdf.getName(), app().getString(R.string.cannot_open), ShadowToast.getTextOfLatestToast());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void infoDialogShowsUntilTicked() {
        open();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        ((CheckBox) info.findViewById(R.id.checkbox_multiple_selection)).setChecked(true);
        assertTrue(settings.isSplitSelectionInfo());
        ShadowDialog.reset();
        open();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void longPressSetsSplitPointsThatColourThePartsAndClearUndoesThem() {
        open();
        splitAfterPages2And4();
        // Splitting after pages 2 and 4 gives parts 1-2, 3-4 and 5-6. Tiles of one part share a
        // colour, neighbouring parts differ, and no tile is 0, so every page is coloured.
        assertEquals(colour(0), colour(1));
        assertNotEquals(colour(1), colour(2));
        assertEquals(colour(2), colour(3));
        assertNotEquals(colour(3), colour(4));
        assertEquals(colour(4), colour(5));
        assertNotEquals(0, colour(0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.split_action).getVisibility());
        // Once a split point exists, the split action takes the back menu's place.
        assertEquals(View.GONE, activity.findViewById(R.id.back_menu).getVisibility());

        // The last page cannot take a split point: a refusal toast appears and the colours stay as
        // they were.
        tile(5).performLongClick();
        assertEquals("Cannot add a split point after the last page.", ShadowToast.getTextOfLatestToast());
        assertEquals(colour(4), colour(5));

        // Clear removes every split point, hides the colours and brings back the back menu.
        activity.findViewById(R.id.clear_layout).performClick();
        assertEquals(0, colour(0));
        assertEquals(View.GONE, activity.findViewById(R.id.split_action).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.back_menu).getVisibility());
    }

    @Test
    public void freeSplitFromThePurchaseDialogQueuesTheTaskAndStartsTheUpload() {
        open();
        splitAfterPages2And4();
        activity.findViewById(R.id.split_action).performClick();
        Dialog purchase = ShadowDialog.getLatestDialog();
        // Choosing free conversion closes the dialog and queues the task for upload with pages "2
        // 4". It also adds the task to the job list, starts UploadFileService, opens MainActivity
        // and marks a file as in process.
        purchase.findViewById(R.id.dialog_free_conversion).performClick();

        assertFalse(purchase.isShowing());
        ConversionJob queued = settings.getUploadingJobs().get(0);
        assertEquals("2 4", queued.getPageNumbers());
        assertEquals("six.pdf", settings.getJobs().get(0).getFileName());
        assertEquals(UploadFileService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFileInProcess());
    }

    @Test
    public void purchaseAnswersUnpaidAndQueuesNothing() {
        open();
        splitAfterPages2And4();
        activity.findViewById(R.id.split_action).performClick();
        Dialog purchase = ShadowDialog.getLatestDialog();
        // Choosing purchase leaves the user unsubscribed, stores no job and starts no service.
        purchase.findViewById(R.id.dialog_purchase).performClick();

        assertFalse(purchase.isShowing());
        assertFalse(settings.isUserSubscribed());
        assertEquals(0, settings.getJobs().size());
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void subscriberSplitsWithoutTheDialog() {
        // A subscriber goes straight to the upload, with no dialog shown.
        settings.setUserSubscribed(true);
        open();
        splitAfterPages2And4();
        activity.findViewById(R.id.split_action).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertNotNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void withoutNetworkTheSplitIsRefused() {
        settings.setUserSubscribed(true);
        // When offline, the split button shows the no_connection toast and stores no job, even for
        // a subscriber.
        TestSupport.offline();
        open();
        splitAfterPages2And4();
        activity.findViewById(R.id.split_action).performClick();
        assertEquals(app().getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(0, settings.getJobs().size());
    }
}
