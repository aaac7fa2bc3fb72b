/*
 * Turns a BLE scan result into sensor readings by parsing service data advertised under a UUID
 * whose first group is 0000fe95. onScanData hands the result to extractValuesFromAdvertisement,
 * which checks each entry's flag byte, product id and object type against the Constants tables. It
 * then decodes a little-endian value of 1 to 4 bytes into SensorData. dataToHex turns raw bytes
 * into the hex strings used as keys into those tables.
 */
package space.melrevel.ward.ble

import android.bluetooth.le.ScanResult

class BleParser {
    
    /**
     * Always returns a list, which is empty when nothing could be decoded.
     */
    fun onScanData(result: ScanResult?): List<SensorData>? {
        return extractValuesFromAdvertisement(result)
    }

    private fun extractValuesFromAdvertisement(result: ScanResult?): List<SensorData>? {
        val sensorData: MutableList<SensorData> = mutableListOf()
        // Gives no readings if result, its scan record or its service data is null. Any entry that
        // fails a check below ends the loop, so later entries are not read.
        for (sd in result?.scanRecord?.serviceData ?: return sensorData) {
            // For example, "0000fe95-0000-1000-8000-00805f9b34fb" splits into groups whose first
            // is "0000fe95".
            val serviceUUID = sd.key?.toString()?.split("-") ?: break
            if (serviceUUID.isEmpty() || "0000fe95" != serviceUUID[0]) {
                break
            }
            val servData = sd.value
            if (servData.size < 4) {
                break
            }
            // Bytes 2 and 3 are written in array order, so 0x5b,0x05 gives "5b05". The size check
            // above guarantees both bytes exist.
            val productId = dataToHex(servData, 2, 2)
            if (!Constants.XIAOMI_SUPPORTED_SENSORS.containsKey(productId)) {
                break
            }
            var p: Int
            // Byte 0 holds flags: 0x08 marks encryption, 0x40 says an object is present, and 0x20
            // selects the object offset below.
            val isEncrypted = servData[0].toInt() and 0x08 > 0
            val hasObject = servData[0].toInt() and 0x40 > 0
            if (isEncrypted || !hasObject) {
                break   // ignore encrypted data or data without an object
            }
            p = if (servData[0].toInt() and 0x20 > 0) {
                12
            } else {
                11
            }
            // Room for the object's type and length bytes
            if (servData.size < p + 3) {
                break
            }
            // At p the object has two type bytes and then one length byte, and p moves past all
            // three to the value. For example, with p=11 the type is at 11–12, the length at 13,
            // and the value starts at 14.
            val valueLength = servData[p + 2].toInt()
            p += 3
            // Reads the two type bytes before the length, so 0x0d,0x10 gives "0d10".
            val objectType = dataToHex(servData, p - 3, 2)
            val valueType = Constants.XIAOMI_VALUE_TYPES[objectType]
            if (valueType == null || valueType.isEmpty()) {
                break
            }
            // A length outside 1..4 passes this check but matches no branch below, so that entry
            // adds nothing.
            if (valueLength in 1..4 && servData.size < p + valueLength) {
                break
            }
            when (valueLength) {
                1 -> {
                    // 8 bits (int) value
                    val intValue = servData[p].toUByte().toInt().toFloat()
                    // Not null, since productId passed the containsKey check above.
                    sensorData += SensorData(Constants.XIAOMI_SUPPORTED_SENSORS[productId]!!, result.device.address,valueType, intValue, result)
                }
                2 -> {
                    // 16 bits (int) value
                    val intValue = ((servData[p + 1].toUByte().toInt() shl 8) or
                            servData[p].toUByte().toInt()).toFloat()
                    val value = when (valueType) {
                        // Temperature is signed, so it can go below zero.
                        "temperature" -> {
                            // toShort reinterprets the 16 bits as signed, so 0xff9c becomes -100,
                            // giving -10.0.
                            intValue.toInt().toShort() / 10f
                        }
                        "humidity", "ph" -> {
                            intValue / 10f
                        }
                        "formaldehyde" -> {
                            intValue / 100f
                        }
                        else -> {
                            intValue
                        }
                    }
                    sensorData +=
                        SensorData(Constants.XIAOMI_SUPPORTED_SENSORS[productId]!!, result.device.address,valueType, value, result)
                }
                3 -> {
                    // 24 bits (int) value
                    val intValue = ((servData[p + 2].toUByte().toInt() shl 16) or
                            (servData[p + 1].toUByte().toInt() shl 8) or
                            servData[p].toUByte().toInt()).toFloat()
                    sensorData +=
                        SensorData(Constants.XIAOMI_SUPPORTED_SENSORS[productId]!!, result.device.address,valueType, intValue, result)
                }
                // Two 16-bit little-endian values, each divided by 10, the first signed. They are
                // always reported as temperature and humidity, whatever valueType is.
                4 -> {
                    // 32 bits (int) temp and humidity
                    val intValue1 = ((servData[p + 1].toUByte().toInt() shl 8) or
                            servData[p].toUByte().toInt()).toFloat()
                    val intValue2 = ((servData[p + 3].toUByte().toInt() shl 8) or
                            servData[p + 2].toUByte().toInt()).toFloat()
                    sensorData += SensorData(
                        Constants.XIAOMI_SUPPORTED_SENSORS[productId]!!,
                        result.device.address,
                        "temperature",
                        (intValue1.toInt().toShort() / 10f),
                        result
                    )
                    sensorData += SensorData(
                        Constants.XIAOMI_SUPPORTED_SENSORS[productId]!!,
                        result.device.address,
                        "humidity",
                        (intValue2 / 10f),
                        result
                    )
                }
            }
        }
        return sensorData
    }

    /**
     * Holds one decoded reading together with the scan result it came from.
     */
    class SensorData(val sensorType: String, val sensorMac: String, val valueType: String, val value: Float, val scanResult: ScanResult)

    /**
     * Writes two lowercase hex digits for each of len bytes starting at offset. It returns "" for
     * null data, and an index past the array end throws.
     */
    private fun dataToHex(data: ByteArray?, offset: Int, len: Int): String {
        data ?: return ""
        val sb = StringBuilder()
        for (i in offset until offset + len) sb.append("%02x".format(data[i]))
        return sb.toString()
    }

    private fun trace(data: ByteArray?): String {
        return dataToHex(data, 0, data!!.size)
    }

    /**
     * Supported Xiaomi sensor models by product id,
     * and value type names by object type
     */
    object Constants {
        /**
         * Keys are product ids in the form dataToHex produces from bytes 2–3. Values are the model
         * names reported as sensorType.
         */
        val XIAOMI_SUPPORTED_SENSORS = mapOf(
            "0a04" to "WX08ZM",
            "4703" to "CGG1",
            "5b04" to "LYWSD02",
            "5b05" to "LYWSD03MMC",
            "5d01" to "HHCCPOT002",
            "9800" to "HHCCJCY01",
            "aa01" to "LYWSDCGQ",
            "bc03" to "GCLS002",
            "d306" to "MHO-C303",
            "df02" to "JQJCY01YM",
            "fffe" to "WRDSNR01"
        )
        /**
         * Keys are object types as read from the two bytes before the length byte. Values become
         * valueType and pick the scaling used for 2-byte values.
         */
        val XIAOMI_VALUE_TYPES = mapOf(
            "0410" to "temperature",
            "0610" to "humidity",
            "0710" to "illuminance",
            "0810" to "moisture",
            "0910" to "fertility",
            "1010" to "formaldehyde",
            "1210" to "switch",
            "1310" to "consumable",
            "0a10" to "battery",
            "0d10" to "temp+humi",
            "ff10" to "concentration",
            "fffa" to "volume",
            "fffb" to "weight",
            "fffc" to "ph",
            "fffe" to "co2"
        )
        const val TAG = "BleScanner"
    }

}
