/*
 * Declares an empty class with no fields or methods.
 */
package ir.pritevel.hesabdarplus.database;

public class DBUpgrade {

}
