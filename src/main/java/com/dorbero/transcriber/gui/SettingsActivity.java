/*
 * Shows a settings screen: onCreate puts a SettingsFragment in the activity's content area, and
 * the fragment loads its entries from R.xml.preferences. It uses the framework PreferenceFragment
 * and getFragmentManager, not the support library's.
 */
package com.dorbero.transcriber.gui;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;

import com.dorbero.transcriber.R;

/**
 * Shows the preferences in R.xml.preferences; they are stored in the default shared preferences.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // android.R.id.content is the activity's own root, so no layout is set first.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }

    public static class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
