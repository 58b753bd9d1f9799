package pl.garvorio.webflowmanual

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.edit
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** stubs/StandInServer.java, started as README says, on a free loopback port with its own data folder. */
class StandIn : AutoCloseable {
    val port = closedPort()
    val baseUrl = "http://127.0.0.1:$port"
    val data: File = Files.createTempDirectory("standin").toFile()
    private val process = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path, "stubs/StandInServer.java", "$port", data.path
    ).redirectErrorStream(true).redirectOutput(File(data, "server.log")).start()

    init {
        val end = System.currentTimeMillis() + 30_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(System.currentTimeMillis() < end) { "the stand-in did not start" }
            Thread.sleep(100)
        }
    }

    override fun close() {
        process.destroy()
    }
}

/** Tests against the stand-in: one for the test class; the server address settings are cleared after each test. */
abstract class StandInTest {
    companion object {
        lateinit var standIn: StandIn

        @BeforeClass @JvmStatic fun startStandIn() { standIn = StandIn() }

        @AfterClass @JvmStatic fun stopStandIn() = standIn.close()
    }

    @After
    fun clearSettings() {
        System.clearProperty("app.cloudBaseUrl")
        System.clearProperty("app.versionManifestUrl")
    }
}

/** Runs the main looper until the condition holds, while background threads finish their work. */
fun waitFor(timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

fun licensePrefs(context: Context) = context.getSharedPreferences("manual_license_prefs", Context.MODE_PRIVATE)

/** A device after activation: the stored snapshot of an accepted check at lastOkAt. */
fun storeAcceptedLicense(context: Context, lastOkAt: Long = System.currentTimeMillis()) {
    licensePrefs(context).edit {
        putString("key", "KEY-1234")
        putString("last_status", LicenseStatus.ACTIVE.name)
        putLong("last_ok_at", lastOkAt)
    }
}

fun startApp(): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    shadowOf(Looper.getMainLooper()).idle()
    return activity
}

/** The text that the main screen's view with that id shows. */
fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

/** Opens the burger menu and picks the item with that title. */
fun clickMenu(activity: MainActivity, title: String) {
    activity.findViewById<ImageButton>(R.id.btnBurgerMenu).performClick()
    shadowOf(Looper.getMainLooper()).idle()
    val list = shadowOf(activity.application).latestPopupWindow.contentView as ListView
    val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == title }
    list.performItemClick(null, position, 0)
    shadowOf(Looper.getMainLooper()).idle()
}

/** The views of that type under root, in layout order. */
inline fun <reified T : View> viewsOf(root: View): List<T> = allViews(root).filterIsInstance<T>()

fun allViews(root: View): List<View> =
    listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { allViews(group.getChildAt(it)) } } ?: emptyList())

fun closedPort() = ServerSocket(0).use { it.localPort }
