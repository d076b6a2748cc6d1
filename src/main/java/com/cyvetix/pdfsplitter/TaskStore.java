package com.cyvetix.pdfsplitter;

import android.content.Context;

import java.util.ArrayList;

/**
 * Process-wide cache of job lists read from AppSettings. Each list is loaded on first use or by
 * reload().
 */
public class TaskStore {
    private static TaskStore instance;

    private AppSettings database;

    private ArrayList<ConversionJob> tasks;
    private ArrayList<ConversionJob> queuedTasks;
    private ArrayList<ConversionJob> failedTasks;
    private ArrayList<ConversionJob> finishedTasks;
    private ArrayList<SessionInfo> registrations;
    private ConversionJob currentTask;
    private String lastUrl;
    private String lastFileName;

    private TaskStore (Context context) {
        database = new AppSettings(context);
    }

    public static TaskStore getInstance(Context context) {
        if (instance == null) {
            // Holds the application context, so the singleton keeps no Activity alive.
            instance = new TaskStore(context.getApplicationContext());
            return  instance;
        }
        return instance;
    }

    /**
     * Replaces the shared instance. Passing null makes the next getInstance build a new one.
     */
    public static void setInstance(TaskStore taskStore) {
        instance = taskStore;
    }

    public ArrayList<ConversionJob> getTasks() {
        // Loaded once. Later changes in AppSettings are only seen after reload() or setTasks.
        if (tasks == null) {
            tasks = database.getJobs();
        }
        return tasks;
    }

    public void setTasks(ArrayList<ConversionJob> tasks) {
        this.tasks = tasks;
    }

    public void setQueuedTasks(ArrayList<ConversionJob> queuedTasks) {
        this.queuedTasks = queuedTasks;
    }

    public ConversionJob getCurrentTask() {
        return currentTask;
    }

    public void setCurrentTask(ConversionJob currentTask) {
        this.currentTask = currentTask;
    }

    public ArrayList<ConversionJob> getFailedTasks() {
        // Filled from database.getActiveJobs(), the same source reload() uses for this field.
        if (failedTasks == null) {
            failedTasks = database.getActiveJobs();
        }
        return failedTasks;
    }

    public void setFailedTasks(ArrayList<ConversionJob> failedTasks) {
        this.failedTasks = failedTasks;
    }

    public void setFinishedTasks(ArrayList<ConversionJob> finishedTasks) {
        this.finishedTasks = finishedTasks;
    }

    /**
     * Refreshes the four job lists only. registrations, currentTask, lastUrl and lastFileName are
     * left as they are.
     */
    public void reload() {
        tasks = database.getJobs();
        queuedTasks = database.getFailedJobs();
        failedTasks = database.getActiveJobs();
        finishedTasks = database.getFinishedJobs();
    }

    public ArrayList<SessionInfo> getRegistrations() {
        return registrations;
    }

    public void setRegistrations(ArrayList<SessionInfo> registrations) {
        this.registrations = registrations;
    }

    public String getLastUrl() {
        return lastUrl;
    }

    public void setLastUrl(String lastUrl) {
        this.lastUrl = lastUrl;
    }

    public void setLastFileName(String lastFileName) {
        this.lastFileName = lastFileName;
    }
}
