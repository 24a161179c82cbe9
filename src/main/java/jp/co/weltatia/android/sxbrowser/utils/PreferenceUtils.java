/*
 * Static helpers around the app's default shared preferences, plus one that ties a list
 * preference's summary to its chosen entry. The three value helpers fetch the default preferences
 * afresh on each call, so nothing is cached between them, and a value written by update is read
 * back by getBoolean under the same key.
 */
package jp.co.weltatia.android.sxbrowser.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class PreferenceUtils {

    /**
     * A list preference stores its value as text, so the number is parsed from it.
     */
    public static int getInt(Context context, String key, int defaultValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String value = pref.getString(key, null);
        // Only a missing key falls back to the default; a stored string that is not a whole
        // number, such as "abc", makes Integer.parseInt throw NumberFormatException.
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(key, defaultValue);
    }

    public static void update(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(key, value);
        // commit writes synchronously, so a read straight after this call sees the new value.
        editor.commit();
    }

    /**
     * Shows the chosen entry as the list preference's summary and keeps it in step with changes.
     */
    public static void initListPref(PreferenceActivity activity, String key) {
        ListPreference listPref = (ListPreference) activity.getPreferenceScreen().findPreference(key);
        listPref.setSummary(listPref.getEntry());
        listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference list = (ListPreference) preference;
                // newValue is the stored value string, not the label; findIndexOfValue maps it to
                // its index so the summary shows the matching label the user picked.
                list.setSummary(list.getEntries()[list.findIndexOfValue((String) newValue)]);
                return true;
            }
        });
    }
}
