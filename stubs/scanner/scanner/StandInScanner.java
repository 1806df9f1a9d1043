/*
 * Stand-in for the document scanner, a device: a small HTTP server on this machine that serves the
 * REST paths the app calls (connect/ScannerAPI.java) from a folder of files and a settings JSON.
 * Every call must carry the session ID it was given; /api/connect opens the session and
 * /api/disconnect ends it. It counts the calls per path. Compiled with the tests, not into the app.
 *
 * Run it by hand: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=scanner.StandInScanner
 *   -Dscanner.folder=FOLDER -Dscanner.settings=SETTINGS.json -Dscanner.session=SESSION_ID -Dscanner.port=PORT
 */
package scanner;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers each request under the object's lock, which the test-side methods share, so call counts,
 * session state and failure counts change one request at a time. A request is counted by its path
 * before the answering check, so dropped calls still show in calls(). A wrong session ID gives
 * 401, and until /api/connect succeeds no other path is accepted. Marking a file saved hides it
 * from later file lists, and failDownloads gives one 503 for each remaining count before that file
 * is served again.
 */
public class StandInScanner {

    private final HttpServer server;
    private final File folder;
    private final String sessionId;
    private final JSONObject settings;
    private final Set<String> saved = new HashSet<>();
    private final Map<String, Integer> calls = new HashMap<>();
    private final Map<String, Integer> failures = new HashMap<>();
    private boolean sessionOpen = false;
    private boolean answering = true;

    public StandInScanner(File folder, JSONObject settings, String sessionId, int port) throws IOException {
        this.folder = folder;
        this.settings = settings;
        this.sessionId = sessionId;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public synchronized int calls(String path) {
        return calls.getOrDefault(path, 0);
    }

    public synchronized JSONObject getSettings() {
        return settings;
    }

    /** The scanner ends the session on its side: every later call is refused. */
    public synchronized void endSession() {
        sessionOpen = false;
    }

    /** The next given number of downloads of the named file fail. */
    public synchronized void failDownloads(String name, int times) {
        failures.put(name, times);
    }

    /** From now on each call is dropped without an answer. */
    public synchronized void stopAnswering() {
        answering = false;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        calls.merge(path, 1, Integer::sum);
        if (!answering) {
            exchange.close();
            return;
        }
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String parameter : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] pair = parameter.split("=", 2);
            query.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                    pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        try {
            if (!sessionId.equals(query.get("sessionid")) || !(sessionOpen || path.equals("/api/connect"))) {
                answer(exchange, 401, null);
                return;
            }
            switch (path) {
                case "/api/connect":
                    sessionOpen = true;
                    answer(exchange, 200, null);
                    break;
                case "/api/disconnect":
                    sessionOpen = false;
                    answer(exchange, 200, null);
                    break;
                case "/api/getfilelist":
                    JSONArray list = new JSONArray();
                    File[] files = folder.listFiles();
                    for (File file : files == null ? new File[0] : files) {
                        if (file.isFile() && !saved.contains(file.getName())) {
                            list.put(new JSONObject().put("Name", file.getName()).put("Length", file.length()));
                        }
                    }
                    answer(exchange, 200, list.toString().getBytes(StandardCharsets.UTF_8));
                    break;
                case "/api/getfile":
                    File file = new File(folder, new File(String.valueOf(query.get("name"))).getName());
                    if (failures.getOrDefault(file.getName(), 0) > 0) {
                        failures.merge(file.getName(), -1, Integer::sum);
                        answer(exchange, 503, null);
                    } else if (file.isFile()) {
                        answer(exchange, 200, Files.readAllBytes(file.toPath()));
                    } else {
                        answer(exchange, 404, null);
                    }
                    break;
                case "/api/setfilestate":
                    if ("saved".equals(query.get("state")) && new File(folder, String.valueOf(query.get("name"))).isFile()) {
                        saved.add(query.get("name"));
                        answer(exchange, 200, null);
                    } else {
                        answer(exchange, 400, null);
                    }
                    break;
                case "/api/getsettings":
                    answer(exchange, 200, settings.toString().getBytes(StandardCharsets.UTF_8));
                    break;
                case "/api/setsettings":
                    // Each known key keeps its JSON type: numbers and booleans are parsed from the text.
                    for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        String value = query.get(key);
                        if (value != null) {
                            Object old = settings.get(key);
                            settings.put(key, old instanceof Number ? (Object) Integer.parseInt(value)
                                    : old instanceof Boolean ? (Object) Boolean.parseBoolean(value) : value);
                        }
                    }
                    answer(exchange, 200, null);
                    break;
                default:
                    answer(exchange, 404, null);
            }
        } catch (JSONException | NumberFormatException e) {
            answer(exchange, 400, null);
        }
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, body == null || head ? -1 : body.length);
        if (body != null && !head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException, JSONException {
        String session = System.getProperty("scanner.session");
        JSONObject settings = new JSONObject(new String(Files.readAllBytes(new File(System.getProperty("scanner.settings")).toPath()),
                StandardCharsets.UTF_8));
        StandInScanner scanner = new StandInScanner(new File(System.getProperty("scanner.folder")), settings, session,
                Integer.getInteger("scanner.port", 0));
        System.out.println("Stand-in scanner on port " + scanner.getPort() + ", session " + session);
    }
}
