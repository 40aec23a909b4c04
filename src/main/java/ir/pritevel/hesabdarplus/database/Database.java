/*
 * Opens, creates, upgrades and restores the app's SQLite store through one shared SQLiteOpenHelper
 * held in mInstance. On first creation it builds nine tables plus triggers that keep account and
 * person balances, parent-transaction totals and check sums in step with row changes, then seeds
 * categories from string-array resources. Restoring a backup replaces the main database file and
 * nulls mInstance so the next getInstance call reopens it, while a version-2 backup is copied row
 * by row into a fresh schema instead. close only takes effect once every id registered in
 * HesabdarDatabase has been removed.
 */
package ir.pritevel.hesabdarplus.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import ir.pritevel.hesabdarplus.HesabdarPlus;
import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.Storage;

import java.io.File;
import java.util.ArrayList;

public class Database extends SQLiteOpenHelper {

    /**
     * Shared helper returned by getInstance; set to null after a restore or a failed close so the
     * next getInstance builds a new helper.
     */
    public static Database mInstance = null;
    /**
     * Raised after onCreate and after a version-2 import; the shown code never lowers it.
     */
    public static boolean askMode = false;
    private Context context;
    /**
     * Cleared by importDb before a version-2 migration so the next onCreate skips the expense and
     * income seeds, which come from the backup instead; onCreate sets it back to true.
     */
    private boolean insertCats = true;
    private static final String DATABASE_NAME = "hesabdar";
    /**
     * SQLiteOpenHelper compares this with the stored version, so an existing file at 100 or 101 is
     * brought up to it by onUpgrade when opened.
     */
    private static final int DATABASE_VERSION = 102;
    /**
     * Relative to the data directory; isDatabaseExist joins it onto
     * Environment.getDataDirectory().
     */
    private static final String DATABASE_PATH = "/data/ir.pritevel.hesabdarplus/databases/" + DATABASE_NAME;

    public static void close(SQLiteDatabase db) {

        if (db != null) {
            // While any id is registered active the handle stays open and only a log line is
            // written.
            if (HesabdarDatabase.isDatabaseActive())
                Log.i("GH_DATABASE", "Active");
            else {
                Log.i("GH_DATABASE", "Not active");
                // A failed close drops the shared helper and records the error code in
                // HesabdarPlus.databaseCloseError; the exception is not rethrown.
                try {
                    db.close();
                } catch (Exception e) {
                    Database.mInstance = null;
                    HesabdarPlus.databaseCloseError = 100;
                }
            }
        }
    }

    /**
     * get shared instance of Database
     */
    public static Database getInstance(Context ctx) {
        if (mInstance == null) {
            // Built on the application context so the helper does not keep a reference to the
            // caller's context.
            mInstance = new Database(ctx.getApplicationContext());
        }
        return mInstance;
    }

    public Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        this.context = context;
    }

    /**
     * SQLite keeps foreign key enforcement off per connection, so it is switched on at every open;
     * without it the cascade and set-null rules in the schema would not fire.
     */
    public void onOpen(SQLiteDatabase db) {

        super.onOpen(db);

        String sql = "pragma foreign_keys=on";
        db.execSQL(sql);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // The tables must exist before the category rows below can be inserted.
        createNewDatabase(db);

        askMode = true;

        String sql = "";
        int i = 0;

        // False only when importDb is migrating a version-2 backup: starting at 2 seeds just
        // payable and receivable categories, and the flag is reset so later creations seed all
        // four.
        if (!insertCats) {
            i = 2;
            insertCats = true;
        }

        String[] expenseCats = this.context.getResources().getStringArray(R.array.expense_cats);
        String[] incomeCats = this.context.getResources().getStringArray(R.array.income_cats);
        String[] payableCats = this.context.getResources().getStringArray(R.array.payable_cats);
        String[] receivableCats = this.context.getResources().getStringArray(R.array.receivable_cats);

        // i runs 0 to 3 for expense, income, payable and receivable, stored with type codes 0, 1,
        // 5 and 4.
        for (; i < 4; i++) {

            String[] cats = null;
            int type = 0;

            // category type codes as stored in the categories table
            if (i == 0) {
                cats = expenseCats;
                type = 0;
            } else if (i == 1) {
                cats = incomeCats;
                type = 1;
            } else if (i == 2) {
                cats = payableCats;
                type = 5;
            } else if (i == 3) {
                cats = receivableCats;
                type = 4;
            }

            for (String cat : cats) {
                sql = "INSERT INTO categories (category,subcategory,type) VALUES(";
                // A hyphen separates category from subcategory: "A-B" inserts ('A','B',type) and
                // "A" inserts ('A',null,type).
                String[] r = cat.split("-");
                String s = "";

                if (r.length == 1) {
                    s = "'" + r[0] + "',null," + String.valueOf(type) + ")";
                } else if (r.length == 2) {
                    s = "'" + r[0] + "','" + r[1] + "'," + String.valueOf(type) + ")";
                }

                sql += s;

                db.execSQL(sql);

                sql = "";
            }
        }
    }

    /**
     * Statements are chosen by the old version and each case breaks, so a 100 database gets the
     * two triggers for a changed aid or pid plus the tts column, a 101 database only the column,
     * and any other old version nothing.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        ArrayList<String> sql = new ArrayList<>();

        switch (oldVersion) {
            case 100:
                sql.add("CREATE TRIGGER IF NOT EXISTS ac_ba2_2 AFTER UPDATE OF aid ON transactions BEGIN update accounts set balance=IFNULL((select sum(ac_ba) from (select case when (type&1) = 0 then (amount1*-1) else amount1 end as ac_ba from transactions where aid=OLD.aid)),0) where _id=OLD.aid; END");
                sql.add("CREATE TRIGGER IF NOT EXISTS pe_ba2_2 AFTER UPDATE OF pid ON transactions  BEGIN update persons set balance=IFNULL((select sum(pe_ba) from (select case when (type=0 or type=1) then (case when (type&1=1) then (amount2*-1) else amount2 end) else (case when (type&1=0) then (amount2*-1) else amount2 end) end as pe_ba from transactions where pid=OLD.pid)),0) where _id=OLD.pid; END");
                sql.add("ALTER TABLE reports add column tts integer");
                break;
            case 101:
                sql.add("ALTER TABLE reports add column tts integer");
                break;
        }

        // The first SQLException stops the remaining statements and is only printed; onUpgrade
        // still returns normally, so the helper still records the new version.
        try {
            for (int i = 0; i < sql.size(); i++) {
                db.execSQL(sql.get(i));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tables come before triggers because each trigger names the tables it touches; statements run
     * in array order and any SQLException propagates to onCreate.
     */
    private void createNewDatabase(SQLiteDatabase db) {

        String[] sql = new String[27];

        sql[0] = "create table accounts (_id integer primary key, name text, balance integer default 0, inid integer default null, unitid integer default null, groupid integer default null, description text, foreign key (groupid) references groups(_id) on delete set null)";
        sql[1] = "create table persons (_id integer primary key, name text, balance integer default 0, inid integer default null, groupid integer default null, tel text, email text, description text, foreign key (groupid) references groups(_id) on delete set null)";
        sql[2] = "create table categories (_id integer primary key, category text, subcategory text, type integer, groupid integer default null, foreign key (groupid) references groups(_id) on delete set null)";
        sql[3] = "create table checks (_id integer primary key, amount integer default 0, aid integer, pid integer, date integer, tid integer, settid integer, dontid integer default null, description text, st integer default 0, foreign key (aid) references accounts(_id) on delete cascade, foreign key (pid) references persons(_id) on delete cascade, foreign key (tid) references transactions(_id) on delete cascade, foreign key (settid) references transactions(_id) on delete cascade, foreign key (dontid) references transactions(_id) on delete set null)";
        sql[4] = "create table reports (_id integer primary key, name text, type integer, aids integer, daids integer, pids integer, catids integer, date integer, date1 integer, date2 integer, time1 integer, time2 integer, amount integer, amount1 integer default 0, amount2 integer default 0, description text, tts integer)";
        sql[5] = "create table transactions (_id integer primary key, amount1 integer default 0, amount2 integer default 0, amount3 integer default 0, aid integer default null, pid integer default null, date integer, time integer default 0, catid integer default null, type integer, ch integer default 0, description text, parid integer default null, foreign key (aid) references accounts(_id) on delete cascade, foreign key (pid) references persons(_id) on delete cascade, foreign key (catid) references categories(_id) on delete set null, foreign key (parid) references transactions(_id) on delete cascade)";
        sql[6] = "create table groups (_id integer primary key, name text, type integer)";
        sql[7] = "create table sources (_id integer primary key, aid integer, value text, foreign key (aid) references accounts(_id) on delete cascade)";
        sql[8] = "create table preferences (_id integer primary key, name text, value text)";

        // The account balance is rebuilt from scratch as the sum of amount1 over its transactions,
        // negative for even types and positive for odd ones. Example: type 0 with 500 and type 1
        // with 300 give -200; IFNULL yields 0 when none remain.
        sql[9] = "CREATE TRIGGER ac_ba1 AFTER INSERT ON transactions BEGIN update accounts set balance=IFNULL((select sum(ac_ba) from (select case when (type&1) = 0 then (amount1*-1) else amount1 end as ac_ba from transactions where aid=NEW.aid)),0) where _id=NEW.aid; END";
        sql[10] = "CREATE TRIGGER ac_ba2 AFTER UPDATE ON transactions  BEGIN update accounts set balance=IFNULL((select sum(ac_ba) from (select case when (type&1) = 0 then (amount1*-1) else amount1 end as ac_ba from transactions where aid=NEW.aid)),0) where _id=NEW.aid; END";
        // Runs when a row's aid changes and recomputes the account the row left, since ac_ba2 only
        // recomputes the new one.
        sql[11] = "CREATE TRIGGER ac_ba2_2 AFTER UPDATE OF aid ON transactions BEGIN update accounts set balance=IFNULL((select sum(ac_ba) from (select case when (type&1) = 0 then (amount1*-1) else amount1 end as ac_ba from transactions where aid=OLD.aid)),0) where _id=OLD.aid; END";
        sql[12] = "CREATE TRIGGER ac_ba3 AFTER DELETE ON transactions  BEGIN update accounts set balance=IFNULL((select sum(ac_ba) from (select case when (type&1) = 0 then (amount1*-1) else amount1 end as ac_ba from transactions where aid=OLD.aid)),0) where _id=OLD.aid; END";

        // Person balance from amount2: for types 0 and 1 odd types count negative, for every other
        // type even ones do. Example: type 2 with 100 gives -100 and type 3 with 100 gives +100.
        sql[13] = "CREATE TRIGGER pe_ba1 AFTER INSERT ON transactions BEGIN update persons set balance=IFNULL((select sum(pe_ba) from (select case when (type=0 or type=1) then (case when (type&1=1) then (amount2*-1) else amount2 end) else (case when (type&1=0) then (amount2*-1) else amount2 end) end as pe_ba from transactions where pid=NEW.pid)),0) where _id=NEW.pid; END";
        sql[14] = "CREATE TRIGGER pe_ba2 AFTER UPDATE ON transactions  BEGIN update persons set balance=IFNULL((select sum(pe_ba) from (select case when (type=0 or type=1) then (case when (type&1=1) then (amount2*-1) else amount2 end) else (case when (type&1=0) then (amount2*-1) else amount2 end) end as pe_ba from transactions where pid=NEW.pid)),0) where _id=NEW.pid; END";
        // Recomputes the person a row left when its pid changes, as ac_ba2_2 does for accounts.
        sql[15] = "CREATE TRIGGER pe_ba2_2 AFTER UPDATE OF pid ON transactions  BEGIN update persons set balance=IFNULL((select sum(pe_ba) from (select case when (type=0 or type=1) then (case when (type&1=1) then (amount2*-1) else amount2 end) else (case when (type&1=0) then (amount2*-1) else amount2 end) end as pe_ba from transactions where pid=OLD.pid)),0) where _id=OLD.pid; END";
        sql[16] = "CREATE TRIGGER pe_ba3 AFTER DELETE ON transactions  BEGIN update persons set balance=IFNULL((select sum(pe_ba) from (select case when (type=0 or type=1) then (case when (type&1=1) then (amount2*-1) else amount2 end) else (case when (type&1=0) then (amount2*-1) else amount2 end) end as pe_ba from transactions where pid=OLD.pid)),0) where _id=OLD.pid; END";

        // For child rows of type 6 or 7, the parent named by parid gets amount3 set to the sum of
        // amount1 over its children of the same type.
        sql[17] = "CREATE TRIGGER IF NOT EXISTS rem1 AFTER INSERT ON transactions  when NEW.type=6 or NEW.type=7 BEGIN update transactions set amount3=IFNULL((select sum(amount1) from transactions where parid = NEW.parid and type=NEW.type),0) where _id = NEW.parid; END";
        sql[18] = "CREATE TRIGGER IF NOT EXISTS rem2 AFTER DELETE ON transactions  when OLD.type=6 or OLD.type=7 BEGIN update transactions set amount3=IFNULL((select sum(amount1) from transactions where parid = OLD.parid and type=OLD.type),0) where _id = OLD.parid; END";
        sql[19] = "CREATE TRIGGER IF NOT EXISTS rem3 AFTER UPDATE ON transactions  when NEW.type=6 or NEW.type=7 BEGIN update transactions set amount3=IFNULL((select sum(amount1) from transactions where parid = NEW.parid and type=NEW.type),0) where _id = NEW.parid; END";
        // For child types 10 to 13 the parent's time column holds the children's total, using
        // amount1 for types 10 and 11 and amount2 for 12 and 13.
        sql[20] = "CREATE TRIGGER IF NOT EXISTS chp1 AFTER INSERT ON transactions  when NEW.type=10 or NEW.type=11 or NEW.type=12 or NEW.type=13  BEGIN update transactions set time=IFNULL((select sum(amt) from (select case when NEW.type=10 or NEW.type=11 then amount1 else amount2 end as amt from transactions where parid = NEW.parid and type=NEW.type)),0) where _id = NEW.parid; END";
        sql[21] = "CREATE TRIGGER IF NOT EXISTS chp2 AFTER DELETE ON transactions  when OLD.type=10 or OLD.type=11 or OLD.type=12 or OLD.type=13  BEGIN update transactions set time=IFNULL((select sum(amt) from (select case when OLD.type=10 or OLD.type=11 then amount1 else amount2 end as amt from transactions where parid = OLD.parid and type=OLD.type)),0) where _id = OLD.parid; END";
        sql[22] = "CREATE TRIGGER IF NOT EXISTS chp3 AFTER UPDATE ON transactions  when NEW.type=10 or NEW.type=11 or NEW.type=12 or NEW.type=13  BEGIN update transactions set time=IFNULL((select sum(amt) from (select case when NEW.type=10 or NEW.type=11 then amount1 else amount2 end as amt from transactions where parid = NEW.parid and type=NEW.type)),0) where _id = NEW.parid; END";

        // A transaction's ch column holds the sum of the amounts of checks whose tid points at it.
        sql[23] = "CREATE TRIGGER IF NOT EXISTS ch1 AFTER INSERT ON checks BEGIN update transactions set ch=IFNULL((select sum(amount) from checks where tid=NEW.tid),0) where _id = NEW.tid; END";
        sql[24] = "CREATE TRIGGER IF NOT EXISTS ch2 AFTER DELETE ON checks BEGIN update transactions set ch=IFNULL((select sum(amount) from checks where tid=OLD.tid),0) where _id = OLD.tid; END";
        sql[25] = "CREATE TRIGGER IF NOT EXISTS ch3 AFTER UPDATE ON checks BEGIN update transactions set ch=IFNULL((select sum(amount) from checks where tid=NEW.tid),0) where _id = NEW.tid; END";

        sql[26] = "pragma foreign_keys=on";

        for (int i = 0; i < sql.length; i++)
            db.execSQL(sql[i]);
    }

    /*Import databases*/
    public int importDb(File backupDbFile) {

        // Returns 0 when Storage rejects the file, -2 for an unsupported version, -1 when
        // restoring or migrating fails, 2 after a version-2 migration, and otherwise whatever
        // restoreDataBase returned.
        if (!Storage.isHesabdarFile(backupDbFile))
            return 0;

        int dbVersion = Storage.getDatabseVersion(backupDbFile);

        File destFile = null;
        int restored;

        // A backup at the current version replaces the main database file directly.
        if (dbVersion == 102) {
            destFile = Storage.getMainDatabaseFile();
            restored = Storage.restoreDataBase(backupDbFile, destFile);

            if (restored != -1) {
                // -1 sets every bit, so getFlag reports Database changed for any id; nulling
                // mInstance makes the next getInstance open the restored file.
                HesabdarDatabase.isDatabaseUpdated = -1;
                Database.mInstance = null;
            } else
                return -1;
        } else if (dbVersion >= 100 && dbVersion < 102) {

            // Versions 100 and 101 are copied the same way, and onUpgrade runs on the next open
            // because their stored version is below 102.
            destFile = Storage.getMainDatabaseFile();
            restored = Storage.restoreDataBase(backupDbFile, destFile);

            if (restored != -1) {
                HesabdarDatabase.isDatabaseUpdated = -1;
                Database.mInstance = null;
            } else
                return -1;
        } else if (dbVersion == 2) {

            // Version 2 uses a different schema, so its file is restored to a temporary location
            // and its rows copied into a freshly created database.
            insertCats = false;

            // With the current database deleted, getWritableDatabase below runs onCreate and
            // builds an empty schema.
            this.context.deleteDatabase(DATABASE_NAME);

            File destinationFile = Storage.getMainDatabaseTempFile(this.context);

            restored = Storage.restoreDataBase(backupDbFile, destinationFile);
            if (restored != -1) {

                SQLiteDatabase destinationDatabase = this.getWritableDatabase();

                String[] sql = new String[5];

                // Attaching the temporary file as hs1 lets one statement per table copy rows
                // across databases.
                sql[0] = "ATTACH DATABASE '" + destinationFile.getAbsolutePath() + "' AS 'hs1'";
                sql[1] = "insert into accounts (name, description) select name, description from hs1.accounts";
                sql[2] = "insert into categories (category, subcategory, type) select category, subcategory, type from hs1.categories";
                // Accounts and categories get new ids, so aid is found by account name and catid
                // by matching category, subcategory and type with nulls treated as empty strings.
                // type becomes 2 or 3 when payee_payer is non-empty (2 for old type 0), otherwise
                // keeps the old type unless the category equals the fixed string, which maps to
                // 15. parid is the old transaction whose _id equals payee_payer, and empty
                // descriptions become null.
                sql[3] = "insert into transactions (_id, amount1, aid, date, catid, type, description, parid) select _id, amount, (select _id from accounts where accounts.name=tr.account), date, (select _id from categories where IFNULL(categories.category,'')=IFNULL(tr.category,'') and IFNULL(categories.subcategory,'')=IFNULL(tr.subcategory,'') and categories.type=tr.transaction_type), (select case when tr.payee_payer!='' then (select case when tr.transaction_type=0 then 2 else 3 end) else (select case when tr.category!='\u0645\u0648\u062c\u0648\u062f\u06cc \u0627\u0648\u0644\u06cc\u0647' then transaction_type else 15 end) end), (select case when tr.description='' then null else tr.description end), (select _id from hs1.transactions as tr2 where tr2._id=tr.payee_payer) from hs1.transactions as tr";
                sql[4] = "DETACH DATABASE 'hs1'";

                try {
                    for (int i = 0; i < sql.length; i++)
                        destinationDatabase.execSQL(sql[i]);
                } catch (SQLException e) {
                    // On failure the half-filled main file is deleted and the helper dropped, so
                    // the next getInstance starts from an empty database.
                    HesabdarDatabase.isDatabaseUpdated = -1;
                    Database.close(destinationDatabase);
                    File dbFile = Storage.getMainDatabaseFile();
                    dbFile.delete();
                    Database.mInstance = null;
                    return -1;
                }

                /*Tell that database is changed*/
                HesabdarDatabase.isDatabaseUpdated = -1;
                Database.close(destinationDatabase);
                Database.mInstance = null;
                askMode = true;
                return 2;
            } else
                return -1;
        } else {
            return -2;
        }
        // Reached only for versions 100 to 102, after a successful restore.
        return restored;
    }

    /**
     * Only checks that the file exists under the data directory; it does not open it.
     */
    public boolean isDatabaseExist() {

        File root = Environment.getDataDirectory();
        File file = new File(root, DATABASE_PATH);

        return file.exists();
    }
}
