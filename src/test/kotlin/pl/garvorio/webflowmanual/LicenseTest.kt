/*
 * Runs the activation flow of MainActivity against the local server StandInTest starts, which
 * refuses the keys used here. The stored state lives in the manual_license_prefs
 * SharedPreferences, and the tests read its key, last_status and last_ok_at. The tests cover a
 * typed key that is refused, an empty key, removal of a stored key, and a failed check next to a
 * refusal for a key last accepted 30 hours earlier.
 */
package pl.garvorio.webflowmanual

import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LicenseTest : StandInTest() {
    /**
     * Set before each test so startApp checks keys against the local server; StandInTest clears it
     * afterwards.
     */
    @Before fun pointAtStandIn() { System.setProperty("app.cloudBaseUrl", standIn.baseUrl) }

    private fun activationDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun typedKeyIsRefusedAndTheAppStaysLocked() {
        val activity = startApp()
        // With no stored key the app opens the activation dialog at start, so the latest dialog is
        // that one.
        val dialog = activationDialog()
        viewsOf<EditText>(dialog.window!!.decorView).single().setText("ABCD-1234")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // The check runs off the main thread; waitFor idles the looper until the refusal is
        // stored.
        waitFor { licensePrefs(activity).getString("last_status", "") == "INVALID" }
        // A refused key is still saved.
        assertEquals("ABCD-1234", licensePrefs(activity).getString("key", ""))
        assertEquals("Licencja nieaktywna", activity.text(R.id.tvSn))
        assertEquals("Status: Klucz licencyjny jest niepoprawny. Aplikacja zablokowana.", activity.text(R.id.tvStatus))
        val summary = viewsOf<TextView>(dialog.window!!.decorView).map { it.text.toString() }.first { it.startsWith("Status:") }
        assertTrue(summary, summary.startsWith("Status: klucz niepoprawny\nKlucz: zapisany"))
        assertFalse(activity.findViewById<EditText>(R.id.etPd).isEnabled)
        // The dialog stays open after a refusal so that another key can be typed.
        assertTrue(dialog.isShowing)
    }

    @Test
    fun emptyKeyMarksTheFieldAndSendsNothing() {
        val activity = startApp()
        val dialog = activationDialog()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // An empty field only gets an error: the button stays enabled, no key is saved and the
        // status is unchanged.
        assertEquals("Podaj klucz licencyjny", viewsOf<EditText>(dialog.window!!.decorView).single().error)
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
        assertFalse(licensePrefs(activity).contains("key"))
        assertEquals("Status: Brak klucza licencyjnego. Otworz menu > Aktywacja.", activity.text(R.id.tvStatus))
    }

    @Test
    fun storedKeyIsRemovedByTheNeutralButton() {
        storeAcceptedLicense(RuntimeEnvironment.getApplication())
        val activity = startApp()
        assertEquals("Licencja aktywna", activity.text(R.id.tvSn))

        clickMenu(activity, "Aktywacja")
        // The neutral button removes the stored key and locks the screen at once.
        activationDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()

        assertFalse(licensePrefs(activity).contains("key"))
        assertEquals("Licencja nieaktywna", activity.text(R.id.tvSn))
        assertFalse(activity.findViewById<EditText>(R.id.etPd).isEnabled)
        assertEquals("Usunieto klucz licencyjny", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun failedCheckKeepsTheLastAcceptedTimeWhileARefusalBlocks() {
        // 30 hours back, which the app still treats as within offline grace after a network error.
        val lastOk = System.currentTimeMillis() - 30L * 60 * 60 * 1000
        storeAcceptedLicense(RuntimeEnvironment.getApplication(), lastOk)
        System.setProperty("app.cloudBaseUrl", "http://127.0.0.1:${closedPort()}")
        var activity = startApp()
        waitFor { licensePrefs(activity).getString("last_status", "") == "NETWORK_ERROR" }
        // A network error keeps last_ok_at and the enabled inputs, and the status names the
        // offline deadline.
        assertEquals(lastOk, licensePrefs(activity).getLong("last_ok_at", 0L))
        assertTrue(activity.findViewById<EditText>(R.id.etPd).isEnabled)
        assertTrue(activity.text(R.id.tvStatus).startsWith("Status: Brak internetu. Praca offline do "))

        System.setProperty("app.cloudBaseUrl", standIn.baseUrl)
        // Against the server the same key is refused: last_ok_at is still kept, but the app locks
        // and the toast shows the server's message.
        activity = startApp()
        waitFor { licensePrefs(activity).getString("last_status", "") == "INVALID" }
        assertEquals(lastOk, licensePrefs(activity).getLong("last_ok_at", 0L))
        assertFalse(activity.findViewById<EditText>(R.id.etPd).isEnabled)
        assertEquals("Klucz licencyjny jest niepoprawny. Key not found", ShadowToast.getTextOfLatestToast())
    }
}
