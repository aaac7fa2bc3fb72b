/*
 * Runs a continuous BLE scan while the activity is resumed and turns each advertisement into
 * sensor readings through BleParser. Each reading is logged as an aligned line and passed to the
 * scanner view model for publishing. Scanning starts in onResume and stops in onPause, and
 * scanLoopEnabled records whether a scan is running so that a stop acts only once. The view model
 * is created in onCreate, so it must exist before any scan callback or zone update reaches it.
 */
package space.melrevel.ward.ui

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Build
import android.os.Bundle

import androidx.lifecycle.ViewModelProvider

import space.melrevel.ward.R
import space.melrevel.ward.ble.BleParser
import space.melrevel.ward.ui.scanner.ScannerViewModel

abstract class BleScanActivity : BleActivity() {

    private var scanLoopEnabled = false
    lateinit var scannerViewModel: ScannerViewModel
    val bleParser = BleParser()

    val maxSensorNameLength: Int
    val maxValueNameLength: Int

    /**
     * The longest sensor and value names set the log column widths. maxBy throws on an empty map,
     * so the activity could not be constructed.
     */
    init {
        maxSensorNameLength = BleParser.Constants.XIAOMI_SUPPORTED_SENSORS.values.maxBy { it.length }.length
    }

    init {
        maxValueNameLength = BleParser.Constants.XIAOMI_VALUE_TYPES.values.maxBy { it.length }.length
    }



    private val leScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            onScanData(result)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        scannerViewModel = ViewModelProvider(this).get(ScannerViewModel::class.java)
    }

    fun onScanData(result: ScanResult) {

        // A null result from the parser yields no readings and no log lines.
        val sensorDataList = bleParser.onScanData(result)

        sensorDataList?.forEach {
            // The zone key is the sensor type plus the last four hex digits of the MAC:
            // "A4:C1:38:12:34:56" becomes 12 characters once its colons are removed, and
            // substring(8) keeps "3456".
            val zone =
                it.sensorType + it.scanResult.device.address.replace(":", "").substring(8)
            // The +4 makes room for those four appended digits so columns line up: with
            // maxSensorNameLength 10 and a 6-character type, one space and then 8 more follow the
            // zone.
            scannerViewModel.addLogMsg(
                    zone + " "
                            + " ".repeat(maxSensorNameLength + 4 - it.sensorType.length)
                            + it.valueType + " "
                            + " ".repeat(maxValueNameLength - it.valueType.length)
                            + it.value
            )
            scannerViewModel.publishData(zone, it.valueType, it.value)
        }

    }


    override fun onResume() {
        super.onResume()
        safeStartScan()
    }

    override fun onPause() {
        super.onPause()
        stopScan()
    }

    override fun startScan() {
        // Stopping first ends any running scan and clears the flag, so a repeated start replaces
        // the scan and regenerates the zone instead of registering the callback twice.
        stopScan()
        if (!scanLoopEnabled) {
            scannerViewModel.setZone(generateZone())
            scannerViewModel.addLogMsg(resources.getString(R.string.scan_started))

            val settings: ScanSettings = ScanSettings.Builder()
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
                .setReportDelay(0L)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build()
            // Null filters report every nearby advertisement, each one immediately with no
            // batching, in low-latency mode.
            bluetoothAdapter.bluetoothLeScanner.startScan(null, settings, leScanCallback)
            scanLoopEnabled = true
        }
    }


    private fun generateZone(): String {
        var zone = Build.MODEL
        if (!zone.startsWith(Build.MANUFACTURER)) {
            zone = Build.MANUFACTURER + zone
        }
        // For example, manufacturer "Acme" and model "X 10" give "AcmeX 10" and then "AcmeX10"; a
        // model that already starts with the manufacturer is not prefixed again.
        return zone.replace(Regex("[^A-Za-z0-9]"), "")
    }

    private fun stopScan() {
        if (scanLoopEnabled) {
            scanLoopEnabled = false
            stopBleScanner()
            scannerViewModel.addLogMsg(resources.getString(R.string.scan_stopped))
        }
    }

    private fun stopBleScanner() {
        // When BLE is not enabled the scanner is not touched, but stopScan has already cleared the
        // flag.
        if (bleEnabled()) {
            bluetoothAdapter.bluetoothLeScanner.stopScan(leScanCallback)
        }
    }

}
