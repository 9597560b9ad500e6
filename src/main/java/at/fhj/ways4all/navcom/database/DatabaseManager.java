package at.fhj.ways4all.navcom.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import at.fhj.ways4all.navcom.database.model.Route;

/**
 * Database manager for ways4all.
 */
public class DatabaseManager extends SQLiteOpenHelper implements IDatabase {
	/**
	 * Database manager constructor.
	 * 
	 * @param context
	 *            current context
	 */
	DatabaseManager(Context context) {
		// Raising DATABASE_VERSION makes existing databases go through onUpgrade.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Called when the database is created for the first time. This is where the
	 * creation of tables and the initial population of the tables should happen.
	 * 
	 * @param db
	 *            The database.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_TABLE_CREATE_ROUTES);
	}

	/**
	 * Called when the database needs to be upgraded. Drops the routes table
	 * and creates it again.
	 * 
	 * @param db
	 *            The database.
	 * @param oldVersion
	 *            The old database version.
	 * @param newVersion
	 *            The new database version.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change discards all saved routes instead of migrating them.
		db.execSQL(DATABASE_TABLE_DROP_ROUTES);
		onCreate(db);
	}
	
	/** 
	 * Saves route to database.
	 * 
	 * @param db
	 * 			database
	 * @param route
	 * 			route
	 */
	public long saveRoute(SQLiteDatabase db, Route route) {
		// Returns the new row id, or -1 if the insert fails. The caller supplies an open, writable
		// database.
		ContentValues cv = new ContentValues();
		cv.put(IDatabase.DATABASE_TABLE_ROUTES_FLD_FROM, route.getFrom());
		cv.put(IDatabase.DATABASE_TABLE_ROUTES_FLD_TO, route.getTo());
		cv.put(IDatabase.DATABASE_TABLE_ROUTES_FLD_ROUTE, route.getRoute());
		return db.insert(IDatabase.DATABASE_TABLE_NAME_ROUTES, null, cv);
	}
}
