/*
 * Reads and writes rows of the groups table, each a name and a type, for the one Group given at
 * construction. A caller's SQLiteDatabase is used and left open, or a handle is opened from the
 * Database helper and closed within each call. The public insert wraps the private insert and a
 * preference update in one SQLite transaction, marking itself transactional meanwhile so the
 * nested calls reuse its handle. Each successful write sets HesabdarDatabase.isGroupUpdated to -1.
 */
package ir.pritevel.hesabdarplus.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import ir.pritevel.hesabdarplus.content.Group;
import ir.pritevel.hesabdarplus.content.Preference;

import java.util.ArrayList;

public class ORMGroup implements IQuery {
	public static final String TABLE_GROUPS = "groups";
	public static final String FIELD_ID = "_id";
	public static final String FIELD_NAME = "name";
	public static final String FIELD_TYPE = "type";
	Database dbHelper;
	boolean isTransaction;
	SQLiteDatabase db;
	Group group;
	
	
	/**
	 * A null db means no caller transaction, so dbHelper supplies a handle for each call.
	 */
	public ORMGroup (Context context, SQLiteDatabase db, Group group){
		if (db == null) {
			dbHelper = Database.getInstance(context);
			this.isTransaction = false;
		}else{
			this.db = db;
			this.isTransaction = true;
		}
		this.group = group;
	}
	
	/**
	 * Matches by id when the id is positive, otherwise by name and type; true when at least one
	 * row matches, false also when the query throws.
	 */
	public boolean isGroupExist(){
				
		StringBuilder sql = new StringBuilder();
		String[] args = null;

		sql.append("SELECT COUNT(*) FROM ");
		sql.append(TABLE_GROUPS);
		sql.append(" WHERE ");
		
		if (group.getId() > 0) {
			sql.append(FIELD_ID + "=" + group.getId());
		}else{
			sql.append(FIELD_NAME + "=?");
			args = new String[] { String.valueOf(group.getName()) };
			sql.append(" AND " + FIELD_TYPE + "=" + group.getType());
		}

		int count = 0;
		Cursor data = null;
		try {
			HesabdarDatabase.setDatabaseActive(500);
			if (!isTransaction) {
				db = dbHelper.getReadableDatabase();
			}
					
			data = db.rawQuery(sql.toString(), args);

			if (data != null && data.moveToFirst()) {
				if (data.getString(0) != null) {
					count = data.getInt(0);
				}			
				data.close();
			}
		} catch (Exception e){
			e.printStackTrace();
		}finally {
			if(data != null){data.close();} 
			HesabdarDatabase.setDatabaseNotActive(500);
		}
		
		if (!isTransaction) {
			Database.close(db);
		}
		
		return count > 0;
		
	}
	
	/**
	 * Returns the groups of this group's type, or null rather than an empty list when no row
	 * matches or the query fails, so callers must check for null.
	 */
	public ArrayList<Group> selectAll(){
		Cursor data = null;
		ArrayList<Group> groups = null;
		StringBuilder sql = new StringBuilder();

		sql.append("SELECT ");
		sql.append(FIELD_ID);
		sql.append(",");
		sql.append(FIELD_NAME);
		sql.append(",");
		sql.append(FIELD_TYPE);
		sql.append(" FROM ");
		sql.append(TABLE_GROUPS);
		sql.append(" WHERE ").append(FIELD_TYPE).append("=").append(group.getType());

		try {

			HesabdarDatabase.setDatabaseActive(501);
			if (!isTransaction) {
				db = dbHelper.getReadableDatabase();
			}

			data = db.rawQuery(sql.toString(), null);

			if (data != null && data.moveToFirst()) {
				if (data.getString(0) != null) {
					
					groups = new ArrayList<Group>();
										
					do {
						Group gr = new Group();
						
						long id = data.getLong(0);
						String name = data.getString(1);
						int type = data.getInt(2);
						
						gr.setId(id);
						gr.setName(name);
						gr.setType(type);
						
						groups.add(gr);
					} while (data.moveToNext());
				}
			}
		} catch (Exception e){
			e.printStackTrace();
		}finally {
			if(data != null){data.close();} 
			HesabdarDatabase.setDatabaseNotActive(501);
		}
		
		if (!isTransaction) {
			Database.close(db);
		}

		return groups;
	}
	
	/**
	 * Looks up by id only and returns a new Group, or null when no row has that id.
	 */
	@Override
	public Group select(){
		
		StringBuilder sql = new StringBuilder();

		sql.append("SELECT ");
		sql.append(FIELD_ID);
		sql.append(",");
		sql.append(FIELD_NAME);
		sql.append(",");
		sql.append(FIELD_TYPE);
		sql.append(" FROM ");
		sql.append(TABLE_GROUPS);
		sql.append(" WHERE ");
		
		sql.append(FIELD_ID + "=" + group.getId());


		Cursor data = null;
		Group gr = null;
		try {

			HesabdarDatabase.setDatabaseActive(502);
			if (!isTransaction) {
				db = dbHelper.getReadableDatabase();
			}


			data = db.rawQuery(sql.toString(), null);

			if (data != null && data.moveToFirst()) {
				if (data.getString(0) != null) {

					gr = new Group();

					Long id = data.getLong(0);
					String name = data.getString(1);
					int type = data.getInt(2);

					gr.setId(id);
					gr.setName(name);
					gr.setType(type);
				}
				data.close();						
			}
		} catch (Exception e){
			e.printStackTrace();
		}finally {
			if(data != null){data.close();} 
			HesabdarDatabase.setDatabaseNotActive(502);
		}
		
		if (!isTransaction) {
			Database.close(db);
		}

		return gr;
	}
	
	/**
	 * Returns the new row id, -2 when the group already exists, 0 when the insert throws, or -1
	 * when an SQLException escapes, in which case a transaction begun here ends without being
	 * marked successful and is rolled back.
	 */
	@Override
	public long insert(){
		long row = 0;
		boolean isTransactionInside = false;

		HesabdarDatabase.setDatabaseActive(503);

		// Outside a caller's transaction this opens its own and sets isTransaction, so
		// isGroupExist, the private insert and ORMPreference all reuse this handle without closing
		// it; the finally block ends the transaction, closes the handle and clears the flag.
		if (isTransaction == false) {
			db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			isTransaction = true;
			isTransactionInside = true;
		}

		try {
			row = insert(group);
			
			// Remember the new group as the last seen one for its type
			Preference pref = new Preference();
			
			// Group types 0, 1 and 2 each have their own preference name; for any other type the
			// name is left unset.
			if (group.getType() == 0) {
				pref.setName("pref_last_account_group_seen");
			}else if(group.getType() == 1){
				pref.setName("pref_last_person_group_seen");
			}else if(group.getType() == 2){
				pref.setName("pref_last_category_group_seen");
			}
				
			// Only a new group's id is stored; -2 for an existing group leaves the preference.
			pref.setValue(String.valueOf(row));
			
			ORMPreference orm = new ORMPreference(null,db, pref);
			if (row > 0)
				orm.update();
			
			if (isTransactionInside) {
				// Only a transaction begun here is committed; inside a caller's transaction the
				// caller decides.
				db.setTransactionSuccessful();
			}
		} catch (SQLException e){
			return -1;
		} finally {
			HesabdarDatabase.setDatabaseNotActive(503);
			if (isTransactionInside) {
				db.endTransaction();
				Database.close(db);
				isTransaction = false;
			}
		}
		
		return row;

	}
	
	/**
	 * @param group
	 *            (name, type)
	 * @return Row ID of the newly inserted row, or -1 if error, -2 if already
	 *         exists
	 */
	private long insert(Group group){
		
		// -2 means the name already exists for this type; 0 is what stays if the insert throws.
		long groupsRowUpdated = -2;

		if (!isGroupExist()) {

			HesabdarDatabase.setDatabaseActive(504);

			ContentValues values = new ContentValues();

			values.put(FIELD_NAME, group.getName());
			values.put(FIELD_TYPE, group.getType());
			groupsRowUpdated = 0;

			try {
				if (!isTransaction) {
					db = dbHelper.getWritableDatabase();
				}

				groupsRowUpdated = db.insert(TABLE_GROUPS, null, values);

			} catch (Exception e) {
				e.printStackTrace();
			}finally {
				HesabdarDatabase.setDatabaseNotActive(504);
			}
			if (!isTransaction) {
				Database.close(db);
			}
			
			if (groupsRowUpdated > 0) {
				HesabdarDatabase.isGroupUpdated = -1;
			}

		}		
		
		return groupsRowUpdated;
	}

	
	/**
	 * Only the name is written, matched by id, with no duplicate check; returns the rows changed,
	 * or 0 if the update throws.
	 */
	@Override
	public long update(){
		StringBuilder followingUpdate;
		long updatedRow = -2;
		HesabdarDatabase.setDatabaseActive(505);
		
		followingUpdate = new StringBuilder();

		followingUpdate.append(FIELD_ID).append("=");
		followingUpdate.append(group.getId());
		
		ContentValues values = new ContentValues();
		values.put(FIELD_NAME, this.group.getName());	
		updatedRow  = 0;
		
		try {
			if (!isTransaction) {
				db = dbHelper.getWritableDatabase();
			}
			updatedRow = db.update(TABLE_GROUPS, values, followingUpdate.toString(), null);
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			HesabdarDatabase.setDatabaseNotActive(505);
		}
		if(!isTransaction){
			Database.close(db);
		}
		
		if(updatedRow>0){
			HesabdarDatabase.isGroupUpdated = -1;
		}
		
		return updatedRow;
	}
	
	
	/**
	 * Returns the number of deleted rows, or 0 if the delete throws.
	 */
	@Override
	public long delete(){
		long groupsRowEffected = 0;
		

		HesabdarDatabase.setDatabaseActive(506);
		
		StringBuilder whereClause;
		String[] whereArgs = null;
		
		// WHERE
		whereClause = new StringBuilder();
		
		// With no positive id, the group with this name in this type is deleted.
		if(this.group.getId() > 0  ){
			
			whereClause.append(FIELD_ID + "=");
			whereClause.append(this.group.getId());
		}else{
			
			// Both name and type are bound as arguments here, the type as its decimal string.
			whereClause.append(FIELD_NAME + "=? AND " + FIELD_TYPE + "=?");
			whereArgs = new String[] { String.valueOf(this.group.getName()), String.valueOf(this.group.getType()) };
		}
		
		
		groupsRowEffected = 0;
		
		try {
			if (!isTransaction) {
				db = dbHelper.getWritableDatabase();
			}
			groupsRowEffected = db.delete(TABLE_GROUPS, whereClause.toString(), whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			HesabdarDatabase.setDatabaseNotActive(506);
		}
		if(!isTransaction){
			Database.close(db);
		}
		
		if(groupsRowEffected>0){
			HesabdarDatabase.isGroupUpdated = -1;
		}
		
		return groupsRowEffected;
	}

}
