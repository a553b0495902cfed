/*
 * Holds the app's single activity. On creation it loads the default shared preferences into a
 * static field and applies the stored language, or else the device's, to the resources. It then
 * fills the whole content area with the settings fragment. The static getters read that field, so
 * they work only after some onCreate has run.
 */
package net.ixdaza.threedprintingcost;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import java.util.Locale;

import net.ixdaza.threedprintingcost.ui.settings.SettingsFragment;

public class MainActivity extends AppCompatActivity {

    public static SharedPreferences prefs;

    public static String getLocale() {
        return prefs.getString("lang", Locale.getDefault().getLanguage());
    }

    public static boolean isPremiumVersion() {
        return prefs.getBoolean("premium_upgrade", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Configuration configuration = getResources().getConfiguration();
        // The configuration changes before super.onCreate and before the fragment is added, so
        // views inflated afterwards read strings in the chosen language.
        configuration.setLocale(new Locale(getLocale()));
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }
}
