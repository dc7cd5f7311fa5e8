/*
 * Represents a launcher entry that stores an Intent serialized in mUri and starts it in launch.
 * pickShortcut asks the system to choose an app that creates shortcuts, and that app's result
 * feeds the CreateNew(Intent) overload. CreateNew(AppInfo) instead builds the entry from an
 * installed package's launch intent. Both overloads insert the row, set prog, and then obtain an
 * icon and save it as a PNG under the row id.
 */
package it.privevex.android.gearfitlauncher;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Parcelable;
import android.widget.Toast;

import java.net.URISyntaxException;

public class GenericShortcut extends GenericAction {
	/**
	 * Request codes that identify the pick and create results in the activity's result handling.
	 */
	public static final int REQUEST_PICK_SHORTCUT = 256;
	public static final int REQUEST_CREATE_SHORTCUT = 512;	
	/**
	 * Written with Intent.toUri(0) and read back with Intent.parseUri(mUri, 0) in launch.
	 */
	protected String mUri;
	
	GenericShortcut() {
		mActionType = ACTION_TYPE_SHORTCUT;
	}
	
	/**
	 * Adds the uri column to the base columns, so inserts store the target intent.
	 */
	public ContentValues getValues() {
		ContentValues v = super.getValues();
        v.put("uri", mUri);
		return v;
	}
	
	public String ToString() {
		return super.ToString() + "\nUri: " + mUri;
	}

	/**
	 * ACTION_PICK_ACTIVITY with an ACTION_CREATE_SHORTCUT template lists the activities that can
	 * create shortcuts; the choice returns under REQUEST_PICK_SHORTCUT.
	 */
	public static void pickShortcut(Activity activity) {
		Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
		Intent createShortcutIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
		pickIntent.putExtra(Intent.EXTRA_INTENT, createShortcutIntent);
		activity.startActivityForResult(pickIntent, REQUEST_PICK_SHORTCUT);
	}

	/**
	 * Uses the app name as the label and the package's launch intent as the target.
	 */
	public static GenericShortcut CreateNew(Context context, AppInfo app, Long parentId) {
		GenericShortcut s = new GenericShortcut();
		s.mDescription = app.mAppName;
        Intent appShortcut = context.getPackageManager().getLaunchIntentForPackage(app.mPackageName);
		s.mUri = appShortcut.toUri(0);
		s.mParentId = parentId;
        SQLiteDatabase sqlDB = DBHelper.GetDB(context);		
        ContentValues values = s.getValues();
        values.remove("id");
        values.remove("prog");
        s.mId = sqlDB.insert("actions", null, values);
        s.loadProg(context);
		// Renders the drawable into a bitmap at its intrinsic size; setting the bounds to the
		// whole canvas makes the drawable fill it.
		s.mIcon = Bitmap.createBitmap(app.mIcon.getIntrinsicWidth(), app.mIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(s.mIcon); 
	    app.mIcon.setBounds(0,0,canvas.getWidth(),canvas.getHeight()); 
	    app.mIcon.draw(canvas);
        s.saveIcon(context);
		return s;
	}

	public static GenericShortcut CreateNew(Context context, Intent intent, Long parentId) {
		GenericShortcut s = new GenericShortcut();
		// The shortcut result carries a name, the target intent, and an icon given either as a
		// bitmap or as a resource reference.
		s.mDescription = intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
		Intent intentShortcut = intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		s.mUri = intentShortcut.toUri(0);
		s.mParentId = parentId;
        SQLiteDatabase sqlDB = DBHelper.GetDB(context);
        ContentValues values = s.getValues();
        values.remove("id");
        values.remove("prog");
        s.mId = sqlDB.insert("actions", null, values);
        s.loadProg(context);
		// A bitmap extra is preferred; otherwise the icon resource is looked up in the other
		// package through PackageManager.
		Parcelable p = intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
		if (p != null && p instanceof Bitmap)
			s.mIcon = (Bitmap)p;
		if (s.mIcon == null) {			
			p = intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
			if (p != null && p instanceof Intent.ShortcutIconResource) {
				try{
					Intent.ShortcutIconResource icon_shortcut;
					icon_shortcut = (Intent.ShortcutIconResource)p;
					PackageManager pm = context.getPackageManager();
					Resources resources = pm.getResourcesForApplication(icon_shortcut.packageName);
					// resourceName is a fully qualified name, so the type and package arguments
					// are passed as null.
					final int id = resources.getIdentifier(icon_shortcut.resourceName, null, null);
					s.mIcon = BitmapFactory.decodeResource(resources, id); 
				} catch (Exception e){
		            e.printStackTrace();
				}
			}
		}
        s.saveIcon(context);
		return s;
	}

	public void launch(Context context) {
		try {
			Intent intent = Intent.parseUri(mUri, 0);
			// NEW_TASK lets the intent start from a context that is not an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// If a privileged call is refused, retry it as a plain call
			try {
				context.startActivity(intent);
			} catch (SecurityException e) {
				// Compares the action case-insensitively; any other SecurityException is rethrown
				// to the caller.
				if (intent.getAction().toLowerCase().equals(Intent.ACTION_CALL_PRIVILEGED.toLowerCase())) {
					intent.setAction(Intent.ACTION_CALL);
					context.startActivity(intent);
				} else {
					throw e;
				}
			}
			// The label toast is shown only after the activity has started.
			Toast.makeText(context, this.mDescription, Toast.LENGTH_SHORT).show();
		} catch (URISyntaxException e) {
			// A stored Uri that cannot be parsed is printed, and nothing is launched.
			e.printStackTrace();
		}
	}
}
