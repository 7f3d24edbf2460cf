/*
 * Stores attribute property/value pairs for questions in tblQuestionAttributes.
 * SoapQuestionAttributes reads a web-service list and inserts each item through add, and
 * getQuestionAttributesById reads them back for one question id. Both methods open the database
 * from Global.Helper and close it themselves. The read relies on getSelectColumns listing nId,
 * nQuesionId, strProperty and strValue in that order.
 */
package co.fendezo.pocketsurvey.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import co.fendezo.pocketsurvey.misc.Global;

import org.ksoap2.serialization.SoapObject;

/**
 * This class is TblQuestionAttributes and stores table structures in the database
 * Contains to functions SoapQuestionAttributes and getQuestionAttributesById
 */
public class TblQuestionAttributes {
    public static String strTableName = "tblQuestionAttributes";
    public int nId;
    public int nQuestionId;
    public String strProperty;
    public String strValue;

    //Store the column name of database table in enum format.
    public enum TblQuestionAtributesCols {
        /**
         * These are the SQL column names and ContentValues keys, used through toString. nQuesionId
         * is the stored column name, and the field nQuestionId is mapped to it only in add and in
         * the read.
         */
        nId, nQuesionId, strProperty, strValue
    }

    //Store the structure of database table
    public static String strCreateTable = "CREATE TABLE " + strTableName
            + " ( " + TblQuestionAtributesCols.nId.toString() + " INTEGER, "
            + TblQuestionAtributesCols.nQuesionId.toString() + " INTEGER, "
            + TblQuestionAtributesCols.strProperty.toString() + " TEXT, "
            + TblQuestionAtributesCols.strValue.toString() + " TEXT)";

    /**
     * Inserting/adding the question attributes into the table.
     * @param tblQuestionAttributes
     */
    public void add(TblQuestionAttributes tblQuestionAttributes) {
        SQLiteDatabase db = Global.Helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(TblQuestionAtributesCols.nId.toString(),
                tblQuestionAttributes.nId);
        values.put(TblQuestionAtributesCols.nQuesionId.toString(),
                tblQuestionAttributes.nQuestionId);
        values.put(TblQuestionAtributesCols.strProperty.toString(),
                tblQuestionAttributes.strProperty);
        values.put(TblQuestionAtributesCols.strValue.toString(),
                tblQuestionAttributes.strValue);
        // The table has no key, so importing the same attributes again keeps every copy. The
        // database is opened and closed once per row.
        db.insert(strTableName, null, values);
        db.close();
    }

    /**
     * Get the question attributes from service and insert into the table
     * @param soapObject
     */
    public void SoapQuestionAttributes(SoapObject soapObject) {
        // Property 0 holds the attribute list, and each child carries id, questionId, property and
        // value.
        SoapObject soapQuesObj = (SoapObject) soapObject.getProperty(0);
        for (int i = 0; i < soapQuesObj.getPropertyCount(); i++) {
            SoapObject ustyle = (SoapObject) soapQuesObj.getProperty(i);
            TblQuestionAttributes obj = new TblQuestionAttributes();
            // parseInt throws on a non-numeric id, ending the import with the earlier items
            // already stored.
            obj.nId = Integer.parseInt(ustyle.getProperty("id").toString());
            obj.nQuestionId = Integer.parseInt(ustyle.getProperty(
                    "questionId").toString());
            obj.strProperty = ustyle.getProperty("property").toString();
            obj.strValue = ustyle.getProperty("value").toString();
            add(obj);
        }
    }

    /**
     * To retrieve the question attributes from the question attributes table.
     * @param strQuestoinId
     * @return attr
     */
    public TblQuestionAttributes getQuestionAttributesById(int strQuestoinId) {
        // A question can have several attribute rows, but only one object comes back: the loop
        // replaces attr on each row, so the last row wins. For example, three rows for question 7
        // return the third. Null means no rows matched.
        SQLiteDatabase db = Global.Helper.getWritableDatabase();
        String strquery = getSelectColumns() + strTableName
                + " where " + TblQuestionAtributesCols.nQuesionId.toString()
                + "=" + strQuestoinId;
        Cursor cursor = db.rawQuery(strquery, null);
        TblQuestionAttributes attr = null;
        try {
            if (cursor != null) {
                // getCount is checked first, so moveToFirst is only reached when a row exists.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        attr = new TblQuestionAttributes();
                        attr.nId = cursor.getInt(0);
                        attr.nQuestionId = cursor.getInt(1);
                        attr.strProperty = cursor.getString(2);
                        attr.strValue = cursor.getString(3);
                    } while (cursor.moveToNext());
                }
            }
            return attr;
        } catch (Exception ex) {
            return attr;
        } finally {
            // The database is closed only together with a non-null cursor.
            if (cursor != null) {
                cursor.close();
                db.close();
            }
        }
    }

    public String getSelectColumns() {
        return "Select " + TblQuestionAtributesCols.nId.toString() + ","
                + TblQuestionAtributesCols.nQuesionId.toString() + ","
                + TblQuestionAtributesCols.strProperty.toString() + ","
                + TblQuestionAtributesCols.strValue.toString() + " from ";
    }
}
