/*
 * Starts MainActivity under Robolectric and prints a text dump: the activity title, then a
 * depth-first walk of the window's views, then the same walk over the latest dialog if it is still
 * showing.
 */
package pl.garvorio.webflowmanual

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The start: runs the app in its host, Robolectric, and prints the main screen and any open dialog. */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val activity = startApp()
        println("== ${activity.title}")
        printViews(activity.window.decorView)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("== dialog")
            printViews(it.window!!.decorView)
        }
    }

    private fun printViews(view: View) {
        // A hidden view ends the walk at that branch, so its children are skipped even when they
        // are visible themselves.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && (view.text.isNotBlank() || !view.hint.isNullOrBlank())) {
            val name = if (view.id > 0) view.resources.getResourceEntryName(view.id) else view.javaClass.simpleName
            // Blank text falls back to the hint in square brackets, and a disabled view gets the
            // suffix " (off)".
            println("$name: ${view.text.ifBlank { "[" + view.hint + "]" }}${if (view.isEnabled) "" else " (off)"}")
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { printViews(view.getChildAt(it)) }
    }
}
