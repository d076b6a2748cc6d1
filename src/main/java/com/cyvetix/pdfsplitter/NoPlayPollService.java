/*
 * Polls the conversion server for each job AppSettings lists as processing and acts on the status
 * it reports. A null reply, FAILED, or PROCESSING/REQUESTED lasting 179 minutes or more fails the
 * job, while SUCCEED names each returned part and queues it for download. Failure and network
 * notices go out as ordered broadcasts carrying the built Notification. With network the repeating
 * poll alarm is cancelled after the pass; without it a one-time connection notice is shown. Last,
 * for a subscriber whose only processing job is the recorded slow job, polling is rescheduled to
 * start one hour after that job began.
 */
package com.cyvetix.pdfsplitter;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

/**
 * As an IntentService it handles each start intent on a single worker thread, one at a time, so
 * anything that must touch the UI, such as the toasts below, is posted to the main looper instead
 * of run in place.
 */
public class NoPlayPollService extends IntentService {

    /**
     * currentJob, fileName and currentIndex describe the SUCCEED job whose parts are being queued;
     * they are set together when a job reaches SUCCEED, so the part loop and its failure paths all
     * act on the same job object and notification index.
     */
    private ConversionJob currentJob;
    private String fileName;
    private int currentIndex;
    /**
     * False until the first part of the current SUCCEED job has been queued; it gates the one-time
     * move of that job out of the active list.
     */
    private boolean itemQueued;

    /**
     * The same explicit intent starts the service and backs the poll alarm, so
     * PendingIntent.getService with request code 0 finds the matching pending intent when the
     * alarm is cancelled or set again.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, NoPlayPollService.class);
    }

    public NoPlayPollService() {
        // The name given to super names the worker thread that runs onHandleIntent.
        super("ConversionApp");
        // With redelivery on, if the process dies before onHandleIntent returns, the system
        // restarts the service and hands it the same intent again.
        setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Crash reporting is set up at the start of every run so the log lines that follow are
        // recorded.
        Fabric.with(this, new Crashlytics());
        Crashlytics.log("NoPlayPollService started");
        final AppSettings appSettings = new AppSettings(this);
        PdfServiceClient pdfServiceClient = new PdfServiceClient(this);
        if (appSettings.isUserSubscribed()) {
            Crashlytics.log("Paying user");
        } else {
            Crashlytics.log("Free user");
        }

        // Read once per run; the loop walks this list by index, and that index also serves as the
        // failure notification's id.
        ArrayList<ConversionJob> jobs = appSettings.getProcessingJobs();
        // Without network none of the jobs is polled and the poll alarm is left as it is; only the
        // connection notice below may be shown.
        if (PdfUtils.isNetworkAvailable(getApplicationContext())) {
            for (int i = 0; i < jobs.size(); i++) {
                // first entry is the server status, the rest are the download urls of the parts
                ArrayList<String> urls = pdfServiceClient.getTaskStatus(jobs.get(i).getTaskId(), jobs.get(i).getDocumentId());
                // A null reply from the status request fails the job at once, with the same steps
                // as a FAILED status but a different failure reason in the analytics event.
                if (urls == null) {
                    Intent notificationIntent = new Intent(NoPlayPollService.this, MainActivity.class);
                    // Request code 0 with FLAG_UPDATE_CURRENT means every failure notice here
                    // shares one PendingIntent to MainActivity, which is updated rather than
                    // duplicated.
                    PendingIntent pendingIntent = PendingIntent.getActivity(NoPlayPollService.this, 0,
                            notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // The job's index is used as the notification id, so the third job gets id 2,
                    // and a later notice with the same index replaces the one still shown.
                    sendFailureNotification(i, new NotificationCompat.Builder(NoPlayPollService.this)
                            .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                            .setSmallIcon(R.drawable.notification_icon)
                            .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                            .setContentText(jobs.get(i).getFileName() + " " + getString(R.string.failed_to_convert))
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true)
                            .build());
                    // Every failure path sets status 5, removes the job, adds it back with that
                    // status and clears the file-in-process flag, in that order.
                    jobs.get(i).setStatus(5);
                    appSettings.removeJob(jobs.get(i)); // remove failed job
                    appSettings.addJob(jobs.get(i)); // add failed job
                    appSettings.setFileInProcess(false);
                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                            .putCustomAttribute("Output", "Fail")
                            .putCustomAttribute("Failure reason", "GetStatusTask error"));
                    // Skips the status handling below, which would read urls.get(0) from a null
                    // list.
                    continue;
                }
                // The status is always the first entry; any part URLs start at index 1.
                String status = urls.get(0);
                jobs.get(i).setConversionStatus(status);

                // The stored job list is read again for each job because earlier passes of this
                // loop may have removed, added or updated jobs.
                final ArrayList<ConversionJob> activeJobs = appSettings.getJobs();
                boolean searchActive = false;
                // searchActive ends true only if at least one stored job has the same id and none
                // of those matches has status 7; the break stops a later match from setting it
                // back. A job missing from the stored list, or stored with status 7, is therefore
                // inactive.
                for (int j = 0; j < activeJobs.size(); j++) {
                    if (jobs.get(i).getJobId().equals(activeJobs.get(j).getJobId())) {
                        searchActive = true;
                        if (activeJobs.get(j).getStatus() == 7) {
                            searchActive = false;
                            break;
                        }
                    }
                }
                // An inactive job is dropped and none of the status branches run for it in this
                // pass.
                if (!searchActive) {
                    appSettings.removeJob(jobs.get(i));
                } else {
                    // A status other than PROCESSING, REQUESTED, SUCCEED or FAILED falls through
                    // every branch, so the job stays as it is until the next poll.
                    if (status.equals("PROCESSING") || status.equals("REQUESTED")) { // PROCESSING (check for stuck job)
                        // Minutes since the upload ended. For example, a job started 3 h ago gives
                        // 10,800,000 ms / 1000 / 60 = 180, which is at least 179, so the job is
                        // failed as stuck.
                        long elapsedMinutes = (System.currentTimeMillis() -
                                jobs.get(i).getConversionStartedAt()) / 1000 / 60;
                        // A free user's job counts as stuck once 179 whole minutes have passed;
                        // below that nothing happens and the job is polled again later.
                        if (!appSettings.isUserSubscribed() && elapsedMinutes >= 179) {
                            Intent notificationIntent = new Intent(NoPlayPollService.this, MainActivity.class);
                            PendingIntent pendingIntent = PendingIntent.getActivity(NoPlayPollService.this, 0,
                                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            sendFailureNotification(i, new NotificationCompat.Builder(NoPlayPollService.this)
                                    .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                    .setSmallIcon(R.drawable.notification_icon)
                                    .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                    .setContentText(jobs.get(i).getFileName() + " " + getString(R.string.failed_to_convert))
                                    .setContentIntent(pendingIntent)
                                    .setAutoCancel(true)
                                    .build());
                            jobs.get(i).setStatus(5);
                            appSettings.removeJob(jobs.get(i)); // remove failed job
                            appSettings.addJob(jobs.get(i)); // add failed job
                            appSettings.setFileInProcess(false);
                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                    .putCustomAttribute("Output", "Fail")
                                    .putCustomAttribute("Failure reason", "Conversion stuck"));
                            if (appSettings.isUserSubscribed()) {
                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                        .putCustomAttribute("Users", "Paying"));
                            } else {
                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                        .putCustomAttribute("Users", "Free"));
                            }
                        }
                        // A subscriber's stuck job gets the same notice, status change and
                        // analytics as the free case; isUserSubscribed is read again for this
                        // test, so the two blocks split the stuck case by plan.
                        if (appSettings.isUserSubscribed() && elapsedMinutes >= 179) {
                            Intent notificationIntent = new Intent(NoPlayPollService.this, MainActivity.class);
                            PendingIntent pendingIntent = PendingIntent.getActivity(NoPlayPollService.this, 0,
                                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            sendFailureNotification(i, new NotificationCompat.Builder(NoPlayPollService.this)
                                    .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                    .setSmallIcon(R.drawable.notification_icon)
                                    .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                    .setContentText(jobs.get(i).getFileName() + " " + getString(R.string.failed_to_convert))
                                    .setContentIntent(pendingIntent)
                                    .setAutoCancel(true)
                                    .build());
                            jobs.get(i).setStatus(5);
                            appSettings.removeJob(jobs.get(i));
                            appSettings.addJob(jobs.get(i));
                            appSettings.setFileInProcess(false);
                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                    .putCustomAttribute("Output", "Fail")
                                    .putCustomAttribute("Failure reason", "Conversion stuck"));
                            if (appSettings.isUserSubscribed()) {
                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                        .putCustomAttribute("Users", "Paying"));
                            } else {
                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                        .putCustomAttribute("Users", "Free"));
                            }
                        }
                    } else if (status.equals("SUCCEED")) {
                        // The job's index is kept as the notification id for any failure raised
                        // while its parts are queued.
                        currentIndex = i;
                        currentJob = jobs.get(i);
                        fileName = currentJob.getFileName();
                        // Cleared here so each SUCCEED job moves out of the active list on its own
                        // first queued part, whatever happened to earlier jobs in this run.
                        itemQueued = false;
                        // Parts are numbered from 1, matching their index in urls. For example,
                        // ["SUCCEED", a, b] queues parts 1 and 2, while a reply holding only the
                        // status runs no part at all and logs no success event.
                        for (int j = 1; j < urls.size(); j++) {

                            // Storage access is a runtime permission only from API 23; on older
                            // versions the else branch queues parts without checking.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // A denied permission posts one toast and one failure
                                // notification for the job and ends its part loop.
                                if (ContextCompat.checkSelfPermission(this, Manifest.permission.
                                        WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                    // The toast is posted through a Handler on the main looper
                                    // because this code runs on the service's worker thread.
                                    new Handler(getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(NoPlayPollService.this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                    Intent notificationIntent = new Intent(NoPlayPollService.this, MainActivity.class);
                                    PendingIntent pendingIntent = PendingIntent.getActivity(NoPlayPollService.this, 0,
                                            notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                    Notification notification = new NotificationCompat.Builder(NoPlayPollService.this)
                                            .setTicker(getString(R.string.app_name) + " "
                                                    + getString(R.string.conversion_failed))
                                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                            .setSmallIcon(R.drawable.notification_icon)
                                            .setContentTitle(getString(R.string.app_name) + " "
                                                    + getString(R.string.failed_to_convert))
                                            .setContentText(currentJob.getFileName() + " "
                                                    + getString(R.string.failed_to_convert))
                                            .setContentIntent(pendingIntent)
                                            .setAutoCancel(true)
                                            .build();
                                    // currentIndex holds the same value as i, so this notice uses
                                    // the job's usual notification id.
                                    sendFailureNotification(currentIndex, notification);
                                    currentJob.setStatus(5);
                                    appSettings.removeJob(currentJob);
                                    appSettings.addJob(currentJob);
                                    appSettings.setFileInProcess(false);
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Output", "Fail")
                                            .putCustomAttribute("Failure reason", "Storage permission"));
                                    if (appSettings.isUserSubscribed()) {
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Users", "Paying"));
                                    } else {
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Users", "Free"));
                                    }
                                    // The permission holds for every part, so the job fails once.
                                    break;
                                } else {
                                    String pdfName;
                                    // fileName must contain a '.', or substring(0, -1) throws. For
                                    // "report.pdf" and j = 2 this builds "report_part_2.pdf"
                                    // before it is made unique.
                                    pdfName = fileName.substring(0, fileName.lastIndexOf('.'));
                                    pdfName += "_part_" + j;
                                    pdfName += ".pdf";
                                    // A null name from generateUniqueFileName sends this part to
                                    // the storage-not-available branch.
                                    pdfName = PdfUtils.generateUniqueFileName(pdfName, this);
                                    if (pdfName != null) {
                                        currentJob.setFilePath(pdfName);
                                        currentJob.setFileUrl(urls.get(j));
                                        // Each part is stored as its own copy of the job, with the
                                        // part's file path, its download URL and status 3.
                                        currentJob.setStatus(3);
                                        long conversionEndTime = System.currentTimeMillis();
                                        // The stored job is looked up by the id currentJob carries
                                        // at this point, before it is replaced below.
                                        ConversionJob job = PdfUtils.findJobById(currentJob.getJobId(), appSettings.getJobs());
                                        if (job != null) {
                                            // Paid runs log the split time in seconds and free
                                            // runs in minutes, both by integer division. For
                                            // 150,000 ms that gives 150 seconds, or 2 minutes.
                                            if (appSettings.isUserSubscribed()) {
                                                Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                                        .putCustomAttribute("Split time paid (sec)",
                                                                (conversionEndTime - job.getConversionStartedAt()) / 1000));
                                                // Marks the start of the download for this part; it
                                                // is only set when the stored job was found.
                                                currentJob.setDownloadStartedAt(System.currentTimeMillis());
                                            } else {
                                                Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                                        .putCustomAttribute("Split time free (min)",
                                                                (conversionEndTime - job.getConversionStartedAt()) / 60000));
                                                currentJob.setDownloadStartedAt(System.currentTimeMillis());
                                            }
                                        }
                                        // itemQueued is cleared for each job that succeeded, so
                                        // only its first part moves the job to the active list.
                                        // Its later parts skip this.
                                        if (!itemQueued) {
                                            appSettings.moveToProcessing(currentJob);
                                            appSettings.removeJob(currentJob);
                                            itemQueued = true;
                                        }
                                        // Every queued part gets a freshly generated id before it
                                        // is saved, so the parts of one job are stored under
                                        // different ids.
                                        currentJob.setJobId(PdfUtils.generateJobId());
                                        // The job is saved and then added to the download queue,
                                        // so the download entry carries the new path, URL, status
                                        // and id.
                                        appSettings.updateJob(currentJob);
                                        appSettings.addForDownload(currentJob);
                                        Intent intentBroad = new Intent("com.cyvetix.pdfsplitter.ACTION_REFRESH_UI");
                                        // Only receivers holding the app's private permission get
                                        // this refresh broadcast.
                                        sendBroadcast(intentBroad, "com.cyvetix.pdfsplitter.PRIVATE");
                                        // The download service is started once for each queued
                                        // part.
                                        startService(DownloadFileService.createIntent(this));
                                    } else { // storage not available
                                        // Unlike the permission case, the part loop does not break
                                        // here, so later parts of the same job are still tried.
                                        new Handler(getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(NoPlayPollService.this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                        Intent notificationIntent = new Intent(NoPlayPollService.this, MainActivity.class);
                                        PendingIntent pendingIntent = PendingIntent.getActivity(NoPlayPollService.this, 0,
                                                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                        Notification notification = new NotificationCompat.Builder(NoPlayPollService.this)
                                                .setTicker(getString(R.string.app_name) + " "
                                                        + getString(R.string.conversion_failed))
                                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                                .setSmallIcon(R.drawable.notification_icon)
                                                .setContentTitle(getString(R.string.storage_not_available))
                                                .setContentText(currentJob.getFileName() + " "
                                                        + getString(R.string.failed_to_convert))
                                                .setContentIntent(pendingIntent)
                                                .setAutoCancel(true)
                                                .build();
                                        // The title names storage, while the ticker and text match
                                        // the other failure notices.
                                        sendFailureNotification(currentIndex, notification);
                                        currentJob.setStatus(5);
                                        appSettings.removeJob(currentJob);
                                        appSettings.addJob(currentJob);
                                        appSettings.setFileInProcess(false);
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Output", "Fail")
                                                .putCustomAttribute("Failure reason", "Storage not available"));
                                        if (appSettings.isUserSubscribed()) {
                                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                    .putCustomAttribute("Users", "Paying"));
                                        } else {
                                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                    .putCustomAttribute("Users", "Free"));
                                        }
                                    }
                                }
                            } else {
                                // Below API 23 the permission is granted at install, so these
                                // steps match the permitted branch: name the part, store it, queue
                                // it and start the download service.
                                String pdfName;
                                pdfName = fileName.substring(0, fileName.lastIndexOf('.'));
                                pdfName += "_part_" + j;
                                pdfName += ".pdf";
                                pdfName = PdfUtils.generateUniqueFileName(pdfName, this);
                                // A null unique name is handled as unavailable storage, as in the
                                // branch above.
                                if (pdfName != null) {
                                    currentJob.setFilePath(pdfName);
                                    currentJob.setFileUrl(urls.get(j));
                                    currentJob.setStatus(3);
                                    long conversionEndTime = System.currentTimeMillis();
                                    ConversionJob job = PdfUtils.findJobById(currentJob.getJobId(), appSettings.getJobs());
                                    if (job != null) {
                                        if (appSettings.isUserSubscribed()) {
                                            Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                                    .putCustomAttribute("Split time paid (sec)",
                                                            (conversionEndTime - job.getConversionStartedAt()) / 1000));
                                            currentJob.setDownloadStartedAt(System.currentTimeMillis());
                                        } else {
                                            Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                                    .putCustomAttribute("Split time free (min)",
                                                            (conversionEndTime - job.getConversionStartedAt()) / 60000));
                                            currentJob.setDownloadStartedAt(System.currentTimeMillis());
                                        }
                                    }
                                    // Same one-time move as above: only the first queued part of
                                    // this job moves it to processing and removes it from the
                                    // active list.
                                    if (!itemQueued) {
                                        appSettings.moveToProcessing(currentJob);
                                        appSettings.removeJob(currentJob);
                                        itemQueued = true;
                                    }
                                    // A new id for each part keeps the stored copies of one job
                                    // apart.
                                    currentJob.setJobId(PdfUtils.generateJobId());
                                    appSettings.updateJob(currentJob);
                                    appSettings.addForDownload(currentJob);
                                    Intent intentBroad = new Intent("com.cyvetix.pdfsplitter.ACTION_REFRESH_UI");
                                    sendBroadcast(intentBroad, "com.cyvetix.pdfsplitter.PRIVATE");
                                    startService(DownloadFileService.createIntent(this));
                                } else { // storage not available
                                    // After this failure the loop still goes on to the next part.
                                    new Handler(getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(NoPlayPollService.this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                    Intent notificationIntent = new Intent(NoPlayPollService.this, MainActivity.class);
                                    PendingIntent pendingIntent = PendingIntent.getActivity(NoPlayPollService.this, 0,
                                            notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                    Notification notification = new NotificationCompat.Builder(NoPlayPollService.this)
                                            .setTicker(getString(R.string.app_name) + " "
                                                    + getString(R.string.conversion_failed))
                                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                            .setSmallIcon(R.drawable.notification_icon)
                                            .setContentTitle(getString(R.string.storage_not_available))
                                            .setContentText(currentJob.getFileName() + " "
                                                    + getString(R.string.failed_to_convert))
                                            .setContentIntent(pendingIntent)
                                            .setAutoCancel(true)
                                            .build();
                                    sendFailureNotification(currentIndex, notification);
                                    currentJob.setStatus(5);
                                    appSettings.removeJob(currentJob);
                                    appSettings.addJob(currentJob);
                                    appSettings.setFileInProcess(false);
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Output", "Fail")
                                            .putCustomAttribute("Failure reason", "Storage not available"));
                                    if (appSettings.isUserSubscribed()) {
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Users", "Paying"));
                                    } else {
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Users", "Free"));
                                    }
                                }
                            }
                            // Logged once for every pass of the part loop that gets this far,
                            // including passes that took a storage failure; the permission break
                            // skips it.
                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                    .putCustomAttribute("Server output", "Success"));
                        }
                    } else if (status.equals("FAILED")) {
                        // A server-reported failure fails the job and also logs the server output
                        // as a failure.
                        Intent notificationIntent = new Intent(NoPlayPollService.this, MainActivity.class);
                        PendingIntent pendingIntent = PendingIntent.getActivity(NoPlayPollService.this, 0,
                                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        sendFailureNotification(i, new NotificationCompat.Builder(NoPlayPollService.this)
                                .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                .setSmallIcon(R.drawable.notification_icon)
                                .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                .setContentText(jobs.get(i).getFileName() + " " + getString(R.string.failed_to_convert))
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true)
                                .build());
                        jobs.get(i).setStatus(5);
                        appSettings.removeJob(jobs.get(i)); // remove failed job
                        appSettings.addJob(jobs.get(i)); // add failed job
                        appSettings.setFileInProcess(false);
                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                .putCustomAttribute("Output", "Fail")
                                .putCustomAttribute("Failure reason", "Conversion"));
                        // Logged as a separate event, apart from the failure reason above.
                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                .putCustomAttribute("Server output", "Fail"));
                        if (appSettings.isUserSubscribed()) {
                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                    .putCustomAttribute("Users", "Paying"));
                        } else {
                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                    .putCustomAttribute("Users", "Free"));
                        }
                    }
                }
            }

            // The pending intent is rebuilt with the same intent and request code 0, so it matches
            // the one the poll alarm was set with.
            Intent pollIntent = createIntent(this);
            PendingIntent pi = PendingIntent.getService(this, 0, pollIntent, 0);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

            // Once the pass is done the repeating poll alarm is cancelled, and the pending intent
            // is then cancelled as well; only the slow-job block below sets a new one.
            alarmManager.cancel(pi); // cancel an alarm according to an intent
            pi.cancel();
        } else if (jobs.size() > 0 && !appSettings.isNetworkNotificationShown()) {
            // The extra is a boolean flag for MainActivity and is sent only with this connection
            // notice.
            Intent networkIntent = new Intent(this, MainActivity.class);
            networkIntent.putExtra("NETWORK_NOTIFICATION", true);
            // Request code 11 is used both for this PendingIntent and as the notification id.
            PendingIntent pi = PendingIntent.getActivity(this, 11,
                    networkIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            sendNetworkNotification(11, new NotificationCompat.Builder(this)
                    .setTicker(getString(R.string.connection_required))
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentTitle(getString(R.string.connection_required))
                    .setContentText(getString(R.string.network_connection_dialog_text))
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .build());
            // The flag stops this notice from being posted again on later runs without network.
            appSettings.setNetworkNotificationShown(true);
        }
        // Read afresh after the polling loop rather than reusing jobs, since the loop may have
        // removed, moved or re-added jobs.
        ArrayList<ConversionJob> processingJobs = appSettings.getProcessingJobs();
        // The null test comes before equals so that a missing slow-job id simply skips the block.
        if (appSettings.isUserSubscribed() && processingJobs.size() == 1
                && appSettings.getSlowConversionJobId() != null
                && appSettings.getSlowConversionJobId().equals(processingJobs.get(0).getJobId())) {
            // Any existing poll alarm is cleared first so at most one is left running after the
            // reschedule below.
            Intent intent2 = createIntent(this);
            PendingIntent pi2 = PendingIntent.getService(this, 0, intent2, 0);
            AlarmManager alarmManager2 = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarmManager2.cancel(pi2); // cancel an alarm according to an intent
            pi2.cancel();

            // The start time is taken from the stored job found by id; if none is found, no alarm
            // is set.
            ConversionJob job = PdfUtils.findJobById(processingJobs.get(0).getJobId(), appSettings.getJobs());
            if (job != null) {
                // wait until one hour has passed since the job started
                long freeDelay = 3600000L - (System.currentTimeMillis()
                        - job.getConversionStartedAt());
                // The delay is one hour minus the time since the job started. A job started 20
                // minutes ago gives 3,600,000 − 1,200,000 = 2,400,000 ms, so polling resumes in 40
                // minutes; after an hour the delay is zero or less and no alarm is set.
                if (freeDelay > 0) {
                    Intent pollIntent = createIntent(this);
                    PendingIntent pi = PendingIntent.getService(this, 0, pollIntent, 0);
                    AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                    // Stores the moment the rescheduled polling was set up.
                    appSettings.setTimeStart(System.currentTimeMillis());
                    // ELAPSED_REALTIME counts time since boot and does not wake the device; being
                    // inexact, the first run and the 15-second repeats may be batched or delayed
                    // by the system.
                    alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + freeDelay,
                            15000L, pi);
                }
            }
        }
    }

    /**
     * The index becomes the notification id. The ordered broadcast starts with RESULT_OK, which
     * the receiver checks before it posts anything.
     */
    void sendFailureNotification(int index, Notification notification) {
        Intent intent = new Intent("com.cyvetix.pdfsplitter.ACTION_SHOW_NOTIFICATION");
        intent.putExtra("REQUEST_CODE", index);
        intent.putExtra("NOTIFICATION", notification);
        intent.putExtra("intent_status", "failed");
        // Sent as an ordered broadcast limited to holders of the app's private permission, so a
        // receiver earlier in the order can change the result code and keep the notice from being
        // shown.
        sendOrderedBroadcast(intent, "com.cyvetix.pdfsplitter.PRIVATE", null, null, Activity.RESULT_OK, null, null);
    }

    /**
     * Works like sendFailureNotification but with its own action and without the status extra.
     */
    void sendNetworkNotification(int requestCode, Notification notification) {
        Intent intent = new Intent("com.cyvetix.pdfsplitter.ACTION_SHOW_NETWORK_NOTIFICATION");
        intent.putExtra("REQUEST_CODE", requestCode);
        intent.putExtra("NOTIFICATION", notification);
        sendOrderedBroadcast(intent, "com.cyvetix.pdfsplitter.PRIVATE", null, null, Activity.RESULT_OK, null, null);
    }
}
