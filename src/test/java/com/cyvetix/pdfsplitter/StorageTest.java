/*
 * Checks persistence through AppSettings and FileDatabase. Every ConversionJob field must survive
 * a write and a read. A job moves between the upload, processing and download queues, and saveJob
 * inserts or updates. The queues can be filled without the main list, and files added from disk
 * become jobs until deleted. Each test starts from TestSupport.reset, so every stored list begins
 * empty.
 */
package com.cyvetix.pdfsplitter;

import static com.cyvetix.pdfsplitter.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

/** FileDatabase's four tables, as AppSettings and TaskStore use them. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private AppSettings settings;

    @Before
    public void setUp() {
        TestSupport.reset();
        settings = new AppSettings(app());
    }

    /**
     * Each job gets a fresh generated id, which the queue tests compare to tell a part from its
     * source.
     */
    private ConversionJob job(String name) {
        ConversionJob job = new ConversionJob();
        job.setFileName(name);
        job.setJobId(PdfUtils.generateJobId());
        return job;
    }

    @Test
    public void everyStoredValueIsReadBack() {
        ConversionJob job = job("a.pdf");
        job.setFileSize(1234);
        job.setFileDate("1 May 2026");
        job.setTaskId("task");
        job.setIpAddress("ip");
        job.setDocumentId("document");
        job.setFilePath("/sdcard/a.pdf");
        job.setStatus(3);
        job.setConversionStatus("SUCCEED");
        job.setFileUrl("http://127.0.0.1/1.pdf");
        job.setPageNumbers("2 4");
        job.setFileDateInMillis(11);
        job.setUploadStartedAt(22);
        job.setConversionStartedAt(33);
        job.setDownloadStartedAt(44);
        // Every field set above is written by addJob and read back from the first stored job.
        settings.addJob(job);

        ConversionJob read = settings.getJobs().get(0);
        assertEquals("a.pdf", read.getFileName());
        assertEquals(1234, read.getFileSize());
        assertEquals("1 May 2026", read.getFileDate());
        assertEquals("task", read.getTaskId());
        assertEquals("ip", read.getIpAddress());
        assertEquals("document", read.getDocumentId());
        // The path comes back as a Uri, so its getPath is what gets compared.
        assertEquals("/sdcard/a.pdf", read.getFileUri().getPath());
        assertEquals(job.getJobId(), read.getJobId());
        assertEquals(3, read.getStatus());
        assertEquals("SUCCEED", read.getConversionStatus());
        assertEquals("http://127.0.0.1/1.pdf", read.getFileUrl());
        assertEquals("2 4", read.getPageNumbers());
        assertEquals(11, read.getFileDateInMillis());
        assertEquals(22, read.getUploadStartedAt());
        assertEquals(33, read.getConversionStartedAt());
        assertEquals(44, read.getDownloadStartedAt());
    }

    @Test
    public void aJobMovesFromTheUploadQueueToThePollersAndItsPartsToTheDownloads() {
        ConversionJob job = job("a.pdf");
        settings.addJob(job);
        settings.addUploadingJob(job);
        assertEquals(1, settings.getUploadingJobs().size());

        // One call takes the job off the upload queue and puts it on the processing queue.
        settings.moveToProcessing(job);
        assertEquals(0, settings.getUploadingJobs().size());
        assertEquals(1, settings.getProcessingJobs().size());

        ConversionJob part = job("a_part_1.pdf");
        // addForDownload queues the part for download and also adds it to the main list, which
        // then holds the source job and the part.
        settings.addForDownload(part);
        assertEquals(part.getJobId(), settings.getDownloadingJobs().get(0).getJobId());
        assertEquals(2, settings.getJobs().size());
        settings.removeDownloadingJob(part);
        assertEquals(0, settings.getDownloadingJobs().size());
    }

    @Test
    public void saveJobUpdatesAStoredJobAndAddsAMissingOne() {
        ConversionJob job = job("a.pdf");
        // The first saveJob inserts the missing job and the second updates it in place, so the
        // list keeps one entry, now with status 5.
        settings.saveJob(job);
        job.setStatus(5);
        settings.saveJob(job);
        assertEquals(1, settings.getJobs().size());
        assertEquals(5, settings.getJobs().get(0).getStatus());
        settings.removeJob(job);
        assertEquals(0, settings.getJobs().size());
    }

    @Test
    public void queuesAreReadWhileTheMainListIsEmpty() {
        // Each queue accepts a job that was never added to the main job list.
        settings.addUploadingJob(job("a.pdf"));
        settings.addProcessingJob(job("b.pdf"));
        settings.addDownloadingJob(job("c.pdf"));
        assertEquals(1, settings.getUploadingJobs().size());
        assertEquals(1, settings.getProcessingJobs().size());
        assertEquals(1, settings.getDownloadingJobs().size());
    }

    @Test
    public void filesFromDiskAreStoredReadyUntilDeleted() throws Exception {
        File pdf = TestSupport.pdf(app().getFilesDir(), "disk.pdf", 1);
        FileDatabase.getInstance(app()).addFileFromDisk(pdf);
        // A path with no file behind it adds nothing, so only the existing PDF becomes a job.
        FileDatabase.getInstance(app()).addFileFromDisk(new File(app().getFilesDir(), "notes"));
        ArrayList<ConversionJob> jobs = settings.getJobs();
        assertEquals(1, jobs.size());
        // Files from disk are stored with status 4, conversion status "4", and a file date in
        // millis above zero.
        assertEquals(4, jobs.get(0).getStatus());
        assertEquals("4", jobs.get(0).getConversionStatus());
        assertTrue(jobs.get(0).getFileDateInMillis() > 0);
        // deleteFile removes the job stored for that file.
        settings.deleteFile(pdf);
        assertEquals(0, settings.getJobs().size());
    }
}
