/*
 * Mirrors location types from a SOAP service into a local table. SoapLocationTypes parses each
 * entry, inserts it through add and returns the parsed list. The lookup methods read rows back
 * through the column list from getLocationColumn. They filter on the shared Global.nSurveyId, so
 * they must run after that value names the current survey. deleteAllLocationTypes clears the whole
 * table.
 */
package co.fendezo.pocketsurvey.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import co.fendezo.pocketsurvey.misc.Global;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

public class TblLocationTypes {

    public static String strTableName = "tblLocationTypes";
    public enum TblLocationTypesCols
    {
        nId ,
        strLocationType,
        nParentId,
        nSurveyId,
        strLocationTypeEn,
        strLocationTypePs,
        strLocationTypeSd,
        nQuestionId,
    }

    /**
     * The column order here differs from getLocationColumn; readers rely only on the SELECT order,
     * never on this one.
     */
    public static String strCreateTable = "create table " + strTableName + " (" + TblLocationTypesCols.nId.toString() + " Integer," + TblLocationTypesCols.strLocationTypeEn.toString() +
            " TEXT," + TblLocationTypesCols.nSurveyId.toString() + " Integer," + TblLocationTypesCols.nParentId.toString() +  " Integer, "
            + TblLocationTypesCols.strLocationTypePs.toString() + " TEXT, "
            + TblLocationTypesCols.strLocationTypeSd.toString() + " TEXT, "
            + TblLocationTypesCols.nQuestionId.toString() +  " Integer)";



    /**
     * Fields default to 0 and empty strings. A lookup result leaves strLocationTypeEn, Ps and Sd
     * empty and puts the English title in strLocationType instead.
     */
    public int nId = 0;
    public int nParentId = 0;
    public int nSurveyId = 0;
    public String strLocationType = "";
    public String strLocationTypeEn = "";
    public String strLocationTypePs = "";
    public String strLocationTypeSd = "";
    public int nQuestionId;
    public String deleteAllLocationTypes() {
        // DELETE runs through rawQuery. The statement executes when moveToFirst steps the cursor,
        // which clears every row of the table for all surveys. Because DELETE yields no rows, the
        // loop body never runs. The method always returns an empty string.
        String selectQuery =  "DELETE FROM " + strTableName;

        SQLiteDatabase db = Global.Helper.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        ArrayList<TblLocationTypes> arrLocations = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                TblLocationTypes tblLocations = new TblLocationTypes();
                tblLocations.nId = Integer.parseInt(cursor.getString(0));
                tblLocations.strLocationType = cursor.getString(1);
                tblLocations.nSurveyId = Integer.parseInt(cursor.getString(2));
                tblLocations.nParentId = Integer.parseInt(cursor.getString(3));
                tblLocations.nQuestionId = Integer.parseInt(cursor.getString(4));
                arrLocations.add(tblLocations);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return "";
    }
    public TblLocationTypes getLocation(String strLocationTypeEn){
        // The title is bound as a '?' argument, while the survey id is concatenated from
        // Global.nSurveyId, so only rows of the current survey match.
        String selectQuery =  getLocationColumn() + strTableName + " where " + TblLocationTypesCols.strLocationTypeEn.toString() + "=? and " +
                TblLocationTypesCols.nSurveyId.toString()+"="+ Global.nSurveyId ;

        SQLiteDatabase db = Global.Helper.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{strLocationTypeEn});
        // When several rows match, the loop overwrites tblLocations each time, so the last row
        // returned wins; with no match the method returns null.
        if (cursor!= null && cursor.moveToFirst()) {
            TblLocationTypes tblLocations;
            do {
                tblLocations = new TblLocationTypes();
                tblLocations.nId = Integer.parseInt(cursor.getString(0));
                tblLocations.strLocationType = cursor.getString(1);
                tblLocations.nSurveyId = Integer.parseInt(cursor.getString(2));
                tblLocations.nParentId = Integer.parseInt(cursor.getString(3));
                tblLocations.nQuestionId = Integer.parseInt(cursor.getString(4));
            } while (cursor.moveToNext());
            cursor.close();
            return tblLocations;
        }
        cursor.close();
     return null;
    }
    public TblLocationTypes getLocationByQuestionId(int nQuestionId){
        // Both values are ints, so the concatenated query only ever holds numbers; the result
        // follows the same last-row-wins and null rules as getLocation(String).
        String selectQuery =  getLocationColumn() + strTableName + " where " + TblLocationTypesCols.nQuestionId.toString() + "=" +
                nQuestionId + " and " + TblLocationTypesCols.nSurveyId.toString()+"="+ Global.nSurveyId ;

        SQLiteDatabase db = Global.Helper.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor!= null && cursor.moveToFirst()) {
            TblLocationTypes tblLocations;
            do {
                tblLocations = new TblLocationTypes();
                tblLocations.nId = Integer.parseInt(cursor.getString(0));
                tblLocations.strLocationType = cursor.getString(1);
                tblLocations.nSurveyId = Integer.parseInt(cursor.getString(2));
                tblLocations.nParentId = Integer.parseInt(cursor.getString(3));
                tblLocations.nQuestionId = Integer.parseInt(cursor.getString(4));
            } while (cursor.moveToNext());
            cursor.close();
            return tblLocations;
        }
        cursor.close();
        return null;
    }
    public TblLocationTypes getLocation(int nQuestionId){
        // Quoting the id as text still matches, because SQLite applies the column's INTEGER
        // affinity to the quoted value before comparing; for example '7' compares equal to 7, so
        // this behaves like getLocationByQuestionId.
        String selectQuery =  getLocationColumn() + strTableName + " where " + TblLocationTypesCols.nQuestionId.toString() + "='" +
                nQuestionId+ "' and " + TblLocationTypesCols.nSurveyId.toString()+"="+ Global.nSurveyId;

        SQLiteDatabase db = Global.Helper.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor!= null && cursor.moveToFirst()) {
            TblLocationTypes tblLocations;
            do {
                tblLocations = new TblLocationTypes();
                tblLocations.nId = Integer.parseInt(cursor.getString(0));
                tblLocations.strLocationType = cursor.getString(1);
                tblLocations.nSurveyId = Integer.parseInt(cursor.getString(2));
                tblLocations.nParentId = Integer.parseInt(cursor.getString(3));
                tblLocations.nQuestionId = Integer.parseInt(cursor.getString(4));
            } while (cursor.moveToNext());
            cursor.close();
            return tblLocations;
        }
        cursor.close();
        return null;
    }
    public String  getLocationColumn(){
        // The positions are 0 nId, 1 English title, 2 survey id, 3 parent id and 4 question id.
        // Every reader in this class parses by these positions.
        String selectQuery = "SELECT  " + TblLocationTypesCols.nId.toString() + ", " + TblLocationTypesCols.strLocationTypeEn.toString() + ", " + TblLocationTypesCols.nSurveyId.toString() +
                ", " + TblLocationTypesCols.nParentId.toString() +  ", " + TblLocationTypesCols.nQuestionId.toString() + " FROM ";
        return selectQuery;
    }
    /**
     * Writes exactly the five columns that getLocationColumn selects; the Ps and Sd columns are
     * not set here and stay null.
     */
    public void add(TblLocationTypes tblLocations) {
        SQLiteDatabase db = Global.Helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(TblLocationTypesCols.nId.toString(), tblLocations.nId);
        values.put(TblLocationTypesCols.strLocationTypeEn.toString(), tblLocations.strLocationTypeEn);
        values.put(TblLocationTypesCols.nQuestionId.toString(), tblLocations.nQuestionId);
        values.put(TblLocationTypesCols.nSurveyId.toString(), tblLocations.nSurveyId);
        values.put(TblLocationTypesCols.nParentId.toString(), tblLocations.nParentId);
        db.insert(strTableName, null, values);
        db.close();
    }

    /**
     * Each child of property 0 is parsed, inserted at once and also added to the returned list, so
     * the list mirrors what was just stored; strTitle becomes the English title. A non-numeric id,
     * question, survey or parent value makes parseInt throw, leaving earlier entries in the table.
     */
    public ArrayList<TblLocationTypes> SoapLocationTypes (SoapObject wsObj){
        ArrayList<TblLocationTypes> lstLocations = new ArrayList<>();
        SoapObject  locations;
        SoapObject ccResult = (SoapObject)wsObj.getProperty(0);
        for (int i = 0; i < ccResult.getPropertyCount(); ++i) {
            locations =  (SoapObject)ccResult.getProperty(i);
            TblLocationTypes tblLocation  = new TblLocationTypes();
            tblLocation.nId = Integer.parseInt(locations.getProperty("nId").toString());
            tblLocation.strLocationTypeEn = locations.getProperty("strTitle").toString();
            tblLocation.nQuestionId = Integer.parseInt(locations.getProperty("nQuestionId").toString());
            tblLocation.nSurveyId = Integer.parseInt(locations.getProperty("nSurveyId").toString());
            tblLocation.nParentId = Integer.parseInt(locations.getProperty("nParentId").toString());
            add(tblLocation);
            lstLocations.add(tblLocation);
        }
        return lstLocations;
    }
}
