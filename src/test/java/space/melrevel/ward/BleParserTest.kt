/*
 * Checks BleParser's decoding of service data, which the test helpers wrap into ScanResults under
 * a 16-bit UUID, by comparing the sensor type, value type and value of every reading returned. The
 * cases cover one-, two- and three-byte values and a four-byte pair, an object that moves when a
 * capability byte is present, and inputs that must give an empty list.
 */
package space.melrevel.ward

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import space.melrevel.ward.ble.BleParser

@RunWith(RobolectricTestRunner::class)
class BleParserTest {

    /**
     * The !! means onScanData must return a list, even an empty one, for every case here.
     */
    private fun readings(serviceData: String, uuid: String = "95fe") =
        BleParser().onScanData(scanResult(serviceData, uuid))!!.map {
            Triple(it.sensorType, it.valueType, it.value)
        }

    @Test
    fun decodesEachValueLength() {
        assertEquals(listOf(Triple("LYWSDCGQ", "battery", 100f)), readings(lywsdcgq("0a100164")))
        assertEquals(listOf(Triple("LYWSDCGQ", "temperature", 21.0f)), readings(lywsdcgq("041002d200")))
        // This is the 21.0 object with only the value bytes changed, and the expected -10.0 shows
        // that those two bytes are read as a signed little-endian number.
        assertEquals(listOf(Triple("LYWSDCGQ", "temperature", -10.0f)), readings(lywsdcgq("0410029cff")))
        assertEquals(
            listOf(Triple("JQJCY01YM", "formaldehyde", 1.23f)),
            readings("5020df0207ffeeddccbbaa1010027b00")
        )
        assertEquals(
            listOf(Triple("HHCCJCY01", "illuminance", 10000f)),
            readings("5020980007ffeeddccbbaa071003102700")
        )
        // One object carries two values, temperature then humidity, and both must come back in
        // that order.
        assertEquals(
            listOf(Triple("LYWSDCGQ", "temperature", 21.0f), Triple("LYWSDCGQ", "humidity", 50.0f)),
            readings(lywsdcgq("0d1004d200f401"))
        )
        assertEquals(
            listOf(Triple("LYWSDCGQ", "temperature", -10.0f), Triple("LYWSDCGQ", "humidity", 50.0f)),
            readings(lywsdcgq("0d10049cfff401"))
        )
    }

    @Test
    fun capabilityFlagMovesTheObjectOneByte() {
        // This is the same temperature object as in lywsdcgq, but the frame starts 70 instead of
        // 50 and an extra byte 08 sits before the object, and the reading must still come out.
        assertEquals(
            listOf(Triple("LYWSDCGQ", "temperature", 21.0f)),
            readings("7020aa0107ffeeddccbbaa08041002d200")
        )
    }

    @Test
    fun givesNothingForDataItCannotRead() {
        assertEquals(emptyList<Any>(), readings("5820aa0107ffeeddccbbaa041002d200")) // encrypted
        assertEquals(emptyList<Any>(), readings("1020aa0107ffeeddccbbaa")) // no object
        assertEquals(emptyList<Any>(), readings("5020341207ffeeddccbbaa041002d200")) // unknown product
        assertEquals(emptyList<Any>(), readings(lywsdcgq("041002d200"), uuid = "9ffe")) // another UUID
        assertEquals(emptyList<Any>(), readings(lywsdcgq("041002d2"))) // value cut short
        val noRecord = ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC), null, -60, 0L)
        assertEquals(emptyList<Any>(), BleParser().onScanData(noRecord)) // no scan record
    }
}
