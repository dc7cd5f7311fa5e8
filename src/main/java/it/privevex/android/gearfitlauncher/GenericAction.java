/*
 * Stores launcher entries as rows of an "actions" table, each with a PNG icon named after its row
 * id in the app's private "icons" directory. Load reads one row, builds a menu or shortcut from
 * its action_type column, fills the shared fields and reads the icon. For a menu it then loads the
 * children through GenericMenu.loadActions, which calls Load again for each child. Rows form a
 * tree through parent_id, and prog orders siblings. The subclass creators insert a row first so
 * that mId exists, then call loadProg and saveIcon, which both key on mId.
 */
package it.privevex.android.gearfitlauncher;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore.MediaColumns;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class GenericAction {
	public static final int ACTION_TYPE_MENU = 1;
	public static final int ACTION_TYPE_SHORTCUT = 2;	
	public static final int REQUEST_PICK_IMAGE = 80;
	/**
	 * Largest icon side in pixels: saveIcon scales bigger bitmaps down to it, and
	 * getBitmapFromIntent passes it when reading a file.
	 */
	public static final int MAX_ICON_SIZE = 256;
	protected long mId;
	protected int mActionType;
	protected String mDescription = "";
	protected Bitmap mIcon;
	/**
	 * Row id of the containing menu; 0 marks the root, which is what loadTopMenu queries for.
	 */
	protected long mParentId;
	/**
	 * Position among siblings; loadActions sorts children by this column.
	 */
	protected long mProg;

	public static GenericAction Load(Context context, long id) {
        SQLiteDatabase sqlDB = DBHelper.GetDB(context);        
        // An id with no row gives an empty cursor, so the method returns null.
        Cursor c = sqlDB.query("actions", null, "[id] = " + id, null, null, null, null);
        GenericAction g = null;
        if (c.getCount() > 0) {
        	c.moveToFirst();
        	int actionType = c.getInt(c.getColumnIndex("action_type"));
			// Only types 1 and 2 are mapped, and the uri column is read only for shortcuts.
			switch (actionType) {
			case ACTION_TYPE_MENU:
				g = new GenericMenu();
				break;
			case ACTION_TYPE_SHORTCUT:
				g = new GenericShortcut();
				((GenericShortcut)g).mUri = c.getString(c.getColumnIndex("uri"));
				break;
			}
        	g.mId = id;
        	g.mDescription = c.getString(c.getColumnIndex("description"));
        	g.mParentId = c.getLong(c.getColumnIndex("parent_id"));
        	g.mProg = c.getLong(c.getColumnIndex("prog"));
        	// loadIcon builds the file name from mId, so the id must be assigned before this call.
        	g.loadIcon(context);
        	// Children are loaded through Load as well, so a whole subtree is read depth-first in
        	// one call.
        	if (actionType == ACTION_TYPE_MENU)
        		((GenericMenu)g).mActions = GenericMenu.loadActions(context, id);
        }
		c.close();
		return g;
	}
	
	/**
	 * Places this entry after its last sibling by taking MAX(prog) over rows with the same
	 * parent_id, adding one and writing the result back. For example, siblings with prog 1, 2 and
	 * 5 give 6.
	 */
	public void loadProg(Context context) {
        SQLiteDatabase sqlDB = DBHelper.GetDB(context);
        // This value stays if the cursor returns no row.
        mProg = 1;
        String[] columns = {"MAX(prog)"};        
        Cursor cMax = sqlDB.query("actions", columns, "[parent_id] = " + mParentId, null, null, null, null);
        if (cMax.moveToFirst())
        	mProg = cMax.getLong(0) + 1;
        cMax.close();
        saveProg(context);
	}
	
	/**
	 * Writes only the prog column of this entry's row.
	 */
	protected void saveProg(Context context) {
        SQLiteDatabase sqlDB = DBHelper.GetDB(context);
        String where = "[id] = " + mId;
        ContentValues values = new ContentValues();
        values.put("prog", mProg);
        sqlDB.update("actions", values, where, null);
	}
	
    /**
     * Turns an image-pick result into a bitmap. It first asks the content resolver for the
     * MediaColumns.DATA path of the returned Uri, falls back to the Uri's own path, and then reads
     * that file through Common.getIconFromFile with MAX_ICON_SIZE. Each failure shows a toast and
     * returns null.
     */
    public static Bitmap getBitmapFromIntent(Context context, Intent data) {
    	Bitmap bmp = null;
        Uri selectedImageUri = data.getData();
        try {
        	String filePath = null;
        	String filemanagerstring = selectedImageUri.getPath();
	        // MEDIA GALLERY
	        String selectedImagePath = null;
	        String[] projection = { MediaColumns.DATA };
	        // Gallery Uris resolve to a file path through the DATA column; if the resolver returns
	        // no cursor, the raw Uri path is used.
	        Cursor cursor = context.getContentResolver().query(selectedImageUri, projection, null, null, null);
	        if (cursor != null) {
	        	try {
	        		int columnIndex = cursor.getColumnIndexOrThrow(MediaColumns.DATA);
	        		cursor.moveToFirst();
	        		selectedImagePath = cursor.getString(columnIndex);
	        	} finally {
	        		cursor.close();
	        	}
	        }

	        // A path from the media columns takes precedence over the Uri's own path.
	        if (selectedImagePath != null)
	        	filePath = selectedImagePath;
	        else if (filemanagerstring != null)
	        	filePath = filemanagerstring;
	        else {
	            Toast.makeText(context, R.string.unknownPath, Toast.LENGTH_LONG).show();
	            return null;
	        }

	        if (filePath != null)
		    	bmp = Common.getIconFromFile(filePath, MAX_ICON_SIZE);
        } catch (Exception e){
        	// Any exception inside the block, such as a null Uri or a missing DATA column, ends
        	// here with a data error toast.
        	Toast.makeText(context, R.string.data_error, Toast.LENGTH_LONG).show();
        	return null;
        }
        // Reached with null when getIconFromFile produced no bitmap.
        if (bmp == null)
        	Toast.makeText(context, R.string.error_while_loading_image, Toast.LENGTH_LONG).show();
    	return bmp;
    }
    
    /**
     * Column map for inserts. The creators remove id and prog before inserting, so the database
     * assigns the id and loadProg sets the order; GenericShortcut adds uri.
     */
    public ContentValues getValues() {
        ContentValues values = new ContentValues();
        values.put("id", mId);
        values.put("action_type", mActionType);
        values.put("description", mDescription);
        values.put("parent_id", mParentId);
        values.put("prog", mProg);
        return values;
    }
    
    /**
     * Any action type other than menu is printed as "shortcut".
     */
    public String ToString() {
    	return "Id: " + mId
    		+ "\nAction type: " + ((mActionType == ACTION_TYPE_MENU) ? "menu" : "shortcut")
    		+ "\nDescription: " + mDescription
    		+ "\nParent Id: " + mParentId;
    }
	
	/**
	 * Removes only this row and its icon; GenericMenu overrides this to delete its children first.
	 */
	public void delete(Context context) {
        SQLiteDatabase sqlDB = DBHelper.GetDB(context);
        String where = "[id] = " + mId;
        sqlDB.delete("actions", where, null);
        deleteIcon(context);
	}
	
	/**
	 * Decodes icons/<mId>.png as ARGB_8888. If the file is missing or unreadable, the exception is
	 * printed and mIcon keeps its previous value.
	 */
	protected void loadIcon(Context context) {
        FileInputStream fis = null;
        try {
            ContextWrapper cw = new ContextWrapper(context);
            File directory = cw.getDir("icons", Context.MODE_PRIVATE);
            File f = new File(directory, mId + ".png");
        	BitmapFactory.Options opts = new BitmapFactory.Options();
        	opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            fis = new FileInputStream(f);
            mIcon = BitmapFactory.decodeStream(fis, null, opts);
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
        finally {
            try {
                if (fis != null)
                	fis.close();                
            }
            catch (IOException e1) {
                e1.printStackTrace();;
            }
        }
	}
	
	/**
	 * Writes mIcon as a PNG to icons/<mId>.png, replacing any earlier file, so mId must already be
	 * set. Larger icons are scaled to fit MAX_ICON_SIZE while keeping their aspect ratio, using
	 * integer division: 512x300 becomes 256x150 (256*300/512).
	 */
	protected void saveIcon(Context context) {
        FileOutputStream fos = null;
        try {
            ContextWrapper cw = new ContextWrapper(context);
            File directory = cw.getDir("icons", Context.MODE_PRIVATE);
            File f = new File(directory, mId + ".png");
            fos = new FileOutputStream(f);
            if (mIcon.getWidth() > MAX_ICON_SIZE || mIcon.getHeight() > MAX_ICON_SIZE) {
	            // The longer side is set to the limit; the scaled bitmap replaces mIcon, so the
	            // in-memory icon matches the file.
	            if (mIcon.getWidth() > mIcon.getHeight())
	           		mIcon = Bitmap.createScaledBitmap(mIcon, MAX_ICON_SIZE, MAX_ICON_SIZE * mIcon.getHeight() / mIcon.getWidth(), true);
	            else
	           		mIcon = Bitmap.createScaledBitmap(mIcon, MAX_ICON_SIZE * mIcon.getWidth() / mIcon.getHeight(), MAX_ICON_SIZE, true);
            }
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            mIcon.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
        finally {
            try {
                if (fos != null)
                    fos.close();                
            }
            catch (IOException e) {
                e.printStackTrace();;
            }
        }
	}
	
	protected void deleteIcon(Context context) {
        try {
            ContextWrapper cw = new ContextWrapper(context);
            File directory = cw.getDir("icons", Context.MODE_PRIVATE);
            File f = new File(directory, mId + ".png");
            // File.delete returns false instead of throwing when the file is absent, so a missing
            // icon is not reported.
            f.delete();
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
	}
	
	/**
	 * Updates only the description column of this entry's row.
	 */
	protected void saveDescription(Context context) {
        SQLiteDatabase sqlDB = DBHelper.GetDB(context);
        String where = "[id] = " + mId;
        ContentValues values = new ContentValues();
        values.put("description", mDescription);
        sqlDB.update("actions", values, where, null);
	}
}
