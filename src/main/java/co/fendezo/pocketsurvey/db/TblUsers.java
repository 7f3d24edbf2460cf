/*
 * Holds user accounts in a local SQLite table and checks logins against it. add inserts a row, and
 * getLoginbyName finds a row matching both username and password and builds a TblUsers from it.
 * changePassword rewrites the password for a username, and getUsers counts the stored rows. Each
 * method opens the shared Global.Helper database and closes it before returning.
 */
package co.fendezo.pocketsurvey.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import co.fendezo.pocketsurvey.misc.Global;

public class TblUsers {
    public static String strTableName = "tblUsers";
    /**
     * Column order nId, strUsername, strPassword, nOrgId is what getLoginbyName relies on when it
     * reads "select *" results by index 0 to 3.
     */
    public static String strCreateTable = "CREATE TABLE " + strTableName + " ( " +
            TblUsersCols.nId.toString() + " Integer," +
            TblUsersCols.strUsername.toString() + " TEXT," +
            TblUsersCols.strPassword.toString() + " TEXT," +
            TblUsersCols.nOrgId.toString() + " Integer)";
    public int nId;
    public String strUsername;
    public String strPassword;
    public int nOrgId;

    public int getnId() {
        return nId;
    }

    public void setnId(int nId) {
        this.nId = nId;
    }

    public String getStrUsername() {
        return strUsername;
    }

    public void setStrUsername(String strUsername) {
        this.strUsername = strUsername;
    }

    public String getStrPassword() {
        return strPassword;
    }

    public void setStrPassword(String strPassword) {
        this.strPassword = strPassword;
    }

    public int getnOrgId() {
        return nOrgId;
    }

    public void setnOrgId(int nOrgId) {
        this.nOrgId = nOrgId;
    }

    /**
     * nId is left at 0 here, and add stores whatever nId holds.
     */
    public TblUsers(String uname, String pass, int orgID) {
        this.strUsername = uname;
        this.strPassword = pass;
        this.nOrgId = orgID;
    }

    public TblUsers() {
    }

    public void add(TblUsers item) {
        SQLiteDatabase db = Global.Helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(TblUsersCols.nId.toString(), item.getnId());
        values.put(TblUsersCols.strUsername.toString(), item.getStrUsername());
        values.put(TblUsersCols.strPassword.toString(), item.getStrPassword());
        values.put(TblUsersCols.nOrgId.toString(), item.getnOrgId());
        db.insert(TblUsers.strTableName, null, values);
        db.close();
    }

    public String changePassword(String Username, String newPassword) {
        String strError = "";
        // Column names are written literally rather than from TblUsersCols, so they must match the
        // enum; arguments bind in order, newPassword then Username.
        String selectQuery = "UPDATE " + strTableName + " set strPassword=? where strUsername=?";
        SQLiteDatabase db = Global.Helper.getWritableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(newPassword), String.valueOf(Username)});
        // The UPDATE yields no rows; moving the cursor is what steps the statement so the change
        // is applied, and the loop body does nothing.
        if (c.moveToFirst()) {
            while (c.moveToNext()) {
            }
        }
        c.close();
        db.close();
        // strError is never reassigned, so the caller receives an empty string.
        return strError;
    }

    /**
     * Both values are bound as arguments; returns null when no row matches, and when several match
     * only the first is read.
     */
    public TblUsers getLoginbyName(String strUsername, String Password) {
        TblUsers user = null;
        String selectQuery = "SELECT  * FROM " + strTableName + " where " +
                TblUsersCols.strUsername.toString() + "=? and " +
                TblUsersCols.strPassword.toString() + "=?";
        SQLiteDatabase db = Global.Helper.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(strUsername), String.valueOf(Password)});
        if (cursor.moveToFirst()) {
            user = new TblUsers();
            user.setnId(Integer.parseInt(cursor.getString(0)));
            user.setStrUsername(cursor.getString(1));
            user.setStrPassword(cursor.getString(2));
            // parseInt throws NumberFormatException if a stored nOrgId or nId is null or
            // non-numeric.
            user.setnOrgId(Integer.parseInt(cursor.getString(3)));
        }
        cursor.close();
        db.close();
        return user;
    }

    /**
     * Returns the number of stored rows, 0 for an empty table.
     */
    public int getUsers() {
        SQLiteDatabase db = Global.Helper.getWritableDatabase();
        String selectQuery = "select  * from " + strTableName;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.getCount() > 0) {
            int nCount = cursor.getCount();
            cursor.close();
            db.close();
            return nCount;
        }
        cursor.close();
        db.close();
        return 0;
    }

    public enum TblUsersCols {
        nId,
        strUsername,
        strPassword,
        nOrgId
    }
}
