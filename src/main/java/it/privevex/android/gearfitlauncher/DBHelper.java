/*
 * Opens the app's SQLite database and defines its single actions table, whose rows hold a type, a
 * description, a uri, a parent id and a prog value.
 */
package it.privevex.android.gearfitlauncher;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

	protected static final String DATABASE_NAME = "GearFitLauncher.db";
	protected static final int DATABASE_VERSION = 1;

	// Table: actions
	protected static final String TABLE_NAME_ACTIONS = "actions";
	protected static final String COLUMN_ID = "id";
	protected static final String COLUMN_ACTION_TYPE = "action_type";
	protected static final String COLUMN_DESCRIPTION = "description";
	protected static final String COLUMN_URI = "uri";
	protected static final String COLUMN_PARENT_ID = "parent_id";
	protected static final String COLUMN_PROG = "prog";

	protected static DBHelper instance;

	// Context context is the Activity or Service that will invoke our
	// constructor.
	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		// id is an AUTOINCREMENT key, so SQLite never reuses the id of a deleted row.
		String createActionsTableQuery = "CREATE TABLE " + TABLE_NAME_ACTIONS + " (" + COLUMN_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT," + COLUMN_ACTION_TYPE + " INTEGER,"
				+ COLUMN_DESCRIPTION + " TEXT, " + COLUMN_URI + " TEXT, " + COLUMN_PARENT_ID
				+ " INTEGER, " + COLUMN_PROG + " INTEGER" + ");";
		sqLiteDatabase.execSQL(createActionsTableQuery);
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
		// Any version change drops the actions table and creates it again, so all stored rows are
		// lost.
		sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_ACTIONS);
		onCreate(sqLiteDatabase);
	}

	/**
	 * Builds the helper once from the first context passed and keeps it in the static instance.
	 * Later calls reuse it and return its writable database, which getWritableDatabase opens or
	 * creates on first use.
	 */
	public static SQLiteDatabase GetDB(Context context) {
		if (instance == null) {
			instance = new DBHelper(context);
		}
		return instance.getWritableDatabase();
	}
}
