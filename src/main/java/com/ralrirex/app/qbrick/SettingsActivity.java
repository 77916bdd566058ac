/*
 * Hosts the app's preference screen in portrait and applies a language change as soon as the user
 * picks one. onCreate injects QbrickSettings and copies it, and the application, into static
 * fields. It then adds SettingsFragment, a static nested class that loads the preference XML and
 * reads those statics from its own code and from its static listener. The language list preference
 * shows its selected entry as its summary, refreshed on each change.
 */
package com.ralrirex.app.qbrick;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.google.common.base.Preconditions;

import javax.inject.Inject;

public class SettingsActivity extends PreferenceActivity {
    private static final String TAG = "SettingsActivity";

    @Inject
    QbrickSettings qbrickSettings;

    /**
     * Static so SettingsFragment and its static listeners, which hold no activity reference, can
     * reach them; they keep whatever the latest onCreate set.
     */
    private static QbrickSettings qSettings = null;
    private static QbrickApplication qbrickApplication = null;

    protected QbrickApplication getApp() {
        // Get the QbrickApplication for application-wide ops.
        Context context = getApplicationContext();
        Preconditions.checkState(context instanceof QbrickApplication);
        // Besides returning it, caches the application in the static field the language listener
        // uses.
        qbrickApplication = (QbrickApplication) context;
        return qbrickApplication;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getApp().inject(this);
        // Fails fast if injection left the field empty, before the fragment that reads qSettings
        // is added.
        Preconditions.checkNotNull(qbrickSettings);
        qSettings = qbrickSettings;

        // The fragment replaces the whole content area; it is created after qSettings is set so
        // its onCreate can read it.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only SettingsFragment may be loaded by class name when PreferenceActivity checks a
        // fragment named in the launching intent.
        return SettingsFragment.class.getName().equals(fragmentName);
    }

    public static class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_qbrick);

            Preference langPreference = findPreference("pref_key_lang");
            langPreference.setOnPreferenceChangeListener(langSettingChangeListener);
            // Sets the initial summary from the stored language, since the listener fires only on
            // later changes.
            setSummaryOfListPref(langPreference, qSettings.getPrefLang());
        }

        private static void setSummaryOfListPref(Preference preference, Object value) {
            Preconditions.checkArgument(preference instanceof ListPreference);

            String stringValue = value.toString();
            ListPreference listPreference = (ListPreference) preference;

            // Set the summary to reflect the new value.
            int idx = listPreference.findIndexOfValue(stringValue);
            // Example: if value matches the second entry value, the summary shows getEntries()[1];
            // a value not in the list clears the summary.
            preference.setSummary(idx >= 0 ? listPreference.getEntries()[idx] : null);
        }

        private static Preference.OnPreferenceChangeListener langSettingChangeListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                Preconditions.checkNotNull(qSettings);
                Preconditions.checkArgument(preference.getKey().equals("pref_key_lang"));

                // The preference stores the new value only after this returns true.
                String lang = value.toString();
                LogUtils.d(TAG, "Now, language settings will be changed to " + lang);
                // Applies the new language through QbrickSettings, passing the cached application.
                qSettings.changeLang(qbrickApplication, lang);

                // Language change handled, reflect the new value to the summary.
                setSummaryOfListPref(preference, value);
                return true;
            }
        };

        private static Preference.OnPreferenceChangeListener listSettingChangeListener = new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                // We do nothing for the change, except setting the new value to summary.
                setSummaryOfListPref(preference, value);
                return true;
            }
        };
    }
}
