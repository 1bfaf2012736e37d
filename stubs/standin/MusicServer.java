/*
 * Stand-in for the music service's server, which can't be had here. It answers every request that
 * the app's DownloadData and DownloadTrack send to http://media.example/Default.aspx (the JVM's
 * http.proxyHost/http.proxyPort lead them here), computing each answer from the files beside it:
 * users.tsv, playlists.tsv, catalogue.tsv and media/ (Ogg Vorbis tracks made with oggenc, one cover
 * per album). Segments are encrypted with the stream cipher of hello-jni's kv and sent at a network's
 * pace (bytesPerSecond), so a track downloads while it plays.
 *
 * Run alone: java stubs/standin/MusicServer.java [port] [data folder]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class MusicServer {
    public static final String URL = "http://media.example/Default.aspx";
    public static final int SEGMENT_LENGTH = 65536;

    private final Path data;
    private final List<String[]> users;
    private final List<String[]> playlists;
    private final Map<String, String[]> tracks = new LinkedHashMap<>();
    private HttpServer http;
    /** Every request in order: "Req=<name>", "Segment <track> <no> <q>", "Cover <id>". */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    public volatile int trackStarts;
    /** The pace of segment bodies. */
    public volatile int bytesPerSecond = 131072;

    public MusicServer(Path data) throws IOException {
        this.data = data;
        users = table("users.tsv");
        playlists = table("playlists.tsv");
        for (String[] row : table("catalogue.tsv")) tracks.put(row[0], row);
    }

    private List<String[]> table(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        List<String> lines = Files.readAllLines(data.resolve(name), StandardCharsets.UTF_8);
        for (String line : lines.subList(1, lines.size())) if (!line.isEmpty()) rows.add(line.split("\t", -1));
        return rows;
    }

    /** Starts on 127.0.0.1 (port 0 takes a free one) and returns the port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String query = exchange.getRequestURI().getRawQuery();
            if ("GET".equals(exchange.getRequestMethod())) {
                cover(exchange, form(query == null ? "" : query));
                return;
            }
            Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String request = form.get("Req");
            if (request == null) {
                segment(exchange, form);
                return;
            }
            log.add("Req=" + request);
            switch (request) {
                case "Login": text(exchange, login(form)); break;
                case "Playlists": playlistList(exchange, form.get("UserClassID")); break;
                case "Playlist": playlist(exchange, form.get("UserClassID"), form.get("PlaylistID")); break;
                case "Search": text(exchange, rows(search(form.get("Query")))); break;
                case "ProductDetail": text(exchange, rows(matching(4, form.get("ProductClassID")))); break;
                case "Discography": text(exchange, rows(matching(6, form.get("ParticipantClassID")))); break;
                case "TrackStart": trackStarts++; text(exchange, "OK\n"); break;
                case "NeedSegments": needSegments(exchange, form); break;
                default: reply(exchange, 400, new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, new byte[0]);
        }
    }

    private String login(Map<String, String> form) {
        for (String[] user : users) {
            boolean known = form.containsKey("UserClassID") ? user[2].equals(form.get("UserClassID"))
                : user[0].equals(form.get("UserName"));
            if (known && !form.containsKey("UserClassID") && !user[1].equals(form.get("Password")))
                return "ERR\nWrong password\n";
            if (known) return "OK\n" + user[2] + "\n" + user[3] + "\n";
        }
        return "ERR\nUnknown user\n";
    }

    private void playlistList(HttpExchange exchange, String user) throws IOException {
        StringBuilder out = new StringBuilder();
        for (String[] playlist : playlists) if (playlist[0].equals(user)) out.append(playlist[1]).append(' ').append(playlist[3]).append('\n');
        if (out.length() == 0 && users.stream().noneMatch(u -> u[2].equals(user))) reply(exchange, 403, new byte[0]);
        else text(exchange, out.toString());
    }

    private void playlist(HttpExchange exchange, String user, String id) throws IOException {
        for (String[] playlist : playlists) {
            if (playlist[0].equals(user) && playlist[1].equals(id)) {
                List<String[]> rows = new ArrayList<>();
                for (String track : playlist[4].split(",")) rows.add(tracks.get(track));
                StringBuilder xml = new StringBuilder("<Playlist Name=\"" + escape(playlist[2]) + "\">");
                text(exchange, xml.append(body(rows)).append("</Playlist>").toString());
                return;
            }
        }
        reply(exchange, 404, new byte[0]);
    }

    /** Case-insensitive match of the query on titles, album and artist names. */
    private List<String[]> search(String query) {
        String q = query == null ? "" : query.toLowerCase();
        List<String[]> found = new ArrayList<>();
        for (String[] t : tracks.values())
            if (t[1].toLowerCase().contains(q) || t[5].toLowerCase().contains(q) || t[7].toLowerCase().contains(q)) found.add(t);
        return found;
    }

    private List<String[]> matching(int column, String value) {
        List<String[]> found = new ArrayList<>();
        for (String[] t : tracks.values()) if (t[column].equals(value)) found.add(t);
        return found;
    }

    private static String rows(List<String[]> rows) {
        return "<Results>" + body(rows) + "</Results>";
    }

    private static String body(List<String[]> rows) {
        StringBuilder xml = new StringBuilder("<NumItems NumItems=\"" + rows.size() + "\"/>");
        for (String[] t : rows) {
            xml.append("<row TrackClassID=\"").append(t[0]).append("\" Title=\"").append(escape(t[1]));
            if (!t[2].isEmpty()) xml.append("\" VersionTitle=\"").append(escape(t[2]));
            xml.append("\" Length=\"").append(t[3]).append("\" ProductClassID=\"").append(t[4])
               .append("\" ProductDisplayName=\"").append(escape(t[5])).append("\" ParticipantClassID=\"").append(t[6])
               .append("\" ParticipantDisplayName=\"").append(escape(t[7])).append("\"/>");
        }
        return xml.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    /** Per segment of the group: URLs, then ids, then 256-byte keys and 8-byte nonces. */
    private void needSegments(HttpExchange exchange, Map<String, String> form) throws Exception {
        String track = form.get("TrackClassID");
        int first = Integer.parseInt(form.get("SegmentGroup")) * 10;
        int count = form.get("SegmentFlags").split("\\|").length;
        if (!tracks.containsKey(track)) {
            reply(exchange, 404, new byte[0]);
            return;
        }
        StringBuilder urls = new StringBuilder(), ids = new StringBuilder();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int n = first; n < first + count; n++) {
            urls.append(URL).append('\n');
            ids.append(segmentId(track, n)).append('\n');
        }
        out.write((urls.toString() + ids).getBytes(StandardCharsets.UTF_8));
        for (int n = first; n < first + count; n++) {
            out.write(key(track, n));
            out.write(nonce(track, n));
        }
        reply(exchange, 200, out.toByteArray());
    }

    private static String segmentId(String track, int n) {
        return n == 0 ? "0" : track + "." + n;
    }

    /** Segment 0's key is the one DownloadTrack derives from the track id; the others are the server's own. */
    static byte[] key(String track, int n) throws Exception {
        return n == 0 ? trackIdKey(track).substring(0, 256).getBytes() : digest("key", track, n, 256);
    }

    static byte[] nonce(String track, int n) throws Exception {
        return n == 0 ? trackIdKey(track).substring(256, 264).getBytes() : digest("nonce", track, n, 8);
    }

    private static String trackIdKey(String track) {
        StringBuilder s = new StringBuilder();
        while (s.length() < 264) s.append(track);
        return s.toString();
    }

    private static byte[] digest(String kind, String track, int n, int length) throws Exception {
        byte[] out = new byte[length];
        for (int block = 0; block * 32 < length; block++) {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((kind + ":" + track + ":" + n + ":" + block).getBytes(StandardCharsets.UTF_8));
            System.arraycopy(d, 0, out, block * 32, Math.min(32, length - block * 32));
        }
        return out;
    }

    /** A segment POST: ID, NO, q=96 for low quality, ClassID with segment 0. */
    private void segment(HttpExchange exchange, Map<String, String> form) throws Exception {
        String id = form.get("ID");
        int n = Integer.parseInt(form.get("NO"));
        String track = "0".equals(id) ? form.get("ClassID") : id.substring(0, id.lastIndexOf('.'));
        boolean low = "96".equals(form.get("q"));
        log.add("Segment " + track + " " + n + " " + (low ? "96" : "160"));
        String[] row = tracks.get(track);
        if (row == null || low && row[9].isEmpty()) {
            reply(exchange, row == null ? 404 : 406, new byte[0]);
            return;
        }
        byte[] file = Files.readAllBytes(data.resolve("media").resolve(low ? row[9] : row[8]));
        int start = n * SEGMENT_LENGTH, end = Math.min(file.length, start + SEGMENT_LENGTH);
        if (start >= file.length) {
            reply(exchange, 416, new byte[0]);
            return;
        }
        byte[] segment = new byte[end - start];
        System.arraycopy(file, start, segment, 0, segment.length);
        exchange.getResponseHeaders().add("Total-Length", String.valueOf(file.length));
        byte[] body = kv(segment, key(track, n), nonce(track, n), 0);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int sent = 0; sent < body.length; sent += 4096) {
                out.write(body, sent, Math.min(4096, body.length - sent));
                out.flush();
                Thread.sleep(4096L * 1000 / bytesPerSecond);
            }
        }
    }

    private void cover(HttpExchange exchange, Map<String, String> query) throws IOException {
        String id = query.get("img");
        log.add("Cover " + id);
        Path image = data.resolve("media").resolve("cover-" + id + ".png");
        if (id == null || !Files.exists(image) || id.contains("/")) reply(exchange, 404, new byte[0]);
        else reply(exchange, 200, Files.readAllBytes(image));
    }

    /** hello-jni's kv: the keystream from byte position on, XORed onto data. */
    public static byte[] kv(byte[] data, byte[] key, byte[] nonce, long position) {
        long seed = 0xcbf29ce484222325L;
        for (byte b : key) seed = (seed ^ (b & 0xff)) * 0x100000001b3L;
        for (byte b : nonce) seed = (seed ^ (b & 0xff)) * 0x100000001b3L;
        byte[] out = new byte[data.length];
        long word = 0;
        for (int i = 0; i < data.length; i++) {
            long p = position + i;
            if (i == 0 || (p & 7) == 0) word = mix(seed + (p >> 3) * 0xD1B54A32D192ED03L);
            out[i] = (byte) (data[i] ^ (word >>> (8 * (p & 7))));
        }
        return out;
    }

    private static long mix(long z) {
        z += 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.replaceFirst("^\\?", "").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void text(HttpExchange exchange, String body) throws IOException {
        reply(exchange, 200, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/standin");
        int port = new MusicServer(data).start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in music server on 127.0.0.1:" + port + " (data in " + data + ")");
    }
}
