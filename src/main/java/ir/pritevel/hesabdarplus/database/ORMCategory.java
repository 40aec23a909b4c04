/*
 * Reads and writes rows of the categories table, each a main category, an optional subcategory, a
 * type and an optional group id, for the one Category given at construction. Every method either
 * uses a SQLiteDatabase handed in by a caller or opens one from the shared Database helper and
 * closes it before returning. Writes are guarded by reads: insert and update ask isCategoryExist
 * to avoid duplicates, and delete asks ORMTransaction whether any transaction still uses the
 * category. Each successful write sets HesabdarDatabase.isCategoryUpdated to -1.
 */
package ir.pritevel.hesabdarplus.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ir.pritevel.hesabdarplus.content.Category;
import ir.pritevel.hesabdarplus.content.Transaction;

import java.util.ArrayList;

public class ORMCategory implements IQuery {
	public static final String TABLE_CATEGORIES = "categories";
	public static final String FIELD_ID = "_id";
	public static final String FIELD_CATEGORY = "category";	
	public static final String FIELD_SUBCATEGORY = "subcategory";
	public static final String FIELD_TYPE = "type";
	public static final String FIELD_GROUP_ID = "groupid";
	Database dbHelper;
	boolean isTransaction;
	SQLiteDatabase db;
	Category category;
	
	
	/**
	 * A null db means no caller transaction: isTransaction is false and each method takes a fresh
	 * handle from dbHelper and closes it at the end; otherwise the given handle is kept, reused by
	 * every method and never closed here.
	 */
	public ORMCategory (Context context, SQLiteDatabase db, Category category){
		if (db == null) {
			dbHelper = Database.getInstance(context);
			this.isTransaction = false;
		}else{
			this.db = db;
			this.isTransaction = true;
		}
		this.category = category;
	}
	
	/**
	 * Counts rows with the same main category and type, plus the same subcategory when one is set,
	 * and reports true for a count above zero; a count that fails to parse stays 0 and so reports
	 * false.
	 */
	public boolean isCategoryExist(){
		
		Cursor data = null;
		int count = 0;
		
		StringBuilder sql = new StringBuilder();
		ArrayList<String> args = new ArrayList<String>();

		sql.append("SELECT COUNT(*) FROM ");
		sql.append(TABLE_CATEGORIES);
		sql.append(" WHERE ");
		sql.append(FIELD_CATEGORY + "=?");
		args.add(String.valueOf(category.getMainCategory()));

		// With no subcategory, rows of that main category match whatever their subcategory, so a
		// main category that only has subcategory rows still counts as existing.
		if (category.getSubCategory() != null) {
			sql.append(" AND " + FIELD_SUBCATEGORY + "=?");
			args.add(category.getSubCategory());
		}
		
		sql.append(" AND " + FIELD_TYPE + "=" + category.getType());

		try {
			HesabdarDatabase.setDatabaseActive(300);
			if (!isTransaction) {
				db = dbHelper.getReadableDatabase();
			}
					
			data = db.rawQuery(sql.toString(), args.toArray(new String[0]));

			if (data != null && data.moveToFirst()) {
				if (data.getString(0) != null) {
					count = Integer.valueOf(data.getString(0));
				}
			}
		}catch (NumberFormatException e){
			e.printStackTrace();
		}finally {
			if(data != null){data.close();} 
			HesabdarDatabase.setDatabaseNotActive(300);
		}
		
		if (!isTransaction) {
			Database.close(db);
		}

		return count > 0;
	}
	
	/**
	 * Returns every category of this category's type, sorted by main category then subcategory, as
	 * a new list that is empty when no row matches or the query fails.
	 */
	public ArrayList<Category> selectAll(){
		Cursor data = null;
		ArrayList<Category> categories = new ArrayList<Category>();
		StringBuilder sql = new StringBuilder();

		sql.append("SELECT ");
		sql.append(FIELD_ID);
		sql.append(",");
		sql.append(FIELD_CATEGORY);
		sql.append(",");
		sql.append(FIELD_SUBCATEGORY);
		sql.append(",");
		sql.append(FIELD_TYPE);
		sql.append(",");
		sql.append(FIELD_GROUP_ID);
		sql.append(" FROM ");
		sql.append(TABLE_CATEGORIES);
		sql.append(" WHERE ").append(FIELD_TYPE).append("=").append(category.getType());
		sql.append(" ORDER BY ");
		sql.append(FIELD_CATEGORY + "," + FIELD_SUBCATEGORY);

		try {

			HesabdarDatabase.setDatabaseActive(301);
			if (!isTransaction) {
				db = dbHelper.getReadableDatabase();
			}

			data = db.rawQuery(sql.toString(), null);

			if (data != null && data.moveToFirst()) {
				if (data.getString(0) != null) {
					
					// Columns are read by position, so indexes 0 to 4 must follow the order of the
					// SELECT list above.
					do {
						Category category = new Category();
						
						long id = data.getLong(0);
						String mainCategory = data.getString(1);
						String subCategory = data.getString(2);
						int type = data.getInt(3);
						long groupid = data.getLong(4);
						
						category.setId(id);
						category.setMainCategory(mainCategory);
						category.setSubCategory(subCategory);
						category.setType(type);
						category.setGroupid(groupid);
						
						categories.add(category);
					} while (data.moveToNext());
				}
				data.close();
			}
		} catch (Exception e){
			e.printStackTrace();
		}finally {
			if(data != null){data.close();} 
			HesabdarDatabase.setDatabaseNotActive(301);
		}
		
		if (!isTransaction) {
			Database.close(db);
		}

		return categories;
	}
	
	/**
	 * Returns the first matching row as a new Category, or null when nothing matches or the query
	 * fails.
	 */
	@Override
	public Category select(){
		Cursor data = null;
		Category category = null;
		StringBuilder sql = new StringBuilder();
		ArrayList<String> args = new ArrayList<String>();

		sql.append("SELECT ");
		sql.append(FIELD_ID);
		sql.append(",");
		sql.append(FIELD_CATEGORY);
		sql.append(",");
		sql.append(FIELD_SUBCATEGORY);
		sql.append(",");
		sql.append(FIELD_TYPE);
		sql.append(",");
		sql.append(FIELD_GROUP_ID);
		sql.append(" FROM ");
		sql.append(TABLE_CATEGORIES);
		sql.append(" WHERE ");
		
		// An id of 0 selects by name instead: main category, plus subcategory when set, with no
		// type condition, so only the first row of that name is returned.
		if (this.category.getId() == 0) {
			sql.append(FIELD_CATEGORY + "=?");
			args.add(String.valueOf(this.category.getMainCategory()));
			if(this.category.getSubCategory() != null){
				sql.append(" AND " + FIELD_SUBCATEGORY + "=?");
				args.add(this.category.getSubCategory());
			}
				
		} else{
			sql.append(FIELD_ID + "=" + this.category.getId());
		}


		try {

			HesabdarDatabase.setDatabaseActive(302);
			if (!isTransaction) {
				db = dbHelper.getReadableDatabase();
			}

			data = db.rawQuery(sql.toString(), args.toArray(new String[0]));

			if (data != null && data.moveToFirst()) {
				if (data.getString(0) != null) {

					Category cat = new Category();

					Long id = data.getLong(0);
					String mainCategory = data.getString(1);
					String subCategory = data.getString(2);
					int type = data.getInt(3);
					long groupid = data.getLong(4);

					cat.setId(id);
					cat.setMainCategory(mainCategory);
					cat.setSubCategory(subCategory);
					cat.setType(type);
					cat.setGroupid(groupid);
					
					category = cat;					
				}
				data.close();						
			}
		} catch (Exception e){
			e.printStackTrace();
		}finally {
			if(data != null){data.close();} 
			HesabdarDatabase.setDatabaseNotActive(302);
		}
		
		if (!isTransaction) {
			Database.close(db);
		}

		return category;
	}
	
	/**
	 * @return Row ID of the newly inserted row, or -1 if error, -2 if already
	 *         exists
	 */

	@Override
	public long insert(){
		// Don't duplicate record
		long categoriesRowUpdated = -2;

		// An existing match returns -2 without writing; otherwise the result starts at 0, which
		// stays if the insert throws, while SQLiteDatabase.insert itself gives the new row id or
		// -1 on failure.
		if (!isCategoryExist()) {
			
			HesabdarDatabase.setDatabaseActive(303);
			
			ContentValues values = new ContentValues();

			values.put(FIELD_CATEGORY, this.category.getMainCategory());
			values.put(FIELD_SUBCATEGORY, this.category.getSubCategory());
			values.put(FIELD_TYPE, this.category.getType());
			// A group id of 0 is stored as SQL NULL, here and in update.
			values.put(FIELD_GROUP_ID ,(this.category.getGroupid() != 0)? this.category.getGroupid():null);
			categoriesRowUpdated = 0;

			try {
				if (!isTransaction) {
					db = dbHelper.getWritableDatabase();
				}

				categoriesRowUpdated = db.insert(TABLE_CATEGORIES, null, values);

			} catch (Exception e) {
				e.printStackTrace();
			}finally {
				HesabdarDatabase.setDatabaseNotActive(303);
			}
			if (!isTransaction) {
				Database.close(db);
			}
			
			if (categoriesRowUpdated > 0) {
				HesabdarDatabase.isCategoryUpdated = -1;
			}

		}
		return categoriesRowUpdated;
	}
	
	/**
	 * Returns -2 when the new name collides with an existing category, otherwise the number of
	 * rows changed, or 0 if the update throws.
	 */
	@Override
	public long update(){
		StringBuilder followingUpdate;
		String[] whereArgs = null;
		Category oldCategory;
		long updatedRow = -2;
		
		oldCategory = select();

		// The duplicate check runs only when the name changes: renaming main category A to B
		// returns -2 if B already exists for this type, while keeping A and changing only the
		// group id goes through.
		if (this.category.getSubCategory() == null) {
			if (!oldCategory.getMainCategory().equals(this.category.getMainCategory())) {
				if (isCategoryExist()) {
					return updatedRow;
				}
			}
		}else {
			if (!oldCategory.getSubCategory().equals(this.category.getSubCategory())) {
				if (isCategoryExist()) {
					return updatedRow;
				}
			}
		}

		followingUpdate = new StringBuilder();

		// WHERE
		if (this.category.getSubCategory() == null) {
			// With no subcategory this is a main-category rename: every row with the old main
			// category and this type is updated, so its subcategory rows follow the new name; with
			// a subcategory only the row with this id changes.
			followingUpdate.append(FIELD_CATEGORY).append("=?");
			whereArgs = new String[] { String.valueOf(oldCategory.getMainCategory()) };
			followingUpdate.append(" AND ");
			followingUpdate.append(FIELD_TYPE).append("=");
			followingUpdate.append(this.category.getType());
		} else{
			followingUpdate.append(FIELD_ID).append("=");
			followingUpdate.append(this.category.getId());
		}
		
		HesabdarDatabase.setDatabaseActive(304);
		
		ContentValues values = new ContentValues();
		values.put(FIELD_CATEGORY, this.category.getMainCategory());
		values.put(FIELD_GROUP_ID ,(this.category.getGroupid() != 0)? this.category.getGroupid():null);
		if(this.category.getSubCategory() != null)
			values.put(FIELD_SUBCATEGORY, this.category.getSubCategory());
		updatedRow  = 0;
		
		try {
			if (!isTransaction) {
				db = dbHelper.getWritableDatabase();
			}
			updatedRow = db.update(TABLE_CATEGORIES, values, followingUpdate.toString(), whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			HesabdarDatabase.setDatabaseNotActive(304);
		}
		if(!isTransaction){
			Database.close(db);
		}
		
		if(updatedRow>0){
			HesabdarDatabase.isCategoryUpdated = -1;
		}
		
		return updatedRow;
	}
	
	/**
	 * Returns -2 when a transaction still uses the category, otherwise the number of deleted rows,
	 * or 0 if the delete throws.
	 */
	@Override
	public long delete(){
		long categoriesRowEffected;
		
		if (!isTransaction) {
			db = dbHelper.getWritableDatabase();
		}

		Transaction t = new Transaction();
		t.category = category;
		ORMTransaction ormTransaction = new ORMTransaction(null, db, t);

		if (ormTransaction.isCategoryExist()){
			categoriesRowEffected = -2;
			if(!isTransaction){
				Database.close(db);
			}
		}else{
			StringBuilder whereClause;
			String[] whereArgs = null;
			
			// WHERE
			whereClause = new StringBuilder();
			
			// A row with a subcategory, or one without a main name, is deleted by id; a main
			// category alone is deleted by name and type, which also removes all its subcategory
			// rows of that type.
			if(this.category.getMainCategory() == null || this.category.getSubCategory() != null){
				whereClause.append(FIELD_ID).append("=");
				whereClause.append(this.category.getId());
			}else{

				whereClause.append(FIELD_CATEGORY + "=?");
				whereArgs = new String[] { this.category.getMainCategory() };
				whereClause.append(" AND ").append(FIELD_TYPE).append("=").append(this.category.getType());
			}
			
			HesabdarDatabase.setDatabaseActive(305);
			categoriesRowEffected = 0;
			
			try {
				categoriesRowEffected = db.delete(TABLE_CATEGORIES, whereClause.toString(), whereArgs);
			} catch (Exception e) {
				e.printStackTrace();
			}finally {
				HesabdarDatabase.setDatabaseNotActive(305);
			}
			if(!isTransaction){
				Database.close(db);
			}
			
			if(categoriesRowEffected>0){
				HesabdarDatabase.isCategoryUpdated = -1;
			}
			
		}

		return categoriesRowEffected;
	}

}
