/*
 * Static helpers for the Robolectric tests: reset() restores a known device state, pdf() and
 * pageCount() write and read PDFs with PDFBox, queue() stores a job in AppSettings, and upload()
 * runs UploadFileService on it and waits for the server's split. reset() should come first in each
 * test, because the singletons it clears are held in static fields.
 */
package com.cyvetix.pdfsplitter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;

/** What the tests share: a fresh device, PDFs to work on, and the broadcasts the app sent. */
class TestSupport {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** New singletons, mounted storage the app may write to, and a network. */
    static void reset() {
        // The FileDatabase singleton is cleared by reflection on its static instance field, and
        // TaskStore through its own setter.
        ReflectionHelpers.setStaticField(FileDatabase.class, "instance", null);
        TaskStore.setInstance(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric's manifest model drops the receivers' android:priority: put back the -100
        // that lets a visible screen's receiver run first.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app()).getRegisteredReceivers()) {
            // Packages are compared by identity, so only receivers whose class lies in the app's
            // package get -100; all others keep their filter's priority.
            if (wrapper.getBroadcastReceiver().getClass().getPackage() == FileDatabase.class.getPackage()) {
                wrapper.getIntentFilter().setPriority(-100);
            }
        }
    }

    static void offline() {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    static File pdf(File directory, String name, int pages) throws Exception {
        directory.mkdirs();
        File file = new File(directory, name);
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                document.addPage(new PDPage());
            }
            document.save(file);
        }
        return file;
    }

    static int pageCount(File pdf) throws Exception {
        try (PDDocument document = org.apache.pdfbox.Loader.loadPDF(pdf)) {
            return document.getNumberOfPages();
        }
    }

    /** A job as the file chooser makes it and the split screen queues it. */
    static ConversionJob queue(File pdf, String splitPages) {
        // Status 1 is the queued state; after upload() the service test expects 2 on success and 8
        // on failure.
        ConversionJob job = new ConversionJob();
        job.setFileName(pdf.getName());
        job.setStatus(1);
        job.setJobId(PdfUtils.generateJobId());
        job.setFilePath(pdf.getPath());
        // The conversion server splits after each listed page, so "2 4" on six pages gives parts
        // of pages 1-2, 3-4 and 5-6.
        job.setPageNumbers(splitPages);
        AppSettings settings = new AppSettings(app());
        settings.addJob(job);
        settings.addUploadingJob(job);
        return job;
    }

    static ArrayList<Intent> broadcasts(String action) {
        ArrayList<Intent> found = new ArrayList<>();
        // Sent intents are kept in send order, so index 0 is the first broadcast of that action.
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** Runs the upload service on the queued jobs and waits until the server has split them. */
    static void upload() throws Exception {
        // onHandleIntent runs on this thread with a null intent, so the upload is over when it
        // returns; only jobs it moved to processing are waited for.
        Robolectric.buildService(UploadFileService.class).create().get().onHandleIntent(null);
        PdfServiceClient client = new PdfServiceClient(app());
        for (ConversionJob job : new AppSettings(app()).getProcessingJobs()) {
            // The server splits on its own thread, so a job may still be PROCESSING here; this
            // polls every 50 ms up to 100 times, about 5 s, then goes on whatever the status.
            for (int i = 0; i < 100 && "PROCESSING".equals(client.getTaskStatus(job.getTaskId(), null).get(0)); i++) {
                Thread.sleep(50);
            }
        }
    }

    /** A 6-page PDF in the storage's Docs folder, split at splitPages and uploaded. */
    static ConversionJob uploadSixPages(String splitPages) throws Exception {
        ConversionJob job = queue(pdf(new File(Environment.getExternalStorageDirectory(), "Docs"), "six.pdf", 6), splitPages);
        upload();
        return job;
    }
}
