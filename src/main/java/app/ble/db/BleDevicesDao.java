/*
 * Stores Bluetooth device records in a local SQLite table through DeviceDbHelper, with rows looked
 * up by MAC string. Each method opens a database from the helper, runs one query or write, and
 * closes it again, so no connection stays open between calls. saveDevice chooses between update
 * and insert by first counting the rows that have the same MAC.
 */
package app.ble.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import bluetooth.protocol.BleDevice;

import util.Logger;

import java.util.ArrayList;

/**
 * BleDevice数据库操作类
 */
public class BleDevicesDao {

  /**
   * Reassigned at the start of each method and closed before it returns, so it does not hold a
   * connection from one call to the next.
   */
  private SQLiteDatabase database;
  private DeviceDbHelper dbHelper;

  public BleDevicesDao(Context context) {
    dbHelper = new DeviceDbHelper(context);

  }

  /**
   * Removes every row whose MAC matches; a MAC with no row deletes nothing.
   */
  public void deleteDevice(String mac) {
    database = dbHelper.getWritableDatabase();
    database.delete(DeviceDbHelper.TABLE_NAME, DeviceDbHelper.COLUMN_MAC + "=?", new String[]{mac});
    database.close();
  }

  /**
   * Reads all columns of every row into new BleDevice objects in cursor order; an empty table
   * yields an empty list, not null.
   */
  public ArrayList<BleDevice> getAllDevices() {
    database = dbHelper.getWritableDatabase();
    ArrayList<BleDevice> bleDevices = new ArrayList<>();
    Cursor cursor = database.query(DeviceDbHelper.TABLE_NAME,
        null, null, null, null, null, null);
    BleDevice device;
    while (cursor.moveToNext()) {
      device = new BleDevice();
      device.setMac(cursor.getString(cursor.getColumnIndexOrThrow(DeviceDbHelper.COLUMN_MAC)));
      device.setType(cursor.getInt(cursor.getColumnIndexOrThrow(DeviceDbHelper.COLUMN_TYPE)));
      device.setName(cursor.getString(cursor.getColumnIndexOrThrow(DeviceDbHelper.COLUMN_NAME)));
      device.setPassword(cursor.getString(cursor.getColumnIndexOrThrow(DeviceDbHelper.COLUMN_PASSWORD)));
      device.setError(cursor.getInt(cursor.getColumnIndexOrThrow(DeviceDbHelper.COLUMN_ERROR)));
      bleDevices.add(device);
    }
    cursor.close();
    database.close();
    return bleDevices;
  }

  /**
   * Returns null when no row matches or the query throws; if several rows share the MAC, the loop
   * leaves the last row's password.
   */
  public String getPassword(String mac) {
    database = dbHelper.getReadableDatabase();
    String password = null;

    try {
      Cursor cursor = database.query(DeviceDbHelper.TABLE_NAME,
          null, DeviceDbHelper.COLUMN_MAC + "=?", new String[]{"" + mac}, null, null,
          null);
      while (cursor.moveToNext()) {
        password = cursor.getString(cursor.getColumnIndexOrThrow(DeviceDbHelper.COLUMN_PASSWORD));
      }
      cursor.close();
    }catch (Exception e){
      e.printStackTrace();
    }finally {
      database.close();
    }
    return password;
  }

  public void saveDevice(BleDevice device) {
    Logger.d("BleDevicesDao", "BleDevicesDao:" + device.toString());
    database = dbHelper.getReadableDatabase();
    // Looks up and writes the row by getMac().
    Cursor cursor = database.query(DeviceDbHelper.TABLE_NAME,
        null, DeviceDbHelper.COLUMN_MAC + "=?", new String[]{device.getMac()}, null, null, null);
    boolean exist = false;
    if (cursor != null) {
      exist = cursor.getCount() > 0;
      cursor.close();
      database.close();
    }
    long id;
    database = dbHelper.getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put(DeviceDbHelper.COLUMN_MAC, device.getMac());
    values.put(DeviceDbHelper.COLUMN_NAME, device.getName());
    values.put(DeviceDbHelper.COLUMN_PASSWORD, device.getPassword());
    values.put(DeviceDbHelper.COLUMN_ERROR, device.getError());
    values.put(DeviceDbHelper.COLUMN_TYPE, device.getType());
    // update returns the number of rows changed, so the logged id is a count; insert returns the
    // new row id, or -1 when the insert fails.
    if (exist) {
      id = database.update(DeviceDbHelper.TABLE_NAME, values, DeviceDbHelper.COLUMN_MAC + "=?", new String[]{device.getMac()});
      Logger.d("BleDevicesDao", "更新:" + id);
    } else {
      id = database.insert(DeviceDbHelper.TABLE_NAME, null, values);
      Logger.d("BleDevicesDao", "插入:" + id);
    }
    database.close();
  }
}
