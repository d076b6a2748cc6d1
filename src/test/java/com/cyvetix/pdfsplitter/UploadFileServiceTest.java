package com.cyvetix.pdfsplitter;

import static com.cyvetix.pdfsplitter.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Environment;

import com.cyvetix.pdfsplitter.stubs.ConversionServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UploadFileServiceTest {

    /**
     * Each test instance gets a new server; stop() returns at once when already stopped, so
     * tearDown still works after the failed-upload test stops it early.
     */
    private final ConversionServer server = new ConversionServer(8642);
    private AppSettings settings;
    private File pdf;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server.start();
        settings = new AppSettings(app());
        pdf = TestSupport.pdf(new File(Environment.getExternalStorageDirectory(), "Docs"), "six.pdf", 6);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void uploadRequestsTheSplitAndHandsTheJobToTheAlarmPoller() throws Exception {
        ConversionJob job = TestSupport.queue(pdf, "2 4");
        TestSupport.upload();

        assertEquals(0, settings.getUploadingJobs().size());
        ConversionJob processing = settings.getProcessingJobs().get(0);
        assertEquals(job.getJobId(), processing.getJobId());
        assertNotNull(processing.getTaskId());
        assertNotNull(processing.getDocumentId());
        assertEquals("2 4", processing.getPageNumbers());
        // The conversion start time must lie within the last minute, showing it was stamped during
        // this upload.
        assertTrue(System.currentTimeMillis() - processing.getConversionStartedAt() < 60000);
        ConversionJob stored = settings.getJobs().get(0);
        assertEquals(processing.getTaskId(), stored.getTaskId());
        assertTrue(stored.getUploadStartedAt() > 0);
        assertEquals(2, stored.getStatus());
        assertEquals("slow_conversion_start", TestSupport.broadcasts("com.cyvetix.pdfsplitter.ACTION_REFRESH_UI").get(0).getStringExtra("intent_status"));
        // A free user without Play services is polled by alarm, from an hour on.
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // The alarm's PendingIntent is unwrapped to its saved intent to read the target class; the
        // hour's delay itself is not checked.
        assertEquals(NoPlayPollService.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());
        // SUCCEED holds because upload() waited for the split to finish.
        assertEquals("SUCCEED", new PdfServiceClient(app()).getTaskStatus(processing.getTaskId(), null).get(0));
    }

    @Test
    public void subscriberIsPolledByJobScheduler() throws Exception {
        settings.setUserSubscribed(true);
        TestSupport.queue(pdf, "2");
        TestSupport.upload();
        JobScheduler scheduler = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Only the first pending job's service is checked, not whether an alarm was also set.
        assertEquals(NoPlayPollJobService.class.getName(), scheduler.getAllPendingJobs().get(0).getService().getClassName());
    }

    @Test
    public void failedUploadMarksTheJobStatus8() throws Exception {
        // With the server stopped before the upload, the service's calls get no answer, and the
        // job must end with status 8.
        server.stop();
        TestSupport.queue(pdf, "2");
        TestSupport.upload();
        assertEquals(8, settings.getJobs().get(0).getStatus());
        assertEquals("failed", TestSupport.broadcasts("com.cyvetix.pdfsplitter.ACTION_REFRESH_UI").get(0).getStringExtra("intent_status"));
        // No job reached processing, so upload() had nothing to wait for.
        assertEquals(0, settings.getProcessingJobs().size());
    }
}
