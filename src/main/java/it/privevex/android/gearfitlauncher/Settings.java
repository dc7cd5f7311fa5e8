/*
 * Holds the app's preferences in static fields read by MainActivity and MenuDialog. load fills the
 * fields from the default SharedPreferences, using defaults for missing keys. save writes them
 * back under the same keys.
 */
package it.privevex.android.gearfitlauncher;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class Settings
{
    public static boolean mCenterIcons;
    public static int mIconRotation;
    public static int mScrollDirection;
    public static long mFirstLaunchMillis;
    public static boolean mCharityDone;

    public static void load(Context ctx)
    {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        mCenterIcons = sharedPrefs.getBoolean("FIT_CENTER_ICONS", true);
        // Rotation and scroll direction are stored as strings, as list preferences keep them, and
        // are parsed here. A non-numeric string throws NumberFormatException.
        mIconRotation = Integer.parseInt(sharedPrefs.getString("FIT_ICONS_ROTARTION", "0"));
        mScrollDirection = Integer.parseInt(sharedPrefs.getString("FIT_SCROLL_DIRECTION", "90"));
        // Until this key is saved, each load reports the current time as the first launch.
        mFirstLaunchMillis = sharedPrefs.getLong("ANDROID_FIRST_LAUNCH_MILLIS", Calendar.getInstance().getTimeInMillis());
        mCharityDone = sharedPrefs.getBoolean("ANDROID_CHARITY_DONE", false);
    }

    public static void save(Context ctx)
    {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        prefsEditor.putBoolean("FIT_CENTER_ICONS", mCenterIcons);
        prefsEditor.putString("FIT_ICONS_ROTARTION", "" + mIconRotation);
        prefsEditor.putString("FIT_SCROLL_DIRECTION", "" + mScrollDirection);
        prefsEditor.putLong("ANDROID_FIRST_LAUNCH_MILLIS", mFirstLaunchMillis);
        prefsEditor.putBoolean("ANDROID_CHARITY_DONE", mCharityDone);
        // apply writes asynchronously and reports no failure.
        prefsEditor.apply();
    }
}
