/*
 * Gives the app one object for two kinds of state. Job lists go to the FileDatabase instance
 * fetched once in the constructor. Flags, counts and strings go to the default SharedPreferences
 * under fixed keys. Job methods reach a main list through getAll, addFile and the update and
 * remove calls, and three queues through the Uploading, Downloading and Processing calls. saveJob,
 * moveToProcessing and addForDownload each make two store calls in a fixed order, so one call
 * leaves a job in the matching lists together. Preference setters write with commit, which blocks
 * until the value is saved, and each getter names the default returned for a key never written.
 */
package com.cyvetix.pdfsplitter;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;

public class AppSettings {

    /**
     * Used only to reach the default SharedPreferences; the job store gets it once, in the
     * constructor.
     */
    private Context context;
    /**
     * Every job method delegates to this store; none keeps job state in this class.
     */
    private FileDatabase jobStore;

    public AppSettings(Context context) {
        this.context = context;
        // Fetched once per AppSettings object, so all job calls on one AppSettings go to the same
        // store object.
        jobStore = FileDatabase.getInstance(context);
    }

    public void saveJobs(ArrayList<ConversionJob> jobs) {
        jobStore.replaceAll(jobs);
    }

    public ArrayList<ConversionJob> getJobs() {
        return jobStore.getAll();
    }

    public void updateJob(ConversionJob job) {
        jobStore.updateByJobId(job);
    }

    /**
     * The old name is passed apart from newJob, so the stored row can be found by it while newJob
     * already carries the new name.
     */
    public void updateJobByFileName(ConversionJob newJob, String oldFileName) {
        jobStore.updateByFileName(newJob, oldFileName);
    }

    public void addJob(ConversionJob job) {
        jobStore.addFile(job);
    }

    /**
     * Matches by file name, unlike removeJob, which matches by job id.
     */
    public void removeJobByFileName(ConversionJob job) {
        jobStore.removeByFileName(job);
    }

    public void removeJob(ConversionJob job) {
        jobStore.removeByJobId(job);
    }

    /**
     * Builds a throwaway job carrying only the file's name, because removeByFileName takes a job.
     * The file on disk is not touched here.
     */
    public void deleteFile(File file) {
        ConversionJob job = new ConversionJob();
        job.setFileName(file.getName());
        jobStore.removeByFileName(job);
    }

    public ArrayList<ConversionJob> getUploadingJobs() {
        return jobStore.getUploading();
    }

    public void removeUploadingJob(ConversionJob job) {
        jobStore.removeUploadingByJobId(job);
    }

    public void addUploadingJob(ConversionJob job) {
        jobStore.addUploading(job);
    }

    public ArrayList<ConversionJob> getDownloadingJobs() {
        return jobStore.getDownloading();
    }

    public void addDownloadingJob(ConversionJob job) {
        jobStore.addDownloading(job);
    }

    public void removeDownloadingJob(ConversionJob job) {
        jobStore.removeDownloadingByJobId(job);
    }

    public void addProcessingJob(ConversionJob job) {
        jobStore.addProcessing(job);
    }

    public void removeProcessingJob(ConversionJob job) {
        jobStore.removeProcessingByJobId(job);
    }

    public ArrayList<ConversionJob> getProcessingJobs() {
        return jobStore.getProcessing();
    }

    /** Stores the job in the main list: its row is updated, or added when there is none. */
    public void saveJob(ConversionJob job) {
        // findJobById returns null for a null id or an empty main list, so such a job is always
        // added. For example, the first save of a new job adds it, and a second save of the same
        // job id takes updateByJobId.
        if (PdfUtils.findJobById(job.getJobId(), jobStore.getAll()) == null) {
            jobStore.addFile(job);
        } else {
            jobStore.updateByJobId(job);
        }
    }

    /** An uploaded job whose split was requested: it leaves the upload queue for the pollers. */
    public void moveToProcessing(ConversionJob job) {
        // The job is taken off the upload queue before it is put on the processing queue.
        jobStore.removeUploadingByJobId(job);
        jobStore.addProcessing(job);
    }

    /** A part the server finished: shown in the main list and queued for DownloadFileService. */
    public void addForDownload(ConversionJob job) {
        // The same job object is handed to both the main list and the download queue.
        jobStore.addFile(job);
        jobStore.addDownloading(job);
    }

    public void setUserSubscribed(boolean userSubscribed) {
        // commit writes synchronously, so the value is saved before this method returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("user_subscribed", userSubscribed).commit();
    }

    public boolean isUserSubscribed() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("user_subscribed", false);
    }

    public void setTimeStart(long timeStart) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("time_start", timeStart).commit();
    }

    public void setShowRateAppDialog(boolean isEnabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_rate_app_dialog", isEnabled).commit();
    }

    public boolean isShowRateAppDialog() {
        // Defaults to true, so the dialog counts as enabled until it is set to false.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_rate_app_dialog", true);
    }

    public void setSortByName(boolean sortByName) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("sort_by_name", sortByName).commit();
    }

    public boolean isSortByName() {
        // Defaults to true, so sorting is by name until the user picks another order.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sort_by_name", true);
    }

    public void setGetFilesFromDirectory(boolean getFilesFromDirectory) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("get_files_from_directory", getFilesFromDirectory).commit();
    }

    public boolean isGetFilesFromDirectory() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("get_files_from_directory", true);
    }

    public void setFileCanceled(boolean isFileCanceled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("file_canceled", isFileCanceled).commit();
    }

    public boolean isFileCanceled() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("file_canceled", false);
    }

    public void setFileInProcess(boolean isFileInProcess) {
        // The key's spelling must stay as it is. A changed key would read back the default false
        // for values already stored.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("file_in_proccess", isFileInProcess).commit();
    }

    public boolean isFileInProcess() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("file_in_proccess", false);
    }

    public void setShowFastConversionsEnabled(boolean isEnabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_fast_conversions_enabled", isEnabled).commit();
    }

    public boolean isShowFastConversionsEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_fast_conversions_enabled", true);
    }

    public String getSlowConversionJobId() {
        // Returns null when the key is absent.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("slow_conversion_job_id", null);
    }

    public void setNetworkNotificationShown(boolean isShown) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("network_notification_shown", isShown).commit();
    }

    public boolean isNetworkNotificationShown() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("network_notification_shown", false);
    }

    public void setPlayServicesAvailable(boolean isAvailable) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("play_services_available", isAvailable).commit();
    }

    public boolean isPlayServicesAvailable() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("play_services_available", false);
    }

    public void setReviewStars(int stars) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("review_stars", stars).commit();
    }

    public int getReviewStars() {
        // Defaults to 0 when no rating was stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("review_stars", 0);
    }

    public void setReviewDescription(String description) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("review_description", description).commit();
    }

    public String getReviewDescription() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("review_description", "");
    }

    public void setSplitSelectionInfo(boolean isShown) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("split_selection_info", isShown).commit();
    }

    public boolean isSplitSelectionInfo() {
        // Defaults to false until setSplitSelectionInfo stores true.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("split_selection_info", false);
    }
}
