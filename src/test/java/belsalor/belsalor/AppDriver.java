package belsalor.belsalor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import android.media.AudioTrack;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import standin.MusicServer;
import standin.Start;

/** Drives the app as a user would, with the device and server of the start. */
public class AppDriver {
    public static MusicServer server;
    public static ActivityController<MainActivity> controller;
    /** The PCM that reached each AudioTrack, the speaker here. */
    public static final Map<AudioTrack, ByteArrayOutputStream> pcm = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Audio comes from the player's thread, so each write happens under the pcm lock.
     */
    private static final ShadowAudioTrack.OnAudioDataWrittenListener SPEAKER = (track, data, format) -> {
        synchronized (pcm) {
            pcm.computeIfAbsent(track, t -> new ByteArrayOutputStream()).write(data, 0, data.length);
        }
    };
    /** Ten seconds of 16-bit stereo at 44.1 kHz, the length of every stand-in track. */
    public static final int TRACK_PCM = 10 * 44100 * 4;

    /** Starts the app and waits until initUi has shown the tabs. */
    public static MainActivity start() throws Exception {
        Start.prepareDevice();
        // The server is started once and reused by later starts.
        if (server == null) server = Start.startServer();
        // Removed first so a repeated start does not add it twice and count every write twice.
        ShadowAudioTrack.removeAudioDataListener(SPEAKER);
        ShadowAudioTrack.addAudioDataListener(SPEAKER);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("tabs", () -> MainActivity.tabHost != null && MainActivity.tabHost.isShown(), 8000);
        return controller.get();
    }

    /** Starts the app and signs in as the stand-in server's first user. */
    public static MainActivity signedIn() throws Exception {
        MainActivity activity = start();
        signIn("alice", "secret1");
        return activity;
    }

    /** Leaves the app as a user does, so onPause saves the settings, then starts it again. */
    public static MainActivity restart() throws Exception {
        controller.pause().stop().destroy();
        return start();
    }

    /** PCM written to the player's current AudioTrack. */
    public static byte[] played() {
        synchronized (pcm) {
            ByteArrayOutputStream written = pcm.get(Player.at);
            return written == null ? new byte[0] : written.toByteArray();
        }
    }

    /** Waits until a new AudioTrack, not previous, took the whole PCM of the track titled title. */
    public static void waitForTrackEnd(AudioTrack previous, String title) throws Exception {
        waitFor(title + " played", () -> Player.at != null && Player.at != previous && title.equals(text(controller.get(), R.id.titleText))
            && Math.abs(played().length - TRACK_PCM) <= 8192, 15000);
    }

    /** Presses a player button and waits for the track that it starts. */
    public static void press(int button, String title) throws Exception {
        AudioTrack previous = Player.at;
        controller.get().findViewById(button).performClick();
        waitForTrackEnd(previous, title);
    }

    /** Taps a track row and waits for it to play. */
    public static void play(ListView list, int position, String title) throws Exception {
        AudioTrack previous = Player.at;
        click(list, position);
        waitForTrackEnd(previous, title);
    }

    /** The speaker's part: posts the AudioTrack's native event (3 the end marker, 4 a period) to the listener Player set. */
    public static void speaker(int event, int times) throws Exception {
        // AudioTrack keeps its event handler in a private field, reached here by reflection.
        Field delegate = AudioTrack.class.getDeclaredField("mEventHandlerDelegate");
        delegate.setAccessible(true);
        Object handlerDelegate = delegate.get(Player.at);
        Method getHandler = handlerDelegate.getClass().getDeclaredMethod("getHandler");
        getHandler.setAccessible(true);
        Handler handler = (Handler) getHandler.invoke(handlerDelegate);
        for (int i = 0; i < times; i++) handler.sendMessage(handler.obtainMessage(event));
        // Lets the posted events reach the listener before returning.
        Start.pump(50);
    }

    /** A tap on the seek bar at a fraction of its track, as a finger gives it. */
    public static void touchSeekBar(android.widget.SeekBar bar, float fraction) {
        layout();
        // Example: fraction 0.5 on a 300 px bar with 10 px padding each side gives x = 10 + 0.5 ×
        // 280 = 150.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long t = android.os.SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    }

    /** The resource that an image view shows. */
    public static int image(android.widget.ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** True when some 16-bit sample of the PCM is loud. */
    public static boolean sound(byte[] data) {
        // Little-endian 16-bit: the low byte is masked, the high byte keeps its sign. Above 1000
        // of 32767 counts as loud.
        for (int i = 0; i + 1 < data.length; i += 2) if (Math.abs((short) ((data[i] & 0xff) | data[i + 1] << 8)) > 1000) return true;
        return false;
    }

    public static void waitFor(String what, BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The assertion fails once the time is up; pump lets the main looper run between checks.
        while (!condition.getAsBoolean()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            Start.pump(30);
        }
    }

    /** Lets animations and delayed posts run. */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    public static String text(android.app.Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Types into dialog 3 and presses its button. */
    public static void typeSignIn(String name, String password) {
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.login_name)).setText(name);
        ((EditText) d.findViewById(R.id.login_password)).setText(password);
        ((Button) d.findViewById(R.id.login_button)).performClick();
    }

    /** Signs in from dialog 3 and waits for the playlists. */
    public static void signIn(String name, String password) throws Exception {
        typeSignIn(name, password);
        // downloading is set by init's UI post; the dialog must also be closed and the playlists
        // shown.
        waitFor("signed in", () -> _4m.app.SettingsForm.downloading && !dialog().isShowing() && playlists().getCount() > 0, 8000);
    }

    public static ListView list(int id) {
        return (ListView) controller.get().findViewById(id);
    }

    public static ListView playlists() {
        return list(R.id.mainlist);
    }

    /** The row view at a list position, laid out, as a user sees it. */
    public static View row(ListView list, int position) {
        layout();
        // A row out of view has no child view; selecting it scrolls it into view.
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position); // scrolled to, as a user does
            layout();
        }
        // Child indexes count from the first visible position.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    public static void layout() {
        View decor = controller.get().getWindow().getDecorView();
        // Measured at the window's current size, so the views have positions and sizes for the
        // touches that follow.
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());
    }

    /** A right fling across the view. */
    public static void fling(View view) {
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 20, 100, 0));
        // Example: 240 px to the right in 40 ms.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_MOVE, 120, 102, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 40, android.view.MotionEvent.ACTION_UP, 260, 104, 0));
        advance(500);
    }

    /** Back, pressed while the list has the focus that touching it gives. */
    public static void back(View focused) {
        focused.requestFocus();
        controller.get().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        controller.get().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
    }

    public static void longClick(ListView list, int position) {
        layout();
        // The listener is called directly with the laid-out row; the row id is its position.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, position);
    }

    /** Picks an item of the latest dialog's list. */
    public static void choose(int item) {
        shadowOf((android.app.AlertDialog) dialog()).clickOnItem(item);
    }

    /** The message of the latest dialog, once one with a message shows. */
    public static String message() throws Exception {
        // Waits, because messages can be shown from the worker thread.
        waitFor("a message", () -> dialog().isShowing() && dialog().findViewById(android.R.id.message) != null, 5000);
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** True when the track of that playlist is in the offline cache. */
    public static boolean cached(String track, String playlist) {
        // The offline cache knows a track by its track and playlist key together.
        return _4m.app.Cache.trackFileNames.containsKey(_4m.app.Cache.joinKey(track, playlist));
    }

    /** Make offline, from the long-press menu of a playlist that is not offline. */
    public static void makeOffline(int playlist) {
        longClick(playlists(), playlist);
        choose(0);
    }

    /** The Offline only box in the settings tab. */
    public static void toggleOfflineOnly() {
        // Row 2 of the settings list is the Offline only box.
        controller.get().getTabHost().setCurrentTabByTag("sett");
        row(list(R.id.listView1), 2).performClick();
    }

    /** The OK of a message (dialog 1). */
    public static void ok() throws InterruptedException {
        ((android.app.AlertDialog) dialog()).getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
        // Lets the dialog close and what the OK posts run.
        Start.pump(50);
    }

    public static void click(ListView list, int position) {
        layout();
        shadowOf(list).performItemClick(position);
    }
}
