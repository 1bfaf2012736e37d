/*
 * A list row with a title, an optional subtitle and optional left and right icons. The constructor
 * inflates the layout and fills in only the parts it is given; setSubtitle changes the subtitle
 * afterwards.
 */
package belsalor.belsalor;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ListItemView extends LinearLayout {
    private TextView title;
    private TextView subtitle;

    /**
     * Pass null for no subtitle and -1 for no left or right image; those parts are then neither
     * filled in nor made visible.
     */
    public ListItemView(Context context, String title, String subtitle, int imageResourceLeft, int imageResourceRight) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.list_item, this, true);
        this.title = (TextView) findViewById(R.id.title);
        this.title.setText(title);
        // The subtitle field is bound only here, so it stays null when subtitle is null.
        if (subtitle != null) {
            this.subtitle = (TextView) findViewById(R.id.subtitle);
            this.setSubtitle(subtitle);
            this.subtitle.setVisibility(VISIBLE);
        }
        if (imageResourceLeft != (-1)) {
            final ImageView imageLeft = (ImageView) findViewById(R.id.image_left);
            imageLeft.setImageResource(imageResourceLeft);
            imageLeft.setVisibility(VISIBLE);
        }
        if (imageResourceRight != (-1)) {
            final ImageView imageRight = (ImageView) findViewById(R.id.image_right);
            imageRight.setImageResource(imageResourceRight);
            imageRight.setVisibility(VISIBLE);
        }
    }

    /**
     * Requires that the constructor got a non-null subtitle, because otherwise this.subtitle is
     * null.
     */
    public final void setSubtitle(String text) {
        this.subtitle.setText(text);
    }

}
