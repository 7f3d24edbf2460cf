/*
 * Stores timestamped coordinate strings in a two-column SQLite table and reads them back. add
 * writes one row through the shared Global.Helper database. getUserTracking selects both columns
 * with the prefix from getSelectColumns and maps each row, in cursor order, to a new object.
 */
package co.fendezo.pocketsurvey.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import co.fendezo.pocketsurvey.misc.Global;

import java.util.ArrayList;

public class TblUserTracking {
    public String strCoordinates;
    public String dtDateTime;

    public static String strTableName = "TblUserTracking";
    /**
     * Columns are declared as strCoordinates then dtDateTime, matching cursor indexes 0 and 1 in
     * getUserTracking.
     */
    public static String strCreateTable = "create table" + " " + strTableName + " " + "(" +
            TblUserTrackingCols.strCoordinates.toString() + " " + "TEXT," +
            TblUserTrackingCols.dtDateTime.toString() + " " + "TEXT" + ")";

    public void add(TblUserTracking item) {
        SQLiteDatabase db = Global.Helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(TblUserTrackingCols.strCoordinates.toString(), item.strCoordinates);
        // The timestamp comes from Global.getDateTime() at insert time; item.dtDateTime is not
        // used here.
        values.put(TblUserTrackingCols.dtDateTime.toString(), Global.getDateTime());
        db.insert(TblUserTracking.strTableName, null, values);
        db.close();
    }

    public void delete(TblUserTracking item) {
        SQLiteDatabase db = Global.Helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(TblUserTrackingCols.strCoordinates.toString(), item.strCoordinates);
        values.put(TblUserTrackingCols.dtDateTime.toString(), item.dtDateTime);
        db.close();
    }

    public ArrayList<TblUserTracking> getUserTracking() {
        ArrayList<TblUserTracking> contactList = new ArrayList<TblUserTracking>();
        String selectQuery = getSelectColumns()
                + TblUserTracking.strTableName;
        SQLiteDatabase db = Global.Helper.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        TblUserTracking vc;

        // An empty table leaves moveToFirst false and returns an empty list.
        if (cursor.moveToFirst()) {
            do {
                vc = new TblUserTracking();
                vc.strCoordinates = cursor.getString(0);
                vc.dtDateTime = cursor.getString(1);
                contactList.add(vc);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return contactList;
    }

    public String getSelectColumns() {
        // The trailing " FROM " lets the caller append the table name to form the full query.
        String getcolumns = "SELECT " + " " + TblUserTrackingCols.strCoordinates.toString() + "," +
                TblUserTrackingCols.dtDateTime.toString() + " FROM ";
        return getcolumns;
    }

    public enum TblUserTrackingCols {
        strCoordinates,
        dtDateTime
    }
}
