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

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.MusicServer;
import standin.Start;

/** Drives the app as a user would, with the device and server of the start. */
public class AppDriver {
    public static MusicServer server;
    public static ActivityController<MainActivity> controller;

    /** Starts the app and waits until initUi has shown the tabs. */
    public static MainActivity start() throws Exception {
        Start.prepareDevice();
        if (server == null) server = Start.startServer();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("tabs", () -> MainActivity.tabHost != null && MainActivity.tabHost.isShown(), 8000);
        return controller.get();
    }

    /** Leaves the app as a user does, so onPause saves the settings, then starts it again. */
    public static MainActivity restart() throws Exception {
        controller.pause().stop().destroy();
        return start();
    }

    public static void waitFor(String what, BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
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
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    public static void layout() {
        View decor = controller.get().getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());
    }

    /** A right fling across the view. */
    public static void fling(View view) {
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 20, 100, 0));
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
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, position);
    }

    /** Picks an item of the latest dialog's list. */
    public static void choose(int item) {
        shadowOf((android.app.AlertDialog) dialog()).clickOnItem(item);
    }

    /** The message of the latest dialog, once one with a message shows. */
    public static String message() throws Exception {
        waitFor("a message", () -> dialog().isShowing() && dialog().findViewById(android.R.id.message) != null, 5000);
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    public static void click(ListView list, int position) {
        layout();
        shadowOf(list).performItemClick(position);
    }
}
