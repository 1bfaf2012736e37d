package _4m.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LoginForm extends LinearLayout {

    /**
     * Last constructed form; a new instance replaces it.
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
        // Set during inflation, so it points at the most recently inflated form.
        current = this;
    }

}
