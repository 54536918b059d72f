/*
 * Builds the preference list from the app_preferences XML; changes go to the default shared
 * preferences, which RadarActivity reads.
 */
package com.talnevex.marcianitogo;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

public class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.app_preferences,rootKey);
    }
}
