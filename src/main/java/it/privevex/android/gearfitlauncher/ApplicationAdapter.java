/*
 * Binds AppInfo entries to rows inflated from a layout the caller passes in. Each row's icon and
 * title are filled from the entry at that position.
 */
package it.privevex.android.gearfitlauncher;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the installed applications list: each row shows the app's icon and name.
 */
public class ApplicationAdapter extends ArrayAdapter<AppInfo> {
	/**
	 * Layout id for new rows. It is kept here because getView inflates rows itself instead of
	 * using ArrayAdapter's text-only binding.
	 */
	private final int mResource;

	public ApplicationAdapter(Context context, int resource, List<AppInfo> apps) {
		super(context, resource, apps);
		mResource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// A recycled row is reused as is. Only a fresh row is inflated, with attachToRoot false so
		// the list adds it itself.
		if (row == null)
			row = LayoutInflater.from(getContext()).inflate(mResource, parent, false);
		AppInfo app = getItem(position);
		((ImageView) row.findViewById(R.id.appicon)).setImageDrawable(app.mIcon);
		((TextView) row.findViewById(R.id.apptitle)).setText(app.mAppName);
		return row;
	}
}
