/*
 * Runs the upload step for every job AppSettings lists as uploading: it registers a remote task,
 * uploads the document, requests the split, then updates the stored job and schedules polling for
 * the result. On success the job moves toward processing, the UI gets a refresh broadcast under a
 * private permission, and polling is set up: alarms for PollService when Play Services is
 * available, or NoPlayPollService or NoPlayPollJobService when it is not. Any failed step stores
 * status 8, broadcasts "failed" and clears the file-in-process flag. currentIndex records which
 * job is mid-upload so onTaskRemoved can give it the same failure handling.
 */
package com.cyvetix.pdfsplitter;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.iid.FirebaseInstanceId;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

public class UploadFileService extends IntentService {
    /**
     * Index into the uploading list of the job whose upload and split are in flight; it holds -1
     * before the first upload starts and after each registered job is handled.
     */
    private int currentIndex = -1;

    public UploadFileService() {
        super("ConversionApp");
        // With redelivery on, if the process is killed during onHandleIntent the system restarts
        // the service with the same intent, so the uploading jobs are read and handled again.
        setIntentRedelivery(true);
    }

    public static Intent getStartIntent(Context context) {
        return new Intent(context, UploadFileService.class);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Crash reporting is set up on every intent, before the Crashlytics.log calls below.
        Fabric.with(this, new Crashlytics());
        int requestCode;
        AppSettings database = new AppSettings(UploadFileService.this);

        PdfServiceClient client = new PdfServiceClient(getApplicationContext());

        // Both lists are snapshots read here; they are read again only after a job succeeds.
        ArrayList<ConversionJob> processingTasks = database.getProcessingJobs();
        ArrayList<ConversionJob> activeTasks = database.getUploadingJobs();

        if (activeTasks.size() > 0) {
            for (int i = 0; i < activeTasks.size(); i++) {
                Crashlytics.log("UploadFileService uploading file, filename: " +
                        activeTasks.get(i).getFileName());
                Crashlytics.log("UploadFileService uploading file, filesize: " +
                        activeTasks.get(i).getFileSize());

                // The stored copy of this job, looked up by id in the full job list; it may be
                // null, and the timing and status writes below happen only when it is found.
                ConversionJob savedJob = PdfUtils.findJobById(activeTasks.get(i).getJobId(),
                        database.getJobs());
                if (savedJob != null) {
                    // Zero means no start time was recorded yet, so a redelivered intent keeps the
                    // first upload start instead of resetting it.
                    if (savedJob.getUploadStartedAt() == 0) {
                        savedJob.setUploadStartedAt(System.currentTimeMillis());
                        database.saveJob(savedJob);
                    }
                }

                ArrayList<String> taskDetails;
                // This placeholder is sent at registration when Play Services is unavailable;
                // otherwise the Firebase instance token replaces it.
                String pushToken = "NO_PUSH_TOKEN";
                if (database.isPlayServicesAvailable()) {
                    pushToken = FirebaseInstanceId.getInstance().getToken();
                }
                // A job with no file URI skips registration, so taskDetails stays null and the job
                // takes the failure branch at the end.
                if (activeTasks.get(i).getFileUri() != null) {
                    taskDetails = client.registerTask(pushToken);
                } else {
                    taskDetails = null;
                }
                if (taskDetails != null) {
                    Crashlytics.log("UploadFileService upload complete, filename: " +
                            activeTasks.get(i).getFileName());
                    // Index 0 is stored as the document id and also addresses the upload and split
                    // calls; index 1 is stored as the task id.
                    String regTaskRemote = taskDetails.get(0);
                    activeTasks.get(i).setTaskId(taskDetails.get(1));
                    activeTasks.get(i).setDocumentId(taskDetails.get(0));
                    // The ids go onto both the list entry and the stored copy found above, since
                    // each is saved through its own call later.
                    if (savedJob != null) {
                        savedJob.setTaskId(taskDetails.get(1));
                        savedJob.setDocumentId(taskDetails.get(0));
                    }
                    String urlParam;
                    // The split request gets "1" for subscribed users and "0" otherwise.
                    if (database.isUserSubscribed()){
                        urlParam = "1";
                    } else {
                        urlParam = "0";
                    }
                    // Set just before the upload, so a task removal during upload or split marks
                    // this job.
                    currentIndex = i;
                    boolean validUpload = client.uploadDocument(activeTasks.get(i), regTaskRemote);
                    // The split is requested only if the upload reports success; if either call
                    // fails, the job goes to the status-8 branch below.
                    if (validUpload && client.splitDocument(activeTasks.get(i).getPageNumbers(),
                            activeTasks.get(i).getSplitMode(),
                            activeTasks.get(i).getOutputFormat(),
                            urlParam, regTaskRemote)) {

                        // the job counts as removed if it is gone or was marked failed meanwhile
                        ArrayList<ConversionJob> temp = database.getJobs();
                        boolean taskRemoved = false;
                        boolean foundMatch = false;
                        // Scans every stored job without stopping at the first match. For example,
                        // a job deleted while it was uploading has no match, so foundMatch stays
                        // false and it counts as removed; one stored with status 8 counts as
                        // removed too.
                        for (int j = 0; j < temp.size(); j++) {
                            if (activeTasks.get(i).getJobId().equals(temp.get(j).getJobId())) {
                                foundMatch = true;
                                if (temp.get(j).getStatus() == 8) {
                                    taskRemoved = true;
                                }
                            }
                        }
                        if (foundMatch == false) {
                            taskRemoved = true;
                        }
                        if (taskRemoved == false) {

                            if (savedJob != null) {
                                long completeTime = System.currentTimeMillis();
                                // Whole seconds from the recorded upload start to now; 95,400 ms
                                // elapsed gives 95 through integer division.
                                long uploadTime = (completeTime - savedJob.getUploadStartedAt()) / 1000;

                                Answers.getInstance().logCustom(
                                        new CustomEvent("Time frames")
                                        .putCustomAttribute("Upload time (sec)", uploadTime));

                                // The same timestamp goes on the stored copy and the list entry,
                                // because the list entry's value is reused below as the alarm
                                // request code.
                                savedJob.setConversionStartedAt(completeTime);
                                activeTasks.get(i).setConversionStartedAt(completeTime);

                                // The stored copy gets status 2 and is saved before the job is
                                // moved to processing.
                                savedJob.setStatus(2);
                                database.saveJob(savedJob);
                            }

                            // Only moved when the job is not among the processing jobs read at the
                            // start or after the last success.
                            if (!PdfUtils.containsJob(processingTasks, activeTasks.get(i))) {
                                database.moveToProcessing(activeTasks.get(i));
                            }
                            // The upload's end time becomes the PendingIntent request code. The
                            // repeating poll below uses requestCode + 1, so its PendingIntent
                            // stays distinct from the one-time poll and neither replaces the
                            // other.
                            requestCode = (int) activeTasks.get(i).getConversionStartedAt();
                            String intentID = activeTasks.get(i).getJobId();

                            database.updateJob(savedJob);

                            Intent updateIntent = new Intent("com.cyvetix.pdfsplitter.ACTION_REFRESH_UI");
                            if (!database.isUserSubscribed()) {
                                updateIntent.putExtra("intent_status",
                                        "slow_conversion_start");
                            } else {
                                updateIntent.putExtra("intent_status",
                                        "conversion_start");
                            }
                            // Only receivers holding the private permission get this refresh
                            // broadcast.
                            sendBroadcast(updateIntent, "com.cyvetix.pdfsplitter.PRIVATE");
                            // After a success both lists are read again, so the next containsJob
                            // check sees the job just moved, and later iterations index into the
                            // refreshed uploading list.
                            processingTasks = database.getProcessingJobs();
                            activeTasks = database.getUploadingJobs();

                            if (database.isPlayServicesAvailable()) {
                                Answers.getInstance().
                                        logCustom(new CustomEvent("Play Services")
                                                .putCustomAttribute("FCM", "Yes"));
                                Intent pollIntent = PollService.createIntent(UploadFileService.this);
                                // The job id travels on the intent so the poll knows which job to
                                // check; FLAG_UPDATE_CURRENT swaps the extras of an existing
                                // PendingIntent with the same request code instead of creating a
                                // second one.
                                pollIntent.putExtra("INTENT_ID", intentID);
                                PendingIntent piPoll = PendingIntent.getService(UploadFileService.this,
                                        requestCode, pollIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT);
                                AlarmManager alarmManagerOneTime =
                                        (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                // one-time poll for users without a subscription
                                if (!database.isUserSubscribed()) {
                                    // Non-subscribers get one poll 4,800,000 ms (80 minutes) from
                                    // now on the elapsed-realtime clock, which does not wake a
                                    // sleeping device.
                                    alarmManagerOneTime.set(AlarmManager.ELAPSED_REALTIME,
                                            SystemClock.elapsedRealtime() +
                                                    4800000L, piPoll);
                                }

                                Intent repeatingPollIntent =
                                        PollService.createIntent(UploadFileService.this);
                                repeatingPollIntent.putExtra("INTENT_ID", intentID);
                                PendingIntent piRepeatingPoll = PendingIntent.getService(
                                        UploadFileService.this, requestCode + 1,
                                        repeatingPollIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                AlarmManager alarmManagerRepeating =
                                        (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                // Every user with Play Services also gets a repeating poll that
                                // starts after 10,800,000 ms (3 hours) and repeats about every
                                // 600,000 ms (10 minutes); inexact timing lets the system shift
                                // it.
                                alarmManagerRepeating.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                                        SystemClock.elapsedRealtime() +
                                                10800000L,
                                        600000L, piRepeatingPoll);
                            } else {
                                Answers.getInstance().
                                        logCustom(new CustomEvent("Play Services")
                                                .putCustomAttribute("FCM", "No"));
                                // JobScheduler exists only from Lollipop on, so older devices
                                // without Play Services poll through a repeating alarm on
                                // NoPlayPollService.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                    // Request code 0 and flags 0 give one shared PendingIntent for
                                    // NoPlayPollService, so scheduling it for a later job replaces
                                    // the earlier alarm instead of adding another.
                                    PendingIntent piPoll = PendingIntent.getService(
                                            UploadFileService.this, 0,
                                            NoPlayPollService.createIntent(UploadFileService.this), 0);
                                    AlarmManager alarmManagerOneTime =
                                            (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                    if (database.isUserSubscribed()) {
                                        // Subscribers: first poll after 7 s, then about every 4 s.
                                        alarmManagerOneTime.setInexactRepeating(
                                                AlarmManager.ELAPSED_REALTIME,
                                                SystemClock.elapsedRealtime() + 7 * 1000,
                                                4000L, piPoll);
                                    } else {
                                        // For non-subscribers the start time is recorded, then the
                                        // first poll comes after 3,600,000 ms (1 hour) and repeats
                                        // about every 15 s.
                                        database.setTimeStart(System.currentTimeMillis());
                                        alarmManagerOneTime.setInexactRepeating(
                                                AlarmManager.ELAPSED_REALTIME,
                                                SystemClock.elapsedRealtime() +
                                                        3600000L,
                                                15000L, piPoll);
                                    }

                                } else {
                                    if (database.isUserSubscribed()) {
                                        JobScheduler jobScheduler =
                                                (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
                                        // Job id 1 is fixed, so scheduling again replaces any
                                        // pending job with that id; the job runs between 7 and 8 s
                                        // from now, with linear backoff from 4 s, and setPersisted
                                        // keeps it across reboots.
                                        JobInfo.Builder builder = new JobInfo.Builder(1,
                                                new ComponentName(this, NoPlayPollJobService.class));
                                        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                                                .setMinimumLatency(7 * 1000)
                                                .setOverrideDeadline(8 * 1000)
                                                .setBackoffCriteria(4000L,
                                                        JobInfo.BACKOFF_POLICY_LINEAR)
                                                .setPersisted(true);
                                        jobScheduler.schedule(builder.build());
                                    } else {
                                        PendingIntent piPoll = PendingIntent.getService(
                                                UploadFileService.this, 0,
                                                NoPlayPollService.createIntent(UploadFileService.this), 0);
                                        AlarmManager alarmManagerOneTime =
                                                (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                        // Same schedule as the pre-Lollipop branch for
                                        // non-subscribers: start time recorded, first poll after
                                        // one hour, then about every 15 s.
                                        database.setTimeStart(System.currentTimeMillis());
                                        alarmManagerOneTime.setInexactRepeating(
                                                AlarmManager.ELAPSED_REALTIME,
                                                SystemClock.elapsedRealtime() +
                                                        3600000L,
                                                15000L, piPoll);
                                    }
                                }
                            }
                        } else {
                            // A job deleted or marked failed during the upload is only passed to
                            // updateJob; it gets no new status or timing and no polling.
                            database.updateJob(activeTasks.get(i));
                        }
                    } else {
                        // Upload or split failed: status 8 and the failure time are stored, the UI
                        // is told "failed", and the file-in-process flag is cleared.
                        activeTasks.get(i).setStatus(8);
                        activeTasks.get(i).setFailedTime(System.currentTimeMillis());
                        database.saveJob(activeTasks.get(i));
                        database.updateJob(activeTasks.get(i));
                        Intent updateIntent = new Intent("com.cyvetix.pdfsplitter.ACTION_REFRESH_UI");
                        updateIntent.putExtra("intent_status", "failed");
                        sendBroadcast(updateIntent, "com.cyvetix.pdfsplitter.PRIVATE");
                        database.setFileInProcess(false);
                    }
                    // Reset after each registered job, so a task removal between uploads marks
                    // nothing.
                    currentIndex = -1;
                } else {
                    // Registration returned nothing or the job had no URI; the placeholder task id
                    // records that no remote task exists for it.
                    activeTasks.get(i).setStatus(8);
                    activeTasks.get(i).setTaskId("upload_failed_no_task_id");
                    activeTasks.get(i).setFailedTime(System.currentTimeMillis());
                    database.saveJob(activeTasks.get(i));
                    database.updateJob(activeTasks.get(i));
                    Intent updateIntent = new Intent("com.cyvetix.pdfsplitter.ACTION_REFRESH_UI");
                    updateIntent.putExtra("intent_status", "failed");
                    sendBroadcast(updateIntent, "com.cyvetix.pdfsplitter.PRIVATE");
                    database.setFileInProcess(false);
                    // Only the null-URI case is logged as a conversion failure here; a null result
                    // from registerTask for a job with a URI is not logged.
                    if (activeTasks.get(i).getFileUri() == null) {
                        Answers.getInstance().
                                logCustom(new CustomEvent("Conversions")
                                        .putCustomAttribute("Output", "Fail")
                                        .putCustomAttribute("Failure reason",
                                                "URI null or regTask"));
                    }
                }
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            // -1 means no upload or split is in flight, so nothing is marked.
            if (currentIndex != -1) {
                AppSettings database = new AppSettings(UploadFileService.this);
                ArrayList<ConversionJob> activeTasks = database.getUploadingJobs();
                // The uploading list is read again, and the entry at currentIndex gets status 8
                // and is saved, the same status the failure branches store.
                activeTasks.get(currentIndex).setStatus(8);
                database.saveJob(activeTasks.get(currentIndex));
                database.updateJob(activeTasks.get(currentIndex));
                database.setFileInProcess(false);
                Answers.getInstance().
                        logCustom(new CustomEvent("Conversions")
                                .putCustomAttribute("Output", "Fail")
                                .putCustomAttribute("Failure reason", "Task removed"));
            }
        } catch (Exception e) {
            // Any exception, for example an index out of range in the list read again, is dropped
            // here; finally still calls stopSelf.
            return;
        } finally {
            // The service stops whether or not a job was marked.
            stopSelf();
        }
    }
}
