/*
 * Holds localized UI text, keyed by resource key and language id, in a local table.
 * SoapAppResources fills the table from a SOAP response through add, and the getResources
 * overloads read one key for the current app language, all rows of one language, or everything.
 * Every method opens and closes the database through Global.Helper, and reads map columns by
 * position in the order nId, nLanguageId, strKey, strText, strHint.
 */
package co.fendezo.pocketsurvey.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import co.fendezo.pocketsurvey.misc.Global;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

public class TblAppResources
{
	public static String strTableName = "TblAppResources";

	/**
	 * No key is declared, so the same key and language can be stored more than once.
	 */
	public static String strCreateTable = "CREATE TABLE " + strTableName
			+ " ( " + TblAppResourceCols.nId.toString() + " INTEGER, "
			+ TblAppResourceCols.nLanguageId.toString() + " Integer, "
			+ TblAppResourceCols.strKey.toString() + " TEXT, "
			+ TblAppResourceCols.strText.toString() + " TEXT,"
			+ TblAppResourceCols.strHint.toString() + " TEXT)";

	public enum TblAppResourceCols
	{
		nId, nLanguageId, strKey, strText, strHint
	}

	public int nId;
	public int nLanguageId;
	public String strKey;
	public String strText;
	public String strHint;

	// Adding new TblAppResources
	public void add(TblAppResources resource)
	{
		// Stores the fields of the argument, not of this instance.
		SQLiteDatabase db = Global.Helper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(TblAppResourceCols.nId.toString(), resource.nId);
		values.put(TblAppResourceCols.nLanguageId.toString(),
				resource.nLanguageId);
		values.put(TblAppResourceCols.strKey.toString(), resource.strKey);
		values.put(TblAppResourceCols.strText.toString(), resource.strText);
		values.put(TblAppResourceCols.strHint.toString(), resource.strHint);

		// Inserting Row
		db.insert(strTableName, null, values);
		db.close(); // Closing database connection
	}

	// single resource for the current app language
	public TblAppResources getResources(String strKey)
	{
		// Stays null when no row matches, which is what callers receive for an unknown key or for
		// a language with no text.
		TblAppResources contact = null;
		SQLiteDatabase db = Global.Helper.getWritableDatabase();
		// The language comes from Global.nAppLanguage at call time and is quoted. The column's
		// integer affinity makes SQLite compare '2' as 2, so the row still matches. Only the key
		// is bound as a parameter.
		String selectQuery = "select  " + TblAppResourceCols.nId.toString()
				+ "," + TblAppResourceCols.nLanguageId.toString() + ","
				+ TblAppResourceCols.strKey.toString() + ","
				+ TblAppResourceCols.strText.toString() + ","
				+ TblAppResourceCols.strHint.toString() + " from "
				+ strTableName + " where nLanguageId='" + Global.nAppLanguage
				+ "' and strKey=?";
		Cursor cursor = db.rawQuery(selectQuery,
				new String[] { String.valueOf(strKey) });

		// If the key was stored more than once for this language, only the first matching row is
		// used.
		if (cursor.moveToFirst())
		{
			contact = new TblAppResources();

			contact.nId = Integer.parseInt(cursor.getString(0));
			contact.nLanguageId = Integer.parseInt(cursor.getString(1));
			contact.strKey = cursor.getString(2);
			contact.strText = cursor.getString(3);
			contact.strHint = cursor.getString(4);
		}
		cursor.close();
		db.close();
		return contact;
	}

	/**
	 * Returns all resources of the given language; when there are none, the result is an empty
	 * list, not null.
	 */
	public ArrayList<TblAppResources> getResources(int nLanguageId)
	{
		ArrayList<TblAppResources> contactList = new ArrayList<TblAppResources>();
		SQLiteDatabase db = Global.Helper.getWritableDatabase();
		String selectQuery = "select  " + TblAppResourceCols.nId.toString()
				+ "," + TblAppResourceCols.nLanguageId.toString() + ","
				+ TblAppResourceCols.strKey.toString() + ","
				+ TblAppResourceCols.strText.toString() + ","
				+ TblAppResourceCols.strHint.toString() + " from "
				+ strTableName + " where nLanguageId='" + nLanguageId + "'";
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst())
		{
			do
			{
				TblAppResources contact = new TblAppResources();
				contact.nId = Integer.parseInt(cursor.getString(0));
				contact.nLanguageId = Integer.parseInt(cursor.getString(1));
				contact.strKey = cursor.getString(2);
				contact.strText = cursor.getString(3);
				contact.strHint = cursor.getString(4);
				contactList.add(contact);
			}
			while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return contactList;
	}

	/**
	 * Returns every stored resource of every language, reading columns by their position in
	 * strCreateTable.
	 */
	public ArrayList<TblAppResources> getResources()
	{
		ArrayList<TblAppResources> contactList = new ArrayList<TblAppResources>();
		// Select All Query
		SQLiteDatabase db = Global.Helper.getWritableDatabase();
		String selectQuery = "select  * from " + strTableName;
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst())
		{
			do
			{
				TblAppResources contact = new TblAppResources();
				contact.nId = Integer.parseInt(cursor.getString(0));
				contact.nLanguageId = Integer.parseInt(cursor.getString(1));
				contact.strKey = cursor.getString(2);
				contact.strText = cursor.getString(3);
				contact.strHint = cursor.getString(4);
				contactList.add(contact);
			}
			while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return contactList;
	}

	/**
	 * Reads the resources from the first property of the response, and each child's Name becomes
	 * strText. Each entry is inserted as soon as it is parsed, so a failed parse leaves the
	 * earlier entries stored, and repeated calls add duplicate rows.
	 */
	public ArrayList<TblAppResources> SoapAppResources(SoapObject itemList)
	{
		ArrayList<TblAppResources> list = new ArrayList<TblAppResources>();

		SoapObject list1 = (SoapObject) itemList.getProperty(0);
		for (int j = 0; j < list1.getPropertyCount(); j++)
		{
			SoapObject op = (SoapObject) list1.getProperty(j);
			TblAppResources tar = new TblAppResources();
			tar.nId = Integer.parseInt(op.getProperty("Id").toString());
			tar.nLanguageId = Integer.parseInt(op.getProperty("LanguageId")
					.toString());
			tar.strKey = op.getProperty("Key").toString();
			tar.strText = op.getProperty("Name").toString();
			tar.strHint = op.getProperty("Hint").toString();

			add(tar);
			list.add(tar);
		}

		return list;
	}

}
