package com.obtenix.util.ui;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;

import com.obtenix.util.R;

import java.util.Arrays;

/**
 * Fragment used to display a bunch of settings.
 *
 */
@SuppressLint("NewApi")
public abstract class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * @return The ID of the preference resource to load.
     */
    public abstract int getPreferenceResourceId();

     /**
      * Summaries can only be set once the resource has been loaded into the preference screen, so
      * this loop has to follow addPreferencesFromResource.
      */
     @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(getPreferenceResourceId());
        // Only top-level entries are visited here; initSummaries recurses into categories.
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            initSummaries(getPreferenceScreen().getPreference(i));
        }
    }

    /**
     * This method is called after the summary for a preference has been set.
     *
     * @param preference
     */
    public void onPreferenceChanged(Preference preference) {

    }

    /**
     * Summaries follow value changes only while resumed. A change made while paused is not
     * reflected until another change to that key arrives.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregister the listener while paused
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys that are not on this screen give null and are ignored.
        Preference preference = findPreference(key);
        if (preference != null) {
            updatePreferenceSummary(preference);
        }
    }

    /**
     * Initializes the pref summaries to match current values.
     *
     * @param pref
     */
    private void initSummaries(Preference pref) {
        // Nested categories are walked recursively. Any other container, such as a nested
        // PreferenceScreen, is passed on as a single preference, and its children are not visited.
        if (pref instanceof PreferenceCategory) {
            PreferenceCategory preferenceCategory = (PreferenceCategory) pref;
            for (int i = 0; i < preferenceCategory.getPreferenceCount(); i++) {
                initSummaries(preferenceCategory.getPreference(i));
            }
        } else {
            updatePreferenceSummary(pref);
        }
    }

    /**
     * Updates a summary to match it's preference value.
     *
     * @param pref
     */
    private void updatePreferenceSummary(Preference pref) {
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            CharSequence summary = getPreferenceSummary(listPref.getKey(), listPref.getValue(), listPref.getEntry());

            // A null from the hook falls back to the entry label. That label is itself null when
            // the value matches no entry.
            if (summary == null) {
                summary = listPref.getEntry();
            }

            pref.setSummary(summary);
        } else if (pref instanceof EditTextPreference) {
            EditTextPreference editPref = (EditTextPreference) pref;
            CharSequence summary = getPreferenceSummary(editPref.getKey(), editPref.getText());

            if (summary == null) {
                summary = editPref.getText();
            }

            pref.setSummary(summary);
        } else if (pref.getClass().equals(Preference.class)) {
            if (pref.getKey() != null) {
                pref.setSummary(getPreferenceSummary(pref.getKey()));
            }
        }

        // This runs for every preference passed in, including those whose summary was left alone,
        // and also during the initial load.
        onPreferenceChanged(pref);
    }

    /**
     * Get's a summary for a preference using key and value.
     *
     * @param key   The preference's key.
     * @param value The preference's value.
     * @param entry
     * @return
     */
    public String getPreferenceSummary(String key, String value, CharSequence entry) {
        return null;
    }

    /**
     * Get's a summary for a preference using key.
     *
     * @param key   The preference's key.
     * @return
     */
    public String getPreferenceSummary(String key) {
        return null;
    }

    /**
     * Get's a summary for a preference using key and value.
     *
     * @param key   The preference's key.
     * @param text  The text of the edit preference.
     * @return
     */
    public String getPreferenceSummary(String key, CharSequence text) {
        return null;
    }

    /**
     * Returns one mask character per input character, so a 5-character password shows five masks.
     * Only the first character of the mask resource is used.
     */
    public String getPasswordSummary(CharSequence password) {
        char[] passwordToDisplay = new char[password.length()];
        Arrays.fill(passwordToDisplay, getActivity().getString(R.string.password_mask).charAt(0));
        return new String(passwordToDisplay);
    }
}
