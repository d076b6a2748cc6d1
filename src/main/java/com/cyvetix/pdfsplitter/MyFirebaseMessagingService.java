/*
 * Handles push messages that report the result of a server-side split job. The message data is
 * flattened to text, parsed for a result list, a status and a task id, and matched against the
 * jobs kept by AppSettings. On SUCCEED, each whitespace-separated result becomes one part: a local
 * path is derived from the job's source file, the job object is stored again under a new id and
 * queued for download, and DownloadFileService is started after a UI refresh broadcast. On FAILED,
 * or when storage or the write permission is unavailable, the job is marked failed, a notification
 * goes out through showNotification as an ordered broadcast, and the in-process flag is cleared.
 */
package com.cyvetix.pdfsplitter;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Result URLs of the most recent SUCCEED message, one per part in the order the server listed
     * them; rebuilt from scratch each time such a message is parsed.
     */
    private ArrayList<String> resultFiles;
    /**
     * Guards the one-time removal of the original job within one message; reset to false when a
     * SUCCEED result is tokenized, and set after the first part that gets a storage path.
     */
    private boolean savedOnce = false;
    /**
     * Path of the job's source file, read once before the parts loop. The loop overwrites the
     * job's own path with each part's path, but every part name must be derived from the original.
     */
    private String sourcePath;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Messages without a data map are ignored. The data map is flattened with Map.toString(),
        // and the parser below depends on that text form and on the keys coming in the order
        // result, status, taskId.
        if (remoteMessage.getData().size() > 0) {
            handleConversionResult(remoteMessage.getData().toString());
        }

    }

    /**
     * Parses the flattened payload, finds the stored job with the same task id, and either fans
     * the result out into downloadable parts or records a failure. A task id that matches no job,
     * or a status other than SUCCEED or FAILED, leaves every job unchanged.
     */
    private void handleConversionResult(String message) {

        // Fabric is initialized before any branch runs, so the Answers events logged below have an
        // instance to log to.
        Fabric.with(this, new Crashlytics());

        // Payload structure: {result=<files>, status=<status>, taskId=<id>}

        int startResult = message.indexOf("result=");
        // The first comma ends the result value, so the result list can hold no comma. Example:
        // {result=a b, status=SUCCEED, taskId=42} gives result "result=a b" and resultTrim "a b".
        // If "result=" or a comma is absent, indexOf returns -1 and substring throws.
        int endResult = message.indexOf(",");
        String result = message.substring(startResult, endResult);
        String resultTrim = result.substring(result.indexOf("=") + 1, result.length());

        // Drops everything up to and including the first comma; the example leaves "
        // status=SUCCEED, taskId=42}", and the leading space is skipped because the next slice
        // starts at "status=".
        String remainder1 = message.substring(message.indexOf(",") + 1, message.length());

        int startStatus = remainder1.indexOf("status=");
        int endStatus = remainder1.indexOf(",");
        String status = remainder1.substring(startStatus, endStatus);
        String statusTrim = status.substring(status.indexOf("=") + 1, status.length()); // Extract the part after "="

        // The same step again leaves " taskId=42}"; the closing brace from Map.toString() bounds
        // the id, so taskIdTrim becomes "42".
        String remainder2 = remainder1.substring(remainder1.indexOf(",") + 1, remainder1.length());

        int startId = remainder2.indexOf("taskId=");
        int endId = remainder2.indexOf("}");
        String taskId = remainder2.substring(startId, endId);
        String taskIdTrim = taskId.substring(taskId.indexOf("=") + 1, taskId.length());

        ConversionJob currentJob = null;
        int jobIndex = 0;

        // sp.getJobs() is called again for each part's timestamp lookup below instead of reusing
        // this list.
        AppSettings sp = new AppSettings(this);
        ArrayList<ConversionJob> jobs = sp.getJobs();
        // The scan never breaks, so if several jobs share the task id, the last one wins. Jobs
        // with a null task id are skipped. jobIndex keeps the winner's position and later serves
        // as its notification id.
        for (int j=0; j<jobs.size(); j++) {
            if (jobs.get(j).getTaskId() != null && jobs.get(j).getTaskId().equals(taskIdTrim)) {
                currentJob = jobs.get(j);
                jobIndex = j;
            }
        }

        if (currentJob != null) {

            // The status must match exactly; any other text, including a lowercase "succeed",
            // skips both branches.
            if (statusTrim.equals("SUCCEED")) {

                if (resultTrim != null) {

                    resultFiles = new ArrayList<>();
                    savedOnce = false;
                    // With its default delimiters, StringTokenizer splits on spaces, tabs and line
                    // breaks and yields no empty tokens, so "a  b" still gives two parts; an empty
                    // result gives none and the loop below does nothing.
                    StringTokenizer st = new StringTokenizer(resultTrim);
                    while (st.hasMoreTokens()) {
                        resultFiles.add(st.nextToken());
                    }

                }

                sourcePath = currentJob.getFilePath();

                // One iteration per part URL. The storage permission is checked again for each
                // part, and the stored-part and failure handling is the same in the Marshmallow
                // and pre-Marshmallow branches.
                for (int i = 0; i < resultFiles.size(); i++) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // We need to use runtime permissions since the app is running on Android Marshmallow or later

                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {  // Storage permission granted

                            // Part numbers are 1-based: with sourcePath /x/doc.pdf, i = 0 asks for
                            // /x/doc_part_1.pdf. The job keeps the path that
                            // generateUniqueFileName returns, and null leads to the failure
                            // branch. A source path with no dot makes lastIndexOf return -1 and
                            // substring throw.
                            String newPath = PdfUtils.generateUniqueFileName(sourcePath.substring(0, sourcePath.lastIndexOf('.')) + "_part_" + (i + 1) + ".pdf", this);
                            // Removes the extension and appends "_part_N" where "N" is the part number, to indicate the file has been split

                            if (newPath != null) {  // Storage was available
                                // The same job object is reused for every part, so its path, URL
                                // and status are overwritten here before it is stored again under
                                // a fresh id.
                                currentJob.setFilePath(newPath);
                                currentJob.setFileUrl(resultFiles.get(i));
                                currentJob.setStatus(3);

                                // Calculate the time elapsed since the merge
                                long endTime = System.currentTimeMillis();

                                // Retrieve the matching merge timestamp
                                ConversionJob job = PdfUtils.findJobById(currentJob.getJobId(), sp.getJobs());

                                // The lookup uses the id the job holds at this point, which after
                                // the first part is the id generated for the previous part. The
                                // time is integer-divided: 150000 ms logs 150 seconds for a
                                // subscriber or 2 minutes otherwise.
                                if (job != null) { // The timestamp of the merge has been found, otherwise do nothing

                                    if (sp.isUserSubscribed()) { // Is the user paying?
                                        // Records the time spent since the merge in seconds
                                        Answers.getInstance().logCustom(new CustomEvent("Time frames").putCustomAttribute("Merge time paid (sec)", (endTime - job.getConversionStartedAt()) / 1000));

                                        // Now set the timestamp to the current time
                                        currentJob.setConversionStartedAt(System.currentTimeMillis());

                                    } else { // The user is free
                                        // Records the time spent since the merge in minutes
                                        Answers.getInstance().logCustom(new CustomEvent("Time frames").putCustomAttribute("Merge time free (min)", (endTime - job.getConversionStartedAt()) / 60000));

                                        // Now set the timestamp to the current time
                                        currentJob.setConversionStartedAt(System.currentTimeMillis());
                                    }
                                }

                                // The first stored part of a message takes the split job out of
                                // the list and out of the pollers' queue; every part is then added
                                // under its own id and queued for download.
                                if (!savedOnce) {
                                    sp.removeJob(currentJob);
                                    sp.removeProcessingJob(currentJob);
                                    savedOnce = true;
                                }

                                // The new id is set after the one-time removal, so removeJob and
                                // removeProcessingJob receive the job still carrying the id the
                                // message matched; each stored part then gets an id of its own.
                                currentJob.setJobId(PdfUtils.generateJobId());

                                sp.addJob(currentJob);

                                // Each stored part is queued for download separately, before the
                                // UI refresh and the service start.
                                sp.addDownloadingJob(currentJob);

                                // Refresh the UI
                                sendBroadcast(new Intent("com.cyvetix.pdfsplitter.ACTION_REFRESH_UI"), "com.cyvetix.pdfsplitter.PRIVATE");

                                // Called once per stored part; if the service is already running,
                                // Android delivers another start request to the same instance
                                // instead of creating a second one.
                                startService(DownloadFileService.createIntent(this));

                            } else { // Storage not available

                                // Inform that permission denied
                                new Handler(getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // onMessageReceived runs off the main thread, so the Toast
                                        // is posted to the main looper to be shown from there.
                                        Toast.makeText(MyFirebaseMessagingService.this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                                    }
                                });

                                // Show notification about the failed conversion
                                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

                                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
                                notificationBuilder
                                        .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                        .setSmallIcon(R.drawable.notification_icon)
                                        .setContentTitle(getString(R.string.storage_not_available))
                                        .setContentText(currentJob.getFilePath() + " " + getString(R.string.failed_to_convert))
                                        .setContentIntent(pendingIntent)
                                        .setAutoCancel(true);

                                // Every failure for this job uses jobIndex as its id, so with
                                // several failing parts each later notification replaces the
                                // earlier one.
                                showNotification(jobIndex, notificationBuilder.build());

                                // Failure paths write status 5 and stored parts status 3;
                                // updateJob writes the changed object back to AppSettings.
                                currentJob.setStatus(5);

                                sp.updateJob(currentJob);

                                // Only the failure paths in this method clear the in-process flag;
                                // a stored part leaves it as it was.
                                sp.setFileInProcess(false);

                                Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason", "Storage not available"));

                                if (sp.isUserSubscribed()) {
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Users", "Paying"));
                                } else {
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Users", "Free"));
                                }
                            }

                        } else { // Permission to save the file to storage was denied

                            // Inform that permission denied
                            new Handler(getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MyFirebaseMessagingService.this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                                }
                            });

                            // Show notification about the failed conversion
                            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

                            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
                            notificationBuilder
                                    .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                    .setSmallIcon(R.drawable.notification_icon)
                                    .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.failed_to_convert))
                                    .setContentText(currentJob.getFilePath() + " " + getString(R.string.failed_to_convert))
                                    .setContentIntent(pendingIntent)
                                    .setAutoCancel(true);

                            showNotification(jobIndex, notificationBuilder.build());

                            currentJob.setStatus(5);

                            sp.updateJob(currentJob);

                            sp.setFileInProcess(false);

                            Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason", "Storage permission"));

                            if (sp.isUserSubscribed()) {
                                Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Users", "Paying"));
                            } else {
                                Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Users", "Free"));
                            }
                        }

                    } else { // No permissions are needed to save the downloaded file since the device runs a version prior to Android M

                        String newPath = PdfUtils.generateUniqueFileName(sourcePath.substring(0, sourcePath.lastIndexOf('.')) + "_part_" + (i + 1) + ".pdf", this);
                        // Removes the extension and appends "_part_N" where "N" is the part number, to indicate the file has been split

                        if (newPath != null) {  // Storage was available
                            currentJob.setFilePath(newPath);
                            currentJob.setFileUrl(resultFiles.get(i));
                            currentJob.setStatus(3);

                            // Calculate the time elapsed since the merge
                            long endTime = System.currentTimeMillis();

                            // Retrieve the matching merge timestamp
                            ConversionJob job = PdfUtils.findJobById(currentJob.getJobId(), sp.getJobs());

                            if (job != null) { // The timestamp of the merge has been found, otherwise do nothing

                                if (sp.isUserSubscribed()) { // Is the user paying?
                                    // Records the time spent since the merge in seconds
                                    Answers.getInstance().logCustom(new CustomEvent("Time frames").putCustomAttribute("Merge time paid (sec)", (endTime - job.getConversionStartedAt()) / 1000));

                                    // Now set the timestamp to the current time
                                    currentJob.setConversionStartedAt(System.currentTimeMillis());

                                } else { // The user is free
                                    // Records the time spent since the merge in minutes
                                    Answers.getInstance().logCustom(new CustomEvent("Time frames").putCustomAttribute("Merge time free (min)", (endTime - job.getConversionStartedAt()) / 60000));

                                    // Now set the timestamp to the current time
                                    currentJob.setConversionStartedAt(System.currentTimeMillis());
                                }
                            }

                            // As in the Marshmallow branch, the removal runs only for the first
                            // stored part of this message and before the new id is assigned below.
                            if (!savedOnce) {
                                sp.removeJob(currentJob);
                                sp.removeProcessingJob(currentJob);
                                savedOnce = true;
                            }

                            currentJob.setJobId(PdfUtils.generateJobId());

                            sp.addJob(currentJob);

                            sp.addDownloadingJob(currentJob);

                            // Refresh the UI
                            sendBroadcast(new Intent("com.cyvetix.pdfsplitter.ACTION_REFRESH_UI"), "com.cyvetix.pdfsplitter.PRIVATE");

                            startService(DownloadFileService.createIntent(this));

                        } else { // Storage not available

                            // Inform that permission denied
                            new Handler(getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MyFirebaseMessagingService.this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                                }
                            });

                            // Show notification about the failed conversion
                            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

                            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
                            notificationBuilder
                                    .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                    .setSmallIcon(R.drawable.notification_icon)
                                    .setContentTitle(getString(R.string.storage_not_available))
                                    .setContentText(currentJob.getFilePath() + " " + getString(R.string.failed_to_convert))
                                    .setContentIntent(pendingIntent)
                                    .setAutoCancel(true);

                            showNotification(jobIndex, notificationBuilder.build());

                            currentJob.setStatus(5);

                            sp.updateJob(currentJob);

                            sp.setFileInProcess(false);

                            Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason", "Storage not available"));

                            if (sp.isUserSubscribed()) {
                                Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Users", "Paying"));
                            } else {
                                Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Users", "Free"));
                            }
                        }
                    }
                    // Logged once per part, whether that part was stored or failed, so a
                    // three-part result records three Success events.
                    Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Server output", "Success"));
                }

            } else if (statusTrim.equals("FAILED")) {
                // Show notification about the failed conversion
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

                // A FAILED status marks the matched job failed without reading or touching
                // resultFiles.
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
                notificationBuilder
                        .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                        .setContentText(currentJob.getFilePath() + " " + getString(R.string.failed_to_convert))
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);

                showNotification(jobIndex, notificationBuilder.build());

                currentJob.setStatus(5);

                sp.updateJob(currentJob);

                sp.setFileInProcess(false);

                Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason", "Conversion"));

                if (sp.isUserSubscribed()) {
                    Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Users", "Paying"));
                } else {
                    Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Users", "Free"));
                }

                // Only this branch logs a server Fail; the SUCCEED branch logs its Success inside
                // the parts loop, once per part.
                Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Server output", "Fail"));

            }

        }

    }

    /**
     * Hands the notification off as an ordered broadcast instead of posting it directly. The
     * REQUEST_CODE and NOTIFICATION extras use the keys that NetworkNotificationReceiver reads,
     * and the request code becomes the notification id there.
     */
    void showNotification(int i, Notification notification) {

        final Intent intent = new Intent("com.cyvetix.pdfsplitter.ACTION_SHOW_NOTIFICATION");
        intent.putExtra("REQUEST_CODE", i);
        intent.putExtra("NOTIFICATION", notification);
        intent.putExtra("intent_status", "failed");

        // Only receivers holding the private permission get the broadcast. It starts with result
        // code RESULT_OK, so a receiver earlier in the order can change the code to stop a later
        // receiver that posts only while the code is still RESULT_OK.
        sendOrderedBroadcast(intent, "com.cyvetix.pdfsplitter.PRIVATE", null, null, Activity.RESULT_OK, null, null);

    }

}
