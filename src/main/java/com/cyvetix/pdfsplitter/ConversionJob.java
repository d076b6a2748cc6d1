/*
 * Holds one job's state as plain getters and setters with no validation. A new instance has null
 * strings and zero numbers until whoever builds or reads back the job fills each field. Apart from
 * getFileUri nothing is derived, and the two comparators are the only logic, used to order job
 * lists. PdfServiceClient reads the path and URL from a job, and after a download it rewrites the
 * path, name and size.
 */
package com.cyvetix.pdfsplitter;

import android.net.Uri;

import java.io.File;
import java.util.Comparator;

/**
 * One split job, or one part of it, as FileDatabase stores it: one field per column, so what one
 * service stores the next one reads back.
 */
public class ConversionJob {

    /**
     * Compares names ignoring case, so "alpha" sorts before "Beta". String.valueOf turns a null
     * name into the text "null", which then sorts as that word instead of throwing.
     */
    public static final Comparator<ConversionJob> NAME_COMPARATOR = new Comparator<ConversionJob>() {
        @Override
        public int compare(ConversionJob first, ConversionJob second) {
            return String.valueOf(first.fileName).compareToIgnoreCase(String.valueOf(second.fileName));
        }
    };

    // Newest first.
    public static final Comparator<ConversionJob> DATE_COMPARATOR = new Comparator<ConversionJob>() {
        @Override
        public int compare(ConversionJob first, ConversionJob second) {
            // Passing second before first reverses the natural order: with dates 1000 and 2000,
            // the job at 2000 comes first. Long.compare avoids the overflow that subtracting two
            // long values could hit.
            return Long.compare(second.fileDateInMillis, first.fileDateInMillis);
        }
    };

    private String fileName;
    private long fileSize;
    private String fileDate;
    private String taskId;
    private String ipAddress;
    private String documentId;
    /**
     * Local file path. For an upload it is the file that is read and sent; after downloadFile it
     * is the saved part in the output folder.
     */
    private String filePath;
    /**
     * Local key for finding a job in stored lists, as PdfUtils.findJobById does in the tests,
     * which give each job a fresh one from PdfUtils.generateJobId.
     */
    private String jobId;
    /**
     * Numeric state that PdfUtils.getStatusText turns into the list's status text; the tests show
     * 4 as Ready, 2 as the converting text and 8 as the upload-failed text.
     */
    private int status;
    private String conversionStatus;
    /**
     * Remote address a part is fetched from; PdfServiceClient.downloadFile opens it directly and
     * saves what it returns.
     */
    private String fileUrl;
    private String pageNumbers;
    /**
     * Numeric form of the date that DATE_COMPARATOR orders by. It is kept apart from the text in
     * fileDate, and nothing here keeps the two in step.
     */
    private long fileDateInMillis;
    private long uploadStartedAt;
    // The upload's end: the pollers' stuck rule and the poll alarms' request codes start from it.
    private long conversionStartedAt;
    private long downloadStartedAt;

    private long failedTime;
    private String splitMode;
    private String outputFormat;
    private String title;
    private int pageCount;
    private int progress;
    private String sourcePath;
    private String sourceName;
    private String serverFileName;

    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }

    public long getFileSize() { return fileSize; }
    public void setFileSize(long fileSize) { this.fileSize = fileSize; }

    public String getFileDate() { return fileDate; }
    public void setFileDate(String fileDate) { this.fileDate = fileDate; }

    public String getTaskId() { return taskId; }
    public void setTaskId(String taskId) { this.taskId = taskId; }

    public String getIpAddress() { return ipAddress; }
    public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; }

    public String getDocumentId() { return documentId; }
    public void setDocumentId(String documentId) { this.documentId = documentId; }

    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    /**
     * Builds a new file Uri from the current path on each call. A null path gives null rather than
     * reaching new File, which would throw.
     */
    public Uri getFileUri() { return filePath == null ? null : Uri.fromFile(new File(filePath)); }

    public String getJobId() { return jobId; }
    public void setJobId(String jobId) { this.jobId = jobId; }

    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }

    public String getConversionStatus() { return conversionStatus; }
    public void setConversionStatus(String conversionStatus) { this.conversionStatus = conversionStatus; }

    public String getFileUrl() { return fileUrl; }
    public void setFileUrl(String fileUrl) { this.fileUrl = fileUrl; }

    public String getPageNumbers() { return pageNumbers; }
    public void setPageNumbers(String pageNumbers) { this.pageNumbers = pageNumbers; }

    public long getFileDateInMillis() { return fileDateInMillis; }
    public void setFileDateInMillis(long fileDateInMillis) { this.fileDateInMillis = fileDateInMillis; }

    public long getUploadStartedAt() { return uploadStartedAt; }
    public void setUploadStartedAt(long uploadStartedAt) { this.uploadStartedAt = uploadStartedAt; }

    public long getConversionStartedAt() { return conversionStartedAt; }
    public void setConversionStartedAt(long conversionStartedAt) { this.conversionStartedAt = conversionStartedAt; }

    public long getDownloadStartedAt() { return downloadStartedAt; }
    public void setDownloadStartedAt(long downloadStartedAt) { this.downloadStartedAt = downloadStartedAt; }

    public void setFailedTime(long failedTime) { this.failedTime = failedTime; }

    public String getSplitMode() { return splitMode; }

    public String getOutputFormat() { return outputFormat; }
    public void setOutputFormat(String outputFormat) { this.outputFormat = outputFormat; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public int getPageCount() { return pageCount; }
    public void setPageCount(int pageCount) { this.pageCount = pageCount; }

    public int getProgress() { return progress; }
    public void setProgress(int progress) { this.progress = progress; }

    public String getSourcePath() { return sourcePath; }
    public void setSourcePath(String sourcePath) { this.sourcePath = sourcePath; }

    public String getSourceName() { return sourceName; }
    public void setSourceName(String sourceName) { this.sourceName = sourceName; }

    public String getServerFileName() { return serverFileName; }
    public void setServerFileName(String serverFileName) { this.serverFileName = serverFileName; }
}
