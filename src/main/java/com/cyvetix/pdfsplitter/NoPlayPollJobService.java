/*
 * Polls a conversion server for each job that the settings hold as processing. It runs as a
 * JobScheduler job whose work happens on an AsyncTask worker thread started by onStartJob. The
 * status reply for each job picks the path. A missing reply, a FAILED status or a conversion still
 * pending after 179 minutes marks the job failed and broadcasts a failure notification. A
 * cancelled or no longer stored job is removed, and SUCCEED turns each returned part URL into a
 * download entry and starts DownloadFileService. Notifications go out as ordered broadcasts
 * limited to PRIVATE permission holders, and the worker ends the job through jobFinished, asking
 * for a retry only when offline.
 */
package com.cyvetix.pdfsplitter;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.ArrayList;

import io.fabric.sdk.android.Fabric;

/**
 * The annotation only tells lint that Lollipop-level APIs are used on purpose; it adds no runtime
 * check, and JobService itself exists only from API 21.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NoPlayPollJobService extends JobService {

    /**
     * Replaced by a fresh task on each onStartJob call.
     */
    private PollTask pollTask;
    /**
     * The succeeded job being split into parts; the same object is changed and written again once
     * per returned part, so its file path, URL, status and id move forward as the part loop
     * advances.
     */
    private ConversionJob currentJob;
    /**
     * Index of the job within the processing list, sent as the REQUEST_CODE of failure broadcasts
     * for the status-request error and for the storage and permission failures inside the SUCCEED
     * branch.
     */
    private int currentIndex;
    /**
     * Captured once before the part loop and used as the base of every part file name for the
     * current job.
     */
    private String currentFileName;
    /**
     * Tracks whether the add-then-remove pair has run for the current succeeded job; it is set
     * false before the part loop and true only after a part gets a usable file name.
     */
    private boolean jobSaved;

    /**
     * Starts polling on a worker thread and returns true, which tells JobScheduler the work is
     * still running; the job stays active until doInBackground calls jobFinished with these same
     * params.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        pollTask = new PollTask();
        pollTask.execute(params);
        return true;
    }

    /**
     * Returning false tells JobScheduler not to reschedule when the system stops the job early;
     * the running PollTask is not cancelled here and keeps going on its thread.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    /**
     * Hands the notification to receivers instead of posting it, as an ordered broadcast that only
     * receivers holding the PRIVATE permission get. The request code travels as an extra beside
     * the Notification, which is Parcelable, together with intent_status set to failed; the
     * initial result code is RESULT_OK and there is no final result receiver.
     */
    void sendFailedNotification(int requestCode, Notification notification) {
        Intent intent = new Intent("com.cyvetix.pdfsplitter.ACTION_SHOW_NOTIFICATION");
        intent.putExtra("REQUEST_CODE", requestCode);
        intent.putExtra("NOTIFICATION", notification);
        intent.putExtra("intent_status", "failed");
        sendOrderedBroadcast(intent, "com.cyvetix.pdfsplitter.PRIVATE", null, null, Activity.RESULT_OK, null, null);
    }

    /**
     * Same ordered broadcast as sendFailedNotification but on the network action and without the
     * intent_status extra; its only caller passes 11, the request code of the matching
     * PendingIntent.
     */
    void sendNetworkNotification(int requestCode, Notification notification) {
        Intent intent = new Intent("com.cyvetix.pdfsplitter.ACTION_SHOW_NETWORK_NOTIFICATION");
        intent.putExtra("REQUEST_CODE", requestCode);
        intent.putExtra("NOTIFICATION", notification);
        sendOrderedBroadcast(intent, "com.cyvetix.pdfsplitter.PRIVATE", null, null, Activity.RESULT_OK, null, null);
    }

    /**
     * Runs the whole poll off the main thread; it takes the JobParameters as its only input and
     * returns nothing, so all results leave through settings writes, broadcasts and the started
     * download service.
     */
    private class PollTask extends AsyncTask<JobParameters, Void, Void> {

        /**
         * Works synchronously on the worker thread: every server call, settings read and write and
         * broadcast below happens here in order, and jobFinished is the last step on both the
         * online and the offline path.
         */
        @Override
        protected Void doInBackground(JobParameters... params) {

            // Only the first parameter is read; onStartJob passes exactly one.
            JobParameters jobParams = params[0];

            // Fabric is set up before any Crashlytics.log or Answers call, since every later
            // logging call in this method goes through it.
            Fabric.with(NoPlayPollJobService.this, new Crashlytics());
            Crashlytics.log("NoPlayPollJobService started");

            // The settings object is the store for job lists and flags read and written throughout
            // the loop; the client makes the blocking status requests.
            AppSettings settings = new AppSettings(NoPlayPollJobService.this);
            PdfServiceClient client = new PdfServiceClient(NoPlayPollJobService.this);

            if (settings.isUserSubscribed()) {
                Crashlytics.log("Paying user");
            } else {
                Crashlytics.log("Free user");
            }

            // The loop changes these job objects and writes them back through settings, but never
            // adds to or removes from this list, so each index stays valid as a request code for
            // the whole pass. An empty list runs no iteration and finishes the job with no retry.
            ArrayList<ConversionJob> jobs = settings.getProcessingJobs();

            // does device have a network connection?
            if (PdfUtils.isNetworkAvailable(getApplicationContext())) {

                // Jobs are polled one after another, each with its own blocking status call; a
                // failure on one job does not stop the loop for the rest.
                for (int i = 0; i < jobs.size(); i++) {

                    // call server to check conversion status
                    ArrayList<String> statusResult = client.getTaskStatus(jobs.get(i).getTaskId(), jobs.get(i).getDocumentId());

                    // did the status request fail?
                    if (statusResult == null) {

                        // The job's index in the processing list doubles as the request code of
                        // the failure broadcast.
                        currentIndex = i;

                        Intent notifyIntent = new Intent(NoPlayPollJobService.this, MainActivity.class);
                        // Every failure PendingIntent in this class uses request code 0 and
                        // targets MainActivity, so they all share one identity. FLAG_UPDATE_CURRENT
                        // replaces the extras of any earlier one still held by a notification.
                        // The network notification's own uses code 11, so it keeps its extra.
                        PendingIntent intent = PendingIntent.getActivity(NoPlayPollJobService.this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        // Failure notification naming the job's file; auto-cancel removes it once
                        // the user taps it.
                        Notification notification = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                .setSmallIcon(R.drawable.notification_icon)
                                .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                .setContentText(jobs.get(i).getFileName() + " " + getString(R.string.failed_to_convert))
                                .setContentIntent(intent)
                                .setAutoCancel(true)
                                .build();

                        sendFailedNotification(currentIndex, notification);

                        // mark job as failed
                        jobs.get(i).setStatus(5);
                        // removeJob runs before saveJob, so the job is written back with its new
                        // status only after its earlier entry has been taken out.
                        settings.removeJob(jobs.get(i));
                        settings.saveJob(jobs.get(i));
                        // Each failure path in this loop clears the in-process flag; the cancel
                        // path and the successful part path leave it as it is.
                        settings.setFileInProcess(false);

                        // Answers events carry one failure reason per path: GetStatusTask error
                        // here, Conversion stuck for the time limit, Storage not available,
                        // Storage permission and Conversion further down.
                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                .putCustomAttribute("Output", "Fail")
                                .putCustomAttribute("Failure reason", "GetStatusTask error"));

                    } else {
                        // Element 0 of the reply is the status word; for SUCCEED the remaining
                        // elements are read as one download URL per part. The conversion status is
                        // set only on the in-memory object here.
                        String status = statusResult.get(0);
                        jobs.get(i).setConversionStatus(status);

                        // Stored jobs are read again here so that a cancellation or removal saved
                        // after getProcessingJobs is seen before any notification is sent.
                        ArrayList<ConversionJob> storedJobs = settings.getJobs();

                        // Integers used as flags: found means some stored job has the same job id,
                        // cancelled means a matching stored job has status 7 or no stored job
                        // matched.
                        int isJobFound = 0;
                        int isCancelled = 0;

                        // The scan does not stop at the first match; if several stored entries
                        // share the id, any one of them with status 7 marks the job cancelled.
                        for (int j = 0; j < storedJobs.size(); j++) {
                            if (jobs.get(i).getJobId().equals(storedJobs.get(j).getJobId())) {
                                isJobFound = 1;
                                if (storedJobs.get(j).getStatus() == 7) {
                                    isCancelled = 1;
                                }
                            }
                        }

                        if (isJobFound == 0) {
                            isCancelled = 1;
                        }

                        // Cancelled jobs are dropped silently: no notification, no analytics, and
                        // the in-process flag is not touched.
                        if (isCancelled == 1) { // remove job if it was cancelled or is no longer stored
                            settings.removeJob(jobs.get(i));
                        } else if (status.equals("PROCESSING") || status.equals("REQUESTED")) {
                            // Milliseconds since the conversion started, truncated to whole
                            // minutes below: 10,790,000 ms is 10,790 s and 179 min, enough to fail
                            // the job, while 10,730,000 ms is 178 min and leaves it pending.
                            long timeDifference = System.currentTimeMillis() - jobs.get(i).getConversionStartedAt();

                            // elapsed conversion time in minutes
                            long elapsedMinutes = (timeDifference / 1000) / 60;

                            // Free and subscribed users get the same 179-minute cutoff; the two
                            // blocks differ only in the subscription test that guards them. Below
                            // the limit nothing is written for this job in this pass.
                            if (!settings.isUserSubscribed() && elapsedMinutes >= 179L) {
                                Intent notifyIntent = new Intent(NoPlayPollJobService.this, MainActivity.class);
                                PendingIntent intent = PendingIntent.getActivity(
                                        NoPlayPollJobService.this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                Notification notification = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                        .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                        .setSmallIcon(R.drawable.notification_icon)
                                        .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                        .setContentText(jobs.get(i).getFileName() + " " + getString(R.string.failed_to_convert))
                                        .setContentIntent(intent)
                                        .setAutoCancel(true)
                                        .build();

                                // The loop index i is passed directly here; it equals what
                                // currentIndex holds in the other failure branches.
                                sendFailedNotification(i, notification);

                                // mark job as failed
                                jobs.get(i).setStatus(5);
                                settings.removeJob(jobs.get(i));
                                settings.saveJob(jobs.get(i));
                                settings.setFileInProcess(false);

                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                        .putCustomAttribute("Output", "Fail")
                                        .putCustomAttribute("Failure reason", "Conversion stuck"));

                                if (settings.isUserSubscribed()) {
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Users", "Paying"));
                                } else {
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Users", "Free"));
                                }
                            }

                            // Repeats the block above for subscribed users: the same notification,
                            // status write, in-process reset and analytics events.
                            if (settings.isUserSubscribed() && elapsedMinutes >= 179L) {
                                Intent notifyIntent = new Intent(NoPlayPollJobService.this, MainActivity.class);
                                PendingIntent intent = PendingIntent.getActivity(
                                        NoPlayPollJobService.this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                Notification notification = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                        .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                        .setSmallIcon(R.drawable.notification_icon)
                                        .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                        .setContentText(jobs.get(i).getFileName() + " " + getString(R.string.failed_to_convert))
                                        .setContentIntent(intent)
                                        .setAutoCancel(true)
                                        .build();

                                sendFailedNotification(i, notification);

                                // mark job as failed
                                jobs.get(i).setStatus(5);
                                settings.removeJob(jobs.get(i));
                                settings.saveJob(jobs.get(i));
                                settings.setFileInProcess(false);

                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                        .putCustomAttribute("Output", "Fail")
                                        .putCustomAttribute("Failure reason", "Conversion stuck"));

                                if (settings.isUserSubscribed()) {
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Users", "Paying"));
                                } else {
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Users", "Free"));
                                }
                            }

                        } else if (status.equals("SUCCEED")) {

                            // The succeeded job is held in fields so the part loop and its failure
                            // branches can reach it; its list index becomes the request code for
                            // any failure broadcast.
                            currentIndex = i;
                            currentJob = jobs.get(i);
                            currentFileName = currentJob.getFileName();
                            jobSaved = false;

                            // Parts start at index 1 because index 0 holds the status; a SUCCEED
                            // reply carrying only the status runs no iteration, so nothing is
                            // written for that job.
                            for (int j = 1; j < statusResult.size(); j++) {

                                // if API version is lower than 23 we don't need runtime permission
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                    // The part name is the original name cut before its last dot
                                    // plus _part_ and the part number, so report.pdf with j = 2
                                    // gives report_part_2.pdf; generateUniqueFileName's result
                                    // becomes the file path, and null sends the part to the
                                    // storage failure branch.
                                    String outputName = PdfUtils.generateUniqueFileName(
                                            currentFileName.substring(0, currentFileName.lastIndexOf('.')) + "_part_" + j + ".pdf",
                                            NoPlayPollJobService.this);
                                    if (outputName != null) {
                                        currentJob.setFilePath(outputName);
                                        // Each part reuses the job object: the path, the URL from
                                        // element j of the reply and status 3 overwrite whatever
                                        // the previous part set.
                                        currentJob.setFileUrl(statusResult.get(j));
                                        currentJob.setStatus(3);

                                        long timeFinished = System.currentTimeMillis();

                                        // log conversion time
                                        ConversionJob savedJob = PdfUtils.findJobById(currentJob.getJobId(), settings.getJobs());

                                        // Timing is logged only when a stored job with the current
                                        // id is found, and after the first part the lookup uses
                                        // the id given at the end of the previous part. Subscribed
                                        // users are logged in seconds and free users in minutes,
                                        // both by integer division: 150,000 ms gives 150 s or 2
                                        // min. The download start time is set only inside this
                                        // found branch.
                                        if (savedJob != null) {
                                            if (settings.isUserSubscribed()) {
                                                Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                                        .putCustomAttribute("Split time paid (sec)", ((timeFinished - savedJob.getConversionStartedAt()) / 1000)));
                                                currentJob.setDownloadStartedAt(System.currentTimeMillis());
                                            } else {
                                                Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                                        .putCustomAttribute("Split time free (min)", (timeFinished - savedJob.getConversionStartedAt()) / 60000));
                                                currentJob.setDownloadStartedAt(System.currentTimeMillis());
                                            }
                                        }

                                        // jobSaved is cleared for each job that succeeded, so
                                        // this block runs once per job, not once per part.
                                        if (!jobSaved) {
                                            // addJob is followed at once by removeJob on the same
                                            // object; the part itself is then recorded by
                                            // updateJob and addForDownload after its new id is
                                            // set.
                                            settings.addJob(currentJob);
                                            settings.removeJob(currentJob);
                                            jobSaved = true;
                                        }

                                        // Each part gets a new id from generateJobId before
                                        // updateJob and addForDownload record it.
                                        currentJob.setJobId(PdfUtils.generateJobId());
                                        settings.updateJob(currentJob);
                                        settings.addForDownload(currentJob);

                                        // The UI refresh broadcast is also limited to PRIVATE
                                        // permission holders; it and the service start below
                                        // repeat for every part that gets a file name.
                                        sendBroadcast(new Intent("com.cyvetix.pdfsplitter.ACTION_REFRESH_UI"), "com.cyvetix.pdfsplitter.PRIVATE");

                                        // DownloadFileService is started again for each part
                                        // queued in this loop.
                                        startService(DownloadFileService.createIntent(NoPlayPollJobService.this));

                                    } else { // no output file name available
                                        // Toast needs a thread with a Looper, so it is posted to
                                        // the main looper from this worker thread.
                                        Handler handler = new Handler(getMainLooper());
                                        handler.post(new Runnable() {
                                            public void run() {
                                                Toast.makeText(NoPlayPollJobService.this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                                            }
                                        });

                                        Intent notifyIntent = new Intent(NoPlayPollJobService.this, MainActivity.class);
                                        PendingIntent intent = PendingIntent.getActivity(NoPlayPollJobService.this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                        Notification notification = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                                .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                                .setSmallIcon(R.drawable.notification_icon)
                                                .setContentTitle(getString(R.string.storage_not_available))
                                                .setContentText(currentJob.getFileName() + " " + getString(R.string.failed_to_convert))
                                                .setContentIntent(intent)
                                                .setAutoCancel(true)
                                                .build();

                                        // This branch does not break, so later parts are still
                                        // tried and each further null name sends another broadcast
                                        // with the same request code. The job is saved as failed
                                        // without a removeJob first, unlike the failures in the
                                        // status branches.
                                        sendFailedNotification(currentIndex, notification);

                                        currentJob.setStatus(5);
                                        settings.saveJob(currentJob);
                                        settings.setFileInProcess(false);

                                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Output", "Fail")
                                                .putCustomAttribute("Failure reason", "Storage not available"));

                                        if (settings.isUserSubscribed()) {
                                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                    .putCustomAttribute("Users", "Paying"));
                                        } else {
                                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                    .putCustomAttribute("Users", "Free"));
                                        }
                                    }
                                } else { // if API version is 23+ check for permission
                                    // From API 23 the storage grant is only checked here; when it
                                    // is missing the part fails instead of the grant being
                                    // requested.
                                    if (ContextCompat.checkSelfPermission(NoPlayPollJobService.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                        // With the grant present, the steps match the pre-23
                                        // branch above part for part.
                                        String outputName = PdfUtils.generateUniqueFileName(
                                                currentFileName.substring(0, currentFileName.lastIndexOf('.')) + "_part_" + j + ".pdf",
                                                NoPlayPollJobService.this);
                                        if (outputName != null) {
                                            currentJob.setFilePath(outputName);
                                            currentJob.setFileUrl(statusResult.get(j));
                                            currentJob.setStatus(3);

                                            long timeFinished = System.currentTimeMillis();

                                            // log conversion time
                                            ConversionJob savedJob = PdfUtils.findJobById(currentJob.getJobId(), settings.getJobs());

                                            if (savedJob != null) {
                                                if (settings.isUserSubscribed()) {
                                                    Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                                            .putCustomAttribute("Split time paid (sec)", ((timeFinished - savedJob.getConversionStartedAt()) / 1000)));
                                                    currentJob.setDownloadStartedAt(System.currentTimeMillis());
                                                } else {
                                                    Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                                            .putCustomAttribute("Split time free (min)", (timeFinished - savedJob.getConversionStartedAt()) / 60000));
                                                    currentJob.setDownloadStartedAt(System.currentTimeMillis());
                                                }
                                            }

                                            if (!jobSaved) {
                                                settings.addJob(currentJob);
                                                settings.removeJob(currentJob);
                                                jobSaved = true;
                                            }

                                            currentJob.setJobId(PdfUtils.generateJobId());
                                            settings.updateJob(currentJob);
                                            settings.addForDownload(currentJob);

                                            sendBroadcast(new Intent("com.cyvetix.pdfsplitter.ACTION_REFRESH_UI"), "com.cyvetix.pdfsplitter.PRIVATE");

                                            startService(DownloadFileService.createIntent(NoPlayPollJobService.this));

                                        } else { // no output file name available
                                            Handler handler = new Handler(getMainLooper());
                                            handler.post(new Runnable() {
                                                public void run() {
                                                    Toast.makeText(NoPlayPollJobService.this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                                                }
                                            });

                                            Intent notifyIntent = new Intent(NoPlayPollJobService.this, MainActivity.class);
                                            PendingIntent intent = PendingIntent.getActivity(NoPlayPollJobService.this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                            Notification notification = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                                    .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                                    .setSmallIcon(R.drawable.notification_icon)
                                                    .setContentTitle(getString(R.string.storage_not_available))
                                                    .setContentText(currentJob.getFileName() + " " + getString(R.string.failed_to_convert))
                                                    .setContentIntent(intent)
                                                    .setAutoCancel(true)
                                                    .build();

                                            sendFailedNotification(currentIndex, notification);

                                            currentJob.setStatus(5);
                                            settings.saveJob(currentJob);
                                            settings.setFileInProcess(false);

                                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                    .putCustomAttribute("Output", "Fail")
                                                    .putCustomAttribute("Failure reason", "Storage not available"));

                                            if (settings.isUserSubscribed()) {
                                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                        .putCustomAttribute("Users", "Paying"));
                                            } else {
                                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                        .putCustomAttribute("Users", "Free"));
                                            }
                                        }
                                    } else { // permission denied
                                        // Missing grant: the toast, broadcast, status write and
                                        // analytics follow the storage branch, but the title uses
                                        // failed_to_convert instead of storage_not_available.
                                        Handler handler = new Handler(getMainLooper());
                                        handler.post(new Runnable() {
                                            public void run() {
                                                Toast.makeText(NoPlayPollJobService.this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                                            }
                                        });

                                        Intent notifyIntent = new Intent(NoPlayPollJobService.this, MainActivity.class);
                                        PendingIntent intent = PendingIntent.getActivity(NoPlayPollJobService.this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                        Notification notification = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                                .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                                .setSmallIcon(R.drawable.notification_icon)
                                                .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.failed_to_convert))
                                                .setContentText(currentJob.getFileName() + " " + getString(R.string.failed_to_convert))
                                                .setContentIntent(intent)
                                                .setAutoCancel(true)
                                                .build();

                                        // currentIndex is still the index of this job in the
                                        // processing list, so it keeps the request-code rule used
                                        // by the other failures.
                                        sendFailedNotification(currentIndex, notification);

                                        currentJob.setStatus(5);
                                        settings.saveJob(currentJob);
                                        settings.setFileInProcess(false);

                                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Output", "Fail")
                                                .putCustomAttribute("Failure reason", "Storage permission"));

                                        if (settings.isUserSubscribed()) {
                                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                    .putCustomAttribute("Users", "Paying"));
                                        } else {
                                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                    .putCustomAttribute("Users", "Free"));
                                        }
                                        // The permission holds for every part, so the job fails once.
                                        break;
                                    }
                                }

                                // Logged after every part that reaches the end of an iteration,
                                // including parts that failed for storage, but not after the
                                // permission failure, whose break skips it.
                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                        .putCustomAttribute("Server output", "Success"));
                            }

                        } else if (status.equals("FAILED")) {
                            // A server-reported failure is handled like a failed status request,
                            // plus a user-type event and a Server output Fail event that the
                            // status-request error does not log.
                            Intent notifyIntent = new Intent(NoPlayPollJobService.this, MainActivity.class);
                            PendingIntent intent = PendingIntent.getActivity(NoPlayPollJobService.this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                            Notification notification = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                    .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                    .setSmallIcon(R.drawable.notification_icon)
                                    .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                    .setContentText(jobs.get(i).getFileName() + " " + getString(R.string.failed_to_convert))
                                    .setContentIntent(intent)
                                    .setAutoCancel(true)
                                    .build();

                            sendFailedNotification(i, notification);

                            // mark job as failed
                            jobs.get(i).setStatus(5);
                            settings.removeJob(jobs.get(i));
                            settings.saveJob(jobs.get(i));
                            settings.setFileInProcess(false);

                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                    .putCustomAttribute("Output", "Fail")
                                    .putCustomAttribute("Failure reason", "Conversion"));

                            if (settings.isUserSubscribed()) {
                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                        .putCustomAttribute("Users", "Paying"));
                            } else {
                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                        .putCustomAttribute("Users", "Free"));
                            }

                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                    .putCustomAttribute("Server output", "Fail"));
                        }
                    }
                }
                // Reached only when a network was available; false asks JobScheduler for no retry,
                // even when some jobs are still pending.
                jobFinished(jobParams, false);
            } else { // if there is no network connection
                // The network notice is shown at most once while this flag stays set; this class
                // only ever sets it to true, so later offline runs here stay silent.
                if (!settings.isNetworkNotificationShown()) {
                    Intent notifyIntent = new Intent(NoPlayPollJobService.this, MainActivity.class);
                    notifyIntent.putExtra("NETWORK_NOTIFICATION", true);
                    // Request code 11 with the NETWORK_NOTIFICATION extra keeps this PendingIntent
                    // apart from the failure ones, which all use code 0.
                    PendingIntent intent = PendingIntent.getActivity(NoPlayPollJobService.this, 11, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    Notification notification = new NotificationCompat.Builder(NoPlayPollJobService.this)
                            .setTicker(getString(R.string.connection_required))
                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                            .setSmallIcon(R.drawable.notification_icon)
                            .setTicker(getString(R.string.connection_required))
                            .setContentTitle(getString(R.string.connection_required))
                            .setContentText(getString(R.string.network_connection_dialog_text))
                            .setContentIntent(intent)
                            .setAutoCancel(true)
                            .build();

                    // The code passed is the same 11 given to the PendingIntent above.
                    sendNetworkNotification(11, notification);
                    // The flag is set only after the broadcast has been sent.
                    settings.setNetworkNotificationShown(true);
                }
                // true asks JobScheduler to run the job again under its backoff policy, so polling
                // resumes on a later run with a connection.
                jobFinished(jobParams, true);
            }

            // Nothing is passed on to onPostExecute; all results were already written or broadcast
            // above.
            return null;
        }

    }

}
