/*
 * Holds process-wide change flags and a registry of active database users, all in static fields.
 * Each flag is a bit mask in which an id selects one bit, so several ids can track the same kind
 * of data independently; setAllFlag or assigning -1 marks every id changed, and setFlag clears one
 * id's bit. The dbActive list holds registered ids, and Database.close consults isDatabaseActive()
 * to keep the connection open while any remain.
 */
package ir.pritevel.hesabdarplus.database;

import java.util.ArrayList;

public class HesabdarDatabase {

    /**
     * Bit mask read and written only through Flag.DatabaseActive; separate from the dbActive list
     * behind isDatabaseActive().
     */
    static public int isDatabaseActive = 0;
    /**
     * Gets one entry per setDatabaseActive call, duplicates included, so each call needs its own
     * setDatabaseNotActive.
     */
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
    /**
     * importDb sets this to -1 so every id sees Database as changed.
     */
    static public short isDatabaseUpdated = 0;

    public static enum Flag {Account, Person, Category, Transaction, Check, Report, Group, AccountSource, Preference, Database, DatabaseActive}

    public static boolean getFlag(Flag item, int id) {

        boolean val = false;

        // id 1 maps to 0x02 and id 2 to 0x04, so bit 0 is never used. Shorts are sign-extended
        // here, so a flag of -1 reads true for every id from 1 to 31.
        int bit = 0x02 << (id - 1);

        switch (item) {
            case Account:
                val = (isAccountUpdated & bit) == bit;
                break;
            case Person:
                val = (isPersonUpdated & bit) == bit;
                break;
            case Category:
                val = (isCategoryUpdated & bit) == bit;
                break;
            case Transaction:
                val = (isTransactionUpdated & bit) == bit;
                break;
            case Check:
                val = (isCheckUpdated & bit) == bit;
                break;
            case Report:
                val = (isReportUpdated & bit) == bit;
                break;
            case Group:
                val = (isGroupUpdated & bit) == bit;
                break;
            case AccountSource:
                val = (isAccountSourceUpdated & bit) == bit;
                break;
            case Preference:
                val = (isPreferenceUpdated & bit) == bit;
                break;
            case Database:
                val = (isDatabaseUpdated & bit) == bit;
                break;
            case DatabaseActive:
                val = (isDatabaseActive & bit) == bit;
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
        short mask = 0;
        // isDatabaseActive is not touched, so a reset never changes the DatabaseActive bits.
        if (val)
            mask = -1;
        isTransactionUpdated = mask;
        isAccountUpdated = mask;
        isCategoryUpdated = mask;
        isPersonUpdated = mask;
        isPreferenceUpdated = mask;
        isCheckUpdated = mask;
        isReportUpdated = mask;
        isGroupUpdated = mask;
        isAccountSourceUpdated = mask;
        isDatabaseUpdated = mask;
    }

    public static void setFlag(Flag item, int id, boolean v) {

        // Same id-to-bit mapping as getFlag, so one id sets and clears the same bit it reads.
        int bit = 0x02 << (id - 1);

        if (v == false) {
            // clearing touches only the named flag for that id
            switch (item) {
                case Account:
                    isAccountUpdated &= ~bit;
                    break;
                case Person:
                    isPersonUpdated &= ~bit;
                    break;
                case Category:
                    isCategoryUpdated &= ~bit;
                    break;
                case Transaction:
                    isTransactionUpdated &= ~bit;
                    break;
                case Check:
                    isCheckUpdated &= ~bit;
                    break;
                case Report:
                    isReportUpdated &= ~bit;
                    break;
                case Group:
                    isGroupUpdated &= ~bit;
                    break;
                case AccountSource:
                    isAccountSourceUpdated &= ~bit;
                    break;
                case Preference:
                    isPreferenceUpdated &= ~bit;
                    break;
                case Database:
                    isDatabaseUpdated &= ~bit;
                    break;
                case DatabaseActive:
                    isDatabaseActive &= ~bit;
                    break;
                default:
                    return;
            }
        } else {
            // A true value only sets bits for DatabaseActive; for every other flag it changes
            // nothing, so those become true only through setAllFlag or direct assignment.
            switch (item) {
                case DatabaseActive:
                    isDatabaseActive |= bit;
                    break;
                default:
                    break;
            }
        }
    }

    public static void setDatabaseActive(long id) {

        if (dbActive == null)
            dbActive = new ArrayList<Long>();

        // Registering an id makes isDatabaseActive() true, which stops Database.close from closing
        // the handle.
        dbActive.add(id);
    }

    public static void setDatabaseNotActive(long id) {

        if (dbActive == null)
            dbActive = new ArrayList<Long>();

        // The long is boxed to Long, so this removes one matching entry by value rather than by
        // index; an id that was never registered changes nothing.
        dbActive.remove(id);
    }

    public static boolean isDatabaseActive() {
        if (dbActive == null)
            dbActive = new ArrayList<Long>();
        // True while at least one id is registered.
        return dbActive.size() != 0;
    }
}
