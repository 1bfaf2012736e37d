/*
 * Part of the host: Robolectric's own shadows of TabActivity, TabHost and TabSpec hand out a detached TabHost
 * and fake its tabs. These empty shadows take their place (robolectric.properties names them), so the
 * real Android classes run and MainActivity's tabs are the ones of its layout, as on a device.
 */
package standin;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

public final class RealTabs {
    @Implements(TabActivity.class)
    public static class Activity extends ShadowActivityGroup {
    }

    /**
     * Empty, so the real TabHost code runs, unlike Robolectric's ShadowTabHost.
     */
    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
