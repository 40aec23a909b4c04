/*
 * Holds one account's data (name, balance, unit, group, description, sources), and is serializable
 * so it can travel in a Bundle. Static helpers build a synthetic "all accounts" entry from the
 * total balance, load an account by id or from the last-seen preference, and read an edited
 * account back from a form Bundle. The inner AccountORM reads and writes the enclosing account
 * against the "accounts" SQLite table, and the select/insert/update/delete methods on Account each
 * wrap a fresh AccountORM. A write that changes rows sets HesabdarDatabase.isAccountUpdated to -1.
 */
package ir.pritevel.hesabdarplus.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.Price;
import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.database.Database;
import ir.pritevel.hesabdarplus.database.HesabdarDatabase;
import ir.pritevel.hesabdarplus.database.IQuery;
import ir.pritevel.hesabdarplus.database.ORMAccount;
import ir.pritevel.hesabdarplus.database.ORMPreference;

import java.io.Serializable;
import java.util.ArrayList;

public class Account implements Serializable{
	private static final long serialVersionUID = 242427195631601169L;
	/**
	 * An id of 0 means the account has no stored row yet; AccountORM.select then looks it up by
	 * name instead of by id.
	 */
	private long id = 0;
	private String name = null;
	private Price balance = new Price(0, Price.theUnit);
	private long initTransId = 0;
	private int unit = -1;
	/**
	 * A group id of 0 is written as SQL NULL by insert and update.
	 */
	private long groupId = 0;
	private String description = null;
	/**
	 * When this is null or empty, getSourcesString returns null rather than an empty string.
	 */
	private ArrayList<String> sources = null;
	private Price initialBalance = new Price(0, Price.theUnit);
	/**
	 * Only the synthetic account built by getAllAccount sets this to true.
	 */
	private boolean allAccount = false;
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Price getBalance() {
		return balance;
	}
	public void setBalance(Price balance) {
		this.balance = balance;
	}
	public Price getInitialBalance() {
		return initialBalance;
	}
	public void setInitialBalance(Price initialBalance) {
		this.initialBalance = initialBalance;
	}
	public long getInitTransId() {
		return initTransId;
	}
	public void setInitTransId(long initTransId) {
		this.initTransId = initTransId;
	}
	public int getUnit() {
		return unit;
	}
	public String getUnitName() {
		return "ssss";
	}
	public void setUnit(int unit) {
		this.unit = unit;
	}
	public long getGroupId() {
		return groupId;
	}
	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public ArrayList<String> getSources() {
		return sources;
	}
	/**
	 * Each source is followed by a newline, so the result keeps a trailing newline; for example
	 * ["a", "b"] gives "a\nb\n".
	 */
	public String getSourcesString() {
		
		if (getSources() == null || getSources().size() == 0) {
			return null;
		} else {
			int count = getSources().size();
			StringBuilder s = new StringBuilder();
			for (int i = 0; i < count; i++) {
				s.append(getSources().get(i));
				s.append("\n");
			}
			return s.toString();
		}
	}	
	public void setSources(ArrayList<String> sources) {
		this.sources = sources;
	}
	/**
	 * Compares rial amounts, so an amount equal to the balance counts as covered: 500 rials
	 * against a balance of 500 returns true.
	 */
	public boolean hasBalanceFor(Price amount) {
		return amount.getRial() <= balance.getRial();
	}
	
	/**
	 * Zero is tested first, so a zero balance is black, a negative one uses the expense colour and
	 * a positive one the income colour.
	 */
	public int getBalanceColorRes() {
		return getBalance().isZero() ? R.color.black : getBalance().isNegative() ? R.color.expense : R.color.income;
	}

	public boolean isAllAccount() {
		return allAccount;
	}
	public void setAllAccount(boolean allAccount) {
		this.allAccount = allAccount;
	}

	/**
	 * The result has no stored row: its id stays 0, its name is the localized all-accounts string,
	 * and its balance is the total that ORMAccount reports.
	 */
	public static Account getAllAccount(Context context) {
		ORMAccount orm = new ORMAccount(context, null, new Account());
		Price totBal = orm.getTotalBalance();
		
		Account allAccount = new Account();
		allAccount.setName(Locale.getString(context, R.string.all_accounts));
		allAccount.setBalance(totBal);
		allAccount.setAllAccount(true);
		
		return allAccount;
	}

	/**
	 * The account is looked up by this id alone; getLastAccount treats a null result as "no such
	 * account".
	 */
	public static Account getAccountWithId(long id, Context context) {
		Account acc = new Account();
		acc.setId(id);
		
		ORMAccount orm = new ORMAccount(context, null, acc);
		return orm.select();
	}

	/**
	 * Uses the account id saved under the "pref_last_account_seen" preference, and falls back to
	 * the all-accounts entry in three cases: nothing is saved, the saved text is not a number, or
	 * no account has that id.
	 */
	public static Account getLastAccount(Context context) {
		Preference pref = new Preference();
		pref.setName("pref_last_account_seen");

		ORMPreference orm = new ORMPreference(context, null, pref);
		String savedAccountId = orm.select();
		
		Account account = null;
        if (savedAccountId == null) {
        	account = Account.getAllAccount(context);
        } else {
	    	try {
	    		account = Account.getAccountWithId(Long.valueOf(savedAccountId), context);
	    		if (account == null) {
	    			account = Account.getAllAccount(context);
	    		}
	    	} catch (NumberFormatException e) {
	    		account = Account.getAllAccount(context);
	    	}
        }
        
        return account;
	}

	/**
	 * Returns 0 when the name is null and -1 otherwise; no other field is checked.
	 */
	public static int checkFormError(Account account) {
		return account.getName() == null ? 0 : -1;
	}

	/**
	 * Expects the account being edited under the key "Account", with name, description and initial
	 * balance under the keys "0", "1" and "2"; every other field keeps the value it had in the
	 * serialized account.
	 */
	public static Account getFromForm(Bundle bundle) {
		Account account = (Account) bundle.getSerializable("Account");
		account.setName((String) bundle.getSerializable(String.valueOf(0)));
		account.setDescription((String) bundle.getSerializable(String.valueOf(1)));
		account.setInitialBalance((Price) bundle.getSerializable(String.valueOf(2)));
		return account;
	}
	
	public static String[] getUnitNames(Context context) {
		String[] units = new String[10];
		
		return units;
	}
	
	
	
	/**
	 * The class is non-static, so each instance reads and writes the fields of the Account that
	 * created it through Account.this. Passing a null db makes every call open and close its own
	 * connection from the Database helper. A db passed in is used as it is and never closed, so
	 * the caller owns it.
	 */
	public class AccountORM implements IQuery{
		
		Database dbHelper;
		SQLiteDatabase db;
		boolean isTransaction;
		
		public static final String TABLE_ACCOUNTS = "accounts";
		public static final String FIELD_ID = "_id";
		public static final String FIELD_NAME = "name";
		public static final String FIELD_BALANCE = "balance";
		public static final String FIELD_UNIT = "unitid";
		public static final String FIELD_GROUP_ID = "groupID";
		public static final String FIELD_DESCRIPTION = "description";

		/**
		 * These two names are columns of the second table, "sources", as listed by getFields(1).
		 */
		public static final String FIELD_ACCOUNT_ID = "aid";
		public static final String FIELD_VALUE = "value";
	    
		public AccountORM(Context context,SQLiteDatabase db) {
			if(db==null){
				dbHelper= Database.getInstance(context);
				isTransaction=false;
			}else{
				this.db=db;
				isTransaction=true;
			}
		}


		/**
		 * COUNT(*) normally yields one row, so -1 comes back only if the cursor has no first row.
		 */
		public long getAccountsCount() {
			long result=-1;
			String sql = "SELECT COUNT(*) FROM "+TABLE_ACCOUNTS;
			if (isTransaction == false) {
				db = dbHelper.getReadableDatabase();
			}
			Cursor data = db.rawQuery(sql, null);
			if (data != null && data.moveToFirst() == true) {
				if (data.getString(0) != null){
					result= Long.valueOf(data.getString(0));
				}
			}
			
			if(isTransaction==false){
				db.close();
			}
			data.close();
			return result;
		}

		public boolean isAccountExist(String accountWithName) {
			// The account's own row does not count, so an account keeps its name on update.
			String sql = "SELECT COUNT(*) FROM "+TABLE_ACCOUNTS+" WHERE name=? AND _id<>?";
			if (isTransaction == false) {
				db = dbHelper.getReadableDatabase();
			}
			// A null name is bound as the text "null", because String.valueOf turns a null
			// reference into that string.
			Cursor data = db.rawQuery(sql, new String[]{String.valueOf(accountWithName), String.valueOf(Account.this.getId())});
			int result = 0;
			if (data != null && data.moveToFirst() == true) {
				
				if (data.getString(0) != null){
					result = Integer.valueOf(data.getString(0));
				}
			}
			
			if(isTransaction==false){
				db.close();
			}
			data.close();
			return result > 0;
		}
		
		@Override
		public Account select() {
			
			StringBuilder sql= new StringBuilder();
			String[] selectionArgs = null;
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
			sql.append(" FROM ");
			sql.append(TABLE_ACCOUNTS);
			sql.append(" WHERE ");
			
			// With id 0 the name is bound as a query parameter; otherwise the numeric id is
			// written straight into the SQL.
			if (Account.this.getId() == 0) {
				sql.append(FIELD_NAME);
				sql.append("=");
				sql.append("?");
				selectionArgs = new String[]{String.valueOf(Account.this.getName())};
			} else {
				sql.append(FIELD_ID);
				sql.append("=");
				sql.append(Account.this.getId());
			}
			
			if (isTransaction == false) {
				db = dbHelper.getReadableDatabase();
			}
			Cursor data = db.rawQuery(sql.toString(), selectionArgs);
			
			Account acc = null;
			if (data != null && data.moveToFirst() == true) {
				if (data.getString(0) != null){
					acc = new Account();
					acc.setId(data.getLong(0));
					acc.setName(data.getString(1));
					
					Price balance = new Price(0, Price.theUnit);
					balance.setAmount(data.getString(2), 1);
					acc.setBalance(balance);
					
					acc.setUnit(data.getInt(3));
					acc.setGroupId(data.getLong(4));
					acc.setDescription(data.getString(5));
				}  
			}

			if (isTransaction == false) {
				db.close();
			}
			data.close();

			
			return acc;
		}

		@Override
		public long insert() {
			long accountsRowUpdated = 0;
			if (isAccountExist(Account.this.getName())) {
				accountsRowUpdated = -2;
			} else {
				ContentValues accountValues = new ContentValues();
				accountValues.put(FIELD_NAME, Account.this.getName());
				accountValues.put(FIELD_BALANCE, Account.this.getBalance().getRial());
				accountValues.put(FIELD_UNIT, Account.this.getUnit());
				accountValues.put(FIELD_GROUP_ID, Account.this.getGroupId() == 0 ? null : Account.this.getGroupId());
				accountValues.put(FIELD_DESCRIPTION, Account.this.getDescription());
				
				if(isTransaction==false){
					db = dbHelper.getWritableDatabase();
				}
				accountsRowUpdated = db.insert(TABLE_ACCOUNTS, null, accountValues);
				if (isTransaction == false) {
					db.close();
				}
				if (accountsRowUpdated > 0) {
					HesabdarDatabase.isAccountUpdated = -1;
				}
				
			}
			
			return accountsRowUpdated;
		}

		@Override
		public long update() {
			long accountsRowUpdated = 0;
			if (isAccountExist(Account.this.getName())) {
				accountsRowUpdated = -2;
			} else {

				if(isTransaction==false){
					db = dbHelper.getWritableDatabase();
				}
				
				String whereClause=FIELD_ID+"="+String.valueOf(Account.this.getId());
				ContentValues values = new ContentValues();
				values.put(FIELD_NAME, Account.this.getName());
				values.put(FIELD_BALANCE, Account.this.getBalance().getRial());
				values.put(FIELD_UNIT, Account.this.getUnit());
				values.put(FIELD_GROUP_ID, Account.this.getGroupId() == 0 ? null : Account.this.getGroupId());
				values.put(FIELD_DESCRIPTION, Account.this.getDescription());
				accountsRowUpdated = db.update(TABLE_ACCOUNTS, values, whereClause, null);
				
				if(isTransaction==false){
					db.close();
				}
				
				if (accountsRowUpdated > 0) {
					HesabdarDatabase.isAccountUpdated = -1;
				}
				
			}
			
			return accountsRowUpdated;
		}
		
		

		@Override
		public long delete() {
			long accountsRowUpdated = 0;
			
			// the last remaining account is never deleted
			if (getAccountsCount() < 2) {
				accountsRowUpdated = -2;
			} else {
				if(isTransaction==false){
					db = dbHelper.getWritableDatabase();
				}
				
				String whereClause=FIELD_ID+"="+String.valueOf(Account.this.getId());
				accountsRowUpdated = db.delete(TABLE_ACCOUNTS,whereClause, null);
				
				if(isTransaction==false){
					db.close();
				}
				
				if (accountsRowUpdated > 0) {
					HesabdarDatabase.isAccountUpdated = -1;
				}
				
			}
			return accountsRowUpdated;
		}
		
	}

	/**
	 * Passing null for db lets the ORM open and close its own connection; pass an open db to run
	 * inside a caller's transaction.
	 */
	public Account select(Context context, SQLiteDatabase db) {
		AccountORM orm=new AccountORM(context, db);
		return orm.select();
	}

	public long insert(Context context, SQLiteDatabase db) {
		AccountORM orm=new AccountORM(context, db);
		return orm.insert();
	}

	public long update(Context context, SQLiteDatabase db) {
		AccountORM orm=new AccountORM(context, db);
		return orm.update();
	}

	public long delete(Context context, SQLiteDatabase db) {
		AccountORM orm=new AccountORM(context, db);
		return orm.delete();
	}

	/**
	 * The order matters: index 0 is the accounts table and index 1 is the sources table, matching
	 * the table argument of getFields.
	 */
	public String[] getTable() {
		return new String[]{AccountORM.TABLE_ACCOUNTS,"sources"};
	}

	/**
	 * Returns the accounts columns for 0 and the sources columns for 1; any other index returns
	 * null.
	 */
	public String[] getFields(int table) {
		if(table==0){	
			return new String[]{AccountORM.FIELD_ID,
					AccountORM.FIELD_NAME,
					AccountORM.FIELD_BALANCE,
					AccountORM.FIELD_UNIT,
					"groupid",
					AccountORM.FIELD_DESCRIPTION};
		}else if(table==1){
			return new String[]{AccountORM.FIELD_ID,
					AccountORM.FIELD_ACCOUNT_ID,
					AccountORM.FIELD_VALUE};
		}
		return null;
	}

}
