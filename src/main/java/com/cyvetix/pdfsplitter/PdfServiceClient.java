package com.cyvetix.pdfsplitter;

import android.content.Context;
import android.os.Environment;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * SOAP-over-HTTP client for the conversion server whose address is R.string.server_url. Every
 * call blocks, so use it off the main thread. Failures come back as null or false, never as an
 * exception.
 */
public class PdfServiceClient {

    /** Target namespace of the service. SoapRequestBuilder appends the trailing "/". */
    private static final String NAMESPACE = "http://pdfsplitter.cyvetix.com";
    private static final String OUTPUT_FOLDER = "PDF Splitter";
    private static final int TIMEOUT_MS = 15000;
    /** Stands in the request for the file's base64 text, which is streamed instead. */
    private static final String FILE_DATA_MARKER = "#FILE_DATA#";
    private static final char[] BASE64 =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    private Context context;
    private String serverUrl;

    public PdfServiceClient(Context context) {
        this.context = context;
        this.serverUrl = context.getString(R.string.server_url);
    }

    /**
     * Registers a new conversion task. Returns [remoteId, taskId], or null on any failure. The
     * remote id is used for upload and split, the task id for status requests.
     */
    public ArrayList<String> registerTask(String pushToken) {
        try {
            SoapRequestBuilder request = new SoapRequestBuilder()
                    .beginEnvelope(NAMESPACE)
                    .openTag("RegisterTask")
                    .addElement("pushToken", escape(pushToken))
                    .closeTag()
                    .endEnvelope();
            Document answer = post("RegisterTask", request.toString(), null);
            String remoteId = elementText(answer, "RemoteId");
            String taskId = elementText(answer, "TaskId");
            if (isEmpty(remoteId) || isEmpty(taskId)) {
                return null;
            }
            ArrayList<String> result = new ArrayList<String>();
            result.add(remoteId);
            result.add(taskId);
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sends the file at job.getFilePath() (base64, streamed) with its name for the given remote
     * id. Returns false on any failure, including a missing file.
     */
    public boolean uploadDocument(ConversionJob job, String remoteId) {
        try {
            File file = new File(job.getFilePath());
            if (!file.isFile() || !file.canRead()) {
                return false;
            }
            SoapRequestBuilder request = new SoapRequestBuilder()
                    .beginEnvelope(NAMESPACE)
                    .openTag("UploadDocument")
                    .addElement("remoteId", escape(remoteId))
                    .addElement("fileName", escape(file.getName()))
                    .addElement("fileData", FILE_DATA_MARKER)
                    .closeTag()
                    .endEnvelope();
            Document answer = post("UploadDocument", request.toString(), file);
            return "true".equalsIgnoreCase(elementText(answer, "UploadDocumentResult"));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Asks the server to split the uploaded document after the given 1-based pages, for example
     * "2 4". Null values are sent as empty elements. Returns false on any failure.
     */
    public boolean splitDocument(String pageRange, String splitMode, String outputFormat,
                                 String urlParam, String remoteId) {
        try {
            SoapRequestBuilder request = new SoapRequestBuilder()
                    .beginEnvelope(NAMESPACE)
                    .openTag("SplitDocument")
                    .addElement("remoteId", escape(remoteId))
                    .addElement("pageRange", escape(pageRange))
                    .addElement("splitMode", escape(splitMode))
                    .addElement("outputFormat", escape(outputFormat))
                    .addElement("urlParam", escape(urlParam))
                    .closeTag()
                    .endEnvelope();
            Document answer = post("SplitDocument", request.toString(), null);
            return "true".equalsIgnoreCase(elementText(answer, "SplitDocumentResult"));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns [status, partUrl1, partUrl2, ...] where status is REQUESTED, PROCESSING, SUCCEED or
     * FAILED; part urls are only present on SUCCEED. Null on any failure, such as an unknown task.
     */
    public ArrayList<String> getTaskStatus(String taskId, String documentId) {
        try {
            SoapRequestBuilder request = new SoapRequestBuilder()
                    .beginEnvelope(NAMESPACE)
                    .openTag("GetTaskStatus")
                    .addElement("taskId", escape(taskId))
                    .addElement("documentId", escape(documentId))
                    .closeTag()
                    .endEnvelope();
            Document answer = post("GetTaskStatus", request.toString(), null);
            String status = elementText(answer, "Status");
            if (isEmpty(status)) {
                return null;
            }
            ArrayList<String> result = new ArrayList<String>();
            result.add(status);
            NodeList elements = answer.getElementsByTagName("*");
            for (int i = 0; i < elements.getLength(); i++) {
                Element element = (Element) elements.item(i);
                if ("PartUrl".equals(localName(element))) {
                    String url = element.getTextContent().trim();
                    if (url.length() > 0) {
                        result.add(url);
                    }
                }
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Downloads job.getDownloadUrl() into the output directory under the name of job.getFilePath(),
     * replacing a file of that name. On success updates the job's path, name and size.
     */
    public boolean downloadFile(ConversionJob job) {
        File partial = null;
        try {
            File directory = getOutputDirectory(context);
            if (directory == null || job.getDownloadUrl() == null) {
                return false;
            }
            File target = new File(directory, new File(job.getFilePath()).getName());
            partial = new File(directory, target.getName() + ".download");
            if (!fetch(job.getDownloadUrl(), partial)) {
                return false;
            }
            if (!partial.renameTo(target)) {
                target.delete();
                if (!partial.renameTo(target)) {
                    return false;
                }
            }
            job.setFilePath(target.getPath());
            job.setFileName(target.getName());
            job.setSize(target.length());
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (partial != null && partial.exists()) {
                partial.delete();
            }
        }
    }

    /**
     * The "PDF Splitter" folder on external storage, created if missing. Null when external
     * storage is not mounted or the folder cannot be made.
     */
    public static File getOutputDirectory(Context context) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        File directory = new File(Environment.getExternalStorageDirectory(), OUTPUT_FOLDER);
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            return null;
        }
        return directory;
    }

    /**
     * Posts the envelope and returns the parsed answer. When attachment is given, its base64 text
     * is streamed in place of FILE_DATA_MARKER. Throws on anything but HTTP 200 without a fault.
     */
    private Document post(String operation, String envelope, File attachment) throws Exception {
        byte[] head;
        byte[] tail;
        long dataLength = 0;
        // fileData is the last element, so an id or file name holding the marker is not taken for it
        int marker = envelope.lastIndexOf(FILE_DATA_MARKER);
        if (attachment != null && marker >= 0) {
            head = envelope.substring(0, marker).getBytes("UTF-8");
            tail = envelope.substring(marker + FILE_DATA_MARKER.length()).getBytes("UTF-8");
            dataLength = (attachment.length() + 2) / 3 * 4;
        } else {
            head = envelope.getBytes("UTF-8");
            tail = new byte[0];
        }
        long total = head.length + dataLength + tail.length;

        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("SOAPAction", "\"" + NAMESPACE + "/" + operation + "\"");
            if (total <= Integer.MAX_VALUE) {
                connection.setFixedLengthStreamingMode((int) total);
            } else {
                connection.setChunkedStreamingMode(0);
            }
            OutputStream out = connection.getOutputStream();
            try {
                out.write(head);
                if (dataLength > 0) {
                    writeBase64(attachment, dataLength, out);
                }
                out.write(tail);
            } finally {
                out.close();
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            Document answer;
            try {
                answer = parse(in);
            } finally {
                in.close();
            }
            if (elementText(answer, "Fault") != null) {
                throw new IOException("SOAP fault");
            }
            return answer;
        } finally {
            connection.disconnect();
        }
    }

    /** Downloads url into file. False on an HTTP error or a short body. */
    private static boolean fetch(String url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            long expected = connection.getContentLength();
            long written = 0;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        written += read;
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            return expected < 0 || expected == written;
        } finally {
            connection.disconnect();
        }
    }

    /** Streams the file as base64; fails if it does not yield exactly expectedLength characters. */
    private static void writeBase64(File file, long expectedLength, OutputStream out)
            throws IOException {
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            byte[] chunk = new byte[3 * 4096];
            byte[] encoded = new byte[4 * 4096];
            long written = 0;
            int filled;
            while ((filled = readFully(in, chunk)) > 0) {
                int length = encodeBase64(chunk, filled, encoded);
                written += length;
                if (written > expectedLength) {
                    throw new IOException("file grew during upload");
                }
                out.write(encoded, 0, length);
            }
            if (written != expectedLength) {
                throw new IOException("file shrank during upload");
            }
        } finally {
            in.close();
        }
    }

    /** Fills buffer unless the stream ends first; returns the number of bytes read. */
    private static int readFully(InputStream in, byte[] buffer) throws IOException {
        int filled = 0;
        while (filled < buffer.length) {
            int read = in.read(buffer, filled, buffer.length - filled);
            if (read == -1) {
                break;
            }
            filled += read;
        }
        return filled;
    }

    /** Encodes the first length bytes of source into target; returns the characters written. */
    private static int encodeBase64(byte[] source, int length, byte[] target) {
        int out = 0;
        for (int i = 0; i < length; i += 3) {
            int b0 = source[i] & 0xff;
            int b1 = i + 1 < length ? source[i + 1] & 0xff : 0;
            int b2 = i + 2 < length ? source[i + 2] & 0xff : 0;
            target[out++] = (byte) BASE64[b0 >> 2];
            target[out++] = (byte) BASE64[((b0 & 0x03) << 4) | (b1 >> 4)];
            target[out++] = (byte) (i + 1 < length ? BASE64[((b1 & 0x0f) << 2) | (b2 >> 6)] : '=');
            target[out++] = (byte) (i + 2 < length ? BASE64[b2 & 0x3f] : '=');
        }
        return out;
    }

    private static Document parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (Exception e) {
            // Not supported by every parser; the server is trusted anyway.
        }
        DocumentBuilder builder = factory.newDocumentBuilder();
        return builder.parse(in);
    }

    /** Trimmed text of the first element with this local name (any prefix), or null if none. */
    private static String elementText(Document document, String name) {
        NodeList elements = document.getElementsByTagName("*");
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            if (name.equals(localName(element))) {
                return element.getTextContent().trim();
            }
        }
        return null;
    }

    private static String localName(Element element) {
        String tag = element.getTagName();
        return tag.substring(tag.indexOf(':') + 1);
    }

    /** XML-escapes text for SoapRequestBuilder, which appends values verbatim; null becomes "". */
    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '&') {
                escaped.append("&amp;");
            } else if (c == '<') {
                escaped.append("&lt;");
            } else if (c == '>') {
                escaped.append("&gt;");
            } else if (c == '"') {
                escaped.append("&quot;");
            } else if (c == '\'') {
                escaped.append("&apos;");
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    private static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
