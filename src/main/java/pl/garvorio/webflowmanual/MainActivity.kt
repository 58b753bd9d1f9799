/*
 * Runs a single-screen field tool that computes hydrant flow as Q = K × √Pd / 60 from the chosen
 * hydrant's K factor and a typed dynamic pressure, keeps each measurement in an in-memory list,
 * and exports that list to CSV or appends each new record to a remote cloud file. A stored license
 * snapshot is refreshed online through LicenseApiChecker and merged into preferences. Every
 * license path then ends in applyLicenseState, which enables or locks the measurement inputs, the
 * map controls and location tracking. Location fixes from LocationManager flow through
 * updateLocationUi into the GPS field, a Leaflet map inside a WebView and a throttled reverse
 * geocoder that fills the address. A popup menu opens the results table, hydrant editor, cloud
 * login (typed or scanned from a QR code), license activation and an updater that reads a version
 * manifest and installs an APK fetched by DownloadManager.
 */
package pl.garvorio.webflowmanual

import android.Manifest
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.content.edit

import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.concurrent.thread
import kotlin.math.max

import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * One selectable hydrant; the fields are var because the hydrant editor changes name and
     * kValue in place on the list entry, and the spinner label is rebuilt from them by
     * hydrantDisplay.
     */
    private data class HydrantOption(var name: String, var kValue: Double)

    /**
     * One saved measurement with every value already formatted as text, in the same column order
     * as csvHeaders, so the results table, the CSV export and buildCloudCsvLine can list the
     * fields without converting anything.
     */
    private data class MeasurementRecord(
        val date: String,
        val hydrantName: String,
        val k: String,
        val dynamicPressure: String,
        val q: String,
        val staticPressure: String,
        val address: String,
        val location: String,
        val comment: String
    )

    /**
     * A Leaflet tile source; tileUrl keeps Leaflet's {z}/{x}/{y} and {s} placeholders, and both
     * strings are placed inside single-quoted JavaScript literals by loadMapShell after escapeJs.
     */
    private data class MapStyle(
        val name: String,
        val tileUrl: String,
        val attribution: String
    )

    /**
     * Cloud login state held only in memory; active decides whether saveCurrentResult triggers an
     * upload, and path names the remote file that uploads append to.
     */
    private data class CloudSession(
        val user: String = "",
        val token: String = "",
        val active: Boolean = false,
        val path: String = ""
    )

    /**
     * Login pair produced by parseCloudQrPayload; it is only built when both parts are non-blank
     * after trimming.
     */
    private data class CloudCredentials(
        val user: String,
        val token: String
    )

    /**
     * Parsed version manifest; each field is null when the manifest lacks it, and apkUrl is null
     * rather than blank so callers test one case.
     */
    private data class UpdateManifest(
        val versionName: String?,
        val versionCode: Long?,
        val apkUrl: String?
    )

    /**
     * Outcome of one cloud POST; ok needs both a 2xx status and a body accepted by
     * cloudApiBodyIsOk, and status is -1 when the request failed before any HTTP status was read.
     */
    private data class CloudApiResult(
        val ok: Boolean,
        val status: Int,
        val body: String
    )

    /**
     * A JVM system property of this name replaces the built-in manifest address; without it the
     * default is used.
     */
    private val versionManifestUrl =
        System.getProperty("app.versionManifestUrl", "https://updates.example/webFLOW_manual/version.json")

    /**
     * Base address for both the upload endpoint and the license check, overridable the same way as
     * the manifest address.
     */
    private val cloudBaseUrl = System.getProperty("app.cloudBaseUrl", "https://cloud.example")
    /**
     * Fixed host text used in dialog titles and toasts; it is not derived from cloudBaseUrl.
     */
    private val cloudHostLabel = "cloud.example"
    /**
     * Built once from cloudBaseUrl when the activity is constructed, so a property override must
     * be set before that.
     */
    private val cloudUploadEndpoint = "$cloudBaseUrl/api_webFLOW_connect.php"
    /**
     * Remote file used when a session has a blank path; login always generates a timestamped path,
     * so this is the fallback.
     */
    private val cloudDefaultResultsPath = "webFLOW_manual_wyniki.csv"

    /**
     * Ten built-in hydrants used only when preferences hold no valid list; loadHydrants copies
     * them rather than sharing these objects.
     */
    private val defaultHydrants = listOf(
        HydrantOption("Hydrant 1", 22.0),
        HydrantOption("Hydrant 2", 42.0),
        HydrantOption("Hydrant 3", 45.0),
        HydrantOption("Hydrant 4", 64.0),
        HydrantOption("Hydrant 5", 85.0),
        HydrantOption("Hydrant 6", 106.0),
        HydrantOption("Hydrant 7", 300.0),
        HydrantOption("Hydrant 8", 424.3),
        HydrantOption("Hydrant 9", 636.4),
        HydrantOption("Hydrant 10", 848.5)
    )

    /**
     * Editable hydrant list persisted as JSON; its indices match spinner positions one to one,
     * which selectedHydrantOption and the editor rely on.
     */
    private val hydrants = mutableListOf<HydrantOption>()
    /**
     * Saved measurements exist only in this list, so they are lost when the activity instance is
     * destroyed unless exported or uploaded.
     */
    private val results = mutableListOf<MeasurementRecord>()

    /**
     * Tracks whether the map panel is shown; toggled by btnToggleMap in onCreate.
     */
    private var mapVisible = true
    private var isLocationTracking = false
    private var locationManager: LocationManager? = null
    /**
     * Starting map centre until the first location fix overwrites these two values in
     * updateLocationUi.
     */
    private var currentLat = 52.2297
    private var currentLon = 21.0122
    /**
     * Time of the last reverse-geocode request, compared against the 8-second throttle in
     * resolveAddressFromLocation.
     */
    private var lastGeocodeAt = 0L
    /**
     * Set while a reverse-geocode request is running so a second one is not started before the
     * first reports back.
     */
    private var geocoderBusy = false
    /**
     * Set by the WebView when the map page finishes loading and cleared when the style changes;
     * while false, position updates reload the whole page instead of calling JavaScript.
     */
    private var mapLoaded = false
    /**
     * CSV text handed from exportResultsCsv to the document-creation callback, which takes it and
     * resets the field to null.
     */
    private var pendingCsvText: String? = null
    /**
     * Id of the pending APK download; -1 means none, and the download receiver ignores every other
     * id.
     */
    private var updateDownloadId = -1L
    /**
     * Guards against registering or unregistering the download receiver twice across onStart and
     * onStop.
     */
    private var updateReceiverRegistered = false
    private var cloudSession = CloudSession()
    /**
     * Input fields of the open cloud login dialog that a QR scan result is written into; both are
     * null while no login dialog is open.
     */
    private var cloudQrUserTarget: EditText? = null
    private var cloudQrTokenTarget: EditText? = null

    /**
     * Nine column titles shared by the CSV export and the results table header; their count also
     * sets the span of the empty-table row.
     */
    private val csvHeaders = listOf(
        "Data",
        "Nazwa hydrantu",
        "K",
        "Pd [bar]",
        "Q [l/s]",
        "Ps [bar]",
        "Adres",
        "Lokalizacja",
        "Komentarz"
    )

    private lateinit var tvSn: TextView
    private lateinit var tvStatus: TextView
    private lateinit var tvCloudStatusBadge: TextView
    private lateinit var etPd: EditText
    private lateinit var tvQ: TextView
    private lateinit var tvResultsInfo: TextView
    private lateinit var btnSaveResult: Button
    private lateinit var btnToggleMap: Button
    private lateinit var btnBurgerMenu: ImageButton

    private lateinit var spHydrant: Spinner
    private lateinit var etPs: EditText
    private lateinit var etAddress: EditText
    private lateinit var etGps: EditText
    private lateinit var etComment: EditText

    private lateinit var mapContainer: LinearLayout
    private lateinit var tvMapStatus: TextView
    private lateinit var spMapStyle: Spinner
    private lateinit var webMap: WebView

    private lateinit var hydrantAdapter: ArrayAdapter<String>

    private val mapStyles = listOf(
        MapStyle(
            name = "OSM Standard",
            tileUrl = "https://tile.openstreetmap.org/{z}/{x}/{y}.png",
            attribution = "&copy; OpenStreetMap contributors"
        ),
        MapStyle(
            name = "OSM Humanitarian",
            tileUrl = "https://{s}.tile.openstreetmap.fr/hot/{z}/{x}/{y}.png",
            attribution = "&copy; OpenStreetMap contributors, Humanitarian OpenStreetMap Team"
        ),
        MapStyle(
            name = "OpenTopoMap",
            tileUrl = "https://{s}.tile.opentopomap.org/{z}/{x}/{y}.png",
            attribution = "Map data: &copy; OpenStreetMap contributors, SRTM | Style: &copy; OpenTopoMap (CC-BY-SA)"
        )
    )

    /**
     * Index into mapStyles chosen in the style spinner; loadMapShell clamps it again before use.
     */
    private var selectedMapStyleIndex = 0

    /**
     * Main-thread handler used to post the first activation prompt so it runs after onCreate has
     * finished.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Receives the document location chosen for the CSV export; the text to write must already be
     * in pendingCsvText when the launcher is started.
     */
    private val createCsvLauncher = registerForActivityResult(
        ActivityResultContracts.CreateDocument("text/csv")
    ) { uri ->
        val csv = pendingCsvText
        // Cleared before the null checks so a cancelled or failed export never leaves old text
        // behind for the next one.
        pendingCsvText = null
        // The uri is null when the user cancels the file picker; a missing text means the callback
        // fired without an export pending.
        if (uri == null || csv == null) {
            toast("Anulowano eksport CSV")
            return@registerForActivityResult
        }
        try {
            contentResolver.openOutputStream(uri)?.use { output ->
                OutputStreamWriter(output, Charsets.UTF_8).use { writer ->
                    // UTF-8 byte order mark so spreadsheet programs detect the encoding
                    writer.write("\uFEFF")
                    writer.write(csv)
                }
            }
            toast("Zapisano CSV")
        } catch (e: Exception) {
            toast("Blad zapisu CSV: ${e.message}")
        }
    }

    /**
     * Starts tracking as soon as fine location permission is granted; a denial only shows a toast.
     */
    private val locationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            startContinuousLocationTracking()
        } else {
            toast("Brak zgody na lokalizacje")
        }
    }

    /**
     * Camera permission result for the QR login scan; on grant the scanner opens right away.
     */
    private val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            launchQrScanner()
        } else {
            toast("Brak zgody na aparat")
        }
    }

    /**
     * Handles a finished QR scan by turning its text into a login pair and writing it into the
     * login dialog fields.
     */
    private val qrScanLauncher = registerForActivityResult(ScanContract()) { result ->
        val raw = result.contents?.trim().orEmpty()
        if (raw.isBlank()) {
            toast("Skanowanie anulowane")
            return@registerForActivityResult
        }

        val creds = parseCloudQrPayload(raw)
        if (creds == null) {
            toast("Nieprawidlowy kod QR do logowania")
            return@registerForActivityResult
        }

        // The targets are cleared when the login dialog closes, so a scan finishing afterwards
        // fills nothing but still shows the success toast.
        cloudQrUserTarget?.setText(creds.user)
        cloudQrTokenTarget?.setText(creds.token)
        toast("Wczytano dane logowania z kodu QR")
    }

    /**
     * Listens for DownloadManager completions and starts installation only for the download this
     * activity enqueued.
     */
    private val updateDownloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return
            val completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
            // A completion for any other download, or a missing id that falls back to -1, is
            // ignored.
            if (completedId != updateDownloadId || completedId <= 0L) return
            installDownloadedUpdate(completedId)
        }
    }

    /**
     * Lazy because the activity's context is not usable while field initializers run; the first
     * access happens in a lifecycle or click callback.
     */
    private val cloudPrefs by lazy {
        getSharedPreferences("hs_cloud_prefs", Context.MODE_PRIVATE)
    }

    private val licensePrefs by lazy {
        getSharedPreferences("manual_license_prefs", Context.MODE_PRIVATE)
    }

    /**
     * Built lazily on first use, with the license check endpoint derived from cloudBaseUrl.
     */
    private val licenseApiChecker by lazy {
        LicenseApiChecker("$cloudBaseUrl/webFLOW_TR/check_key.php")
    }

    /**
     * In-memory copy of the last loaded or merged license state; most license paths reload it from
     * preferences before deciding anything.
     */
    private var licenseSnapshot = LicenseSnapshot()
    /**
     * True while an online license check runs; refreshLicenseIfNeeded returns early during it, so
     * onStart and onResume do not start two checks.
     */
    private var licenseCheckInFlight = false
    private var activationDialog: AlertDialog? = null
    /**
     * Ensures the automatic first-run activation prompt appears at most once per activity
     * instance.
     */
    private var activationPromptShown = false
    /**
     * Start time of the last online check, used to throttle background rechecks to one per
     * LICENSE_RETRY_THROTTLE_MS.
     */
    private var lastLicenseRefreshStartedAtMs = 0L

    /**
     * One listener shared by the GPS and network providers, so a single removeUpdates call stops
     * both.
     */
    private val gpsTrackingListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            updateLocationUi(location)
        }
    }

    /**
     * Binds every view first, because the setup helpers and applyLicenseState below all write to
     * these lateinit fields.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        tvSn = findViewById(R.id.tvSn)
        tvStatus = findViewById(R.id.tvStatus)
        tvCloudStatusBadge = findViewById(R.id.tvCloudStatusBadge)
        etPd = findViewById(R.id.etPd)
        tvQ = findViewById(R.id.tvQ)
        tvResultsInfo = findViewById(R.id.tvResultsInfo)
        btnSaveResult = findViewById(R.id.btnSaveResult)
        btnToggleMap = findViewById(R.id.btnToggleMap)
        btnBurgerMenu = findViewById(R.id.btnBurgerMenu)

        spHydrant = findViewById(R.id.spHydrant)
        etPs = findViewById(R.id.etPs)
        etAddress = findViewById(R.id.etAddress)
        etGps = findViewById(R.id.etGps)
        etComment = findViewById(R.id.etComment)

        mapContainer = findViewById(R.id.mapContainer)
        tvMapStatus = findViewById(R.id.tvMapStatus)
        spMapStyle = findViewById(R.id.spMapStyle)
        webMap = findViewById(R.id.webMap)

        // Hydrants must be loaded before the spinner is set up, since its adapter is built from
        // the list at that moment.
        loadHydrants()
        setupHydrantSpinner()
        setupManualInputs()
        setupMap()
        updateResultsInfo()
        updateCloudBadge()

        btnSaveResult.setOnClickListener { saveCurrentResult() }

        btnBurgerMenu.setOnClickListener { anchor ->
            showBurgerMenu(anchor)
        }

        // Flips the map panel between visible and gone and swaps the button label to match the new
        // state.
        btnToggleMap.setOnClickListener {
            mapVisible = !mapVisible
            mapContainer.visibility = if (mapVisible) View.VISIBLE else View.GONE
            btnToggleMap.text = getString(if (mapVisible) R.string.ukryj_mape else R.string.pokaz_mape)
        }

        // License state is applied after setup so it can disable the inputs that setup just
        // configured; tracking only starts if the stored snapshot already unlocks the app.
        licenseSnapshot = loadStoredLicenseSnapshot()
        applyLicenseState(licenseSnapshot)
        if (licenseSnapshot.isUnlocked(System.currentTimeMillis(), LICENSE_OFFLINE_GRACE_MS)) {
            checkLocationPermissionAndStartTracking()
        }

        // Posted rather than shown inline so the dialog opens after onCreate returns and the
        // activity window exists.
        if (licenseSnapshot.key.isBlank()) {
            handler.post { maybeShowInitialActivationPrompt() }
        }
    }

    /**
     * Restarts location updates stopped in onPause, but only when unlocked and permission is
     * already held; no permission request is made from here.
     */
    override fun onResume() {
        super.onResume()
        if (licenseSnapshot.isUnlocked(System.currentTimeMillis(), LICENSE_OFFLINE_GRACE_MS) && hasLocationPermission()) {
            startContinuousLocationTracking()
        }
        // On a normal launch onStart has usually started a check already, so this call returns at
        // the in-flight guard.
        refreshLicenseIfNeeded(force = false)
    }

    /**
     * Registers the download receiver for the visible period and triggers the first license
     * refresh of each start.
     */
    override fun onStart() {
        super.onStart()
        registerUpdateReceiver()
        refreshLicenseIfNeeded(force = false)
    }

    /**
     * Pairs with onStart; a download that finishes while the activity is stopped is not seen by
     * this receiver.
     */
    override fun onStop() {
        super.onStop()
        unregisterUpdateReceiver()
    }

    /**
     * Location updates run only while the activity is in the foreground.
     */
    override fun onPause() {
        super.onPause()
        stopContinuousLocationTracking()
    }

    /**
     * Stops tracking again in case onPause did not, then releases the WebView.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopContinuousLocationTracking()
        webMap.destroy()
    }

    /**
     * Idempotent: the flag makes a second call before onStop a no-op.
     */
    private fun registerUpdateReceiver() {
        if (updateReceiverRegistered) return
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // The completion broadcast comes from the system download provider, so the receiver must be exported
        ContextCompat.registerReceiver(
            this,
            updateDownloadReceiver,
            filter,
            ContextCompat.RECEIVER_EXPORTED
        )
        updateReceiverRegistered = true
    }

    /**
     * Any exception from unregistering is swallowed, and the flag is reset either way so the next
     * onStart registers again.
     */
    private fun unregisterUpdateReceiver() {
        if (!updateReceiverRegistered) return
        try {
            unregisterReceiver(updateDownloadReceiver)
        } catch (_: Exception) {
        }
        updateReceiverRegistered = false
    }

    /**
     * Recomputes the displayed flow after every edit of the dynamic-pressure field.
     */
    private fun setupManualInputs() {
        etPd.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                recalcQ()
            }
        })
    }

    /**
     * Builds the hydrant spinner from the current list and recomputes the flow whenever the
     * selection changes.
     */
    private fun setupHydrantSpinner() {
        val labels = hydrants.map { hydrantDisplay(it) }
        hydrantAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, labels)
        spHydrant.adapter = hydrantAdapter
        spHydrant.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                recalcQ()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }

        // With an empty list there is nothing to select, and recalcQ then shows 0.00.
        if (hydrants.isNotEmpty()) {
            spHydrant.setSelection(0)
        }
        recalcQ()
    }

    /**
     * The default restoreIndex is read when the call is made, so by default the current selection
     * survives the adapter refill.
     */
    private fun refreshHydrantSpinner(restoreIndex: Int = spHydrant.selectedItemPosition) {
        hydrantAdapter.clear()
        hydrantAdapter.addAll(hydrants.map { hydrantDisplay(it) })
        hydrantAdapter.notifyDataSetChanged()

        if (hydrants.isNotEmpty()) {
            // Clamps a stale index into range; for example restoring 9 after the list shrank to 5
            // selects index 4.
            val target = restoreIndex.coerceIn(0, hydrants.lastIndex)
            spHydrant.setSelection(target)
        }
        recalcQ()
    }

    /**
     * Spinner and editor label, e.g. name "Hydrant 8" with K 424.3 gives "Hydrant 8 - K 424,3".
     */
    private fun hydrantDisplay(option: HydrantOption): String {
        return option.name + " - K " + formatK(option.kValue)
    }

    /**
     * Display form of K: whole values lose the decimals (22.0 gives "22"), others keep one decimal
     * with a comma separator (636.4 gives "636,4").
     */
    private fun formatK(value: Double): String {
        if (value % 1.0 == 0.0) {
            return String.format(Locale.US, "%.0f", value)
        }
        return String.format(Locale.US, "%.1f", value).replace('.', ',')
    }

    /**
     * Returns null only for an empty list; the position is clamped because the spinner reports -1
     * when nothing is selected.
     */
    private fun selectedHydrantOption(): HydrantOption? {
        if (hydrants.isEmpty()) return null
        val index = spHydrant.selectedItemPosition.coerceIn(0, hydrants.lastIndex)
        return hydrants[index]
    }

    /**
     * Rebuilds hydrants from the JSON array in preferences, keeping only entries with a non-blank
     * name and a finite positive k.
     */
    private fun loadHydrants() {
        hydrants.clear()
        val prefs = getSharedPreferences("flyservice_prefs", Context.MODE_PRIVATE)
        val raw = prefs.getString("hydrants_json", null)
        if (!raw.isNullOrBlank()) {
            // A parse error stops reading but keeps the entries read before it; defaults are used
            // only if none survived.
            try {
                val arr = JSONArray(raw)
                for (i in 0 until arr.length()) {
                    val item = arr.getJSONObject(i)
                    val name = item.optString("name", "").trim()
                    val k = item.optDouble("k", Double.NaN)
                    if (name.isNotBlank() && k.isFinite() && k > 0.0) {
                        hydrants.add(HydrantOption(name, k))
                    }
                }
            } catch (_: Exception) {
            }
        }

        // Writing the defaults back means later starts read them from preferences like any edited
        // list.
        if (hydrants.isEmpty()) {
            // New objects are created because the editor mutates list entries in place, which
            // would otherwise change defaultHydrants too.
            hydrants.addAll(defaultHydrants.map { HydrantOption(it.name, it.kValue) })
            saveHydrants()
        }
    }

    /**
     * Stores the whole hydrant list as a JSON array of {name, k} objects, replacing the previous
     * value.
     */
    private fun saveHydrants() {
        val arr = JSONArray()
        hydrants.forEach { hydrant ->
            val obj = JSONObject().apply {
                put("name", hydrant.name)
                put("k", hydrant.kValue)
            }
            arr.put(obj)
        }

        getSharedPreferences("flyservice_prefs", Context.MODE_PRIVATE)
            .edit {
                putString("hydrants_json", arr.toString())
            }
    }

    /**
     * Shows the main menu; the hydrant editor and cloud login open only when ensureLicenseUnlocked
     * passes, while results, update, info and activation are always reachable.
     */
    private fun showBurgerMenu(anchor: View) {
        val popup = PopupMenu(this, anchor)
        popup.menuInflater.inflate(R.menu.burger_menu, popup.menu)

        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.menu_results -> {
                    showResultsDialog()
                    true
                }

                R.id.menu_edit_hydrants -> {
                    if (ensureLicenseUnlocked()) {
                        showHydrantEditorDialog()
                    }
                    true
                }

                R.id.menu_update -> {
                    showUpdateDialog()
                    true
                }

                R.id.menu_hs_cloud -> {
                    if (ensureLicenseUnlocked()) {
                        showHsCloudDialog()
                    }
                    true
                }

                R.id.menu_info -> {
                    showInfoDialog()
                    true
                }

                R.id.menu_activation -> {
                    showActivationDialog()
                    true
                }

                else -> false
            }
        }

        popup.show()
    }

    /**
     * Shows all saved records in a table with export and clear buttons; the title count is fixed
     * when the dialog is built.
     */
    private fun showResultsDialog() {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_results, null)
        val table = dialogView.findViewById<TableLayout>(R.id.tableResults)
        val btnExport = dialogView.findViewById<Button>(R.id.btnDialogExport)
        val btnClear = dialogView.findViewById<Button>(R.id.btnDialogClear)

        val dialog = AlertDialog.Builder(this)
            .setTitle("Wyniki (" + results.size + ")")
            .setView(dialogView)
            .setPositiveButton("Zamknij", null)
            .create()

        renderResultsTable(table)

        btnExport.setOnClickListener {
            exportResultsCsv()
        }

        // Clears only the in-memory list, then redraws the table, the counter and the title to
        // match the empty state.
        btnClear.setOnClickListener {
            results.clear()
            updateResultsInfo()
            renderResultsTable(table)
            dialog.setTitle("Wyniki (0)")
            toast("Wyczyszczono wyniki")
        }

        dialog.show()
    }

    /**
     * Redraws the table from scratch each time: a header row, then one row per record in saved
     * order, or a single spanning notice when empty.
     */
    private fun renderResultsTable(table: TableLayout) {
        table.removeAllViews()
        addTableRow(table, csvHeaders, isHeader = true)

        if (results.isEmpty()) {
            addTableRow(table, listOf("Brak zapisanych wynikow"), isHeader = false, spanAll = true)
            return
        }

        results.forEach { record ->
            addTableRow(
                table,
                listOf(
                    record.date,
                    record.hydrantName,
                    record.k,
                    record.dynamicPressure,
                    record.q,
                    record.staticPressure,
                    record.address,
                    record.location,
                    record.comment
                ),
                isHeader = false,
                spanAll = false
            )
        }
    }

    /**
     * Adds one row; with spanAll only the first text is used and its single cell stretches across
     * all header columns.
     */
    private fun addTableRow(
        table: TableLayout,
        cells: List<String>,
        isHeader: Boolean,
        spanAll: Boolean = false
    ) {
        val row = TableRow(this)

        if (spanAll) {
            val cell = buildTableCell(cells.firstOrNull().orEmpty(), isHeader = false)
            val params = TableRow.LayoutParams()
            // Spanning csvHeaders.size columns makes the notice as wide as the nine-column header.
            params.span = csvHeaders.size
            cell.layoutParams = params
            row.addView(cell)
            table.addView(row)
            return
        }

        cells.forEach { text ->
            row.addView(buildTableCell(text, isHeader))
        }
        table.addView(row)
    }

    /**
     * Creates one bordered cell; headers are bold and one point larger than data cells.
     */
    private fun buildTableCell(cellText: String, isHeader: Boolean): TextView {
        return TextView(this).apply {
            text = cellText
            textSize = if (isHeader) 12f else 11f
            setPadding(12, 10, 12, 10)
            setBackgroundResource(R.drawable.bg_table_cell)
            setTextColor(ContextCompat.getColor(context, R.color.text_primary))

            if (isHeader) {
                setTypeface(typeface, Typeface.BOLD)
            }
        }
    }

    /**
     * Builds the about text, appending "name (code)" from the installed package, or "-" when the
     * package information cannot be read.
     */
    private fun showInfoDialog() {
        val versionName = try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            val name = packageInfo.versionName ?: "-"
            val code = packageInfo.longVersionCode
            "$name ($code)"
        } catch (_: Exception) {
            "-"
        }

        val message = buildString {
            appendLine("Producent:")
            appendLine("Firma Przykladowa")
            appendLine()
            appendLine("ul. Testowa 1")
            appendLine("00-000 Miasto")
            appendLine("tel. 000 000 000")
            appendLine("NIP: PL000 000 00 00")
            appendLine()
            appendLine("kontakt@firma.example")
            appendLine()
            append("Wersja: $versionName")
        }

        AlertDialog.Builder(this)
            .setTitle("Info o programie")
            .setMessage(message)
            .setPositiveButton("Zamknij", null)
            .show()
    }

    /**
     * Opens the license key dialog; forcePrompt only changes the negative button label for the
     * first-run prompt.
     */
    private fun showActivationDialog(forcePrompt: Boolean = false) {
        // Only one activation dialog exists at a time; a second request while one is showing is
        // ignored.
        if (activationDialog?.isShowing == true) return

        // Reads the stored snapshot rather than the in-memory one, so the summary shows what is
        // actually saved.
        val snapshot = loadStoredLicenseSnapshot()
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(36, 24, 36, 0)
        }

        val summary = TextView(this).apply {
            text = buildActivationSummary(snapshot)
        }
        val keyInput = EditText(this).apply {
            hint = "Klucz licencyjny"
            inputType = InputType.TYPE_CLASS_TEXT
            setText(snapshot.key)
            setSelection(text?.length ?: 0)
        }
        val info = TextView(this).apply {
            text = "Klucz jest sprawdzany online."
            setPadding(0, 12, 0, 0)
        }
        content.addView(summary)
        content.addView(keyInput)
        content.addView(info)

        // Buttons get null listeners here and real ones in the show listener, so a click can
        // validate or wait for the server without the dialog closing itself.
        val builder = AlertDialog.Builder(this)
            .setTitle("Aktywacja licencji")
            .setView(content)
            .setPositiveButton("Sprawdz klucz", null)
            .setNegativeButton(if (forcePrompt) "Pozniej" else "Anuluj", null)

        // The remove-key button exists only when a key is stored, which is why the neutral button
        // is handled as nullable below.
        if (snapshot.key.isNotBlank()) {
            builder.setNeutralButton("Usun klucz", null)
        }

        val dialog = builder.create()
        activationDialog = dialog
        // Clears the reference only if it still points to this dialog, so a newer dialog's
        // reference is not lost.
        dialog.setOnDismissListener {
            if (activationDialog === dialog) {
                activationDialog = null
            }
        }

        dialog.setOnShowListener {
            val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            val neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL)

            positiveButton.setOnClickListener {
                val key = keyInput.text?.toString().orEmpty().trim()
                if (key.isBlank()) {
                    keyInput.error = "Podaj klucz licencyjny"
                    return@setOnClickListener
                }

                // Reuses the stored snapshot when the same key is entered again, keeping its last
                // successful check time, and starts fresh for a different key.
                startLicenseVerification(
                    key = key,
                    baseSnapshot = verificationBaseSnapshot(key),
                    positiveButton = positiveButton,
                    neutralButton = neutralButton,
                    keyInput = keyInput,
                    summaryView = summary,
                    closeDialogOnSuccess = dialog,
                    showToastOnSuccess = true,
                    showFailureToast = false
                )
            }

            // Removes the stored license, which locks the app at once through applyLicenseState,
            // and leaves the dialog open for a new key.
            neutralButton?.setOnClickListener {
                clearStoredLicense()
                keyInput.setText("")
                summary.text = buildActivationSummary(licenseSnapshot)
                toast("Usunieto klucz licencyjny")
                keyInput.requestFocus()
            }
        }

        dialog.show()
    }

    /**
     * Shows the forced activation prompt once, and never while the activity is finishing or
     * destroyed after the posted call.
     */
    private fun maybeShowInitialActivationPrompt() {
        if (activationPromptShown || isFinishing || isDestroyed) return
        activationPromptShown = true
        showActivationDialog(forcePrompt = true)
    }

    /**
     * The key comparison ignores case and surrounding spaces, e.g. a stored "ABC-1" matches a
     * typed " abc-1 " and keeps its snapshot.
     */
    private fun verificationBaseSnapshot(key: String): LicenseSnapshot {
        val trimmedKey = key.trim()
        val current = loadStoredLicenseSnapshot()
        return if (current.key.equals(trimmedKey, ignoreCase = true)) {
            current
        } else {
            LicenseSnapshot(trimmedKey)
        }
    }

    /**
     * Background license refresh: reloads and applies the stored state, then verifies online only
     * when forced or when the snapshot says the recheck interval has passed.
     */
    private fun refreshLicenseIfNeeded(force: Boolean) {
        if (licenseCheckInFlight) return

        val snapshot = loadStoredLicenseSnapshot()
        licenseSnapshot = snapshot
        applyLicenseState(snapshot)

        val key = snapshot.key.trim()
        if (key.isBlank()) return

        val now = System.currentTimeMillis()
        val shouldRefresh = force || snapshot.needsOnlineRefresh(now, LICENSE_REVERIFY_INTERVAL_MS)
        if (!shouldRefresh) return
        // Non-forced retries are throttled, e.g. a check started at 10:00 blocks another automatic
        // one until 10:05.
        if (!force && now - lastLicenseRefreshStartedAtMs < LICENSE_RETRY_THROTTLE_MS) return

        startLicenseVerification(key = key, baseSnapshot = snapshot)
    }

    /**
     * Runs one online key check, disabling any passed dialog controls meanwhile, then merges,
     * saves and applies the result and reports it.
     */
    private fun startLicenseVerification(
        key: String,
        baseSnapshot: LicenseSnapshot,
        positiveButton: Button? = null,
        neutralButton: Button? = null,
        keyInput: EditText? = null,
        summaryView: TextView? = null,
        closeDialogOnSuccess: AlertDialog? = null,
        showToastOnSuccess: Boolean = false,
        showFailureToast: Boolean = false
    ) {
        val trimmedKey = key.trim()
        if (trimmedKey.isBlank()) return

        // Whether the app was unlocked before the check; later it decides if a newly locked state
        // deserves a toast.
        val shouldLockMap = baseSnapshot.isUnlocked(System.currentTimeMillis(), LICENSE_OFFLINE_GRACE_MS)
        // The flag and start time are set before the request so overlapping refresh calls return
        // at the in-flight guard.
        licenseCheckInFlight = true
        lastLicenseRefreshStartedAtMs = System.currentTimeMillis()
        positiveButton?.isEnabled = false
        neutralButton?.isEnabled = false
        keyInput?.isEnabled = false
        updateStatus("Sprawdzam klucz licencyjny...")

        // The result is handled through runOnUiThread because it updates views and dialog
        // controls.
        licenseApiChecker.verifyAsync(trimmedKey) { result ->
            runOnUiThread {
                licenseCheckInFlight = false
                positiveButton?.isEnabled = true
                neutralButton?.isEnabled = true
                keyInput?.isEnabled = true

                // The merged snapshot is persisted before being applied, so later reloads from
                // preferences see the same state.
                val merged = mergeLicenseSnapshot(baseSnapshot, trimmedKey, result)
                persistLicenseSnapshot(merged)
                applyLicenseState(merged)
                summaryView?.text = buildActivationSummary(merged)

                val isUnlocked = merged.isUnlocked(System.currentTimeMillis(), LICENSE_OFFLINE_GRACE_MS)
                // On an active key the dialog closes and location tracking starts if the merged
                // snapshot unlocks the app.
                if (result.isActive) {
                    if (showToastOnSuccess) {
                        toast("Licencja aktywna")
                    }
                    if (isUnlocked) {
                        checkLocationPermissionAndStartTracking()
                    }
                    closeDialogOnSuccess?.dismiss()
                } else if (showFailureToast || (shouldLockMap && !isUnlocked && result.status != LicenseStatus.NETWORK_ERROR)) {
                    toast(result.message)
                }
            }
        }
    }

    /**
     * Combines a server answer with the earlier snapshot; since the when lists LicenseStatus
     * values with no else branch, adding a status breaks compilation here until it is handled.
     */
    private fun mergeLicenseSnapshot(
        baseSnapshot: LicenseSnapshot,
        key: String,
        result: LicenseApiChecker.Result
    ): LicenseSnapshot {
        val now = System.currentTimeMillis()
        return when (result.status) {
            // Only an active answer stamps the current time as the last successful check, which
            // restarts the offline grace window.
            LicenseStatus.ACTIVE -> LicenseSnapshot(
                key = key,
                lastStatus = LicenseStatus.ACTIVE,
                expires = result.expires,
                daysLeft = result.daysLeft,
                lastSuccessfulVerificationAtMs = now
            )

            // Refusals take the server's expiry data but keep the old success time, so the
            // snapshot records when the key last passed.
            LicenseStatus.INVALID,
            LicenseStatus.INACTIVE,
            LicenseStatus.EXPIRED -> LicenseSnapshot(
                key = key,
                lastStatus = result.status,
                expires = result.expires,
                daysLeft = result.daysLeft,
                lastSuccessfulVerificationAtMs = baseSnapshot.lastSuccessfulVerificationAtMs
            )

            // Keep the last known license data while the server is unreachable
            LicenseStatus.NETWORK_ERROR -> LicenseSnapshot(
                key = key,
                lastStatus = LicenseStatus.NETWORK_ERROR,
                expires = baseSnapshot.expires,
                daysLeft = baseSnapshot.daysLeft,
                lastSuccessfulVerificationAtMs = baseSnapshot.lastSuccessfulVerificationAtMs
            )

            // A missing-key answer resets to an empty snapshot, which persistLicenseSnapshot turns
            // into removal of every stored field.
            LicenseStatus.MISSING_KEY -> LicenseSnapshot()
        }
    }

    /**
     * Rebuilds the snapshot from license preferences; a blank stored key yields the empty default
     * regardless of the other fields.
     */
    private fun loadStoredLicenseSnapshot(): LicenseSnapshot {
        val key = licensePrefs.getString("key", "").orEmpty().trim()
        if (key.isBlank()) return LicenseSnapshot()

        val rawStatus = licensePrefs.getString("last_status", LicenseStatus.MISSING_KEY.name).orEmpty()
        val lastStatus = try {
            LicenseStatus.valueOf(rawStatus)
        } catch (_: Exception) {
            LicenseStatus.NETWORK_ERROR
        }
        val expires = licensePrefs.getString("expires", "").orEmpty()
        // Int.MIN_VALUE marks a missing number of days and is mapped to null, matching persist,
        // which removes the entry when daysLeft is null.
        val daysLeft = if (licensePrefs.contains("days_left")) {
            licensePrefs.getInt("days_left", Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE }
        } else {
            null
        }
        val lastVerifiedAt = licensePrefs.getLong("last_ok_at", 0L)
        return LicenseSnapshot(
            key = key,
            lastStatus = lastStatus,
            expires = expires,
            daysLeft = daysLeft,
            lastSuccessfulVerificationAtMs = lastVerifiedAt
        )
    }

    /**
     * Writes a snapshot to preferences, or removes all license keys when its key is blank, and
     * makes it the in-memory snapshot.
     */
    private fun persistLicenseSnapshot(snapshot: LicenseSnapshot) {
        licensePrefs.edit {
            if (snapshot.key.isBlank()) {
                remove("key")
                remove("last_status")
                remove("expires")
                remove("days_left")
                remove("last_ok_at")
            } else {
                putString("key", snapshot.key)
                putString("last_status", snapshot.lastStatus.name)
                putString("expires", snapshot.expires)
                snapshot.daysLeft?.let { putInt("days_left", it) } ?: remove("days_left")
                putLong("last_ok_at", snapshot.lastSuccessfulVerificationAtMs)
            }
        }
        licenseSnapshot = snapshot
    }

    /**
     * Saves an empty snapshot and applies it, locking the inputs and stopping location tracking.
     */
    private fun clearStoredLicense() {
        persistLicenseSnapshot(LicenseSnapshot())
        applyLicenseState(licenseSnapshot)
    }

    /**
     * Single place that turns a snapshot into UI state: short license label, enabled inputs, map
     * controls and the status line.
     */
    private fun applyLicenseState(snapshot: LicenseSnapshot) {
        licenseSnapshot = snapshot
        val now = System.currentTimeMillis()
        val unlocked = snapshot.isUnlocked(now, LICENSE_OFFLINE_GRACE_MS)

        tvSn.text = getString(if (unlocked) R.string.license_active_short else R.string.license_inactive_short)

        etPd.isEnabled = unlocked
        etPs.isEnabled = unlocked
        spHydrant.isEnabled = unlocked
        etAddress.isEnabled = unlocked
        etGps.isEnabled = unlocked
        etComment.isEnabled = unlocked
        btnSaveResult.isEnabled = unlocked

        btnToggleMap.isEnabled = unlocked
        spMapStyle.isEnabled = unlocked
        // The locked map stays visible but dimmed to 65% opacity.
        mapContainer.alpha = if (unlocked) 1f else 0.65f

        // Locking also stops location updates so a locked app does not keep tracking.
        if (!unlocked) {
            stopContinuousLocationTracking()
        }

        tvStatus.text = getString(R.string.status_format, buildLicenseStatusMessage(snapshot, now))
    }

    /**
     * Picks the status-line text from the snapshot; an active key no longer inside its unlock
     * window asks for a new online check.
     */
    private fun buildLicenseStatusMessage(snapshot: LicenseSnapshot, now: Long): String {
        if (snapshot.key.isBlank()) {
            return "Brak klucza licencyjnego. Otworz menu > Aktywacja."
        }

        return when (snapshot.lastStatus) {
            LicenseStatus.ACTIVE -> {
                if (!snapshot.isUnlocked(now, LICENSE_OFFLINE_GRACE_MS)) {
                    "Wymagana ponowna weryfikacja licencji online."
                } else {
                    when {
                        snapshot.expires.isNotBlank() && snapshot.daysLeft != null ->
                            "Licencja aktywna do " + snapshot.expires + " (" + snapshot.daysLeft + " dni)."

                        snapshot.expires.isNotBlank() ->
                            "Licencja aktywna do " + snapshot.expires + "."

                        else -> "Licencja aktywna."
                    }
                }
            }

            // During a network error the message shows the end of the offline window while it
            // lasts, e.g. a last success at 09:00 on day 1 allows offline work until 09:00 on day
            // 4.
            LicenseStatus.NETWORK_ERROR ->
                if (snapshot.hasOfflineGrace(now, LICENSE_OFFLINE_GRACE_MS)) {
                    "Brak internetu. Praca offline do ${formatDateTime(snapshot.offlineGraceDeadlineAtMs(LICENSE_OFFLINE_GRACE_MS))}."
                } else {
                    "Brak internetu i minelo okno pracy offline."
                }

            LicenseStatus.INVALID -> "Klucz licencyjny jest niepoprawny. Aplikacja zablokowana."
            LicenseStatus.INACTIVE -> "Klucz licencyjny jest nieaktywny. Aplikacja zablokowana."
            LicenseStatus.EXPIRED -> "Klucz licencyjny wygasl. Aplikacja zablokowana."
            LicenseStatus.MISSING_KEY -> "Brak klucza licencyjnego."
        }
    }

    /**
     * Multi-line summary shown in the activation dialog; the key itself is never printed, only
     * whether one is saved.
     */
    private fun buildActivationSummary(snapshot: LicenseSnapshot): String {
        val now = System.currentTimeMillis()
        val unlocked = snapshot.isUnlocked(now, LICENSE_OFFLINE_GRACE_MS)

        // Order matters: an unlocked snapshot whose last status is a network error reads as active
        // offline before the plain active case is reached.
        val statusLine = when {
            snapshot.key.isBlank() -> "Status: brak klucza"
            unlocked && snapshot.lastStatus == LicenseStatus.NETWORK_ERROR -> "Status: aktywna offline"
            unlocked -> "Status: aktywna"
            snapshot.lastStatus == LicenseStatus.INACTIVE -> "Status: klucz nieaktywny"
            snapshot.lastStatus == LicenseStatus.EXPIRED -> "Status: licencja wygasla"
            snapshot.lastStatus == LicenseStatus.INVALID -> "Status: klucz niepoprawny"
            snapshot.lastStatus == LicenseStatus.NETWORK_ERROR -> "Status: brak polaczenia z serwerem"
            else -> "Status: oczekuje na weryfikacje"
        }

        return buildString {
            append(statusLine)
            append("\nKlucz: ").append(if (snapshot.key.isBlank()) "brak" else "zapisany")
            if (snapshot.expires.isNotBlank()) {
                append("\nExpires: ").append(snapshot.expires)
            }
            snapshot.daysLeft?.let {
                append("\nDays left: ").append(it)
            }
            // Last check time and offline deadline appear only after at least one successful
            // online check.
            if (snapshot.lastSuccessfulVerificationAtMs > 0L) {
                append("\nOstatnia weryfikacja: ").append(formatDateTime(snapshot.lastSuccessfulVerificationAtMs))
                append("\nPraca offline do: ").append(formatDateTime(snapshot.offlineGraceDeadlineAtMs(LICENSE_OFFLINE_GRACE_MS)))
            }
        }
    }

    /**
     * Short locale date-time text, or "-" for zero and negative timestamps.
     */
    private fun formatDateTime(timestampMs: Long): String {
        if (timestampMs <= 0L) return "-"
        val formatter = DateFormat.getDateTimeInstance(
            DateFormat.SHORT,
            DateFormat.SHORT,
            Locale.getDefault()
        )
        return formatter.format(Date(timestampMs))
    }

    /**
     * Reloads and re-applies the stored license before answering, so a window that expired since
     * the last check locks the inputs here too.
     */
    private fun ensureLicenseUnlocked(showMessage: Boolean = true): Boolean {
        val snapshot = loadStoredLicenseSnapshot()
        licenseSnapshot = snapshot
        applyLicenseState(snapshot)
        val unlocked = snapshot.isUnlocked(System.currentTimeMillis(), LICENSE_OFFLINE_GRACE_MS)
        if (!unlocked && showMessage) {
            toast("Aplikacja jest zablokowana. Otworz menu > Aktywacja.")
        }
        return unlocked
    }

    /**
     * Asks for confirmation before the manifest is fetched.
     */
    private fun showUpdateDialog() {
        AlertDialog.Builder(this)
            .setTitle("Aktualizacja")
            .setMessage("Sprawdzic dostepnosc nowej wersji i pobrac aktualizacje?")
            .setPositiveButton("Sprawdz") { _, _ ->
                checkAndUpdateFromManifest()
            }
            .setNegativeButton("Anuluj", null)
            .show()
    }

    /**
     * Shows either the active session with a disconnect button, or a login form whose credentials
     * are tested by a real upload before the session starts.
     */
    private fun showHsCloudDialog() {
        if (cloudSession.active) {
            AlertDialog.Builder(this)
                .setTitle("HS CLOUD ($cloudHostLabel)")
                .setMessage(
                    "Polaczono jako: ${cloudSession.user}\n" +
                        "Plik: ${cloudSession.path.ifBlank { cloudDefaultResultsPath }}"
                )
                .setPositiveButton("Rozlacz") { _, _ ->
                    cloudSession = CloudSession()
                    updateCloudBadge()
                    toast("Rozlaczono z $cloudHostLabel")
                }
                .setNegativeButton("Zamknij", null)
                .show()
            return
        }

        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(36, 24, 36, 0)
        }

        val inputUser = EditText(this).apply {
            hint = "Login"
            inputType = InputType.TYPE_CLASS_TEXT
        }
        val inputToken = EditText(this).apply {
            hint = "App password (token)"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val cbRemember = CheckBox(this).apply {
            text = "Zapamietaj dane"
        }
        val btnScanLogin = Button(this).apply {
            text = "Skanuj kod QR"
        }
        val hint = TextView(this).apply {
            text = "Logowanie przez login + app password do $cloudHostLabel."
            setPadding(0, 12, 0, 0)
        }

        // Saved credentials fill the form only when the remember flag was stored and both values
        // are non-blank.
        val savedUser = cloudPrefs.getString("cloud_user", "").orEmpty()
        val savedToken = cloudPrefs.getString("cloud_token", "").orEmpty()
        val remember = cloudPrefs.getBoolean("cloud_remember", false)
        if (remember && savedUser.isNotBlank() && savedToken.isNotBlank()) {
            inputUser.setText(savedUser)
            inputToken.setText(savedToken)
            cbRemember.isChecked = true
        }

        form.addView(inputUser)
        form.addView(inputToken)
        form.addView(cbRemember)
        form.addView(btnScanLogin)
        form.addView(hint)

        val dialog = AlertDialog.Builder(this)
            .setTitle("HS CLOUD ($cloudHostLabel)")
            .setView(form)
            .setPositiveButton("Polacz", null)
            .setNegativeButton("Anuluj", null)
            .create()

        // Points the QR callback at this dialog's fields before scanning, asking for camera
        // permission first when it is missing.
        btnScanLogin.setOnClickListener {
            cloudQrUserTarget = inputUser
            cloudQrTokenTarget = inputToken
            val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
            if (granted) {
                launchQrScanner()
            } else {
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
        }

        dialog.setOnShowListener {
            val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            // Replaces the default handler so the dialog stays open during the network test and
            // after a failed login.
            positiveButton.setOnClickListener {
                val user = inputUser.text?.toString().orEmpty().trim()
                val token = inputToken.text?.toString().orEmpty().trim()
                if (user.isBlank() || token.isBlank()) {
                    toast("Uzupelnij login i app password")
                    return@setOnClickListener
                }

                // The button stays disabled until the test upload returns, preventing parallel
                // login attempts.
                positiveButton.isEnabled = false
                toast("Sprawdzam logowanie w $cloudHostLabel...")

                // The network call runs on a worker thread; any exception becomes a failed result
                // with status -1 and the message as body.
                thread {
                    // Login is verified by uploading a small test file
                    val testPath = "_TEST_CLOUD.csv"
                    val response = try {
                        postCloudUpload(
                            user = user,
                            token = token,
                            path = testPath,
                            line = null,
                            data = "\uFEFFTEST;OK\n"
                        )
                    } catch (e: Exception) {
                        CloudApiResult(false, -1, e.message.orEmpty())
                    }

                    runOnUiThread {
                        positiveButton.isEnabled = true
                        if (response.ok) {
                            // Remembered credentials are written or erased only after a successful
                            // test, according to the checkbox.
                            if (cbRemember.isChecked) {
                                cloudPrefs.edit {
                                    putString("cloud_user", user)
                                    putString("cloud_token", token)
                                    putBoolean("cloud_remember", true)
                                }
                            } else {
                                cloudPrefs.edit {
                                    remove("cloud_user")
                                    remove("cloud_token")
                                    putBoolean("cloud_remember", false)
                                }
                            }

                            // Each login gets its own file, e.g.
                            // "webFLOW_<yyyy-MM-dd_HH-mm-ss>_MANUAL.csv", so each session's
                            // records go to a separate remote file.
                            val generatedPath = makeCloudSessionPath()
                            cloudSession = CloudSession(user = user, token = token, active = true, path = generatedPath)
                            dialog.dismiss()
                            updateCloudBadge()
                            toast("Polaczono z $cloudHostLabel ($generatedPath)")
                        } else {
                            toast(cloudErrorMessage(response))
                        }
                    }
                }
            }
        }

        // Clears the QR targets on every close so a late scan result cannot write into a dismissed
        // form.
        dialog.setOnDismissListener {
            cloudQrUserTarget = null
            cloudQrTokenTarget = null
        }

        dialog.show()
    }

    /**
     * The badge is visible exactly while a cloud session is active.
     */
    private fun updateCloudBadge() {
        tvCloudStatusBadge.visibility = if (cloudSession.active) View.VISIBLE else View.GONE
    }

    /**
     * Opens the QR scanner for QR codes only; the prompt names the cloud host, and orientation is
     * left free.
     */
    private fun launchQrScanner() {
        val options = ScanOptions().apply {
            setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            setPrompt("Zeskanuj kod QR logowania do " + cloudHostLabel)
            setBeepEnabled(true)
            setOrientationLocked(false)
        }
        qrScanLauncher.launch(options)
    }

    // Accepts several login QR formats: Nextcloud login links, JSON objects,
    // URLs with query parameters and plain "user|token", "user;token" or "user:token" pairs
    private fun parseCloudQrPayload(raw: String): CloudCredentials? {
        // Removes byte-order and zero-width marks and line breaks, and turns "&amp;" into "&", so
        // codes copied from HTML or wrapped text still match the patterns below.
        val normalizedRaw = raw
            .replace(Regex("[\uFEFF\u200B\u200C\u200D\u2060]"), "")
            .replace(Regex("[\r\n]+"), "")
            .trim()
            .replace("&amp;", "&", ignoreCase = true)

        if (normalizedRaw.isBlank()) return null
        val normalizedLower = normalizedRaw.lowercase(Locale.US)

        // The login-link form "…://login/user:NAME&password:PASS&server:…"; both values are
        // URL-decoded and trimmed before use.
        Regex(
            """^(?:nc|nextcloud)://login/user:([^&]+)\s*&\s*password:([^&]+)\s*&\s*server:(.+)$""",
            RegexOption.IGNORE_CASE
        ).matchEntire(normalizedRaw)?.let { matchResult ->
            val user = Uri.decode(matchResult.groupValues[1]).trim()
            val token = Uri.decode(matchResult.groupValues[2]).trim()
            if (user.isNotBlank() && token.isNotBlank()) return CloudCredentials(user, token)
        }

        // JSON payloads are read with fallback keys, e.g. {"username":"a","appPassword":"b"} gives
        // user a and token b.
        if (normalizedRaw.startsWith("{") && normalizedRaw.endsWith("}")) {
            try {
                val json = JSONObject(normalizedRaw)
                val user = json.optString("user")
                    .ifBlank { json.optString("username") }
                    .ifBlank { json.optString("login") }
                    .trim()
                val token = json.optString("token")
                    .ifBlank { json.optString("pass") }
                    .ifBlank { json.optString("password") }
                    .ifBlank { json.optString("appPassword") }
                    .trim()
                if (user.isNotBlank() && token.isNotBlank()) return CloudCredentials(user, token)
            } catch (_: Exception) {
            }
        }

        // The custom scheme is rewritten to https so Uri parsing finds query parameters and the
        // path.
        if (normalizedLower.startsWith("nc://") || normalizedLower.startsWith("nextcloud://")) {
            try {
                val normalizedUri = normalizedRaw
                    .replace(Regex("^nc://", RegexOption.IGNORE_CASE), "https://")
                    .replace(Regex("^nextcloud://", RegexOption.IGNORE_CASE), "https://")
                val uri = Uri.parse(normalizedUri)
                val user = uri.getQueryParameter("user").orEmpty()
                    .ifBlank { uri.getQueryParameter("username").orEmpty() }
                    .ifBlank { uri.getQueryParameter("login").orEmpty() }
                    .trim()
                val token = uri.getQueryParameter("password").orEmpty()
                    .ifBlank { uri.getQueryParameter("token").orEmpty() }
                    .ifBlank { uri.getQueryParameter("pass").orEmpty() }
                    .ifBlank { uri.getQueryParameter("appPassword").orEmpty() }
                    .trim()

                if (user.isNotBlank() && token.isNotBlank()) return CloudCredentials(user, token)

                // Path fallback takes the last two segments when there are at least three, e.g.
                // "…/x/alice/tok" gives user alice and token tok.
                val segments = (uri.path ?: "")
                    .trim('/')
                    .split('/')
                    .filter { it.isNotBlank() }
                if (segments.size >= 3) {
                    val fallbackUser = segments[segments.size - 2].trim()
                    val fallbackToken = segments[segments.size - 1].trim()
                    if (fallbackUser.isNotBlank() && fallbackToken.isNotBlank()) {
                        return CloudCredentials(fallbackUser, fallbackToken)
                    }
                }
            } catch (_: Exception) {
            }
        }

        // Any other URL is searched for the same query parameters, with token checked before
        // password.
        if (normalizedRaw.contains("://")) {
            try {
                val uri = Uri.parse(normalizedRaw)
                val user = uri.getQueryParameter("user").orEmpty()
                    .ifBlank { uri.getQueryParameter("username").orEmpty() }
                    .ifBlank { uri.getQueryParameter("login").orEmpty() }
                    .trim()
                val token = uri.getQueryParameter("token").orEmpty()
                    .ifBlank { uri.getQueryParameter("password").orEmpty() }
                    .ifBlank { uri.getQueryParameter("pass").orEmpty() }
                    .ifBlank { uri.getQueryParameter("appPassword").orEmpty() }
                    .trim()
                if (user.isNotBlank() && token.isNotBlank()) return CloudCredentials(user, token)
            } catch (_: Exception) {
            }
        }

        // Separators are tried in order, so "a;b|c" splits at '|' into user "a;b" and token "c"; a
        // separator at the first or last position is skipped.
        listOf('|', ';').forEach { separator ->
            val idx = normalizedRaw.indexOf(separator)
            if (idx > 0 && idx < normalizedRaw.length - 1) {
                val user = normalizedRaw.substring(0, idx).trim()
                val token = normalizedRaw.substring(idx + 1).trim()
                if (user.isNotBlank() && token.isNotBlank()) return CloudCredentials(user, token)
            }
        }

        // Colon pairs such as "u:p" are accepted only when the text contains no "://", so
        // remaining URLs are not split at the scheme.
        if (normalizedRaw.contains(":") && !normalizedRaw.contains("://")) {
            val idx = normalizedRaw.indexOf(":")
            val user = normalizedRaw.substring(0, idx).trim()
            val token = normalizedRaw.substring(idx + 1).trim()
            if (user.isNotBlank() && token.isNotBlank()) return CloudCredentials(user, token)
        }

        return null
    }

    /**
     * Sends one form-encoded POST to the upload endpoint and returns its status and body; IO
     * errors propagate, and both callers catch them.
     */
    private fun postCloudUpload(
        user: String,
        token: String,
        path: String,
        line: String? = null,
        data: String? = null
    ): CloudApiResult {
        val postData = buildString {
            append("user=")
            append(urlEncode(user))
            append("&pass=")
            append(urlEncode(token))
            append("&path=")
            append(urlEncode(path))
            // Blank line and data values are left out entirely instead of being sent as empty
            // fields.
            if (!line.isNullOrBlank()) {
                append("&line=")
                append(urlEncode(line))
            }
            if (!data.isNullOrBlank()) {
                append("&data=")
                append(urlEncode(data))
            }
        }

        // A URL whose connection is not HTTP yields a failed result instead of an exception.
        val connection = (URL(cloudUploadEndpoint).openConnection() as? HttpURLConnection)
            ?: return CloudApiResult(false, -1, "Brak polaczenia")

        return try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 15000
            connection.readTimeout = 40000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            connection.setRequestProperty("Accept", "application/json")

            connection.outputStream.use { out ->
                out.write(postData.toByteArray(Charsets.UTF_8))
            }

            val status = connection.responseCode
            val body = readCloudResponse(connection)
            // A 2xx status with a body rejected by cloudApiBodyIsOk still counts as a failure.
            CloudApiResult(ok = status in 200..299 && cloudApiBodyIsOk(body), status = status, body = body)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * For error statuses HttpURLConnection throws from inputStream, so the error stream is read
     * instead; when neither exists the body is empty.
     */
    private fun readCloudResponse(connection: HttpURLConnection): String {
        val stream = try {
            connection.inputStream
        } catch (_: Exception) {
            connection.errorStream
        } ?: return ""

        return stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
    }

    /**
     * Accepts any JSON object whose "ok" field is not false, including one with no "ok" field; a
     * non-JSON body counts as failure.
     */
    private fun cloudApiBodyIsOk(body: String): Boolean {
        return try {
            val json = JSONObject(body)
            json.optBoolean("ok", true)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Appends the newest record as one CSV line to the session file; does nothing without an
     * active session.
     */
    private fun uploadToCloudAfterSave() {
        if (!cloudSession.active) return
        // Called right after results.add, so the last element is the record just saved.
        val record = results.lastOrNull() ?: return

        val path = cloudSession.path.ifBlank { cloudDefaultResultsPath }
        val line = buildCloudCsvLine(record)

        thread {
            val response = try {
                postCloudUpload(cloudSession.user, cloudSession.token, path, line = line, data = null)
            } catch (e: Exception) {
                CloudApiResult(false, -1, e.message.orEmpty())
            }

            runOnUiThread {
                if (response.ok) {
                    toast("$cloudHostLabel: dopisano rekord")
                } else {
                    // 401 and 403 show the server's own message; other statuses, including -1 for
                    // local failures, show short fixed texts.
                    when (response.status) {
                        401, 403 -> toast(cloudErrorMessage(response))
                        404 -> toast("$cloudHostLabel: API 404")
                        429 -> toast(cloudHostLabel + ": zbyt wiele zapytan (429)")
                        else -> toast("$cloudHostLabel: blad uploadu (${response.status})")
                    }
                }
            }
        }
    }

    /**
     * Builds one semicolon-separated line in csvHeaders order, with the same quoting as the CSV
     * export.
     */
    private fun buildCloudCsvLine(record: MeasurementRecord): String {
        val values = listOf(
            record.date,
            record.hydrantName,
            record.k,
            record.dynamicPressure,
            record.q,
            record.staticPressure,
            record.address,
            record.location,
            record.comment
        )
        return values.joinToString(";") { escapeCsvValue(it) }
    }

    /**
     * Extracts a short error text: the JSON "error" field, or the body with HTML tags removed,
     * collapsed to single spaces and cut to 120 characters.
     */
    private fun cloudErrorMessage(result: CloudApiResult): String {
        val apiError = try {
            JSONObject(result.body).optString("error")
        } catch (_: Exception) {
            result.body.replace(Regex("<[^>]*>"), " ")
        }
        val clean = apiError
            .replace(Regex("\\s+"), " ")
            .trim()
            .take(120)
        // JSON without an "error" field ends here as an empty string, so only the host and status
        // are shown.
        return if (clean.isBlank()) {
            cloudHostLabel + ": blad (" + result.status + ")"
        } else {
            "$cloudHostLabel: ${result.status} $clean"
        }
    }

    /**
     * Uses Locale.US so the timestamp digits do not depend on the device locale.
     */
    private fun makeCloudSessionPath(): String {
        val formatter = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US)
        return "webFLOW_" + formatter.format(Date()) + "_MANUAL.csv"
    }

    /**
     * Form encoding of UTF-8 text, so a space becomes '+' and '&' becomes "%26", which keeps
     * values from breaking the field list.
     */
    private fun urlEncode(value: String): String {
        return URLEncoder.encode(value, "UTF-8")
    }

    /**
     * Fetches the manifest on a worker thread, then checks the APK link and the version on the
     * main thread before starting a download.
     */
    private fun checkAndUpdateFromManifest() {
        toast("Sprawdzam dostepnosc aktualizacji...")

        thread {
            val manifest = try {
                fetchUpdateManifest()
            } catch (_: Exception) {
                null
            }

            runOnUiThread {
                if (manifest == null) {
                    toast("Nie udalo sie odczytac version.json")
                    return@runOnUiThread
                }

                val apkUrl = manifest.apkUrl?.trim().orEmpty()
                if (apkUrl.isBlank()) {
                    toast("Brak linku APK w version.json")
                    return@runOnUiThread
                }
                // Only https links are accepted; startUpdateDownload repeats this check for direct
                // callers.
                if (!apkUrl.startsWith("https://")) {
                    toast("Link APK musi zaczynac sie od https://")
                    return@runOnUiThread
                }

                if (!isUpdateAvailable(manifest.versionName, manifest.versionCode)) {
                    toast("Masz najnowsza wersje")
                    return@runOnUiThread
                }

                startUpdateDownload(apkUrl)
            }
        }
    }

    /**
     * Reads the JSON manifest with 12-second timeouts; a non-2xx status returns null, and other
     * failures throw to the caller, which treats them as null.
     */
    private fun fetchUpdateManifest(): UpdateManifest? {
        val connection = (URL(versionManifestUrl).openConnection() as? HttpURLConnection) ?: return null
        return try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 12000
            connection.readTimeout = 12000
            connection.instanceFollowRedirects = true
            connection.setRequestProperty("Accept", "application/json")

            val code = connection.responseCode
            if (code !in 200..299) return null

            val response = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val json = JSONObject(response)

            // "version" is preferred over "versionName", and blank values become null.
            val versionName = json.optString("version", "")
                .ifBlank { json.optString("versionName", "") }
                .ifBlank { null }
            // A missing or negative versionCode is treated as absent, which makes
            // isUpdateAvailable fall back to names.
            val versionCode = if (json.has("versionCode")) {
                json.optLong("versionCode", -1L).takeIf { it >= 0L }
            } else {
                null
            }

            // "apk" may be an object holding "url"; when it is one, its string form does not start
            // with https, so the flat fallback below ignores it.
            val nestedApkUrl = json.optJSONObject("apk")?.optString("url", "").orEmpty()
            val flatApk = json.optString("apk", "")
            val flatUrl = json.optString("url", "")
            // Link precedence is "url", then "apk.url", then "apkUrl", then a plain https string
            // under "apk".
            val apkUrl = flatUrl
                .ifBlank { nestedApkUrl }
                .ifBlank { json.optString("apkUrl", "") }
                .ifBlank { if (flatApk.startsWith("https://")) flatApk else "" }
                .trim()
                .ifBlank { null }

            UpdateManifest(
                versionName = versionName,
                versionCode = versionCode,
                apkUrl = apkUrl
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Compares version codes when both sides have one, otherwise compares version names;
     * unreadable local data counts as -1 or "".
     */
    private fun isUpdateAvailable(remoteVersionName: String?, remoteVersionCode: Long?): Boolean {
        val currentCode = try {
            packageManager.getPackageInfo(packageName, 0).longVersionCode
        } catch (_: Exception) {
            -1L
        }

        if (remoteVersionCode != null && currentCode >= 0L) {
            return remoteVersionCode > currentCode
        }

        val currentName = try {
            packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
        } catch (_: Exception) {
            ""
        }
        return compareVersionNames(remoteVersionName.orEmpty(), currentName) > 0
    }

    /**
     * Compares dot- or dash-separated parts, numerically when both parts are numbers, e.g. "1.10"
     * is newer than "1.9", and "1.2" is older than "1.2.1" because an empty part sorts first.
     */
    private fun compareVersionNames(a: String, b: String): Int {
        if (a.isBlank() && b.isBlank()) return 0
        if (a.isBlank()) return -1
        if (b.isBlank()) return 1

        val aParts = a.split('.', '-')
        val bParts = b.split('.', '-')
        val maxSize = max(aParts.size, bParts.size)

        for (idx in 0 until maxSize) {
            val aRaw = aParts.getOrNull(idx).orEmpty()
            val bRaw = bParts.getOrNull(idx).orEmpty()

            val aNum = aRaw.toLongOrNull()
            val bNum = bRaw.toLongOrNull()
            val diff = if (aNum != null && bNum != null) {
                aNum.compareTo(bNum)
            } else {
                aRaw.compareTo(bRaw, ignoreCase = true)
            }
            if (diff != 0) return diff
        }
        return 0
    }

    /**
     * Queues the APK download to the app's external Downloads folder and remembers its id for the
     * completion receiver.
     */
    private fun startUpdateDownload(url: String) {
        val trimmed = url.trim()
        if (!trimmed.startsWith("https://")) {
            toast("Dla bezpieczenstwa uzyj linku HTTPS")
            return
        }

        // From Android 8.0 installing needs per-app permission; the settings screen is opened and
        // the download is skipped until the user tries again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            toast("Zezwol na instalacje aplikacji z tego zrodla")
            startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))
            )
            return
        }

        try {
            val request = DownloadManager.Request(Uri.parse(trimmed))
                .setTitle("webFLOW manual - aktualizacja")
                .setDescription("Pobieranie nowej wersji")
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true)
                .setDestinationInExternalFilesDir(
                    this,
                    Environment.DIRECTORY_DOWNLOADS,
                    "webflow_manual_update.apk"
                )

            val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            // The stored id is what updateDownloadReceiver matches against the completion
            // broadcast.
            updateDownloadId = dm.enqueue(request)
            toast("Pobieram aktualizacje...")
        } catch (e: Exception) {
            toast("Blad pobierania: " + e.message)
        }
    }

    /**
     * Opens the system installer for the finished download using the content uri from
     * DownloadManager.
     */
    private fun installDownloadedUpdate(downloadId: Long) {
        val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        val fileUri = dm.getUriForDownloadedFile(downloadId)
        if (fileUri == null) {
            toast("Nie znaleziono pobranego pliku aktualizacji")
            return
        }

        // The read grant lets the installer open the content uri; the new-task flag allows
        // starting it from the broadcast callback.
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(fileUri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        try {
            startActivity(intent)
        } catch (e: Exception) {
            toast("Nie udalo sie uruchomic instalacji: ${e.message}")
        }
    }

    /**
     * Lists the hydrants for editing; tapping one edits it by index, and the neutral button adds a
     * new one.
     */
    private fun showHydrantEditorDialog() {
        val names = hydrants.map { hydrantDisplay(it) }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle("Edycja hydrantow")
            .setItems(names) { _, index ->
                showHydrantInputDialog(editIndex = index)
            }
            .setNeutralButton("Dodaj hydrant") { _, _ ->
                showHydrantInputDialog(editIndex = null)
            }
            .setNegativeButton("Zamknij", null)
            .show()
    }

    /**
     * Add or edit dialog; an editIndex outside the list behaves like adding, except that the save
     * then changes nothing.
     */
    private fun showHydrantInputDialog(editIndex: Int?) {
        val wrap = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 16, 32, 0)
        }

        val etName = EditText(this).apply {
            hint = "Nazwa hydrantu"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        }

        val etK = EditText(this).apply {
            hint = "Wspolczynnik K"
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        }

        wrap.addView(etName)
        wrap.addView(etK)

        if (editIndex != null && editIndex in hydrants.indices) {
            val option = hydrants[editIndex]
            etName.setText(option.name)
            // Prefills K without trailing zeros, e.g. 424.3 becomes "424.3000" and then "424.3",
            // while 22.0 becomes "22".
            val numberText = if (option.kValue % 1.0 == 0.0) {
                String.format(Locale.US, "%.0f", option.kValue)
            } else {
                String.format(Locale.US, "%.4f", option.kValue).trimEnd('0').trimEnd('.')
            }
            etK.setText(numberText)
        }

        AlertDialog.Builder(this)
            .setTitle(if (editIndex == null) "Dodaj hydrant" else "Edytuj hydrant")
            .setView(wrap)
            .setPositiveButton("Zapisz") { _, _ ->
                val name = etName.text?.toString().orEmpty().trim()
                // A comma is accepted as the decimal separator, e.g. "42,5" becomes 42.5.
                val k = etK.text?.toString().orEmpty().trim().replace(',', '.').toDoubleOrNull()

                if (name.isBlank() || k == null || !k.isFinite() || k <= 0.0) {
                    toast("Podaj poprawna nazwe i K")
                    return@setPositiveButton
                }

                // New hydrants are appended and selected; edits change the entry in place and keep
                // it selected.
                if (editIndex == null) {
                    hydrants.add(HydrantOption(name, k))
                    refreshHydrantSpinner(restoreIndex = hydrants.lastIndex)
                } else if (editIndex in hydrants.indices) {
                    hydrants[editIndex].name = name
                    hydrants[editIndex].kValue = k
                    refreshHydrantSpinner(restoreIndex = editIndex)
                }

                // Saving happens after any valid change so preferences always mirror the list.
                saveHydrants()
                toast("Zapisano hydrant")
            }
            .setNegativeButton("Anuluj", null)
            .show()
    }

    /**
     * Validates the license, hydrant and both pressures, then stores a formatted record and starts
     * a cloud upload when a session is active.
     */
    private fun saveCurrentResult() {
        if (!ensureLicenseUnlocked()) return

        val hydrant = selectedHydrantOption()
        if (hydrant == null) {
            toast("Brak hydrantow do wyboru")
            return
        }

        // Negative or unparsable pressures are rejected here, whereas recalcQ quietly treats them
        // as zero.
        val pd = parsePressure(etPd.text?.toString())
        if (pd == null || pd < 0.0) {
            toast("Podaj poprawne Pd")
            return
        }

        val ps = parsePressure(etPs.text?.toString())
        if (ps == null || ps < 0.0) {
            toast("Podaj poprawne Ps")
            return
        }

        // Flow from the hydrant K factor and the dynamic pressure
        val q = hydrant.kValue * kotlin.math.sqrt(pd.coerceAtLeast(0.0)) / 60.0
        val address = etAddress.text?.toString().orEmpty().trim()
        val location = etGps.text?.toString().orEmpty().trim()
        val comment = etComment.text?.toString().orEmpty().trim()
        // Short date only, in the device locale, so the date format of stored records follows
        // device settings.
        val date = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(Date())

        // Example: K 42 and Pd "4,0" give 42 × √4 / 60 = 1.4, stored as k "42", dynamicPressure
        // "4.00" and q "1.40".
        val row = MeasurementRecord(
            date = date,
            hydrantName = hydrant.name,
            k = formatKCsv(hydrant.kValue),
            dynamicPressure = formatPressure(pd),
            q = String.format(Locale.US, "%.2f", if (q.isFinite()) q else 0.0),
            staticPressure = formatPressure(ps),
            address = address,
            location = location,
            comment = comment
        )

        results.add(row)
        updateResultsInfo()
        toast("Dodano rekord")
        // Upload happens after the record is added so uploadToCloudAfterSave picks it as the last
        // element.
        uploadToCloudAfterSave()
    }

    /**
     * Builds the full CSV text, header first, then asks the user where to save it; the write
     * happens later in createCsvLauncher.
     */
    private fun exportResultsCsv() {
        if (results.isEmpty()) {
            toast("Brak danych do eksportu")
            return
        }

        val rows = mutableListOf<List<String>>()
        rows.add(csvHeaders)
        results.forEach { record ->
            rows.add(
                listOf(
                    record.date,
                    record.hydrantName,
                    record.k,
                    record.dynamicPressure,
                    record.q,
                    record.staticPressure,
                    record.address,
                    record.location,
                    record.comment
                )
            )
        }

        // Rows are joined with "\n" and end with a newline; the byte order mark is added only when
        // writing.
        pendingCsvText = rows.joinToString("\n") { row ->
            row.joinToString(";") { escapeCsvValue(it) }
        } + "\n"

        createCsvLauncher.launch("wyniki_pomiarow.csv")
    }

    /**
     * Quotes a field containing ';', '"' or a newline and doubles inner quotes, e.g. a;b becomes
     * "a;b" and say "hi" becomes "say ""hi""".
     */
    private fun escapeCsvValue(value: String): String {
        if (!value.contains(';') && !value.contains('"') && !value.contains('\n')) {
            return value
        }
        return "\"" + value.replace("\"", "\"\"") + "\""
    }

    /**
     * K for stored records uses a dot, unlike formatK's comma, e.g. 424.3 becomes "424.3" and 22.0
     * becomes "22".
     */
    private fun formatKCsv(value: Double): String {
        return if (value % 1.0 == 0.0) {
            String.format(Locale.US, "%.0f", value)
        } else {
            String.format(Locale.US, "%.1f", value)
        }
    }

    private fun formatPressure(value: Double): String {
        return String.format(Locale.US, "%.2f", value)
    }

    /**
     * Returns null for null or unparsable text; "3,5" and "3.5" both give 3.5.
     */
    private fun parsePressure(raw: String?): Double? {
        val normalized = raw?.trim()?.replace(',', '.') ?: return null
        return normalized.toDoubleOrNull()
    }

    /**
     * Refreshes the result counter shown on the main screen.
     */
    private fun updateResultsInfo() {
        tvResultsInfo.text = getString(R.string.wyniki_count_format, results.size)
    }

    /**
     * Live flow preview: no hydrant, unparsable or negative Pd all show 0.00, e.g. K 85 with Pd 9
     * gives 85 × 3 / 60 = 4.25.
     */
    private fun recalcQ() {
        val hydrant = selectedHydrantOption()
        val pd = parsePressure(etPd.text?.toString())?.coerceAtLeast(0.0) ?: 0.0
        val q = if (hydrant == null) 0.0 else hydrant.kValue * kotlin.math.sqrt(pd) / 60.0
        tvQ.text = String.format(Locale.US, "%.2f", if (q.isFinite()) q else 0.0)
    }

    /**
     * Enables JavaScript and DOM storage for the Leaflet page, fills the style spinner and loads
     * the first map at the current coordinates.
     */
    private fun setupMap() {
        webMap.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                mapLoaded = true
            }
        }

        webMap.settings.javaScriptEnabled = true
        webMap.settings.domStorageEnabled = true
        webMap.settings.setSupportZoom(true)
        webMap.settings.builtInZoomControls = true
        webMap.settings.displayZoomControls = false

        val mapNames = mapStyles.map { it.name }
        spMapStyle.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, mapNames)
        spMapStyle.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Each style change reloads the whole page and marks the map as not loaded until
                // the new page finishes.
                selectedMapStyleIndex = position.coerceIn(0, mapStyles.lastIndex)
                mapLoaded = false
                loadMapShell(currentLat, currentLon)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }

        spMapStyle.setSelection(selectedMapStyleIndex)
        loadMapShell(currentLat, currentLon)
        tvMapStatus.text = getString(R.string.mapa_oczekiwanie_lokalizacja)
    }

    /**
     * Builds a self-contained Leaflet page centred at zoom 17 with one marker and a flySetLocation
     * function used by updateMapPosition for later moves.
     */
    private fun loadMapShell(lat: Double, lon: Double) {
        val latText = String.format(Locale.US, "%.6f", lat)
        val lonText = String.format(Locale.US, "%.6f", lon)
        val selectedStyle = mapStyles[selectedMapStyleIndex.coerceIn(0, mapStyles.lastIndex)]

        val html = """
            <!doctype html>
            <html>
            <head>
              <meta charset="utf-8" />
              <meta name="viewport" content="width=device-width, initial-scale=1.0" />
              <link rel="stylesheet" href="https://unpkg.com/leaflet@1.9.4/dist/leaflet.css" />
              <style>
                html, body, #map { height: 100%; margin: 0; padding: 0; }
              </style>
            </head>
            <body>
              <div id="map"></div>
              <script src="https://unpkg.com/leaflet@1.9.4/dist/leaflet.js"></script>
              <script>
                window.__flyMap = L.map('map', { zoomControl: true }).setView([$latText, $lonText], 17);
                L.tileLayer('${escapeJs(selectedStyle.tileUrl)}', {
                  maxZoom: 19,
                  attribution: '${escapeJs(selectedStyle.attribution)}'
                }).addTo(window.__flyMap);
                window.__flyMarker = L.marker([$latText, $lonText]).addTo(window.__flyMap);
                window.flySetLocation = function(lat, lon){
                    if(window.__flyMarker){ window.__flyMarker.setLatLng([lat, lon]); }
                    if(window.__flyMap){ window.__flyMap.setView([lat, lon], window.__flyMap.getZoom()); }
                };
              </script>
            </body>
            </html>
        """.trimIndent()

        // An https base URL gives the inline page a secure origin from which it loads the Leaflet
        // files and tiles.
        webMap.loadDataWithBaseURL("https://localhost/", html, "text/html", "utf-8", null)
    }

    /**
     * Moves the existing marker through JavaScript when the page is ready; before that it reloads
     * the page centred on the new point.
     */
    private fun updateMapPosition(lat: Double, lon: Double) {
        if (!mapLoaded) {
            loadMapShell(lat, lon)
            return
        }
        val latText = String.format(Locale.US, "%.6f", lat)
        val lonText = String.format(Locale.US, "%.6f", lon)
        val js = "if(window.flySetLocation){window.flySetLocation($latText,$lonText);}"
        webMap.evaluateJavascript(js, null)
    }

    /**
     * Backslashes are escaped first so the ones added for quotes are not doubled, e.g. O'Neil
     * becomes O\'Neil.
     */
    private fun escapeJs(text: String): String {
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", " ")
    }

    private fun hasLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Entry point for tracking after a license change: locked apps only get a map notice, and
     * missing permission triggers the request.
     */
    private fun checkLocationPermissionAndStartTracking() {
        if (!licenseSnapshot.isUnlocked(System.currentTimeMillis(), LICENSE_OFFLINE_GRACE_MS)) {
            tvMapStatus.text = "Mapa wymaga aktywnej licencji"
            return
        }
        if (hasLocationPermission()) {
            startContinuousLocationTracking()
        } else {
            locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    /**
     * Registers both enabled providers once, then shows the best last known fix at once instead of
     * waiting for a new one.
     */
    private fun startContinuousLocationTracking() {
        if (!licenseSnapshot.isUnlocked(System.currentTimeMillis(), LICENSE_OFFLINE_GRACE_MS)) return

        // The system service is looked up on first use and cached for
        // stopContinuousLocationTracking.
        val manager = locationManager ?: getSystemService(LOCATION_SERVICE) as LocationManager
        locationManager = manager

        val gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val networkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

        if (!gpsEnabled && !networkEnabled) {
            tvMapStatus.text = getString(R.string.mapa_wlacz_lokalizacje)
            return
        }

        // The flag prevents duplicate registrations when onResume and a license result both call
        // this.
        if (!isLocationTracking) {
            if (gpsEnabled) {
                manager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    2000L,
                    2f,
                    gpsTrackingListener,
                    Looper.getMainLooper()
                )
            }
            if (networkEnabled) {
                manager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    3000L,
                    2f,
                    gpsTrackingListener,
                    Looper.getMainLooper()
                )
            }
            isLocationTracking = true
            tvMapStatus.text = getString(R.string.mapa_gps_on)
        }

        // Use the newer of the last known GPS and network fixes
        val gpsLast = if (gpsEnabled) manager.getLastKnownLocation(LocationManager.GPS_PROVIDER) else null
        val netLast = if (networkEnabled) manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) else null
        // Ties go to GPS; when only one provider has a fix, that one is used.
        val best = when {
            gpsLast == null -> netLast
            netLast == null -> gpsLast
            gpsLast.time >= netLast.time -> gpsLast
            else -> netLast
        }
        if (best != null) {
            updateLocationUi(best)
        }
    }

    /**
     * Does nothing when no manager exists yet or updates are not registered.
     */
    private fun stopContinuousLocationTracking() {
        val manager = locationManager ?: return
        if (!isLocationTracking) return
        manager.removeUpdates(gpsTrackingListener)
        isLocationTracking = false
    }

    /**
     * Writes six decimals to the GPS field and five to the map status, then moves the map and
     * requests an address.
     */
    private fun updateLocationUi(location: Location) {
        currentLat = location.latitude
        currentLon = location.longitude

        val gpsText = String.format(Locale.US, "%.6f, %.6f", currentLat, currentLon)
        val statusText = String.format(Locale.US, "%.5f, %.5f", currentLat, currentLon)
        etGps.setText(gpsText)

        tvMapStatus.text = getString(R.string.mapa_wspolrzedne_format, statusText)
        updateMapPosition(currentLat, currentLon)
        resolveAddressFromLocation(currentLat, currentLon)
    }

    /**
     * Skips when no geocoder is present or a lookup is running; for example fixes at 0 s, 5 s and
     * 9 s trigger lookups only at 0 s and 9 s.
     */
    private fun resolveAddressFromLocation(lat: Double, lon: Double) {
        if (!Geocoder.isPresent() || geocoderBusy) return

        // Reverse geocoding at most once every 8 seconds
        val now = System.currentTimeMillis()
        if (now - lastGeocodeAt < 8000L) return
        lastGeocodeAt = now
        geocoderBusy = true

        val geocoder = Geocoder(this, Locale.getDefault())

        // On Android 13 and later the listener API is used; results are passed to runOnUiThread
        // before touching the address field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            geocoder.getFromLocation(lat, lon, 1, object : Geocoder.GeocodeListener {
                override fun onGeocode(addresses: MutableList<Address>) {
                    geocoderBusy = false
                    val first = addresses.firstOrNull()
                    val street = first?.getAddressLine(0).orEmpty()
                    if (street.isNotBlank()) {
                        runOnUiThread { etAddress.setText(street) }
                    }
                }

                override fun onError(errorMessage: String?) {
                    geocoderBusy = false
                }
            })
            return
        }

        // Older versions call the blocking lookup on a worker thread; only IOException is caught,
        // and the finally block resets the busy flag in every case.
        thread {
            try {
                val first = geocoder.getFromLocation(lat, lon, 1)?.firstOrNull()
                val street = first?.getAddressLine(0).orEmpty()
                if (street.isNotBlank()) {
                    runOnUiThread { etAddress.setText(street) }
                }
            } catch (_: IOException) {
            } finally {
                geocoderBusy = false
            }
        }
    }

    /**
     * Safe to call from any thread because the text is set through runOnUiThread.
     */
    private fun updateStatus(text: String) {
        runOnUiThread {
            tvStatus.text = getString(R.string.status_format, text)
        }
    }

    private fun toast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    private companion object {
        // License works offline for 72 hours after the last successful online check
        private const val LICENSE_OFFLINE_GRACE_MS = 72L * 60L * 60L * 1000L
        /**
         * Online rechecks are due once a day (86,400,000 ms) according to the snapshot's
         * needsOnlineRefresh.
         */
        private const val LICENSE_REVERIFY_INTERVAL_MS = 24L * 60L * 60L * 1000L
        /**
         * Five minutes (300,000 ms) between automatic license checks; forced checks ignore it.
         */
        private const val LICENSE_RETRY_THROTTLE_MS = 5L * 60L * 1000L
    }
}
