/*
 * Stores named string values in the preferences table for the single Preference given to the
 * constructor. Writes go through update, which checks by name whether a row exists, then either
 * inserts a name and value or rewrites the value; insert therefore also acts as an
 * insert-or-update. Each method uses either a SQLiteDatabase passed in by the caller, which it
 * does not close, or one it opens and closes through Database. Each method wraps its database work
 * in setDatabaseActive and setDatabaseNotActive calls, and a write that changes a row sets
 * HesabdarDatabase.isPreferenceUpdated to -1.
 */
package ir.pritevel.hesabdarplus.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ir.pritevel.hesabdarplus.content.Preference;

public class ORMPreference implements IQuery {

	public static final String TABLE_PREFERENCES = "preferences";

	public static final String FIELD_ID = "_id";
	public static final String FIELD_NAME = "name";
	public static final String FIELD_VALUE = "value";

	Database dbHelper;
	SQLiteDatabase db;
	Preference preference;

	/**
	 * True when the caller supplied the database, so methods skip opening and closing it.
	 */
	boolean isTransaction;

	/**
	 * @param context
	 *            :If database is not null then set it else pass context to get
	 *            a new database otherwise
	 */
	public ORMPreference(Context context, SQLiteDatabase database,
			Preference preference) {
		super();

		if (database == null) {
			dbHelper = Database.getInstance(context);
			isTransaction = false;
		} else {
			this.db = database;
			isTransaction = true;
		}

		this.preference = preference;
	}

	public boolean isPreferenceExist() {

		boolean isExist = false;

		StringBuilder query = new StringBuilder();

		query.append("SELECT COUNT(*) FROM ").append(TABLE_PREFERENCES)
				.append(" WHERE ").append(FIELD_NAME).append("=?");

		Cursor cursor = null;
		int result = 0;

		try {
			HesabdarDatabase.setDatabaseActive(700L);

			if (!isTransaction)
				db = dbHelper.getReadableDatabase();
			cursor = db.rawQuery(query.toString(),
					new String[] { String.valueOf(preference.getName()) });

			// Any count above 0 means at least one row carries this name; errors leave the count
			// at 0.
			if (cursor != null && cursor.moveToFirst()
					&& cursor.getString(0) != null) {
				result = cursor.getInt(0);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			HesabdarDatabase.setDatabaseNotActive(700L);
		}

		if (!isTransaction)
			Database.close(db);

		if (result > 0) {
			isExist = true;
		}
		return isExist;
	}

	@Override
	public String select() {

		StringBuilder query = new StringBuilder();

		String result = null;

		// Returns the value of the first row with the bound name, or null when none exists or an
		// exception is silently caught.
		query.append("SELECT ").append(FIELD_VALUE).append(" FROM ")
				.append(TABLE_PREFERENCES).append(" WHERE ")
				.append(FIELD_NAME).append("=?");

		Cursor cursor = null;

		try {
			HesabdarDatabase.setDatabaseActive(701L);

			if (!isTransaction)
				db = dbHelper.getReadableDatabase();
			cursor = db.rawQuery(query.toString(),
					new String[] { String.valueOf(preference.getName()) });

			if (cursor != null && cursor.moveToFirst()
					&& cursor.getString(0) != null) {
				result = cursor.getString(0);
			}

		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
			HesabdarDatabase.setDatabaseNotActive(701L);
		}

		if (!isTransaction)
			Database.close(db);

		return result;
	}

	@Override
	public long insert() {

		// Delegates so that inserting an existing name rewrites its value instead of adding a
		// second row.
		return update();
	}

	/**
	 * Called only from update, after the name was found missing.
	 */
	private long insertNew() {

		HesabdarDatabase.setDatabaseActive(702L);

		ContentValues values = new ContentValues();

		values.put(FIELD_NAME, preference.getName());
		values.put(FIELD_VALUE, preference.getValue());

		long preferencesRowUpdated = 0;

		try {
			if (!isTransaction)
				db = dbHelper.getWritableDatabase();

			preferencesRowUpdated = db.insert(TABLE_PREFERENCES, null, values);

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			HesabdarDatabase.setDatabaseNotActive(702L);
		}

		if (!isTransaction)
			Database.close(db);

		if (preferencesRowUpdated > 0)
			HesabdarDatabase.isPreferenceUpdated = -1;

		return preferencesRowUpdated;

	}

	@Override
	public long update() {

		long preferencesRowUpdated;

		// The existence check opens and closes its own connection when none was shared, so the
		// branches below open another.
		if (!isPreferenceExist()) {
			preferencesRowUpdated = insertNew();
		} else {

			StringBuilder where = new StringBuilder();
			String[] whereArgs = null;

			// An id above 0 targets that row; otherwise the row is matched by the bound name. Only
			// the value column changes.
			if (preference.getId() > 0) {
				where.append(FIELD_ID).append("=").append(preference.getId());
			} else {
				where.append(FIELD_NAME).append("=?");
				whereArgs = new String[] { String.valueOf(preference.getName()) };
			}

			HesabdarDatabase.setDatabaseActive(703L);

			ContentValues values = new ContentValues();

			values.put(FIELD_VALUE, preference.getValue());

			preferencesRowUpdated = 0;

			try {
				if (!isTransaction)
					db = dbHelper.getWritableDatabase();

				preferencesRowUpdated = db.update(TABLE_PREFERENCES, values,
						where.toString(), whereArgs);

			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				HesabdarDatabase.setDatabaseNotActive(703L);
			}

			if (!isTransaction)
				Database.close(db);

			if (preferencesRowUpdated > 0)
				HesabdarDatabase.isPreferenceUpdated = -1;
		}

		return preferencesRowUpdated;
	}

	@Override
	public long delete() {

		StringBuilder where = new StringBuilder();
		String[] whereArgs = null;

		// The same id-or-name choice as in update; the name goes in as a bound argument.
		if (preference.getId() > 0) {
			where.append(FIELD_ID).append("=").append(preference.getId());
		} else {
			where.append(FIELD_NAME).append("=?");
			whereArgs = new String[] { String.valueOf(preference.getName()) };
		}

		HesabdarDatabase.setDatabaseActive(704L);

		long preferencesRowUpdated = 0;

		try {
			if (!isTransaction)
				db = dbHelper.getWritableDatabase();

			preferencesRowUpdated = db.delete(TABLE_PREFERENCES,
					where.toString(), whereArgs);

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			HesabdarDatabase.setDatabaseNotActive(704L);
		}

		if (!isTransaction)
			Database.close(db);

		if (preferencesRowUpdated > 0)
			HesabdarDatabase.isPreferenceUpdated = -1;

		return preferencesRowUpdated;
	}

}
