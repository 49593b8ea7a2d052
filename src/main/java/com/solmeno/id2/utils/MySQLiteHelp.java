/*
 * Keeps one SQLite connection to a named database file and runs raw SQL against it for callers.
 * Each constructor opens the connection at once through getDBConn. On first creation or a version
 * change, the framework calls onCreate or onUpgrade, which make sure the permission table exists.
 * operateTable runs statements that return no rows. query, queryReturnList and getCount read rows,
 * and swapCursorToList turns a cursor into a list of column-name maps.
 */
package com.solmeno.id2.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MySQLiteHelp extends SQLiteOpenHelper{

	/**
	 * Set by onCreate/onUpgrade or by getDBConn, and used by every query and statement method;
	 * closeDB closes it but does not clear it.
	 */
	private SQLiteDatabase db;
	private static final String TAG = "MySQLiteHelp";
	/**
	 * Used only by the two-argument constructor; the other constructors pass their own version.
	 */
	private static final int version = 1; // 数据库版本号

	public MySQLiteHelp(Context context, String name, SQLiteDatabase.CursorFactory factory,
            int version) {
		super(context, name, factory, version);
		// getReadableDatabase may call onCreate or onUpgrade before it returns, so db can already
		// be set here and getDBConn's null check then keeps that instance.
		getDBConn();
	}

	public MySQLiteHelp(Context context, String name, int version) {
		super(context, name, null, version);
		getDBConn();
	}

	public MySQLiteHelp(Context context, String name) {
		super(context, name, null, version);
		getDBConn();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Must be assigned before createPermissionTable, which runs against the field; during the
		// constructor's first open the field is still null.
		this.db = db;

		createPermissionTable();
		Log.v(TAG, "Database is created");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.v(TAG, "Update database");
		this.db = db;
		
		// Because the table is created with "if not exists", an upgrade keeps existing permission
		// rows and only adds the table when it is absent.
		createPermissionTable();

	}
	
	/**
	 * 创建权限表
	 */
	private void createPermissionTable(){

		String sqlString = "create table if not exists permission(_id integer primary key autoincrement, mac text,main_email text,child_email text)";
		db.execSQL(sqlString);

	}
	
	/**
	 * 修改/创建 数据表单，或者使用 增删改查
	 * @param sql 操作数据库语句
	 * @param params 参数
	 * @return 操作成功，返回true，操作失败，返回false
	 */
	public boolean operateTable(String sql, Object... params) {

		// Only SQLException is caught and turned into false; any other runtime exception reaches
		// the caller.
		try {
			// With varargs, a call with no extra arguments passes an empty array, not null, so the
			// second branch runs; null arrives only when the caller passes it explicitly.
			if (params == null) {
				db.execSQL(sql);
			}else {
				db.execSQL(sql,params);
			}
	
			Log.v(TAG, "operateTable true");
			return true;
		} catch (SQLException e) {
			Log.v(TAG, "operateTable false");
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * 数据搜索
	 * @param sql 搜索语句
	 * @param selectionArgs 参数
	 * @return Cursor
	 */
	public Cursor query(String sql, String[] selectionArgs){
		// The cursor stays open and belongs to the caller, who must close it.
		return db.rawQuery(sql, selectionArgs);
	}

	/**
	 * 返回查询结果 --- List<Map<String, Object>>
	 * @param cursor 查询结果
	 * @return List<Map<String, Object>>
	 */
	public List<Map<String, Object>> swapCursorToList(Cursor cursor){
		
		List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
		
		// A null or empty cursor gives an empty list, never null, and the cursor is not read.
		if (cursor == null || cursor.getCount() <= 0) {
			return list;
		}
		
		String[] columnNames = cursor.getColumnNames();
		
		// Starts from the cursor's current position, so a fresh cursor at -1 yields every row,
		// while a cursor already moved skips rows before it.
		while (cursor.moveToNext()) {
			
			Map<String, Object> map = new HashMap<String, Object>();
			
			for (int i = 0; i < columnNames.length; i++) {
				
				String columnName = columnNames[i];
				
				switch (cursor.getType(i)) {
				case Cursor.FIELD_TYPE_INTEGER:
					// Integers are stored as Long, so callers must cast to Long even for small
					// values.
					map.put(columnName, cursor.getLong(i));
					break;
				case Cursor.FIELD_TYPE_FLOAT:
					// Floating values are read with getFloat, so a stored double loses precision
					// to float.
					map.put(columnName, cursor.getFloat(i));
					break;
				case Cursor.FIELD_TYPE_STRING:
					map.put(columnName, cursor.getString(i));
					break;
				case Cursor.FIELD_TYPE_BLOB:
					map.put(columnName, cursor.getBlob(i));
					break;
				// Null columns are left out of the map, so map.get returns null and containsKey
				// returns false for them.
				case Cursor.FIELD_TYPE_NULL:
					break;
				default:
					break;
				}
				
			}
			
			list.add(map);
			
		}
		return list;
	}
	
	/**
	 * 获取的list
	 * @param sql 搜索语句
	 * @param selectionArgs 参数
	 * @return List<Map<String, Object>>
	 */
	public List<Map<String, Object>> queryReturnList(String sql, String... selectionArgs){
		Cursor cursor = query(sql, selectionArgs);
		try {
			return swapCursorToList(cursor);
		} finally {
			// The finally block closes the cursor even when conversion throws.
			cursor.close();
		}
	}
	
	/**
	 * 操作/操作数据 修改/搜索 的数据条数
	 * @param sql 操作/搜索语句
	 * @param selectionArgs 参数
	 * @return 数据条数 未能返回 int 类型数据，则返回0
	 */
	public int getCount(String sql, String... selectionArgs){
		
		Cursor cursor = query(sql, selectionArgs);
		
		if (cursor != null) {
			
			try {
				// Counts the rows the query returns, so callers pass a SELECT; for example, three
				// matching rows give 3.
				return cursor.getCount();
			} finally {
				cursor.close();
			}
		}else {
			
			return 0;
		}
		
	}
	
	/**
	 * 关闭数据库
	 */
	public void closeDB(){
		if(db != null){
			db.close();
		}
		// close() then releases the helper's own open database; the db field still refers to the
		// closed object.
		close();
	}
	/**
	 * 获取数据库连接
	 */
	private void getDBConn() {
		if (null == db) {
			db = getReadableDatabase();
		}
	}
}
