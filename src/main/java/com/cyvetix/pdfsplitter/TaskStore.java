/*
 * Keeps one shared, in-memory cache of conversion jobs read from AppSettings, along with a session
 * file list, current job, price and split-page string that callers set. The full job list and the
 * uploading list load lazily on their first get. The processing and downloading lists are filled
 * only by their setters or reload(). Cached lists stay as they are until a setter or reload()
 * replaces them, so jobs written to AppSettings elsewhere show up here only after reload().
 */
package com.cyvetix.pdfsplitter;

import android.content.Context;

import java.util.ArrayList;

public class TaskStore {
    private static TaskStore instance;

    private AppSettings database;

    private ArrayList<ConversionJob> tasks;
    private ArrayList<ConversionJob> processingTasks;
    private ArrayList<ConversionJob> uploadingTasks;
    private ArrayList<ConversionJob> downloadingTasks;
    private ArrayList<SessionInfo> fileList;
    private ConversionJob currentTask;
    private String price;
    private String splitPages;

    private TaskStore (Context context) {
        database = new AppSettings(context);
    }

    public static TaskStore getInstance(Context context) {
        if (instance == null) {
            // AppSettings is built with the application context rather than the caller's, so the
            // shared store keeps no reference to, for example, an activity.
            instance = new TaskStore(context.getApplicationContext());
            return  instance;
        }
        return instance;
    }

    public static void setInstance(TaskStore taskStore) {
        // Replaces the shared store; passing null makes the next getInstance build a fresh one
        // that reads the jobs again.
        instance = taskStore;
    }

    public ArrayList<ConversionJob> getTasks() {
        // Read once; later calls return the same list object until setTasks or reload() replaces
        // it, and setTasks(null) makes the next call read from AppSettings again.
        if (tasks == null) {
            tasks = database.getJobs();
        }
        return tasks;
    }

    public void setTasks(ArrayList<ConversionJob> tasks) {
        this.tasks = tasks;
    }

    public void setProcessingTasks(ArrayList<ConversionJob> processingTasks) {
        this.processingTasks = processingTasks;
    }

    public ConversionJob getCurrentTask() {
        return currentTask;
    }

    public void setCurrentTask(ConversionJob currentTask) {
        this.currentTask = currentTask;
    }

    public ArrayList<ConversionJob> getUploadingTasks() {
        // Filled from database.getUploadingJobs(), the same source reload() uses for this field.
        if (uploadingTasks == null) {
            uploadingTasks = database.getUploadingJobs();
        }
        return uploadingTasks;
    }

    public void setUploadingTasks(ArrayList<ConversionJob> uploadingTasks) {
        this.uploadingTasks = uploadingTasks;
    }

    public void setDownloadingTasks(ArrayList<ConversionJob> downloadingTasks) {
        this.downloadingTasks = downloadingTasks;
    }

    /**
     * Refreshes the four job lists only. fileList, currentTask, price and splitPages are
     * left as they are.
     */
    public void reload() {
        tasks = database.getJobs();
        processingTasks = database.getProcessingJobs();
        uploadingTasks = database.getUploadingJobs();
        downloadingTasks = database.getDownloadingJobs();
    }

    public ArrayList<SessionInfo> getFileList() {
        return fileList;
    }

    public void setFileList(ArrayList<SessionInfo> fileList) {
        this.fileList = fileList;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setSplitPages(String splitPages) {
        this.splitPages = splitPages;
    }
}
