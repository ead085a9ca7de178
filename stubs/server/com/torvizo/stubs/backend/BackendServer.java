/*
 * Binds an HttpServer to the loopback address and sends every request through one handler that
 * tests routes in a fixed order, so a POST to /api/share/sign is taken before the general /api/
 * branch. The {base} substitution uses the request's Host header, so returned links carry whatever
 * address the client used. Signed lists live only in a concurrent in-memory map keyed by the first
 * 16 hex digits of the body's SHA-1, and an identical body gets the same key. File paths are made
 * canonical and must lie inside the data folder.
 */
package com.torvizo.stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's backend server (the maker's server cannot be had). Serves, on 127.0.0.1:
 * <ul>
 * <li>GET /api/NAME[?id=ID] : the data file stubs/data/api/NAME[/ID].json, with "{base}" replaced by
 * this server's address, "{base_encoded}" by the same encoded for a router's query (404 when there is no such file);</li>
 * <li>POST /api/share/sign : signs the posted bookmark list and keeps it; GET /share/bookmarks/SIGN shows it;</li>
 * <li>GET /search?q=WORD[&amp;in=title] : the pages under files/pages that hold the word;</li>
 * <li>GET /files/PATH : the files under stubs/data/files (images, web pages, streams).</li>
 * </ul>
 * Start alone: {@code mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.torvizo.stubs.backend.BackendServer [-Dexec.args=PORT]}.
 */
public class BackendServer {
    /** The port of the app's default base URL (string resource backend_base_url). */
    public static final int PORT = 18090;

    private final File dataDir;
    private final HttpServer server;
    private final Map<String, String> sharedLists = new ConcurrentHashMap<>();

    public BackendServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "backend-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
    }

    /** Starts a server on the port (0: any free one) with the data of stubs/data (or -Dbackend.data). */
    public static BackendServer start(int port) throws IOException {
        BackendServer backend = new BackendServer(new File(System.getProperty("backend.data", "stubs/data")), port);
        backend.server.start();
        return backend;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            if (path.equals("/api/share/sign") && exchange.getRequestMethod().equals("POST")) {
                String list = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String sign = sha1(list).substring(0, 16);
                sharedLists.put(sign, list);
                reply(exchange, 200, "application/json", "{\"code\":0,\"data\":{\"sign\":\"" + sign + "\"}}");
            } else if (path.startsWith("/api/")) {
                String id = query(exchange, "id");
                File file = file("api" + path.substring(4) + (id == null ? "" : "/" + id) + ".json");
                if (file == null) {
                    reply(exchange, 404, "application/json", "{\"code\":404,\"msg\":\"no such data\"}");
                } else {
                    reply(exchange, 200, "application/json", read(file).replace("{base}", base)
                            .replace("{base_encoded}", URLEncoder.encode(base, StandardCharsets.UTF_8)));
                }
            } else if (path.startsWith("/share/bookmarks/") && sharedLists.containsKey(path.substring(17))) {
                reply(exchange, 200, "text/html", "<html><body><h1>Bookmarks</h1><pre>"
                        + escape(sharedLists.get(path.substring(17))) + "</pre></body></html>");
            } else if (path.equals("/search")) {
                reply(exchange, 200, "text/html", search(query(exchange, "q"), "title".equals(query(exchange, "in"))));
            } else if (path.startsWith("/files/") && file(path.substring(1)) != null) {
                File file = file(path.substring(1));
                exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
                byte[] bytes = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            } else {
                reply(exchange, 404, "text/plain", "Not Found");
            }
        } finally {
            exchange.close();
        }
    }

    /** The pages whose text (or title only) holds the word, as a list of links. */
    private String search(String word, boolean titleOnly) throws IOException {
        StringBuilder html = new StringBuilder("<html><body><h1>" + escape(String.valueOf(word)) + "</h1><ul>");
        File[] pages = new File(dataDir, "files/pages").listFiles();
        if (word != null && pages != null) {
            for (File page : pages) {
                String text = read(page);
                int start = text.indexOf("<title>") + 7;
                String title = start > 6 ? text.substring(start, text.indexOf("</title>")) : page.getName();
                if ((titleOnly ? title : text).toLowerCase(Locale.ROOT).contains(word.toLowerCase(Locale.ROOT))) {
                    html.append("<li><a href=\"/files/pages/").append(page.getName()).append("\">")
                            .append(title).append("</a></li>");
                }
            }
        }
        return html.append("</ul></body></html>").toString();
    }

    /** A file under the data folder, or null when there is none (or the path leaves the folder). */
    private File file(String relative) throws IOException {
        File file = new File(dataDir, relative).getCanonicalFile();
        return file.isFile() && file.getPath().startsWith(dataDir.getCanonicalPath() + File.separator) ? file : null;
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        if (name.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        if (name.endsWith(".ts")) return "video/mp2t";
        if (name.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("backend stand-in at " + backend.baseUrl() + " serving " + backend.dataDir.getAbsolutePath());
        Thread.currentThread().join();
    }
}
