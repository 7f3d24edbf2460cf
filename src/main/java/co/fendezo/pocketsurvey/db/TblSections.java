/*
 * Stores survey sections in tblSections. SoapSections converts a web-service list into TblSections
 * objects, inserts each through add and returns them, and the two readers select sections by tab
 * or by survey. The readers' column list comes from getSelectColumns and depends on
 * Global.strSurveyLanguage, which decides which title column lands in strTitle. The grid flag is
 * stored as the text of a Boolean and parsed back with Boolean.valueOf, and each method opens the
 * database from Global.Helper and closes it before returning.
 */
package co.fendezo.pocketsurvey.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import co.fendezo.pocketsurvey.misc.Global;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

/**
 * One row of tblSections. Instances serve both as data holders and as the object whose methods run
 * the queries.
 */
public class TblSections
{

    public static enum TblSectionsCols
    {
        /**
         * Column names used through toString. strTitle is listed, but strCreateTable creates no
         * column for it; it is only filled on reads from the title column of the current language.
         */
        nId, nSurveyId, strTitle, bIsGridSection, strTitleEn, strTitlePs, strTitleSd, strGridType, nTabId
    }

    public static String strTableName = "tblSections";

    public int nId;
    public int nSurveyId;
    public String strTitle;
    /**
     * This field is boxed, so add throws NullPointerException if it is left null. Reads set it to
     * true only when the stored text is "true", ignoring case.
     */
    public Boolean bIsGridSection;
    /**
     * Must be non-null before add, which calls toString on it.
     */
    public String strGridType;
    public int nTabId;
    public String strTitleEn;
    public String strTitlePs;
    public String strTitleSd;


    public static String strCreateTable = "CREATE TABLE " + strTableName
            + " ( " + TblSectionsCols.nId.toString() + " INTEGER, "
            + TblSectionsCols.nSurveyId.toString() + " INTEGER, "
            + TblSectionsCols.strTitleEn.toString() + " TEXT, "
            + TblSectionsCols.bIsGridSection.toString() + " TEXT, "
            + TblSectionsCols.strTitlePs.toString() + " TEXT, "
            + TblSectionsCols.strTitleSd.toString() + " TEXT, "
            + TblSectionsCols.strGridType.toString() + " TEXT, "
            + TblSectionsCols.nTabId.toString() + " INTEGER )";

    public void add(TblSections obj)
    {
        SQLiteDatabase db = Global.Helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(TblSectionsCols.nId.toString(), obj.nId);
        values.put(TblSectionsCols.nSurveyId.toString(), obj.nSurveyId);
        values.put(TblSectionsCols.strTitleEn.toString(), obj.strTitleEn);
        values.put(TblSectionsCols.strTitlePs.toString(), obj.strTitlePs);
        values.put(TblSectionsCols.strTitleSd.toString(), obj.strTitleSd);
        // Stored as "true" or "false" in a TEXT column.
        values.put(TblSectionsCols.bIsGridSection.toString(),
                obj.bIsGridSection.toString());
        values.put(TblSectionsCols.strGridType.toString(),
                obj.strGridType.toString());
        values.put(TblSectionsCols.nTabId.toString(), obj.nTabId);
        db.insert(strTableName, null, values);
        db.close();
    }

    /**
     * Returns all sections of one tab from every stored survey. strTitle holds the title in the
     * current survey language, and strTitleEn, strTitlePs and strTitleSd stay null.
     */
    public ArrayList<TblSections> getSectionsbyTabId(int nTabId)
    {

        ArrayList<TblSections> list = new ArrayList<TblSections>();
        String strquery = getSelectColumns() + strTableName + " where "
                + TblSectionsCols.nTabId.toString() + "=" + nTabId;
        SQLiteDatabase db = Global.Helper.getWritableDatabase();
        Cursor cursor = db.rawQuery(strquery, null);

        if (cursor.moveToFirst())
        {
            do
            {
                TblSections obj = new TblSections();

                // Positions follow getSelectColumns: 0 is nId, 1 nSurveyId, 2 the language title,
                // 3 the grid flag, 4 the grid type and 5 nTabId. A NULL in a parsed column throws
                // NumberFormatException.
                obj.nId = Integer.parseInt(cursor.getString(0));
                obj.nSurveyId = Integer.parseInt(cursor.getString(1));
                obj.strTitle = cursor.getString(2);
                obj.bIsGridSection = Boolean.valueOf(cursor.getString(3));
                obj.strGridType = cursor.getString(4);
                obj.nTabId = Integer.parseInt(cursor.getString(5));

                list.add(obj);
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return list;
    }
    /**
     * Runs a DELETE with no WHERE clause through rawQuery, clearing the sections of all surveys,
     * and returns an empty string.
     */
    public String deleteAllSections()
    {
        ArrayList<TblSections> list = new ArrayList<TblSections>();
        String strQuery = "DELETE FROM " + strTableName;
        SQLiteDatabase db = Global.Helper.getWritableDatabase();
        Cursor cursor = db.rawQuery(strQuery, null);

        if (cursor.moveToFirst())
        {
            do
            {
                TblSections obj = new TblSections();
                obj.nId = Integer.parseInt(cursor.getString(0));
                obj.nSurveyId = Integer.parseInt(cursor.getString(1));
                obj.strTitle = cursor.getString(2);
                obj.bIsGridSection = Boolean.valueOf(cursor.getString(3));
                obj.strGridType = cursor.getString(4);
                obj.nTabId = Integer.parseInt(cursor.getString(5));
                list.add(obj);
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return "";
    }

    /**
     * Same as getSectionsbyTabId, but filters on nSurveyId, so sections from every tab of that
     * survey are returned.
     */
    public ArrayList<TblSections> getSectionsbySurveyId(int nSurveyId)
    {

        ArrayList<TblSections> list = new ArrayList<TblSections>();
        String strquery = getSelectColumns() + strTableName + " where "
                + TblSectionsCols.nSurveyId.toString() + "=" + nSurveyId;
        SQLiteDatabase db = Global.Helper.getWritableDatabase();
        Cursor cursor = db.rawQuery(strquery, null);

        if (cursor.moveToFirst())
        {
            do
            {
                TblSections obj = new TblSections();

                obj.nId = Integer.parseInt(cursor.getString(0));
                obj.nSurveyId = Integer.parseInt(cursor.getString(1));
                obj.strTitle = cursor.getString(2);
                obj.bIsGridSection = Boolean.valueOf(cursor.getString(3));
                obj.strGridType = cursor.getString(4);
                obj.nTabId = Integer.parseInt(cursor.getString(5));

                list.add(obj);
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return list;
    }

    /**
     * Language "0" selects strTitleEn, "1" strTitlePs and "2" strTitleSd as the third column; the
     * other five columns are the same in each case. Any other code returns an empty string,
     * leaving the readers with no SELECT list before the table name.
     */
    public String getSelectColumns()
    {
        if(Global.strSurveyLanguage.equals("0")){
            return "SELECT  " + TblSectionsCols.nId.toString() + ","
                    + TblSectionsCols.nSurveyId.toString() + ","
                    + TblSectionsCols.strTitleEn.toString() + ","
                    + TblSectionsCols.bIsGridSection.toString() + ","
                    + TblSectionsCols.strGridType.toString() + ","
                    + TblSectionsCols.nTabId.toString() + " FROM ";
        }
        else if(Global.strSurveyLanguage.equals("1")){
            return "SELECT  " + TblSectionsCols.nId.toString() + ","
                    + TblSectionsCols.nSurveyId.toString() + ","
                    + TblSectionsCols.strTitlePs.toString() + ","
                    + TblSectionsCols.bIsGridSection.toString() + ","
                    + TblSectionsCols.strGridType.toString() + ","
                    + TblSectionsCols.nTabId.toString() + " FROM ";
        }
        else if(Global.strSurveyLanguage.equals("2")){
            return "SELECT  " + TblSectionsCols.nId.toString() + ","
                    + TblSectionsCols.nSurveyId.toString() + ","
                    + TblSectionsCols.strTitleSd.toString() + ","
                    + TblSectionsCols.bIsGridSection.toString() + ","
                    + TblSectionsCols.strGridType.toString() + ","
                    + TblSectionsCols.nTabId.toString() + " FROM ";
        }
        return "";
    }

    /**
     * Reads property 0 of the response as the section list. nSurveyId comes from each entry, while
     * nTabId is always set to the argument.
     */
    public ArrayList<TblSections> SoapSections(SoapObject soapObject, int nSurveyId,int nTabId)
    {
        SoapObject soapSectionObj =  (SoapObject) soapObject.getProperty(0);
        ArrayList<TblSections> sections = new ArrayList<TblSections>();
        for (int i = 0; i < soapSectionObj.getPropertyCount(); i++)
        {
            SoapObject soapSection = (SoapObject) soapSectionObj.getProperty(i);
            TblSections obj = new TblSections();
            obj.nId = Integer.parseInt(soapSection.getProperty("nId").toString());
            obj.nSurveyId = Integer.parseInt(soapSection.getProperty("nSurveyId")
                    .toString());
            obj.strTitleEn = soapSection.getProperty("strTitleEn").toString();
            obj.strTitlePs = soapSection.getProperty("strTitlePs").toString();
            obj.strTitleSd = soapSection.getProperty("strTitleSd").toString();
            // Boolean.valueOf yields true only for the text "true", ignoring case; any other
            // value, such as "1", becomes false.
            obj.bIsGridSection = Boolean.valueOf(soapSection.getProperty(
                    "bIsGridSection").toString());
            obj.strGridType = soapSection.getProperty("strGridType").toString();
            obj.nTabId = nTabId;
            // Each section is inserted before it is added to the returned list. A parse failure in
            // a later entry throws after the earlier ones are stored.
            add(obj);
            // Returned objects hold the three titles, but strTitle stays null, unlike objects
            // built by the readers.
            sections.add(obj);
        }
        return sections;
    }
}
