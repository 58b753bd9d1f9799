/*
 * Exercises the measurement screen of MainActivity, started with a stored accepted license. It
 * covers Q following the chosen hydrant and Pd, the pressure checks before a save, the results
 * dialog with its clear button, CSV export through the document picker, and the hydrant editor,
 * whose changes come back on the next startApp. Helpers find views by id and, where a change or
 * click posts work, idle the main looper so the next assertion sees its effects.
 */
package pl.garvorio.webflowmanual

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.io.FileOutputStream
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FlowTest {
    private lateinit var activity: MainActivity

    @Before
    fun startUnlocked() {
        // The license must be stored before startApp; otherwise the inputs start disabled behind
        // the activation dialog.
        storeAcceptedLicense(RuntimeEnvironment.getApplication())
        activity = startApp()
    }

    private fun type(id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    /**
     * The selection reaches the spinner listener through the main looper, so the looper is idled
     * before Q is read.
     */
    private fun pickHydrant(position: Int) {
        activity.findViewById<Spinner>(R.id.spHydrant).setSelection(position)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun save() = activity.findViewById<Button>(R.id.btnSaveResult).performClick()

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun press(dialog: AlertDialog, which: Int) {
        dialog.getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun title(dialog: AlertDialog) =
        dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    private fun rows(table: TableLayout) = (0 until table.childCount).map { index ->
        viewsOf<TextView>(table.getChildAt(index) as TableRow).map { it.text.toString() }
    }

    @Test
    fun qFollowsTheHydrantsKAndPd() {
        // The readings fit Q = K·√Pd / 60: hydrant 1 has K 22, so Pd 4 gives 22·2/60 ≈ 0.73, and
        // index 6 reads 10.00 at the same Pd.
        pickHydrant(6)
        type(R.id.etPd, "4")
        assertEquals("10.00", activity.text(R.id.tvQ))
        pickHydrant(0)
        assertEquals("0.73", activity.text(R.id.tvQ))
    }

    @Test
    fun saveChecksPressuresThenAddsARecordShownInTheResults() {
        // Pd is checked before Ps, and neither failure adds a record; a comma decimal such as 2,25
        // passes Pd as 2.25.
        type(R.id.etPd, "abc")
        save()
        assertEquals("Podaj poprawne Pd", ShadowToast.getTextOfLatestToast())
        type(R.id.etPd, "2,25")
        type(R.id.etPs, "-1")
        save()
        assertEquals("Podaj poprawne Ps", ShadowToast.getTextOfLatestToast())
        assertEquals("Zapisane wyniki: 0", activity.text(R.id.tvResultsInfo))

        // Index 7 is Hydrant 8 with K 424.3, so Pd 2.25 gives 424.3·1.5/60 ≈ 10.61.
        pickHydrant(7)
        type(R.id.etPs, "6")
        type(R.id.etAddress, "ul. Polna 1")
        type(R.id.etGps, "52.1, 21.2")
        type(R.id.etComment, "uwaga; \"test\"")
        save()
        assertEquals("Zapisane wyniki: 1", activity.text(R.id.tvResultsInfo))

        clickMenu(activity, "Wyniki")
        val dialog = latestDialog()
        val table = dialog.findViewById<TableLayout>(R.id.tableResults)!!
        assertEquals("Wyniki (1)", title(dialog))
        assertEquals(listOf("Data", "Nazwa hydrantu", "K", "Pd [bar]", "Q [l/s]", "Ps [bar]", "Adres", "Lokalizacja", "Komentarz"), rows(table)[0])
        // drop(1) skips the date column, which depends on the clock; the table shows the comment
        // raw, with its ';' and quotes.
        assertEquals(listOf("Hydrant 8", "424.3", "2.25", "10.61", "6.00", "ul. Polna 1", "52.1, 21.2", "uwaga; \"test\""), rows(table)[1].drop(1))

        // Clearing empties the list at once, with no confirmation, and updates both the dialog
        // title and the main screen counter; the table keeps its header plus one placeholder row.
        dialog.findViewById<Button>(R.id.btnDialogClear)!!.performClick()
        assertEquals(listOf(listOf("Brak zapisanych wynikow")), rows(table).drop(1))
        assertEquals("Wyniki (0)", title(dialog))
        assertEquals("Zapisane wyniki: 0", activity.text(R.id.tvResultsInfo))
    }

    @Test
    fun csvExportWritesBomHeaderAndQuotedRecords() {
        // With no records the export only shows a toast and starts no picker.
        clickMenu(activity, "Wyniki")
        latestDialog().findViewById<Button>(R.id.btnDialogExport)!!.performClick()
        assertEquals("Brak danych do eksportu", ShadowToast.getTextOfLatestToast())

        type(R.id.etPd, "1")
        type(R.id.etPs, "2")
        type(R.id.etComment, "a;b \"c\"")
        save()
        clickMenu(activity, "Wyniki")
        latestDialog().findViewById<Button>(R.id.btnDialogExport)!!.performClick()

        // The export starts ACTION_CREATE_DOCUMENT with a suggested name. The result hands back a
        // file Uri whose output stream is registered with the content resolver shadow, so the
        // app's write lands in the temp file.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        assertEquals("wyniki_pomiarow.csv", request.intent.getStringExtra(Intent.EXTRA_TITLE))
        val file = File.createTempFile("export", ".csv")
        val uri = Uri.fromFile(file)
        shadowOf(activity.contentResolver).registerOutputStream(uri, FileOutputStream(file))
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))

        // Every line ends in \n, so the split leaves one empty last element. The header starts
        // with a byte order mark. The comment is wrapped in quotes, with its inner quotes doubled,
        // because it contains ';' and '"'.
        val lines = file.readText(Charsets.UTF_8).split("\n")
        assertEquals("\uFEFFData;Nazwa hydrantu;K;Pd [bar];Q [l/s];Ps [bar];Adres;Lokalizacja;Komentarz", lines[0])
        // substringAfter(';') drops the date field.
        assertEquals("Hydrant 1;22;1.00;0.37;2.00;;;\"a;b \"\"c\"\"\"", lines[1].substringAfter(';'))
        assertEquals(listOf(""), lines.drop(2))
        assertEquals("Zapisano CSV", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun editorAddsAndEditsHydrantsThatComeBackOnTheNextStart() {
        clickMenu(activity, "Edycja hydrantow")
        // The editor's neutral button opens the add dialog; K accepts the comma decimal 12,5.
        press(latestDialog(), AlertDialog.BUTTON_NEUTRAL)
        var input = latestDialog()
        viewsOf<EditText>(input.window!!.decorView).let { it[0].setText("Nowy"); it[1].setText("12,5") }
        press(input, AlertDialog.BUTTON_POSITIVE)
        assertEquals("Zapisano hydrant", ShadowToast.getTextOfLatestToast())

        clickMenu(activity, "Edycja hydrantow")
        // Item 0 opens the edit dialog for the first hydrant, prefilled with its name and K.
        latestDialog().listView.performItemClick(null, 0, 0)
        shadowOf(Looper.getMainLooper()).idle()
        input = latestDialog()
        assertEquals("Edytuj hydrant", title(input))
        val fields = viewsOf<EditText>(input.window!!.decorView)
        assertEquals(listOf("Hydrant 1", "22"), fields.map { it.text.toString() })
        // A K of 0 is refused with a toast, and the hydrant keeps K 22.
        fields[1].setText("0")
        press(input, AlertDialog.BUTTON_POSITIVE)
        assertEquals("Podaj poprawna nazwe i K", ShadowToast.getTextOfLatestToast())

        clickMenu(activity, "Edycja hydrantow")
        latestDialog().listView.performItemClick(null, 1, 0)
        shadowOf(Looper.getMainLooper()).idle()
        viewsOf<EditText>(latestDialog().window!!.decorView)[1].setText("42.25")
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE)

        // A fresh activity reads the stored list. Labels show K with a comma and at most one
        // decimal, so 42.25 shows as 42,3. The added hydrant comes last, making 11 entries from
        // the 10 built-in ones.
        val spinner = startApp().findViewById<Spinner>(R.id.spHydrant)
        val labels = (0 until spinner.adapter.count).map { spinner.adapter.getItem(it).toString() }
        assertEquals(listOf("Hydrant 1 - K 22", "Hydrant 2 - K 42,3", "Hydrant 3 - K 45"), labels.take(3))
        assertEquals("Nowy - K 12,5", labels.last())
        assertEquals(11, labels.size)
    }
}
