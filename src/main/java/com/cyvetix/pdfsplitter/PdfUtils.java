/*
 * Static helpers for job lists and the output folder. One group scans a folder tree for PDF files
 * and groups the flat result under directory headers for display. Others format sizes and dates,
 * map numeric job states to display text, and copy, search, sort and check jobs.
 * generateUniqueFileName picks an output name that does not clash with files already there.
 * markMissingFiles and getStatusText share the state numbers, where 4 shows as "Ready" and 6 as
 * file not found.
 */
package com.cyvetix.pdfsplitter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

public class PdfUtils {

    /**
     * Recurses into subdirectories and adds one entry per file ending exactly ".pdf" or ".PDF" to
     * child, which is mutated and returned. A mixed case such as ".Pdf" is skipped. Each entry holds
     * the directory, the modified date, the file name and the size text. If listFiles returns
     * null, child comes back unchanged.
     */
    public static ArrayList<SessionInfo> scanPdfFiles(File root, ArrayList<SessionInfo> child) {
        String fileExt = ".pdf";
        // toUpperCase applies to the literal, giving ".PDF".
        String 	PDF_EXT = fileExt.toUpperCase();
        File[] list = root.listFiles();

        if (list == null) {
            return child;
        }

        for (int i = 0; i < list.length; i++) {
            if (list[i].isDirectory()) {
                // The recursive call adds into the same child list, so its return value is not
                // needed. A subfolder's entries land where the subfolder appears in listFiles
                // order, so one directory's files can end up on both sides of them.
                scanPdfFiles(list[i], child);
            } else {
                if (list[i].getName().endsWith(fileExt) || list[i].getName().endsWith(PDF_EXT)) {
                    SessionInfo info = new SessionInfo();
                    // Stores the containing folder, which buildListWithHeaders groups on.
                    info.setDirectory(root.toString());
                    info.setDate(formatDate(new Date(list[i].lastModified())));
                    info.setFileName(list[i].getName());
                    info.setSize(formatFileSize(list[i].length()));
                    child.add(info);
                }
            }
        }
        return child;
    }

    // Inserts a header entry before each group of entries sharing the same directory
    public static ArrayList<SessionInfo> buildListWithHeaders(ArrayList<SessionInfo> data) {
        // Returns null, not an empty list, for null or empty input.
        if (data == null || data.size() == 0) {
            return null;
        }

        ArrayList<SessionInfo> resultData = new ArrayList<SessionInfo>();

        SessionInfo header;

        // A header copies the directory, date and file name of its group's first entry but gets no
        // size.
        header = new SessionInfo();
        header.setHeader(true);
        header.setDirectory(data.get(0).getDirectory());
        String currentGroup = data.get(0).getDirectory();
        header.setDate(data.get(0).getDate());
        header.setFileName(data.get(0).getFileName());
        resultData.add(header);

        SessionInfo info;

        info = new SessionInfo();
        info.setHeader(false);
        info.setDirectory(data.get(0).getDirectory());
        String previousGroup = data.get(0).getDirectory();
        info.setDate(data.get(0).getDate());
        info.setFileName(data.get(0).getFileName());
        info.setSize(data.get(0).getSize());
        resultData.add(info);

        // For example, directories A, A, B give header A, A1, A2, header B, B1: five entries for
        // three files.
        for (int i = 1; i < data.size(); i++) {
            // Groups only adjacent entries. Unsorted input gives the same directory several
            // headers.
            if (!previousGroup.equals(data.get(i).getDirectory())) {
                header = new SessionInfo();
                header.setHeader(true);
                header.setDirectory(data.get(i).getDirectory());
                currentGroup = data.get(i).getDirectory();
                header.setDate(data.get(i).getDate());
                header.setFileName(data.get(i).getFileName());
                resultData.add(header);
            }
            info = new SessionInfo();
            info.setHeader(false);
            info.setDirectory(data.get(i).getDirectory());
            // Updated on every entry, so each entry is compared with the one just before it.
            previousGroup = data.get(i).getDirectory();
            info.setDate(data.get(i).getDate());
            info.setFileName(data.get(i).getFileName());
            info.setSize(data.get(i).getSize());
            resultData.add(info);
        }

        return resultData;
    }

    public static String formatFileSize(long size) {
        String hrSize;
        // Integer division truncates. 1536 bytes gives "1 KB", 1048575 gives "1023 KB", and
        // 5000000 gives "4 MB".
        if (size < 1024) {
            hrSize = size + " bytes";
        } else if (size >= 1024 && size < 1024 * 1024) {
            hrSize = size / 1024 + " KB";
        } else {
            hrSize = size / (1024 * 1024) + " MB";
        }
        return hrSize;

    }

    public static String formatDate(Date date) {
        // Day without a leading zero, full month name in the default locale, four-digit year. A
        // new formatter is made per call, so callers share no formatter state.
        DateFormat dateFormat = new SimpleDateFormat("d MMMM yyyy");
        return dateFormat.format(date);
    }

    /**
     * States 1 to 9 map to texts, and 4 is a fixed English string rather than a resource. Any
     * other number, or a null application context, returns "".
     */
    public static String getStatusText(int state, Context context) {
        String stateString = "";
        Context appContext = context.getApplicationContext();
        if (appContext != null) {
            switch (state) {
                case 1:
                    stateString = appContext.getString(R.string.file_is_uploading);
                    break;
                case 2:
                    stateString = appContext.getString(R.string.file_is_converting);
                    break;
                case 3:
                    stateString = appContext.getString(R.string.file_is_downloading);
                    break;
                case 4:
                    stateString = "Ready";
                    break;
                case 5:
                    stateString = appContext.getString(R.string.conversion_failed_c);
                    break;
                case 6:
                    stateString = appContext.getString(R.string.file_not_found);
                    break;
                case 7:
                    stateString = appContext.getString(R.string.conversion_cancelled);
                    break;
                case 8:
                    stateString = appContext.getString(R.string.upload_failed);
                    break;
                case 9:
                    stateString = appContext.getString(R.string.download_failed_c);
                    break;
            }
        }
        return stateString;
    }

    public static void copyJob(ConversionJob copyFrom, ConversionJob copyTo) {
        if (copyFrom == null || copyTo == null) {
            return;
        }

        // Fifteen fields are copied one by one. Anything whose setter is not called here keeps
        // copyTo's previous value.
        copyTo.setStatus(copyFrom.getStatus());
        copyTo.setFileDate(copyFrom.getFileDate());
        copyTo.setFileSize(copyFrom.getFileSize());
        copyTo.setFilePath(copyFrom.getFilePath());
        copyTo.setFileName(copyFrom.getFileName());
        copyTo.setConversionStartedAt(copyFrom.getConversionStartedAt());
        copyTo.setJobId(copyFrom.getJobId());
        copyTo.setTitle(copyFrom.getTitle());
        copyTo.setPageCount(copyFrom.getPageCount());
        copyTo.setProgress(copyFrom.getProgress());
        copyTo.setSourcePath(copyFrom.getSourcePath());
        copyTo.setSourceName(copyFrom.getSourceName());
        copyTo.setPageNumbers(copyFrom.getPageNumbers());
        copyTo.setOutputFormat(copyFrom.getOutputFormat());
        copyTo.setServerFileName(copyFrom.getServerFileName());
    }

    public static boolean containsJob(ArrayList<ConversionJob> downloads, ConversionJob temp) {
        boolean result = false;
        for (int i = 0; i < downloads.size(); i++) {
            // Jobs match by id alone, and the loop stops at the first match.
            if (downloads.get(i).getJobId().equals(temp.getJobId())) {
                result = true;
                break;
            }
        }
        return result;
    }

    public static boolean isNetworkAvailable(Context context) {
        boolean isNetworkAvailable = false;
        Context appContext = context.getApplicationContext();
        if (appContext != null) {
            ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // False when there is no active network or it is not connected, and also when the
                // connectivity service is missing.
                isNetworkAvailable = activeNetwork != null && activeNetwork.isConnected();
            }
        }
        return isNetworkAvailable;
    }

    public static String generateUniqueFileName(String fileName, Context context) {
        Crashlytics.log("Utils: checkForNameCollision().");

        // fileName must contain a '.'; otherwise lastIndexOf gives -1 and substring throws.
        String name = fileName.substring(0, fileName.lastIndexOf('.'));

        File outputDirectory = PdfServiceClient.getOutputDirectory(context.getApplicationContext());
        // Null here means no name could be checked, which differs from returning fileName
        // unchanged when nothing clashes.
        if (outputDirectory == null) {
            return null;
        }

        File[] files = outputDirectory.listFiles();
        ArrayList<String> listOfNames = new ArrayList<String>();
        if (files != null && files.length != 0) {
            for (int i = 0; i < files.length; i++) {
                listOfNames.add(files[i].getName());
            }
        }

        // Append an increasing counter until the name no longer collides
        boolean isCollisionFound;
        int counter = 1;
        String nameToCheck = fileName;
        String newName = fileName;
        do {
            isCollisionFound = false;
            // With report.pdf and report(1).pdf present, the first pass turns report.pdf into
            // report(1).pdf. If report(1).pdf comes later in the same pass, it becomes
            // report(2).pdf. The loop ends after a pass with no match. New names always end in
            // ".pdf" whatever the original extension was.
            for (int i = 0; i < listOfNames.size(); i++) {
                if (nameToCheck.equals(listOfNames.get(i))) {
                    newName = name + "(" + counter++ + ").pdf";
                    nameToCheck = newName;
                    isCollisionFound = true;
                }
            }
        } while (isCollisionFound);

        return newName;
    }

    public static boolean fileExists(String name, Context context) {
        // toUpperCase applies only to the literal, so s is name plus ".PDF" and name's own case is
        // kept.
        String s = name + ".pdf".toUpperCase();
        String t = name + ".pdf";
        File outputDirectory = PdfServiceClient.getOutputDirectory(context.getApplicationContext());
        if (outputDirectory == null) {
            return false;
        }

        File files[] = outputDirectory.listFiles();
        // An unreadable or missing listing counts as not existing.
        if (files == null) {
            return false;
        }
        for (int i = 0; i < files.length; i++) {
            if (t.equals(files[i].getName()) || s.equals(files[i].getName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean markMissingFiles(ArrayList<ConversionJob> conversionJobsList) {
        boolean isMissingFileExists = false;
        if (conversionJobsList != null) {
            for (int i = 0; i < conversionJobsList.size(); i++) {
                // Only a job in state 4 whose path is no regular file is marked 6. Jobs in other
                // states keep their state.
                if (conversionJobsList.get(i).getFilePath() != null) {
                    File f = new File(conversionJobsList.get(i).getFilePath());
                    if (conversionJobsList.get(i).getStatus() == 4 && !f.isFile()) {
                        conversionJobsList.get(i).setStatus(6);
                        isMissingFileExists = true;
                    }
                } else {
                    // A null path sets state 6 whatever the current state is, and counts toward
                    // the result even if the job was already 6.
                    conversionJobsList.get(i).setStatus(6);
                    isMissingFileExists = true;
                }
            }
        }
        return isMissingFileExists;
    }

    public static ArrayList<ConversionJob> copyJobList(ArrayList<ConversionJob> original) {
        ArrayList<ConversionJob> result = null;
        // Null for null or empty input; otherwise every element gets a fresh ConversionJob filled
        // by copyJob.
        if (original != null && original.size() > 0) {
            result = new ArrayList<ConversionJob>();
            for (int i = 0; i < original.size(); i++) {
                ConversionJob job = new ConversionJob();
                copyJob(original.get(i), job);
                result.add(job);
            }
        }
        return result;
    }

    public static void sortJobsByName(ArrayList<ConversionJob> jobs) {
        // Sorts the caller's list in place.
        Collections.sort(jobs, ConversionJob.NAME_COMPARATOR);
    }

    public static void sortJobsByDate(ArrayList<ConversionJob> jobs) {
        Collections.sort(jobs, ConversionJob.DATE_COMPARATOR);
    }

    public static ConversionJob findJobById(String jobId, ArrayList<ConversionJob> jobs) {
        if (jobId == null || jobs == null || jobs.size() <= 0) {
            return null;
        }
        for (int i = 0; i < jobs.size(); i++) {
            // Returns the first job with that id, or null after the loop when none matches.
            if (jobs.get(i).getJobId().equals(jobId)) {
                return jobs.get(i);
            }
        }
        return null;
    }

    public static String generateJobId() {
        // A full random UUID (36 characters), a hyphen, then the first 18 characters of a second
        // UUID, 55 characters in all. The third UUID only supplies the length 36, halved to 18.
        return UUID.randomUUID().toString() + "-" +
                UUID.randomUUID().toString().substring(0, UUID.randomUUID().toString().length() / 2);
    }

    public static String joinOffsetNumbers(ArrayList<Integer> input, int offset) {
        String output = null;
        if (input != null && input.size() > 0) {
            // For input [0, 2, 5] and offset 1, the output is "1 3 6". Null or empty input gives
            // null.
            output = String.valueOf(input.get(0) + offset);
            for (int i = 1; i < input.size(); i++) {
                output += " " + String.valueOf(input.get(i) + offset);
            }
        }
        return output;
    }
}
