/*
 * Builds a list of launchable installed apps, each with its name, package, version and icon, and
 * lets the user pick one from a dialog. startLoadInstalledApps shows a spinner and fills the
 * shared static mInstalledApps on a worker thread through getInstalledApps, then dismisses the
 * spinner. The spinner's dismiss listener shows the sorted pick list only when that list is set,
 * and hands the chosen entry to MainActivity.OnAppSelected.
 */
package it.privevex.android.gearfitlauncher;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class AppInfo {
	public Drawable mIcon;
	public String mAppName = "";
	public String mPackageName = "";
	public String mVersionName = "";
	public int mVersionCode = 0;
	
	protected static ArrayList<AppInfo> mInstalledApps;

	/**
	 * Keeps a package only if it has a launch intent. When getSysPackages is false, packages
	 * without a version name are dropped as well. The label and icon are loaded for each package
	 * that is kept.
	 */
	protected static ArrayList<AppInfo> getInstalledApps(Context context,
			boolean getSysPackages) {
		ArrayList<AppInfo> res = new ArrayList<AppInfo>();
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packs = pm.getInstalledPackages(0);
		for (int i = 0; i < packs.size(); i++) {
			PackageInfo p = packs.get(i);
			if ((!getSysPackages) && (p.versionName == null)) {
				continue;
			}
			if(pm.getLaunchIntentForPackage(p.packageName) == null ) {
				continue;
			}
			AppInfo newInfo = new AppInfo();
			newInfo.mAppName = p.applicationInfo.loadLabel(
					context.getPackageManager()).toString();
			newInfo.mPackageName = p.packageName;
			newInfo.mVersionName = p.versionName;
			newInfo.mVersionCode = p.versionCode;
			newInfo.mIcon = p.applicationInfo.loadIcon(context
					.getPackageManager());
			res.add(newInfo);
		}
		return res;
	}
	
	public static void startLoadInstalledApps(final MainActivity mainActivity, final boolean getSysPackages) {
		// Cleared first so that cancelling the spinner before the load ends finds null and shows
		// no list.
		AppInfo.mInstalledApps = null;
		final ProgressDialog pd = new ProgressDialog(mainActivity);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage(mainActivity.getString(R.string.loading_applications));
		pd.setIndeterminate(true);
		pd.setCancelable(true);
		pd.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (mInstalledApps != null) {
					final Dialog d = new Dialog(mainActivity);
					d.setTitle(mainActivity.getString(R.string.select_application));					
					LayoutInflater inflater = (LayoutInflater)mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View v = inflater.inflate(R.layout.apps_list, null, false);
					ListView applicationList = (ListView)v.findViewById(R.id.appslist);
					ApplicationAdapter listadaptor = new ApplicationAdapter(mainActivity, R.layout.row, mInstalledApps);
					// Sorts by lower-cased app name, so "alarm" comes before "Browser".
					listadaptor.sort(new Comparator<AppInfo>() {
						@SuppressLint("DefaultLocale")
						@Override
						public int compare(AppInfo lhs, AppInfo rhs) {
							return lhs.mAppName.toLowerCase().compareTo(rhs.mAppName.toLowerCase());
						}
					});
					applicationList.setAdapter(listadaptor);
					applicationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
					     AppInfo app = (AppInfo) parent.getItemAtPosition(position);
					     mainActivity.OnAppSelected(app);
					     d.dismiss();
					    }
					});
					d.setContentView(v);
					d.show();
				}
			}
		});
		pd.show();
		// The package scan runs off the UI thread; dismissing the spinner afterwards is what
		// brings up the list dialog.
		Thread t = new Thread() {
			public void run() {
				AppInfo.mInstalledApps = AppInfo.getInstalledApps(mainActivity, getSysPackages);
				// we release the dialog
				pd.dismiss();
			}
		};
		t.start();
	}
}
