/*
 * A runnable example that shows the utility library's SettingsFragment in a plain activity and
 * prints each preference's summary before and after a change, then prints the EULA text. The
 * subclass supplies the preference XML and a masked summary for the password. showSettings seeds
 * the default shared preferences before adding the fragment, so the first summaries already show
 * those values. UtilActivityJobsTest reuses showSettings for its own assertions.
 */
package com.obtenix.util;

import android.app.Activity;
import android.content.Context;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import com.obtenix.android.map.R;
import com.obtenix.util.ui.Eula;
import com.obtenix.util.ui.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * An example of the utility library as a program uses it: a settings screen whose summaries follow
 * the values (the password masked), and the EULA text in the device's language.
 * Run: mvn -q test -Dtest=SettingsExample
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsExample
{
    /** The program's settings screen: the library's fragment with the program's preferences. */
    public static class ExampleSettings extends SettingsFragment
    {
        @Override
        public int getPreferenceResourceId()
        {
            return R.xml.util_example_settings;
        }

        @Override
        public String getPreferenceSummary(String key, CharSequence text)
        {
            // Only the password key with a non-null text gets a masked summary. Every other key,
            // and a null text, yields null.
            return "password".equals(key) && text != null ? getPasswordSummary(text) : null;
        }
    }

    /** Hosts the settings screen. */
    public static ActivityController<Activity> showSettings(Context context)
    {
        // commit stores the values synchronously, before the fragment is created and reads them.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("user", "ada").putString("password", "s3cret").commit();
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        // commitNow attaches the fragment before returning, so findFragmentByTag("settings") finds
        // it right away. Callers rely on that tag.
        host.get().getFragmentManager().beginTransaction().add(android.R.id.content, new ExampleSettings(), "settings").commitNow();
        return host;
    }

    static void print(SettingsFragment settings)
    {
        // Each key must exist in the preference XML, because a missing one makes findPreference
        // return null and getSummary throw.
        for (String key : new String[] {"units", "user", "password"})
            System.out.println(key + ": " + settings.findPreference(key).getSummary());
    }

    @Test
    public void run()
    {
        Activity host = showSettings(org.robolectric.RuntimeEnvironment.getApplication()).get();
        SettingsFragment settings = (SettingsFragment) host.getFragmentManager().findFragmentByTag("settings");
        print(settings);
        // As the user would: through the preferences.
        ((ListPreference) settings.findPreference("units")).setValue("imperial");
        ((EditTextPreference) settings.findPreference("password")).setText("longer secret");
        // Runs anything the changes posted to the main looper before the summaries are printed
        // again.
        ShadowLooper.idleMainLooper();
        System.out.println("-- after a change");
        print(settings);
        System.out.println("-- EULA");
        // Takes the activity as its context, so the text comes from the device's current
        // resources.
        System.out.println(Eula.getEulaText(host));
    }
}
