/*
 * Constants for the SQLite file, schema version and routes table: the statements that create and
 * drop it, and the column names used for inserts.
 */
package at.fhj.ways4all.navcom.database;

/**
 * Interface holding constants for database.
 */
public interface IDatabase {
	public static final String DATABASE_NAME = "ways4all.db";
	/**
	 * Raising this makes DatabaseManager's onUpgrade run, which drops the routes table, losing its
	 * rows, and creates it again.
	 */
	public static final int DATABASE_VERSION = 2;

	// Tables
	public static final String DATABASE_TABLE_NAME_ROUTES = "routes";
	public static final String DATABASE_TABLE_CREATE_ROUTES = "CREATE TABLE "
			+ IDatabase.DATABASE_TABLE_NAME_ROUTES
			+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + "route_from TEXT, "
			+ "route_to TEXT, " + "route TEXT);";
	public static final String DATABASE_TABLE_DROP_ROUTES = "DROP TABLE "
			+ IDatabase.DATABASE_TABLE_NAME_ROUTES;
	public static final String DATABASE_TABLE_ROUTES_FLD_FROM = "route_from";
	public static final String DATABASE_TABLE_ROUTES_FLD_TO = "route_to";
	public static final String DATABASE_TABLE_ROUTES_FLD_ROUTE = "route";
}
