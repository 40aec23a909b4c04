package ir.pritevel.hesabdarplus.database;

import java.util.ArrayList;

/**
 * Process-wide change flags: each short is a bit mask with bit id set for an id, read with getFlag
 * and cleared with setFlag.
 */
public class HesabdarDatabase {

    static public int isDatabaseActive = 0;
    static private ArrayList<Long> dbActive = new ArrayList<Long>();
    static public short isAccountUpdated = 0;
    static public short isPersonUpdated = 0;
    static public short isCategoryUpdated = 0;
    static public short isTransactionUpdated = 0;
    static public short isCheckUpdated = 0;
    static public short isReportUpdated = 0;
    static public short isGroupUpdated = 0;
    static public short isAccountSourceUpdated = 0;
    static public short isPreferenceUpdated = 0;
    static public short isDatabaseUpdated = 0;

    public static enum Flag {Account, Person, Category, Transaction, Check, Report, Group, AccountSource, Preference, Database, DatabaseActive}

    public static boolean getFlag(Flag item, int id) {

        boolean val = false;

        // Bit for id is 2 << (id - 1), so id 1 tests bit 1 (value 2) and id 3 tests bit 3 (value
        // 8); bit 0 is never used. The short flags hold ids 1 to 15 only.
        int j = 0x02 << (id - 1);

        switch (item) {
            case Account:
                val = (isAccountUpdated & j) == j;
                break;
            case Person:
                val = (isPersonUpdated & j) == j;
                break;
            case Category:
                val = (isCategoryUpdated & j) == j;
                break;
            case Transaction:
                val = (isTransactionUpdated & j) == j;
                break;
            case Check:
                val = (isCheckUpdated & j) == j;
                break;
            case Report:
                val = (isReportUpdated & j) == j;
                break;
            case Group:
                val = (isGroupUpdated & j) == j;
                break;
            case AccountSource:
                val = (isAccountSourceUpdated & j) == j;
                break;
            case Preference:
                val = (isPreferenceUpdated & j) == j;
                break;
            case Database:
                val = (isDatabaseUpdated & j) == j;
                break;
            case DatabaseActive:
                val = (isDatabaseActive & j) == j;
                break;
            default:
                break;
        }

        return val;
    }

    public static void setAllFlag(boolean val) {

        /* To differentiate between true and false, the following statement,
        when val is true, will set the flag type as -1 (as short); and when val is false, will set
        the flag type as 0. */
        short jj = 0;
        // -1 as a short sets all 16 bits, so every id reads true afterwards. isDatabaseActive is
        // left unchanged.
        if (val)
            jj = -1;
        isTransactionUpdated = jj;
        isAccountUpdated = jj;
        isCategoryUpdated = jj;
        isPersonUpdated = jj;
        isPreferenceUpdated = jj;
        isCheckUpdated = jj;
        isReportUpdated = jj;
        isGroupUpdated = jj;
        isAccountSourceUpdated = jj;
        isDatabaseUpdated = jj;
    }

    public static void setFlag(Flag item, int id, boolean v) {

        // Same bit layout as getFlag, so setFlag(x, 2, ...) affects the mask 4.
        int k = 0x02 << (id - 1);

        if (v == false) {
            // clearing touches only the named flag for that id
            switch (item) {
                case Account:
                    isAccountUpdated &= ~k;
                    break;
                case Person:
                    isPersonUpdated &= ~k;
                    break;
                case Category:
                    isCategoryUpdated &= ~k;
                    break;
                case Transaction:
                    isTransactionUpdated &= ~k;
                    break;
                case Check:
                    isCheckUpdated &= ~k;
                    break;
                case Report:
                    isReportUpdated &= ~k;
                    break;
                case Group:
                    isGroupUpdated &= ~k;
                    break;
                case AccountSource:
                    isAccountSourceUpdated &= ~k;
                    break;
                case Preference:
                    isPreferenceUpdated &= ~k;
                    break;
                case Database:
                    isDatabaseUpdated &= ~k;
                    break;
                case DatabaseActive:
                    isDatabaseActive &= ~k;
                    break;
                default:
                    return;
            }
        } else {
            // Setting only affects DatabaseActive; true for any other flag does nothing.
            switch (item) {
                case DatabaseActive:
                    isDatabaseActive |= k;
                    break;
                default:
                    break;
            }
        }
    }

    public static void setDatabaseActive(long id) {

        if (dbActive == null)
            dbActive = new ArrayList<Long>();

        dbActive.add(id);
    }

    public static void setDatabaseNotActive(long id) {

        if (dbActive == null)
            dbActive = new ArrayList<Long>();

        // remove gets a long that is boxed to Long, so this removes one matching element rather
        // than an index; duplicate adds need matching removes.
        dbActive.remove(id);
    }

    public static boolean isDatabaseActive() {
        if (dbActive == null)
            dbActive = new ArrayList<Long>();
        // True while at least one id is registered; Database.close checks this before closing.
        return dbActive.size() != 0;
    }
}
