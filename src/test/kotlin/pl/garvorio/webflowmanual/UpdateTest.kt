/*
 * Tests the update check behind the burger menu. The app reads a version manifest from the local
 * server and compares it with the installed version. It then reports that it is current, refuses a
 * non-https APK link, opens the install-sources settings, or enqueues the APK with DownloadManager
 * and opens the installer when that download completes. checkUpdate writes the manifest into the
 * server's data folder, confirms the dialog and waits for the expected toast.
 */
package pl.garvorio.webflowmanual

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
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
class UpdateTest : StandInTest() {
    private val apk = "https://updates.example/webFLOW_manual/webflow_manual.apk"
    private lateinit var activity: MainActivity
    /**
     * Getter, so it wraps the DownloadManager of the current test's activity.
     */
    private val downloads get() = shadowOf(activity.getSystemService(DownloadManager::class.java))

    @Before
    fun start() {
        System.setProperty("app.versionManifestUrl", "${standIn.baseUrl}/webFLOW_manual/version.json")
        // Install permission is granted by default; one test turns it off.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(true)
        activity = startApp()
    }

    private fun checkUpdate(versionJson: String, done: String) {
        File(standIn.data, "updates/webFLOW_manual").apply { mkdirs() }.resolve("version.json").writeText(versionJson)
        clickMenu(activity, "Aktualizacja")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == done }
    }

    @Test
    fun newerVersionIsDownloadedAndInstalledOnCompletion() {
        // The host numbers downloads from 0, a device from 1: an earlier download takes the 0
        activity.getSystemService(DownloadManager::class.java).enqueue(DownloadManager.Request(Uri.parse("https://example.org/a")))
        // versionCode 2 is above the installed code 1, so a download is enqueued; the nested
        // apk.url form is read.
        checkUpdate("""{"versionCode":2,"version":"0.2","apk":{"url":"$apk"}}""", "Pobieram aktualizacje...")
        // Two requests: the earlier one and the update, which got id 1.
        assertEquals(2, downloads.requestCount)
        val request = downloads.getRequest(1)
        assertEquals(apk, shadowOf(request).uri.toString())

        // Marking request 1 successful and broadcasting completion with its id starts ACTION_VIEW
        // with the APK mime type on a Uri that ends in the download id.
        shadowOf(request).status = DownloadManager.STATUS_SUCCESSFUL
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L))
        shadowOf(Looper.getMainLooper()).idle()
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("1", installer.data!!.lastPathSegment)
    }

    @Test
    fun equalVersionOrPlainHttpLinkDownloadsNothing() {
        // An equal versionCode means up to date, and an http link is refused; neither enqueues a
        // download.
        checkUpdate("""{"versionCode":1,"url":"$apk"}""", "Masz najnowsza wersje")
        checkUpdate("""{"versionCode":2,"url":"http://updates.example/a.apk"}""", "Link APK musi zaczynac sie od https://")
        assertEquals(0, downloads.requestCount)
    }

    @Test
    fun withoutInstallPermissionItsSettingsScreenOpens() {
        // Without permission to install, the settings screen for this package opens and nothing is
        // downloaded.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        checkUpdate("""{"versionCode":2,"url":"$apk"}""", "Zezwol na instalacje aplikacji z tego zrodla")
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:pl.garvorio.webflowmanual", settings.dataString)
        assertEquals(0, downloads.requestCount)
    }

    @Test
    fun withoutVersionCodeTheNamesDecideNumberByNumber() {
        // With versionCode -1 the version names decide, compared part by part as numbers, so 1.10
        // is newer than 1.9 although it sorts lower as text.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).apply {
            versionName = "1.9"
            longVersionCode = -1
        }
        checkUpdate("""{"version":"1.10","url":"$apk"}""", "Pobieram aktualizacje...")
        checkUpdate("""{"version":"1.9","url":"$apk"}""", "Masz najnowsza wersje")
    }

    @Test
    fun infoShowsTheMakerAndVersion() {
        clickMenu(activity, "Info o programie")
        // The info dialog's text begins with the maker and ends with the version name and code.
        val message = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text
        assertTrue(message.startsWith("Producent:\nFirma Przykladowa"))
        assertTrue(message.endsWith("Wersja: 0.1 (1)"))
    }
}
