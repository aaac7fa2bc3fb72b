/*
 * Drives MainActivity under Robolectric through drawer navigation, the scan lifecycle, the
 * permission and Bluetooth prompts and the reading log. Most tests start through startApp, which
 * grants the location permission and turns Bluetooth on. The two prompt tests build the activity
 * themselves so that exactly one condition is missing. The main looper is idled after steps whose
 * work is posted rather than run at once.
 */
package space.melrevel.ward

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.os.Looper
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.findNavController
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Clears the view-model factory's remembered Application, so that each test's view models see
     * that test's application.
     */
    @Before
    fun setUp() = forgetEarlierApplication()

    private fun MainActivity.log() = text(R.id.msg_log).lines()

    @Test
    fun startsOnTheScannerScreenWithDrawerNavigation() {
        val activity = startApp().get()
        assertEquals("Scanner", activity.findViewById<Toolbar>(R.id.toolbar).title.toString())
        assertNotNull(activity.findViewById(R.id.msg_log))

        // At a top-level destination the up button starts opening the drawer.
        val drawerStates = mutableListOf<Int>()
        activity.findViewById<DrawerLayout>(R.id.drawer_layout)
            .addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
                override fun onDrawerStateChanged(newState: Int) { drawerStates += newState }
            })
        // Here onSupportNavigateUp returns true and the drawer only starts settling, so the
        // listener sees a single state change.
        assertTrue(activity.onSupportNavigateUp())
        assertEquals(listOf(DrawerLayout.STATE_SETTLING), drawerStates)

        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        val navController = activity.findNavController(R.id.nav_host_fragment)
        menu.performIdentifierAction(R.id.nav_gallery, 0)
        // Navigation from the menu is posted, so the looper must run before the destination
        // changes.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.nav_gallery, navController.currentDestination!!.id)
        assertEquals("Settings", activity.findViewById<Toolbar>(R.id.toolbar).title.toString())

        menu.performIdentifierAction(R.id.nav_home, 0)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.nav_home, navController.currentDestination!!.id)
        assertNotNull(activity.findViewById(R.id.msg_log))
    }

    @Test
    fun resumeScansInTheDevicesZoneAndPauseStops() {
        // The zone is built from these two values, and the expected MakerM1Pro shows the hyphen
        // and the space dropped.
        ShadowBuild.setManufacturer("Maker")
        ShadowBuild.setModel("M-1 Pro")
        val controller = startApp()
        val activity = controller.get()
        assertEquals(1, activity.scans().size)
        assertEquals("MakerM1Pro", activity.text(R.id.value_zone))
        assertTrue("scan started" in activity.log())

        // scans() reads the shadow scanner's callbacks, so an empty list means that the scan was
        // really stopped.
        controller.pause()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.scans().isEmpty())
        assertTrue("scan stopped" in activity.log())
    }

    @Test
    fun asksForLocationPermissionBeforeScanning() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        assertTrue(activity.scans().isEmpty())

        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Robolectric does not answer requestPermissions by itself, so the test grants the
        // permission and then calls the callback with the recorded request code.
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)
        )
        assertEquals(1, activity.scans().size)
    }

    @Test
    fun asksToTurnBluetoothOnBeforeScanning() {
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With the permission granted and Bluetooth off, setup must have started the enable
        // request instead of a scan.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
        assertTrue(activity.scans().isEmpty())

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // The adapter is turned on before the result arrives, so RESULT_OK can start the scan
        // directly.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals(1, activity.scans().size)
    }

    @Test
    fun logsEachReadingNewestFirstInAlignedColumns() {
        val activity = startApp().get()
        assertEquals("no signature", activity.text(R.id.value_signature))
        activity.deliver(scanResult(lywsdcgq("041002d200")))
        activity.deliver(scanResult("5020980007ffeeddccbbaa071003102700"))
        val log = activity.log()
        val illuminance = "HHCCJCY01EEFF      illuminance   10000.0"
        val temperature = "LYWSDCGQEEFF       temperature   21.0"
        // The illuminance reading arrived second but must appear above the temperature one. Both
        // lines pad the name and the value type to fixed widths.
        assertTrue(log.indexOf(illuminance) in 0 until log.indexOf(temperature))

        // Seventy battery readings, with values 0 to 69, push the log past its limit. Only 60
        // lines stay, and the newest one, 69, is among them.
        repeat(70) { activity.deliver(scanResult(lywsdcgq("0a1001%02x".format(it)))) }
        assertEquals(60, activity.log().size)
        assertTrue(activity.log().contains("LYWSDCGQEEFF       battery       69.0"))
    }
}
