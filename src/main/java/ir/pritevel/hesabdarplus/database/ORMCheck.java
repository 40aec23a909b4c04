/*
 * Reads and writes rows of the checks table in SQLite, and keeps each check's linked rows in the
 * transactions table in step through ORMTransaction. An ORMCheck wraps one Check in its check
 * field. The public write methods build a Transaction, write it through ORMTransaction on the same
 * db, then write the check row with the private insert, update or updateAmount helpers. When no
 * database is passed in, each write method opens a writable database, runs its steps inside one
 * SQLite transaction and closes it afterwards. When a database is passed in, every step runs on it
 * and nothing is begun, committed or closed here. Each database access is bracketed by
 * setDatabaseActive and setDatabaseNotActive with the same code.
 */
package ir.pritevel.hesabdarplus.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import ir.pritevel.hesabdarplus.PersianCalendar;
import ir.pritevel.hesabdarplus.Price;
import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.SettingHelper;
import ir.pritevel.hesabdarplus.content.Account;
import ir.pritevel.hesabdarplus.content.Check;
import ir.pritevel.hesabdarplus.content.Checks;
import ir.pritevel.hesabdarplus.content.Message;
import ir.pritevel.hesabdarplus.content.Messages;
import ir.pritevel.hesabdarplus.content.Person;
import ir.pritevel.hesabdarplus.content.Transaction;

import java.util.ArrayList;

/**
 * Implements IQuery's select, insert and delete. select runs no query, so selectAll and
 * getMessages are the reading entry points.
 */
public class ORMCheck implements IQuery
{
    /**
     * These are column names of the checks table. They are concatenated straight into SQL text and
     * used as ContentValues keys, so each must match the schema exactly.
     */
    public static final String FIELD_ID = "_id";
    public static final String FIELD_AMOUNT = "amount";
    /**
     * aid, pid and tid hold row ids of accounts, persons and transactions. selectAll and
     * getMessages join on them.
     */
    public static final String FIELD_ACCOUNT_ID = "aid";
    public static final String FIELD_PERSON_ID = "pid";
    public static final String FIELD_DATE = "date";
    public static final String FIELD_TRANSACTION_ID = "tid";
    /**
     * settid holds the id of the transaction written when the check is recorded by insert. It is
     * stored as NULL instead of 0.
     */
    public static final String FIELD_TRANSACTION_SET_ID = "settid";
    /**
     * dontid holds the id of the transaction written when the check is cleared or dishonored. It
     * is NULL until then, and getMessages only lists checks whose dontid is NULL.
     */
    public static final String FIELD_TRANSACTION_DONE_ID = "dontid";
    /**
     * st is the seen flag, 0 or 1, written by setSeenState. getMessages only returns rows where it
     * is 0.
     */
    public static final String FIELD_SEEN_STATE = "st";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_TYPE = "type";

    /**
     * name is read from both accounts and persons, so selectAll qualifies it with the table name
     * each time.
     */
    public static final String FIELD_NAME = "name";
    public static final String TABLE_ACCOUNTS = "accounts";
    public static final String TABLE_CHECKS = "checks";
    public static final String TABLE_PERSONS = "persons";
    public static final String TABLE_TRANSACTIONS = "transactions";

    /**
     * The check that most methods act on. doTheChange replaces it for each item of its list before
     * calling insert, update or delete.
     */
    Check check;
    /**
     * This is either the caller's database or one opened from dbHelper inside a call. A connection
     * opened inside a call is closed before that call returns.
     */
    SQLiteDatabase db;
    Database dbHelper;
    /**
     * When true, db belongs to a caller who runs the transaction, so no method begins, ends or
     * closes it. Public write methods also set it to true while they run their own transaction, so
     * the helpers they call reuse db and skip closing.
     */
    boolean isTransaction;

    /**
     * Passing null as database makes each call open and close its own connection from the Database
     * singleton. Passing an open database makes every call run on it without committing or closing
     * it.
     */
    public ORMCheck(Context context, SQLiteDatabase database, Check check)
    {
        if(database == null)
        {
            dbHelper = Database.getInstance(context);
            isTransaction = false;
        }
        else
        {
            db = database;
            isTransaction = true;
        }
        this.check = check;
    }

    /**
     * Builds check reminders for one due date. It picks checks dated on the shifted day that are
     * not yet cleared or dishonored (dontid IS NULL) and not yet seen (st = 0). When nothing
     * matches, it returns null. When a step throws, the exception is printed and whatever Messages
     * was built so far is returned, or null if none was built.
     */
    public Messages getMessages(Context context)
    {
        StringBuilder sql = new StringBuilder();
        Cursor data = null;
        Messages messages = null;
        PersianCalendar cDate = PersianCalendar.getNow();
        // A missing setting defaults to -1, which looks one day ahead.
        int dif = SettingHelper.getInt(context, SettingHelper.CHECK_ALARM_DAY, -1);

        // Shift today by the configured alarm offset to find the due date to look for
        if(dif < 0)
        {
            // A negative offset looks ahead. With dif = -3 on day 10, the loop runs three times
            // and the query matches checks dated day 13.
            for(int i = 0; i < Math.abs(dif); i++)
            {
                cDate = cDate.getNextDay();
            }
        }
        else if(dif > 0)
        {
            // A positive offset looks back: dif = 2 on day 10 gives day 8. An offset of zero skips
            // both loops and keeps today.
            for(int i = 0; i < Math.abs(dif); i++)
            {
                cDate = cDate.getPreviousDay();
            }
        }
        sql.append("SELECT ");
        sql.append(TABLE_CHECKS);
        sql.append(".");
        sql.append(FIELD_ID);
        sql.append(",");
        sql.append(TABLE_CHECKS);
        sql.append(".");
        sql.append(FIELD_AMOUNT);
        sql.append(",");
        sql.append(TABLE_CHECKS);
        sql.append(".");
        sql.append(FIELD_DATE);
        sql.append(",");
        sql.append(TABLE_CHECKS);
        sql.append(".");
        sql.append(FIELD_TRANSACTION_ID);
        sql.append(",");
        sql.append(TABLE_TRANSACTIONS);
        sql.append(".");
        sql.append(FIELD_TYPE);
        sql.append(",");
        sql.append(TABLE_CHECKS);
        sql.append(".");
        sql.append(FIELD_DESCRIPTION);
        sql.append(" FROM ");
        sql.append(TABLE_CHECKS);
        // LEFT JOIN keeps checks with no matching transactions row; for those, the joined type
        // column is NULL.
        sql.append(" LEFT JOIN ");
        sql.append(TABLE_TRANSACTIONS);
        sql.append(" ON ");
        sql.append(TABLE_CHECKS);
        sql.append(".");
        sql.append(FIELD_TRANSACTION_ID);
        sql.append("=");
        sql.append(TABLE_TRANSACTIONS);
        sql.append(".");
        sql.append(FIELD_ID);
        sql.append(" WHERE ");
        sql.append(TABLE_CHECKS);
        sql.append(".");
        sql.append(FIELD_DATE);
        sql.append("=");
        // The date is appended in the PersianCalendar string form, the same form insert and update
        // store in the date column, so the equality compares like with like.
        sql.append(cDate.toString());
        sql.append(" AND ");
        sql.append(TABLE_CHECKS);
        sql.append(".");
        sql.append(FIELD_TRANSACTION_DONE_ID);
        sql.append(" IS NULL ");
        sql.append("AND ");
        sql.append(TABLE_CHECKS);
        sql.append(".");
        sql.append(FIELD_SEEN_STATE);
        sql.append("=");
        sql.append(0);
        try
        {
            // Marks the database busy under this method's code. The finally block clears the same
            // code even when the query throws.
            HesabdarDatabase.setDatabaseActive(401);
            // A connection is only opened here when no caller supplied one; a caller's db is used
            // as it is.
            if(! isTransaction)
            {
                db = dbHelper.getReadableDatabase();
            }

            data = db.rawQuery(sql.toString(), null);
            // getCount is checked before moveToFirst, so an empty result leaves messages null.
            if(data != null && data.getCount() != 0 && data.moveToFirst())
            {
                messages = new Messages();
                do
                {
                    Message message = new Message();
                    message.check = new Check();
                    // Columns follow the SELECT order: 0 id, 1 amount, 2 date, 3 tid, 4
                    // transaction type, 5 description (not read here).
                    message.check.setId(data.getLong(0));
                    Price amount = new Price(0L, Price.theUnit);
                    // insert and update store the amount with getRial; here it is read back as
                    // text and parsed into a Price.
                    amount.setAmount(data.getString(1), 1);
                    message.check.setAmount(amount);
                    // content holds the three display strings of a message: the amount, the full
                    // date, and the pay or receive label.
                    message.content[0] = amount.getAmount();
                    PersianCalendar date = null;
                    try
                    {
                        date = new PersianCalendar(data.getString(2), 1);
                    }
                    catch (PersianCalendar.PersianDateException e)
                    {
                        e.printStackTrace();
                    }
                    message.check.setDate(date);
                    message.content[1] = date.toFullString();
                    message.check.setTransactionId(data.getLong(3));
                    int type = data.getInt(4);
                    // Expense and debit transactions mark a check to pay, and income and credit
                    // mark a check to receive. Any other type, including a NULL join, leaves
                    // content[2] unset.
                    if(type == Transaction.TRANSACTION_EXPENSE || type == Transaction.TRANSACTION_DEBIT)
                    {
                        message.content[2] = context.getResources().getString(R.string.pay_check);
                    }
                    else if(type == Transaction.TRANSACTION_INCOME || type == Transaction.TRANSACTION_CREDIT)
                    {
                        message.content[2] = context.getResources().getString(R.string.receive_check);
                    }
                    messages.messages.add(message);
                }
                while(data.moveToNext());
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The cursor and the busy mark are released here whatever happened above, before the
            // connection is closed below.
            if(data != null)
            {
                data.close();
            }
            HesabdarDatabase.setDatabaseNotActive(401);
        }
        // db is closed only when this call opened it, which leaves a caller's connection usable.
        if(!isTransaction)
        {
            Database.close(db);
        }
        return messages;
    }

    /**
     * Loads every check sharing this.check's transaction id (tid), with account and person names
     * and the date and type of the transaction named by dontid. It returns null when no row
     * matches or the query fails before the first row. Each Check is given this.check's type,
     * because the query reads no type for it.
     */
    public Checks selectAll()
    {
        StringBuilder sql = new StringBuilder();
        Cursor data = null;
        Checks retValue = null;
        sql.append("SELECT ");
        sql.append(TABLE_CHECKS);
        sql.append(".");
        sql.append(FIELD_ID);
        sql.append(",");
        sql.append(TABLE_CHECKS);
        sql.append(".");
        sql.append(FIELD_AMOUNT);
        sql.append(",");
        sql.append(TABLE_CHECKS);
        sql.append(".");
        sql.append(FIELD_ACCOUNT_ID);
        sql.append(",");
        sql.append(TABLE_ACCOUNTS);
        sql.append(".");
        sql.append(FIELD_NAME);
        sql.append(",");
        sql.append(TABLE_CHECKS);
        sql.append(".");
        sql.append(FIELD_PERSON_ID);
        sql.append(",");
        sql.append(TABLE_PERSONS);
        sql.append(".");
        sql.append(FIELD_NAME);
        sql.append(",");
        sql.append(TABLE_CHECKS);
        sql.append(".");
        sql.append(FIELD_DATE);
        sql.append(",");
        sql.append(TABLE_CHECKS);
        sql.append(".");
        sql.append(FIELD_TRANSACTION_ID);
        sql.append(",");
        sql.append(TABLE_CHECKS);
        sql.append(".");
        sql.append(FIELD_TRANSACTION_SET_ID);
        sql.append(",");
        sql.append(TABLE_CHECKS);
        sql.append(".");
        sql.append(FIELD_TRANSACTION_DONE_ID);
        sql.append(",");
        sql.append(TABLE_TRANSACTIONS);
        sql.append(".");
        sql.append(FIELD_DATE);
        sql.append(",");
        sql.append(TABLE_TRANSACTIONS);
        sql.append(".");
        sql.append(FIELD_TYPE);
        sql.append(",");
        sql.append(TABLE_CHECKS);
        sql.append(".");
        sql.append(FIELD_DESCRIPTION);
        sql.append(" FROM ");
        sql.append(TABLE_CHECKS);
        // All joins are LEFT, so checks without an account, person or done transaction still
        // appear, with NULL in the joined columns.
        sql.append(" LEFT JOIN ");
        sql.append(TABLE_ACCOUNTS);
        sql.append(" ON ");
        sql.append(TABLE_CHECKS);
        sql.append(".");
        sql.append(FIELD_ACCOUNT_ID);
        sql.append("=");
        sql.append(TABLE_ACCOUNTS);
        sql.append(".");
        sql.append(FIELD_ID);
        sql.append(" LEFT JOIN ");
        sql.append(TABLE_PERSONS);
        sql.append(" ON ");
        sql.append(TABLE_CHECKS);
        sql.append(".");
        sql.append(FIELD_PERSON_ID);
        sql.append("=");
        sql.append(TABLE_PERSONS);
        sql.append(".");
        sql.append(FIELD_ID);
        // This join uses dontid rather than tid, so columns 10 and 11 describe the clearing or
        // dishonor transaction.
        sql.append(" LEFT JOIN ");
        sql.append(TABLE_TRANSACTIONS);
        sql.append(" ON ");
        sql.append(TABLE_CHECKS);
        sql.append(".");
        sql.append(FIELD_TRANSACTION_DONE_ID);
        sql.append("=");
        sql.append(TABLE_TRANSACTIONS);
        sql.append(".");
        sql.append(FIELD_ID);
        sql.append(" WHERE ");
        sql.append(TABLE_CHECKS);
        sql.append(".");
        sql.append(FIELD_TRANSACTION_ID);
        sql.append("=");
        // Filtering by tid gathers every check recorded under one parent transaction.
        sql.append(check.getTransactionId());
        try
        {
            HesabdarDatabase.setDatabaseActive(402);

            if(! isTransaction)
            {
                db = dbHelper.getReadableDatabase();
            }

            data = db.rawQuery(sql.toString(), null);
            if(data != null && data.getCount() != 0 && data.moveToFirst())
            {
                retValue = new Checks();
                ArrayList<Check> checks = new ArrayList<Check>();
                do
                {
                    // Column order: 0 id, 1 amount, 2 aid, 3 account name, 4 pid, 5 person name, 6
                    // date, 7 tid, 8 settid, 9 dontid, 10 done transaction date, 11 done
                    // transaction type, 12 description.
                    Check check = new Check();
                    check.setId(data.getLong(0));
                    Price amount = new Price(0L, Price.theUnit);
                    amount.setAmount(data.getString(1), 1);
                    check.setAmount(amount);
                    long aId = data.getLong(2);
                    // An account id above 0 builds an Account carrying the joined name; 0 or less
                    // leaves the check without one. Persons below follow the same rule.
                    if(aId > 0)
                    {
                        Account account = new Account();
                        account.setId(aId);
                        account.setName(data.getString(3));
                        check.setAccount(account);
                    }
                    else
                    {
                        check.setAccount(null);
                    }
                    long pId = data.getLong(4);
                    if(pId > 0)
                    {
                        Person person = new Person();
                        person.setId(pId);
                        person.setName(data.getString(5));
                        check.setPerson(person);
                    }
                    else
                    {
                        check.setPerson(null);
                    }
                    // A date that fails to parse is printed, and the check's date is left null.
                    PersianCalendar date = null;
                    try
                    {
                        date = new PersianCalendar(data.getString(6), 1);
                    }
                    catch (PersianCalendar.PersianDateException e)
                    {
                        e.printStackTrace();
                    }
                    check.setDate(date);
                    check.setTransactionId(data.getLong(7));
                    check.setTransactionSetId(data.getLong(8));
                    check.setTransactionDoneId(data.getLong(9));
                    // A NULL done date means no done transaction is joined. A date that fails to
                    // parse is also stored as null.
                    if(data.getString(10) == null)
                    {
                        check.setTransactionDoneDate(null);
                    }
                    else
                    {
                        try
                        {
                            PersianCalendar tDate = new PersianCalendar(data.getString(10), 1);
                            check.setTransactionDoneDate(tDate);
                        }
                        catch (PersianCalendar.PersianDateException e)
                        {
                            check.setTransactionDoneDate(null);
                            e.printStackTrace();
                        }
                    }
                    // settleDishonored reads this done type to tell a dishonored check from a
                    // cleared one.
                    check.setTransactionDoneType(data.getInt(11));
                    check.setDescription(data.getString(12));
                    check.setType(this.check.getType());
                    checks.add(check);
                }
                while(data.moveToNext());
                retValue.checks = checks;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if(data != null)
            {
                data.close();
            }
            HesabdarDatabase.setDatabaseNotActive(402);
        }
        if(!isTransaction)
        {
            Database.close(db);
        }
        return retValue;
    }

    /**
     * No single-row query is provided here; the method returns null.
     */
    @Override
    public Object select()
    {
        return null;
    }

    /**
     * Records a new check. It inserts a pay-check or receive-check transaction with the check's
     * amount and person, stores that transaction's id as settid, inserts the check row, then
     * updates the transaction so the check's tid becomes its parent. Returns the check row id, or
     * -1 when an SQLException reaches this method. Example: transaction 57 and check row 12 leave
     * check 12 with settid 57, and transaction 57 with parentId equal to the check's tid.
     */
    @Override
    public long insert()
    {
        long retValue = -1;
        boolean localTransaction = false;
        HesabdarDatabase.setDatabaseActive(403);

        // Without a caller's transaction, one is opened here, and isTransaction is set so the
        // helpers below reuse db and do not close it. localTransaction records that this method
        // must commit and close.
        if(! isTransaction)
        {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            isTransaction = true;
            localTransaction = true;
        }

        try
        {
            Transaction transaction = new Transaction();
            transaction.amount2 = check.getAmount();
            transaction.person = check.getPerson();
            // A type other than pay or receive leaves transaction.type at its default.
            if(check.getType() == Check.CHECK_PAY)
            {
                transaction.type = Transaction.TRANSACTION_PAY_CHECK;
            }
            else if(check.getType() == Check.CHECK_RECEIVE)
            {
                transaction.type = Transaction.TRANSACTION_RECEIVE_CHECK;
            }
            ORMTransaction ormTransaction = new ORMTransaction(null, db, transaction);
            retValue = ormTransaction.insert();
            // The transaction is written before the check so that its id can go into settid in the
            // same row insert.
            check.setTransactionSetId(retValue);
            long checkId = insert(check);
            // transaction.id is filled only now, so that update() addresses the row just inserted.
            transaction.id = retValue;
            transaction.parentId = check.getTransactionId();
            ormTransaction.update();
            retValue = checkId;
            // Only a local transaction is marked successful here; a caller's transaction is left
            // for the caller to commit.
            if(localTransaction)
            {
                db.setTransactionSuccessful();
            }
        }
        catch(SQLException e)
        {
            // For a local transaction, skipping setTransactionSuccessful makes endTransaction
            // below roll back everything this method wrote.
            retValue = -1;
        }
        finally
        {
            if(localTransaction)
            {
                db.endTransaction();
            }
            HesabdarDatabase.setDatabaseNotActive(403);
        }

        // The connection is closed only when this method opened it.
        if(localTransaction)
        {
            Database.close(db);
        }
        return retValue;
    }

    /**
     * Writes one checks row from check: an absent account or person becomes NULL, and a settid or
     * dontid of 0 becomes NULL. getMessages relies on that NULL in its dontid IS NULL test. The
     * check's type is not stored. Returns the row id from SQLiteDatabase.insert (-1 on a failed
     * insert), or 0 when an exception is caught here.
     */
    private long insert(Check check)
    {
        long retValue = 0;
        HesabdarDatabase.setDatabaseActive(404);
        ContentValues values = new ContentValues();

        values.put(FIELD_AMOUNT, check.getAmount().getRial());
        values.put(FIELD_ACCOUNT_ID, check.getAccount() == null ? null : check.getAccount().getId());
        values.put(FIELD_PERSON_ID, check.getPerson() == null ? null : check.getPerson().getId());
        // getDate must not be null here; the date is stored in its PersianCalendar string form.
        values.put(FIELD_DATE, check.getDate().toString());
        values.put(FIELD_TRANSACTION_ID, check.getTransactionId());
        values.put(FIELD_TRANSACTION_SET_ID, check.getTransactionSetId() == 0 ? null : check.getTransactionSetId());
        values.put(FIELD_TRANSACTION_DONE_ID, check.getTransactionDoneId() == 0 ? null : check.getTransactionDoneId());
        values.put(FIELD_DESCRIPTION, check.getDescription());

        try
        {
            if(!isTransaction)
            {
                db =  dbHelper.getWritableDatabase();
            }

            retValue = db.insert(TABLE_CHECKS, null, values);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            HesabdarDatabase.setDatabaseNotActive(404);
        }
        if(! isTransaction)
        {
            Database.close(db);
        }
        // Only a successful insert sets the shared isCheckUpdated flag to -1.
        if(retValue > 0)
        {
            HesabdarDatabase.isCheckUpdated = -1;
        }
        return retValue;
    }

    /**
     * Clears a check. It inserts a pay-check-done or receive-check-done transaction carrying the
     * amount on both sides plus the account and person, with the check's tid as parent, then
     * stores its id as dontid through the full row update. Returns the number of check rows
     * updated. If the transaction insert returned no id above 0, it returns that value; on
     * SQLException it returns -1.
     */
    public long insertDone()
    {
        long retValue = -1;
        boolean localTransaction = false;
        HesabdarDatabase.setDatabaseActive(405);
        if(! isTransaction)
        {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            isTransaction = true;
            localTransaction = true;
        }

        try
        {
            Transaction transaction = new Transaction();
            transaction.amount1 = check.getAmount();
            transaction.account = check.getAccount();
            transaction.amount2 = check.getAmount();
            transaction.person = check.getPerson();

            if(check.getType() == Check.CHECK_PAY)
            {
                transaction.type = Transaction.TRANSACTION_PAY_CHECK_DONE;
            }
            else if(check.getType() == Check.CHECK_RECEIVE)
            {
                transaction.type = Transaction.TRANSACTION_RECEIVE_CHECK_DONE;
            }
            transaction.parentId = check.getTransactionId();
            ORMTransaction ormTransaction = new ORMTransaction(null, db, transaction);
            retValue = ormTransaction.insert();
            // The check row is written only when the transaction insert returned an id above 0.
            if(retValue > 0)
            {
                check.setTransactionDoneId(retValue);
                retValue = update(check);
            }
            if(localTransaction)
            {
                db.setTransactionSuccessful();
            }
        }
        catch(SQLException e)
        {
            retValue = -1;
        }
        finally
        {
            // Unlike insert, the local connection is ended and closed inside finally.
            HesabdarDatabase.setDatabaseNotActive(405);
            if(localTransaction)
            {
                db.endTransaction();
                Database.close(db);
            }
        }
        return retValue;
    }

    /**
     * Marks a check as dishonored. It inserts a pay- or receive-dishonored transaction with only
     * its type and the check's tid as parent; no amount, account or person is assigned. It then
     * stores the new id as dontid. Return values follow insertDone.
     */
    public long insertDishonored()
    {
        long retValue = -1;
        boolean localTransaction = false;
        HesabdarDatabase.setDatabaseActive(406);

        if(! isTransaction)
        {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            isTransaction = true;
            localTransaction = true;
        }

        try
        {
            Transaction transaction = new Transaction();

            if(check.getType() == Check.CHECK_PAY)
            {
                transaction.type = Transaction.TRANSACTION_PAY_CHECK_DISHONORED;
            }
            else if(check.getType() == Check.CHECK_RECEIVE)
            {
                transaction.type = Transaction.TRANSACTION_RECEIVE_CHECK_DISHONORED;
            }
            transaction.parentId = check.getTransactionId();
            ORMTransaction ormTransaction = new ORMTransaction(null, db, transaction);
            retValue = ormTransaction.insert();
            if(retValue > 0)
            {
                check.setTransactionDoneId(retValue);
                retValue = update(check);
            }
            if(localTransaction)
            {
                db.setTransactionSuccessful();
            }
        }
        catch(SQLException e)
        {
            retValue = -1;
        }
        finally
        {
            HesabdarDatabase.setDatabaseNotActive(406);
            if(localTransaction)
            {
                db.endTransaction();
                Database.close(db);
            }
        }
        return retValue;
    }

    /**
     * Reverses insertDone or insertDishonored by deleting the transaction named by dontid. Returns
     * -2 when the check has no dontid. For a receive check it returns the row update count.
     * Otherwise it returns the transaction delete's result, or -1 on SQLException.
     */
    public long unDone()
    {
        long retValue = -1;
        boolean localTransaction = false;
        // This -2 return comes before the busy mark is set, so there is nothing to clear.
        if(check.getTransactionDoneId() == 0)
        {
            return -2;
        }

        HesabdarDatabase.setDatabaseActive(407);
        Transaction transaction = new Transaction();
        transaction.id = check.getTransactionDoneId();

        if(! isTransaction)
        {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            isTransaction = true;
            localTransaction = true;
        }


        try
        {
            ORMTransaction ormTransaction = new ORMTransaction(null, db, transaction);
            retValue = ormTransaction.delete();
            // Only a receive check has its account and dontid cleared and its row rewritten. For
            // any other type the check row is not written here.
            if(check.getType() == Check.CHECK_RECEIVE && retValue > 0)
            {
                check.setAccount(null);
                check.setTransactionDoneId(0);
                retValue = update(check);
            }
            if(localTransaction)
            {
                db.setTransactionSuccessful();
            }
        }
        catch(SQLException e)
        {
            retValue = -1;
        }
        finally
        {
            HesabdarDatabase.setDatabaseNotActive(407);
            if(localTransaction)
            {
                db.endTransaction();
                Database.close(db);
            }
        }
        return retValue;
    }

    /**
     * Changes the amount of the given transaction through ORMTransaction.updateAmount. It acts
     * only when this check's dontid is set and its done type, as loaded by selectAll, is one of
     * the two dishonored types. Returns the updateAmount result, -1 on SQLException, or -2 when
     * the check does not qualify. It uses the db field as already set and opens no connection.
     */
    public long settleDishonored(Transaction transaction)
    {
        long retValue = -1;
        if(check.getTransactionDoneId() != 0)
        {
            if(check.getTransactionDoneType() == Transaction.TRANSACTION_PAY_CHECK_DISHONORED ||
                    check.getTransactionDoneType() == Transaction.TRANSACTION_RECEIVE_CHECK_DISHONORED)
            {
                HesabdarDatabase.setDatabaseActive(408);
                try
                {
                    ORMTransaction ormTransaction = new ORMTransaction(null, db, transaction);
                    retValue = ormTransaction.updateAmount();
                }
                catch(SQLException e)
                {
                    retValue = -1;
                }
                finally
                {
                    HesabdarDatabase.setDatabaseNotActive(408);
                    Database.close(db);
                }
                return retValue;
            }
        }
        retValue = -2;
        return retValue;
    }

    /**
     * Applies a list of edits in one transaction. Checks with id 0 go through insert(), all others
     * through update(), and then each check in checks.deleted goes through delete(). Each item is
     * first copied into the check field, because those public methods act on it. isTransaction is
     * set before the loops, so they share db and neither commit nor close it. Returns only the
     * last call's result, -1 on SQLException, or 0 for an empty list with no deletions.
     */
    public long doTheChange(Checks checks)
    {
        long retValue = 0;
        boolean localTransaction = false;
        HesabdarDatabase.setDatabaseActive(409);

        if(!isTransaction)
        {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            isTransaction = true;
            localTransaction = true;
        }

        try
        {
            int i;
            for(i = 0; i < checks.getCount(); i++)
            {
                // Example: a list holding a new check (id 0), an edited one (id 8) and one deleted
                // check runs insert, update and delete, in that order.
                if(checks.get(i).getId() == 0)
                {
                    check = checks.get(i);
                    retValue = insert();
                }
                else
                {
                    check = checks.get(i);
                    retValue = update();
                }
            }
            // Deletions run after all inserts and updates have been applied.
            for(i = 0; i < checks.deleted.size(); i++)
            {
                check = checks.getDeleted(i);
                retValue = delete();
            }

            if(localTransaction)
            {
                db.setTransactionSuccessful();
            }
        }
        catch(SQLException e)
        {
            retValue = -1;
        }
        finally
        {
            HesabdarDatabase.setDatabaseNotActive(409);
            if(localTransaction)
            {
                db.endTransaction();
            }
        }
        if(localTransaction)
        {
            Database.close(db);
        }
        return retValue;
    }

    /**
     * Saves edits to an existing check. updateAmount rewrites the row without touching tid, settid
     * or dontid. Then the settid transaction gets the new amount and person, and the dontid
     * transaction gets the amount, account and person, each only when its id is above 0. Returns 0
     * on success or -1 on SQLException; the row counts of the inner updates are not passed on.
     */
    public long update()
    {
        long retValue = 0;
        boolean localTransaction = false;
        HesabdarDatabase.setDatabaseActive(410);

        if(! isTransaction)
        {
            db =  dbHelper.getWritableDatabase();
            db.beginTransaction();
            isTransaction = true;
            localTransaction = true;
        }

        try
        {
            updateAmount(check);
            // The settid transaction is given only amount2 and person, the same fields insert set
            // on it.
            if(check.getTransactionSetId() > 0)
            {
                Transaction transaction = new Transaction();
                transaction.id = check.getTransactionSetId();
                transaction.amount2 = check.getAmount();
                transaction.person = check.getPerson();
                ORMTransaction ormTransaction = new ORMTransaction(null, db, transaction);
                ormTransaction.updateAmount();
            }
            // The done transaction is given the amount on both sides plus the account, the same
            // fields insertDone set on it.
            if(check.getTransactionDoneId() > 0)
            {
                Transaction transaction = new Transaction();
                transaction.id = check.getTransactionDoneId();
                transaction.amount1 = check.getAmount();
                transaction.amount2 = check.getAmount();
                transaction.account = check.getAccount();
                transaction.person = check.getPerson();
                ORMTransaction ormTransaction = new ORMTransaction(null, db, transaction);
                ormTransaction.updateAmount();
            }

            if(localTransaction)
            {
                db.setTransactionSuccessful();
            }
        }
        catch(SQLException e)
        {
            retValue = -1;
        }
        finally
        {
            HesabdarDatabase.setDatabaseNotActive(410);
            if(localTransaction)
            {
                db.endTransaction();
                Database.close(db);
            }
        }
        return retValue;
    }

    /**
     * Writes every column of the row with id check.getId(), transaction links included, storing 0
     * ids as NULL. insertDone, insertDishonored and unDone use it because they change dontid.
     * Returns the rows updated, or 0 when none matched or an exception was caught.
     */
    private long update(Check check)
    {
        long retValue = 0;
        HesabdarDatabase.setDatabaseActive(411);
        ContentValues values = new ContentValues();
        String whereClause;

        values.put(FIELD_AMOUNT, check.getAmount().getRial());
        values.put(FIELD_ACCOUNT_ID, check.getAccount() == null ? null : check.getAccount().getId());
        values.put(FIELD_PERSON_ID, check.getPerson() == null ? null : check.getPerson().getId());
        values.put(FIELD_DATE, check.getDate().toString());
        values.put(FIELD_TRANSACTION_ID, check.getTransactionId());
        values.put(FIELD_TRANSACTION_SET_ID, check.getTransactionSetId() == 0 ? null : check.getTransactionSetId());
        values.put(FIELD_TRANSACTION_DONE_ID, check.getTransactionDoneId() == 0 ? null : check.getTransactionDoneId());
        values.put(FIELD_DESCRIPTION, check.getDescription());

        // The long id is concatenated into the where clause, so only the one row with that id is
        // matched.
        whereClause = FIELD_ID + "=" + String.valueOf(check.getId());
        int num;
        try
        {
            if(!isTransaction)
            {
                db =  dbHelper.getWritableDatabase();
            }

            num = db.update(TABLE_CHECKS, values, whereClause, null);
            retValue = num;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            HesabdarDatabase.setDatabaseNotActive(411);
        }

        if(!isTransaction)
        {
            Database.close(db);
        }
        if(retValue > 0)
        {
            HesabdarDatabase.isCheckUpdated = -1;
        }
        return retValue;
    }

    /**
     * Same as update(Check), but it leaves tid, settid and dontid untouched, so editing amounts
     * cannot detach the check from its transactions.
     */
    private long updateAmount(Check check)
    {
        long retValue = 0;
        HesabdarDatabase.setDatabaseActive(412);
        ContentValues values = new ContentValues();
        String whereClause;

        values.put(FIELD_AMOUNT, check.getAmount().getRial());
        values.put(FIELD_ACCOUNT_ID, check.getAccount() == null ? null : check.getAccount().getId());
        values.put(FIELD_PERSON_ID, check.getPerson() == null ? null : check.getPerson().getId());
        values.put(FIELD_DATE, check.getDate().toString());
        values.put(FIELD_DESCRIPTION, check.getDescription());

        whereClause = FIELD_ID + "=" + String.valueOf(check.getId());
        int num;
        try
        {
            if(!isTransaction)
            {
                db =  dbHelper.getWritableDatabase();
            }

            num = db.update(TABLE_CHECKS, values, whereClause, null);
            retValue = num;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            HesabdarDatabase.setDatabaseNotActive(412);
        }

        if(!isTransaction)
        {
            Database.close(db);
        }
        if(retValue > 0)
        {
            HesabdarDatabase.isCheckUpdated = -1;
        }
        return retValue;
    }

    /**
     * Writes st as 1 for true and 0 for false; a check set to seen stops appearing in getMessages.
     * Returns the rows updated. Unlike the other row writes, it leaves isCheckUpdated alone.
     */
    public long setSeenState(boolean state)
    {
        long retValue = 0;
        int st = state ? 1 : 0;
        HesabdarDatabase.setDatabaseActive(413);
        ContentValues values = new ContentValues();
        String whereClause;

        values.put(FIELD_SEEN_STATE, st);

        whereClause = FIELD_ID + "=" + String.valueOf(check.getId());
        int num;
        try
        {
            if(!isTransaction)
            {
                db =  dbHelper.getWritableDatabase();
            }

            num = db.update(TABLE_CHECKS, values, whereClause, null);
            retValue = num;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            HesabdarDatabase.setDatabaseNotActive(413);
        }

        if(!isTransaction)
        {
            Database.close(db);
        }
        return retValue;
    }

    /**
     * Removes a check. When settid or dontid is above 0, the linked transactions are deleted
     * through ORMTransaction inside one transaction, settid first. That branch returns the last
     * delete's result, or -1 on SQLException, and issues no delete on the checks table. Otherwise
     * the row is deleted directly by delete(Check).
     */
    @Override
    public long delete()
    {
        long retValue = 0;
        boolean localTransaction = false;
        if(check.getTransactionSetId() > 0 || check.getTransactionDoneId() > 0)
        {
            HesabdarDatabase.setDatabaseActive(414);
            if(! isTransaction)
            {
                db = dbHelper.getWritableDatabase();
                db.beginTransaction();
                isTransaction = true;
                localTransaction = true;
            }

            try
            {
                if(check.getTransactionSetId() > 0)
                {
                    Transaction transaction = new Transaction();
                    transaction.id = check.getTransactionSetId();
                    ORMTransaction ormTransaction = new ORMTransaction(null, db, transaction);
                    retValue = ormTransaction.delete();
                }
                // Example: settid 57 and dontid 60 delete transaction 57 then 60, and the result
                // for 60 is returned.
                if(check.getTransactionDoneId() > 0)
                {
                    Transaction transaction = new Transaction();
                    transaction.id = check.getTransactionDoneId();
                    ORMTransaction ormTransaction = new ORMTransaction(null, db, transaction);
                    retValue = ormTransaction.delete();
                }

                if(localTransaction)
                {
                    db.setTransactionSuccessful();
                }
            }
            catch(SQLException e)
            {
                retValue = -1;
            }
            finally
            {
                HesabdarDatabase.setDatabaseNotActive(414);
                if(localTransaction)
                {
                    db.endTransaction();
                    Database.close(db);
                }
            }
        }
        else
        {
            retValue = delete(check);
        }
        return retValue;
    }

    /**
     * Deletes the checks row with the check's id and returns how many rows were removed, or 0 when
     * none matched or an exception was caught. A successful delete sets isCheckUpdated to -1.
     */
    private long delete(Check check)
    {
        long retValue = 0;
        HesabdarDatabase.setDatabaseActive(415);
        StringBuilder whereClause = new StringBuilder();

        whereClause.append(ORMCheck.FIELD_ID);
        whereClause.append("=");
        whereClause.append(check.getId());
        int num;
        try
        {
            if(!isTransaction)
            {
                db = dbHelper.getWritableDatabase();
            }

            num =  db.delete(ORMCheck.TABLE_CHECKS, whereClause.toString(), null);
            retValue = num;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            HesabdarDatabase.setDatabaseNotActive(415);
        }
        // The connection is closed only when this call opened it, not when running under a caller
        // or under delete's own transaction.
        if(!isTransaction)
        {
            Database.close(db);
        }
        if(retValue > 0)
        {
            HesabdarDatabase.isCheckUpdated = -1;
        }
        return retValue;
    }
}
