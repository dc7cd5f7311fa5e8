/*
 * Represents a menu entry whose children are kept in mActions in prog order. CreateNew inserts a
 * row, assigns its order and stores the bundled "menu" icon. loadTopMenu finds the root row
 * (parent_id 0) or creates it when none exists. delete works through the children before removing
 * the menu's own row.
 */
package it.privevex.android.gearfitlauncher;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class GenericMenu extends GenericAction {
	/**
	 * Child entries in prog order, filled by GenericAction.Load from loadActions.
	 */
	public ArrayList<GenericAction> mActions = new ArrayList<GenericAction>();
	
	GenericMenu() {
		mActionType = ACTION_TYPE_MENU;
	}
	
	/**
	 * Inserts first so that the generated row id exists before loadProg and saveIcon, which both
	 * depend on mId.
	 */
	public static GenericMenu CreateNew(Context context, long parentId, String description) {
		GenericMenu m = new GenericMenu();
		m.mParentId = parentId;
		m.mDescription = description;
        SQLiteDatabase sqlDB = DBHelper.GetDB(context);		
        ContentValues values = m.getValues();
        // The database assigns the id, and loadProg sets prog after the insert.
        values.remove("id");
        values.remove("prog");
        m.mId = sqlDB.insert("actions", null, values);
        m.loadProg(context);
        m.mIcon = Common.getIconFromAsset(context, "menu");
        m.saveIcon(context);
		return m;
	}
	
	public static GenericMenu loadTopMenu(Context context) {
		GenericMenu topMenu;
        SQLiteDatabase sqlDB = DBHelper.GetDB(context);
        String[] columns = {"id"};        
        // The root is a row with parent_id 0; if several rows match, the first one returned is
        // used.
        Cursor c = sqlDB.query("actions", columns, "[parent_id] = 0", null, null, null, null);
        if (c.getCount() == 0)
        	topMenu = GenericMenu.CreateNew(context, 0, "Top Menu");
        else {
        	c.moveToFirst();
        	long topMenuId = c.getInt(0);
    		// The root is created as a menu by CreateNew, which is why the loaded entry is cast to
    		// GenericMenu.
    		topMenu = (GenericMenu)GenericAction.Load(context, topMenuId);
        }
		c.close();
		return topMenu;
	}
	
	public static ArrayList<GenericAction> loadActions(Context context, long parentId) {
		ArrayList<GenericAction> actions = new ArrayList<GenericAction>();
        SQLiteDatabase sqlDB = DBHelper.GetDB(context);		
        String[] columns = {"id"};        
        // Children are read in ascending prog order, and each is built by Load, which in turn
        // loads the children of any submenu.
        Cursor c = sqlDB.query("actions", columns, "[parent_id] = " + parentId, null, null, null, "[prog]");
        if (c.getCount() > 0) {
        	c.moveToFirst();
        	while (!c.isAfterLast()) {
	        	long id = c.getLong(c.getColumnIndex("id"));
	        	actions.add(GenericAction.Load(context, id));
	        	c.moveToNext();
        	}
		}
		c.close();
		return actions;
	}

	@Override
	public void delete(Context context) {
		// Each child deletes itself, and child menus recurse further; the list is then cleared
		// before this menu's own row and icon are removed.
		for (int i = 0; i < mActions.size(); i++)
			mActions.get(i).delete(context);
		mActions.clear();
		super.delete(context);
	}
}
