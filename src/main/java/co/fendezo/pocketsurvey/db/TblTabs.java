/*
 * Stores the tabs of each survey in a local SQLite table, with a title in each of three languages.
 * SoapTabs parses a service response, tags every tab with the survey id the caller passes and
 * inserts it through add. Reads go through getSelectColumns, which picks one title column
 * according to Global.strSurveyLanguage. So strTitle on a returned tab is the title in the current
 * language, and the per-language fields stay null.
 */
package co.fendezo.pocketsurvey.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import co.fendezo.pocketsurvey.misc.Global;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

public class TblTabs {

	/**
	 * strTitle has no column in strCreateTable; it only carries the title chosen at read time.
	 */
	public enum TblSectionsCols {
		nId, nSurveyId, strTitle, strTitleEn, strTitlePs, strTitleSd
	}

	;

	public static String strTableName = "tblTabs";
	public int nId;
	public int nSurveyId;
	public String strTitle;
	public String strTitleEn;
	public String strTitlePs;
	public String strTitleSd;

	public static String strCreateTable = "CREATE TABLE " + strTableName
			+ " ( " + TblSectionsCols.nId.toString() + " INTEGER, "
			+ TblSectionsCols.nSurveyId.toString() + " INTEGER, "
			+ TblSectionsCols.strTitleEn.toString() + " TEXT, "
			+ TblSectionsCols.strTitlePs.toString() + " TEXT, "
			+ TblSectionsCols.strTitleSd.toString() + " TEXT )";

	public void add(TblTabs tab) {
		SQLiteDatabase db = Global.Helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(TblSectionsCols.nId.toString(), tab.nId);
		values.put(TblSectionsCols.nSurveyId.toString(), tab.nSurveyId);
		values.put(TblSectionsCols.strTitleEn.toString(), tab.strTitleEn);
		values.put(TblSectionsCols.strTitlePs.toString(), tab.strTitlePs);
		values.put(TblSectionsCols.strTitleSd.toString(), tab.strTitleSd);
		db.insert(strTableName, null, values);
		db.close(); // Closing database connection
	}

	/**
	 * The survey id is concatenated into the SQL as an integer. Each row yields nId, nSurveyId
	 * and, in column 2, the title for the current language.
	 */
	public ArrayList<TblTabs> getTabsbySurveyId(int surveyId) {
		ArrayList<TblTabs> lstModels = new ArrayList<TblTabs>();

		// Select All Query
		String selectQuery = getSelectColumns() + TblTabs.strTableName
				+ " where " + TblSectionsCols.nSurveyId.toString() + "="
				+ surveyId;

		SQLiteDatabase db = Global.Helper.getWritableDatabase();

		// Cursor object helps to retrieve the entries from DB
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				TblTabs tab = new TblTabs();
				tab.nId = Integer.parseInt(cursor.getString(0));
				tab.nSurveyId = Integer.parseInt(cursor.getString(1));
				tab.strTitle = cursor.getString(2);
				// Adding tab to list
				lstModels.add(tab);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close(); // Closing database connection
		return lstModels;
	}
	
	/**
	 * Returns the first row with this tab id, or null when there is none.
	 */
	public TblTabs getTabsbyId(int nTabId) {
		
		// Select All Query
		String selectQuery = getSelectColumns() + TblTabs.strTableName
				+ " where " + TblSectionsCols.nId.toString() + "="
				+ nTabId;

		SQLiteDatabase db = Global.Helper.getWritableDatabase();
		TblTabs model = null;

		// Cursor object helps to retrieve the entries from DB
		Cursor cursor = db.rawQuery(selectQuery, null);
		// take the first matching row
		if (cursor.moveToFirst()) {
			model = new TblTabs();
			model.nId = Integer.parseInt(cursor.getString(0));
			model.nSurveyId = Integer.parseInt(cursor.getString(1));
			model.strTitle = cursor.getString(2);
		}
		cursor.close();
		db.close(); // Closing database connection
		return model;
	}
	
	
	/**
	 * As in TblSurveys, the DELETE runs when moveToFirst steps the cursor. It returns no rows, so
	 * the loop does nothing and the method returns an empty string.
	 */
	public String deleteAllTabs()
	{
		
		String selectQuery = "DELETE FROM " + TblTabs.strTableName;
		
		SQLiteDatabase db = Global.Helper.getWritableDatabase();
		
		Cursor cursor = db.rawQuery(selectQuery, null);

		ArrayList<TblTabs> lstModels = new ArrayList<TblTabs>();
		
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				TblTabs tab = new TblTabs();
				tab.nId = Integer.parseInt(cursor.getString(0));
				tab.nSurveyId = Integer.parseInt(cursor.getString(1));
				tab.strTitle = cursor.getString(2);
				// Adding tab to list
				lstModels.add(tab);
				
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		db.close(); // Closing database connection
		
		return "";
	}

	/**
	 * Maps the language position to a title column: "0" selects strTitleEn, "1" strTitlePs and "2"
	 * strTitleSd. For any other value it returns an empty string.
	 */
	public String getSelectColumns() {

		String strColoumns = "";
		if (Global.strSurveyLanguage.equals("0")) {
			strColoumns = "SELECT  " + TblSectionsCols.nId.toString() + ","
					+ TblSectionsCols.nSurveyId.toString() + ","
					+ TblSectionsCols.strTitleEn.toString() + " FROM ";
		} else if (Global.strSurveyLanguage.equals("1")) {
			strColoumns = "SELECT  " + TblSectionsCols.nId.toString() + ","
					+ TblSectionsCols.nSurveyId.toString() + ","
					+ TblSectionsCols.strTitlePs.toString() + " FROM ";
		} else if (Global.strSurveyLanguage.equals("2")) {
			strColoumns = "SELECT  " + TblSectionsCols.nId.toString() + ","
					+ TblSectionsCols.nSurveyId.toString() + ","
					+ TblSectionsCols.strTitleSd.toString() + " FROM ";
		}
		return strColoumns;
	}

	/**
	 * Reads nId and the three titles from each element of the response's first property. The tab's
	 * survey id comes from the nSurveyId argument rather than from the response. Each tab is
	 * inserted as it is parsed, so a parse failure partway leaves the earlier tabs stored.
	 */
	public ArrayList<TblTabs> SoapTabs(SoapObject response, int nSurveyId) {

		SoapObject arrTabs = (SoapObject) response.getProperty(0);

		ArrayList<TblTabs> lstTabs = new ArrayList<TblTabs>();

		for (int t = 0; t < arrTabs.getPropertyCount(); t++) {

			SoapObject eachTab = (SoapObject) arrTabs.getProperty(t);
			TblTabs itemTab = new TblTabs();

			itemTab.nId = Integer.parseInt(eachTab.getProperty("nId")
					.toString());
			itemTab.nSurveyId = nSurveyId;
			itemTab.strTitleEn = eachTab.getProperty("strTitleEn").toString();
			itemTab.strTitlePs = eachTab.getProperty("strTitlePs").toString();
			itemTab.strTitleSd = eachTab.getProperty("strTitleSd").toString();

			add(itemTab);

			lstTabs.add(itemTab);
		}

		return lstTabs;
	}

}
