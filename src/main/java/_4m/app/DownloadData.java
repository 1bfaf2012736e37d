package _4m.app;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import belsalor.belsalor.MainActivity;
import belsalor.belsalor.R;

import unnamed.SettingsStorage;

/**
 * The app's network client. One background worker, sharedInstance, runs the typed requests of its
 * queue in order, so no caller blocks on the server.
 */
public class DownloadData implements Runnable {
    /**
     * When set, sign-in sends this id in place of the name and password; a refused sign-in clears
     * it.
     */
    public static String userClassId;
    public static String userName;
    public static String userPassword;
    /**
     * Set only after an online sign-in loaded every playlist and saved them to the cache.
     */
    public static boolean playlistsPublished;
    /**
     * Set while dialog 3 (sign-in) is up; its status line then shows why a sign-in failed.
     */
    public static boolean progressDialogShown;
    public static final DownloadData sharedInstance = new DownloadData();

    private static final String SERVER = "http://media.example/Default.aspx";
    /**
     * The request types that run dispatches on; a request of any other type is taken off the queue
     * and dropped.
     */
    private static final int INIT = 0, SEARCH = 1, PRODUCT = 2, COVER = 3, DISCOGRAPHY = 4, TRACK_START = 5;

    /**
     * The last refusal or connection failure, for showError.
     */
    private static volatile String lastError = null;

    /**
     * Each entry is {Integer type, String query}; only the synchronized methods touch it, under
     * this instance's monitor.
     */
    private final Vector queue = new Vector();
    private Thread worker;

    static {
        // the HTTPS defaults are ours before the first request
        try {
            // These are process-wide defaults, so they apply to every HttpsURLConnection opened
            // afterwards, not only this class's.
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] {new myX509TrustManager()}, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(new myHostNameVerifier());
        } catch (Exception e) {
            // A failure here does not stop the class from loading; it is kept only for showError.
            lastError = e.toString();
        }
    }

    /**
     * Requests run in the order queued. The worker is made on the first call and reused after
     * that; notifyAll wakes it if it waits in nextRequest.
     */
    public final synchronized void enqueueRequest(int type, String query) {
        queue.addElement(new Object[] {new Integer(type), query});
        if (worker == null) {
            worker = new Thread(this);
            worker.setUncaughtExceptionHandler(DownloadTrack.exceptionHandler);
            worker.start();
        }
        notifyAll();
    }

    private synchronized Object[] nextRequest() {
        while (queue.isEmpty()) {
            try {
                // An interrupt is ignored and the wait goes on, so the worker only leaves here
                // with a request.
                wait();
            } catch (InterruptedException e) {
            }
        }
        // The oldest request first.
        return (Object[]) queue.remove(0);
    }

    /**
     * One request at a time, each to its end, so a slow cover holds back a search queued after it.
     */
    public void run() {
        while (true) {
            Object[] request = nextRequest();
            String query = (String) request[1];
            switch (((Integer) request[0]).intValue()) {
                case INIT: init(); break;
                case SEARCH: searchNow(query); break;
                case PRODUCT: detail(query, true); break;
                case DISCOGRAPHY: detail(query, false); break;
                case COVER: cover(query); break;
                // The answer is read only to its end, which also closes the stream; its content is
                // not used.
                case TRACK_START: readAll(sendRequest("Req=TrackStart&TrackClassID=" + encode(query))); break;
            }
        }
    }

    public static void requestInit() { sharedInstance.enqueueRequest(INIT, null); }

    public static void search(String query) { sharedInstance.enqueueRequest(SEARCH, query); }

    public static void getProductDetail(String productClassId) { sharedInstance.enqueueRequest(PRODUCT, productClassId); }

    public static void getDiscography(String participantClassId) { sharedInstance.enqueueRequest(DISCOGRAPHY, participantClassId); }

    public static void reportTrackStart(String trackClassId) { sharedInstance.enqueueRequest(TRACK_START, trackClassId); }

    /**
     * Shows the last error in a message. The message waits for an earlier one on its own thread,
     * so the UI thread that calls this is not held.
     */
    public static void showError() {
        // Read once here, so a failure after this call does not change the message.
        final String error = lastError != null ? lastError : MainActivity.resources.getString(R.string.no_error);
        new Thread(new Runnable() {
            public void run() {
                MainActivity.showQuestion(MainActivity.resources.getString(R.string.message_title), error, null);
            }
        }).start();
    }

    /**
     * Signs in (or, offline only, takes the playlists kept in the cache) and publishes the
     * user's playlists.
     */
    private void init() {
        Vector playlists;
        // No request goes out here. A missing cached list becomes an empty one, so the playlists
        // are still published and dialog 3 still closes.
        if (Cache.limitExceeded) {
            Cache.refreshKey();
            playlists = Cache.loadPlaylists();
            if (playlists == null) playlists = new Vector();
        } else {
            // encode turns a null name or password into an empty value.
            String form = userClassId != null ? "Req=Login&UserClassID=" + encode(userClassId)
                : "Req=Login&UserName=" + encode(userName) + "&Password=" + encode(userPassword);
            InputStream in = sendRequest(form);
            if (in == null) {
                failSignIn();
                return;
            }
            // The answer is "OK", then the user id, then the label; any other first line, even
            // none, is a refusal whose next line is the reason.
            if (!"OK".equals(readLine(in))) {
                lastError = readLine(in);
                // Dropped so the next attempt sends the name and password.
                userClassId = null;
                failSignIn();
                return;
            }
            userClassId = readLine(in);
            SettingsForm.label = readLine(in);
            Cache.refreshKey();
            Cache.markTime();
            // One playlist that fails fails the whole sign-in; nothing is saved or published then.
            playlists = loadPlaylists();
            if (playlists == null) {
                failSignIn();
                return;
            }
            Cache.savePlaylists(playlists);
            playlistsPublished = true;
        }
        // This runs on the worker; the view changes below are posted to the UI thread.
        PlaylistsForm.instance.setPlaylists(playlists);
        MainActivity.instance.runOnUiThread(new Runnable() {
            public void run() {
                SettingsForm.setDownloading(true);
                if (SettingsForm.cacheCheckBox != null) SettingsForm.cacheCheckBox.setEnabled(true);
                SearchForm.instance.refreshStatus();
                if (progressDialogShown) {
                    progressDialogShown = false;
                    // Removed as well as dismissed, so the dialog is built anew when next shown.
                    MainActivity.instance.dismissDialog(3);
                    MainActivity.instance.removeDialog(3);
                }
            }
        });
        SettingsStorage.saveSettings();
    }

    /**
     * The playlist list is one line per playlist, "id kind"; each playlist's tracks come as XML.
     */
    private static Vector loadPlaylists() {
        // One request for the list, then one per playlist line.
        String list = readAll(sendRequest("Req=Playlists&UserClassID=" + encode(userClassId)));
        if (list == null) return null;
        Vector playlists = new Vector();
        try {
            BufferedReader lines = new BufferedReader(new StringReader(list));
            for (String line = lines.readLine(); line != null; line = lines.readLine()) {
                if (line.trim().length() == 0) continue;
                // Example: the line "P1 12" gives the title "P1" and trackCount 12. A line with
                // one field, or a second field that is not a number, throws, and the catch fails
                // the whole list.
                String[] parts = line.trim().split(" ");
                String xml = readAll(sendRequest("Req=Playlist&UserClassID=" + encode(userClassId) + "&PlaylistID=" + encode(parts[0])));
                if (xml == null) return null;
                Playlist playlist = new Playlist();
                playlist.parseXml(xml);
                playlist.title = parts[0];
                playlist.trackCount = Integer.parseInt(parts[1]);
                playlists.addElement(playlist);
            }
        } catch (Exception e) {
            lastError = e.toString();
            return null;
        }
        return playlists;
    }

    private static void failSignIn() {
        // Captured before posting, so a later failure does not change what is shown.
        final String reason = lastError;
        if (progressDialogShown) {
            MainActivity.instance.runOnUiThread(new Runnable() {
                public void run() {
                    LoginForm.current.statusText.setText(reason);
                }
            });
        } else {
            // Here showQuestion runs on the worker itself, so the queue waits while an earlier
            // message is up.
            MainActivity.showQuestion(MainActivity.resources.getString(R.string.message_title), reason, null);
        }
    }

    private static void searchNow(String query) {
        String xml = readAll(sendRequest("Req=Search&Query=" + encode(query)));
        // Hidden on failure too; a failed search then shows nothing more, and its reason stays in
        // lastError.
        MainActivity.hideMessage();
        if (xml != null) {
            SearchForm.instance.parseAndCount(xml);
            SearchForm.instance.showTrackResults();
        }
    }

    /**
     * An album's tracks (product) or an artist's tracks.
     */
    private static void detail(String id, boolean product) {
        String xml = readAll(sendRequest(product ? "Req=ProductDetail&ProductClassID=" + encode(id)
            : "Req=Discography&ParticipantClassID=" + encode(id)));
        MainActivity.hideMessage();
        if (xml != null) {
            // The results replace the static search arrays that the tab then shows.
            SearchForm.parseSearchResults(xml);
            if (product) SearchForm.instance.showSearchFirstTab();
            else SearchForm.instance.showSearchSecondTab();
        }
    }

    /**
     * query is "?res=..&img=<id>"; the image goes to DownloadTrack.cacheTrack under its id.
     */
    private static void cover(String query) {
        try {
            // A GET to the server plus the query, which starts with "?".
            HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + query).openConnection();
            connection.setConnectTimeout(10000);
            byte[] image = answered(connection) ? readRest(connection.getInputStream()) : null;
            // Example: "?res=s&img=42" is cached under "42", from the index of "img=" plus its 4
            // characters.
            if (image != null) DownloadTrack.cacheTrack(query.substring(query.indexOf("img=") + 4), image);
        } catch (Exception e) {
            lastError = e.toString();
        }
    }

    /**
     * POSTs the form to the server; the answer's stream, or null when the request failed.
     */
    public static InputStream sendRequest(String form) {
        try {
            // A new connection for each request; the caller reads the answer, and readRest closes
            // it.
            HttpURLConnection connection = (HttpURLConnection) new URL(SERVER).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            // The form holds values already put through encode; the body is its UTF-8 bytes.
            out.write(form.getBytes("UTF-8"));
            out.close();
            return answered(connection) ? connection.getInputStream() : null;
        } catch (Exception e) {
            lastError = e.toString();
            return null;
        }
    }

    /**
     * True for an answer with content; otherwise the status becomes the last error.
     */
    private static boolean answered(HttpURLConnection connection) throws Exception {
        // Any code other than 200 is a failure; example: 404 leaves "HTTP 404 Not Found" as the
        // last error.
        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) return true;
        lastError = "HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
        return false;
    }

    /**
     * The rest of the stream as UTF-8 text, or null when there is no stream or it failed.
     */
    private static String readAll(InputStream in) {
        byte[] all = readRest(in);
        try {
            return all == null ? null : new String(all, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] readRest(InputStream in) {
        if (in == null) return null;
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            // Reads in 8 KB chunks until the end, so the whole answer is held in memory.
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) all.write(buffer, 0, n);
            in.close();
            return all.toByteArray();
        } catch (Exception e) {
            lastError = e.toString();
            return null;
        }
    }

    /**
     * Reads bytes up to '\n' (a '\r' before it is dropped) without reading ahead, so the bytes
     * after the line stay in the stream. Null at the end of the stream or on failure.
     */
    public static String readLine(InputStream in) {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        try {
            // One byte per read, so nothing past the '\n' is taken from the stream; DownloadTrack
            // reads raw bytes from the same stream next.
            int c = in.read();
            // Null only when the stream ends before any byte; an empty line "\n" gives "".
            if (c < 0) return null;
            while (c >= 0 && c != '\n') {
                if (c != '\r') line.write(c);
                c = in.read();
            }
            // Decoded only once the line is whole, so a multi-byte UTF-8 character is never split.
            return line.toString("UTF-8");
        } catch (Exception e) {
            lastError = e.toString();
            return null;
        }
    }

    /**
     * len bytes, fewer only at the end of the stream; null when none came or the stream failed.
     * waitMs is the pause before reading again when a read gives nothing.
     */
    public static byte[] readFully(InputStream in, int len, int waitMs) {
        byte[] buffer = new byte[len];
        int got = 0;
        try {
            // With waitMs 0, a read that gives nothing is tried again at once.
            while (got < len) {
                int n = in.read(buffer, got, len - got);
                if (n < 0) break;
                if (n == 0 && waitMs > 0) Thread.sleep(waitMs);
                got += n;
            }
        } catch (Exception e) {
            lastError = e.toString();
            return null;
        }
        // Example: with 3 bytes left, len 256 gives those 3; with none left, null. len 0 gives an
        // empty array.
        if (got == 0 && len > 0) return null;
        if (got == len) return buffer;
        byte[] shorter = new byte[got];
        System.arraycopy(buffer, 0, shorter, 0, got);
        return shorter;
    }

    /**
     * What one read gives, up to max bytes; null at the end of the stream or on failure.
     */
    public static byte[] readBytes(InputStream in, int max) {
        try {
            byte[] buffer = new byte[max];
            // A single read, so fewer than max bytes may come even before the end; max 0 gives an
            // empty array.
            int n = in.read(buffer, 0, max);
            if (n < 0) return null;
            byte[] part = new byte[n];
            System.arraycopy(buffer, 0, part, 0, n);
            return part;
        } catch (Exception e) {
            lastError = e.toString();
            return null;
        }
    }

    private static String encode(String value) {
        try {
            // Example: "a b&c" becomes "a+b%26c". Null goes as an empty value. Every Java platform
            // supports UTF-8, so the catch is not reached.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
