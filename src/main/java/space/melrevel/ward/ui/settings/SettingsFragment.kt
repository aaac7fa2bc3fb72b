package space.melrevel.ward.ui.settings

import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import space.melrevel.ward.R

/**
 * Edits the "signature" and "host" preferences that ScannerViewModel reads.
 */
class SettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.root_preferences, rootKey)
    }
}
