/*
 * Runs as a queued background service that checks each conversion job in the processing list
 * against the remote split service and moves it forward. For each job, the list returned by
 * getTaskStatus decides the outcome. A null list or a FAILED status marks the job failed and sends
 * a failure notification through an ordered broadcast. PROCESSING or REQUESTED applies a
 * 179-minute limit and cancels a poll alarm. SUCCEED stores one job per returned split URL and
 * starts DownloadFileService. Offline, it may post a one-time connection notification, and
 * AppSettings is the store read and written throughout.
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
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.ArrayList;
import java.util.Date;

/**
 * IntentService delivers intents one at a time on a single worker thread, so onHandleIntent runs
 * serially and the fields below are touched only from that thread; they are not reset between
 * intents.
 */
public class PollService extends IntentService {

    /**
     * Index, in the processing list, of the conversion whose splits are being saved; it becomes
     * the request code when a split fails on storage.
     */
    private int currentIndex;
    /**
     * The one job object that every split of a successful conversion mutates and stores again,
     * once per split.
     */
    private ConversionJob currentConversion;
    /**
     * Cleared when a SUCCEED result begins and set once the original job's entries are removed, so
     * that removal happens only once per conversion.
     */
    private boolean saved;
    /**
     * Source file name of the successful conversion, read once before the split loop so each part
     * name is built from it.
     */
    private String fileName;
    /**
     * Job id from the INTENT_ID extra. It is assigned only when the intent has extras, so
     * otherwise the value left by an earlier intent handled by this instance stays in place.
     */
    private String intentId;

    /**
     * Explicit intent for this service with no extras; callers add INTENT_ID themselves, as the
     * alarm cancellation below does.
     */
    public static Intent createIntent(Context context) {

        return new Intent(context, PollService.class);
    }

    public PollService() {
        // The string names the worker thread that IntentService creates.
        super("ConversionApp");
        // With redelivery on, if the process dies before onHandleIntent returns, the system
        // restarts the service and delivers the same intent again, so a poll is not lost.
        setIntentRedelivery(true);
    }

    /**
     * Polls every job in the processing list once per intent. Online, each job gets one
     * getTaskStatus call and at most one branch of the status handling; offline, no job is
     * changed.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        //Init services
        io.fabric.sdk.android.Fabric.with(this, new Crashlytics());
        Crashlytics.log("PollService started");
        // Read and written throughout this call: stored jobs, the processing and downloading
        // lists, the subscription flag and the network notification flag.
        AppSettings dataManager = new AppSettings(this);
        PdfServiceClient apiClient = new PdfServiceClient(this);

        //Log user status
        if (dataManager.isUserSubscribed()) {
            Crashlytics.log("Paying user");
        } else {
            Crashlytics.log("Free user");
        }

        //Get id of the conversion this poll was started for
        if (intent != null && intent.getExtras() != null) {
            // When the key is absent the value is null, which later makes the offline check match
            // no job.
            intentId = (String) intent.getExtras().get("INTENT_ID");
        }

        // Fetched once; the loop below walks this list by index i and writes every change back
        // through dataManager.
        ArrayList<ConversionJob> conversions = dataManager.getProcessingJobs();
        // When no network is available, no status requests are made and the offline branch at the
        // end of this method runs instead.
        if (PdfUtils.isNetworkAvailable(getApplicationContext())) {

            // One status request per processing job, made one after another on the worker thread,
            // so a run lasts as long as all the requests together.
            for (int i = 0; i < conversions.size(); i++) {
                //Poll for status, first entry is the status, the rest are split file urls
                ArrayList<String> splitFileUrls = apiClient.getTaskStatus(conversions.get(i).getTaskId(), conversions.get(i)
                        .getDocumentId());

                // Handled like a FAILED status further down, but with its own failure reason and
                // without the server output and user type events.
                if (splitFileUrls == null) {
                    //Task failed remove from active list
                    PendingIntent newIntent = PendingIntent.getActivity(this, 0, new Intent(this,
                            MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
                    // Every failure notification in this class uses request code 0 and the same
                    // MainActivity intent, so they share one PendingIntent, which
                    // FLAG_UPDATE_CURRENT keeps and updates.
                    Notification notification = new NotificationCompat.Builder(this)
                            .setTicker(getString(R.string.app_name) + " " + getString(R.string
                                    .conversion_failed))
                            .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS | Notification
                                    .DEFAULT_SOUND)
                            .setSmallIcon(R.drawable.notification_icon)
                            .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                            .setContentText(conversions.get(i)
                                    .getFileName() + " " + getString(R.string
                                    .failed_to_convert))
                            .setContentIntent(newIntent)
                            .setAutoCancel(true).build();

                    // The list index is the request code, so two jobs that fail in the same run
                    // carry different codes.
                    sendFailureBroadcast(i, notification);
                    // Status 5 is the value each failure path stores; it is set before updateJob
                    // so the stored copy receives it.
                    conversions.get(i).setStatus(5);
                    // Leaving the processing list keeps later polls from asking about this job
                    // again, while updateJob below keeps it in the stored job list with the new
                    // status.
                    dataManager.removeProcessingJob(conversions.get(i));
                    dataManager.updateJob(conversions.get(i));
                    // Cleared on each failure path in this method.
                    dataManager.setFileInProcess(false);
                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                            .putCustomAttribute("Output", "Fail")
                            .putCustomAttribute("Failure reason", "GetStatusTask error"));
                } else {
                    // Entry 0 is the status string; any further entries are the split URLs read by
                    // the SUCCEED branch.
                    String status = splitFileUrls.get(0);
                    // This value reaches storage only on paths that later pass this same object to
                    // updateJob or addJob.
                    conversions.get(i).setConversionStatus(status);

                    // isInActive becomes true when the job id is found among stored jobs, and
                    // isCompleted when that stored entry has status 7.
                    boolean isInActive = false;
                    boolean isCompleted = false;

                    ArrayList<ConversionJob> completed = dataManager.getJobs();
                    for (int j = 0; j < completed.size(); j++) {
                        // Matching is by getJobId equality, and the loop has no break, so if
                        // several stored jobs share the id, any of them with status 7 sets
                        // isCompleted.
                        if (conversions.get(i).getJobId().equals(completed.get(j).
                                getJobId())) {
                            isInActive = true;
                            if (completed.get(j).getStatus() == 7) {
                                isCompleted = true;
                            }

                        }
                    }
                    // A processing job with no stored counterpart is treated like a completed one:
                    // it is only dropped from the processing list, with no notification.
                    if (!isInActive) {
                        isCompleted = true;
                    }
                    // This test comes before the status string is read, so a job that is missing
                    // or has status 7 in storage is removed even when the server reports SUCCEED
                    // or FAILED.
                    if (isCompleted) {
                        //Conversion is no longer stored or already completed, remove from active list
                        dataManager.removeProcessingJob(conversions.get(i));
                    } else if (status.equals("PROCESSING") || status.equals("REQUESTED")) {
                        //Check if timer exceeded
                        //Cancel conversion that is stuck for 179 minutes or more
                        long minutes = ((System.currentTimeMillis()
                                - conversions.get(i).getConversionStartedAt()) / 1000 / 60) ;

                        // Free and paying users both get the 179-minute limit. Each block checks
                        // isUserSubscribed again before failing the conversion.
                        if (!dataManager.isUserSubscribed()) {
                            // Integer division floors the age: 10,800,000 ms since
                            // conversionStartedAt gives 10,800 s, then 180 min, which passes;
                            // 10,739,000 ms gives 10,739 s, then 178 min, which does not.
                            if (minutes >= 179L) {
                                PendingIntent newIntent = PendingIntent.getActivity(this, 0,
                                        new Intent(this, MainActivity.class), PendingIntent
                                                .FLAG_UPDATE_CURRENT);
                                // Built the same way as the notification for a null status result.
                                Notification notification = new NotificationCompat.Builder(this)
                                        .setTicker(getString(R.string.app_name) + " " + getString(R.string
                                                .conversion_failed))
                                        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS | Notification
                                                .DEFAULT_SOUND)
                                        .setSmallIcon(R.drawable.notification_icon)
                                        .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                        .setContentText(conversions.get(i)
                                                .getFileName() + " " + getString(R.string
                                                .failed_to_convert))
                                        .setContentIntent(newIntent)
                                        .setAutoCancel(true).build();

                                // Same failure steps as for a null status result, but the reason
                                // logged is "Conversion stuck" and a user type event follows.
                                sendFailureBroadcast(i, notification);
                                conversions.get(i).setStatus(5);
                                dataManager.removeProcessingJob(conversions.get(i));
                                dataManager.updateJob(conversions.get(i));
                                dataManager.setFileInProcess(false);
                                Answers.getInstance()
                                        .logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Output", "Fail")
                                                .putCustomAttribute("Failure reason",
                                                        "Conversion stuck"));
                                // Records the user type as its own Conversions event, after the
                                // event that carries the failure reason.
                                if (dataManager.isUserSubscribed()) {
                                    Answers.getInstance()
                                            .logCustom(new CustomEvent("Conversions")
                                                    .putCustomAttribute("Users", "Paying"));
                                } else {
                                    Answers.getInstance()
                                            .logCustom(new CustomEvent("Conversions")
                                                    .putCustomAttribute("Users", "Free"));
                                }
                            }
                        }

                        // Its condition is the opposite of the block above, so on a given poll
                        // only one of the two timeout blocks runs, as long as the subscription
                        // flag does not change between the calls.
                        if (dataManager.isUserSubscribed()) {
                            if (minutes >= 179L) {
                                PendingIntent newIntent = PendingIntent.getActivity(this, 0,
                                        new Intent(this, MainActivity.class), PendingIntent
                                                .FLAG_UPDATE_CURRENT);
                                Notification notification = new NotificationCompat.Builder(this)
                                        .setTicker(getString(R.string.app_name) + " " + getString(R.string
                                                .conversion_failed))
                                        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS | Notification
                                                .DEFAULT_SOUND)
                                        .setSmallIcon(R.drawable.notification_icon)
                                        .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                        .setContentText(conversions.get(i)
                                                .getFileName() + " " + getString(R.string
                                                .failed_to_convert))
                                        .setContentIntent(newIntent)
                                        .setAutoCancel(true).build();

                                // The index of this job in the processing list is again the
                                // request code.
                                sendFailureBroadcast(i, notification);
                                conversions.get(i).setStatus(5);
                                dataManager.removeProcessingJob(conversions.get(i));
                                dataManager.updateJob(conversions.get(i));
                                // Cleared here as in the other failure paths.
                                dataManager.setFileInProcess(false);
                                Answers.getInstance()
                                        .logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Output", "Fail")
                                                .putCustomAttribute("Failure reason",
                                                        "Conversion stuck"));
                                if (dataManager.isUserSubscribed()) {
                                    Answers.getInstance()
                                            .logCustom(new CustomEvent("Conversions")
                                                    .putCustomAttribute("Users", "Paying"));
                                } else {
                                    Answers.getInstance()
                                            .logCustom(new CustomEvent("Conversions")
                                                    .putCustomAttribute("Users", "Free"));
                                }
                            }
                        }


                        //Cancel the pending poll alarm for this conversion
                        Intent pollIntent = PollService.createIntent(this);
                        // Extras take no part in PendingIntent matching, so this INTENT_ID value
                        // does not decide which alarm gets cancelled.
                        pollIntent.putExtra("INTENT_ID", intentId);
                        // The start time is cast to int, which keeps only its low 32 bits, and
                        // then one is added: a start time whose low 32 bits read 1000 gives 1001.
                        // Only an alarm whose PendingIntent used that same code and an equivalent
                        // service intent is cancelled.
                        PendingIntent pi = PendingIntent.getService(this, (int) conversions.get(i).getConversionStartedAt() + 1,
                                pollIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context
                                .ALARM_SERVICE);
                        // Runs on every PROCESSING or REQUESTED result, whether or not the timeout
                        // above fired.
                        alarmManager.cancel(pi);
                    } else if (status.equals("SUCCEED")) {
                        //Save conversion
                        currentIndex = i;
                        // From here on, each split mutates and stores this same object, while the
                        // processing list entry at currentIndex is the same reference.
                        currentConversion = conversions.get(currentIndex);
                        fileName = currentConversion.getFileName();
                        // Reset for each conversion that succeeds, so the first split of this job
                        // performs the removal.
                        saved = false;

                        //Setup splits
                        for (int j = 1; j < splitFileUrls.size(); j++) {
                            // j starts at 1 because entry 0 holds the status. With only the status
                            // in the list the loop never runs, so the job stays in both the stored
                            // and processing lists.
                            String outputFilePath;
                            // From API 23 the storage write permission is checked at run time
                            // here; older versions take the else branch, where the permission was
                            // granted at install.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                int permissionCheck = ContextCompat.checkSelfPermission(PollService.this,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                                    // The part name comes from the source name up to its last dot:
                                    // "report.pdf" with j = 2 gives "report_part_2.pdf". The
                                    // source name is expected to contain a dot.
                                    String newFileName = fileName.substring(0, fileName.lastIndexOf
                                            ('.')) + "_part_" + j + ".pdf";
                                    // A null path selects the storage-unavailable branch below.
                                    outputFilePath = PdfUtils.generateUniqueFileName(newFileName, this);
                                    if (outputFilePath != null) {
                                        currentConversion.setFilePath(outputFilePath);
                                        // The same ConversionJob object is reused for every split.
                                        // Each pass overwrites path, URL and status before the
                                        // object is stored again.
                                        currentConversion.setFileUrl(splitFileUrls.get(j));
                                        // Status 3 is stored on every part entry this loop
                                        // creates.
                                        currentConversion.setStatus(3);

                                        // Taken once per split, so later parts of the same job log
                                        // slightly larger times.
                                        long splitTime = System.currentTimeMillis();
                                        //Find the stored conversion to log the split time
                                        ConversionJob tempConversion = PdfUtils.findJobById
                                                (currentConversion.getJobId(), dataManager
                                                        .getJobs());
                                        // On the first split the lookup uses the original job id;
                                        // on later splits it uses the id generated in the previous
                                        // pass. When nothing is found, no time event is logged and
                                        // downloadStartedAt keeps its old value.
                                        if (tempConversion != null) {
                                            // Paid users' split time is logged in seconds and free
                                            // users' in minutes, both floored: 150,000 ms gives
                                            // 150 sec or 2 min.
                                            if (dataManager.isUserSubscribed()) {
                                                Answers.getInstance()
                                                        .logCustom(new CustomEvent("Time frames")
                                                                .putCustomAttribute("Split time paid (sec)",
                                                                        (splitTime
                                                                                - tempConversion.getConversionStartedAt())
                                                                                / 1000));
                                                currentConversion.setDownloadStartedAt(System.currentTimeMillis());
                                            } else {
                                                Answers.getInstance()
                                                        .logCustom(new CustomEvent("Time frames")
                                                                .putCustomAttribute("Split time free (min)",
                                                                        (splitTime
                                                                                - tempConversion.getConversionStartedAt())
                                                                                / 60000));
                                                currentConversion.setDownloadStartedAt(System.currentTimeMillis());
                                            }
                                        }
                                        // saved is cleared for each conversion that succeeded,
                                        // so its stored copy and active entry are removed before
                                        // its first split. Its later splits are added without that
                                        // removal.
                                        if (!saved) {
                                            // Runs before setJobId below, so both removal calls
                                            // receive the object while it still holds the
                                            // conversion's original id.
                                            dataManager.removeJob(currentConversion);
                                            dataManager.removeProcessingJob(currentConversion);
                                            saved = true;
                                        }
                                        // Each part is stored under its own id, as the other pollers do.
                                        currentConversion.setJobId(PdfUtils.generateJobId());
                                        // Each part is dated when it is stored, through
                                        // formatDate.
                                        currentConversion.setFileDate(PdfUtils.formatDate(new Date()));

                                        // Each part goes into the job list and the downloading
                                        // list. A UI refresh is then sent to receivers holding the
                                        // PRIVATE permission, and DownloadFileService is started
                                        // once per part.
                                        dataManager.addJob(currentConversion);
                                        dataManager.addDownloadingJob(currentConversion);

                                        //Update UI
                                        sendBroadcast(new Intent("com.cyvetix.pdfsplitter.ACTION_REFRESH_UI"),
                                                "com.cyvetix.pdfsplitter.PRIVATE");
                                        //Download converted file
                                        startService(DownloadFileService.createIntent(this));
                                    } else {
                                        //Storage not available
                                        Handler handler = new Handler(getMainLooper());
                                        // onHandleIntent runs on a worker thread, so the toast is
                                        // posted to the main looper, where it can be shown.
                                        handler.post(new Runnable() {
                                            public void run() {
                                                Toast.makeText(PollService.this,
                                                        getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                        PendingIntent newIntent = PendingIntent.getActivity
                                                (this, 0, new Intent
                                                                (this, MainActivity.class),
                                                        PendingIntent.FLAG_UPDATE_CURRENT);
                                        // Unlike the other failure notifications, its title is the
                                        // storage_not_available text alone.
                                        Notification notification = new NotificationCompat.Builder(this)
                                                .setTicker(getString(R.string.app_name) + " " +
                                                        getString(R.string.conversion_failed))
                                                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND)
                                                .setSmallIcon(R.drawable.notification_icon)
                                                .setContentTitle(getString(R.string
                                                        .storage_not_available))
                                                .setContentText(currentConversion.getFileName() + " " +
                                                        getString(R.string.failed_to_convert))
                                                .setContentIntent(newIntent)
                                                .setAutoCancel(true).build();

                                        // currentIndex equals i here, since it was set at the
                                        // start of this SUCCEED branch.
                                        sendFailureBroadcast(currentIndex, notification);
                                        // The job is marked with status 5 and updated in storage,
                                        // and the loop then goes on to the next split.
                                        currentConversion.setStatus(5);
                                        dataManager.updateJob(currentConversion);
                                        dataManager.setFileInProcess(false);
                                        Answers.getInstance()
                                                .logCustom(new CustomEvent("Conversions")
                                                        .putCustomAttribute("Output", "Fail")
                                                        .putCustomAttribute("Failure reason",
                                                                "Storage not available"));
                                        if (dataManager.isUserSubscribed()) {
                                            Answers.getInstance()
                                                    .logCustom(new CustomEvent("Conversions")
                                                            .putCustomAttribute("Users", "Paying"));
                                        } else {
                                            Answers.getInstance()
                                                    .logCustom(new CustomEvent("Conversions")
                                                            .putCustomAttribute("Users", "Free"));
                                        }
                                    }
                                } else {
                                    //Users deny access to storage
                                    Handler handler = new Handler(getMainLooper());
                                    // Posted to the main looper for the same reason as the toast
                                    // above.
                                    handler.post(new Runnable() {
                                        public void run() {
                                            Toast.makeText(PollService.this,
                                                    getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                    PendingIntent newIntent = PendingIntent.getActivity(this, 0,
                                            new Intent(this, MainActivity.class), PendingIntent
                                                    .FLAG_UPDATE_CURRENT);
                                    // Its title pairs the app name with failed_to_convert, and its
                                    // text repeats that string after the file name.
                                    Notification notification = new NotificationCompat.Builder(this)
                                            .setTicker(getString(R.string.app_name) + " " + getString(R
                                                    .string.conversion_failed))
                                            .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS | Notification
                                                    .DEFAULT_SOUND)
                                            .setSmallIcon(R.drawable.notification_icon)
                                            .setContentTitle(getString(R.string.app_name) + " " +
                                                    getString(R.string.failed_to_convert))
                                            .setContentText(currentConversion.getFileName() + " " + getString(R.string
                                                    .failed_to_convert))
                                            .setContentIntent(newIntent)
                                            .setAutoCancel(true).build();

                                    // Sent once, because the break below leaves the split loop.
                                    sendFailureBroadcast(currentIndex, notification);
                                    currentConversion.setStatus(5);
                                    dataManager.updateJob(currentConversion);
                                    dataManager.setFileInProcess(false);
                                    Answers.getInstance()
                                            .logCustom(new CustomEvent("Conversions")
                                                    .putCustomAttribute("Output", "Fail")
                                                    .putCustomAttribute("Failure reason",
                                                            "Storage permission"));
                                    if (dataManager.isUserSubscribed()) {
                                        Answers.getInstance()
                                                .logCustom(new CustomEvent("Conversions")
                                                        .putCustomAttribute("Users", "Paying"));
                                    } else {
                                        Answers.getInstance()
                                                .logCustom(new CustomEvent("Conversions")
                                                        .putCustomAttribute("Users", "Free"));
                                    }
                                    // The permission holds for every split, so the conversion fails once.
                                    break;
                                }
                            } else {
                                // Same steps as the path where the permission is granted, without
                                // the run-time check.
                                String newFileName = fileName.substring(0, fileName.lastIndexOf('.')) + "_part_" + j + ".pdf";
                                outputFilePath = PdfUtils.generateUniqueFileName(newFileName, this);
                                if (outputFilePath != null) {
                                    currentConversion.setFilePath(outputFilePath);
                                    currentConversion.setFileUrl(splitFileUrls.get(j));
                                    currentConversion.setStatus(3);

                                    long splitTime = System.currentTimeMillis();
                                    // The lookup id follows the same first-split and later-split
                                    // rule as above.
                                    ConversionJob tempConversion = PdfUtils.findJobById(currentConversion.getJobId()
                                            , dataManager.getJobs());
                                    if (tempConversion != null) {
                                        if (dataManager.isUserSubscribed()) {
                                            Answers.getInstance()
                                                    .logCustom(new CustomEvent("Time frames")
                                                            .putCustomAttribute("Split time paid (sec)",
                                                                    (splitTime -
                                                                            tempConversion.getConversionStartedAt()) / 1000));
                                            currentConversion.setDownloadStartedAt(System.currentTimeMillis());
                                        } else {
                                            Answers.getInstance()
                                                    .logCustom(new CustomEvent("Time frames")
                                                            .putCustomAttribute("Split time free (min)",
                                                                    (splitTime -
                                                                            tempConversion.getConversionStartedAt()) / 60000));
                                            currentConversion.setDownloadStartedAt(System.currentTimeMillis());
                                        }
                                    }
                                    // Removal again happens once per conversion and before the id
                                    // changes.
                                    if (!saved) {
                                        dataManager.removeJob(currentConversion);
                                        dataManager.removeProcessingJob(currentConversion);
                                        saved = true;
                                    }
                                    // Each part is stored under its own id, as the other pollers do.
                                    currentConversion.setJobId(PdfUtils.generateJobId());
                                    // Dated at storage time, as in the branch above.
                                    currentConversion.setFileDate(PdfUtils.formatDate(new Date()));

                                    // Stores the part and adds it to the downloading list before
                                    // the refresh and download start, as in the branch above.
                                    dataManager.addJob(currentConversion);
                                    dataManager.addDownloadingJob(currentConversion);

                                    //Update UI
                                    sendBroadcast(new Intent("com.cyvetix.pdfsplitter.ACTION_REFRESH_UI"),
                                            "com.cyvetix.pdfsplitter.PRIVATE");
                                    //Download converted file
                                    startService(DownloadFileService.createIntent(this));
                                } else {
                                    // The toast is posted to the main looper because this code
                                    // runs on the worker thread.
                                    Handler handler = new Handler(getMainLooper());
                                    handler.post(new Runnable() {
                                        public void run() {
                                            Toast.makeText(PollService.this,
                                                    getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                    PendingIntent newIntent = PendingIntent.getActivity
                                            (this, 0, new Intent
                                                            (this, MainActivity.class),
                                                    PendingIntent.FLAG_UPDATE_CURRENT);
                                    // Its title is storage_not_available, as in the matching
                                    // branch above.
                                    Notification notification = new NotificationCompat.Builder(this)
                                            .setTicker(getString(R.string.app_name) + " " +
                                                    getString(R.string.conversion_failed))
                                            .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND)
                                            .setSmallIcon(R.drawable.notification_icon)
                                            .setContentTitle(getString(R.string.storage_not_available))
                                            .setContentText(currentConversion.getFileName() + " " + getString(R.string
                                                    .failed_to_convert))
                                            .setContentIntent(newIntent)
                                            .setAutoCancel(true).build();

                                    // Uses the same request code as the other storage failure for
                                    // this conversion.
                                    sendFailureBroadcast(currentIndex, notification);
                                    // The job gets status 5 and is updated, and the loop moves on
                                    // to any remaining split.
                                    currentConversion.setStatus(5);
                                    dataManager.updateJob(currentConversion);
                                    dataManager.setFileInProcess(false);
                                    Answers.getInstance()
                                            .logCustom(new CustomEvent("Conversions")
                                                    .putCustomAttribute("Output", "Fail")
                                                    .putCustomAttribute("Failure reason",
                                                            "Storage not available"));
                                    if (dataManager.isUserSubscribed()) {
                                        Answers.getInstance()
                                                .logCustom(new CustomEvent("Conversions")
                                                        .putCustomAttribute("Users", "Paying"));
                                    } else {
                                        Answers.getInstance()
                                                .logCustom(new CustomEvent("Conversions")
                                                        .putCustomAttribute("Users", "Free"));
                                    }
                                }
                            }
                            // Logged once per pass of the split loop, including passes that hit a
                            // storage failure, so a job with three parts logs three Success
                            // events; a permission denial breaks out before reaching it.
                            Answers.getInstance()
                                    .logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Server output", "Success"));
                        }
                    } else if (status.equals("FAILED")) {
                        //Task failed remove from active list
                        PendingIntent newIntent = PendingIntent.getActivity(this, 0, new Intent(this,
                                MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
                        // Same notification as for a null status result; this path adds server
                        // output and user type events to the failure reason.
                        Notification notification = new NotificationCompat.Builder(this)
                                .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND)
                                .setSmallIcon(R.drawable.notification_icon)
                                .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                .setContentText(conversions.get(i)
                                        .getFileName() + " " + getString(R.string
                                        .failed_to_convert))
                                .setContentIntent(newIntent)
                                .setAutoCancel(true).build();

                        // The index of this job in the processing list is the request code, as
                        // elsewhere.
                        sendFailureBroadcast(i, notification);
                        conversions.get(i).setStatus(5);
                        dataManager.removeProcessingJob(conversions.get(i));
                        // Removed from the processing list but kept in storage with status 5, so
                        // no later poll queries this task.
                        dataManager.updateJob(conversions.get(i));
                        dataManager.setFileInProcess(false);
                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                .putCustomAttribute("Output", "Fail")
                                .putCustomAttribute("Failure reason", "Conversion"));
                        // A separate event, so server failures can be counted apart from the
                        // failure reasons.
                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                .putCustomAttribute("Server output", "Fail"));
                        // The subscription flag is read here only to label the user type event.
                        if (dataManager.isUserSubscribed()) {
                            Answers.getInstance()
                                    .logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Users", "Paying"));
                        } else {
                            Answers.getInstance()
                                    .logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Users", "Free"));
                        }
                    }
                }
            }
        } else {
            // Offline, no job is changed; at most the connection notification is posted.
            if (conversions.size() > 0) {
                boolean isCurrentConversionFinished = false;
                for (int j = 0; j < conversions.size(); j++) {
                    // A null intentId never matches, so an intent without INTENT_ID posts nothing;
                    // the loop has no break and only records whether a match exists.
                    if (intentId != null && intentId.equals(conversions.get(j).getJobId())) {
                        isCurrentConversionFinished = true;
                    }
                }
                // True when the id from the intent is still among the processing jobs.
                if (isCurrentConversionFinished) {
                    // The flag is set to true below and read again on later offline polls, so the
                    // notification is posted at most once while it stays set.
                    if (!dataManager.isNetworkNotificationShown()) {
                        //Network notification only once
                        Intent network = new Intent(this, MainActivity.class);
                        network.putExtra("NETWORK_NOTIFICATION", true);
                        // Request code 11 keeps this PendingIntent apart from the request code 0
                        // used by the failure notifications, so FLAG_UPDATE_CURRENT on those
                        // leaves its NETWORK_NOTIFICATION extra in place.
                        PendingIntent networkPendingIntent = PendingIntent.getActivity(this, 11, network, PendingIntent.FLAG_UPDATE_CURRENT);
                        Notification networkNotification = new NotificationCompat.Builder(this)
                                .setTicker(getString(R.string.connection_required))
                                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS | Notification
                                        .DEFAULT_SOUND)
                                .setSmallIcon(R.drawable.notification_icon)
                                .setContentTitle(getString(R.string.connection_required))
                                .setContentText(getString(R.string.network_connection_dialog_text))
                                .setContentIntent(networkPendingIntent)
                                .setAutoCancel(true).build();

                        //Send broadcast with notification request
                        sendNetworkBroadcast(11, networkNotification);

                        //set network notification flag
                        dataManager.setNetworkNotificationShown(true);
                    }
                }
            }
        }
    }

    /**
     * Puts the request code, the notification and intent_status "failed" into an ordered
     * broadcast. Only receivers holding the PRIVATE permission get it, one at a time, starting
     * from result code RESULT_OK. No final result receiver is given, so any result they set is not
     * read here.
     */
    void sendFailureBroadcast(int requestCode, Notification notification) {
        //Send broadcast with notification request
        Intent failureIntent = new Intent("com.cyvetix.pdfsplitter.ACTION_SHOW_NOTIFICATION");
        failureIntent.putExtra("REQUEST_CODE", requestCode);
        failureIntent.putExtra("NOTIFICATION", notification);
        failureIntent.putExtra("intent_status", "failed");
        sendOrderedBroadcast(failureIntent, "com.cyvetix.pdfsplitter.PRIVATE", null, null, Activity.RESULT_OK, null, null);
    }

    /**
     * Same ordered delivery as sendFailureBroadcast, but with its own action and no intent_status
     * extra.
     */
    void sendNetworkBroadcast(int requestCode, Notification notification) {
        //Send broadcast with notification request
        Intent networkBroadcast = new Intent("com.cyvetix.pdfsplitter.ACTION_SHOW_NETWORK_NOTIFICATION");
        networkBroadcast.putExtra("REQUEST_CODE", requestCode);
        networkBroadcast.putExtra("NOTIFICATION", notification);
        sendOrderedBroadcast(networkBroadcast, "com.cyvetix.pdfsplitter.PRIVATE", null, null, Activity.RESULT_OK, null, null);
    }
}
