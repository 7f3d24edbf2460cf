/*
 * Keeps a local SQLite copy of template messages fetched over SOAP. soapTemplateMessages walks the
 * response, passes each parsed record to messageAddUpdate and returns the parsed list.
 * messageAddUpdate calls getById to choose between an update and an insert. getTemplateMessages
 * later reads every stored row back. Both reads close their cursor and database before returning,
 * and read columns by position in the order strCreateTable declares them.
 */
package co.fendezo.pocketsurvey.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import co.fendezo.pocketsurvey.misc.Global;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

public class TblTemplateMessages {
    public int nId;
    public String strMessage;
    public String strFTPPath;
    public String strFileName;

    public static String strTableName = "TblTemplateMessages";
    /**
     * Column order here is nId, strMessage, strFTPPath, strFileName; getById uses "select *" and
     * reads indexes 0 to 3, so reordering these columns changes which value lands in which field.
     */
    public static String strCreateTable = "create table" + " " + strTableName + " " + "(" +
            TblTemplateMessagesCols.nId.toString() + " " + "INTEGER," +
            TblTemplateMessagesCols.strMessage.toString() + " " + "TEXT," +
            TblTemplateMessagesCols.strFTPPath.toString() + " " + "TEXT," +
            TblTemplateMessagesCols.strFileName.toString() + " " + "TEXT" +
            ")";

    public ArrayList<TblTemplateMessages> soapTemplateMessages(SoapObject result) {
        final ArrayList<TblTemplateMessages> alist = new ArrayList<TblTemplateMessages>();
        // The first property of the response is a container whose children are the message
        // records, each carrying the named properties read below.
        SoapObject soapObject = (SoapObject) result.getProperty(0);
        TblTemplateMessages tblTemplateMessages;

        for (int i = 0; i < soapObject.getPropertyCount(); i++) {
            final SoapObject soapObj = (SoapObject) soapObject.getProperty(i);
            tblTemplateMessages = new TblTemplateMessages();
            // parseInt throws NumberFormatException for a non-numeric nId, which ends the loop
            // with earlier records already written to the database.
            tblTemplateMessages.nId = Integer.parseInt(soapObj.getProperty("nId").toString());
            tblTemplateMessages.strMessage = soapObj.getProperty("strMessage").toString();
            tblTemplateMessages.strFTPPath = soapObj.getProperty("strFTPPath").toString();
            tblTemplateMessages.strFileName = soapObj.getProperty("strFileName").toString();
            // Each record is saved before it is added to the list, so stored rows can run ahead of
            // a list that is never returned after a failure.
            messageAddUpdate(tblTemplateMessages);
            alist.add(tblTemplateMessages);
        }
        return alist;
    }

    public ArrayList<TblTemplateMessages> getTemplateMessages() {
        ArrayList<TblTemplateMessages> contactList = new ArrayList<TblTemplateMessages>();
        // getSelectColumns ends with " FROM ", so appending the table name completes the query.
        String selectQuery = getSelectColumns()
                + TblTemplateMessages.strTableName;
        SQLiteDatabase db = Global.Helper.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        TblTemplateMessages vc;
        // moveToFirst is false for an empty table, giving an empty list.
        if (cursor.moveToFirst()) {
            do {
                vc = new TblTemplateMessages();
                vc.nId = Integer.parseInt(cursor.getString(0));
                vc.strMessage = cursor.getString(1);
                vc.strFTPPath = cursor.getString(2);
                vc.strFileName = cursor.getString(3);
                contactList.add(vc);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return contactList;
    }

    public String getSelectColumns() {
        String getcolumns = "SELECT " + " " +
                TblTemplateMessagesCols.nId.toString() + "," +
                TblTemplateMessagesCols.strMessage.toString() + "," +
                TblTemplateMessagesCols.strFTPPath.toString() + "," +
                TblTemplateMessagesCols.strFileName.toString() +
                " FROM ";
        return getcolumns;
    }

    public void messageAddUpdate(TblTemplateMessages item) {
        // A null result means no row has this id, which selects the insert branch.
        TblTemplateMessages temp = getById(item.nId);
        SQLiteDatabase db = Global.Helper.getWritableDatabase();
        if (temp != null) {
            // The update rewrites only strMessage and strFileName, binding them as arguments; a
            // stored strFTPPath keeps its earlier value, and the id is concatenated as an int.
            String updatetemplateQuery = "update " +
                    TblTemplateMessages.strTableName
                    + " set " +
                    TblTemplateMessagesCols.strMessage.toString() + "=?, " +
                    TblTemplateMessagesCols.strFileName.toString() + "=?" +
                    " where " + TblTemplateMessagesCols.nId.toString() + "=" + item.nId;
            db.execSQL(updatetemplateQuery, new Object[]{item.strMessage, item.strFileName});
            db.close();
        } else {
            SQLiteDatabase dbi = Global.Helper.getWritableDatabase();
            ContentValues valuesi = new ContentValues();
            // The insert branch writes all four columns, including strFTPPath.
            valuesi.put(TblTemplateMessagesCols.nId.toString(), item.nId);
            valuesi.put(TblTemplateMessagesCols.strMessage.toString(), item.strMessage);
            valuesi.put(TblTemplateMessagesCols.strFTPPath.toString(), item.strFTPPath);
            valuesi.put(TblTemplateMessagesCols.strFileName.toString(), item.strFileName);
            dbi.insert(TblTemplateMessages.strTableName, null, valuesi);
            dbi.close();
        }
    }

    /**
     * Returns the first row with this id, or null when none matches; strCreateTable puts no key
     * constraint on nId, so any further rows with the same id are not read.
     */
    public TblTemplateMessages getById(int id) {
        TblTemplateMessages msg = new TblTemplateMessages();
        SQLiteDatabase db = Global.Helper.getWritableDatabase();
        String query = "select * from " + TblTemplateMessages.strTableName + " where " + TblTemplateMessagesCols.nId.toString() + "=" + id;
        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            msg.nId = Integer.parseInt(cursor.getString(0));
            msg.strMessage = cursor.getString(1);
            msg.strFTPPath = cursor.getString(2);
            msg.strFileName = cursor.getString(3);
            cursor.close();
            db.close();
            return msg;
        } else {
            cursor.close();
            db.close();
            return null;
        }
    }

    /**
     * Each constant's toString is used directly as a column name in the SQL above.
     */
    public enum TblTemplateMessagesCols {
        nId,
        strMessage,
        strFTPPath,
        strFileName
    }
}
