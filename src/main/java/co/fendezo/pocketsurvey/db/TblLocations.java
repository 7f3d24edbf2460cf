/*
 * Keeps survey locations in the tblLocations SQLite table. SoapLocations walks a web-service
 * response and stores each entry through add, and the lookup methods read rows back into
 * TblLocations objects. Every query joins the column list from getSelectColumns with the table
 * name and a WHERE clause, opens the database from Global.Helper and closes it before returning.
 * Reads always put the English title column into strLocation; only getLocationByName picks its
 * filter column by Global.strSurveyLanguage. getLocationsByType and getLocationsByQuestion first
 * resolve a location type through TblLocationTypes and then filter on that type's nId.
 */
package co.fendezo.pocketsurvey.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import co.fendezo.pocketsurvey.misc.Global;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

/**
 * This class is TblLocations and stores table structures in the database
 * Contains to functions SoapLocations(to save locations),getLocationbyParentId and getLocationByName(to get Locations)
 */
public class TblLocations {
    public static String strTableName = "tblLocations";
    public int nId = 0;
    public int nParentId = 0;
    public int nLocationTypeId = 0;
    /**
     * Has no initializer, so it is 0 until SoapLocations sets it from its argument.
     * getLocationsByType and getLocationsByQuestion do not read column 4 and leave it at 0.
     */
    public int nSurveyId;
    /**
     * Filled on reads from the strLocationEn column, position 3 of getSelectColumns. add never
     * writes it, and strCreateTable has no column for it.
     */
    public String strLocation = "";
    public String strLocationEn = "";
    public String strLocationPs = "";
    public String strLocationSd = "";
    /**
     * Helper instance whose getLocation is called when a location type must be resolved, by text
     * in getLocationsByType or by number in getLocationsByQuestion.
     */
    private TblLocationTypes tblLocationTypes = new TblLocationTypes();

    //Store the column name of database table in enum format.
    public enum TblLocationsCols {
        /**
         * Column names are used through toString, so the SQL text and ContentValues keys match
         * these spellings exactly, and renaming a constant renames the column. strLocation is
         * listed here, but strCreateTable creates no column for it.
         */
        nId, nLocationTypeId, nParentId, strLocation, strLocationEn, strLocationPs, strLocationSd, nSurveyId
    }
    //Store the structure of database table.
    public static String strCreateTable =
            "create table " + strTableName + " ("
                    + TblLocationsCols.nId.toString() + " Integer,"
                    + TblLocationsCols.nLocationTypeId.toString() + " Integer,"
                    + TblLocationsCols.nParentId.toString() + " Integer, "
                    + TblLocationsCols.strLocationEn.toString() + " TEXT, "
                    + TblLocationsCols.strLocationPs.toString() + " TEXT, "
                    + TblLocationsCols.strLocationSd.toString() + " TEXT, "
                    + TblLocationsCols.nSurveyId.toString() + " Integer)";

    /**
     * Returns every location, across all surveys, whose nLocationTypeId equals the nId of the type
     * found for the given text. Only nId, nLocationTypeId, nParentId and strLocation are filled.
     */
    public ArrayList<TblLocations> getLocationsByType(String type) {
        // The lookup result is kept in a local, so a type not found leaves this instance's field
        // for the next lookup. If no type is found, an empty list is returned.
        TblLocationTypes tblLocationTypes = this.tblLocationTypes.getLocation(type);
        ArrayList<TblLocations> list = new ArrayList<TblLocations>();
        if (tblLocationTypes != null) {
            String strquery = getSelectColumns()
                    + strTableName
                    + " where "
                    + TblLocationsCols.nLocationTypeId.toString()
                    + "=" + tblLocationTypes.nId;
            SQLiteDatabase db = Global.Helper.getWritableDatabase();
            Cursor cursor = db.rawQuery(strquery, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        TblLocations tblLocations = new TblLocations();
                        // Values come back as text and go through parseInt, so a NULL or
                        // non-numeric cell would throw NumberFormatException. Rows written by add
                        // always hold integers in these columns.
                        tblLocations.nId = Integer.parseInt(cursor.getString(0));
                        tblLocations.nLocationTypeId = Integer.parseInt(cursor.getString(1));
                        tblLocations.nParentId = Integer.parseInt(cursor.getString(2));
                        tblLocations.strLocation = cursor.getString(3);
                        list.add(tblLocations);
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
            db.close();
        }
        return list;
    }

    /**
     * Works like getLocationsByType, but the type is looked up by number and rows must also match
     * the survey. For example, if type 3 resolves to a type whose nId is 5 and nSurveyId is 12,
     * the filter reads nLocationTypeId=5 and nSurveyId=12.
     */
    public ArrayList<TblLocations> getLocationsByQuestion(int type, int nSurveyId) {
        TblLocationTypes tblLocationTypes = this.tblLocationTypes.getLocation(type);
        ArrayList<TblLocations> list = new ArrayList<TblLocations>();
        if (tblLocationTypes != null) {
            Log.i("location type",String.valueOf(tblLocationTypes.nId));
            String strquery = getSelectColumns()
                    + strTableName
                    + " where "
                    + TblLocationsCols.nLocationTypeId.toString()
                    + "=" + tblLocationTypes.nId
                    + " and "
                    +TblLocationsCols.nSurveyId.toString()+"="+nSurveyId;
            SQLiteDatabase db = Global.Helper.getWritableDatabase();
            Cursor cursor = db.rawQuery(strquery, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        TblLocations tblLocations = new TblLocations();
                        tblLocations.nId = Integer.parseInt(cursor
                                .getString(0));
                        tblLocations.nLocationTypeId = Integer.parseInt(cursor
                                .getString(1));
                        tblLocations.nParentId = Integer.parseInt(cursor
                                .getString(2));
                        tblLocations.strLocation = cursor.getString(3);
                        list.add(tblLocations);
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
            db.close();
        }
        return list;
    }

    /**
     * Ends with FROM, so callers append the table name and then a WHERE clause. Positions 0 to 4
     * are nId, nLocationTypeId, nParentId, strLocationEn and nSurveyId. Every reader in this class
     * indexes the cursor by these positions, so reordering this list changes what each getString
     * index returns.
     */
    public String getSelectColumns() {
        return "SELECT " + TblLocationsCols.nId.toString()
                + ", "
                + TblLocationsCols.nLocationTypeId.toString()
                + ", "
                + TblLocationsCols.nParentId.toString()
                + ", "
                + TblLocationsCols.strLocationEn.toString()
                + ", "
                + TblLocationsCols.nSurveyId.toString()
                + " FROM ";
    }

    /**
     * Runs a DELETE with no WHERE clause through rawQuery, so rows of every survey are cleared.
     * The statement executes when moveToFirst steps the cursor. The method returns an empty string
     * in every case.
     */
    public String deleteAllLocations() {
        String strQuery = "DELETE FROM " + strTableName;
        SQLiteDatabase db = Global.Helper.getWritableDatabase();
        Cursor cursor = db.rawQuery(strQuery, null);
        ArrayList<TblLocations> list = new ArrayList<TblLocations>();
        if (cursor.moveToFirst()) {
            do {
                TblLocations obj = new TblLocations();
                obj.nId = Integer.parseInt(cursor.getString(0));
                obj.nLocationTypeId = Integer.parseInt(cursor.getString(1));
                obj.nParentId = Integer.parseInt(cursor.getString(2));
                obj.strLocation = cursor.getString(3);
                obj.nSurveyId = Integer.parseInt(cursor.getString(4));
                list.add(obj);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return "";
    }

    /**
     * To retrieve locations by name from the locations table.
     * @param strName
     * @return obj
     */
    public TblLocations getLocationByName(String strName) {
        // Stays empty when Global.strSurveyLanguage is not "0", "1" or "2"; in that case no bind
        // argument is passed to rawQuery.
        String strquery="";
        // The language code picks the title column to match: "0" uses strLocationEn, "1"
        // strLocationPs and "2" strLocationSd. SQLite's default = comparison on TEXT is exact,
        // including case.
        if(Global.strSurveyLanguage.equals("0")){
            strquery = getSelectColumns()
                    + strTableName
                    + " where "
                    + TblLocationsCols.strLocationEn.toString()
                    + "=?";
        }
        else if(Global.strSurveyLanguage.equals("1")){
            strquery = getSelectColumns()
                    + strTableName
                    + " where "
                    + TblLocationsCols.strLocationPs.toString()
                    + "=?";
        }
        else if(Global.strSurveyLanguage.equals("2")){
            strquery = getSelectColumns()
                    + strTableName
                    + " where "
                    + TblLocationsCols.strLocationSd.toString()
                    + "=?";
        }
        SQLiteDatabase db = Global.Helper.getWritableDatabase();
        // strName is bound through ? rather than spliced into the SQL, so quotes in a name need no
        // escaping. String.valueOf turns a null name into the text "null".
        Cursor cursor = db.rawQuery(strquery,
                strquery.isEmpty() ? null : new String[]{String.valueOf(strName)});
        // Stays null when no row matches. With several matches, the loop rebuilds obj for each
        // row, so the last row in cursor order is returned; two rows with the same title yield the
        // second.
        TblLocations obj = null;
        if (cursor.moveToFirst()) {
            do {
                obj = new TblLocations();
                obj.nId = Integer.parseInt(cursor.getString(0));
                obj.nLocationTypeId = Integer.parseInt(cursor.getString(1));
                obj.nParentId = Integer.parseInt(cursor.getString(2));
                // strLocation is the English title from position 3, even when the match was made
                // on the strLocationPs or strLocationSd column.
                obj.strLocation = cursor.getString(3);
                obj.nSurveyId = Integer.parseInt(cursor.getString(4));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return obj;
    }

    /**
     * Matches only the English title, whatever the survey language is, and only among children of
     * nParentId; the id is concatenated into the SQL as a number. Returns null when nothing
     * matches and the last matching row otherwise.
     */
    public TblLocations getLocationByNameAndParentId(String strName, int nParentId) {
        String strquery = getSelectColumns() + strTableName
                + " where " + TblLocationsCols.strLocationEn.toString() + "=? and nParentId=" + nParentId;
        SQLiteDatabase db = Global.Helper.getWritableDatabase();
        Cursor cursor = db.rawQuery(strquery, new String[]{String.valueOf(strName)});
        TblLocations obj = null;
        if (cursor.moveToFirst()) {
            do {
                obj = new TblLocations();
                obj.nId = Integer.parseInt(cursor.getString(0));
                obj.nLocationTypeId = Integer.parseInt(cursor.getString(1));
                obj.nParentId = Integer.parseInt(cursor.getString(2));
                obj.strLocation = cursor.getString(3);
                obj.nSurveyId = Integer.parseInt(cursor.getString(4));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return obj;
    }

    /**
     * Works like getLocationByNameAndParentId but narrows by nLocationTypeId instead of the
     * parent, with the same null and last-match rules.
     */
    public TblLocations getLocationByNameAndTypeId(String strName, int nTypeId) {
        String strquery = getSelectColumns() + strTableName
                + " where " + TblLocationsCols.strLocationEn.toString() + "=? and nLocationTypeId=" + nTypeId;
        SQLiteDatabase db = Global.Helper.getWritableDatabase();
        Cursor cursor = db.rawQuery(strquery, new String[]{String.valueOf(strName)});
        TblLocations obj = null;
        if (cursor.moveToFirst()) {
            do {
                obj = new TblLocations();
                obj.nId = Integer.parseInt(cursor.getString(0));
                obj.nLocationTypeId = Integer.parseInt(cursor.getString(1));
                obj.nParentId = Integer.parseInt(cursor.getString(2));
                obj.strLocation = cursor.getString(3);
                obj.nSurveyId = Integer.parseInt(cursor.getString(4));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return obj;
    }

    /**
     * To retrieve locations from the locations table by parent id.
     * @param nParentId
     * @return list
     */
    public ArrayList<TblLocations> getLocationbyParentId(int nParentId) {
        ArrayList<TblLocations> list = new ArrayList<TblLocations>();
        // There is no nSurveyId filter, so children with this parent id from every stored survey
        // are returned. Passing 0 returns the rows stored with nParentId 0, which is the field
        // default.
        String strquery = getSelectColumns() + strTableName
                + " where " + TblLocationsCols.nParentId.toString() + "=" + nParentId;
        SQLiteDatabase db = Global.Helper.getWritableDatabase();
        Cursor cursor = db.rawQuery(strquery, null);
        if (cursor.moveToFirst()) {
            do {
                TblLocations obj = new TblLocations();
                obj.nId = Integer.parseInt(cursor.getString(0));
                obj.nLocationTypeId = Integer.parseInt(cursor.getString(1));
                obj.nParentId = Integer.parseInt(cursor.getString(2));
                obj.strLocation = cursor.getString(3);
                obj.nSurveyId = Integer.parseInt(cursor.getString(4));
                list.add(obj);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return list;
    }

    /**
     * To add the list of locations into the locations table.
     * @param tblLocations
     */
    public void add(TblLocations tblLocations) {
        // Each call opens and closes the database, so SoapLocations pays that cost once per entry.
        // The table has no key or unique constraint, so inserting the same nId twice leaves two
        // rows.
        SQLiteDatabase db = Global.Helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(TblLocationsCols.nId.toString(), tblLocations.nId);
        // The row carries all three title columns; strLocation is not part of it.
        values.put(TblLocationsCols.strLocationEn.toString(), tblLocations.strLocationEn);
        values.put(TblLocationsCols.strLocationPs.toString(), tblLocations.strLocationPs);
        values.put(TblLocationsCols.strLocationSd.toString(), tblLocations.strLocationSd);
        values.put(TblLocationsCols.nLocationTypeId.toString(), tblLocations.nLocationTypeId);
        values.put(TblLocationsCols.nParentId.toString(), tblLocations.nParentId);
        values.put(TblLocationsCols.nSurveyId.toString(), tblLocations.nSurveyId);
        db.insert(strTableName, null, values);
        db.close();
    }

    /**
     * Get the locations from service and insert into the table.
     * @param soapObject
     * @param nSurveyId
     */
    public void SoapLocations(SoapObject soapObject,int nSurveyId) {
        // Property 0 of the response holds the list. Each child is cast to SoapObject, and the
        // cast throws ClassCastException if a child is anything else.
        SoapObject soapLocObj = (SoapObject) soapObject.getProperty(0);
        for (int i = 0; i < soapLocObj.getPropertyCount(); i++) {
            SoapObject ustyle = (SoapObject) soapLocObj.getProperty(i);
            TblLocations obj = new TblLocations();
            // parseInt throws NumberFormatException on a non-numeric value, which stops the loop
            // after the earlier entries are already inserted.
            obj.nId = Integer.parseInt(ustyle.getProperty("nId").toString());
            obj.strLocationEn = ustyle.getProperty("strTitleEn").toString();
            obj.strLocationPs = ustyle.getProperty("strTitlePs").toString();
            obj.strLocationSd = ustyle.getProperty("strTitleSd").toString();
            obj.nLocationTypeId = Integer.parseInt(ustyle.getProperty("nLocationTypeId").toString());
            obj.nParentId = Integer.parseInt(ustyle.getProperty("nParentId").toString());
            // The survey id comes from the caller, not from the response, so every entry of one
            // call shares it.
            obj.nSurveyId=nSurveyId;
            add(obj);
        }
    }
}
