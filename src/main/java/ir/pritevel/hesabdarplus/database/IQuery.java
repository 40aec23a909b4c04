/*
 * Declares select returning an Object and insert, update and delete returning long, for query
 * classes to implement.
 */
package ir.pritevel.hesabdarplus.database;

public interface IQuery {
    public Object select();
    public long insert();
    public long update();
    public long delete();
}
