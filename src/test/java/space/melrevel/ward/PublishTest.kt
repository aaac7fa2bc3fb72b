/*
 * Checks end to end that readings reach an MQTT broker. Before each test, a subscriber connects to
 * the local broker and listens on every topic under ward/, and the fixed manufacturer and model
 * give the zone. Topics are expected as ward, signature, zone, sensor name and value type, with
 * the value as the payload, and with no signature nothing is published. The last test uses a bare
 * socket only to see that the host setting is used.
 */
package space.melrevel.ward

import android.content.DialogInterface
import android.os.Looper
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.navigation.findNavController
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import org.fusesource.mqtt.client.BlockingConnection
import org.fusesource.mqtt.client.MQTT
import org.fusesource.mqtt.client.QoS
import org.fusesource.mqtt.client.Topic
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.TimeUnit

/** Needs the MQTT broker on localhost:1883 (mosquitto, started by .ci/run). */
@RunWith(RobolectricTestRunner::class)
class PublishTest {

    private lateinit var subscriber: BlockingConnection

    @Before
    fun subscribe() {
        // Must run before the app starts, so that its view models bind to this test's application.
        forgetEarlierApplication()
        ShadowBuild.setManufacturer("Maker")
        ShadowBuild.setModel("M-1 Pro")
        subscriber = MQTT().apply { setHost("tcp://localhost:1883") }.blockingConnection()
        subscriber.connect()
        subscriber.subscribe(arrayOf(Topic("ward/#", QoS.AT_LEAST_ONCE)))
    }

    @After
    fun disconnect() = subscriber.disconnect()

    private fun connectedApp(): MainActivity {
        val activity = startApp().get()
        // The connection state is set from the MQTT client's threads, so the test polls the main
        // looper until the screen shows connected.
        waitUntil { activity.text(R.id.state_cloud) == "connected" }
        return activity
    }

    @Test
    fun publishesEachReadingOnceASignatureIsSet() {
        // Uses commit so the signature is written before the app reads it on start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
            .edit().putString("signature", "home").commit()
        val activity = connectedApp()
        activity.deliver(scanResult(lywsdcgq("041002d200")))
        val message = subscriber.receive(10, TimeUnit.SECONDS)!!
        assertEquals("ward/home/MakerM1Pro/LYWSDCGQEEFF/temperature", message.topic)
        assertEquals("21.0", String(message.payload))
        message.ack()
        waitUntil { activity.text(R.id.state_cloud) == "uploading" }
    }

    @Test
    fun publishesNothingWithoutASignature() {
        connectedApp().deliver(scanResult(lywsdcgq("041002d200")))
        // Nothing arriving within two seconds is taken to mean that nothing was published.
        assertNull(subscriber.receive(2, TimeUnit.SECONDS))
    }

    @Test
    fun signatureSetInSettingsShowsAtOnceAndGoesIntoTheTopic() {
        val activity = connectedApp()
        val navController = activity.findNavController(R.id.nav_host_fragment)
        navController.navigate(R.id.nav_gallery)
        shadowOf(Looper.getMainLooper()).idle()
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        val settings = host.childFragmentManager.primaryNavigationFragment as PreferenceFragmentCompat
        settings.findPreference<Preference>("signature")!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The preference's edit dialog is found by the tag that the preference library gives it.
        val dialog = (settings.parentFragmentManager
            .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG") as DialogFragment)
            .dialog as AlertDialog
        dialog.findViewById<EditText>(android.R.id.edit)!!.setText("attic")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        navController.navigate(R.id.nav_home)
        shadowOf(Looper.getMainLooper()).idle()
        // Back on the scanner screen, the new signature must show without restarting the app.
        assertEquals("attic", activity.text(R.id.value_signature))
        activity.deliver(scanResult(lywsdcgq("041002d200")))
        assertEquals(
            "ward/attic/MakerM1Pro/LYWSDCGQEEFF/temperature",
            subscriber.receive(10, TimeUnit.SECONDS)!!.topic
        )
    }

    @Test
    fun connectsToTheBrokerNamedByTheHostSetting() {
        // A server socket on a free loopback port is enough here. The test passes once the app
        // opens a connection to it and fails if none comes within ten seconds.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { broker ->
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("host", "tcp://localhost:${broker.localPort}").commit()
            startApp()
            broker.soTimeout = 10_000
            broker.accept().close()
        }
    }
}
