/*
 * Downloads the files of jobs queued in the settings' downloading list and reports each result.
 * onHandleIntent walks that list once. For each job it downloads through PdfServiceClient, then
 * copies the outcome into the matching stored job and removes the entry from the downloading list.
 * It then announces success or failure as an ordered broadcast that only holders of the app's
 * private permission receive, and logs analytics events. The runningIndex field is shared with
 * onTaskRemoved, so removing the task mid-download marks that job with status 9. The loop then
 * treats status 9 as a job to skip.
 */
package com.cyvetix.pdfsplitter;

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

public class DownloadFileService extends IntentService {
    /**
     * Holds -1 except while downloadFile is running for finishedJobs entry i. onTaskRemoved relies
     * on this to know whether a download was cut off.
     */
    private int runningIndex = -1;
    private ArrayList<ConversionJob> finishedJobs;
    /**
     * Reset for every job. It is set when the stored copy of the job has status 9 or no longer
     * exists, and such jobs are dropped without a notification.
     */
    private boolean skipCurrent;
    /**
     * Index into serviceJobs of the last job matched. It is a field, so if no job matches, the
     * previous value (initially 0) is reused as the notification request code.
     */
    private int currentIndex;

    public static Intent createIntent(Context context) {
        return new Intent(context, DownloadFileService.class);
    }

    public DownloadFileService() {
        super("PDF Splitter");
        // With redelivery on, if the process dies before onHandleIntent returns, the system
        // delivers the intent again and the remaining downloading jobs are processed anew.
        setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Fabric.with(this, new Crashlytics());

        AppSettings settings = new AppSettings(this);
        PdfServiceClient pdfServiceClient = new PdfServiceClient(this);

        // Kept in a field so onTaskRemoved can reach the job that runningIndex points at.
        finishedJobs = settings.getDownloadingJobs();
        // This snapshot is read once, before any download. The stored jobs are read again after
        // each download at the skip check.
        ArrayList<ConversionJob> serviceJobs = settings.getJobs();

        if (finishedJobs.size() > 0) {
            for (int i = 0; i < finishedJobs.size(); i++) {
                // status stays false when there is no network or the permission is denied. In
                // those cases skipCurrent also stays false, so the job takes the failure branch:
                // it is removed and a failure notification is sent.
                boolean status = false;
                skipCurrent = false;
                if (PdfUtils.isNetworkAvailable(getApplicationContext())) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                            ContextCompat.checkSelfPermission(DownloadFileService.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                        // A Toast must be shown from a thread with a Looper, so it is posted to
                        // the main looper rather than made on the worker thread.
                        new Handler(getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(DownloadFileService.this,
                                        getString(R.string.permission_denied_download), Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {
                        Crashlytics.log("DownloadFileService starting download, filename:" + finishedJobs.get(i).getFileName());
                        runningIndex = i;
                        status = pdfServiceClient.downloadFile(finishedJobs.get(i));
                        runningIndex = -1;
                        Crashlytics.log("DownloadFileService download of: " + finishedJobs.get(i).getFileName() + " | status: " + status);
                        skipCurrent = false;
                        // Re-read after the download because onTaskRemoved or other code may have
                        // changed or deleted the job while downloadFile was blocking.
                        ArrayList<ConversionJob> storedJobs = settings.getJobs();
                        boolean match = false;
                        for (int b = 0; b < storedJobs.size(); b++) {
                            if (finishedJobs.get(i).getJobId().equals(storedJobs.get(b).getJobId())) {
                                match = true;
                                if (storedJobs.get(b).getStatus() == 9) {
                                    skipCurrent = true;
                                }
                            }
                        }
                        if (!match) {
                            skipCurrent = true;

                        }
                    }
                }

                if (!skipCurrent) {

                    int x = 0;
                    for (; x < serviceJobs.size(); x++) {
                        if (serviceJobs.get(x).getJobId().equals(finishedJobs.get(i).getJobId())) {

                            // A successful download sets status 4 and copies the file details. A
                            // failed one copies the status held in the downloading entry.
                            if (status) {
                                serviceJobs.get(x).setStatus(4);
                                serviceJobs.get(x).setFileName(finishedJobs.get(i).getFileName());
                                serviceJobs.get(x).setFileSize(finishedJobs.get(i).getFileSize());
                                serviceJobs.get(x).setFilePath(finishedJobs.get(i).getFilePath());

                                long timeFinish = System.currentTimeMillis();
                                ConversionJob task = PdfUtils.findJobById(serviceJobs.get(x).getJobId(), settings.getJobs());
                                if (task != null) {
                                    // Integer division truncates. For example, a start of
                                    // 1,000,000 ms and a finish of 1,090,500 ms give 90 seconds.
                                    long finishSeconds = (timeFinish - task.getConversionStartedAt()) / 1000;
                                    Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                            .putCustomAttribute("Download time (sec)", finishSeconds));
                                }
                            } else {
                                serviceJobs.get(x).setStatus(finishedJobs.get(i).getStatus());
                            }
                            currentIndex = x;

                            settings.updateJob(serviceJobs.get(x));
                            break;
                        }
                    }

                    String intentId = finishedJobs.get(i).getJobId();
                    // The long upload end time is narrowed to int. Only its low 32 bits become the
                    // PendingIntent request code.
                    int requestCode = (int) finishedJobs.get(i).getConversionStartedAt();

                    // Removed before the notifications are sent, so a redelivered intent does not
                    // process this job again.
                    settings.removeDownloadingJob(finishedJobs.get(i));
                    if (status) {

                        Intent mIntent = new Intent(this, MainActivity.class);
                        mIntent.putExtra("SUCCESSFUL_NOTIFICATION", true);

                        // The request code 0 and the MainActivity target are the same for success
                        // and failure. Both build one shared PendingIntent, and
                        // FLAG_UPDATE_CURRENT replaces its extras with the latest intent's.
                        PendingIntent pIntent = PendingIntent.getActivity(this, 0,
                                mIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        Notification notification = new NotificationCompat.Builder(this)
                                .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_complete_l))
                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                .setSmallIcon(R.drawable.notification_icon)
                                .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_complete_l))
                                .setContentText(finishedJobs.get(i).getFileName() + " " + getString(R.string.is_ready))
                                .setContentIntent(pIntent)
                                .setAutoCancel(true)
                                .build();

                        Crashlytics.log("DownloadFileService send notification for successful download, filename" + finishedJobs.get(i).getFileName());
                        // currentIndex, the position in serviceJobs, travels as the broadcast's
                        // REQUEST_CODE.
                        sendSuccessNotification(currentIndex, notification);
                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                .putCustomAttribute("Output", "Success"));
                        if (settings.isUserSubscribed()) {
                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                    .putCustomAttribute("Users", "Paying"));
                        } else {
                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                    .putCustomAttribute("Users", "Free"));
                        }

                        // Poll alarms are built only when Play Services is reported available. The
                        // first alarm is built only for users without a subscription.
                        if (settings.isPlayServicesAvailable()) {
                            //  user is free
                            if (!settings.isUserSubscribed()) {

                                //  1st alarm
                                Intent intentPoll = PollService.createIntent(this);
                                intentPoll.putExtra("INTENT_ID", intentId);
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intentPoll, PendingIntent.FLAG_UPDATE_CURRENT);
                                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 80 * 60000, pendingIntent);
                                alarmManager.cancel(pendingIntent);
                                pendingIntent.cancel();
                            }

                            //  2nd alarm
                            Intent intentPoll = PollService.createIntent(this);
                            intentPoll.putExtra("INTENT_ID", intentId);
                            // Adding 1 to requestCode keeps this PendingIntent distinct from the
                            // first alarm's, which uses the same intent and extras.
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode + 1, intentPoll, PendingIntent.FLAG_UPDATE_CURRENT);
                            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                            alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 3 * 60 * 60000, pendingIntent);
                            alarmManager.cancel(pendingIntent);
                            pendingIntent.cancel();
                        }

                    } else {
                        Intent mIntent = new Intent(this, MainActivity.class);

                        PendingIntent pIntent = PendingIntent.getActivity(this, 0,
                                mIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        Notification notification = new NotificationCompat.Builder(this)
                                .setTicker(getString(R.string.app_name) + " " + getString(R.string.download_failed))
                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                .setSmallIcon(R.drawable.notification_icon)
                                .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.download_failed))
                                .setContentText(finishedJobs.get(i).getFileName() + " " + getString(R.string.failed_to_download))
                                .setContentIntent(pIntent)
                                .setAutoCancel(true)
                                .build();

                        Crashlytics.log("DownloadFileService send notification for failed download, filename" + finishedJobs.get(i).getFileName());
                        sendFailureNotification(currentIndex, notification);
                        if (settings.isUserSubscribed()) {
                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                    .putCustomAttribute("Users", "Paying"));
                        } else {
                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                    .putCustomAttribute("Users", "Free"));
                        }
                    }
                    // Cleared after each processed job, whether it succeeded or failed.
                    settings.setFileInProcess(false);
                } else {
                    // Skipped jobs get no status update, notification or analytics event.
                    settings.removeDownloadingJob(finishedJobs.get(i));
                }
            }
        }

    }

    /**
     * The ordered broadcast starts with result RESULT_OK. A receiver can change that, for example
     * FileChooserActivity's receiver sets RESULT_CANCELED while that screen is started.
     */
    void sendSuccessNotification(int code, Notification notification) {
        Intent mIntent = new Intent("com.cyvetix.pdfsplitter.ACTION_SHOW_NOTIFICATION");
        mIntent.putExtra("REQUEST_CODE", code);
        mIntent.putExtra("NOTIFICATION", notification);
        sendOrderedBroadcast(mIntent, "com.cyvetix.pdfsplitter.PRIVATE", null, null, Activity.RESULT_OK, null, null);
    }

    /**
     * Same broadcast as the success case, plus intent_status "failed" so receivers can tell the
     * two apart.
     */
    void sendFailureNotification(int code, Notification notification) {
        Intent mIntent = new Intent("com.cyvetix.pdfsplitter.ACTION_SHOW_NOTIFICATION");
        mIntent.putExtra("REQUEST_CODE", code);
        mIntent.putExtra("NOTIFICATION", notification);
        mIntent.putExtra("intent_status", "failed");
        sendOrderedBroadcast(mIntent, "com.cyvetix.pdfsplitter.PRIVATE", null, null, Activity.RESULT_OK, null, null);
    }

    /**
     * Marks the interrupted job with status 9, saves it and drops it from the downloading list.
     * When the download later returns, the status 9 check in onHandleIntent skips the job. Any
     * exception is swallowed, and stopSelf runs in every case.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            // runningIndex indexes the finished-job list that onHandleIntent walks.
            if (runningIndex != -1) {
                AppSettings settings = new AppSettings(this);
                finishedJobs.get(runningIndex).setStatus(9);
                settings.updateJob(finishedJobs.get(runningIndex));
                settings.removeDownloadingJob(finishedJobs.get(runningIndex));
                settings.setFileInProcess(false);

                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                        .putCustomAttribute("Output", "Fail")
                        .putCustomAttribute("Failure reason", "Task removed"));
            }
        } catch (Exception ignored) {
        } finally {
            stopSelf();
        }
    }
}
