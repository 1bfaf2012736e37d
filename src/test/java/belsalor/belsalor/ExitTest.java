package belsalor.belsalor;

import static belsalor.belsalor.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Start;

@RunWith(RobolectricTestRunner.class)
public class ExitTest {
    @Test
    public void backAsksAndOkFinishes() throws Exception {
        MainActivity activity = signedIn();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The dialog is built after the key event, so the test polls until the shown dialog is an
        // AlertDialog whose message view exists, which the cast and text check below rely on.
        AppDriver.waitFor("the question", () -> dialog().isShowing() && dialog() instanceof AlertDialog
            && dialog().findViewById(android.R.id.message) != null, 3000);
        AlertDialog question = (AlertDialog) dialog();
        assertEquals("Do you want to exit?", ((TextView) question.findViewById(android.R.id.message)).getText().toString());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the OK handler time to run before finishing is checked.
        Start.pump(100);
        assertTrue(activity.isFinishing());
        assertTrue(MainActivity.exiting);
    }
}
