/*
 * Stand-in for the app's web server and its feedback server: a small HTTP server on this machine
 * that answers the app's requests (config, notice status and list, item lists and GUID contents,
 * mkIds, font list, file downloads, the feedback form) from the files of its data folder:
 *   notices.json  the notices (nid, shortdesc, desc, noticedate yyyy-MM-dd, thumbnail, actionname,
 *                 actionurl); the file's time is the notices' last-modified time
 *   items.json    the stickers (guid, type, name, date, downloads, mkId, folder, thumbnail, and
 *                 refGUID / iapItemId / animate where they have one)
 *   fonts.json    the fonts (fontId: file name, name: id, file)
 *   files/        what is downloaded: a sticker's folder (its picture and the descriptor info.json
 *                 that the app's MediaInfo reads) is sent as a zip of its files
 * Start: AppServer.start(dataDir, port) (port 0 takes a free one), or
 *   java -cp <classes>:<gson.jar> appserver.AppServer [port] [dataDir]
 * and point the app's settings ApiClient.ServerUrl at getUrl() and FeedbackData.Url at
 * getUrl() + FEEDBACK_PATH.
 */
package appserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class AppServer {
    public static final String FEEDBACK_PATH = "/prog/support/app/feedback.jsp";

    /**
     * One feedback report as it arrived: its form fields, and its files by field name.
     */
    public static final class Feedback {
        public final Map<String, String> fields = new LinkedHashMap<>();
        public final Map<String, String> fileNames = new LinkedHashMap<>();
        public final Map<String, String> fileTypes = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();
    }

    private final File dataDir;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Downloads counted per mkId, from items.json and the mkIds reports since the start.
     */
    private final Map<Long, Long> downloads = new HashMap<>();
    private final List<Feedback> feedback = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private int busyFeedbackReplies = 0;

    private AppServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        for (JsonElement item : readArray("items.json")) {
            JsonObject object = item.getAsJsonObject();
            downloads.put(object.get("mkId").getAsLong(), object.get("downloads").getAsLong());
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } catch (RuntimeException e) {
                    reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                } finally {
                    exchange.close();
                }
            }
        });
        server.setExecutor(executor);
        server.start();
    }

    public static AppServer start(File dataDir, int port) throws IOException {
        return new AppServer(dataDir, port);
    }

    public static void main(String[] args) throws IOException {
        AppServer server = start(new File(args.length > 1 ? args[1] : "stubs/appserver/data"), args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("App server at " + server.getUrl() + ", feedback at " + server.getUrl() + FEEDBACK_PATH);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * The next feedback report is refused with 420 (busy), as the feedback server does under load.
     */
    public synchronized void refuseNextFeedback() {
        busyFeedbackReplies++;
    }

    public synchronized List<Feedback> getFeedback() {
        return new ArrayList<>(feedback);
    }

    /**
     * The paths asked for since the start, in the order they came.
     */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        synchronized (this) {
            requests.add(path);
        }
        if (path.startsWith("/files/")) {
            sendFile(exchange, path.substring("/files/".length()));
            return;
        }
        if (path.equals(FEEDBACK_PATH)) {
            receiveFeedback(exchange);
            return;
        }
        Map<String, List<String>> form = parseForm(new String(readBody(exchange), StandardCharsets.UTF_8));
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        JsonObject answer;
        switch (path) {
            case "/api/config":
                answer = ok();
                // The app's requests all come back here, by the address it was reached at.
                String host = exchange.getRequestHeaders().getFirst("Host");
                for (String key : new String[]{"productiondomain", "testbeddomain", "adDomain", "adTestbedDomain"}) {
                    answer.addProperty(key, host);
                }
                break;
            case "/api/notice/status":
                answer = noticeStatus();
                break;
            case "/api/notice/list":
                answer = noticeList(form);
                break;
            case "/api/item/list":
                answer = form.containsKey("type") ? itemList(form, base) : guidContents(form, base);
                break;
            case "/api/item/mkids":
                answer = countDownload(form);
                break;
            case "/api/font/list":
                answer = fontList(form, base);
                break;
            default:
                reply(exchange, 404, "text/plain", new byte[0]);
                return;
        }
        reply(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject noticeStatus() {
        JsonObject status = new JsonObject();
        long maxId = 0;
        for (JsonElement notice : readArray("notices.json")) {
            maxId = Math.max(maxId, notice.getAsJsonObject().get("nid").getAsLong());
        }
        status.addProperty("maxId", maxId);
        status.addProperty("lastModified", new File(dataDir, "notices.json").lastModified());
        JsonObject answer = ok();
        answer.add("noticeStatus", status);
        return answer;
    }

    /**
     * The notices dated sdate or later, newest (largest nid) first; count of them from the 1-based
     * sindex.
     */
    private JsonObject noticeList(Map<String, List<String>> form) {
        String since = first(form, "sdate", "");
        List<JsonObject> notices = new ArrayList<>();
        for (JsonElement notice : readArray("notices.json")) {
            if (notice.getAsJsonObject().get("noticedate").getAsString().compareTo(since) >= 0) {
                notices.add(notice.getAsJsonObject());
            }
        }
        Collections.sort(notices, byLong("nid"));
        JsonObject answer = ok();
        answer.add("notices", page(notices, form));
        answer.addProperty("totalCount", notices.size());
        return answer;
    }

    /**
     * The stickers of a type, newest first (NEW) or most downloaded first (TOP), a page of count from
     * the 1-based sindex.
     */
    private JsonObject itemList(Map<String, List<String>> form, String base) {
        String type = first(form, "type", "");
        String order = first(form, "order", "NEW");
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement item : readArray("items.json")) {
            if (item.getAsJsonObject().get("type").getAsString().equals(type)) {
                items.add(item.getAsJsonObject());
            }
        }
        if ("TOP".equals(order)) {
            synchronized (this) {
                for (JsonObject item : items) {
                    item.addProperty("downloads", downloads.get(item.get("mkId").getAsLong()));
                }
            }
            Collections.sort(items, byLong("downloads"));
        } else {
            Collections.sort(items, new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject a, JsonObject b) {
                    return b.get("date").getAsString().compareTo(a.get("date").getAsString());
                }
            });
        }
        JsonArray list = new JsonArray();
        for (JsonElement item : page(items, form)) {
            list.add(toItem(item.getAsJsonObject(), base));
        }
        JsonObject answer = ok();
        answer.add("itemList", list);
        return answer;
    }

    /**
     * The stickers of the GUIDs asked, as "guids" or "guids[i]", in the order asked (the app pairs
     * them with its folders by index).
     */
    private JsonObject guidContents(Map<String, List<String>> form, String base) {
        List<String> guids = new ArrayList<>();
        for (Map.Entry<String, List<String>> field : form.entrySet()) {
            if (field.getKey().equals("guids") || field.getKey().startsWith("guids[")) {
                guids.addAll(field.getValue());
            }
        }
        JsonArray list = new JsonArray();
        JsonArray items = readArray("items.json");
        for (String guid : guids) {
            for (JsonElement item : items) {
                if (guid.equals(item.getAsJsonObject().get("guid").getAsString())) {
                    list.add(toItem(item.getAsJsonObject(), base));
                }
            }
        }
        JsonObject answer = ok();
        answer.add("itemList", list);
        return answer;
    }

    private JsonObject toItem(JsonObject item, String base) {
        JsonObject answer = new JsonObject();
        for (String key : new String[]{"guid", "refGUID", "name", "mkId", "iapItemId", "animate"}) {
            if (item.has(key)) {
                answer.add(key, item.get(key));
            }
        }
        answer.addProperty("downloadURL", base + "/files/" + item.get("folder").getAsString() + ".zip");
        answer.addProperty("thumbnailURL", base + "/files/" + item.get("thumbnail").getAsString());
        return answer;
    }

    private synchronized JsonObject countDownload(Map<String, List<String>> form) {
        long mkId = Long.parseLong(first(form, "mkIds", "0"));
        if (!downloads.containsKey(mkId)) {
            return error();
        }
        downloads.put(mkId, downloads.get(mkId) + 1);
        return ok();
    }

    private JsonObject fontList(Map<String, List<String>> form, String base) {
        List<String> ids = form.containsKey("fonts") ? form.get("fonts") : new ArrayList<String>();
        JsonArray fonts = new JsonArray();
        for (JsonElement font : readArray("fonts.json")) {
            JsonObject object = font.getAsJsonObject();
            if (ids.contains(object.get("name").getAsString())) {
                JsonObject answer = new JsonObject();
                answer.add("fontId", object.get("fontId"));
                answer.add("name", object.get("name"));
                answer.addProperty("url", base + "/files/" + object.get("file").getAsString());
                fonts.add(answer);
            }
        }
        JsonObject answer = ok();
        answer.add("fonts", fonts);
        return answer;
    }

    /**
     * A file of files/, or the files of a folder there zipped when a name.zip is asked for.
     */
    private void sendFile(HttpExchange exchange, String name) throws IOException {
        File root = new File(dataDir, "files").getCanonicalFile();
        File file = new File(root, name).getCanonicalFile();
        File folder = new File(root, name.replaceAll("\\.zip$", "")).getCanonicalFile();
        if (!file.getPath().startsWith(root.getPath() + File.separator)) {
            reply(exchange, 404, "text/plain", new byte[0]);
        } else if (file.isFile()) {
            reply(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
        } else if (name.endsWith(".zip") && folder.isDirectory()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                File[] entries = folder.listFiles();
                for (File entry : entries) {
                    zip.putNextEntry(new ZipEntry(entry.getName()));
                    zip.write(Files.readAllBytes(entry.toPath()));
                    zip.closeEntry();
                }
            }
            reply(exchange, 200, "application/zip", bytes.toByteArray());
        } else {
            reply(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /**
     * Keeps a multipart report and thanks for it, unless it is to be refused as busy.
     */
    private void receiveFeedback(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readBody(exchange);
        synchronized (this) {
            if (busyFeedbackReplies > 0) {
                busyFeedbackReplies--;
                reply(exchange, 420, "text/plain", "busy".getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        if (type == null || !type.startsWith("multipart/form-data") || !type.contains("boundary=")) {
            reply(exchange, 400, "text/plain", new byte[0]);
            return;
        }
        Feedback report = parseMultipart(body, type.substring(type.indexOf("boundary=") + "boundary=".length()));
        synchronized (this) {
            feedback.add(report);
        }
        reply(exchange, 200, "text/plain; charset=utf-8", "Thank you for your feedback.".getBytes(StandardCharsets.UTF_8));
    }

    private static Feedback parseMultipart(byte[] body, String boundary) {
        Feedback report = new Feedback();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length + 2; // past the CRLF, or "--" at the end
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
            byte[] content = new byte[next - 2 - (headersEnd + 4)]; // less the CRLF before the delimiter
            System.arraycopy(body, headersEnd + 4, content, 0, content.length);
            String name = headerValue(headers, "name");
            String fileName = headerValue(headers, "filename");
            if (fileName == null) {
                report.fields.put(name, new String(content, StandardCharsets.UTF_8));
            } else {
                report.fileNames.put(name, fileName);
                report.files.put(name, content);
                for (String line : headers.split("\r\n")) {
                    if (line.toLowerCase().startsWith("content-type:")) {
                        report.fileTypes.put(name, line.substring("content-type:".length()).trim());
                    }
                }
            }
            start = next;
        }
        return report;
    }

    private static String headerValue(String headers, String key) {
        int at = headers.indexOf("; " + key + "=\"");
        if (at < 0) {
            return null;
        }
        int from = at + key.length() + 4;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    private JsonArray page(List<JsonObject> all, Map<String, List<String>> form) {
        int from = Math.max(1, Integer.parseInt(first(form, "sindex", "1"))) - 1;
        int count = Integer.parseInt(first(form, "count", "20"));
        JsonArray page = new JsonArray();
        for (int i = from; i < all.size() && i < from + count; i++) {
            page.add(all.get(i));
        }
        return page;
    }

    /**
     * Largest value first.
     */
    private static Comparator<JsonObject> byLong(final String key) {
        return new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(b.get(key).getAsLong(), a.get(key).getAsLong());
            }
        };
    }

    private JsonArray readArray(String name) {
        try (Reader reader = Files.newBufferedReader(new File(dataDir, name).toPath(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonArray();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + name, e);
        }
    }

    private static Map<String, List<String>> parseForm(String body) throws IOException {
        Map<String, List<String>> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String key = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8");
            String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
            if (!form.containsKey(key)) {
                form.put(key, new ArrayList<String>());
            }
            form.get(key).add(value);
        }
        return form;
    }

    private static String first(Map<String, List<String>> form, String key, String otherwise) {
        return form.containsKey(key) ? form.get(key).get(0) : otherwise;
    }

    private static JsonObject ok() {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "ok");
        return answer;
    }

    private static JsonObject error() {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "error");
        return answer;
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, read);
        }
        return bytes.toByteArray();
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}
