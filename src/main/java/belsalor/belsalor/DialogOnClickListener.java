/*
 * An abstract dialog click listener that is also Serializable; subclasses supply onClick.
 */
package belsalor.belsalor;

import android.content.DialogInterface;

import java.io.Serializable;

public abstract class DialogOnClickListener implements DialogInterface.OnClickListener, Serializable {
}
