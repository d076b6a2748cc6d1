// Stand-in for the app's remote conversion server, written for this project: it answers the
// SOAP calls of PdfServiceClient and splits PDFs with PDFBox. For tests and the start command.
package com.cyvetix.pdfsplitter.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * SOAP 1.1 on 127.0.0.1: RegisterTask, UploadDocument, SplitDocument and GetTaskStatus (POST to
 * any path), GET /parts/TASKID/N.pdf for the parts. Errors get a SOAP fault with HTTP 500. A task
 * goes REQUESTED -> PROCESSING -> SUCCEED or FAILED; it is uploaded and split once.
 */
public class ConversionServer {

    private static final String NAMESPACE = "http://pdfsplitter.cyvetix.com/";
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    private final int port;
    private final Map<String, Task> tasksById = new ConcurrentHashMap<>();
    private final Map<String, Task> tasksByRemoteId = new ConcurrentHashMap<>();
    private HttpServer server;
    private ExecutorService splitThread;
    private File workDir;

    /** One registered task. Parts are set before status SUCCEED, so a reader sees them. */
    private static class Task {
        final String remoteId = UUID.randomUUID().toString();
        final String taskId = UUID.randomUUID().toString();
        volatile String status = "REQUESTED";
        volatile File document;
        volatile List<File> parts = Collections.emptyList();
    }

    public ConversionServer(int port) {
        this.port = port;
    }

    public synchronized void start() {
        try {
            workDir = Files.createTempDirectory("conversion-server").toFile();
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        splitThread = Executors.newSingleThreadExecutor();
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server == null) {
            return;
        }
        server.stop(0);
        splitThread.shutdownNow();
        for (File file : Objects.requireNonNullElse(workDir.listFiles(), new File[0])) {
            file.delete();
        }
        workDir.delete();
        server = null;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        ConversionServer server = new ConversionServer(port);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("ConversionServer listening on http://127.0.0.1:" + port + "/PdfService.asmx");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(method) && path.startsWith("/parts/")) {
                servePart(exchange, path);
            } else if ("POST".equals(method)) {
                send(exchange, 200, "text/xml; charset=utf-8", answerSoap(exchange));
            } else {
                send(exchange, 405, "text/plain", "method not allowed");
            }
        } catch (Exception e) {
            String code = e instanceof IllegalArgumentException ? "soap:Client" : "soap:Server";
            String message = String.valueOf(e.getMessage()).replace("&", "&amp;").replace("<", "&lt;");
            send(exchange, 500, "text/xml; charset=utf-8", envelope("<soap:Fault><faultcode>" + code
                    + "</faultcode><faultstring>" + message + "</faultstring></soap:Fault>"));
        } finally {
            exchange.close();
        }
    }

    /** Runs the operation named by the first element in the SOAP body; returns the answer. */
    private String answerSoap(HttpExchange exchange) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Node operation = null;
        try {
            Node body = factory.newDocumentBuilder().parse(exchange.getRequestBody())
                    .getElementsByTagNameNS(SOAP_NS, "Body").item(0);
            operation = body == null ? null : body.getFirstChild();
        } catch (org.xml.sax.SAXException e) {
            throw new IllegalArgumentException("request is not XML: " + e.getMessage());
        }
        while (operation != null && !(operation instanceof Element)) {
            operation = operation.getNextSibling();
        }
        check(operation != null, "no operation in the SOAP body");
        Element request = (Element) operation;
        String name = request.getLocalName();
        String result;
        if ("RegisterTask".equals(name)) {
            Task task = new Task();
            tasksById.put(task.taskId, task);
            tasksByRemoteId.put(task.remoteId, task);
            result = "<RemoteId>" + task.remoteId + "</RemoteId><TaskId>" + task.taskId + "</TaskId>";
        } else if ("UploadDocument".equals(name)) {
            Task task = taskByRemoteId(request);
            check("REQUESTED".equals(task.status), "task already split");
            byte[] data = Base64.getDecoder().decode(text(request, "fileData").replaceAll("\\s", ""));
            check(data.length > 0, "empty fileData");
            File file = new File(workDir, task.remoteId + ".pdf");
            Files.write(file.toPath(), data);
            task.document = file;
            result = "true";
        } else if ("SplitDocument".equals(name)) {
            Task task = taskByRemoteId(request);
            List<Integer> points = splitPoints(text(request, "pageRange"));
            synchronized (task) {
                check(task.document != null && "REQUESTED".equals(task.status),
                        "no document uploaded, or already split");
                task.status = "PROCESSING";
            }
            splitThread.submit(() -> split(task, points));
            result = "true";
        } else if ("GetTaskStatus".equals(name)) {
            Task task = tasksById.get(text(request, "taskId"));
            check(task != null, "unknown task");
            String status = task.status;
            StringBuilder answer = new StringBuilder("<Status>" + status + "</Status><PartUrls>");
            for (int n = 1; "SUCCEED".equals(status) && n <= task.parts.size(); n++) {
                answer.append("<PartUrl>http://127.0.0.1:").append(server.getAddress().getPort())
                        .append("/parts/").append(task.taskId).append('/').append(n).append(".pdf</PartUrl>");
            }
            result = answer.append("</PartUrls>").toString();
        } else {
            throw new IllegalArgumentException("unknown operation " + name);
        }
        return envelope("<" + name + "Response xmlns=\"" + NAMESPACE + "\"><" + name + "Result>"
                + result + "</" + name + "Result></" + name + "Response>");
    }

    /** Splits the task's document after each point; the task ends SUCCEED or FAILED. */
    private void split(Task task, List<Integer> points) {
        List<File> parts = new ArrayList<>();
        try (PDDocument source = Loader.loadPDF(task.document)) {
            int pageCount = source.getNumberOfPages();
            List<Integer> ends = new ArrayList<>(points);
            ends.add(pageCount);
            int start = 0;
            for (int end : ends) {
                check(end > start && end <= pageCount, "split point out of range: " + end);
                File part = new File(workDir, task.taskId + "-" + (parts.size() + 1) + ".pdf");
                try (PDDocument out = new PDDocument()) {
                    for (int i = start; i < end; i++) {
                        out.importPage(source.getPage(i));
                    }
                    out.save(part);
                }
                parts.add(part);
                start = end;
            }
            task.parts = parts;
            task.status = "SUCCEED";
        } catch (Exception e) {
            task.status = "FAILED";
        }
    }

    private void servePart(HttpExchange exchange, String path) throws IOException {
        String[] pieces = path.split("/");
        Task task = pieces.length == 4 ? tasksById.get(pieces[2]) : null;
        List<File> parts = task == null ? Collections.<File>emptyList() : task.parts;
        int n = pieces.length == 4 && pieces[3].matches("[0-9]{1,9}\\.pdf")
                ? Integer.parseInt(pieces[3].substring(0, pieces[3].length() - 4)) : 0;
        if (n < 1 || n > parts.size()) {
            send(exchange, 404, "text/plain", "no such part");
        } else {
            byte[] bytes = Files.readAllBytes(parts.get(n - 1).toPath());
            exchange.getResponseHeaders().set("Content-Type", "application/pdf");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
    }

    private Task taskByRemoteId(Element request) {
        Task task = tasksByRemoteId.get(text(request, "remoteId"));
        check(task != null, "unknown remoteId");
        return task;
    }

    private static void check(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /** "2 4" (spaces or commas) -> [2, 4], sorted, without repeats; at least one number. */
    private static List<Integer> splitPoints(String pageRange) {
        check(pageRange.matches("-?[0-9]{1,9}([\\s,]+-?[0-9]{1,9})*"), "bad pageRange: " + pageRange);
        TreeSet<Integer> points = new TreeSet<>();
        for (String piece : pageRange.split("[\\s,]+")) {
            points.add(Integer.parseInt(piece));
        }
        return new ArrayList<>(points);
    }

    /** Trimmed text of the first descendant with this local name, or "" when absent. */
    private static String text(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagNameNS("*", name);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_NS
                + "\"><soap:Body>" + body + "</soap:Body></soap:Envelope>";
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
