/*
 * Holds one MQTT callback connection that starts connecting when the object is built and reports
 * its state to the scanner view model. Listener events set isConnected, the cloud state and the
 * log. publishData sends each sensor reading under a topic built from the prefix and the view
 * model's current signature and zone.
 */
package space.melrevel.ward.mqtt

import java.net.URISyntaxException

import org.fusesource.hawtbuf.Buffer
import org.fusesource.hawtbuf.UTF8Buffer
import org.fusesource.mqtt.client.Callback
import org.fusesource.mqtt.client.CallbackConnection
import org.fusesource.mqtt.client.Listener
import org.fusesource.mqtt.client.MQTT
import org.fusesource.mqtt.client.QoS

import space.melrevel.ward.R
import space.melrevel.ward.ui.scanner.ScannerViewModel

/**
 * setHost throws URISyntaxException when url cannot be parsed, so construction fails before any
 * connection exists.
 */
class MQTTClient @Throws(URISyntaxException::class) constructor(
    url: String,
    val topicPrefix: String,
    val scannerViewModel: ScannerViewModel
) {

    private val connection: CallbackConnection
    /**
     * Only the listener callbacks write this flag; publishData reads it to decide whether to send.
     */
    var isConnected = false

    init {
        val mqtt = MQTT().apply {
            setHost(url)
        }
        connection = mqtt.callbackConnection()

        connection.listener(object : Listener {
            override fun onFailure(value: Throwable?) {
                scannerViewModel.addLogMsg("Failed to connect")
            }

            override fun onPublish(topic: UTF8Buffer?, body: Buffer?, ack: Runnable?) {
                scannerViewModel.addLogMsg("Published")
            }

            override fun onConnected() {
                isConnected = true
                scannerViewModel.setCloudState(R.string.connected)
                scannerViewModel.addLogMsg(R.string.connected)
            }

            override fun onDisconnected() {
                isConnected = false
                scannerViewModel.setCloudState(R.string.disconnected)
                scannerViewModel.addLogMsg(R.string.disconnected)
            }

        })

        connection.connect(object : Callback<Void> {
            override fun onSuccess(value: Void?) {
            }

            override fun onFailure(value: Throwable?) {
            }
        })

    }

    fun publishData(sensorName: String, paramType: String, value: Float) {
        val signatureData = scannerViewModel.signatureData.value
        val zoneData = scannerViewModel.zoneData.value
        // Readings that arrive while disconnected, or before signature and zone are known, are
        // dropped rather than queued.
        if (isConnected && signatureData != null && zoneData != null) {
            // The publish runs on the connection's own dispatch queue, not on the caller's thread.
            connection.dispatchQueue.execute {
                // For example, prefix "p", signature "s1", zone "z9", sensor "t3456" and param
                // "temp" give "p/s1/z9/t3456/temp", and 21.5 is sent as the text "21.5".
                val topic = topicPrefix + "/${signatureData}/${zoneData}/$sensorName/$paramType"
                // At-least-once delivery means the broker may receive duplicates, and retain false
                // means it keeps no last value for new subscribers.
                connection.publish(
                    topic,
                    value.toString().toByteArray(),
                    QoS.AT_LEAST_ONCE,
                    false,
                    object : Callback<Void> {
                        override fun onSuccess(value: Void?) {
                            scannerViewModel.setCloudState(R.string.uploading)
                        }

                        override fun onFailure(value: Throwable?) {
                            scannerViewModel.addLogMsg("Failed to publish" + value?.message)
                        }
                    })
            }
        }

    }


}
