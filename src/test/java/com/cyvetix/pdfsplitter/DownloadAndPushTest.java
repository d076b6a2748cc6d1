/*
 * Runs the split flow against a local ConversionServer. TestSupport.uploadSixPages sets up a
 * six-page job, a NoPlayPollService pass turns the finished task into queued parts, and
 * DownloadFileService then fetches them. Other cases check the failure notices, the effect of
 * onTaskRemoved mid-download, and how MyFirebaseMessagingService queues parts from a push.
 * Services are called through onHandleIntent directly, so everything runs on the test thread
 * except the socket host thread.
 */
package com.cyvetix.pdfsplitter;

import static com.cyvetix.pdfsplitter.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cyvetix.pdfsplitter.stubs.ConversionServer;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/** Parts reach the output folder; a push message queues them as a poll would. */
@RunWith(RobolectricTestRunner.class)
public class DownloadAndPushTest {

    /**
     * Action carrying user-facing results; the tests count these intents to count notices.
     */
    private static final String NOTIFICATION = "com.cyvetix.pdfsplitter.ACTION_SHOW_NOTIFICATION";

    /**
     * One server object serves every test: setUp starts it and tearDown stops it.
     */
    private final ConversionServer server = new ConversionServer(8642);
    private AppSettings settings;
    private ConversionJob job;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server.start();
        settings = new AppSettings(app());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void download() {
        // The intent is null, so the work comes only from the parts queued in settings.
        Robolectric.buildService(DownloadFileService.class).create().get().onHandleIntent(null);
    }

    @Test
    public void downloadSavesEachPartAndMarksItReady() throws Exception {
        // Splitting after pages 2 and 4 gives pages 1-2, 3-4 and 5-6, hence three two-page parts
        // below.
        job = TestSupport.uploadSixPages("2 4");
        Robolectric.buildService(NoPlayPollService.class).create().get().onHandleIntent(null);
        download();

        File output = PdfServiceClient.getOutputDirectory(app());
        ArrayList<ConversionJob> jobs = settings.getJobs();
        assertEquals(3, jobs.size());
        for (int i = 0; i < 3; i++) {
            ConversionJob part = jobs.get(i);
            // Status 4 is what the list shows as Ready, as MainActivityTest checks.
            assertEquals(4, part.getStatus());
            assertEquals("six_part_" + (i + 1) + ".pdf", part.getFileName());
            assertEquals(new File(output, part.getFileName()).getPath(), part.getFilePath());
            assertEquals(2, TestSupport.pageCount(new File(part.getFilePath())));
        }
        // Every queued part was consumed. The notices carry no intent_status, which MainActivity
        // reads as complete.
        assertEquals(0, settings.getDownloadingJobs().size());
        ArrayList<Intent> notices = TestSupport.broadcasts(NOTIFICATION);
        assertEquals(3, notices.size());
        assertFalse(notices.get(0).hasExtra("intent_status"));
        // A part that is ready stays so when the list checks its file.
        assertFalse(PdfUtils.markMissingFiles(jobs));
    }

    @Test
    public void failedDownloadIsReportedAndDropped() throws Exception {
        // Splitting after page 3 gives two parts. Stopping the server after the poll makes both
        // downloads fail: two notices, the first marked failed, and nothing left in the queue or
        // the folder.
        job = TestSupport.uploadSixPages("3");
        Robolectric.buildService(NoPlayPollService.class).create().get().onHandleIntent(null);
        server.stop();
        download();
        assertEquals(2, TestSupport.broadcasts(NOTIFICATION).size());
        assertEquals("failed", TestSupport.broadcasts(NOTIFICATION).get(0).getStringExtra("intent_status"));
        assertEquals(0, settings.getDownloadingJobs().size());
        assertEquals(0, PdfServiceClient.getOutputDirectory(app()).list().length);
    }

    private ConversionJob part(String name, String downloadUrl) {
        ConversionJob part = new ConversionJob();
        part.setJobId(PdfUtils.generateJobId());
        part.setFileName(name);
        // The path is just the bare name, so a successful download would save under that name in
        // the output folder.
        part.setFilePath(name);
        part.setFileUrl(downloadUrl);
        return part;
    }

    @Test
    public void aSkippedPartDoesNotSilenceTheNextFailure() throws Exception {
        DownloadFileService service = Robolectric.buildService(DownloadFileService.class).create().get();
        // Queued for download but no longer listed: dropped without a notice.
        settings.addDownloadingJob(part("gone.pdf", "http://127.0.0.1:8642/none"));
        service.onHandleIntent(null);
        // Added with addForDownload so the part is both listed and queued. Its failure must give
        // the only notice, which shows that the earlier silent skip did not suppress it.
        settings.addForDownload(part("listed.pdf", "http://127.0.0.1:8642/none"));
        TestSupport.offline();
        service.onHandleIntent(null);
        assertEquals(1, TestSupport.broadcasts(NOTIFICATION).size());
        assertEquals("failed", TestSupport.broadcasts(NOTIFICATION).get(0).getStringExtra("intent_status"));
    }

    @Test
    public void removingTheTaskFailsThePartBeingDownloaded() throws Exception {
        job = TestSupport.uploadSixPages("2 4");
        Robolectric.buildService(NoPlayPollService.class).create().get().onHandleIntent(null);
        final DownloadFileService service = Robolectric.buildService(DownloadFileService.class).create().get();
        try (final ServerSocket socket = new ServerSocket(0)) {
            // The last part comes from here, and the task is removed while it downloads.
            ConversionJob inFlight = settings.getDownloadingJobs().get(1);
            // Removed before the URL change and added back after, so the queue holds the part with
            // the socket address.
            settings.removeDownloadingJob(inFlight);
            inFlight.setFileUrl("http://127.0.0.1:" + socket.getLocalPort() + "/2.pdf");
            settings.addDownloadingJob(inFlight);
            // Reads up to the blank line that ends the request headers, so onTaskRemoved runs
            // while the download waits for a response, and only then sends a 200 with a four-byte
            // body.
            Thread host = new Thread(() -> {
                try (Socket client = socket.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    while (!request.readLine().isEmpty()) {
                    }
                    service.onTaskRemoved(null);
                    client.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 4\r\n\r\n%PDF".getBytes());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            host.start();
            service.onHandleIntent(null);
            host.join();
            // Despite the 200 answer, the part whose task was removed mid-download must end with
            // status 9; both parts still send a notice.
            assertEquals(9, PdfUtils.findJobById(inFlight.getJobId(), settings.getJobs()).getStatus());
        }
        assertEquals(2, TestSupport.broadcasts(NOTIFICATION).size());
        assertEquals(0, settings.getDownloadingJobs().size());
    }

    /**
     * Builds the data a push carries: status, result text and the first stored job's task id,
     * passed straight to onMessageReceived.
     */
    private void push(String status, String result) {
        HashMap<String, String> data = new HashMap<>();
        data.put("result", result);
        data.put("status", status);
        data.put("taskId", settings.getJobs().get(0).getTaskId());
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void succeededPushQueuesEveryPartForDownload() throws Exception {
        settings.setPlayServicesAvailable(true);
        job = TestSupport.uploadSixPages("2 4");
        // The part URLs are fetched straight from the server and joined with spaces, which is the
        // result shape the push handler splits into parts.
        ArrayList<String> status = new PdfServiceClient(app()).getTaskStatus(settings.getJobs().get(0).getTaskId(), null);
        push("SUCCEED", status.get(1) + " " + status.get(2) + " " + status.get(3));

        HashSet<String> queued = new HashSet<>();
        for (ConversionJob part : settings.getDownloadingJobs()) {
            queued.add(part.getFileUrl());
            // charAt(length - 5) is the digit before ".pdf" in the URL, so a URL ending in 2.pdf
            // must give a path ending in six_part_2.pdf.
            assertTrue(part.getFilePath().endsWith("six_part_" + part.getFileUrl().charAt(part.getFileUrl().length() - 5) + ".pdf"));
        }
        assertEquals(new HashSet<>(status.subList(1, 4)), queued);
        assertEquals(3, settings.getDownloadingJobs().size());
        assertEquals(3, settings.getJobs().size());
        // Nothing is left processing, and the download service is started, as after a poll.
        assertEquals(0, settings.getProcessingJobs().size());
        assertEquals(DownloadFileService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void failedPushMarksTheJobFailed() throws Exception {
        settings.setPlayServicesAvailable(true);
        // The push reports FAILED, and the job is expected to end with status 5 and a notice
        // marked failed.
        job = TestSupport.uploadSixPages("9");
        push("FAILED", "none");
        assertEquals(5, settings.getJobs().get(0).getStatus());
        assertEquals("failed", TestSupport.broadcasts(NOTIFICATION).get(0).getStringExtra("intent_status"));
    }
}
