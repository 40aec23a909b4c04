/*
 * Reads and writes rows of the accounts table, and keeps each account's initial-balance row in the
 * transactions table in step with it. Each method either reuses the SQLiteDatabase passed to the
 * constructor, leaving the transaction and closing to the caller, or opens a connection from the
 * Database helper and closes it before it returns. insert() and update() put the account write and
 * the ORMTransaction write in one SQLite transaction. They set isTransaction for the duration, so
 * the private helpers and ORMTransaction share that one handle. Database calls are bracketed by
 * HesabdarDatabase.setDatabaseActive and setDatabaseNotActive with a per-method code, and
 * successful writes set HesabdarDatabase.isAccountUpdated.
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
import ir.pritevel.hesabdarplus.content.Accounts;
import ir.pritevel.hesabdarplus.content.Transaction;

import java.util.ArrayList;

/**
 * This class is used for creating queries on database
 */
public class ORMAccount implements IQuery {
	Context context;
	Database dbHelper;
	/**
	 * True when the caller supplied the database handle; insert() and update() also set it while
	 * they hold their own transaction, then clear it.
	 */
	boolean isTransaction;
	Account account;

	/**
	 * Either the caller's handle or a connection opened per call from dbHelper; it is reassigned
	 * on every call when isTransaction is false.
	 */
	SQLiteDatabase db;

	public static final String TABLE_ACCOUNTS = "accounts";
	public static final String TABLE_TRANSACTIONS = "transactions";

	public static final String FIELD_ID = "_id";
	public static final String FIELD_NAME = "name";
	public static final String FIELD_INIT_BALANCE_TRANSACTION_ID = "inid";
	public static final String FIELD_BALANCE = "balance";
	public static final String FIELD_UNIT = "unitid";
	public static final String FIELD_GROUP_ID = "groupid";
	public static final String FIELD_DESCRIPTION = "description";

	public static final String FIELD_ACCOUNT_ID = "aid";
	public static final String FIELD_VALUE = "value";
	public final static String FIELD_AMOUNT1 = "amount1";

	/**
	 * A null db means this object opens and closes its own connections; a non-null db is used as
	 * is and never closed here.
	 */
	public ORMAccount(Context context, SQLiteDatabase db, Account account) {
		this.context = context;
		if (db == null) {
			this.dbHelper = Database.getInstance(context);
			this.isTransaction = false;
		} else {
			this.db = db;
			this.isTransaction = true;
		}
		this.account = account;
	}

	/**
	 * Returns -1 if the query throws or yields no row, so -1 means "unknown" rather than "no
	 * accounts".
	 */
	public long getAccountsCount() {
		long rows = -1;
		String sql = "SELECT COUNT(*) FROM " + TABLE_ACCOUNTS;
		Cursor data = null;
		try {
			// Each method passes the same code to both the active and not-active calls, and the
			// finally block guarantees the second call runs.
			HesabdarDatabase.setDatabaseActive(100L);
			if (isTransaction == false) {
				db = dbHelper.getReadableDatabase();
			}
			data = db.rawQuery(sql, null);
			if (data != null) {
				if (data.moveToFirst() && data.getString(0) != null) {
					rows = data.getLong(0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (data != null)
				data.close();
			HesabdarDatabase.setDatabaseNotActive(100L);
		}
		// Only a connection opened by this object is closed; a handle supplied by the caller stays
		// open.
		if (isTransaction == false) {
			Database.close(db);
		}
		return rows;
	}

	/**
	 * Matches on exact name through a bound parameter; insert() uses it to refuse duplicate names.
	 */
	public boolean isAccountExist() {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT COUNT(*)");
		sql.append(" FROM ");
		sql.append(TABLE_ACCOUNTS);
		sql.append(" WHERE ");
		sql.append(FIELD_NAME);
		sql.append("=?");
		int count = 0;
		Cursor data = null;
		try {
			HesabdarDatabase.setDatabaseActive(101L);
			if (isTransaction == false) {
				db = dbHelper.getReadableDatabase();
			}
			data = db.rawQuery(sql.toString(),
					new String[] { String.valueOf(account.getName()) });
			if (data != null) {
				if (data.moveToFirst() && data.getString(0) != null) {
					count = Integer.valueOf(data.getString(0));
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} finally {
			if (data != null)
				data.close();
			HesabdarDatabase.setDatabaseNotActive(101L);
		}
		if (isTransaction == false) {
			Database.close(db);
		}
		return count > 0;
	}

	/**
	 * IFNULL turns the NULL that SUM gives over an empty table into 0. Any exception is swallowed,
	 * and the caller then receives a zero Price in Price.theUnit.
	 */
	public Price getTotalBalance() {
		Price amount = new Price(0, Price.theUnit);
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT IFNULL(SUM(");
		sql.append(FIELD_BALANCE);
		sql.append("),0)");
		sql.append(" FROM ");
		sql.append(TABLE_ACCOUNTS);
		Cursor data = null;
		try {
			HesabdarDatabase.setDatabaseActive(102L);
			if (isTransaction == false) {
				db = dbHelper.getReadableDatabase();
			}
			data = db.rawQuery(sql.toString(), null);
			if (data != null) {
				if (data.moveToFirst() && data.getString(0) != null) {
					amount.setAmount(data.getString(0), 1);
				}
			}
		} catch (Exception e) {
		} finally {
			if (data != null)
				data.close();
			HesabdarDatabase.setDatabaseNotActive(102L);
		}
		if (isTransaction == false) {
			Database.close(db);
		}
		return amount;
	}

	/**
	 * Lists accounts, filtered by the group of the template account when that group id is
	 * positive; otherwise every account is returned. Errors are swallowed and yield an empty
	 * Accounts.
	 */
	public Accounts selectAll() {
		ArrayList<Account> accounts = new ArrayList<>();
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ");
		sql.append(TABLE_ACCOUNTS);
		sql.append(".");
		sql.append(FIELD_ID);
		sql.append(",");
		sql.append(TABLE_ACCOUNTS);
		sql.append(".");
		sql.append(FIELD_NAME);
		sql.append(",");
		sql.append(TABLE_ACCOUNTS);
		sql.append(".");
		sql.append(FIELD_BALANCE);
		sql.append(",");
		sql.append(TABLE_ACCOUNTS);
		sql.append(".");
		sql.append(FIELD_INIT_BALANCE_TRANSACTION_ID);
		sql.append(",");
		sql.append(TABLE_TRANSACTIONS);
		sql.append(".");
		sql.append(FIELD_AMOUNT1);
		sql.append(",");
		sql.append(TABLE_ACCOUNTS);
		sql.append(".");
		sql.append(FIELD_UNIT);
		sql.append(",");
		sql.append(TABLE_ACCOUNTS);
		sql.append(".");
		sql.append(FIELD_GROUP_ID);
		sql.append(",");
		sql.append(TABLE_ACCOUNTS);
		sql.append(".");
		sql.append(FIELD_DESCRIPTION);
		sql.append(" FROM ");
		sql.append(TABLE_ACCOUNTS);
		// A LEFT JOIN keeps accounts whose inid matches no transaction row; for those, the amount1
		// column comes back NULL.
		sql.append(" LEFT JOIN ");
		sql.append(TABLE_TRANSACTIONS);
		sql.append(" ON ");
		sql.append(TABLE_TRANSACTIONS);
		sql.append(".");
		sql.append(FIELD_ID);
		sql.append("=");
		sql.append(TABLE_ACCOUNTS);
		sql.append(".");
		sql.append(FIELD_INIT_BALANCE_TRANSACTION_ID);
		// The group id is appended as a number, not bound; a group id of 0 or less means "all
		// groups".
		if (account.getGroupId() > 0) {
			sql.append(" WHERE ");
			sql.append(TABLE_ACCOUNTS);
			sql.append(".");
			sql.append(FIELD_GROUP_ID);
			sql.append("=");
			sql.append(account.getGroupId());
		}
		Cursor data = null;
		try {
			HesabdarDatabase.setDatabaseActive(103L);
			if (isTransaction == false) {
				db = dbHelper.getReadableDatabase();
			}
			data = db.rawQuery(sql.toString(), null);
			// The column indexes below must follow the order in which the SELECT list was
			// appended: 0 id, 1 name, 2 balance, 3 inid, 4 amount1, 5 unit, 6 group, 7
			// description.
			if (data.getCount() != 0) {
				if (data.moveToFirst()) {
					do {
						Account acc = new Account();
						acc.setId(data.getLong(0));
						acc.setName(data.getString(1));
						Price balance = new Price(0, Price.theUnit);
						balance.setAmount(data.getString(2), 1);
						acc.setBalance(balance);
						acc.setInitTransId(data.getLong(3));
						Price initBal = new Price(0, Price.theUnit);
						// The initial balance comes from the joined transaction's amount1, not
						// from the accounts table.
						initBal.setAmount(data.getString(4), 1);
						acc.setInitialBalance(initBal);
						acc.setUnit(data.getInt(5));
						acc.setGroupId(data.getLong(6));
						acc.setDescription(data.getString(7));
						accounts.add(acc);
					} while (data.moveToNext());
				}
			}
		} catch (Exception e) {
		} finally {
			if (data != null)
				data.close();
			HesabdarDatabase.setDatabaseNotActive(103L);
		}
		if (isTransaction == false) {
			Database.close(db);
		}
		Accounts accs = new Accounts(accounts);
		return accs;
	}

	@Override
	public Account select() {
		StringBuilder sql = new StringBuilder();
		String[] args = null;
		sql.append("SELECT ");
		sql.append(FIELD_ID);
		sql.append(",");
		sql.append(FIELD_NAME);
		sql.append(",");
		sql.append(FIELD_BALANCE);
		sql.append(",");
		sql.append(FIELD_UNIT);
		sql.append(",");
		sql.append(FIELD_GROUP_ID);
		sql.append(",");
		sql.append(FIELD_DESCRIPTION);
		sql.append(",");
		sql.append(FIELD_INIT_BALANCE_TRANSACTION_ID);
		sql.append(" FROM ");
		sql.append(TABLE_ACCOUNTS);
		sql.append(" WHERE ");
		if (account.getId() == 0) {
			sql.append(FIELD_NAME);
			sql.append("=?");
			args = new String[] { String.valueOf(account.getName()) };
		} else {
			sql.append(FIELD_ID);
			sql.append("=");
			sql.append(account.getId());
		}
		Cursor data = null;
		Account newAccount = null;
		try {
			HesabdarDatabase.setDatabaseActive(104L);
			if (isTransaction == false) {
				db = dbHelper.getReadableDatabase();
			}
			data = db.rawQuery(sql.toString(), args);
			if (data != null) {
				// Column order here differs from selectAll: unit is 3, group 4, description 5 and
				// inid 6.
				if (data.moveToFirst() && data.getString(0) != null) {
					newAccount = new Account();
					newAccount.setId(data.getLong(0));
					newAccount.setName(data.getString(1));
					Price balance = new Price(0, Price.theUnit);
					balance.setAmount(data.getString(2), 1);
					newAccount.setBalance(balance);
					newAccount.setUnit(data.getInt(3));
					newAccount.setGroupId(data.getLong(4));
					newAccount.setDescription(data.getString(5));
					newAccount.setInitTransId(data.getLong(6));
				}
			}
		} catch (Exception e) {
		} finally {
			if (data != null)
				data.close();
			HesabdarDatabase.setDatabaseNotActive(104L);
		}
		if (isTransaction == false) {
			Database.close(db);
		}
		return newAccount;
	}

	@Override
	public long insert() {
		long retValue = -1;
		if (isAccountExist() == true) {
			retValue = -2;
		} else {
			boolean close = false;
			// When no caller handle exists, this method owns the transaction and flips
			// isTransaction. That way insert(account), update(account) and ORMTransaction all
			// reuse db instead of opening and closing their own connections.
			if (!isTransaction) {
				db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				isTransaction = true;
				close = true;
			}
			try {
				// The account row is written inside the transaction, so it is rolled back with a
				// failed initial balance transaction.
				retValue = insert(account);
				if (retValue > 0) {
					account.setId(retValue);
					// For example, after insert(account) returns row 7, a transaction of the
					// initial-balance type for account 7 is written with the account's initial
					// balance and the current Persian date. Its id is then stored back into
					// account 7's inid.
					Transaction initBalance = new Transaction();
					initBalance.account = account;
					initBalance.amount1 = account.getInitialBalance();
					initBalance.date = PersianCalendar.getNow();
					// initial balance transaction type
					initBalance.type = Transaction.TRANSACTION_INITIAL_BALANCE;
					ORMTransaction ormTrans = new ORMTransaction(null, db,
							initBalance);
					long transId = ormTrans.insert();
					if (transId > 0) {
						account.setInitTransId(transId);
						// A second write is needed because the transaction id only exists after
						// the account row does.
						update(account);
					}
				}
				// Only the owner commits; with a caller-supplied handle, the caller decides
				// whether to commit.
				if (close) {
					db.setTransactionSuccessful();
				}
			} catch (SQLException e) {
				retValue = -1;
			} finally {
				if (close) {
					db.endTransaction();
				}
			}
			// Restores the non-transactional mode so later calls on this object open their own
			// connections again.
			if (close) {
				Database.close(db);
				isTransaction = false;
			}
		}
		return retValue;
	}

	/**
	 * Writes name, inid, unit, group and description; balance is not written. A zero inid or group
	 * id is stored as NULL.
	 */
	private long insert(Account account) {
		HesabdarDatabase.setDatabaseActive(105L);
		long accountsRowUpdated = 0;
		ContentValues accountValues = new ContentValues();
		accountValues.put(FIELD_NAME, account.getName());
		accountValues
				.put(FIELD_INIT_BALANCE_TRANSACTION_ID,
						account.getInitTransId() == 0 ? null : account
								.getInitTransId());
		accountValues.put(FIELD_UNIT, account.getUnit());

		accountValues.put(FIELD_GROUP_ID,
				account.getGroupId() == 0 ? null : account.getGroupId());
		accountValues.put(FIELD_DESCRIPTION, account.getDescription());
		try {
			if (isTransaction == false) {
				db = dbHelper.getWritableDatabase();
			}
			// SQLiteDatabase.insert returns -1 on error, so the callers' > 0 checks treat that
			// case as failure.
			accountsRowUpdated = db.insert(TABLE_ACCOUNTS, null, accountValues);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			HesabdarDatabase.setDatabaseNotActive(105L);
		}
		if (isTransaction == false) {
			Database.close(db);
		}
		if (accountsRowUpdated > 0) {
			// The shared flag is set to 0xFFFFFFFF, all 32 bits of the int literal set, only when
			// a row was written.
			HesabdarDatabase.isAccountUpdated = 0xFFFFFFFF;
		}
		return accountsRowUpdated;
	}

	@Override
	public long update() {
		boolean close = false;
		long retValue = -1;
		if (!isTransaction) {
			db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			isTransaction = true;
			close = true;
		}
		try {
			retValue = update(account);
			if (retValue > 0) {
				Transaction initBalance = new Transaction();
				initBalance.account = account;
				initBalance.amount1 = account.getInitialBalance();
				initBalance.date = PersianCalendar.getNow();
				// initial balance transaction type
				initBalance.type = Transaction.TRANSACTION_INITIAL_BALANCE;
				// Uses the account's stored inid so ORMTransaction can find and update that
				// existing row.
				initBalance.id = account.getInitTransId();
				ORMTransaction ormTrans = new ORMTransaction(null, db,
						initBalance);
				// If no initial-balance transaction exists yet, one is created and linked to the
				// account; otherwise the existing one is updated with the new amount and date.
				Transaction tr = ormTrans.getInitialBalanceTransaction();
				if (tr == null) {
					long transId = ormTrans.insert();
					if (transId > 0) {
						account.setInitTransId(transId);
						update(account);
					}
				} else {
					ormTrans.update();
				}
			}
			if (close) {
				db.setTransactionSuccessful();
			}
		} catch (SQLException e) {
			retValue = -1;
		} finally {
			if (close) {
				db.endTransaction();
			}
		}
		if (close) {
			Database.close(db);
			isTransaction = false;
		}
		return retValue;
	}

	/**
	 * Updates by numeric id and returns the number of rows changed, which is 0 when no account has
	 * that id.
	 */
	private long update(Account account) {
		HesabdarDatabase.setDatabaseActive(106L);
		long accountsRowUpdated = 0;
		StringBuilder whereClause = new StringBuilder();
		whereClause.append(FIELD_ID);
		whereClause.append("=");
		whereClause.append(String.valueOf(account.getId()));
		ContentValues values = new ContentValues();
		values.put(FIELD_NAME, account.getName());
		values.put(FIELD_INIT_BALANCE_TRANSACTION_ID,
				account.getInitTransId() == 0 ? null : account
						.getInitTransId());
		values.put(FIELD_UNIT, account.getUnit());
		values.put(FIELD_GROUP_ID,
				account.getGroupId() == 0 ? null : account.getGroupId());
		values.put(FIELD_DESCRIPTION, account.getDescription());
		try {
			if (isTransaction == false) {
				db = dbHelper.getWritableDatabase();
			}
			accountsRowUpdated = db.update(TABLE_ACCOUNTS, values,
					whereClause.toString(), null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			HesabdarDatabase.setDatabaseNotActive(106L);
		}
		if (isTransaction == false) {
			Database.close(db);
		}
		if (accountsRowUpdated > 0) {
			HesabdarDatabase.isAccountUpdated = 0xFFFFFFFF;
		}
		return accountsRowUpdated;
	}

	@Override
	public long delete() {
		long accountsRowUpdated = 0;
		HesabdarDatabase.setDatabaseActive(107L);
		StringBuilder whereClause = new StringBuilder();
		whereClause.append(FIELD_ID);
		whereClause.append("=");
		whereClause.append(String.valueOf(account.getId()));
		try {
			if (!isTransaction) {
				db = dbHelper.getWritableDatabase();
			}
			accountsRowUpdated = db.delete(TABLE_ACCOUNTS,
					whereClause.toString(), null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			HesabdarDatabase.setDatabaseNotActive(107L);
		}
		if (isTransaction == false) {
			Database.close(db);
		}
		if (accountsRowUpdated > 0) {
			HesabdarDatabase.isAccountUpdated = 0xFFFFFFFF;
		}
		return accountsRowUpdated;
	}
}
