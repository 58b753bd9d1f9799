/*
 * Drives the cloud dialog of MainActivity against the local HTTP server that StandInTest starts,
 * with an accounts file written into that server's data folder before each start. Each test logs
 * in through the dialog's two fields and its checkbox, then checks the status badge, the toasts
 * and the files that appear under files/<user>/ in the data folder. A login writes a test file and
 * names a session CSV that every later save appends to. After logout, the saved credentials are
 * still in the dialog. The QR test answers the scanner request through the activity-result path.
 */
package pl.garvorio.webflowmanual

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.google.zxing.client.android.Intents
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CloudTest : StandInTest() {
    private lateinit var activity: MainActivity

    @Before
    fun startUnlocked() {
        // Account list for the server; the password here is the one the login tests use, and any
        // other gives the 401 checked below.
        File(standIn.data, "accounts.properties").writeText("alice=app-pass-1\n")
        // StandInTest.clearSettings removes this property after each test, so it has to be set
        // again here before startApp.
        System.setProperty("app.cloudBaseUrl", standIn.baseUrl)
        // The license is stored before startApp so the activity starts unlocked; with no stored
        // key it opens the activation dialog instead.
        storeAcceptedLicense(RuntimeEnvironment.getApplication())
        activity = startApp()
    }

    private fun openCloud(): AlertDialog {
        clickMenu(activity, "HS CLOUD")
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun fields(dialog: AlertDialog) = viewsOf<EditText>(dialog.window!!.decorView).map { it.text.toString() }

    private fun login(user: String, token: String, remember: Boolean): AlertDialog {
        val dialog = openCloud()
        // In layout order, the first EditText is the user and the second is the app password.
        viewsOf<EditText>(dialog.window!!.decorView).let { it[0].setText(user); it[1].setText(token) }
        viewsOf<CheckBox>(dialog.window!!.decorView).single().isChecked = remember
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The test treats the positive button being enabled again as the end of the background
        // login.
        waitFor { dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled }
        return dialog
    }

    private fun badge() = activity.findViewById<View>(R.id.tvCloudStatusBadge).visibility

    @Test
    fun loginUploadsEachSavedRecordAndDisconnects() {
        login("alice", "app-pass-1", remember = true)
        assertEquals(View.VISIBLE, badge())
        // The login writes a test record whose file starts with a UTF-8 byte order mark.
        assertEquals("\uFEFFTEST;OK\n", File(standIn.data, "files/alice/_TEST_CLOUD.csv").readText())
        // The session file name is taken from the last toast, between the first '(' and the
        // trailing ')'.
        val sessionFile = ShadowToast.getTextOfLatestToast().substringAfter("(").removeSuffix(")")
        assertTrue(sessionFile, Regex("webFLOW_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d_MANUAL\\.csv").matches(sessionFile))

        activity.findViewById<EditText>(R.id.etPd).setText("4")
        activity.findViewById<EditText>(R.id.etPs).setText("5")
        activity.findViewById<EditText>(R.id.etComment).setText("a;b")
        activity.findViewById<Button>(R.id.btnSaveResult).performClick()
        activity.findViewById<Button>(R.id.btnSaveResult).performClick()
        val file = File(standIn.data, "files/alice/$sessionFile")
        // Two clicks give two lines; records reach the session file as they are saved, not at
        // logout, so the file is polled.
        waitFor { file.exists() && file.readLines().size == 2 }
        // The line holds hydrant 1, K 22, Pd 4.00, Q 0.73 and Ps 5.00, then empty address and
        // location, then the comment quoted because it contains ';'.
        file.readLines().forEach { assertTrue(it, it.endsWith(";Hydrant 1;22;4.00;0.73;5.00;;;\"a;b\"")) }

        // While logged in, the positive button logs out; the looper is idled so the badge update
        // runs.
        openCloud().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, badge())
        // Because remember was true, the reopened dialog still holds the user and the app
        // password.
        assertEquals(listOf("alice", "app-pass-1"), fields(openCloud()))
    }

    @Test
    fun wrongAppPasswordGivesTheServersMessage() {
        val dialog = login("alice", "wrong", remember = false)
        // The toast carries the HTTP status and the server's message text unchanged.
        assertEquals("cloud.example: 401 Nieprawidlowy login lub app password", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, badge())
        // A failed login leaves the dialog open for another try.
        assertTrue(dialog.isShowing)
    }

    @Test
    fun loginQrCodesFillUserAndAppPassword() {
        // Camera permission is granted first so the scan button starts the scanner activity
        // instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val dialog = openCloud()
        // Presses the scan button, answers the recorded request with the contents as the scanner
        // result, idles, and returns both field texts.
        fun scan(contents: String): List<String> {
            viewsOf<Button>(dialog.window!!.decorView).first { it.text == "Skanuj kod QR" }.performClick()
            val request = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, contents))
            shadowOf(Looper.getMainLooper()).idle()
            return fields(dialog)
        }
        // One payload with a leading byte order mark, a line break inside the user, HTML-escaped
        // ampersands and a percent-escaped space: the first two are stripped, the rest unescaped,
        // and the server part is ignored.
        assertEquals(listOf("alice", "tok 1"), scan("\uFEFFnc://login/user:ali\nce&amp;password:tok%201&amp;server:https://cloud.example"))
        assertEquals("Wczytano dane logowania z kodu QR", ShadowToast.getTextOfLatestToast())
        // User and password are also found in JSON, in query parameters under several names, in
        // path segments after login, and in a user|password pair behind a zero-width space.
        assertEquals(listOf("bob", "tok2"), scan("""{"username":"bob","appPassword":"tok2"}"""))
        assertEquals(listOf("carol", "tok3"), scan("https://cloud.example/login?user=carol&token=tok3"))
        assertEquals(listOf("dave", "tok4"), scan("nc://cloud.example/login/dave/tok4"))
        assertEquals(listOf("frank", "tok6"), scan("nc://login?login=frank&appPassword=tok6"))
        assertEquals(listOf("grace", "tok7"), scan("https://cloud.example/login?username=grace&pass=tok7"))
        assertEquals(listOf("eve", "tok5"), scan("\u200Beve|tok5"))
        // Contents in none of these forms only give an error toast.
        scan("hello")
        assertEquals("Nieprawidlowy kod QR do logowania", ShadowToast.getTextOfLatestToast())
    }
}
