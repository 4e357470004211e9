/*
 * Stand-in for the kudoskit sync server, which can't be had here: it serves tests and the README's
 * example, in their own process, on a free loopback port.
 *
 * POST /sync takes KudosKit's sync request. A key other than the one the server was started with
 * gets {"result":"error"}; otherwise the events are kept for the caller to read, and the answer
 * lists every bundle folder under the bundle directory in "preload", those whose names the app
 * asked about (its "candidate" events) in "ready", and the interval the server was started with.
 * GET /bundles/NAME.zip zips the folder NAME, with Last-Modified, and answers 304 to an
 * If-Modified-Since that is not older.
 */
package com.tordenor.kudoskit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncServer {
    private final HttpServer mServer;
    private final File mBundles;
    private final String mKey;
    private final int mInterval;
    private final List<JSONObject> mEvents = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final Set<String> mCandidates = Collections.synchronizedSet(new TreeSet<String>());

    private SyncServer(File bundles, String key, int interval) throws IOException {
        mBundles = bundles;
        mKey = key;
        mInterval = interval;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/sync", this::sync);
        mServer.createContext("/bundles/", this::bundle);
    }

    public static SyncServer start(File bundles, String key, int interval) throws IOException {
        SyncServer server = new SyncServer(bundles, key, interval);
        server.mServer.start();
        return server;
    }

    public String syncUrl() {
        return baseUrl() + "/sync";
    }

    // Every event received so far, in order.
    public List<JSONObject> events() {
        synchronized (mEvents) {
            return new ArrayList<>(mEvents);
        }
    }

    public void stop() {
        mServer.stop(0);
    }

    private String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    private void sync(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            JSONObject response = new JSONObject();
            if (!mKey.equals(request.optString("key"))) {
                response.put("result", "error").put("detail", "unknown key");
            } else {
                JSONArray events = request.getJSONArray("events");
                for (int i = 0; i < events.length(); i++) {
                    JSONObject event = events.getJSONObject(i);
                    mEvents.add(event);
                    if ("candidate".equals(event.optString("type")))
                        mCandidates.add(event.getString("name"));
                }
                JSONArray preload = new JSONArray();
                JSONArray ready = new JSONArray();
                for (File folder : bundleFolders()) {
                    String name = folder.getName();
                    File config = new File(folder, "config.json");
                    preload.put(new JSONObject().put("name", name).put("url", baseUrl() + "/bundles/" + name + ".zip")
                            .put("config", config.exists() ? new JSONObject(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8)) : null));
                    if (mCandidates.contains(name))
                        ready.put(new JSONObject().put("name", name));
                }
                response.put("result", "ok").put("preload", preload).put("ready", ready).put("interval", mInterval);
            }
            send(exchange, 200, response.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(exchange, 400, e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void bundle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File folder = new File(mBundles, path.substring("/bundles/".length()).replaceFirst("\\.zip$", ""));
        if (!path.endsWith(".zip") || !folder.isDirectory()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        long lastModified = lastModified(folder.toPath()) / 1000 * 1000; // HTTP dates have whole seconds.
        String ifModifiedSince = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        if (ifModifiedSince != null && ZonedDateTime.parse(ifModifiedSince, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() >= lastModified) {
            exchange.sendResponseHeaders(304, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Last-Modified",
                DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(lastModified), ZoneOffset.UTC)));
        send(exchange, 200, zip(folder.toPath()));
    }

    private List<File> bundleFolders() {
        List<File> folders = new ArrayList<>();
        File[] files = mBundles.listFiles(File::isDirectory);
        if (files != null)
            Collections.addAll(folders, files);
        Collections.sort(folders);
        return folders;
    }

    private static long lastModified(Path folder) throws IOException {
        try (Stream<Path> paths = Files.walk(folder)) {
            return paths.mapToLong(p -> p.toFile().lastModified()).max().orElse(0);
        }
    }

    private static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> paths = Files.walk(folder)) {
            for (Path file : (Iterable<Path>) paths.filter(Files::isRegularFile).sorted()::iterator) {
                zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        KudosKit.copyStream(in, bytes);
        return bytes.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
