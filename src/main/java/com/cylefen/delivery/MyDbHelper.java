/*
 * SQLite helper for a single local table of customer delivery jobs, with one method for each
 * insert, query, update or delete that the screens call. Each method opens the database, runs one
 * statement and closes it, and reports failure as -1 or null instead of throwing. Rows are matched
 * by the name column rather than the id. The two queries split rows on the status column against
 * the code '456' and on the job-status column, so callers move a job between lists by updating
 * those two columns.
 */
package com.cylefen.delivery;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class MyDbHelper extends SQLiteOpenHelper {

    /**
     * Raising this version runs onUpgrade, which drops the table along with every stored job.
     */
    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "customer.sqlite";
    public static final String TABLE_NAME = "customers";
    public static final String COL_ID = "_id";
    public static final String COL_NAME = "_name";
    public static final String COL_PHONE = "_phone";
    public static final String COL_LOCATION = "_lat_lon";
    public static final String COL_STATUS = "_status";
    public static final String COL_DETAIL = "_detail";
    public static final String COL_SIGNATURE = "_signature";
    public static final String COL_DATETIME = "_date_time";
    public static final String COL_STATUS_JOB = "_status_job";
    public static final String COL_IMAGE = "_image";
    public static final String COL_PATH_IMAGE = "_path_image";
    public static final String COL_PATH_SIGNATURE = "_path_signature";
    public static final String COL_LATNOW = "_lat_now";
    public static final String COL_LONNOW = "_lon_now";
    public static final String COL_EMAIL = "_email";

    /**
     * constructor: default constructor
     * @param context
     */
    public MyDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column order here fixes the cursor indexes that the select methods use: 0 is the id,
        // 1 the name, and so on through 14, the email. A newly inserted row starts with job status
        // '0'.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_NAME + " TEXT, " + COL_PHONE + " TEXT, " + COL_LOCATION + " TEXT, " + COL_STATUS + " TEXT, "
                + COL_DETAIL + " TEXT, " + COL_SIGNATURE + " TEXT, " + COL_DATETIME + " TEXT, "
                + COL_STATUS_JOB + " TEXT DEFAULT '0', " + COL_IMAGE + " TEXT, " + COL_PATH_IMAGE + " TEXT, "
                + COL_PATH_SIGNATURE + " TEXT, " + COL_LATNOW + " TEXT, " + COL_LONNOW + " TEXT, " + COL_EMAIL + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades discard all data rather than migrating it.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    //Insert Data
    public long InsertData(String strName,String strPhone,String strLocation,String strStatus,
                    String strDetail,String strSignature,String strDateTime,String strEmail){
        long Result;
        try{
            // On first use, getWritableDatabase creates the database file and runs onCreate.
            SQLiteDatabase Database = this.getWritableDatabase();
            ContentValues Val = new ContentValues();
            Val.put(COL_NAME, strName);
            Val.put(COL_PHONE, strPhone);
            Val.put(COL_LOCATION, strLocation);
            Val.put(COL_STATUS, strStatus);
            Val.put(COL_DETAIL, strDetail);
            Val.put(COL_SIGNATURE, strSignature);
            Val.put(COL_DATETIME, strDateTime);
            Val.put(COL_EMAIL, strEmail);
            // Returns the new row id, or -1 when the insert fails. The job-status column is left
            // out so it takes its default '0', and the image and position columns stay null.
            Result = Database.insert(TABLE_NAME,null, Val);
            Database.close();
        }
        catch (Exception ErrorValue){
            Result = -1;
        }
        return Result;
    }


    //Select Data
    public ArrayList<HashMap<String, String>> SelectCustomerIn() {
        ArrayList<HashMap<String, String>> Result;
        try{
            Result = new ArrayList<HashMap<String, String>>();
            SQLiteDatabase Database = this.getReadableDatabase();

            // Selects every row except those whose status is '456', newest first. The date-time
            // column is TEXT, so rows are ordered by string comparison, which matches time order
            // only if the stored format sorts that way.
            String strSQL = "SELECT DISTINCT * FROM "+TABLE_NAME+" WHERE "+COL_STATUS+"!='456' ORDER BY "+COL_DATETIME+" DESC";

            Cursor Item = Database.rawQuery(strSQL, null);
            if(Item != null) {
                // Columns are read by position, skipping index 0, the id. The map keys are the
                // column-name constants, so callers look values up with those same constants.
                if (Item.moveToFirst()) {
                    do {
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put(COL_NAME, Item.getString(1));
                        map.put(COL_PHONE, Item.getString(2));
                        map.put(COL_LOCATION, Item.getString(3));
                        map.put(COL_STATUS, Item.getString(4));
                        map.put(COL_DETAIL, Item.getString(5));
                        map.put(COL_SIGNATURE, Item.getString(6));
                        map.put(COL_DATETIME, Item.getString(7));
                        map.put(COL_STATUS_JOB, Item.getString(8));
                        map.put(COL_IMAGE, Item.getString(9));
                        map.put(COL_PATH_IMAGE, Item.getString(10));
                        map.put(COL_PATH_SIGNATURE, Item.getString(11));
                        map.put(COL_LATNOW, Item.getString(12));
                        map.put(COL_LONNOW, Item.getString(13));
                        map.put(COL_EMAIL, Item.getString(14));
                        Result.add(map);
                    } while (Item.moveToNext());
                }
            }
            Item.close();
            Database.close();
        }
        catch (Exception ErrorValue){
            // Any failure yields null, while a query that matches no rows yields an empty list, so
            // callers must tell the two apart.
            Result = null;
        }
        return Result;
    }
    //Select Data

    public ArrayList<HashMap<String, String>> SelectCustomerOut() {
        ArrayList<HashMap<String, String>> Result;
        try{
            Result = new ArrayList<HashMap<String, String>>();
            SQLiteDatabase Database = this.getReadableDatabase();

            // The counterpart of SelectCustomerIn: rows whose status is '456', but only those with
            // job status 1, 2 or 3. A '456' row still at job status 0 appears in neither list.
            String strSQL = "SELECT DISTINCT * FROM "+TABLE_NAME+" WHERE "+COL_STATUS+"='456' AND ("+COL_STATUS_JOB+"='1' OR "+COL_STATUS_JOB+"='2' OR "+COL_STATUS_JOB+"='3') ORDER BY "+COL_DATETIME+" DESC";

            Cursor Item = Database.rawQuery(strSQL, null);
            if(Item != null) {
                if (Item.moveToFirst()) {
                    do {
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put(COL_NAME, Item.getString(1));
                        map.put(COL_PHONE, Item.getString(2));
                        map.put(COL_LOCATION, Item.getString(3));
                        map.put(COL_STATUS, Item.getString(4));
                        map.put(COL_DETAIL, Item.getString(5));
                        map.put(COL_SIGNATURE, Item.getString(6));
                        map.put(COL_DATETIME, Item.getString(7));
                        map.put(COL_STATUS_JOB, Item.getString(8));
                        map.put(COL_IMAGE, Item.getString(9));
                        map.put(COL_PATH_IMAGE, Item.getString(10));
                        map.put(COL_PATH_SIGNATURE, Item.getString(11));
                        map.put(COL_LATNOW, Item.getString(12));
                        map.put(COL_LONNOW, Item.getString(13));
                        map.put(COL_EMAIL, Item.getString(14));
                        Result.add(map);
                    } while (Item.moveToNext());
                }
            }
            Item.close();
            Database.close();
        }
        catch (Exception ErrorValue){
            Result = null;
        }
        return Result;
    }

    //Update data
    public long UpdateJob(String strName,String strStatusJob,String strAnalog,String strLat,String strLon,
                   String strDateTime){
        long Result;
        try{
            SQLiteDatabase Database = this.getWritableDatabase();
            ContentValues Val = new ContentValues();
            Val.put(COL_STATUS_JOB, strStatusJob);
            Val.put(COL_STATUS, strAnalog);
            Val.put(COL_LATNOW, strLat);
            Val.put(COL_LONNOW, strLon);
            Val.put(COL_DATETIME, strDateTime);
            // Every row with this name is updated, so rows sharing a name change together. The
            // result is the number of rows changed, 0 when the name is unknown, or -1 on error.
            Result = Database.update(TABLE_NAME, Val, COL_NAME+"= ?",new String[] { String.valueOf(strName) });
            Database.close();
        }
        catch(Exception ErrorValue){
            Result = -1;
        }
        return Result;
    }

    /**
     * Like UpdateJob, but it records completion data (signature, detail, image and the two file
     * paths) and leaves the current-position columns untouched.
     */
    public long UpdateJobOut(String strName,String strStatusJob,String strAnalog,String strDateTime,
                      String strSig,String strDetail,String strImg,String strPathImg,
                      String strPathSig){
        long Result;
        try{
            SQLiteDatabase Database = this.getWritableDatabase();
            ContentValues Val = new ContentValues();
            Val.put(COL_STATUS_JOB, strStatusJob);
            Val.put(COL_STATUS, strAnalog);
            Val.put(COL_DATETIME, strDateTime);
            Val.put(COL_SIGNATURE, strSig);
            Val.put(COL_DETAIL, strDetail);
            Val.put(COL_IMAGE, strImg);
            Val.put(COL_PATH_IMAGE, strPathImg);
            Val.put(COL_PATH_SIGNATURE, strPathSig);
            Result = Database.update(TABLE_NAME, Val, COL_NAME+"= ?",new String[] { String.valueOf(strName) });
            Database.close();
        }
        catch(Exception ErrorValue) {
            Result = -1;
        }
        return Result;
    }

    //Delete Data
    public long DeleteData(String strName){
        long  Result;
        try{
            SQLiteDatabase Database = this.getWritableDatabase();
            // Deletes every row with this name and returns the number removed, or -1 on error.
            Result = Database.delete(TABLE_NAME,COL_NAME+"= ?", new String[] { String.valueOf(strName) });
            Database.close();
        }
        catch(Exception ErrorValue){
            Result = -1;
        }
        return Result;
    }


    //Delete finished jobs
    public long DeleteList(){
        long  Result;
        try{
            SQLiteDatabase Database = this.getWritableDatabase();
            String deleteSQL = "DELETE FROM "+TABLE_NAME+" WHERE "+COL_STATUS_JOB+"='2'";
            Database.execSQL(deleteSQL);
            Database.close();
            // execSQL gives no row count, so the method returns 1 even when no rows matched; only
            // an exception gives -1.
            Result = 1;
        }
        catch(Exception ErrorValue){
            Result = -1;
        }
        return Result;
    }

}
