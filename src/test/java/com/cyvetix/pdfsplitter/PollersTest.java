/*
 * Runs the same scenarios against the three polling services. NoPlayPollJobService is started as a
 * JobService, NoPlayPollService is given a null intent, and PollService gets the job id in its
 * intent. The scenarios are a two-point split whose parts are queued for download, a split that
 * fails, two splits polled together, denied storage permission, and no network. Each test starts a
 * ConversionServer on a fixed port and uploads through TestSupport. AsyncTask work runs on the
 * calling thread, so a poll has finished when poll returns. Some tests set the subscribed or
 * Play-services flag before polling.
 */
package com.cyvetix.pdfsplitter;

import static com.cyvetix.pdfsplitter.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobParameters;
import android.content.Intent;
import android.os.Environment;

import com.cyvetix.pdfsplitter.stubs.ConversionServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;

/** The three pollers, each on a split that succeeded, one that failed, and no network. */
@RunWith(RobolectricTestRunner.class)
public class PollersTest {

    /**
     * Action of the ordinary result broadcast; its intent_status extra carries the outcome that
     * assertFailureNotified checks.
     */
    private static final String NOTIFICATION = "com.cyvetix.pdfsplitter.ACTION_SHOW_NOTIFICATION";
    private static final String NETWORK_NOTIFICATION = "com.cyvetix.pdfsplitter.ACTION_SHOW_NETWORK_NOTIFICATION";

    /**
     * Started in setUp and stopped in tearDown, so each test gets its own running server, even
     * after an earlier test failed.
     */
    private final ConversionServer server = new ConversionServer(8642);
    private AppSettings settings;
    private ConversionJob job;
    /**
     * Set only by poll for NoPlayPollJobService, so only the job-scheduler tests may read it.
     */
    private ShadowJobService jobService;

    @Before
    public void setUp() {
        TestSupport.reset();
        server.start();
        settings = new AppSettings(app());
        // Runs AsyncTask bodies inline on the caller's thread. Without this, a poll would return
        // before its work ran and the assertions would see the old queues.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Drives one poll pass through the chosen service directly, with nothing scheduled. The
     * job-scheduler variant gets a shadow-created JobParameters, and its shadow is kept so the
     * tests can check jobFinished. PollService needs the INTENT_ID extra naming the job, so job
     * must be set before this is called.
     */
    private void poll(Class<?> poller) {
        if (poller == NoPlayPollJobService.class) {
            NoPlayPollJobService service = Robolectric.buildService(NoPlayPollJobService.class).create().get();
            jobService = Shadow.extract(service);
            service.onStartJob(Shadow.newInstanceOf(JobParameters.class));
        } else if (poller == NoPlayPollService.class) {
            Robolectric.buildService(NoPlayPollService.class).create().get().onHandleIntent(null);
        } else {
            Robolectric.buildService(PollService.class).create().get()
                    .onHandleIntent(PollService.createIntent(app()).putExtra("INTENT_ID", job.getJobId()));
        }
    }

    private void assertPartsQueuedAndDownloadStarted(Class<?> poller) throws Exception {
        // A six-page document split at "2 4" gives three parts: pages 1-2, 3-4 and 5-6.
        job = TestSupport.uploadSixPages("2 4");
        poll(poller);

        ArrayList<ConversionJob> parts = settings.getDownloadingJobs();
        assertEquals(3, parts.size());
        for (int i = 0; i < 3; i++) {
            // Parts are named after the source with _part_ and a 1-based index, and each part's
            // URL ends in the same index, in order.
            assertEquals("six_part_" + (i + 1) + ".pdf", parts.get(i).getFilePath());
            assertTrue(parts.get(i).getFileUrl().endsWith("/" + (i + 1) + ".pdf"));
            assertEquals(3, parts.get(i).getStatus());
        }
        // The parts take the place of the split job in the list.
        assertEquals(3, settings.getJobs().size());
        // findJobById gives null because the split job has been replaced by its parts.
        assertEquals(null, PdfUtils.findJobById(job.getJobId(), settings.getJobs()));
        // The poll must also have started DownloadFileService to fetch the queued parts.
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(DownloadFileService.class.getName(), started.getComponent().getClassName());
    }

    private void assertFailureNotified(Class<?> poller) throws Exception {
        // "9" is past the last of six pages. The expected outcome is status 5, a "failed"
        // notification, and nothing queued for download.
        job = TestSupport.uploadSixPages("9");
        poll(poller);
        assertEquals(5, PdfUtils.findJobById(job.getJobId(), settings.getJobs()).getStatus());
        assertEquals("failed", TestSupport.broadcasts(NOTIFICATION).get(0).getStringExtra("intent_status"));
        assertEquals(0, settings.getDownloadingJobs().size());
    }

    private void assertTwoSplitsAreEachReplacedByTheirParts(Class<?> poller) throws Exception {
        ConversionJob first = TestSupport.uploadSixPages("2");
        // A second, two-page job split at "1" is queued and uploaded next to the first, so one
        // poll must handle both. That gives 2 parts each, 4 in all, and neither original job
        // remains.
        job = TestSupport.queue(TestSupport.pdf(new File(Environment.getExternalStorageDirectory(), "Docs"), "two.pdf", 2), "1");
        TestSupport.upload();
        poll(poller);
        assertEquals(4, settings.getDownloadingJobs().size());
        assertEquals(4, settings.getJobs().size());
        assertNull(PdfUtils.findJobById(first.getJobId(), settings.getJobs()));
        assertNull(PdfUtils.findJobById(job.getJobId(), settings.getJobs()));
    }

    private void assertDeniedStorageFailsTheJobOnce(Class<?> poller) throws Exception {
        job = TestSupport.uploadSixPages("2 4");
        // With write permission to external storage denied, the poll must send exactly one
        // notification and leave the job as the only entry, at status 5, rather than replacing it
        // with parts.
        shadowOf(app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        poll(poller);
        assertEquals(1, TestSupport.broadcasts(NOTIFICATION).size());
        assertEquals(1, settings.getJobs().size());
        assertEquals(5, settings.getJobs().get(0).getStatus());
    }

    private void assertNetworkNoticeOnce(Class<?> poller) throws Exception {
        job = TestSupport.uploadSixPages("2");
        // Polling twice while offline checks three things: the network notice is sent only once,
        // the job keeps status 2, and it stays in the processing queue.
        TestSupport.offline();
        poll(poller);
        poll(poller);
        assertEquals(1, TestSupport.broadcasts(NETWORK_NOTIFICATION).size());
        assertEquals(2, PdfUtils.findJobById(job.getJobId(), settings.getJobs()).getStatus());
        assertEquals(1, settings.getProcessingJobs().size());
    }

    @Test
    public void jobSchedulerPollerQueuesPartsAndStartsTheDownload() throws Exception {
        settings.setUserSubscribed(true);
        assertPartsQueuedAndDownloadStarted(NoPlayPollJobService.class);
        // Once the parts are queued, the job service reports the job finished without asking to be
        // rescheduled.
        assertTrue(jobService.getIsJobFinished());
        assertFalse(jobService.getIsRescheduleNeeded());
    }

    @Test
    public void jobSchedulerPollerReplacesEachOfTwoSplitsByItsParts() throws Exception {
        assertTwoSplitsAreEachReplacedByTheirParts(NoPlayPollJobService.class);
    }

    @Test
    public void jobSchedulerPollerFailsAJobOnceWithoutStorage() throws Exception {
        assertDeniedStorageFailsTheJobOnce(NoPlayPollJobService.class);
    }

    @Test
    public void jobSchedulerPollerReportsAFailedSplit() throws Exception {
        assertFailureNotified(NoPlayPollJobService.class);
    }

    @Test
    public void jobSchedulerPollerOfflineNoticesOnceAndRetries() throws Exception {
        assertNetworkNoticeOnce(NoPlayPollJobService.class);
        // When offline, the job-scheduler poller asks to be rescheduled instead.
        assertTrue(jobService.getIsRescheduleNeeded());
    }

    @Test
    public void alarmPollerQueuesPartsAndStartsTheDownload() throws Exception {
        assertPartsQueuedAndDownloadStarted(NoPlayPollService.class);
    }

    @Test
    public void alarmPollerReplacesEachOfTwoSplitsByItsParts() throws Exception {
        assertTwoSplitsAreEachReplacedByTheirParts(NoPlayPollService.class);
    }

    @Test
    public void alarmPollerFailsAJobOnceWithoutStorage() throws Exception {
        assertDeniedStorageFailsTheJobOnce(NoPlayPollService.class);
    }

    @Test
    public void alarmPollerReportsAFailedSplit() throws Exception {
        assertFailureNotified(NoPlayPollService.class);
    }

    @Test
    public void alarmPollerOfflineNoticesOnce() throws Exception {
        assertNetworkNoticeOnce(NoPlayPollService.class);
    }

    @Test
    public void playServicesPollerQueuesPartsAndStartsTheDownload() throws Exception {
        settings.setPlayServicesAvailable(true);
        assertPartsQueuedAndDownloadStarted(PollService.class);
    }

    @Test
    public void playServicesPollerReplacesEachOfTwoSplitsByItsParts() throws Exception {
        settings.setPlayServicesAvailable(true);
        assertTwoSplitsAreEachReplacedByTheirParts(PollService.class);
    }

    @Test
    public void playServicesPollerFailsAJobOnceWithoutStorage() throws Exception {
        settings.setPlayServicesAvailable(true);
        assertDeniedStorageFailsTheJobOnce(PollService.class);
    }

    @Test
    public void playServicesPollerReportsAFailedSplit() throws Exception {
        settings.setPlayServicesAvailable(true);
        assertFailureNotified(PollService.class);
    }

    @Test
    public void playServicesPollerOfflineNoticesOnce() throws Exception {
        settings.setPlayServicesAvailable(true);
        assertNetworkNoticeOnce(PollService.class);
    }
}
