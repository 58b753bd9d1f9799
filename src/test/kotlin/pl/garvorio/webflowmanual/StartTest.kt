/*
 * Checks a first start with nothing stored: the ten built-in hydrants, the license shown as
 * inactive, disabled inputs, a hidden cloud badge and the activation dialog showing.
 */
package pl.garvorio.webflowmanual

import android.view.View
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startsLockedWithActivationDialog() {
        val activity = startApp()

        val spinner = activity.findViewById<Spinner>(R.id.spHydrant)
        assertEquals(10, spinner.adapter.count)
        // The labels print K with a comma decimal.
        assertEquals("Hydrant 1 - K 22", spinner.adapter.getItem(0))
        assertEquals("Hydrant 10 - K 848,5", spinner.adapter.getItem(9))
        assertEquals("Licencja nieaktywna", activity.text(R.id.tvSn))
        assertFalse(activity.findViewById<View>(R.id.etPd).isEnabled)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvCloudStatusBadge).visibility)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
    }
}
