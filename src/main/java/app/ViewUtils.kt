/*
 * Small helpers that attach a no-argument click callback to a view and switch a view between shown
 * and gone.
 */
package app

import android.view.View

object ViewUtils {
    fun setOnClick(view: View, onClick: () -> Unit) {
        view.setOnClickListener { onClick() }
    }

    // Hidden views are GONE, so they take no room in the layout.
    fun setVisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
