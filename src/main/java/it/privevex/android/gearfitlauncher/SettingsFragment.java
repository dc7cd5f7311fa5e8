/*
 * Builds the settings screen from R.xml.settings. For the rotation and scroll-direction lists, it
 * shows as summary the display label that matches the stored value. A change listener on each list
 * updates that summary when the user picks a new value.
 */
package it.privevex.android.gearfitlauncher;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

public class SettingsFragment extends PreferenceFragment
{
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings);

        SharedPreferences sharedPrefs = getPreferenceManager().getSharedPreferences();

        //Rotation list
        ListPreference rotationList = (ListPreference)findPreference("FIT_ICONS_ROTARTION");
        // Same key and default as Settings.load, so the summary matches the value the launcher
        // uses when nothing is stored yet.
        String rotationValue = sharedPrefs.getString("FIT_ICONS_ROTARTION", "0");
        // Looks up the label for the stored value from the IconsRotation and IconsRotationValues
        // arrays.
        String rotation = Common.getArrayValue(getActivity(), R.array.IconsRotation, R.array.IconsRotationValues, rotationValue);
        rotationList.setSummary(rotation);
        rotationList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                String rotation = Common.getArrayValue(getActivity(), R.array.IconsRotation, R.array.IconsRotationValues, (String) newValue);
                preference.setSummary(rotation);

                // Returning true accepts the change, so the preference stores it. The summary is
                // set from newValue because the listener runs before the new value is saved.
                return true;
            }
        });

        //Scroll direction
        ListPreference scrollList = (ListPreference)findPreference("FIT_SCROLL_DIRECTION");
        // The default 90 matches Settings.load. MenuDialog treats it as button mode because it is
        // not 0.
        String scrollDirectionValue = sharedPrefs.getString("FIT_SCROLL_DIRECTION", "90");
        String scrollDirection = Common.getArrayValue(getActivity(), R.array.ScrollDirection, R.array.ScrollDirectionValues, scrollDirectionValue);
        scrollList.setSummary(scrollDirection);
        scrollList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                String scrollDirection = Common.getArrayValue(getActivity(), R.array.ScrollDirection, R.array.ScrollDirectionValues, (String) newValue);
                preference.setSummary(scrollDirection);

                return true;
            }
        });
    }

}
