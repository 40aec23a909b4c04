/*
 * Reads and writes rows of the persons table for the single Person given to the constructor, which
 * supplies the name, id or group id that each query filters on. Every method either uses a
 * SQLiteDatabase passed in by the caller and leaves it open, or opens one from the Database helper
 * and closes it before returning. Each method wraps its database work in
 * HesabdarDatabase.setDatabaseActive and setDatabaseNotActive, passing the same code to both. Each
 * write that changes a row sets HesabdarDatabase.isPersonUpdated to -1. Exceptions are caught
 * (most are printed), so callers get default results instead: false, zero, null or an empty list.
 */
package ir.pritevel.hesabdarplus.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ir.pritevel.hesabdarplus.Price;
import ir.pritevel.hesabdarplus.content.Group;
import ir.pritevel.hesabdarplus.content.Person;
import ir.pritevel.hesabdarplus.content.Persons;

import java.util.ArrayList;

public class ORMPerson implements IQuery {

	public static final String TABLE_PERSONS = "persons";

	public static final String FIELD_ID = "_id";
	public static final String FIELD_NAME = "name";
	public static final String FIELD_BALANCE = "balance";
	public static final String FIELD_GROUP_ID = "groupid";
	public static final String FIELD_TEL = "tel";
	public static final String FIELD_EMAIL = "email";
	public static final String FIELD_DESCRIPTION = "description";

	Database dbHelper;
	SQLiteDatabase db;
	Person person;
	Context context;

	/**
	 * True when the caller supplied the database; methods then neither open nor close it, so a
	 * caller's transaction spans several calls.
	 */
	boolean isTransaction;

	/**
	 * @param context
	 *            :If database is not null then set it else pass context to get
	 *            a new database otherwise
	 */
	public ORMPerson(Context context, SQLiteDatabase database, Person person) {
		super();

		this.context = context;

		// With no database given, each method fetches its own readable or writable connection from
		// the shared helper and closes it afterwards.
		if (database == null) {
			dbHelper = Database.getInstance(context);
			isTransaction = false;
		} else {
			this.db = database;
			isTransaction = true;
		}

		this.person = person;
	}

	public boolean isPersonExist() {

		boolean isExist = false;

		StringBuilder query = new StringBuilder();

		// The name is bound as a query argument rather than concatenated, so quotes in a name
		// cannot break the SQL.
		query.append("SELECT COUNT(*) FROM ").append(TABLE_PERSONS)
				.append(" WHERE ").append(FIELD_NAME).append("=?");

		Cursor cursor = null;
		int result = 0;

		try {
			HesabdarDatabase.setDatabaseActive(600L);

			if (!isTransaction)
				db = dbHelper.getReadableDatabase();

			cursor = db.rawQuery(query.toString(),
					new String[] { String.valueOf(person.getName()) });

			// result stays 0 on an empty cursor or a caught exception, so a failed query reports
			// the person as absent.
			if (cursor != null && cursor.moveToFirst()
					&& cursor.getString(0) != null) {
				result = cursor.getInt(0);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			HesabdarDatabase.setDatabaseNotActive(600L);
		}

		// Closes the connection only when this object opened it; a borrowed connection stays open
		// for the caller.
		if (!isTransaction)
			Database.close(db);

		if (result > 0) {
			isExist = true;
		}
		return isExist;
	}

	public Price getTotalBalance() {
		Price totalBalance = new Price(0L, Price.theUnit);

		StringBuilder query = new StringBuilder();

		query.append("SELECT SUM(").append(FIELD_BALANCE).append(")")
				.append(" FROM ").append(TABLE_PERSONS);

		// A group id of 0 or less totals every person; group id 4 appends " WHERE groupid=4".
		if (person.getGroupId() > 0) {
			query.append(" WHERE ").append(FIELD_GROUP_ID).append("=")
					.append(person.getGroupId());

		}

		Cursor cursor = null;

		try {
			HesabdarDatabase.setDatabaseActive(601L);

			if (!isTransaction)
				db = dbHelper.getReadableDatabase();

			cursor = db.rawQuery(query.toString(), null);

			// SUM returns NULL when no row matches, so the null check leaves totalBalance at its
			// initial zero.
			if (cursor != null && cursor.moveToFirst()
					&& cursor.getString(0) != null) {

				totalBalance.setAmount(cursor.getString(0), 1);
			}

		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
			HesabdarDatabase.setDatabaseNotActive(601L);
		}

		if (!isTransaction)
			Database.close(db);

		return totalBalance;
	}

	public Persons selectAll() {

		ArrayList<Person> persons = new ArrayList<Person>();

		StringBuilder query = new StringBuilder();

		// The column order here fixes the cursor indexes 0 to 6 read below; the two must change
		// together.
		query.append("SELECT ").append(FIELD_ID).append(",")
				.append(FIELD_NAME).append(",").append(FIELD_BALANCE)
				.append(",").append(FIELD_GROUP_ID).append(",")
				.append(FIELD_TEL).append(",").append(FIELD_EMAIL)
				.append(",").append(FIELD_DESCRIPTION)
				.append(" FROM ").append(TABLE_PERSONS);

		if (person.getGroupId() > 0) {
			query.append(" WHERE ").append(FIELD_GROUP_ID).append("=")
					.append(person.getGroupId());
		}

		Cursor cursor = null;

		try {
			HesabdarDatabase.setDatabaseActive(602L);

			if (!isTransaction)
				db = dbHelper.getReadableDatabase();

			cursor = db.rawQuery(query.toString(), null);

			if (cursor != null && cursor.getCount() != 0) {
				if (cursor.moveToFirst()) {
					do {

						// This local Person shadows the field only inside the loop body; the group
						// check after the loop reads the field again.
						Person person = new Person();
						person.setId(cursor.getLong(0));
						person.setName(cursor.getString(1));

						Price balance = new Price(0L, Price.theUnit);
						balance.setAmount(cursor.getString(2), 1);
						person.setBalance(balance);

						person.setGroupId(cursor.getLong(3));

						person.setTel(cursor.getString(4));
						person.setEmail(cursor.getString(5));
						person.setDescription(cursor.getString(6));

						persons.add(person);

					} while (cursor.moveToNext());
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		// Stays null when the list is not filtered by group.
		Group group = null;

		if (person.getGroupId() > 0) {
			// Load the group whose persons are listed
			group = new Group();
			group.setId(person.getGroupId());
			// Passes this object's connection so the group is read on it before the connection is
			// closed below; no context is needed for that.
			ORMGroup ormGroup = new ORMGroup(null, db, group);

			group = ormGroup.select();
		}

		// Not in the finally block, so the active bracket also covers the group lookup above.
		HesabdarDatabase.setDatabaseNotActive(602L);

		if (!isTransaction)
			Database.close(db);

		Persons personsObj = new Persons(persons);
		personsObj.setGroup(group);

		return personsObj;
	}

	@Override
	public Person select() {

		StringBuilder query = new StringBuilder();

		Person person = null;
		String[] selectionArgs = null;

		query.append("SELECT ").append(FIELD_ID).append(",")
				.append(FIELD_NAME).append(",").append(FIELD_BALANCE)
				.append(",").append(FIELD_GROUP_ID).append(",")
				.append(FIELD_TEL).append(",").append(FIELD_EMAIL)
				.append(",").append(FIELD_DESCRIPTION)
				.append(" FROM ").append(TABLE_PERSONS)
				.append(" WHERE ");

		// An id of 0 means a lookup by bound name, otherwise by id; the result stays null when no
		// row matches or an exception is swallowed.
		if (this.person.getId() == 0) {
			query.append(FIELD_NAME).append("=?");
			selectionArgs = new String[] { String.valueOf(this.person.getName()) };
		} else
			query.append(FIELD_ID).append("=").append(this.person.getId());

		Cursor cursor = null;

		try {
			HesabdarDatabase.setDatabaseActive(603L);

			if (!isTransaction)
				db = dbHelper.getReadableDatabase();
			cursor = db.rawQuery(query.toString(), selectionArgs);

			if (cursor != null && cursor.moveToFirst()
					&& cursor.getString(0) != null) {

				person = new Person();
				person.setId(cursor.getLong(0));
				person.setName(cursor.getString(1));

				Price balance = new Price(0L, Price.theUnit);
				balance.setAmount(cursor.getString(2), 1);
				person.setBalance(balance);

				person.setGroupId(cursor.getLong(3));
				person.setTel(cursor.getString(4));
				person.setEmail(cursor.getString(5));
				person.setDescription(cursor.getString(6));
				
			}

		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();

			HesabdarDatabase.setDatabaseNotActive(603L);
		}

		if (!isTransaction)
			Database.close(db);

		return person;
	}

	@Override
	public long insert() {

		HesabdarDatabase.setDatabaseActive(604L);

		ContentValues accountValues = new ContentValues();
		// Balance is not written here; update also leaves it unchanged.
		accountValues.put(FIELD_NAME, person.getName());
		// A group id of 0 is stored as SQL NULL, not as 0.
		accountValues.put(FIELD_GROUP_ID, (person.getGroupId() == 0) ? null
				: person.getGroupId());
		accountValues.put(FIELD_TEL, person.getTel());
		accountValues.put(FIELD_EMAIL, person.getEmail());
		accountValues.put(FIELD_DESCRIPTION, person.getDescription());

		long personsRowUpdated = 0;

		try {
			if (!isTransaction)
				db = dbHelper.getWritableDatabase();

			personsRowUpdated = db.insert(TABLE_PERSONS, null, accountValues);

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			HesabdarDatabase.setDatabaseNotActive(604L);
		}

		if (!isTransaction)
			Database.close(db);

		// SQLiteDatabase.insert returns -1 on failure and the new row id otherwise, so the flag is
		// set only when a row was added.
		if (personsRowUpdated > 0)
			HesabdarDatabase.isPersonUpdated = -1;

		return personsRowUpdated;
	}

	@Override
	public long update() {

		HesabdarDatabase.setDatabaseActive(605L);

		// The id is concatenated into the clause, so the update targets exactly one row id and
		// does not match by name.
		String where = FIELD_ID + "=" + String.valueOf(person.getId());

		ContentValues personValues = new ContentValues();
		personValues.put(FIELD_NAME, person.getName());
		personValues.put(FIELD_GROUP_ID,
				(person.getGroupId() == 0) ? null : person.getGroupId());
		personValues.put(FIELD_TEL, person.getTel());
		personValues.put(FIELD_EMAIL, person.getEmail());
		personValues.put(FIELD_DESCRIPTION, person.getDescription());

		long personsRowUpdated = 0;

		try {
			if (!isTransaction)
				db = dbHelper.getWritableDatabase();

			personsRowUpdated = db.update(TABLE_PERSONS, personValues, where,
					null);

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			HesabdarDatabase.setDatabaseNotActive(605L);
		}

		if (!isTransaction)
			Database.close(db);

		if (personsRowUpdated > 0)
			HesabdarDatabase.isPersonUpdated = -1;

		return personsRowUpdated;
	}

	/**
	 * Moves every person whose id is in Ids into this person's group, or to no group (NULL) when
	 * its group id is 0, and returns the number of rows changed.
	 */
	public long updateGroups(ArrayList<Long> Ids) {

		// Create ids String
		int idsCount = Ids.size();
		StringBuilder sbIds = new StringBuilder();

		for (int i = 0; i < idsCount; i++) {
			sbIds.append(String.valueOf(Ids.get(i))).append(",");
		}

		// Removes the trailing comma. Ids must not be empty, since deleteCharAt(-1) would throw
		// here, outside the try block.
		sbIds.deleteCharAt(sbIds.length() - 1);

		// For Ids [3, 7] the builder holds "3,7," and the clause becomes "_id IN(3,7)".
		String where = FIELD_ID + " IN(" + sbIds.toString() + ")";

		HesabdarDatabase.setDatabaseActive(606L);

		ContentValues values = new ContentValues();
		values.put(FIELD_GROUP_ID,
				(person.getGroupId() == 0) ? null : person.getGroupId());

		long personsRowUpdated = 0;

		try {
			if (!isTransaction)
				db = dbHelper.getWritableDatabase();

			personsRowUpdated = db.update(TABLE_PERSONS, values, where, null);

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			HesabdarDatabase.setDatabaseNotActive(606L);
		}

		if (!isTransaction)
			Database.close(db);

		if (personsRowUpdated > 0)
			HesabdarDatabase.isPersonUpdated = -1;

		return personsRowUpdated;

	}

	@Override
	public long delete() {

		HesabdarDatabase.setDatabaseActive(607L);

		// Deletes by id only; an id that matches no row deletes nothing and returns 0.
		StringBuilder where = new StringBuilder();
		where.append(FIELD_ID).append("=").append(String.valueOf(person.getId()));

		long personsRowUpdated = 0;

		try {
			if (!isTransaction)
				db = dbHelper.getWritableDatabase();

			personsRowUpdated = db.delete(TABLE_PERSONS, where.toString(), null);

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			HesabdarDatabase.setDatabaseNotActive(607L);
		}

		if (!isTransaction)
			Database.close(db);

		if (personsRowUpdated > 0)
			HesabdarDatabase.isPersonUpdated = -1;

		return personsRowUpdated;
	}

	
}
