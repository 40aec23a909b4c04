/*
 * Stores, looks up and removes rows of the sources table, each pairing an account id (aid) with a
 * text value. Like ORMAccount, it either works on the SQLiteDatabase passed in, leaving closing to
 * the caller, or opens a connection from the Database helper per call and closes it. insert() and
 * update() first call isSourceExist() and return -2 when the account already has that value.
 * Successful writes set HesabdarDatabase.isAccountSourceUpdated.
 */
package ir.pritevel.hesabdarplus.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ir.pritevel.hesabdarplus.content.Account;
import ir.pritevel.hesabdarplus.content.AccountSource;

import java.util.ArrayList;

/**
 * This class is used for creating queries on database
 */
public class ORMAccountSource implements IQuery {

	Database dbHelper;
	boolean isTransaction;
	AccountSource src;
	SQLiteDatabase db;

	public final static String TABLE_ACCOUNTS = "accounts";
	public final static String TABLE_SOURCES = "sources";

	public static final String FIELD_ID = "_id";
	public static final String FIELD_NAME = "name";
	public static final String FIELD_ACCOUNT_ID = "aid";
	public static final String FIELD_VALUE = "value";

	public ORMAccountSource(Context context, SQLiteDatabase db,
			AccountSource src) {
		// A null db means each call opens and closes its own connection; otherwise the given
		// handle is used and left open.
		if (db == null) {
			this.dbHelper = Database.getInstance(context);
			this.isTransaction = false;
		} else {
			this.db = db;
			this.isTransaction = true;
		}
		this.src = src;
	}

	/**
	 * Counts sources rows for the source's account id, appended as a number, whose value equals
	 * the source's value, bound as a parameter.
	 */
	public boolean isSourceExist() {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ");
		sql.append("COUNT(*)");
		sql.append(" FROM ");
		sql.append(TABLE_SOURCES);
		sql.append(" WHERE ");
		sql.append(FIELD_ACCOUNT_ID);
		sql.append("=");
		sql.append(src.getAccount().getId());
		sql.append(" AND ");
		sql.append(FIELD_VALUE);
		sql.append("=?");
		if (isTransaction == false) {
			db = dbHelper.getReadableDatabase();
		}
		Cursor data = db.rawQuery(sql.toString(),
				new String[] { String.valueOf(src.getValue()) });
		int count = 0;

		if (data != null) {
			if (data.moveToFirst() && data.getString(0) != null) {
				count = Integer.valueOf(data.getString(0));
				data.close();
			}
		}
		if (isTransaction == false) {
			Database.close(db);
		}
		return count > 0;
	}

	/**
	 * Lists every source of the template source's account, joined to accounts so each result
	 * carries the account name. Returns null, not an empty list, when the account has no sources.
	 */
	public ArrayList<AccountSource> selectAll() {
		ArrayList<AccountSource> srcs = null;
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ");
		sql.append(TABLE_SOURCES);
		sql.append(".");
		sql.append(FIELD_ID);
		sql.append(",");
		sql.append(TABLE_SOURCES);
		sql.append(".");
		sql.append(FIELD_ACCOUNT_ID);
		sql.append(",");
		sql.append(TABLE_ACCOUNTS);
		sql.append(".");
		sql.append(FIELD_NAME);
		sql.append(",");
		sql.append(TABLE_SOURCES);
		sql.append(".");
		sql.append(FIELD_VALUE);
		sql.append(" FROM ");
		sql.append(TABLE_SOURCES);
		sql.append(" JOIN ");
		sql.append(TABLE_ACCOUNTS);
		sql.append(" ON ");
		sql.append(TABLE_SOURCES);
		sql.append(".");
		sql.append(FIELD_ACCOUNT_ID);
		sql.append("=");
		sql.append(TABLE_ACCOUNTS);
		sql.append(".");
		sql.append(FIELD_ID);
		sql.append(" WHERE ");
		sql.append(FIELD_ACCOUNT_ID);
		sql.append("=");
		sql.append(src.getAccount().getId());
		if (isTransaction == false) {
			db = dbHelper.getReadableDatabase();
		}
		Cursor data = db.rawQuery(sql.toString(), null);
		if (data != null) {
			if (data.moveToFirst() && data.getString(0) != null) {
				srcs = new ArrayList<AccountSource>();
				do {
					AccountSource as = new AccountSource();
					as.setId(data.getLong(0));
					Account acc = new Account();
					acc.setId(data.getLong(1));
					// Column order follows the SELECT list: 0 source id, 1 account id, 2 account
					// name, 3 value.
					acc.setName(data.getString(2));
					as.setAccount(acc);
					as.setValue(data.getString(3));
					srcs.add(as);
				} while (data.moveToNext());
			}
			data.close();
		}
		if (isTransaction == false) {
			Database.close(db);
		}
		return srcs;
	}

	@Override
	public AccountSource select() {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ");
		sql.append(FIELD_ID);
		sql.append(",");
		sql.append(FIELD_ACCOUNT_ID);
		sql.append(",");
		sql.append(FIELD_VALUE);
		sql.append(" FROM ");
		sql.append(TABLE_SOURCES);
		sql.append(" WHERE ");
		sql.append(FIELD_ID);
		sql.append("=");
		sql.append(src.getId());
		if (isTransaction == false) {
			db = dbHelper.getReadableDatabase();
		}
		Cursor data = db.rawQuery(sql.toString(), null);
		AccountSource as = null;
		if (data != null) {
			if (data.moveToFirst() && data.getString(0) != null) {
				as = new AccountSource();
				as.setId(data.getLong(0));
				Account acc = new Account();
				acc.setId(data.getLong(1));
				as.setAccount(acc);
				as.setValue(data.getString(2));
			}
			data.close();
		}
		if (isTransaction == false) {
			Database.close(db);
		}
		return as;
	}

	@Override
	public long insert() {
		long accountSourceRowUpdated = -1;
		if (isSourceExist() == true) {
			accountSourceRowUpdated = -2;
		} else {
			ContentValues values = new ContentValues();
			values.put(FIELD_ACCOUNT_ID, src.getAccount().getId());
			values.put(FIELD_VALUE, src.getValue());
			if (isTransaction == false) {
				db = dbHelper.getWritableDatabase();
			}
			accountSourceRowUpdated = db.insert(TABLE_SOURCES, null, values);
			if (isTransaction == false) {
				Database.close(db);
			}
			if (accountSourceRowUpdated > 0) {
				HesabdarDatabase.isAccountSourceUpdated = 0xFFFFFFFF;
			}
		}
		return accountSourceRowUpdated;
	}

	@Override
	public long update() {
		long accountSourceRowUpdated = -1;
		if (isSourceExist() == true) {
			accountSourceRowUpdated = -2;
		} else {
			StringBuilder whereClause = new StringBuilder();
			whereClause.append(FIELD_ID);
			whereClause.append("=");
			whereClause.append(src.getId());
			ContentValues values = new ContentValues();
			values.put(FIELD_VALUE, src.getValue());
			if (isTransaction == false) {
				db = dbHelper.getWritableDatabase();
			}
			accountSourceRowUpdated = db.update(TABLE_SOURCES, values,
					whereClause.toString(), null);
			if (isTransaction == false) {
				Database.close(db);
			}
			if (accountSourceRowUpdated > 0) {
				HesabdarDatabase.isAccountSourceUpdated = 0xFFFFFFFF;
			}
		}
		return accountSourceRowUpdated;
	}

	@Override
	public long delete() {
		long accountSourceRowUpdated = 0;
		StringBuilder whereClause = new StringBuilder();
		whereClause.append(FIELD_ID);
		whereClause.append("=");
		whereClause.append(src.getId());
		if (isTransaction == false) {
			db = dbHelper.getWritableDatabase();
		}
		accountSourceRowUpdated = db.delete(TABLE_SOURCES,
				whereClause.toString(), null);
		if (isTransaction == false) {
			Database.close(db);
		}
		if (accountSourceRowUpdated > 0) {
			HesabdarDatabase.isAccountSourceUpdated = 0xFFFFFFFF;
		}
		return accountSourceRowUpdated;
	}

}
