/*
 * Keeps a local SQLite table of survey categories holding an English name and two translated
 * names. SoapCategories walks a SOAP response and passes each parsed category to add. Each add
 * opens the shared Global.Helper database, inserts one row and closes it again. getAllCategories
 * reads back the id and English name of every stored row.
 */
package co.fendezo.pocketsurvey.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import co.fendezo.pocketsurvey.misc.Global;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

public class TblCategories  {

    public static String strTableName = "tblCategories";
    public  enum  TblCategoriesCols
    {
        nId,
        strName,
        strNamePs,
        strNameSd,
        strNameEn,
    }
    public int nId;
    public String strName;
    public String strNameEn;
    public String strNamePs;
    public String strNameSd;

    /**
     * The table has no primary key, and nId is stored exactly as the service sends it, so loading
     * the same category twice stores two rows with that id.
     */
    public static String strCreateTable = "CREATE TABLE " + strTableName + " ( " +
            TblCategoriesCols.nId.toString() + " INTEGER, " +  TblCategoriesCols.strNameEn.toString() + " TEXT ," +
            TblCategoriesCols.strNamePs.toString() +" TEXT ,"+
            TblCategoriesCols.strNameSd.toString() +" TEXT )";

    public void SoapCategories (SoapObject wsObj){
        SoapObject  subCatetoeries;
        // Property 0 of the response holds the list; each of its children is one category object
        // whose properties are looked up by name.
        SoapObject ccResult = (SoapObject)wsObj.getProperty(0);
        for (int i = 0; i < ccResult.getPropertyCount(); ++i) {
            subCatetoeries =  (SoapObject)ccResult.getProperty(i);
            TblCategories tblCategories  = new TblCategories();
            // Integer.parseInt throws on a non-numeric id and ends the loop; categories before it
            // stay in the table because each one is written as soon as it is parsed.
            tblCategories.nId = Integer.parseInt(subCatetoeries.getProperty("nId").toString());
            tblCategories.strNameEn = subCatetoeries.getProperty("strCategory").toString();
            tblCategories.strNamePs = subCatetoeries.getProperty("strCategoryFirstLanguage").toString();
            tblCategories.strNameSd = subCatetoeries.getProperty("strCategorySecondLanguage").toString();
            add(tblCategories);
        }
    }

    public void add(TblCategories tblCategories) {

        SQLiteDatabase db = Global.Helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(TblCategoriesCols.nId.toString(),tblCategories.nId);
        values.put(TblCategoriesCols.strNameEn.toString(), tblCategories.strNameEn);
        values.put(TblCategoriesCols.strNamePs.toString(), tblCategories.strNamePs);
        values.put(TblCategoriesCols.strNameSd.toString(), tblCategories.strNameSd);
        // Inserting Row
        db.insert(strTableName, null, values);
        db.close();
    }
    public ArrayList<TblCategories> getAllCategories(){
        ArrayList<TblCategories> lstCategories = new ArrayList<>();
        SQLiteDatabase db = Global.Helper.getWritableDatabase();
        String selectQuery =  GetSelectColoumns() + strTableName;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                TblCategories tbl = new TblCategories();
                // Column 1 is strNameEn (see GetSelectColoumns), so strName receives the English
                // name; the two translated names are not read.
                tbl.nId = Integer.parseInt(cursor.getString(0));
                tbl.strName = cursor.getString(1);
                lstCategories.add(tbl);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return lstCategories;
    }
    public String GetSelectColoumns()
    {
        // Returns a prefix ending in " from " so callers append the table name; the column order
        // here fixes the cursor indexes used in getAllCategories.
        String selectQuery = "select  " + TblCategoriesCols.nId.toString() + "," + TblCategoriesCols.strNameEn.toString() + " from ";
        Log.i("query",selectQuery);
        return  selectQuery;
    }
}
