/*
 * Defines the device table's name and columns and creates or upgrades that table in the database
 * file at schema version 2.
 */
package app.ble.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库 Helper 类
 */
public class DeviceDbHelper extends SQLiteOpenHelper {


  public static String COLUMN_ID = "bleDeviceId";
  public static String TABLE_NAME = "bleDevices";
  public static String COLUMN_MAC = "mac";
  public static String COLUMN_NAME = "name";
  public static String COLUMN_PASSWORD = "password";
  public static String COLUMN_ERROR = "error";
  public static String COLUMN_TYPE = "type";

  public DeviceDbHelper(Context context) {
    // A fresh database runs onCreate, which already includes the type column; an existing file at
    // version 1 goes through onUpgrade instead.
    super(context, "weather.db", null, 2);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
        "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
        COLUMN_MAC + " TEXT," +
        COLUMN_NAME + " TEXT," +
        COLUMN_PASSWORD + " TEXT," +
        COLUMN_ERROR + " INTEGER, "+
        COLUMN_TYPE + " INTEGER)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    if (newVersion > oldVersion) {
      System.out.println("onUpgrade");
      // Adds the type column that version 1 tables lacked; rows already present get null in it.
      db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_TYPE + " INTEGER");
    }
  }
}
