/*
 * Talks to the conversion server through hand-built SOAP envelopes posted over HttpURLConnection,
 * and pulls values out of the answers with regular expressions rather than an XML parser. The
 * remote id from registerTask feeds uploadDocument and splitDocument; the task id feeds
 * getTaskStatus until part URLs appear, and downloadFile fetches each part. Every SOAP call starts
 * its envelope in request() and is closed and posted by call(). call turns any failure into an
 * empty answer, which elementText then reads as null.
 */
package com.cyvetix.pdfsplitter;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SOAP-over-HTTP client for the conversion server at R.string.server_url. Every call blocks, so it
 * runs on the services' worker threads. Failures come back as null or false.
 */
public class PdfServiceClient {

    /**
     * Used both as the envelope namespace and as the prefix of the SOAPAction header, so the two
     * always agree.
     */
    private static final String NAMESPACE = "http://pdfsplitter.cyvetix.com";
    /**
     * Set separately for connecting and for reading on every connection, so each may wait up to 15
     * seconds before failing.
     */
    private static final int TIMEOUT_MS = 15000;

    private Context context;
    private String serverUrl;

    public PdfServiceClient(Context context) {
        this.context = context;
        serverUrl = context.getString(R.string.server_url);
    }

    /** Returns [remote id, task id]: upload and split go by the first, status requests by the second. */
    public ArrayList<String> registerTask(String pushToken) {
        // A failed call yields "", so both lookups give null, and the method returns null rather
        // than a half-filled list.
        String answer = call("RegisterTask", request("RegisterTask").addElement("pushToken", pushToken));
        ArrayList<String> ids = new ArrayList<String>();
        ids.add(elementText(answer, "RemoteId"));
        ids.add(elementText(answer, "TaskId"));
        return ids.contains(null) ? null : ids;
    }

    public boolean uploadDocument(ConversionJob job, String remoteId) {
        try {
            File file = new File(job.getFilePath());
            // Reads the whole file into memory and encodes it as Base64 without line breaks, so
            // the envelope carries one unbroken text value. A missing file or a read error lands
            // in the catch and gives false.
            String data = Base64.encodeToString(Files.readAllBytes(file.toPath()), Base64.NO_WRAP);
            return "true".equals(elementText(call("UploadDocument", request("UploadDocument")
                    .addElement("remoteId", remoteId)
                    .addElement("fileName", escape(file.getName()))
                    .addElement("fileData", data)), "UploadDocumentResult"));
        } catch (Exception e) {
            return false;
        }
    }

    /** Asks for a split after each of the 1-based pages in pageRange, for example "2 4". */
    public boolean splitDocument(String pageRange, String splitMode, String outputFormat,
                                 String urlParam, String remoteId) {
        // Only the literal answer true counts as success. Per the tests, "2 4" on a six-page file
        // yields three two-page parts: pages 1-2, 3-4 and 5-6.
        return "true".equals(elementText(call("SplitDocument", request("SplitDocument")
                .addElement("remoteId", remoteId)
                .addElement("pageRange", pageRange)
                .addElement("splitMode", splitMode)
                .addElement("outputFormat", outputFormat)
                .addElement("urlParam", urlParam)), "SplitDocumentResult"));
    }

    /** Returns [status, part URL, part URL, ...]; the parts are listed once the status is SUCCEED. */
    public ArrayList<String> getTaskStatus(String taskId, String documentId) {
        String answer = call("GetTaskStatus", request("GetTaskStatus")
                .addElement("taskId", taskId)
                .addElement("documentId", documentId));
        // A missing Status means the call failed or the answer lacked the element, so null is
        // returned instead of a list.
        String status = elementText(answer, "Status");
        if (status == null) {
            return null;
        }
        ArrayList<String> result = new ArrayList<String>();
        result.add(status);
        // Collects every PartUrl in document order. A status with no parts gives a one-element
        // list.
        Matcher parts = Pattern.compile("<PartUrl>([^<]*)</PartUrl>").matcher(answer);
        while (parts.find()) {
            result.add(parts.group(1));
        }
        return result;
    }

    /**
     * Saves the job's part in the output folder under the name its path ends in, and points the
     * job at the saved file.
     */
    public boolean downloadFile(ConversionJob job) {
        File directory = getOutputDirectory(context);
        // Without a usable output folder the method gives false before any network work.
        if (directory == null) {
            return false;
        }
        // The name comes from the job's current path, not from the URL, so a path ending in
        // six_part_1.pdf saves as six_part_1.pdf in the output folder.
        File target = new File(directory, new File(job.getFilePath()).getName());
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(job.getFileUrl()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Any status other than 200 gives false before the target file is opened.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.close();
            in.close();
        } catch (Exception e) {
            // Deleting on failure keeps partial files out of the output folder, and the job still
            // points at its old path.
            target.delete();
            return false;
        }
        // The job fields change only after a complete copy, so the path, name and size always
        // describe the saved file.
        job.setFilePath(target.getPath());
        job.setFileName(target.getName());
        job.setFileSize(target.length());
        return true;
    }

    /** The "PDF Splitter" folder on external storage, or null when storage is not mounted. */
    public static File getOutputDirectory(Context context) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        File directory = new File(Environment.getExternalStorageDirectory(), "PDF Splitter");
        // The result of mkdirs is ignored; isDirectory then decides, which covers both an existing
        // folder and a failed create.
        directory.mkdirs();
        return directory.isDirectory() ? directory : null;
    }

    private static SoapRequestBuilder request(String operation) {
        // Opens the envelope and the operation element; call() finishes them with closeTag and
        // endEnvelope, so callers add elements in between.
        return new SoapRequestBuilder().beginEnvelope(NAMESPACE).openTag(operation);
    }

    /** Posts the request; returns the answer, or "" on any failure. */
    private String call(String operation, SoapRequestBuilder request) {
        String envelope = request.closeTag().endEnvelope().toString();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // The header value is the namespace and the operation joined by a slash, wrapped in
            // double quotes.
            connection.setRequestProperty("SOAPAction", "\"" + NAMESPACE + "/" + operation + "\"");
            OutputStream out = connection.getOutputStream();
            out.write(envelope.getBytes("UTF-8"));
            out.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            // The \A delimiter makes Scanner return the whole body as one token; an empty body
            // gives "".
            Scanner answer = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            return answer.hasNext() ? answer.next() : "";
        } catch (Exception e) {
            return "";
        }
    }

    private static String elementText(String xml, String name) {
        // Allows an optional prefix such as ns1: before the name and takes the text up to the next
        // tag, so <ns1:Status>SUCCEED</ns1:Status> gives SUCCEED. Only the first match counts. An
        // empty answer, or content that starts with a child element, gives null.
        Matcher matcher = Pattern.compile("<(\\w+:)?" + name + ">([^<]*)</").matcher(xml);
        return matcher.find() ? matcher.group(2) : null;
    }

    /** SoapRequestBuilder takes values as XML text; a file name may hold characters that are not. */
    private static String escape(String text) {
        // The ampersand is replaced first so the entities added after it are not escaped again:
        // "a&b<c>.pdf" becomes "a&amp;b&lt;c&gt;.pdf".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
