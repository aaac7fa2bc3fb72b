/*
 * Holds the scanner's UI state as LiveData and owns an MQTT client that is built from stored
 * preferences. The setters and the log update through postValue, so they can be called from any
 * thread; observers receive the values later on the main thread, and a rapid series of posts may
 * deliver only the last one. A preference listener keeps the signature in step with the
 * "signature" key. Properties and the init block run in declaration order, and the client is
 * created last.
 */
package space.melrevel.ward.ui.scanner

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import space.melrevel.ward.R
import space.melrevel.ward.mqtt.MQTTClient
import java.net.URISyntaxException
import java.util.ArrayList
import java.util.Date

class ScannerViewModel @Throws(URISyntaxException::class) constructor(application: Application) :
  AndroidViewModel(application) {
  val logData: MutableLiveData<List<MsgLog>>
  val logStorage: ArrayList<MsgLog>
  val signatureData: MutableLiveData<String?>
  val zoneData: MutableLiveData<String?>
  val cloudStateData: MutableLiveData<Int>
  val defaultSharedPreferences: SharedPreferences =
    PreferenceManager.getDefaultSharedPreferences(application)
  /**
   * It is kept in a field because SharedPreferences holds registered listeners only weakly.
   */
  val listener: SharedPreferences.OnSharedPreferenceChangeListener = object : SharedPreferences.OnSharedPreferenceChangeListener {
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
      if (key == "signature") {
        signatureData.postValue(sharedPreferences.getString(key, null))
      }
    }
  }

  /**
   * The timestamp is taken when the entry is created; addLogMsg only ever passes Strings as msg.
   */
  class MsgLog(val msg: Any) {
    val timestamp: Date = Date()
  }

  fun setZone(zone: String) {
    zoneData.postValue(zone)
  }

  /**
   * With 60 entries stored, adding one makes 61, and the oldest is removed to bring it back to 60.
   * toList posts a snapshot, so later changes to logStorage do not alter a list that observers
   * already hold.
   */
  fun addLogMsg(msg: String) {
    logStorage.add(MsgLog(msg))
    // Keep only the most recent 60 messages
    if (logStorage.size > 60) {
      logStorage.removeAt(0)
    }
    logData.postValue(logStorage.toList())
  }

  fun addLogMsg(msg: Int) {
    // Resolves the resource id through the application's resources and logs the resulting text.
    addLogMsg(getString(msg))
  }

  fun setCloudState(state: Int) {
    // The fragment passes this value to getString, so it must be a string resource id.
    cloudStateData.postValue(state)
  }

  private fun getString(msg: Int): String {
    val application = getApplication<Application>()
    return application.resources.getString(msg)
  }

  fun publishData(sensorName: String, paramType: String, value: Float) {
    mqtt.publishData(sensorName, paramType, value)
  }

  override fun onCleared() {
    super.onCleared()
  }

  init {
    defaultSharedPreferences.registerOnSharedPreferenceChangeListener(listener)
    // Setting value directly, rather than posting it, makes the stored signature available
    // synchronously as soon as the model is created.
    signatureData = MutableLiveData<String?>().apply {
      value = defaultSharedPreferences.getString("signature", null)
    }
    zoneData = MutableLiveData<String?>().apply {
      value = null
    }
    logData = MutableLiveData<List<MsgLog>>()
    cloudStateData = MutableLiveData<Int>().apply {
      // The state shows as disconnected until the MQTT client reports otherwise through
      // setCloudState.
      value = R.string.disconnected
    }
    logStorage = ArrayList()
  }

  /**
   * Built after the init block, so the LiveData fields that its connection reports to are
   * already assigned.
   */
  val mqtt: MQTTClient =
    MQTTClient(
      defaultSharedPreferences
        .getString("host", application.getString(R.string.mqtt_host_default))!!,
      application.getString(R.string.topic_prefix),
      this
    )
}
