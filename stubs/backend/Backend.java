// Replacement for the catalogue app's servers (BKBO login/logout, push registration, feedback,
// ad plist and ZIP, article summaries and pages), for running the app on this machine.
// Run from the project root: java stubs/backend/Backend.java [port] [dataDir]
// (defaults: port 8099, dataDir stubs/backend/data). Plain JDK 17, listens on loopback only.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Runs an HTTP server on the loopback address that answers requests from files under dataDir; main
 * sets dataDir and base before starting, and handle picks the reply by path. Login and logout read
 * query and form parameters (body wins) and check the name and password against users.properties,
 * reread on each request, answering with XML. Register and unregister keep entries in memory,
 * keyed by device token plus language and listed by GET on /gcm/registrations; posted feedback
 * that starts with { and ends with } is kept the same way and listed by GET on /feedback. Other
 * GET requests get a ZIP built on each request from ad/zip, or a file under static with {base}
 * replaced for text types. Both lists are shared by all requests, guarded by synchronizing on
 * them, and gone when the process exits. Exceptions are caught and reported as a 500 reply, and
 * send and sendBytes log each reply to standard output.
 */
public class Backend {
    static Path dataDir;
    static String base;
    static final Map<String, String> registrations = new LinkedHashMap<>();
    static final List<String> feedback = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        dataDir = Paths.get(args.length > 1 ? args[1] : "stubs/backend/data").toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://localhost:" + server.getAddress().getPort();
        server.createContext("/", Backend::handle);
        server.start();
        System.out.println("Backend listening on " + base + ", data from " + dataDir);
        System.out.flush();
    }

    static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean get = method.equals("GET"), post = method.equals("POST");
            if (path.equals("/login") || path.equals("/logout")) {
                if (!get && !post) { send(ex, 405, "text/plain", "Method not allowed", ""); return; }
                Map<String, String> p = params(ex, body);
                send(ex, 200, "text/xml; charset=utf-8", path.equals("/login") ? login(p) : logout(p), show(p));
            } else if (path.equals("/gcm/register") || path.equals("/gcm/unregister")) {
                if (!post) { send(ex, 405, "text/plain", "Method not allowed", ""); return; }
                Map<String, String> p = params(ex, body);
                String token = p.getOrDefault("deviceToken", "");
                if (token.isEmpty()) { send(ex, 400, "text/plain", "deviceToken missing", show(p)); return; }
                String entry = Stream.of("deviceToken", "language", "mandatorName", "udid", "pf")
                        .map(k -> k + "=" + p.getOrDefault(k, "")).collect(Collectors.joining(" "));
                String key = token + "\n" + p.getOrDefault("language", "");
                boolean register = path.endsWith("/register");
                synchronized (registrations) {
                    if (register) registrations.put(key, entry); else registrations.remove(key);
                }
                send(ex, 200, "text/plain", "OK", (register ? "registered: " : "unregistered: ") + entry);
            } else if (path.equals("/gcm/registrations") && get) {
                synchronized (registrations) { send(ex, 200, "text/plain", lines(registrations.values()), ""); }
            } else if (path.equals("/feedback")) {
                if (get) {
                    synchronized (feedback) { send(ex, 200, "text/plain", lines(feedback), ""); }
                } else if (post) {
                    String json = body.trim().replaceAll("[\r\n]+", " ");
                    if (!json.startsWith("{") || !json.endsWith("}")) {
                        send(ex, 400, "text/plain", "Body must be a JSON object", "rejected: " + json);
                        return;
                    }
                    synchronized (feedback) { feedback.add(json); }
                    send(ex, 200, "application/json", "{\"status\":\"ok\"}", "feedback: " + json);
                } else send(ex, 405, "text/plain", "Method not allowed", "");
            } else if (!get) {
                send(ex, 405, "text/plain", "Method not allowed", "");
            } else if (path.equals("/ad/ad.zip")) {
                sendBytes(ex, 200, "application/zip", zip(dataDir.resolve("ad/zip")), "");
            } else {
                serveStatic(ex, path);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", "Internal error: " + e, "");
        }
    }

    static String login(Map<String, String> p) throws IOException {
        String name = p.getOrDefault("name", ""), expected = users().getProperty(name);
        if (name.isEmpty() || expected == null) return error(1, "Unknown user");
        if (!expected.equals(p.get("password"))) return error(2, "Wrong password");
        return "<response><login name=\"" + xml(name) + "\"/></response>";
    }

    static String logout(Map<String, String> p) throws IOException {
        String name = p.getOrDefault("name", "");
        if (name.isEmpty() || users().getProperty(name) == null) return error(1, "Unknown user");
        return "<response><logout name=\"" + xml(name) + "\"/></response>";
    }

    static String error(int code, String msg) {
        return "<response><error code=\"" + code + "\" msg=\"" + msg + "\"/></response>";
    }

    static Properties users() throws IOException {
        Properties users = new Properties();
        try (Reader r = Files.newBufferedReader(dataDir.resolve("users.properties"), StandardCharsets.UTF_8)) {
            users.load(r);
        }
        return users;
    }

    static void serveStatic(HttpExchange ex, String path) throws IOException {
        Path root = dataDir.resolve("static"), file = root.resolve(path.replaceFirst("^/+", "")).normalize();
        if (path.contains("..") || !file.startsWith(root) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "Not found: " + path, "");
            return;
        }
        String name = file.getFileName().toString(), ext = name.substring(name.lastIndexOf('.') + 1);
        byte[] bytes = Files.readAllBytes(file);
        if (List.of("xml", "plist", "html", "txt").contains(ext)) {
            bytes = new String(bytes, StandardCharsets.UTF_8).replace("{base}", base).getBytes(StandardCharsets.UTF_8);
        }
        String type = switch (ext) {
            case "xml" -> "text/xml";
            case "plist" -> "application/xml";
            case "html" -> "text/html; charset=utf-8";
            default -> "application/octet-stream";
        };
        sendBytes(ex, 200, type, bytes, "");
    }

    static byte[] zip(Path dir) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out); Stream<Path> files = Files.walk(dir)) {
            for (Path f : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                zip.putNextEntry(new ZipEntry(dir.relativize(f).toString().replace(File.separatorChar, '/')));
                zip.write(Files.readAllBytes(f));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /** Parameters from the query string, then from the form body (body wins). */
    static Map<String, String> params(HttpExchange ex, String body) {
        Map<String, String> p = new LinkedHashMap<>();
        for (String part : (Objects.toString(ex.getRequestURI().getRawQuery(), "") + "&" + body).split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return p;
    }

    /** Parameters for the log line, with the password masked. */
    static String show(Map<String, String> p) {
        return p.entrySet().stream().map(e -> e.getKey() + "=" + (e.getKey().equals("password") ? "***" : e.getValue()))
                .collect(Collectors.joining(" "));
    }

    static String lines(Collection<String> items) {
        return items.stream().map(s -> s + "\n").collect(Collectors.joining());
    }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void send(HttpExchange ex, int code, String type, String body, String detail) throws IOException {
        sendBytes(ex, code, type, body.getBytes(StandardCharsets.UTF_8), detail);
    }

    static void sendBytes(HttpExchange ex, int code, String type, byte[] body, String detail) throws IOException {
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + code
                + (detail.isEmpty() ? "" : " " + detail));
        System.out.flush();
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }
}
