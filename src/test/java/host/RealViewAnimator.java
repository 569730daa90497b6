package host;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets Android's own ViewAnimator run. Robolectric's stock ShadowViewAnimator keeps the shown
 * child's index in a field of its own, while ViewSwitcher.getNextView reads Android's, so a
 * TextSwitcher's setText wrote into the line it then hid, unlike on a device. Set for every test in
 * robolectric.properties.
 */
@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
