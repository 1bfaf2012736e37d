/*
 * Login panel that registers its latest instance in a static field and exposes its widgets as
 * public fields. Its nested listeners keep DownloadData.userName and DownloadData.userPassword
 * equal to the current field text. The sign-in listener starts task 0 through ProcessClick only
 * when both values are non-empty.
 */
package _4m.app;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LoginForm extends LinearLayout {

    /**
     * Holds the most recently constructed form, which the constructor sets.
     */
    public static LoginForm current;
    
    /**
     * Pole pro uzivatelske jmeno
     */
    public EditText usernameInput;

    /**
     * Pole pro heslo
     */
    public EditText passwordInput;

    /**
     * Stavovy prvek
     */
    public TextView statusText;

    /**
     * Tlacitko pro prihlaseni
     */
    public Button loginButton;
    
    public LoginForm(Context context, AttributeSet attrs) {
        super(context, attrs);
        current = this;
    }

    /**
     * Copies the whole field text into DownloadData.userName after every edit, so the shared value
     * always mirrors the field. The other two callbacks are intentionally empty.
     */
    public static final class UserNameWatcher implements TextWatcher {
        /* (non-Javadoc)
         * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
         */
        @Override
        public final void afterTextChanged(Editable text) {
            DownloadData.userName = text.toString();
        }
        /* (non-Javadoc)
         * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
         */
        @Override
        public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
        }
        /* (non-Javadoc)
         * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
         */
        @Override
        public final void onTextChanged(CharSequence text, int start, int before, int count) {
        }
    }

    /**
     * Same pattern as UserNameWatcher, but it writes DownloadData.userPassword.
     */
    public static final class PasswordWatcher implements TextWatcher {
        /* (non-Javadoc)
         * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
         */
        @Override
        public final void afterTextChanged(Editable text) {
            DownloadData.userPassword = text.toString();
        }

        /* (non-Javadoc)
         * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
         */
        @Override
        public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
        }

        /* (non-Javadoc)
         * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
         */
        @Override
        public final void onTextChanged(CharSequence text, int start, int before, int count) {
        }
    }

    public static final class SignInClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View view) {
            // A null or empty name or password makes the click do nothing, with no message to the
            // user.
            if (DownloadData.userPassword != null && DownloadData.userPassword.length() != 0
                && DownloadData.userName != null && DownloadData.userName.length() != 0) {
                ProcessClick.startTask(0);
            }
        }
    }
}
