/*
 * Shared helpers for starting and closing the watch app through the Scup SDK, loading icons from
 * assets or files, reverse lookups in paired string arrays, and the help and charity dialogs.
 * LaunchFitApp first finishes every dialog in mFitDialogs through closeFitApp, then initializes
 * the single static Scup instance and opens the top menu dialog.
 */
package it.privevex.android.gearfitlauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.cup.Scup;
import com.samsung.android.sdk.cup.ScupDialog;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class Common {
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, which is one day.
	 */
	public static final long SHOW_CHARITY_DIALOG_AFTER_FIRST_LAUNCH_MS = 1000 * 60 * 60 * 24;
	protected static Scup mScup;
	public static ArrayList<ScupDialog> mFitDialogs = new ArrayList<ScupDialog>();

	/**
	 * Returns false and shows a toast with the exception message when the Scup SDK reports the
	 * device as unsupported. Otherwise it builds a MenuDialog from GenericMenu.loadTopMenu and
	 * returns true. The Scup object is created once, then reused and initialized again on each
	 * call.
	 */
	public static boolean LaunchFitApp(Context context) {
		closeFitApp();
		if (mScup == null) {
			mScup = new Scup();
		}
		try {
			mScup.initialize(context);
		} catch (SsdkUnsupportedException e) {
			e.printStackTrace();
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
			return false;
		}
		new MenuDialog(context, GenericMenu.loadTopMenu(context));
		return true;
	}

	public static void closeFitApp() {
		for (int i = 0; i < mFitDialogs.size(); i++) {
			mFitDialogs.get(i).finish();
		}
		// Cleared after the dialogs are finished, so the next launch starts with no stale dialogs
		// in the list.
		mFitDialogs.clear();
	}

	/**
	 * Reads icons/<name>.png from the app assets; a failure to open the file is only printed, not
	 * thrown.
	 */
	public static Bitmap getIconFromAsset(Context context, String name) {
		AssetManager assetManager = context.getAssets();

		InputStream istr = null;
		String fileName = "icons/" + name + ".png";
		try {
			istr = assetManager.open(fileName);
		} catch (IOException e) {
			e.printStackTrace();
		}

		Bitmap bitmap = BitmapFactory.decodeStream(istr);
		try {
			if (istr != null)
				istr.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	/**
	 * Decodes the file in two passes: the first reads only its size, and the second decodes with a
	 * sample size so that large images shrink. The result is then rotated to match the EXIF
	 * orientation. Any exception, including a missing file, gives null.
	 */
	public static Bitmap getIconFromFile(String filePath, int maxSize) {
		Bitmap bitmap = null;
		try {
			FileInputStream inBounds = new FileInputStream(filePath);
			BitmapFactory.Options optionsBounds = new BitmapFactory.Options();
			optionsBounds.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(inBounds, null, optionsBounds);
			inBounds.close();

			FileInputStream in = new FileInputStream(filePath);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;

			// you might want other options, check BitmapFactory javadoc
			if (optionsBounds.outWidth > maxSize || optionsBounds.outHeight > maxSize) {
				// The smaller of the two ratios is used, so neither side is cut below maxSize; for
				// example, a 1000x600 image with maxSize 200 gives min(5, 3) = 3.
				options.inSampleSize = Math.min(optionsBounds.outWidth / maxSize, optionsBounds.outHeight
						/ maxSize);
			}
			bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			ExifInterface exif = new ExifInterface(filePath);
			int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);

			// Only the 90, 180 and 270 degree rotations are applied; other orientation values,
			// such as mirrored ones, leave the bitmap as decoded.
			if (exifOrientation != ExifInterface.ORIENTATION_NORMAL) {
				Matrix matrix = new Matrix();
				switch (exifOrientation) {
				case ExifInterface.ORIENTATION_NORMAL:
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					matrix.postRotate(180);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
							bitmap.getHeight(), matrix, true);
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					matrix.postRotate(90);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
							bitmap.getHeight(), matrix, true);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					matrix.postRotate(270);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
							bitmap.getHeight(), matrix, true);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			bitmap = null;
		}

		return bitmap;
	}

	/**
	 * Reverse lookup across two parallel arrays: it finds the first index where the values array
	 * equals valueToFind and returns the keys array entry at that same index, or null if nothing
	 * matches.
	 */
	protected static String getArrayValue(Context context, int keysArrayId, int valuesArrayId,
			String valueToFind) {
		Resources res = context.getResources();
		String[] valuesArray = res.getStringArray(valuesArrayId);
		String result = null;
		for (int i = 0; i < valuesArray.length; i++) {
			if (valuesArray[i].equals(valueToFind)) {
				String[] keysArray = context.getResources().getStringArray(keysArrayId);
				result = keysArray[i];
				break;
			}
		}
		return result;
	}

	/*
	 * This function will show the HTML as help This is the HTML example to be
	 * used in the files: <!DOCTYPE html> <html> <body style="color:white;">
	 * <ol> <li>Task 1</li> <li>Task 2</li> <li>Task 3</li> <p> This app will
	 * improve your skills. </p> </body> </html>
	 */
	public static void showHelp(Activity activity, String pageName) {
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		View layout = inflater.inflate(R.layout.dialog_help, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(layout);

		// Loads the page from help/<pageName>.html in the app assets.
		WebView wvContent = (WebView) layout.findViewById(R.id.wvContent);
		wvContent.loadUrl("file:///android_asset/help/" + pageName + ".html");

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public static void showCharityDialog(final Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		View layout = inflater.inflate(R.layout.dialog_check, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(layout);
		builder.setPositiveButton(android.R.string.yes, null);

		AlertDialog dialog = builder.create();
		dialog.setTitle(context.getString(R.string.CharityWarning));

		TextView lbDialogText = (TextView) layout.findViewById(R.id.lbDialogText);
		lbDialogText.setText(context.getString(R.string.CharityWarningDescription));

		CheckBox chkDialog = (CheckBox) layout.findViewById(R.id.chkDialog);
		// Each toggle reloads Settings, sets mCharityDone to the box's state and saves straight
		// away, so the choice is stored even before the dialog closes.
		chkDialog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Settings.load(context);
				Settings.mCharityDone = isChecked;
				Settings.save(context);
			}
		});
		chkDialog.setText(context.getString(R.string.CharityWarningDone));

		// The dialog cannot be cancelled, so only the Yes button, which has no listener and just
		// closes it, dismisses it.
		dialog.setCancelable(false);
		dialog.show();
	}
}
