/*
 * Replaces the fragment in a container, using its class name as both the fragment tag and the
 * back-stack entry name.
 */
package events2

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

fun replaceFragment(
    container: Int,
    fraManager: FragmentManager,
    targetFragment: Fragment,
    addToBackStack: Boolean,
) {
    val tag = targetFragment::class.java.name

    fraManager.beginTransaction().apply {
        replace(container, targetFragment, tag)
        if (addToBackStack) {
            addToBackStack(tag)
        }
        commitAllowingStateLoss()
    }
}
