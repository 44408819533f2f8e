package com.welrovio.app;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The drawer's database. Table editedApps holds the icon URI ("" for the app's own icon) and the
 * name the user gave an app, keyed by its activity name.
 */
public class SQLManager extends SQLiteOpenHelper {

	public SQLManager(Context context) {
		super(context, "appdrawer.db", null, 1);
	}

	/**
	 * Callers also run this on an open database, so the table is only made when missing.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS editedApps (activityname TEXT PRIMARY KEY, icon TEXT, name TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only version 1 exists.
	}
}
