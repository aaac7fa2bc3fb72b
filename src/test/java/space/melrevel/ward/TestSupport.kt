package space.melrevel.ward

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Looper
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBluetoothLeScanner

const val MAC = "AA:BB:CC:DD:EE:FF"

/** Service data of a LYWSDCGQ (aa01) with MAC, frame control 0x2050, counter 07 and [obj]. */
fun lywsdcgq(obj: String) = "5020aa0107ffeeddccbbaa$obj"

/** A ScanResult for an advertisement carrying [serviceData] under the 16-bit UUID [uuid]. */
fun scanResult(serviceData: String, uuid: String = "95fe"): ScanResult {
    val data = hex(serviceData)
    val bytes = hex("020106") + byteArrayOf((data.size + 3).toByte(), 0x16) + hex(uuid) + data
    val record = ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java)
        .invoke(null, bytes) as ScanRecord
    val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
    return ScanResult(device, record, -60, 0L)
}

fun hex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }

/**
 * AndroidViewModelFactory keeps the first Application it is given in a static field, and
 * Robolectric gives each test a new one: forget it, so that view models see this test's.
 */
fun forgetEarlierApplication() =
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
        .apply { isAccessible = true }.set(null, null)

/** Starts MainActivity with the location permission granted and Bluetooth on. */
fun startApp(): ActivityController<MainActivity> {
    shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** The callbacks of the running LE scans. */
fun MainActivity.scans() =
    (shadowOf(bluetoothAdapter.bluetoothLeScanner) as ShadowBluetoothLeScanner).scanCallbacks

/** Hands [result] to the running scan's callback, as the radio would. */
fun MainActivity.deliver(result: ScanResult) {
    scans().single().onScanResult(1, result)
    shadowOf(Looper.getMainLooper()).idle()
}

fun MainActivity.text(id: Int): String = findViewById<TextView>(id).text.toString()

/** Runs the main looper until [done] holds, for what arrives from the MQTT client's threads. */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
