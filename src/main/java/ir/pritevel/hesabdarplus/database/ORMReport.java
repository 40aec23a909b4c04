/*
 * Maps Report objects to rows of the reports table: selectAll reads every row into a Reports
 * container, and insert, update and delete write a single report. Id lists and transaction types
 * are stored as Java-serialized blobs through getByteArray and deserialize. Each operation either
 * uses the database given to the constructor, which it never opens or closes, or opens one from
 * the Database helper and closes it afterwards. Each call is wrapped in
 * HesabdarDatabase.setDatabaseActive and setDatabaseNotActive with the same number, and a write
 * that changes at least one row sets HesabdarDatabase.isReportUpdated to -1.
 */
package ir.pritevel.hesabdarplus.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ir.pritevel.hesabdarplus.PersianCalendar;
import ir.pritevel.hesabdarplus.Price;
import ir.pritevel.hesabdarplus.content.Report;
import ir.pritevel.hesabdarplus.content.Reports;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class ORMReport implements IQuery {

	public final static String TABLE_REPORTS = "reports";
	public final static String TABLE_ACCOUNTS = "accounts";
	public final static String TABLE_CATEGORIES = "categories";
	public final static String TABLE_TRANSACTIONS = "transactions";
	public final static String TABLE_PERSONS = "persons";

	public static final String FIELD_ID = "_id";
	public static final String FIELD_NAME = "name";
	public static final String FIELD_TYPE = "type";
	public static final String FIELD_ACCOUNT_IDS = "aids";
	public static final String FIELD_DESTINATION_ACCOUNT_IDS = "daids";
	public static final String FIELD_PERSON_IDS = "pids";
	public static final String FIELD_CATEGORY_IDS = "catids";
	public static final String FIELD_DATE_TYPE = "date";
	public static final String FIELD_DATE1 = "date1";
	public static final String FIELD_DATE2 = "date2";
	public static final String FIELD_AMOUNT_TYPE = "amount";
	public static final String FIELD_AMOUNT1 = "amount1";
	public static final String FIELD_AMOUNT2 = "amount2";
	public static final String FIELD_DESCRIPTION = "description";
	public static final String FIELD_TRANSACTION_TYPES = "tts";
	
	/**
	 * Either the caller's database or, when isTransaction is false, a handle opened anew inside
	 * each operation and closed at its end.
	 */
	SQLiteDatabase db;
	Database dbHelper;
	Report report;
	/**
	 * True when the constructor got a non-null database; in that case the caller owns that
	 * database, including closing it.
	 */
	boolean isTransaction;

	/**
	 * A null db selects the helper path, so dbHelper is set only when isTransaction is false.
	 */
	public ORMReport(Context context, SQLiteDatabase db, Report report) {
		if (db == null) {
			dbHelper = Database.getInstance(context);
			isTransaction = false;
		} else {
			this.db = db;
			isTransaction = true;
		}
		this.report = report;
	}

	/**
	 * Always returns null; single reports are not loaded here.
	 */
	@Override
	public Object select() {
		return null;
	}

	/**
	 * Columns are read by position, so this relies on the table's column order: 0 id, 1 name, 2
	 * type, 3 to 6 id blobs, 7 date type, 8 and 9 dates, 12 amount type, 13 and 14 amounts, 15
	 * description, 16 transaction types; positions 10 and 11 are not read.
	 */
	public Reports selectAll() {
		Cursor cursor = null;
		ArrayList<Report> reports = new ArrayList<Report>();
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT");
		sql.append(" *");
		sql.append(" FROM ").append(TABLE_REPORTS);

		try {
			HesabdarDatabase.setDatabaseActive(800);
			if (!isTransaction)
				db = dbHelper.getReadableDatabase();
			cursor = db.rawQuery(sql.toString(), null);
			// An empty table, or a first row whose id column reads as null, yields an empty
			// Reports rather than null.
			if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
				do {
					Report report = new Report();
					report.id = cursor.getLong(0);
					report.name = cursor.getString(1);
					report.type = cursor.getInt(2);

					// Retrieve ids from database
					@SuppressWarnings("unchecked")
					ArrayList<Long> accountIds = (ArrayList<Long>) deserialize(cursor.getBlob(3));
					@SuppressWarnings("unchecked")
					ArrayList<Long> destinationAccountIds = (ArrayList<Long>) deserialize(cursor.getBlob(4));
					@SuppressWarnings("unchecked")
					ArrayList<Long> personIds = (ArrayList<Long>) deserialize(cursor.getBlob(5));
					@SuppressWarnings("unchecked")
					ArrayList<Long> categoryIds = (ArrayList<Long>) deserialize(cursor.getBlob(6));
					
					// Set retrieved ids to the report
					report.aids = accountIds;
					// The read path fills aids, daids, pids and catids, whereas insert and update
					// serialize ids from accounts, destinationAccounts, persons and categories, so
					// those objects must be set before saving.
					report.daids = destinationAccountIds;
					report.pids = personIds;
					report.catids = categoryIds;
					
					report.dateType = cursor.getInt(7);
					PersianCalendar dateA = null;
					try {
						// A date that fails to parse only prints the error; the field stays null
						// and the report is still added.
						dateA = new PersianCalendar(cursor.getString(8), 1);
					} catch (PersianCalendar.PersianDateException e) {
						e.printStackTrace();
					}
					report.dateA = dateA;
					PersianCalendar dateB = null;
					try {
						dateB = new PersianCalendar(cursor.getString(9), 1);
					} catch (PersianCalendar.PersianDateException e) {
						e.printStackTrace();
					}
					report.dateB = dateB;
					report.amountType = cursor.getInt(12);
					// The amount starts at zero in Price.theUnit and is then set from the stored
					// text, which insert and update write from getRial.
					Price amountA = new Price(0, Price.theUnit);
					amountA.setAmount(cursor.getString(13), 1);
					report.amountA = amountA;
					Price amountB = new Price(0, Price.theUnit);
					amountB.setAmount(cursor.getString(14), 1);
					report.amountB = amountB;
					report.description = cursor.getString(15);
					
					// Get transaction types from the database
					@SuppressWarnings("unchecked")
					ArrayList<Integer> transactionTypes = (ArrayList<Integer>) deserialize(cursor.getBlob(16));
					
					// Set retrieved transaction types
					report.transactionTypes = transactionTypes;
					
					reports.add(report);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			// Any failure stops the loop; the reports read up to that point are still returned.
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			HesabdarDatabase.setDatabaseNotActive(800);
		}
		// Runs after the finally block, so a helper-opened database is closed even when reading
		// failed.
		if (!isTransaction)
			Database.close(db);
		Reports reports_ = new Reports();
		reports_.reports = reports;
		return reports_;
	}

	@Override
	public long insert() {
		// Stays 0 if the insert throws; SQLiteDatabase.insert returns -1 on a failed insert, so
		// the rowId > 0 test below excludes both cases.
		long rowId = 0;

		ContentValues values = new ContentValues();
		values.put(FIELD_NAME, report.name);
		values.put(FIELD_TYPE, report.type);
		values.put(FIELD_ACCOUNT_IDS, report.accounts == null ? null : getByteArray(report.accounts.getSelectedAccountIds()));
		values.put(FIELD_DESTINATION_ACCOUNT_IDS, report.destinationAccounts == null ? null : getByteArray(report.destinationAccounts.getSelectedAccountIds()));
		values.put(FIELD_PERSON_IDS, report.persons == null ? null : getByteArray(report.persons.getSelectedPersonIds()));
		values.put(FIELD_CATEGORY_IDS, report.categories == null ? null : getByteArray(report.categories.getSelectedCategoryIds()));
		values.put(FIELD_DATE_TYPE, report.dateType);
		// dateA, dateB, amountA and amountB must be non-null; these lines run before the try, so a
		// null one throws straight to the caller.
		values.put(FIELD_DATE1, report.dateA.toString());
		values.put(FIELD_DATE2, report.dateB.toString());
		values.put(FIELD_AMOUNT_TYPE, report.amountType);
		values.put(FIELD_AMOUNT1, report.amountA.getRial());
		values.put(FIELD_AMOUNT2, report.amountB.getRial());
		values.put(FIELD_DESCRIPTION, report.description);
		values.put(FIELD_TRANSACTION_TYPES, report.transactionTypes == null ? null : getByteArray(report.transactionTypes));

		// Marked active before the try, so the matching call in finally always runs once the
		// database is touched.
		HesabdarDatabase.setDatabaseActive(801);
		try {
			if (!isTransaction)
				db = dbHelper.getWritableDatabase();
			rowId = db.insert(TABLE_REPORTS, null, values);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			HesabdarDatabase.setDatabaseNotActive(801);
		}
		if (!isTransaction)
			Database.close(db);
		if (rowId > 0)
			HesabdarDatabase.isReportUpdated = -1;

		return rowId;
	}

	@Override
	public long update() {
		long rowUpdated = 0;

		// Matches rows by report.id only; the result is the number of rows changed, 0 when no row
		// has that id.
		String where = FIELD_ID + "=" + String.valueOf(report.id);
		ContentValues values = new ContentValues();
		values.put(FIELD_NAME, report.name);
		values.put(FIELD_TYPE, report.type);
		values.put(FIELD_ACCOUNT_IDS, report.accounts == null ? null : getByteArray(report.accounts.getSelectedAccountIds()));
		values.put(FIELD_DESTINATION_ACCOUNT_IDS, report.destinationAccounts == null ? null : getByteArray(report.destinationAccounts.getSelectedAccountIds()));
		values.put(FIELD_PERSON_IDS, report.persons == null ? null : getByteArray(report.persons.getSelectedPersonIds()));
		values.put(FIELD_CATEGORY_IDS, report.categories == null ? null : getByteArray(report.categories.getSelectedCategoryIds()));
		values.put(FIELD_DATE_TYPE, report.dateType);
		values.put(FIELD_DATE1, report.dateA.toString());
		values.put(FIELD_DATE2, report.dateB.toString());
		values.put(FIELD_AMOUNT_TYPE, report.amountType);
		values.put(FIELD_AMOUNT1, report.amountA.getRial());
		values.put(FIELD_AMOUNT2, report.amountB.getRial());
		values.put(FIELD_DESCRIPTION, report.description);
		values.put(FIELD_TRANSACTION_TYPES, report.transactionTypes == null ? null : getByteArray(report.transactionTypes));

		HesabdarDatabase.setDatabaseActive(802);
		try {
			if (!isTransaction)
				db = dbHelper.getWritableDatabase();
			rowUpdated = db.update(TABLE_REPORTS, values, where, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			HesabdarDatabase.setDatabaseNotActive(802);
		}
		if (!isTransaction)
			Database.close(db);
		if (rowUpdated > 0)
			HesabdarDatabase.isReportUpdated = -1;

		return rowUpdated;
	}

	@Override
	public long delete() {
		// Here the active mark comes before the where clause is built, unlike insert and update,
		// which mark after building values.
		HesabdarDatabase.setDatabaseActive(803);
		long rowDeleted = 0;

		StringBuilder where = new StringBuilder();
		where.append(FIELD_ID).append("=").append(report.id);

		try {
			if (!isTransaction)
				db = dbHelper.getWritableDatabase();
			rowDeleted = db.delete(TABLE_REPORTS, where.toString(), null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			HesabdarDatabase.setDatabaseNotActive(803);
		}
		if (!isTransaction)
			Database.close(db);
		// Only a delete that removed at least one row flags the report data as changed.
		if (rowDeleted > 0)
			HesabdarDatabase.isReportUpdated = -1;

		return rowDeleted;
	}

	/**
	 * Serializes any Serializable value, for example an ArrayList<Long> of 3 and 7, into bytes
	 * that deserialize turns back into that list; null in gives null out. On an IOException the
	 * error is printed and whatever bytes were written so far are returned.
	 */
	private byte[] getByteArray(Object data) {
		if (data == null)
			return null;
		ByteArrayOutputStream bStream = null;
		ObjectOutputStream objectOut;
		try {
			bStream = new ByteArrayOutputStream();
			objectOut = new ObjectOutputStream(bStream);
			objectOut.writeObject(data);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bStream.toByteArray();
	}

	/**
	 * Null or zero-length input returns null, as do read or class-lookup failures, so every
	 * caller's cast must accept null list fields.
	 */
	private Object deserialize(byte[] data) {
		if (data == null || data.length == 0)
			return null;
		Object o = null;
		try {
			ByteArrayInputStream bStream = new ByteArrayInputStream(data);
			ObjectInputStream objectIn = new ObjectInputStream(bStream);
			o = objectIn.readObject();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return o;
	}
}
