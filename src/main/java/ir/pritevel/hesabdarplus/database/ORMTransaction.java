/*
 * Maps one Transaction object to rows of the transactions table, using SQL built from strings for
 * reads and ContentValues for writes. When a SQLiteDatabase is passed in, every call runs on it
 * and leaves commit and closing to the caller; otherwise each call opens the Database helper's
 * connection and closes it before returning. Every database access is wrapped in
 * HesabdarDatabase.setDatabaseActive and setDatabaseNotActive with a code for each method. Each
 * write that changes a row sets HesabdarDatabase.isTransactionUpdated to -1. A transfer is stored
 * as two rows, one per account, that point at each other through parid. Most exceptions are
 * printed and swallowed, so callers get null, 0 or -1 instead.
 */
package ir.pritevel.hesabdarplus.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import ir.pritevel.hesabdarplus.PersianCalendar;
import ir.pritevel.hesabdarplus.Price;
import ir.pritevel.hesabdarplus.content.Account;
import ir.pritevel.hesabdarplus.content.Category;
import ir.pritevel.hesabdarplus.content.Person;
import ir.pritevel.hesabdarplus.content.Transaction;

public class ORMTransaction implements IQuery {
	public final static String TABLE_TRANSACTIONS = "transactions";
	public final static String TABLE_CATEGORIES = "categories";
	public final static String TABLE_PERSONS = "persons";
	public final static String TABLE_ACCOUNTS = "accounts";

	public final static String FIELD_ID = "_id";
	public final static String FIELD_NAME = "name";
	public final static String FIELD_TIME = "time";

	public final static String FIELD_ACCOUNT_ID = "aid";

	public final static String FIELD_PERSON_ID = "pid";
	public final static String FIELD_CHECKS = "ch";
	public final static String FIELD_DATE = "date";

	public final static String FIELD_CATEGORY_ID = "catid";
	public final static String FIELD_CATEGORY = "category";
	public final static String FIELD_SUBCATEGORY = "subcategory";
	public final static String FIELD_TYPE = "type";
	public final static String FIELD_AMOUNT1 = "amount1";
	public final static String FIELD_AMOUNT2 = "amount2";
	public final static String FIELD_AMOUNT3 = "amount3";
	public final static String FIELD_DESCRIPTION = "description";

	public final static String FIELD_PARENT_ID = "parid";

	Transaction transaction;
	Database dbHelper;
	/**
	 * True when db belongs to a caller's open database transaction. The transfer paths of insert
	 * and update also set it, so the nested calls reuse db and skip Database.close.
	 */
	boolean isTransaction;
	SQLiteDatabase db;

	/**
	 * With a null db, only the helper is stored and a connection is opened inside each method;
	 * with a non-null db, context is not used.
	 */
	public ORMTransaction(Context context, SQLiteDatabase db,
			Transaction transaction) {
		if (db == null) {
			dbHelper = Database.getInstance(context);
			isTransaction = false;
		} else {
			this.db = db;
			isTransaction = true;
		}
		this.transaction = transaction;
	}

	/**
	 * Fills only id, amount1 and date, and returns null when no row matches. Example: with id 0
	 * and account id 7, the query is "SELECT _id,amount1,date FROM transactions WHERE aid=7 AND
	 * type=15".
	 */
	public Transaction getInitialBalanceTransaction() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("SELECT ");
		stringBuilder.append(FIELD_ID);
		stringBuilder.append(",");
		stringBuilder.append(FIELD_AMOUNT1);
		stringBuilder.append(",");
		stringBuilder.append(FIELD_DATE);
		stringBuilder.append(" FROM ");
		stringBuilder.append(TABLE_TRANSACTIONS);
		stringBuilder.append(" WHERE ");
		// A positive id takes priority, so transaction.account is read only when id is 0 or
		// negative and must be non-null then.
		if (transaction.id > 0) {
			stringBuilder.append(FIELD_ID);
			stringBuilder.append("=");
			stringBuilder.append(transaction.id);
		} else {
			stringBuilder.append(FIELD_ACCOUNT_ID);
			stringBuilder.append("=");
			stringBuilder.append(transaction.account.getId());
			stringBuilder.append(" AND ");
			stringBuilder.append(FIELD_TYPE);
			stringBuilder.append("=");
			// initial balance transaction type
			stringBuilder.append(15);
		}

		Transaction result = null;
		Cursor cursor = null;

		try {
			HesabdarDatabase.setDatabaseActive(900);
			if (!isTransaction)
				db = dbHelper.getReadableDatabase();
			cursor = db.rawQuery(stringBuilder.toString(), null);
			// A Transaction is built only when a first row exists and its _id column is not null.
			if (cursor != null && cursor.moveToFirst()
					&& cursor.getString(0) != null) {
				result = new Transaction();
				// A failure part-way through still returns the partly filled result rather than
				// null.
				try {
					result.id = cursor.getLong(0);
					Price price = new Price(0, Price.theUnit);
					price.setAmount(cursor.getString(1), 1);
					result.amount1 = price;
					PersianCalendar date = null;
					// A date that cannot be parsed leaves result.date null but keeps the id and
					// amount.
					try {
						date = new PersianCalendar(cursor.getString(2), 1);
					} catch (PersianCalendar.PersianDateException e) {
						e.printStackTrace();
					}
					result.date = date;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			HesabdarDatabase.setDatabaseNotActive(900);
		}
		// Closing happens after the finally block and only for a connection this method opened
		// itself.
		if (!isTransaction)
			Database.close(db);
		return result;
	}

	/**
	 * Reads "SELECT *" columns by position, in this order: id, amount1, amount2, amount3, aid,
	 * account name, pid, person name, date, checks-done amount, catid, main category, subcategory,
	 * type, checks amount, description, parid. Any change to the table's column order shifts every
	 * later field.
	 */
	@Override
	public Transaction select() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("SELECT ");
		stringBuilder.append(" * ");
		stringBuilder.append(" FROM ");
		stringBuilder.append(TABLE_TRANSACTIONS);
		stringBuilder.append(" WHERE ");
		stringBuilder.append(FIELD_ID);
		stringBuilder.append("=");
		stringBuilder.append(transaction.id);

		Transaction result = null;
		Cursor cursor = null;

		try {
			HesabdarDatabase.setDatabaseActive(901);
			if (!isTransaction)
				db = dbHelper.getReadableDatabase();
			cursor = db.rawQuery(stringBuilder.toString(), null);
			if (cursor.getCount() != 0 && cursor.moveToFirst()) {
				result = new Transaction();
				try {
					int i = 0;
					result.id = cursor.getLong(i++);

					Price price = new Price(0, Price.theUnit);
					price.setAmount(cursor.getString(i++), 1);
					result.amount1 = price;

					price = new Price(0, Price.theUnit);
					price.setAmount(cursor.getString(i++), 1);
					result.amount2 = price;

					price = new Price(0, Price.theUnit);
					price.setAmount(cursor.getString(i++), 1);
					result.amount3 = price;

					// i has already moved past aid, so i - 1 re-reads it. When aid is 0 or null,
					// the account-name column is skipped so i stays aligned. Example: aid at index
					// 4 leaves i at 6 in both branches.
					if (cursor.getLong(i++) > 0) {
						Account account = new Account();
						account.setId(cursor.getLong(i - 1));
						account.setName(cursor.getString(i++));
						result.account = account;
					} else {
						i++;
						result.account = null;
					}

					if (cursor.getLong(i++) > 0) {
						Person person = new Person();
						person.setId(cursor.getLong(i - 1));
						person.setName(cursor.getString(i++));
						result.person = person;
					} else {
						i++;
						result.person = null;
					}

					PersianCalendar date = null;
					try {
						date = new PersianCalendar(cursor.getString(i++), 1);
					} catch (PersianCalendar.PersianDateException e) {
						e.printStackTrace();
					}
					result.date = date;

					price = new Price(0, Price.theUnit);
					price.setAmount(cursor.getString(i++), 1);
					result.checksDoneAmount = price;

					if (cursor.getLong(i++) > 0) {
						Category category = new Category();
						category.setId(cursor.getLong(i - 1));
						category.setMainCategory(cursor.getString(i++));
						category.setSubCategory(cursor.getString(i++));
						result.category = category;
					} else {
						// Skips both category text columns, matching the two reads in the branch
						// above.
						i = i + 2;
						result.category = null;
					}

					result.type = cursor.getInt(i++);

					price = new Price(0, Price.theUnit);
					price.setAmount(cursor.getString(i++), 1);
					result.checksAmount = price;

					result.description = cursor.getString(i++);

					result.parentId = cursor.getInt(i++);

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			HesabdarDatabase.setDatabaseNotActive(901);
		}
		if (!isTransaction)
			Database.close(db);
		return result;
	}

	@Override
	public long insert() {
		// A transfer of either type is written as an OUT row for transaction.account and an IN row
		// for transaction.account2. Example: first row id 10 and second row id 11 give row 10
		// (OUT, parid 11) and row 11 (IN, parid 10), and the method returns 11. The passed
		// Transaction is left holding id 10, the first account, type OUT and parentId 11.
		if (transaction.type == Transaction.TRANSACTION_TRANSFER_OUT || transaction.type == Transaction.TRANSACTION_TRANSFER_IN) {
			// transfer
			HesabdarDatabase.setDatabaseActive(902);
			Account outAccount = transaction.account;
			boolean localTransaction = false;
			// Opens a writable connection and begins a database transaction so the two inserts and
			// the link-back update are committed together. Setting isTransaction makes the nested
			// calls use this db and not close it.
			if (!isTransaction) {
				db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				isTransaction = true;
				localTransaction = true;
			}
			long insertRow;
			try {
				if (transaction.type == Transaction.TRANSACTION_TRANSFER_IN)
					transaction.type = Transaction.TRANSACTION_TRANSFER_OUT;

				long inTransId = insert(transaction);
				insertRow = inTransId;
				if (inTransId > 0) {
					transaction.account = transaction.account2;
					transaction.type = Transaction.TRANSACTION_TRANSFER_IN;
					transaction.parentId = inTransId;
					// The second row gets the first row's id as its parid.
					long outTransId = insert(transaction);
					insertRow = outTransId;
					if (outTransId > 0) {
						transaction.id = inTransId;
						transaction.account = outAccount;
						transaction.type = Transaction.TRANSACTION_TRANSFER_OUT;
						transaction.parentId = outTransId;
						// Only after the second row exists can the first row be pointed back at
						// it. The row count returned by this update is not used.
						update(transaction);
					}
				}
				if (localTransaction)
					db.setTransactionSuccessful();
			} catch (SQLException e) {
				insertRow = -1;
			} finally {
				// endTransaction rolls back unless setTransactionSuccessful ran, which is skipped
				// when an SQLException is thrown.
				if (localTransaction)
					db.endTransaction();
				HesabdarDatabase.setDatabaseNotActive(902);
			}
			if (localTransaction)
				Database.close(db);
			return insertRow;
		} else {
			return insert(transaction);
		}
	}

	/**
	 * amount1, amount2 and date are dereferenced before the try block, so a null one throws to the
	 * caller. amount3 and the two check amounts are not written.
	 */
	private long insert(Transaction transaction) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(FIELD_AMOUNT1, transaction.amount1.getRial());
		contentValues.put(FIELD_AMOUNT2, transaction.amount2.getRial());
		contentValues.put(FIELD_ACCOUNT_ID,
				transaction.account == null ? null : transaction.account
						.getId());
		contentValues.put(FIELD_PERSON_ID,
				transaction.person == null ? null : transaction.person.getId());
		contentValues.put(FIELD_DATE, transaction.date.toString());
		contentValues
				.put(FIELD_CATEGORY_ID, transaction.category == null ? null
						: transaction.category.getId());
		contentValues.put(FIELD_TYPE, transaction.type);
		contentValues.put(FIELD_DESCRIPTION, transaction.description);
		// A parentId of 0 means no pair and is stored as NULL.
		contentValues.put(FIELD_PARENT_ID, transaction.parentId == 0 ? null
				: transaction.parentId);

		// The result stays 0 if an exception is caught. SQLiteDatabase.insert itself returns the
		// new row id, or -1 on failure.
		long transactionsRowUpdated = 0;
		try {
			HesabdarDatabase.setDatabaseActive(903);
			if (!isTransaction)
				db = dbHelper.getWritableDatabase();
			transactionsRowUpdated = db.insert(TABLE_TRANSACTIONS, null,
					contentValues);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			HesabdarDatabase.setDatabaseNotActive(903);
		}
		if (!isTransaction)
			Database.close(db);
		// Sets the shared HesabdarDatabase flag only when a row was actually added.
		if (transactionsRowUpdated > 0)
			HesabdarDatabase.isTransactionUpdated = -1;
		return transactionsRowUpdated;
	}

	/**
	 * Deletes by id alone and returns the number of rows removed, so 0 means no row had that id.
	 */
	@Override
	public long delete() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(FIELD_ID);
		stringBuilder.append("=");
		stringBuilder.append(transaction.id);

		long transactionsRowUpdated = 0;
		HesabdarDatabase.setDatabaseActive(907);
		try {
			if (!isTransaction)
				db = dbHelper.getWritableDatabase();
			transactionsRowUpdated = db.delete(TABLE_TRANSACTIONS,
					stringBuilder.toString(), null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			HesabdarDatabase.setDatabaseNotActive(907);
		}
		if (!isTransaction)
			Database.close(db);
		if (transactionsRowUpdated > 0)
			HesabdarDatabase.isTransactionUpdated = -1;
		return transactionsRowUpdated;
	}

	@Override
	public long update() {
		// A transfer is rewritten as a delete followed by a fresh two-row insert, so both rows get
		// new ids. The result is the id of the second new row, not a count of rows.
		if (transaction.type == Transaction.TRANSACTION_TRANSFER_OUT || transaction.type == Transaction.TRANSACTION_TRANSFER_IN) {
			HesabdarDatabase.setDatabaseActive(904);
			boolean localTransaction = false;
			// The nested delete and insert see isTransaction as true and run inside this one
			// database transaction, so a failure between them does not leave the pair half
			// removed.
			if (!isTransaction) {
				db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				isTransaction = true;
				localTransaction = true;
			}
			long insertRow;
			try {
				// delete removes the row with transaction.id, and the foreign key on parid removes
				// the row paired with it, so the new pair must not point at that row.
				delete();
				transaction.parentId = 0;
				insertRow = insert();
				if (localTransaction)
					db.setTransactionSuccessful();
			} catch (SQLException e) {
				insertRow = -1;
			} finally {
				if (localTransaction)
					db.endTransaction();
				HesabdarDatabase.setDatabaseNotActive(904);
			}
			if (localTransaction)
				Database.close(db);
			return insertRow;
		} else {
			return update(transaction);
		}
	}

	/**
	 * Writes the same columns as the private insert, on the row whose _id equals transaction.id,
	 * and returns the number of rows changed.
	 */
	private long update(Transaction transaction) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(FIELD_AMOUNT1, transaction.amount1.getRial());
		contentValues.put(FIELD_AMOUNT2, transaction.amount2.getRial());
		contentValues.put(FIELD_ACCOUNT_ID,
				transaction.account == null ? null : transaction.account
						.getId());
		contentValues.put(FIELD_PERSON_ID,
				transaction.person == null ? null : transaction.person.getId());
		contentValues.put(FIELD_DATE, transaction.date.toString());
		contentValues
				.put(FIELD_CATEGORY_ID, transaction.category == null ? null
						: transaction.category.getId());
		contentValues.put(FIELD_TYPE, transaction.type);
		contentValues.put(FIELD_DESCRIPTION, transaction.description);
		contentValues.put(FIELD_PARENT_ID, transaction.parentId == 0 ? null
				: transaction.parentId);

		String whereClause = FIELD_ID + "=" + String.valueOf(transaction.id);

		long transactionsRowUpdated = 0;
		try {
			HesabdarDatabase.setDatabaseActive(905);
			if (!isTransaction)
				db = dbHelper.getWritableDatabase();
			transactionsRowUpdated = db.update(TABLE_TRANSACTIONS,
					contentValues, whereClause, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			HesabdarDatabase.setDatabaseNotActive(905);
		}
		if (!isTransaction)
			Database.close(db);

		if (transactionsRowUpdated > 0)
			HesabdarDatabase.isTransactionUpdated = -1;
		return transactionsRowUpdated;
	}

	/**
	 * Changes only amounts, account and person on the row with transaction.id. A null account
	 * leaves the stored aid as it is, while a null person clears pid to NULL.
	 */
	public long updateAmount() {
		ContentValues contentValues = new ContentValues();
		contentValues.put(FIELD_AMOUNT1, transaction.amount1.getRial());
		contentValues.put(FIELD_AMOUNT2, transaction.amount2.getRial());
		if (transaction.account != null) {
			contentValues.put(FIELD_ACCOUNT_ID, transaction.account.getId());
		}
		contentValues.put(FIELD_PERSON_ID,
				transaction.person == null ? null : transaction.person.getId());

		String whereClause = FIELD_ID + "=" + String.valueOf(transaction.id);

		long transactionsRowUpdated = 0;
		try {
			HesabdarDatabase.setDatabaseActive(906);
			if (!isTransaction)
				db = dbHelper.getWritableDatabase();
			transactionsRowUpdated = db.update(TABLE_TRANSACTIONS,
					contentValues, whereClause, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			HesabdarDatabase.setDatabaseNotActive(906);
		}
		if (!isTransaction)
			Database.close(db);

		if (transactionsRowUpdated > 0)
			HesabdarDatabase.isTransactionUpdated = -1;
		return transactionsRowUpdated;
	}

	/**
	 * LIMIT 1 stops the scan at the first transaction using the category, since only existence
	 * matters. transaction.category must be non-null.
	 */
	public boolean isCategoryExist() {
		boolean isExist = false;
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("SELECT ");
		stringBuilder.append(FIELD_ID);
		stringBuilder.append(" FROM ");
		stringBuilder.append(TABLE_TRANSACTIONS);
		stringBuilder.append(" WHERE ");
		stringBuilder.append(FIELD_CATEGORY_ID);
		stringBuilder.append("=");
		stringBuilder.append(transaction.category.getId());
		stringBuilder.append(" LIMIT 1");

		Cursor cursor = null;

		try {
			HesabdarDatabase.setDatabaseActive(908);
			if (!isTransaction)
				db = dbHelper.getReadableDatabase();
			cursor = db.rawQuery(stringBuilder.toString(), null);
			if (cursor.getCount() != 0 && cursor.moveToFirst()) {
				isExist = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			HesabdarDatabase.setDatabaseNotActive(908);
		}
		if (!isTransaction)
			Database.close(db);
		return isExist;
	}
}
