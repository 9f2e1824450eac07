/*
 * Keeps wristband data in a local SQLite database: device info, a single user profile row, per-day
 * sport totals and per-day detail records for five kinds of sport data. Each insert and query
 * method is synchronized on the handler. Each one that reaches the database opens the writable
 * database and works inside one transaction. Its finally block then closes the cursor, ends the
 * transaction and closes the database, so the next call opens the database again. Writes are
 * upserts: a query on the key (device name, id 1, or a day value from MDateUtils.getDate) decides
 * between update and insert. Totals and detail rows carry a tag, 0 when written as today's data
 * and 1 otherwise, and insertSportsTotal and insertSportsDetail use it to decide whether an
 * existing row may be overwritten.
 */
package com.zaltator.wristband.function;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zaltator.wristband.BH_Structs;
import com.zaltator.wristband.MDateUtils;

public class BH_SqlHandler extends SQLiteOpenHelper {
	private final String TAG = BH_SqlHandler.class.getSimpleName();
	 private static final String NAME_BONUSDATABASE = "BH_SportsData.db";
	 /**
	  * Passed by the one-argument constructor; SQLiteOpenHelper calls onUpgrade only when this
	  * number is higher than the version recorded in the database file.
	  */
	 private static final int DATABASE_VERSION = 1;
	 private final String TABLE_NAME_DEVICEINFO = "BH_DeviceInfo";
	 private final String TABLE_NAME_USERINFO = "BH_UserInfo";
	 private final String TABLE_NAME_SPORTS_BRIEF = "BH_SportsBrief";
	 private final String TABLE_NAME_OLD_DATA = "BH_SportsTotal";
	 private final String TABLE_NAME_STEP = "BH_Detail_Step";
	 private final String TABLE_NAME_CALORIE = "BH_Detail_Calorie";
	 private final String TABLE_NAME_DISTANCE = "BH_Detail_Distance";
	 private final String TABLE_NAME_SLEEP= "BH_Detail_Sleep";
	 private final String TABLE_NAME_USERDATA = "BH_Detail_Userdata";
	 
	 private final String KEY_ID = "id";
	 private final String KEY_DATE = "date";
	 private final String KEY_DEVICENAME = "devicename";
	 private final String KEY_VERSION = "version";
	 private final String KEY_MACADDR = "macaddr";
	 /**
	  * id is an INTEGER PRIMARY KEY, so SQLite fills it with the rowid when an insert leaves it
	  * out, as every insert in this class does.
	  */
	 private final String TABLE_VALUES_DeviceInfo = " (" +
	            KEY_ID  + " INTEGER PRIMARY KEY," +
	            KEY_DEVICENAME  + " TEXT," +
	            KEY_VERSION    + " INTEGER," +
	            KEY_MACADDR +" TEXT" + ")";  
	 
	 private final String KEY_USRNAME = "usrname";
	 private final String KEY_GENDER = "gender";
	 private final String KEY_HEIGHT = "height";
	 private final String KEY_WEIGHT = "weight";
	 private final String KEY_WALK_STRIDE = "walk_stride";
	 private final String KEY_RUN_STRIDE = "run_stride";
	 private final String KEY_SIT_LONG_ALARM = "sit_long_alarm";
	 private final String KEY_STEPS_TARGET = "steps_target";
	 private final String KEY_NOTIFY_SWITCH = "notify_switch";
	 private final String KEY_CONTROL_POINT = "control_point";
	 private final String KEY_REACH_GOAL_DAY = "reach_goal_day";
	 /**
	  * Holds the profile; insertUserInfo and queryUserInfos only address the row whose id is 1.
	  */
	 private final String TABLE_VALUES_UserInfo = " (" +
	            KEY_ID  + " INTEGER PRIMARY KEY," +
	            KEY_USRNAME  + " TEXT," +
	            KEY_GENDER  + " TEXT," +
	            KEY_HEIGHT    + " INTEGER," +
	            KEY_WEIGHT  + " INTEGER," +
	            KEY_WALK_STRIDE + " INTEGER," +
	            KEY_RUN_STRIDE + " INTEGER," +
	            KEY_SIT_LONG_ALARM + " INTEGER," +
	            KEY_STEPS_TARGET + " INTEGER," +
		        KEY_NOTIFY_SWITCH + " INTEGER," +
		        KEY_CONTROL_POINT + " INTEGER," +
	            KEY_REACH_GOAL_DAY + " INTEGER" + ")";
	 
	 private final String KEY_TODAY_STEPS = "today_steps";
	 private final String KEY_TODAY_CALORIES = "today_calories";
	 private final String KEY_TODAY_DISTANCE = "today_distance";
	 private final String KEY_TODAY_WALKTIME= "today_walktimes";
	 private final String KEY_TODAY_RUNSTEPS = "today_runsteps";
	 private final String KEY_TODAY_RUNTIME= "today_runtimes";
	 private final String KEY_TODAY_BATVOLUME= "bat_volume";
	 private final String KEY_TODAY_RECORDCOUNT= "record_count";
	 private final String TABLE_VALUES_TodayData = " (" +
	            KEY_ID  + " INTEGER PRIMARY KEY," +
	            KEY_TODAY_STEPS + " INTEGER," +
	            KEY_TODAY_CALORIES  + " INTEGER," +
	            KEY_TODAY_DISTANCE + " INTEGER," +
	            KEY_TODAY_WALKTIME + " INTEGER," +
	            KEY_TODAY_RUNSTEPS  + " INTEGER," +   
	            KEY_TODAY_RUNTIME + " INTEGER," +
	            KEY_TODAY_BATVOLUME + " INTEGER," +
	            KEY_TODAY_RECORDCOUNT + " INTEGER" +")";
	 
	 
	 private final String KEY_TOTAL_STEPS = "total_steps";
	 private final String KEY_TOTAL_RUNSTEPS = "total_runsteps";
	 private final String KEY_TOTAL_CALORIES = "total_calories";
	 private final String KEY_TOTAL_DISTANCE = "total_distance";
	 private final String KEY_TOTAL_WALKTIME = "total_walktime";
	 private final String KEY_TOTAL_RUNTIME = "total_runtime";
	 private final String KEY_TOTAL_TAG = "total_tag";
	 /**
	  * One row per day, keyed by the long from MDateUtils.getDate. The schema does not make date
	  * unique, so the upserts below rely on finding an existing row before inserting.
	  */
	 private final String TABLE_VALUES_SprotsTotal = " (" +
	            KEY_ID + " INTEGER PRIMARY KEY," +
	            KEY_DATE+ " INTEGER," +
	            KEY_TOTAL_STEPS  + " INTEGER," +
	            KEY_TOTAL_RUNSTEPS + " INTEGER," +
	            KEY_TOTAL_CALORIES + " INTEGER," +
		        KEY_TOTAL_DISTANCE  + " INTEGER," +   
		        KEY_TOTAL_WALKTIME + " INTEGER," +
		        KEY_TOTAL_RUNTIME + " INTEGER," +
	            KEY_TOTAL_TAG + " INTEGER" + ")";
	    
	  private final String KEY_HOURS_RECORD = "hour_record"; 
	  private final String KEY_STARTTIME_HOUR = "start_hour";
	  private final String KEY_STARTTIME_MINUTE = "start_minute";
	  private final String KEY_ENDTIME_HOUR = "end_hour";
	  private final String KEY_ENDTIME_MINUTE = "end_minute";
	  private final String KEY_DETAIL_TAG = "detail_tag"; 
	  /**
	   * Used for all five detail tables in createTable. hour_record stores the struct's
	   * recordBytes as given, and detail_tag follows the same 0/1 rule as total_tag.
	   */
	  private final String TABLE_VALUES_Detail_Step = " (" +
			  			KEY_ID + " INTEGER PRIMARY KEY," +
	  					KEY_DATE + " INTEGER," +
	  					KEY_STARTTIME_HOUR + " INTEGER," +
	  					KEY_STARTTIME_MINUTE + " INTEGER," +
	  					KEY_ENDTIME_HOUR + " INTEGER," +
	  					KEY_ENDTIME_MINUTE + " INTEGER," +
	  					KEY_HOURS_RECORD  + " BLOB," +
	  					KEY_DETAIL_TAG + " INTEGER" +")"; 
	  
	
	  		
	/**
	 * Opens BH_SportsData.db at version 1 with the default cursor factory; the other two
	 * constructors let a caller choose the file name, factory, version and error handler.
	 */
	public BH_SqlHandler(Context context) {
		super(context, NAME_BONUSDATABASE, null, DATABASE_VERSION);
	}
	
	public BH_SqlHandler(Context context, String name, SQLiteDatabase.CursorFactory factory,int version) {
		super(context, name, factory, version);
	}
	
	public BH_SqlHandler(Context context, String name, SQLiteDatabase.CursorFactory factory,int version, DatabaseErrorHandler errorHandler) {
		super(context, name, factory, version, errorHandler);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		 createTable(db);
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    db.execSQL("DROP TABLE IF EXISTS notes");
	    // onCreate issues only CREATE TABLE if not exists, so tables already in the file keep
	    // their columns and rows; only tables that are missing get created.
	    onCreate(db);
	}

	/**
	 * Every statement uses if not exists, so calling this on a database that already has the
	 * tables changes nothing. The five detail tables get identical columns and differ only in
	 * name.
	 */
	public void createTable(SQLiteDatabase db){
        db.execSQL("CREATE TABLE if not exists " + TABLE_NAME_DEVICEINFO + TABLE_VALUES_DeviceInfo);
        db.execSQL("CREATE TABLE if not exists " + TABLE_NAME_USERINFO + TABLE_VALUES_UserInfo);
        db.execSQL("CREATE TABLE if not exists " + TABLE_NAME_SPORTS_BRIEF + TABLE_VALUES_TodayData);
        db.execSQL("CREATE TABLE if not exists " + TABLE_NAME_OLD_DATA + TABLE_VALUES_SprotsTotal);
        db.execSQL("CREATE TABLE if not exists " + TABLE_NAME_STEP + TABLE_VALUES_Detail_Step);
        db.execSQL("CREATE TABLE if not exists " + TABLE_NAME_CALORIE + TABLE_VALUES_Detail_Step);
        db.execSQL("CREATE TABLE if not exists " + TABLE_NAME_DISTANCE + TABLE_VALUES_Detail_Step);
        db.execSQL("CREATE TABLE if not exists " + TABLE_NAME_SLEEP + TABLE_VALUES_Detail_Step);
        db.execSQL("CREATE TABLE if not exists " + TABLE_NAME_USERDATA + TABLE_VALUES_Detail_Step);
	}

	/**
	 * Upserts by device name: rows whose name matches are updated in place, otherwise a new row is
	 * inserted. Any exception, including one from getWritableDatabase, is caught and printed, so
	 * the caller never sees a failure.
	 */
	public synchronized void insertDeviceInfo(BH_Structs.BH_DeviceInfo device_info){
		try {
			// The name is bound as a LIKE pattern, so % or _ inside it act as wildcards and ASCII
			// letters match regardless of case; every row that matches is updated.
			String selection = KEY_DEVICENAME + " like ?";
			String[] selectionArgs = {String.valueOf(device_info.deviceName)};
			ContentValues cv = new ContentValues();
			cv.put(KEY_DEVICENAME, device_info.deviceName);
			cv.put(KEY_VERSION, device_info.version);
			cv.put(KEY_MACADDR, device_info.macaddress);
			SQLiteDatabase db = this.getWritableDatabase(); 
			Cursor cur = null;
			try {
				// setTransactionSuccessful is reached only after the update or insert returns, so
				// an exception thrown before it lets endTransaction roll the work back.
				db.beginTransaction();
				cur = db.query(TABLE_NAME_DEVICEINFO,
						null, selection, selectionArgs, null, null, null);
				if (cur != null && cur.moveToFirst()) {
					db.update(TABLE_NAME_DEVICEINFO, cv, selection, selectionArgs);
					db.setTransactionSuccessful();
				} else {
					long id = db.insert(TABLE_NAME_DEVICEINFO, null, cv);
					Log.i(TAG,"insert success id = " + id);
					db.setTransactionSuccessful(); 
				}
			} finally {
				if (cur != null) cur.close();
				db.endTransaction(); 
				db.close();
			}
		} catch (Exception e) { 
			e.printStackTrace();
		}
    }

	/**
	 * Keeps one profile row with id 1, updating it when present and inserting otherwise. The
	 * insert leaves id to SQLite, which gives 1 only when the table is empty, so a table that
	 * holds rows but none with id 1 gets one more row on every call. Exceptions are not caught
	 * here and reach the caller.
	 */
	public synchronized void insertUserInfo(BH_Structs.BH_UserInfos user_info){
		// LIKE against '1' with no wildcards compares the id's text to "1", so only id 1
		// qualifies; ids such as 10 or 11 do not.
		String selection = KEY_ID + " like '" + 1+"'";
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cur = null;
		try {
			db.beginTransaction();
			ContentValues cv = new ContentValues();
			cv.put(KEY_USRNAME, user_info.usrname);
			cv.put(KEY_GENDER,  user_info.gender);
			cv.put(KEY_HEIGHT, user_info.height);
			cv.put(KEY_WEIGHT, user_info.weight);
			cv.put(KEY_WALK_STRIDE, user_info.walk_stride);
			cv.put(KEY_RUN_STRIDE, user_info.run_stride);
			cv.put(KEY_SIT_LONG_ALARM, user_info.sit_long_alarm);
			cv.put(KEY_STEPS_TARGET, user_info.steps_target);
			cv.put(KEY_NOTIFY_SWITCH, user_info.notifyswitch);
			cv.put(KEY_CONTROL_POINT, user_info.controlPoint);
			cv.put(KEY_REACH_GOAL_DAY, user_info.reachgoalday);
			cur = db.query(TABLE_NAME_USERINFO, null, selection, null, null,null, null);
			if(cur != null && cur.moveToFirst()){
				// update returns the number of rows changed, which is what the log prints after
				// "update usrinfo name is".
				int id = db.update(TABLE_NAME_USERINFO, cv, selection, null);
				Log.i(TAG, "update usrinfo name is " + id+";;"+user_info.usrname+user_info.gender+user_info.height);
				cur.close();
				// Re-reads the row only to log the stored name; moveToFirst is not checked because
				// the row was just found within the same transaction.
				cur = db.query(TABLE_NAME_USERINFO, null, selection, null, null,null, null);
				cur.moveToFirst();
				Log.i(TAG, "--->name is " + cur.getString(cur.getColumnIndex(KEY_USRNAME)));
			}else{
				long id = db.insert(TABLE_NAME_USERINFO,null,cv);
				Log.i(TAG,"insert success id = " + id);
			}
		}finally{
			if (cur != null) cur.close();
			// Because setTransactionSuccessful sits in finally, any steps completed before an
			// exception are committed before that exception reaches the caller.
			db.setTransactionSuccessful(); 
			db.endTransaction(); 
			db.close();
		}
			
	}

	/**
	 * Writes today's summary into the same per-day table that insertSportsTotal and
	 * querySportTotals use, always with total_tag 0. It does not look at the existing tag, so a
	 * row for that date already tagged 1 is overwritten and set back to 0.
	 */
	public synchronized void insertSportsBrief(BH_Structs.BH_SportBrief todaydata){
		// The same year, month and day must be passed to querySportTotals to find this row again,
		// since both sides key on this getDate value.
		long date = MDateUtils.getDate(todaydata.year, todaydata.month, todaydata.day);
		String selection = KEY_DATE + " like '" + date +"'";
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cur = null;
		try {
			ContentValues cv = new ContentValues();
			cv.put(KEY_DATE, date);
			cv.put(KEY_TOTAL_STEPS, todaydata.todaysteps);
			cv.put(KEY_TOTAL_RUNSTEPS, todaydata.todayrunsteps);
			cv.put(KEY_TOTAL_CALORIES, todaydata.todaycalories);
			cv.put(KEY_TOTAL_DISTANCE, todaydata.todaydistance);
			cv.put(KEY_TOTAL_WALKTIME, todaydata.todaywalktimes);
			cv.put(KEY_TOTAL_RUNTIME, todaydata.todayruntimes);
			cv.put(KEY_TOTAL_TAG, 0);
			db.beginTransaction();
			cur = db.query(TABLE_NAME_OLD_DATA, null, selection, null, null,null, null);
			if (cur != null && cur.moveToFirst()) {
				db.update(TABLE_NAME_OLD_DATA, cv, selection, null);
			} else {
				long id = db.insert(TABLE_NAME_OLD_DATA, null, cv);
				Log.i(TAG,"insert success id = " + id);
			}
		}finally{
			if (cur != null) cur.close();
			db.setTransactionSuccessful();  
			db.endTransaction();  
			db.close();
		}
	}

	/**
	 * Writes a day's totals with total_tag 1, or 0 for today's (istoday), which a later read
	 * replaces. A row for that date that already has tag 1 is left untouched, and a row with tag 0
	 * is replaced.
	 */
	public synchronized void insertSportsTotal(BH_Structs.BH_SportTotals totals,boolean istoday){
		long date = MDateUtils.getDate(totals.year, totals.month, totals.day);
		// Only date and total_tag are fetched, because the tag alone decides between keeping,
		// updating and inserting.
		String[] columns = {KEY_DATE,KEY_TOTAL_TAG};
		String selection = KEY_DATE + " like '" + date +"'";
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cur = null;
		try {
			ContentValues cv = new ContentValues();
			cv.put(KEY_DATE, date);
			cv.put(KEY_TOTAL_STEPS,  totals.totalsteps);
			cv.put(KEY_TOTAL_RUNSTEPS, totals.totalrunsteps);
			cv.put(KEY_TOTAL_CALORIES, totals.totalcalories);
			cv.put(KEY_TOTAL_DISTANCE, totals.totaldistance);
			cv.put(KEY_TOTAL_WALKTIME, totals.totalwalktimes);
			cv.put(KEY_TOTAL_RUNTIME, totals.totalruntimes);
			// Example: a call with istoday true inserts a row tagged 0. A later call for the same
			// date with istoday false finds tag 0, replaces the totals and sets the tag to 1. Any
			// call after that returns without writing.
			cv.put(KEY_TOTAL_TAG, istoday ? 0 : 1);
			db.beginTransaction();
			cur = db.query(TABLE_NAME_OLD_DATA, columns, selection, null, null,null, null);
			if (cur != null && cur.moveToFirst()) {
				int flag = cur.getInt(cur.getColumnIndex(KEY_TOTAL_TAG));
				// A row already tagged as a full-day total is kept as is
				if(flag == 1){
					// Returning here still runs the finally block, so the cursor is closed, the
					// transaction is committed and the database is closed.
					return; 
				}else{
				db.update(TABLE_NAME_OLD_DATA, cv, selection, null); 
				}
			} else {
				long id = db.insert(TABLE_NAME_OLD_DATA, null, cv);
				Log.i(TAG,"insert success id = " + id);	
			}
		}finally{
			if (cur != null) cur.close();
			db.setTransactionSuccessful();  
			db.endTransaction();  
			db.close();
		}
	}	
	// Maps a sport id to its detail table; null for unknown ids
	private String getDetailTableName(int sport_id){
		// Both insertSportsDetail and querySportsDetail check for null and return before opening
		// the database.
		return sport_id == BH_Commands.BH_DETAIL_SPORTS_ID_STEP ? TABLE_NAME_STEP :
			sport_id == BH_Commands.BH_DETAIL_SPORTS_ID_CALORIE ? TABLE_NAME_CALORIE :
			sport_id == BH_Commands.BH_DETAIL_SPORTS_ID_DISTANCE ? TABLE_NAME_DISTANCE :
			sport_id == BH_Commands.BH_DETAIL_SPORTS_ID_SLEEP ? TABLE_NAME_SLEEP :
			sport_id == BH_Commands.BH_DETAIL_SPORTS_ID_USERDATA ? TABLE_NAME_USERDATA : null;
		
	}	

	
	/**
	 * Stores one day's detail record in the sport's table. A matching row tagged 0 is overwritten
	 * with the new values and tag, a row tagged 1 is left as is, and a missing row is inserted.
	 * Exceptions are caught and printed rather than thrown.
	 */
	public synchronized void insertSportsDetail(int sport_id,BH_Structs.BH_SportDetails sportsDetail,boolean istoday){
		String tablename = getDetailTableName(sport_id);
		if (tablename == null)
		{
			Log.w(TAG, "insertSportsDetail: table is null");
			return;
		}
		long date = MDateUtils.getDate(sportsDetail.year,sportsDetail.month, sportsDetail.day);
		String[] columns = {KEY_DETAIL_TAG};
		String selection = KEY_DATE + " like '" + date +"'";
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cur = null;
		try{
			db.beginTransaction();
			ContentValues cv = new ContentValues();
			// Recomputes the same value as date above, from the same year, month and day, so the
			// stored key matches the selection.
			cv.put(KEY_DATE, MDateUtils.getDate(sportsDetail.year, sportsDetail.month, sportsDetail.day));
			cv.put(KEY_STARTTIME_HOUR, sportsDetail.starthour);
			cv.put(KEY_STARTTIME_MINUTE,sportsDetail.startminute);
			cv.put(KEY_ENDTIME_HOUR, sportsDetail.endhour);
			cv.put(KEY_ENDTIME_MINUTE,sportsDetail.endminute);
			// The bytes are stored as the hour_record blob unchanged; querySportsDetail hands them
			// back through recordBytes.
			cv.put(KEY_HOURS_RECORD, sportsDetail.recordBytes);
			Log.w(TAG, "insertSportsDetail#isToday = " + istoday);
			if(istoday){
				cv.put(KEY_DETAIL_TAG, 0);
			}else{
				cv.put(KEY_DETAIL_TAG, 1);
			}
			cur = db.query(tablename, columns, selection, null, null,null, null);
			if (cur != null && cur.moveToFirst()) {
				// Only the first matching row's tag is read, but the update below rewrites every
				// row whose date matches.
				int tag = cur.getInt(cur.getColumnIndex(KEY_DETAIL_TAG));
				// Only rows still tagged as today's data (0) are overwritten
				if(tag == 0){ 
					Log.w(TAG, "insertSportsDetail()#tag = 0,trying to update");
					db.update(tablename, cv, selection, null);
				}
			} else {
				long id = db.insert(tablename, null, cv);
				Log.i(TAG,"insert success id = " + id);
			}
		}catch(Exception  e){
			e.printStackTrace();
		}finally{ 
			if (cur != null) cur.close();
			// This runs in finally after the catch, so work done before a caught exception is
			// committed rather than rolled back.
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
		}
		
	}

	
	/**
	 * Returns the profile stored under id 1, or null when there is no such row. Exceptions from
	 * the query propagate to the caller after the finally block has run.
	 */
	public synchronized BH_Structs.BH_UserInfos queryUserInfos(){
		BH_Structs.BH_UserInfos user_infos=null;
		Log.d(TAG, "queryUserInfos()");
		String selection = KEY_ID + " like '" + 1+"'";
		
		// A writable connection and a transaction are used even for this read.
		SQLiteDatabase db = this.getWritableDatabase(); 
		Cursor cursor = null;
		try {
			db.beginTransaction();
			cursor = db.query(TABLE_NAME_USERINFO, null, selection, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				user_infos = new BH_Structs.BH_UserInfos();
				user_infos.usrname = cursor.getString(cursor.getColumnIndex(KEY_USRNAME));
				user_infos.gender = cursor.getString(cursor.getColumnIndex(KEY_GENDER));
				user_infos.height = cursor.getInt(cursor.getColumnIndex(KEY_HEIGHT));
				// notifyswitch and controlPoint keep only the low 8 bits of what is stored.
				user_infos.weight = cursor.getInt(cursor.getColumnIndex(KEY_WEIGHT));
				user_infos.walk_stride = cursor.getInt(cursor.getColumnIndex(KEY_WALK_STRIDE));
				user_infos.run_stride = cursor.getInt(cursor.getColumnIndex(KEY_RUN_STRIDE));
				user_infos.sit_long_alarm = cursor.getInt(cursor.getColumnIndex(KEY_SIT_LONG_ALARM));
				user_infos.steps_target = cursor.getInt(cursor.getColumnIndex(KEY_STEPS_TARGET));
				// The casts keep only the low 8 bits of the stored int; for example, 300 is
				// returned as 44.
				user_infos.notifyswitch = (byte) cursor.getInt(cursor.getColumnIndex(KEY_NOTIFY_SWITCH));
				user_infos.controlPoint = (byte) cursor.getInt(cursor.getColumnIndex(KEY_CONTROL_POINT));
				user_infos.reachgoalday = cursor.getInt(cursor.getColumnIndex(KEY_REACH_GOAL_DAY));
			}
		} finally {
			if (cursor != null) cursor.close();
			db.setTransactionSuccessful(); 
			db.endTransaction(); 
			db.close();
		}
		return user_infos;
	}
	
	/**
	 * Returns the totals row for that day, or null when none exists or an exception occurs before
	 * the struct is created. year, month and day in the result come from the arguments, not from
	 * the stored row. total_tag is not read, so callers cannot tell a row tagged 0 from one tagged
	 * 1.
	 */
	public synchronized BH_Structs.BH_SportTotals querySportTotals(int year ,int month ,int day){
		long date = MDateUtils.getDate(year, month, day);
		Log.i("BH_SqlHandler", "querySportTotals");
		String selection = KEY_DATE + " like '" + date +"'";
    	BH_Structs.BH_SportTotals sports_total = null;
    	SQLiteDatabase db = this.getWritableDatabase();  
    	Cursor cur = null;
        try {
            db.beginTransaction();  
            cur = db.query(TABLE_NAME_OLD_DATA, null, selection, null, null, null, null);
           if(cur != null && cur.moveToFirst()){
        	   sports_total = new BH_Structs.BH_SportTotals();
        	   sports_total.year = year;
        	   sports_total.month = month;
        	   sports_total.day = day;
        	   sports_total.totalsteps = cur.getInt(cur.getColumnIndex(KEY_TOTAL_STEPS));
               sports_total.totalcalories = cur.getInt(cur.getColumnIndex(KEY_TOTAL_CALORIES));
               sports_total.totaldistance = cur.getInt(cur.getColumnIndex(KEY_TOTAL_DISTANCE));
               sports_total.totalrunsteps = cur.getInt(cur.getColumnIndex(KEY_TOTAL_RUNSTEPS));
               sports_total.totalwalktimes = cur.getInt(cur.getColumnIndex(KEY_TOTAL_WALKTIME));
               sports_total.totalruntimes = cur.getInt(cur.getColumnIndex(KEY_TOTAL_RUNTIME));
        	   Log.i("BH_SqlHandler", "query success querySportTotals date = " + MDateUtils.getDateStr(year, month, day));
           }else  
           {  
        	   Log.i("BH_SqlHandler", "query no record date = " + date); 
           } 

           // Reached only when the query and reads succeed. Otherwise the exception is printed,
           // endTransaction rolls back, and sports_total can come back partly filled if the
           // failure happened after it was created.
           db.setTransactionSuccessful();
        } catch (Exception e) {
        	e.printStackTrace();
		} finally { 
			if (cur != null) cur.close();
			db.endTransaction(); 
			db.close();
		}
        return sports_total;
		
    }	
    

    
    /**
     * Reads the detail row for one sport and day. It returns null for an unknown sport id, for a
     * day with no row, or when an exception occurs before the struct is created. Exceptions are
     * swallowed without logging.
     */
    public synchronized BH_Structs.BH_SportDetails querySportsDetail(int sport_id,int year,int month,int day){
    	long date = MDateUtils.getDate(year, month, day);
    	BH_Structs.BH_SportDetails sport_hours = null;
    	String tablename = getDetailTableName(sport_id);
    	if (tablename == null)
		{
			Log.w(TAG, "insertSportsDetail: table is null");
			return sport_hours;
		}
 
    	String selection = KEY_DATE + " like '" + date +"'";
    	SQLiteDatabase db = this.getWritableDatabase(); 
    	Cursor cur = null;
        try {
            db.beginTransaction();  
            cur = db.query(tablename, null, selection, null, null, null, null);
            if(cur != null && cur.moveToFirst()){
            	sport_hours = new BH_Structs.BH_SportDetails();
            	sport_hours.year = year;
            	sport_hours.month = month;
            	sport_hours.day = day;
            	sport_hours.recordBytes = cur.getBlob(cur.getColumnIndex(KEY_HOURS_RECORD));
            	// Runs once recordBytes holds the blob read from hour_record, before the start and
            	// end times are filled in.
            	sport_hours.setRecordsInt();
            	sport_hours.starthour = cur.getInt(cur.getColumnIndex(KEY_STARTTIME_HOUR));
            	sport_hours.startminute = cur.getInt(cur.getColumnIndex(KEY_STARTTIME_MINUTE));
            	sport_hours.endhour = cur.getInt(cur.getColumnIndex(KEY_ENDTIME_HOUR));
            	sport_hours.endminute = cur.getInt(cur.getColumnIndex(KEY_ENDTIME_MINUTE));
            	Log.i(TAG, "query success querySportsDetail " + tablename + " date = " + MDateUtils.getDateStr(year, month, day));
            }else  
            {  
            	Log.i(TAG, "query fail!! querySportsDetail " + tablename + " date = " + MDateUtils.getDateStr(year, month, day));
            } 
            // Committing a read-only transaction changes nothing; if an exception skips this line,
            // endTransaction simply ends it.
            db.setTransactionSuccessful();
         } catch (Exception e) {
		}finally { 
			if (cur != null) cur.close();
			db.endTransaction(); 
			db.close();
		}
        return sport_hours;
    }

}
