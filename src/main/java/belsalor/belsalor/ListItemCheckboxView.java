/*
 * A list row that inflates a layout holding a label and a checkbox, sets both from the constructor
 * arguments, and forwards clicks on the whole row to the checkbox.
 */
package belsalor.belsalor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

public final class ListItemCheckboxView extends RelativeLayout {
    private TextView label;
    public CheckBox checkBox;

    /**
     * outputDefault is the checkbox's starting checked state; callers read or change it later
     * through the public checkBox field.
     */
    public ListItemCheckboxView(Context context, String message, boolean outputDefault) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.list_item_checkbox, this, true);
        checkBox = (CheckBox) findViewById(R.id.checkbox);
        checkBox.setChecked(outputDefault);
        label = (TextView) findViewById(R.id.label);
        label.setText(message);
        // Clicking anywhere on the row toggles the checkbox
        setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // performClick toggles the checkbox and runs any listener set on it, so a row
                // click acts like a direct tap.
                checkBox.performClick();
            }
        });
    }
}
