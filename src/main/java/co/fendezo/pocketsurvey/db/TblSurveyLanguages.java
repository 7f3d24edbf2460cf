/*
 * Stores the languages each survey is offered in, as rows tagged with the survey id in a local
 * SQLite table. SoapLanguages turns a service response into objects, inserts each through add and
 * returns them. getLanguages lists a survey's rows, and getSelectedLanguage picks one of them by
 * the position held in Global.strSurveyLanguage. Each query or insert opens the shared writable
 * database and closes it before returning.
 */
package co.fendezo.pocketsurvey.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import co.fendezo.pocketsurvey.misc.Global;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

public class TblSurveyLanguages {

	// using String enum values to refer this object, Invoke the enum value as
	// TblLanguagesCols.nId.toString()
	public enum TblLanguagesCols {
		/**
		 * Enum order differs from the table's column order, so cursor indices follow
		 * strCreateTable: 0 nId, 1 nSurveyId, 2 strTitle, 3 strIdentifier, 4 strAlignment.
		 */
		nId, strTitle, nSurveyId, strIdentifier, strAlignment
	};

	// survey languages table name
	public static String strTableName = "tblSurveyLanguages";

	// create Table query for survey languages
	public static String strCreateTable = "CREATE TABLE " + strTableName
			+ " ( " + TblLanguagesCols.nId.toString() + " INTEGER, "
			+ TblLanguagesCols.nSurveyId.toString() + " Integer, "
			+ TblLanguagesCols.strTitle.toString() + " TEXT, "
			+ TblLanguagesCols.strIdentifier.toString() + " TEXT, "
			+ TblLanguagesCols.strAlignment.toString() + " TEXT)";

	// survey language variables
	public int nId;
	public String strTitle;
	public int nSurveyId;
	public String strIdentifier;
	public String strAlignment;

	/**
	 * Inserts one row with all five fields. Nothing checks for an existing row, so repeating the
	 * call for the same language stores a duplicate.
	 */
	public void add(TblSurveyLanguages entity) {
		SQLiteDatabase db = Global.Helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(TblLanguagesCols.nId.toString(), entity.nId);
		values.put(TblLanguagesCols.strTitle.toString(), entity.strTitle);
		values.put(TblLanguagesCols.nSurveyId.toString(), entity.nSurveyId);
		values.put(TblLanguagesCols.strIdentifier.toString(),
				entity.strIdentifier);
		values.put(TblLanguagesCols.strAlignment.toString(),
				entity.strAlignment);
		db.insert(strTableName, null, values);
		db.close(); // Closing database connection
	}

	/**
	 * Returns every row for the survey in the order the query yields them, since there is no ORDER
	 * BY. An unknown id gives an empty list, not null.
	 */
	public ArrayList<TblSurveyLanguages> getLanguages(int surveyId) {
		ArrayList<TblSurveyLanguages> lstModels = new ArrayList<TblSurveyLanguages>();

		// Select All Query
		String selectQuery = "select  * from " + TblSurveyLanguages.strTableName
				+ " where nSurveyId='" + surveyId + "'";

		SQLiteDatabase db = Global.Helper.getWritableDatabase();

		// Cursor object helps to retrieve the entries from DB
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				TblSurveyLanguages model = new TblSurveyLanguages();
				model.nId = Integer.parseInt(cursor.getString(0));
				model.nSurveyId = Integer.parseInt(cursor.getString(1));
				model.strTitle = cursor.getString(2);
				model.strIdentifier = cursor.getString(3);
				model.strAlignment = cursor.getString(4);
				// Adding language to list
				lstModels.add(model);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close(); // Closing database connection
		return lstModels;
	}
	
	
	/**
	 * Global.strSurveyLanguage is read as a zero-based row position, not a language id. With value
	 * "1" and rows A, B, C, counter is 0 at A and 1 at B, so B is copied. If the position is past
	 * the last row, the returned object keeps its defaults (ids 0, strings null) rather than being
	 * null. A non-numeric value makes parseInt throw.
	 */
	public TblSurveyLanguages getSelectedLanguage(int surveyId) {
		TblSurveyLanguages model = new TblSurveyLanguages();

		// Select All Query
		String selectQuery = "select  * from " + TblSurveyLanguages.strTableName
				+ " where nSurveyId='" + surveyId + "'";

		SQLiteDatabase db = Global.Helper.getWritableDatabase();

		// Cursor object helps to retrieve the entries from DB
		Cursor cursor = db.rawQuery(selectQuery, null);

		int counter=0;
		int selectedlanguage=Integer.parseInt(Global.strSurveyLanguage);
		// the selected language is the row at the position of Global.strSurveyLanguage
		if (cursor.moveToFirst()) {
			do {
				
				if (counter==selectedlanguage) {
					model.nId = Integer.parseInt(cursor.getString(0));
					model.nSurveyId = Integer.parseInt(cursor.getString(1));
					model.strTitle = cursor.getString(2);
					model.strIdentifier = cursor.getString(3);
					model.strAlignment = cursor.getString(4);
					break;
				}
				counter++;
				
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close(); // Closing database connection
		return model;
	}

	/**
	 * Maps the service's Id, Language, SurveyId, Identifier and Direction fields onto nId,
	 * strTitle, nSurveyId, strIdentifier and strAlignment. Each language is stored before it is
	 * added to the returned list.
	 */
	public ArrayList<TblSurveyLanguages> SoapLanguages(SoapObject response) {
		ArrayList<TblSurveyLanguages> lstLanguages = new ArrayList<TblSurveyLanguages>();

		SoapObject languages = (SoapObject) response.getProperty(0);

		for (int t = 0; t < languages.getPropertyCount(); t++) {

			SoapObject eachLanguages = (SoapObject) languages.getProperty(t);
			TblSurveyLanguages itemLanguage = new TblSurveyLanguages();

			itemLanguage.nId = Integer.parseInt(eachLanguages.getProperty(
					"Id").toString());
			itemLanguage.strTitle = eachLanguages.getProperty("Language")
					.toString();
			itemLanguage.nSurveyId = Integer.parseInt(eachLanguages
					.getProperty("SurveyId").toString());
			itemLanguage.strIdentifier = eachLanguages.getProperty("Identifier").toString();
			itemLanguage.strAlignment = eachLanguages.getProperty("Direction").toString();

			add(itemLanguage);

			lstLanguages.add(itemLanguage);
		}
		return lstLanguages;
	}
}
