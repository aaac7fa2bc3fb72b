/*
 * Runs a subclass's scan only once two conditions hold, checked in order by safeStartScan: the
 * fine location permission, then an enabled Bluetooth adapter. It asks the system for whichever is
 * missing, and the answers come back through onRequestPermissionsResult and onActivityResult, told
 * apart by the two request codes in the companion.
 */
package space.melrevel.ward.ui

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Makes sure the location permission is granted and Bluetooth is on, asking for either when not,
 * before a subclass scans.
 */
abstract class BleActivity : AppCompatActivity() {

    /**
     * Fetched from the system BluetoothManager on first access and then reused.
     */
    val bluetoothAdapter: BluetoothAdapter by lazy {
        (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    }

    /**
     * Called only once both checks have passed; the subclass starts the actual scan.
     */
    abstract fun startScan()

    fun bleEnabled(): Boolean = bluetoothAdapter.isEnabled

    fun safeStartScan() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_LOCATION
            )
        } else if (!bleEnabled()) {
            startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT)
        } else {
            startScan()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_LOCATION
            && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        ) {
            // Going back through the whole check, and not straight to startScan, still asks for
            // Bluetooth when it is off; a denial or an empty result does nothing.
            safeStartScan()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A refused request leaves scanning off until safeStartScan runs again.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK) {
            startScan()
        }
    }

    companion object {
        const val REQUEST_LOCATION = 1
        const val REQUEST_ENABLE_BT = 2
    }
}
