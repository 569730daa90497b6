package host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets Android's own TabHost run. Robolectric's stock ShadowTabHost keeps tabs in a list of its own
 * and looks the TabWidget up through the Activity's window, so a tab host inflated in a fragment's
 * onCreateView (not attached yet) has no TabWidget there, unlike on a device. Set for every test in
 * robolectric.properties.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
    /** Its tab specs too: the stock shadow keeps their indicators and contents apart from the host. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
