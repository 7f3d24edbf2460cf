/*
 * Caches survey definitions from a SOAP service in a local SQLite table and reads them back as
 * objects. SoapSurveys parses the response, inserts each survey through add and returns the list.
 * getSurveys, getSurveysByCategory and getSurveysById build their queries from GetSelectColoumns,
 * which fixes the seven column positions the cursor code reads. The table has no strTitle column:
 * reads put the English title into strTitle, while strTitlePs and strTitleSd are stored but not
 * read back by these queries. deleteAllSurveys empties the table.
 */
package co.fendezo.pocketsurvey.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import co.fendezo.pocketsurvey.misc.Global;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

public class TblSurveys {

	// using String enum values to refer this object, Invoke the enum value as
	// TblSurveysCols.nId.toString()
	public enum TblSurveysCols {
		/**
		 * strTitle is listed here but has no column in strCreateTable; it is only filled in memory
		 * from strTitleEn.
		 */
		nId, strTitle, strAbbreviation, nCategoryId, dtStartDate, dtEndDate, strTitleEn, strTitlePs, strTitleSd, nTemplateVersion
	}

	;

	// tbl survey table name
	public static String strTableName = "tblSurveys";

	// create Table query for Survey
	public static String strCreateTable = "CREATE TABLE " + strTableName
			+ " ( " + TblSurveysCols.nId.toString() + " INTEGER, "
			+ TblSurveysCols.strTitleEn.toString() + " TEXT, "
			+ TblSurveysCols.strAbbreviation.toString() + " TEXT, "
			+ TblSurveysCols.nCategoryId.toString() + " Integer, "
			+ TblSurveysCols.dtStartDate.toString() + " TEXT, "
			+ TblSurveysCols.dtEndDate.toString() + " TEXT ,"
			+ TblSurveysCols.strTitlePs.toString() + " TEXT ,"
			+ TblSurveysCols.strTitleSd.toString() + " TEXT ,"
			+ TblSurveysCols.nTemplateVersion.toString() + " INTEGER )";

	// tblSurvey variables
	public int nId;
	public String strTitle;
	public String strAbbreviation;
	public int nCategoryId;
	public String dtStartDate;
	public String dtEndDate;
	public String strTitleEn;
	public String strTitlePs;
	public String strTitleSd;
	public int nTemplateVersion;

	/**
	 * Writes every stored column, including the three titles and the template version; strTitle is
	 * not stored. There is no uniqueness check, so a repeated insert duplicates the survey.
	 */
	public void add(TblSurveys survey) {
		SQLiteDatabase db = Global.Helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(TblSurveysCols.nId.toString(), survey.nId);
		values.put(TblSurveysCols.nTemplateVersion.toString(),
				survey.nTemplateVersion);
		values.put(TblSurveysCols.strTitleEn.toString(), survey.strTitleEn);
		values.put(TblSurveysCols.strTitlePs.toString(), survey.strTitlePs);
		values.put(TblSurveysCols.strTitleSd.toString(), survey.strTitleSd);
		values.put(TblSurveysCols.strAbbreviation.toString(),
				survey.strAbbreviation);
		values.put(TblSurveysCols.nCategoryId.toString(), survey.nCategoryId);
		values.put(TblSurveysCols.dtStartDate.toString(), survey.dtStartDate);
		values.put(TblSurveysCols.dtEndDate.toString(), survey.dtEndDate);
		db.insert(strTableName, null, values);
		db.close(); // Closing database connection
	}

	/**
	 * The category id is bound as a parameter. Unlike getSurveys, this loop stops at column 5, so
	 * nTemplateVersion stays 0 in these results.
	 */
	public ArrayList<TblSurveys> getSurveysByCategory(String strCategoryId) {
		ArrayList<TblSurveys> lstModels = new ArrayList<TblSurveys>();

		// Select All Query
		String selectQuery = GetSelectColoumns() + TblSurveys.strTableName
				+ " where nCategoryId=?";

		SQLiteDatabase db = Global.Helper.getWritableDatabase();

		// Cursor object helps to retrieve the entries from DB
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(strCategoryId) });

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				TblSurveys model = new TblSurveys();
				model.nId = Integer.parseInt(cursor.getString(0));
				model.strTitle = cursor.getString(1);
				model.strAbbreviation = cursor.getString(2);
				model.nCategoryId = Integer.parseInt(cursor.getString(3));
				model.dtStartDate = cursor.getString(4);
				model.dtEndDate = cursor.getString(5);
				// Adding survey to list
				lstModels.add(model);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close(); // Closing database connection
		return lstModels;

	}
	
	/**
	 * rawQuery compiles the DELETE, and the cursor runs it when moveToFirst is called. A DELETE
	 * yields no rows, so the loop body does not run, and the method returns an empty string.
	 */
	public String deleteAllSurveys()
	{
		ArrayList<TblSurveys> lstModels = new ArrayList<TblSurveys>();
		
		String selectQuery = "DELETE FROM " + TblSurveys.strTableName ;
		
		SQLiteDatabase db = Global.Helper.getWritableDatabase();

		// Cursor object helps to retrieve the entries from DB
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				TblSurveys model = new TblSurveys();
				model.nId = Integer.parseInt(cursor.getString(0));
				model.strTitle = cursor.getString(1);
				model.strAbbreviation = cursor.getString(2);
				model.nCategoryId = Integer.parseInt(cursor.getString(3));
				model.dtStartDate = cursor.getString(4);
				model.dtEndDate = cursor.getString(5);
				model.nTemplateVersion = Integer.parseInt(cursor.getString(6));
				
				lstModels.add(model);
			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close(); // Closing database connection
		
		return "";
	}

	/**
	 * Returns all surveys with the same mapping as getSurveysById. Columns 3 and 6 go through
	 * parseInt, so a NULL category or template version in any row throws.
	 */
	public ArrayList<TblSurveys> getSurveys() {
		ArrayList<TblSurveys> lstModels = new ArrayList<TblSurveys>();
		
		String selectQuery = GetSelectColoumns() + TblSurveys.strTableName ;
		
		
		SQLiteDatabase db = Global.Helper.getWritableDatabase();

		// Cursor object helps to retrieve the entries from DB
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				TblSurveys model = new TblSurveys();
				model.nId = Integer.parseInt(cursor.getString(0));
				model.strTitle = cursor.getString(1);
				model.strAbbreviation = cursor.getString(2);
				model.nCategoryId = Integer.parseInt(cursor.getString(3));
				model.dtStartDate = cursor.getString(4);
				model.dtEndDate = cursor.getString(5);
				model.nTemplateVersion = Integer.parseInt(cursor.getString(6));
				
				lstModels.add(model);
			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close(); // Closing database connection
		return lstModels;
	}

	/**
	 * Column order here is the contract for every reader: 0 nId, 1 strTitleEn, 2 strAbbreviation,
	 * 3 nCategoryId, 4 dtStartDate, 5 dtEndDate, 6 nTemplateVersion. The string ends with "from "
	 * so callers append the table name and any where clause.
	 */
	public String GetSelectColoumns() {

		return "select  " + TblSurveysCols.nId.toString() + ","
				+ TblSurveysCols.strTitleEn.toString() + ","
				+ TblSurveysCols.strAbbreviation.toString() + ","
				+ TblSurveysCols.nCategoryId.toString() + ","
				+ TblSurveysCols.dtStartDate.toString() + ","
				+ TblSurveysCols.dtEndDate.toString() + ","
				+ TblSurveysCols.nTemplateVersion.toString() + " from ";
	}

	/**
	 * The id is written into the SQL as a quoted literal; the column's integer affinity converts
	 * '12' to 12 for the comparison. If several rows share the id, the loop overwrites model each
	 * time and the last row wins. When no row matches, the method returns null.
	 */
	public TblSurveys getSurveysById(int surveyId) {
		// Select All Query
		SQLiteDatabase db = Global.Helper.getWritableDatabase();
		String selectQuery = GetSelectColoumns() + TblSurveys.strTableName
				+ " where " + TblSurveysCols.nId.toString() + "='" + surveyId
				+ "'";

		TblSurveys model = null;

		// Cursor object helps to retrieve the entries from DB
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows, the last one is kept
		if (cursor.moveToFirst()) {
			do {
				model = new TblSurveys();
				model.nId = Integer.parseInt(cursor.getString(0));
				model.strTitle = cursor.getString(1);
				model.strAbbreviation = cursor.getString(2);
				model.nCategoryId = Integer.parseInt(cursor.getString(3));
				model.dtStartDate = cursor.getString(4);
				model.dtEndDate = cursor.getString(5);
				model.nTemplateVersion = Integer.parseInt(cursor.getString(6));
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close(); // Closing database connection
		return model;

	}

	/**
	 * Expects the first property of the response to be the survey array. Service field names
	 * differ from the columns: strSurveyTitleOne, Two and Three become strTitleEn, strTitlePs and
	 * strTitleSd; strAbbriviation becomes strAbbreviation; TemplateVersion becomes
	 * nTemplateVersion. nId and TemplateVersion must parse as integers. nCategoryId is not read
	 * from the response, so it is stored as 0.
	 */
	public ArrayList<TblSurveys> SoapSurveys(SoapObject response) {
		Log.i("survey", "in soap");
		ArrayList<TblSurveys> lstSurveys = new ArrayList<TblSurveys>();

		SoapObject surveys = (SoapObject) response.getProperty(0);

		for (int t = 0; t < surveys.getPropertyCount(); t++) {

			SoapObject eachSurvey = (SoapObject) surveys.getProperty(t);
			TblSurveys itemSurvey = new TblSurveys();

			itemSurvey.nId = Integer.parseInt(eachSurvey.getProperty("nId")
					.toString());
			itemSurvey.strTitleEn = eachSurvey.getProperty("strSurveyTitleOne")
					.toString();
			itemSurvey.strTitlePs = eachSurvey.getProperty("strSurveyTitleTwo")
					.toString();
			itemSurvey.strTitleSd = eachSurvey.getProperty("strSurveyTitleThree")
					.toString();

			itemSurvey.strAbbreviation = eachSurvey.getProperty("strAbbriviation")
					.toString();
			itemSurvey.dtStartDate = eachSurvey.getProperty("dtStartDate")
					.toString();
			itemSurvey.dtEndDate = eachSurvey.getProperty("dtEndDate")
					.toString();
			itemSurvey.nTemplateVersion = Integer.parseInt(eachSurvey.getProperty("TemplateVersion")
					.toString());
		
			
			add(itemSurvey);

			lstSurveys.add(itemSurvey);
			
			Log.i("survey", "for done");
		}
		
		return lstSurveys;
	}
}
