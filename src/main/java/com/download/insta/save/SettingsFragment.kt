/*
 * Builds the settings screen from its XML, shows the save folder as a summary and signs the user
 * out on a tap.
 */
package com.download.insta.save

import android.os.Bundle
import android.widget.Toast
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.download.insta.common.InstaHelper

/**
 * The folder that files are saved to, and signing out of Instagram.
 */
class SettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences, rootKey)
        findPreference<Preference>("save_dir")!!.summary = InstaHelper.getSaveDir()
        // clearCookies also sets the repository's logged-in state to false; returning true marks
        // the click as handled.
        findPreference<Preference>("sign_out")!!.setOnPreferenceClickListener {
            InstaHelper.clearCookies()
            Toast.makeText(context, R.string.signed_out, Toast.LENGTH_SHORT).show()
            true
        }
    }
}
