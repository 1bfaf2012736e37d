package _4m.app;

import android.text.Editable;
import android.text.TextWatcher;

public final class LoginForm$1 implements TextWatcher {
    /* (non-Javadoc)
     * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
     */
    @Override
    public final void afterTextChanged(Editable p1) {
        // Every edit overwrites the shared user name, so it always holds the field's current text.
        DownloadData.userName = p1.toString();
    }
    /* (non-Javadoc)
     * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
     */
    @Override
    public final void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {
    }
    /* (non-Javadoc)
     * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
     */
    @Override
    public final void onTextChanged(CharSequence p1, int p2, int p3, int p4) {
    }
}
