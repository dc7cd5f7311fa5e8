/*
 * Loads the installed-app list in the background while a spinner dialog that cannot be cancelled
 * is shown; the dialog opens before the load and closes after it.
 */
package it.privevex.android.gearfitlauncher;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

public class AppInfoAsyncTask extends AsyncTask<Object, Void, ArrayList<AppInfo>> {
	private Context mContext;
	private ProgressDialog dialog;
	
	public AppInfoAsyncTask(Context context) {
		mContext = context;
	}

	@Override
	protected void onPreExecute() {
		Log.d("DBG", "showing dialog");
		
		dialog = new ProgressDialog(mContext);
		dialog.setMessage("Pippo");
		dialog.setIndeterminate(false);
		dialog.setCancelable(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.show();
		
		super.onPreExecute();
	}

	@Override
	protected ArrayList<AppInfo> doInBackground(Object... params) {
		Log.d("DBG", "processing");
		// params[1] must be a Boolean that says whether packages without a version name are kept;
		// params[0] is not read.
		boolean getSysPackages = (Boolean)params[1];
		return AppInfo.getInstalledApps(mContext, getSysPackages);
	}

	@Override
	protected void onPostExecute(ArrayList<AppInfo> result) {
		Log.d("DBG", "dismissing dialog");
		dialog.dismiss();
		
		super.onPostExecute(result);
	}

}
