/*
 * The start: runs MainActivity in Robolectric, which stands in for the device here. It does the
 * device's part and no more: mounted external storage with about 1 GB, READ_PHONE_STATE granted,
 * the stand-in music server on 127.0.0.1 behind the JVM's HTTP proxy settings, and the main looper
 * pumped while the app works. It then saves the window as target/start.png and prints the texts on
 * screen. Run it with: mvn -q test -Dtest=Start
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import belsalor.belsalor.MainActivity;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /** The device's part: storage mounted with about 1 GB (4 KiB blocks), the phone state readable. */
    public static void prepareDevice() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 250000, 250000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    /** Starts the stand-in server and points the JVM's HTTP proxy at it. */
    public static MusicServer startServer() throws Exception {
        MusicServer server = new MusicServer(Paths.get("stubs/standin"));
        int port = server.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        return server;
    }

    /** Runs what the app's threads post to the main looper, for about millis. */
    public static void pump(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception {
        prepareDevice();
        MusicServer server = startServer();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pump(5000);
        show(activity, "target/start.png");
        server.stop();
    }

    /** Saves the window, with the dialog on top where one is up, and prints the texts on screen. */
    public static void show(Activity activity, String file) throws Exception {
        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        window.draw(canvas);
        System.out.println("Screen:");
        printTexts(window, System.out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogWindow = dialog.getWindow().getDecorView();
            canvas.translate((window.getWidth() - dialogWindow.getWidth()) / 2f, (window.getHeight() - dialogWindow.getHeight()) / 2f);
            dialogWindow.draw(canvas);
            System.out.println("Dialog:");
            printTexts(dialogWindow, System.out);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }

    private static void printTexts(View view, PrintStream out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i), out);
    }
}
