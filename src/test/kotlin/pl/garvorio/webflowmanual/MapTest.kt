/*
 * Tests the map and location parts of MainActivity. The WebView page is loaded with
 * loadDataWithBaseURL and read back through its shadow. Other checks cover the style spinner, the
 * show/hide button, and GPS fixes fed through the LocationManager shadow. AddressGeocoder replaces
 * Geocoder in one test so that reverse lookups answer without a network, and a locked app is shown
 * to ignore fixes.
 */
package pl.garvorio.webflowmanual

import android.Manifest
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
class MapTest {
    /**
     * Getters, so each use reads the current test's application and its service.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val locationManager get() = app.getSystemService(LocationManager::class.java)

    /**
     * The last HTML loaded into the map WebView, which reflects the latest position and style.
     */
    private fun page(activity: MainActivity) =
        shadowOf(activity.findViewById<WebView>(R.id.webMap)).lastLoadDataWithBaseURL.data

    /**
     * Pushes a GPS location through the shadow and idles so the listener runs on the main thread.
     */
    private fun fix(lat: Double, lon: Double) {
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lon
            time = System.currentTimeMillis()
        })
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun mapShowsThePositionInTheChosenStyleAndHides() {
        storeAcceptedLicense(app)
        val activity = startApp()
        // Without a fix the page centres on default coordinates at zoom 17.
        assertTrue(page(activity).contains("setView([52.229700, 21.012200], 17)"))
        assertTrue(page(activity).contains("https://tile.openstreetmap.org/{z}/{x}/{y}.png"))

        // Style index 2 switches the tile source of the page.
        activity.findViewById<Spinner>(R.id.spMapStyle).setSelection(2)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(page(activity).contains("https://{s}.tile.opentopomap.org/{z}/{x}/{y}.png"))

        val toggle = activity.findViewById<Button>(R.id.btnToggleMap)
        // The button toggles the container between GONE and VISIBLE, and its label follows.
        toggle.performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.mapContainer).visibility)
        assertEquals("Pokaz mape", toggle.text.toString())
        toggle.performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.mapContainer).visibility)
        assertEquals("Ukryj mape", toggle.text.toString())
    }

    /** The host's geocoder, answering every reverse lookup with one address. */
    @Implements(Geocoder::class)
    class AddressGeocoder {
        companion object {
            @JvmStatic @Implementation fun isPresent() = true
        }

        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int, listener: Geocoder.GeocodeListener) {
            listener.onGeocode(mutableListOf(Address(Locale.getDefault()).apply { setAddressLine(0, "ul. Floriana 3, Krakow") }))
        }
    }

    @Test
    @Config(shadows = [AddressGeocoder::class])
    fun gpsFixFillsTheFieldsTheMapAndTheAddress() {
        storeAcceptedLicense(app)
        // The permission is granted before startApp so that location updates start with the
        // activity.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = startApp()
        assertEquals("Mapa: GPS wlaczony", activity.text(R.id.tvMapStatus))

        // A fix fills the GPS field with six decimals and the status with five, and recentres the
        // map; the address comes back later, so it is waited for.
        fix(50.0614, 19.9372)
        assertEquals("50.061400, 19.937200", activity.text(R.id.etGps))
        assertEquals("Mapa: 50.06140, 19.93720", activity.text(R.id.tvMapStatus))
        assertTrue(page(activity).contains("setView([50.061400, 19.937200], 17)"))
        waitFor { activity.text(R.id.etAddress) == "ul. Floriana 3, Krakow" }
    }

    @Test
    fun locationOffIsReportedAndALockedAppDoesNotTrack() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locked = startApp()
        // Without a stored license the fix is ignored, and the field and status stay as they were.
        fix(50.0, 19.0)
        assertEquals("", locked.text(R.id.etGps))
        assertEquals("Mapa: oczekiwanie na lokalizacje", locked.text(R.id.tvMapStatus))

        storeAcceptedLicense(app)
        // With both providers off, the status asks the user to turn location on; it is checked on
        // a fresh start.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        assertEquals("Mapa: wlacz lokalizacje w ustawieniach", startApp().text(R.id.tvMapStatus))
    }
}
