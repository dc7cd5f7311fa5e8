/*
 * Hosts SettingsFragment as the whole content view by replacing android.R.id.content in one
 * fragment transaction.
 */
package it.privevex.android.gearfitlauncher;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows SettingsFragment. MainActivity reads the changed values again when it resumes.
 */
public class SettingsActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new SettingsFragment()).commit();
	}
}
