/*
 * Keeps the list of app languages in a local table. SoapLanguages turns a SOAP response into rows
 * and stores each one through add, and the two getters read them back either as full objects or as
 * titles only. Each method opens and closes the database through Global.Helper.
 */
package co.fendezo.pocketsurvey.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import co.fendezo.pocketsurvey.misc.Global;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

public class TblAppLanguages
{
	public static String strTableName = "tblAppLanguages";
	/**
	 * The columns carry no key or uniqueness rule, so each insert adds a row even when that id
	 * already exists.
	 */
	public static String strCreateTable = "CREATE TABLE " + strTableName
			+ " ( " + TblLanguagesCols.nId.toString() + " INTEGER, "
			+ TblLanguagesCols.strTitle.toString() + " TEXT, "
			+ TblLanguagesCols.strIdentifier.toString() + " TEXT, "
			+ TblLanguagesCols.Picture.toString() + " TEXT)";

	public enum TblLanguagesCols
	{
		nId, strTitle, strIdentifier, Picture
	}

	public int nId;
	public String strTitle;
	public String strIdentifier;
	public String Picture;

	// Adding new language
	public void add(TblAppLanguages language)
	{
		// Writes the four fields of the argument, not of this instance, so any instance can act as
		// the store.
		SQLiteDatabase db = Global.Helper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(TblLanguagesCols.nId.toString(), language.nId);
		values.put(TblLanguagesCols.strTitle.toString(), language.strTitle);
		values.put(TblLanguagesCols.strIdentifier.toString(),
				language.strIdentifier);
		values.put(TblLanguagesCols.Picture.toString(), language.Picture);

		// Inserting Row
		db.insert(strTableName, null, values);
		db.close(); // Closing database connection
	}

	/**
	 * Reads every language with no ORDER BY, mapping columns by position as laid out in
	 * strCreateTable.
	 */
	public ArrayList<TblAppLanguages> getLanguages()
	{
		ArrayList<TblAppLanguages> list = new ArrayList<TblAppLanguages>();
		// Select All Query
		String selectQuery = "select  * from " + strTableName;

		SQLiteDatabase db = Global.Helper.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst())
		{
			do
			{
				TblAppLanguages lang = new TblAppLanguages();
				lang.nId = Integer.parseInt(cursor.getString(0));
				lang.strTitle = cursor.getString(1);
				lang.strIdentifier = cursor.getString(2);
				lang.Picture = cursor.getString(3);

				list.add(lang);
			}
			while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return list;
	}

	/**
	 * Returns only the titles, taken from column 1, with no ORDER BY applied.
	 */
	public ArrayList<String> getLanguagesForDropdown()
	{
		ArrayList<String> list = new ArrayList<String>();
		// Select All Query
		String selectQuery = "select  * from " + strTableName;

		SQLiteDatabase db = Global.Helper.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding the titles to list
		if (cursor.moveToFirst())
		{
			do
			{
				list.add(cursor.getString(1));
			}
			while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return list;
	}

	/**
	 * Expects the languages as the first property of the response, each child carrying Id,
	 * Language, Identifier and Picture. Each parsed entry is inserted at once and also returned,
	 * so calling this twice stores duplicates.
	 */
	public ArrayList<TblAppLanguages> SoapLanguages(SoapObject itemList)
	{
		ArrayList<TblAppLanguages> list = new ArrayList<TblAppLanguages>();

		SoapObject list1 = (SoapObject) itemList.getProperty(0);
		for (int j = 0; j < list1.getPropertyCount(); j++)
		{

			SoapObject lang = (SoapObject) list1.getProperty(j);
			TblAppLanguages language = new TblAppLanguages();
			// A non-numeric Id throws NumberFormatException before this language or any later one
			// is stored, while the earlier ones stay in the table.
			language.nId = Integer.parseInt(lang.getProperty("Id").toString());
			language.strTitle = lang.getProperty("Language").toString();
			language.strIdentifier = lang.getProperty("Identifier").toString();
			language.Picture = lang.getProperty("Picture").toString();

			add(language);
			list.add(language);
		}

		return list;
	}
}
