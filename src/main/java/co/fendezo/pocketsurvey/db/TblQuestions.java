/*
 * Reads and writes question rows in the tblQuestions SQLite table, and uses the same class both as
 * the row holder and as the access object. Every reader builds its SQL by appending the table name
 * and a where clause to getSelectColumns, then copies cursor positions 0 to 11 into fresh
 * instances. Global.strSurveyLanguage decides which of the three title columns lands in strTitle,
 * so the language must be set before any read. Global.Helper supplies the database, and each
 * method opens it and closes it again before returning. SoapQuestions parses a SOAP payload and
 * inserts each question through add.
 */
package co.fendezo.pocketsurvey.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import co.fendezo.pocketsurvey.misc.Global;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

/**
 * One instance is either a caller-side holder of question data or a row read back by one of the
 * query methods below; readers always build new instances and leave the receiver unchanged.
 */
public class TblQuestions {
	public int nId, nSectionId, nParentId, nOptionId;
	/**
	 * On read only strTitle is filled, from the column for the current survey language; on write
	 * add stores strTitleEn, strTitlePs and strTitleSd, and strTitle is not persisted.
	 */
	public String strTitle, strTitleEn, strValue, strControlType, strTitleSd;
	public String strTitlePs;
	/**
	 * Persisted as the TEXT values "true" or "false" and turned back into booleans with
	 * Boolean.valueOf, which gives false for null or any text other than a case-insensitive
	 * "true".
	 */
	public boolean bIsComment, bIsHidden, bIsRequired, bIsParentEnabled;
	public int nSize;
	public int nTabId;
	public Object objInputControl, objLabelControl;
	public int nRecordNo;
	public EditText objCommentBox;

	/**
	 * Each constant's name doubles as its SQL column name through toString(), so renaming a
	 * constant renames the column in CREATE TABLE, in add and in every query string; the order
	 * here is not the SELECT order readers rely on.
	 */
	public static enum TblQuestionsCols {nId,nSectionId,nParentId,nOptionId,strTitleEn,nSize,bIsComment,bIsHidden,bIsRequired,bIsParentEnabled,strControlType,strTitlePs,strTitleSd,nTabId};

	public static String strTableName = "tblQuestions";
	/**
	 * The table has no primary key or unique constraint, so the same nId can be inserted more than
	 * once; single-row readers then keep the last matching row.
	 */
	public static String strCreateTable = "CREATE TABLE " + strTableName + " ( " +
	TblQuestionsCols.nId.toString() + " INTEGER, "	+
	TblQuestionsCols.nSectionId.toString() + " INTEGER, " +
	TblQuestionsCols.nParentId.toString() + " INTEGER, " +
	TblQuestionsCols.nOptionId.toString() + " INTEGER,"	+
	TblQuestionsCols.strTitleEn.toString() + " TEXT, "	+
	TblQuestionsCols.nSize.toString() + " INTEGER, " +
	TblQuestionsCols.bIsComment.toString() + " TEXT,"+
	TblQuestionsCols.bIsHidden.toString() + " TEXT,"+
	TblQuestionsCols.bIsRequired.toString() + " TEXT,"+
	TblQuestionsCols.bIsParentEnabled.toString() + " TEXT,"+
	TblQuestionsCols.strControlType.toString() + " TEXT, "	+
	TblQuestionsCols.strTitlePs.toString() + " TEXT, "	+
	TblQuestionsCols.strTitleSd.toString() + " TEXT, "	+
	TblQuestionsCols.nTabId.toString() + " INTEGER)";

	/**
	 * Finds a question under nParentId whose title in the current survey language equals strTitle,
	 * and returns null when nothing matches or when the language code is not "0", "1" or "2",
	 * because the cursor then stays null.
	 */
	public TblQuestions getQuestionIdByText (String strTitle,int nParentId)
	{
		TblQuestions m = new TblQuestions();

		String strSQL = "";

		SQLiteDatabase db = Global.Helper.getWritableDatabase();

		Cursor c=null;

		// Language codes "0", "1" and "2" select strTitleEn, strTitlePs and strTitleSd; the choice
		// must match getSelectColumns so that cursor position 4 is the same column as the one
		// filtered here.
		if(Global.strSurveyLanguage.equals("0"))
		{
			strSQL = getSelectColumns() + TblQuestions.strTableName + " where " +
					TblQuestionsCols.nParentId.toString() + "=" + nParentId + " and " +
					TblQuestionsCols.strTitleEn.toString() + "=?";
			// The title is bound as a query argument, while nParentId is an int and is
			// concatenated straight into the SQL text.
			c = db.rawQuery(strSQL, new String[]{String.valueOf(strTitle)});
		}
		else if(Global.strSurveyLanguage.equals("1"))
		{
			strSQL = getSelectColumns() + TblQuestions.strTableName + " where " +
					TblQuestionsCols.nParentId.toString() + "=" + nParentId + " and " +
					TblQuestionsCols.strTitlePs.toString() + "=?";
			c = db.rawQuery(strSQL, new String[]{String.valueOf(strTitle)});
		}
		else if(Global.strSurveyLanguage.equals("2"))
		{
			strSQL = getSelectColumns() + TblQuestions.strTableName + " where " +
					TblQuestionsCols.nParentId.toString() + "=" + nParentId + " and " +
					TblQuestionsCols.strTitleSd.toString() + "=?";
			c = db.rawQuery(strSQL, new String[]{String.valueOf(strTitle)});
		}


		if  (null!=c)
		{
			if (c.getCount()>0)
			{
				if (c.moveToFirst()) {
					// The same object is overwritten on every row, so when several rows match, the
					// fields come from the last one.
					do {
						m.nId = c.getInt(0);
						m.nSectionId = c.getInt(1);
						m.nParentId = c.getInt(2);
						m.nOptionId = c.getInt(3);
						m.strTitle = c.getString(4);
						m.nSize = c.getInt(5);
						m.bIsComment = Boolean.valueOf(c.getString(6));
						m.bIsHidden = Boolean.valueOf(c.getString(7));
						m.bIsRequired = Boolean.valueOf(c.getString(8));
						m.bIsParentEnabled = Boolean.valueOf(c.getString(9));
						m.strControlType=c.getString(10);
						m.nTabId=c.getInt(11);
					} while (c.moveToNext());
				}
				if (c != null) {
					c.close();
					db.close();
				}
			}
			else
			{
				// No match: the cursor and database are released before returning null, so callers
				// get null rather than an empty instance.
				c.close();
				db.close();
				return null;
			}
		}
		else
		{
			db.close();
			return null;
		}

		db.close ();

		return m;
	}

	/**
	 * Returns the "select ... from " prefix, with the trailing " from " left for callers to append
	 * the table name and an optional where clause. The column order is nId, nSectionId, nParentId,
	 * nOptionId, title, nSize, bIsComment, bIsHidden, bIsRequired, bIsParentEnabled,
	 * strControlType, nTabId, which is the index order 0 to 11 that every reader uses. Only
	 * position 4 changes with the language. For any other code it returns an empty string, and the
	 * caller's SQL then starts with the bare table name.
	 */
	public String getSelectColumns()
	{
		String strSelectStatement="";

		if(Global.strSurveyLanguage.equals("0"))
		{
			strSelectStatement="select  " +
					TblQuestionsCols.nId.toString() + "," +
					TblQuestionsCols.nSectionId.toString() + "," +
					TblQuestionsCols.nParentId.toString() + "," +
					TblQuestionsCols.nOptionId.toString() + "," +
					TblQuestionsCols.strTitleEn.toString() + "," +
					TblQuestionsCols.nSize.toString() + "," +
					TblQuestionsCols.bIsComment.toString()+ "," +
					TblQuestionsCols.bIsHidden.toString()+ "," +
					TblQuestionsCols.bIsRequired.toString()+ "," +
					TblQuestionsCols.bIsParentEnabled.toString()+ "," +
					TblQuestionsCols.strControlType.toString()+"," +
					TblQuestionsCols.nTabId.toString()+" from ";

			return strSelectStatement;
		}
		else if(Global.strSurveyLanguage.equals("1"))
		{
			// Same list as the "0" branch, with strTitlePs at position 4.
			strSelectStatement="select  " +
					TblQuestionsCols.nId.toString() + "," +
					TblQuestionsCols.nSectionId.toString() + "," +
					TblQuestionsCols.nParentId.toString() + "," +
					TblQuestionsCols.nOptionId.toString() + "," +
					TblQuestionsCols.strTitlePs.toString() + "," +
					TblQuestionsCols.nSize.toString() + "," +
					TblQuestionsCols.bIsComment.toString()+ "," +
					TblQuestionsCols.bIsHidden.toString()+ "," +
					TblQuestionsCols.bIsRequired.toString()+ "," +
					TblQuestionsCols.bIsParentEnabled.toString()+ "," +
					TblQuestionsCols.strControlType.toString()+"," +
					TblQuestionsCols.nTabId.toString()+
					" from ";

			return strSelectStatement;
		}
		else if(Global.strSurveyLanguage.equals("2"))
		{
			// Same list again, with strTitleSd at position 4.
			strSelectStatement="select  " +
					TblQuestionsCols.nId.toString() + "," +
					TblQuestionsCols.nSectionId.toString() + "," +
					TblQuestionsCols.nParentId.toString() + "," +
					TblQuestionsCols.nOptionId.toString() + "," +
					TblQuestionsCols.strTitleSd.toString() + "," +
					TblQuestionsCols.nSize.toString() + "," +
					TblQuestionsCols.bIsComment.toString()+ "," +
					TblQuestionsCols.bIsHidden.toString()+ "," +
					TblQuestionsCols.bIsRequired.toString()+ "," +
					TblQuestionsCols.bIsParentEnabled.toString()+ "," +
					TblQuestionsCols.strControlType.toString()+"," +
					TblQuestionsCols.nTabId.toString()+
					" from ";

			return strSelectStatement;
		}
		else {
			return strSelectStatement;
		}
	}

	/**
	 * True when the table holds at least one row of any kind; it counts the rows of a full select.
	 */
	public boolean hasQuestions ()
	{
		boolean blnHasQuestions=false;

		SQLiteDatabase db = Global.Helper.getWritableDatabase();

		String strSQL="SELECT  * FROM "+ TblQuestions.strTableName;
		Cursor c = db.rawQuery(strSQL,null);

		if  (null!=c)
		{
			if (c.getCount()>0)
			{
				blnHasQuestions=true;
			}
			else
				blnHasQuestions=false;
		}
		else
			blnHasQuestions=false;

		c.close();
		db.close ();

		return blnHasQuestions;
	}

	/**
	 * Inserts one row from m and then closes the database, so loading n questions through
	 * SoapQuestions opens and closes the database n times.
	 */
	public void add(TblQuestions m)
	{
		SQLiteDatabase db = Global.Helper.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put(TblQuestionsCols.nId.toString(), m.nId);
		values.put(TblQuestionsCols.nSectionId.toString(), m.nSectionId);
		values.put(TblQuestionsCols.nParentId.toString(), m.nParentId);
		values.put(TblQuestionsCols.nOptionId.toString(), m.nOptionId);
		values.put(TblQuestionsCols.strTitleEn.toString(), m.strTitleEn);
		values.put(TblQuestionsCols.strTitlePs.toString(), m.strTitlePs);
		values.put(TblQuestionsCols.strTitleSd.toString(), m.strTitleSd);
		values.put(TblQuestionsCols.nSize.toString(), m.nSize);
		// String.valueOf of a boolean is "true" or "false", so each flag is stored as exactly that
		// text, which Boolean.valueOf parses back on read.
		if(String.valueOf(m.bIsComment).equals("false")){
			values.put(TblQuestionsCols.bIsComment.toString(), "false");
		}
		else{
			values.put(TblQuestionsCols.bIsComment.toString(), "true");
		}
		if(String.valueOf(m.bIsHidden).equals("false")){
			values.put(TblQuestionsCols.bIsHidden.toString(), "false");
		}
		else{
			values.put(TblQuestionsCols.bIsHidden.toString(), "true");
		}
		if(String.valueOf(m.bIsRequired).equals("false")){
			values.put(TblQuestionsCols.bIsRequired.toString(), "false");
		}
		else{
			values.put(TblQuestionsCols.bIsRequired.toString(), "true");
		}
		if(String.valueOf(m.bIsParentEnabled).equals("false")){
			values.put(TblQuestionsCols.bIsParentEnabled.toString(), "false");
		}
		else{
			values.put(TblQuestionsCols.bIsParentEnabled.toString(), "true");
		}
		// strControlType drives every type filter below, for example 'Item', 'Column',
		// 'GeoLocation' and 'Location', so the stored text must match those literals exactly.
		values.put(TblQuestionsCols.strControlType.toString(), m.strControlType);
		values.put(TblQuestionsCols.nTabId.toString(), m.nTabId);

		db.insert(strTableName, null, values);
		db.close();
	}

	/**
	 * Returns every row under nParentId, whatever its option or control type. An empty match gives
	 * null, not an empty list, and an exception part-way through gives the rows read up to that
	 * point.
	 */
	public ArrayList<TblQuestions> tblQuestionsGetByParentId (int nParentId)
	{
		ArrayList<TblQuestions> objArr = new ArrayList<TblQuestions>();
		SQLiteDatabase db = Global.Helper.getWritableDatabase();

		TblQuestions m;
		Cursor c=null;

		// nParentId is concatenated as an int, so no quoting is needed; for example 12 gives "...
		// where nParentId=12".
		String strSQL=getSelectColumns()+TblQuestions.strTableName+" where "+TblQuestions.TblQuestionsCols.nParentId.toString()+"="+nParentId;
		c = db.rawQuery(strSQL,null);

		try
		{
			if  (null!=c)
			{
				if (c.getCount()>0)
				{
					if (c.moveToFirst()) {
						do
						{
							m = new TblQuestions();
							m.nId=c.getInt(0);
							m.nSectionId=c.getInt(1);
							m.nParentId=c.getInt(2);
							m.nOptionId=c.getInt(3);
							m.strTitle =c.getString(4);
							m.nSize=c.getInt(5);
							m.bIsComment = Boolean.valueOf(c.getString(6));
							m.bIsHidden =  Boolean.valueOf(c.getString(7));
							m.bIsRequired =  Boolean.valueOf(c.getString(8));
							m.bIsParentEnabled = Boolean.valueOf(c.getString(9));
							m.strControlType = c.getString(10);
							m.nTabId=c.getInt(11);
							objArr.add(m);
						} while (c.moveToNext());
					}
					// Returning inside try still runs the finally block, so the cursor and
					// database are closed before the list reaches the caller.
					return objArr;
				}
			}
		}
		catch (Exception ex) {
			return objArr;
		}
		finally {
			if (c != null) {
				c.close();
				db.close();
			}
		}
		// Reached only when the cursor is null or has no rows, so callers must check for null
		// rather than for an empty list.
		return null;
	}

	/**
	 * Like tblQuestionsGetByParentId, but it leaves out rows whose nOptionId is -1, which are
	 * exactly the rows hasChildQuestions counts. The null and empty rules are the same.
	 */
	public ArrayList<TblQuestions> getQuestionsByParentId(int nParentId)
	{
		ArrayList<TblQuestions> objArr = new ArrayList<TblQuestions>();

		SQLiteDatabase db = Global.Helper.getWritableDatabase();

		TblQuestions m;
		Cursor c=null;

		// For example, parent 8 builds "... where nParentId=8 and nOptionId!=-1".
		String strSQL=getSelectColumns()+TblQuestions.strTableName+" where " +
				TblQuestions.TblQuestionsCols.nParentId.toString()+
				"="+
				nParentId+" and " +
				TblQuestions.TblQuestionsCols.nOptionId.toString()+"!=-1";
		c = db.rawQuery(strSQL,null);

		try
		{
			if  (null!=c)
			{
				if (c.getCount()>0)
				{
					if (c.moveToFirst()) {
						do
						{
							m = new TblQuestions();

							m.nId=c.getInt(0);
							m.nSectionId=c.getInt(1);
							m.nParentId=c.getInt(2);
							m.nOptionId=c.getInt(3);
							m.strTitle =c.getString(4);
							m.nSize=c.getInt(5);
							m.bIsComment = Boolean.valueOf(c.getString(6));
							m.bIsHidden =  Boolean.valueOf(c.getString(7));
							m.bIsRequired =  Boolean.valueOf(c.getString(8));
							m.bIsParentEnabled = Boolean.valueOf(c.getString(9));
							m.strControlType = c.getString(10);
							m.nTabId=c.getInt(11);

							objArr.add(m);
						} while (c.moveToNext());
					}
					return objArr;
				}
			}
		}
		catch (Exception ex) {
			return objArr;
		}
		finally {

			if (c != null) {
				c.close();
				db.close();
			}
		}
		return null;
	}

	/**
	 * Rows under nParentId that are tied to option nOptionId; both values are matched exactly.
	 * Returns null when nothing matches.
	 */
	public ArrayList<TblQuestions> getOptionalQuestions(int nParentId,int nOptionId)
	{
		ArrayList<TblQuestions> objArr = new ArrayList<TblQuestions>();

		SQLiteDatabase db = Global.Helper.getWritableDatabase();

		TblQuestions m;
		Cursor c=null;

		String strSQL=getSelectColumns()+TblQuestions.strTableName+" where " +
				TblQuestions.TblQuestionsCols.nParentId.toString()+
				"="+
				nParentId +" and " +
				TblQuestions.TblQuestionsCols.nOptionId.toString()+
				"="+nOptionId;
		c = db.rawQuery(strSQL,null);

		try
		{
			if  (null!=c)
			{
				if (c.getCount()>0)
				{
					if (c.moveToFirst()) {
						do
						{
							m = new TblQuestions();
							m.nId=c.getInt(0);
							m.nSectionId=c.getInt(1);
							m.nParentId=c.getInt(2);
							m.nOptionId=c.getInt(3);
							m.strTitle =c.getString(4);
							m.nSize=c.getInt(5);
							m.bIsComment = Boolean.valueOf(c.getString(6));
							m.bIsHidden =  Boolean.valueOf(c.getString(7));
							m.bIsRequired =  Boolean.valueOf(c.getString(8));
							m.bIsParentEnabled = Boolean.valueOf(c.getString(9));
							m.strControlType = c.getString(10);
							m.nTabId=c.getInt(11);

							objArr.add(m);
						} while (c.moveToNext());
					}
					return objArr;
				}
			}
		}
		catch (Exception ex) {
			return objArr;
		}
		finally {

			if (c != null) {
				c.close();
				db.close();
			}
		}
		return null;
	}

	/**
	 * Looks up the 'Item' row under nParentId whose title in the current survey language equals
	 * strTitle. It returns the last matching row, or null when none matches or the language code
	 * is unrecognised.
	 */
	public TblQuestions getItemQuestion(int nParentId, String strTitle)
	{
		TblQuestions m=new TblQuestions();
		Cursor c=null;

		SQLiteDatabase db = Global.Helper.getWritableDatabase();
		String strSQL="";

			if(Global.strSurveyLanguage.equals("0"))
			{
				strSQL=getSelectColumns()+TblQuestions.strTableName+" where " +
						 TblQuestions.TblQuestionsCols.nParentId.toString()+
						 "="+
						 nParentId+
						 " and "+
						 TblQuestions.TblQuestionsCols.strControlType.toString()+
                         "="+
						 "'"+"Item"+"'"+
						 " and "+
						 TblQuestions.TblQuestionsCols.strTitleEn.toString()+
                         "=?";
				c = db.rawQuery(strSQL,new String[]{String.valueOf(strTitle)});
			}
			else if(Global.strSurveyLanguage.equals("1"))
			{
				strSQL=getSelectColumns()+ TblQuestions.strTableName+" where " +
						 TblQuestions.TblQuestionsCols.nParentId.toString()+
						 "="+
						 nParentId+
						 " and "+
						 TblQuestions.TblQuestionsCols.strControlType.toString() +
						 "="+
						 "'"+"Item"+"'"+
						 " and "+ TblQuestions.TblQuestionsCols.strTitlePs.toString() +
						 "=?";
				c = db.rawQuery(strSQL,new String[]{String.valueOf(strTitle)});
			}
			else if(Global.strSurveyLanguage.equals("2"))
			{
				strSQL=getSelectColumns() + TblQuestions.strTableName+" where " +
						 TblQuestions.TblQuestionsCols.nParentId.toString()+
						 "="+
						 nParentId+
						 " and "+
						 TblQuestions.TblQuestionsCols.strControlType.toString() +
                         "="+
						 "'"+"Item"+"'"+
						 " and "+
						 TblQuestions.TblQuestionsCols.strTitleSd.toString()+
                         "=?";
				c = db.rawQuery(strSQL,new String[]{String.valueOf(strTitle)});
			}


		try
		{
			if  (null!=c)
			{
				if (c.getCount()>0)
				{
					if  (c.moveToFirst()) {
						do
						{
							m.nId=c.getInt(0);
							m.nSectionId=c.getInt(1);
							m.nParentId=c.getInt(2);
							m.nOptionId=c.getInt(3);
							m.strTitle =c.getString(4);
							m.nSize=c.getInt(5);
							m.bIsComment = Boolean.valueOf(c.getString(6));
							m.bIsHidden =  Boolean.valueOf(c.getString(7));
							m.bIsRequired =  Boolean.valueOf(c.getString(8));
							m.bIsParentEnabled = Boolean.valueOf(c.getString(9));

							m.strControlType=c.getString(10);
							m.nTabId=c.getInt(11);

						} while (c.moveToNext());
					}
					// m was created before the query and is filled in place, so this returns the
					// last row read.
					return m;
				}
			}
		}
		catch (Exception ex)
		{
			// On an exception m may be only partly filled, and it is still returned rather than
			// null.
			return m;
		}
		finally
		{
			if (c != null) {
				c.close();
				db.close();
			}
		}
		return null;
	}

	/**
	 * Rows tied to option nOptionId under any parent; the null and empty rules are the same as for
	 * getOptionalQuestions(int, int).
	 */
	public ArrayList<TblQuestions> getOptionalQuestions(int nOptionId)
	{
		ArrayList<TblQuestions> objArr = new ArrayList<TblQuestions>();

		SQLiteDatabase db = Global.Helper.getWritableDatabase();

		TblQuestions m;
		Cursor c=null;

		String strSQL=getSelectColumns()+TblQuestions.strTableName+" where " +
				TblQuestions.TblQuestionsCols.nOptionId.toString()+
				"="+nOptionId;
		c = db.rawQuery(strSQL,null);

		try
		{
			if  (null!=c)
			{
				if (c.getCount()>0)
				{
					if (c.moveToFirst()) {
						do
						{
							m = new TblQuestions();
							m.nId=c.getInt(0);
							m.nSectionId=c.getInt(1);
							m.nParentId=c.getInt(2);
							m.nOptionId=c.getInt(3);
							m.strTitle =c.getString(4);
							m.nSize=c.getInt(5);
							m.bIsComment = Boolean.valueOf(c.getString(6));
							m.bIsHidden =  Boolean.valueOf(c.getString(7));
							m.bIsRequired =  Boolean.valueOf(c.getString(8));
							m.bIsParentEnabled = Boolean.valueOf(c.getString(9));
							m.strControlType = c.getString(10);
							m.nTabId=c.getInt(11);

							objArr.add(m);
						} while (c.moveToNext());
					}
					return objArr;
				}
			}
		}
		catch (Exception ex) {
			return objArr;
		}
		finally {

			if (c != null) {
				c.close();
				db.close();
			}
		}
		return null;
	}

	/**
	 * Returns the 'Item' rows under nParentId, that is, the entries a list question offers. Other
	 * methods use each entry's nId as an option id.
	 */
	public ArrayList<TblQuestions> getListItems (int nParentId)
	{
		ArrayList<TblQuestions> objArr = new ArrayList<TblQuestions>();

		SQLiteDatabase db = Global.Helper.getWritableDatabase();

		TblQuestions m;
		Cursor c=null;

		String strSQL=getSelectColumns()+TblQuestions.strTableName+" where " +
				TblQuestions.TblQuestionsCols.nParentId.toString()+
				"="+nParentId+
				" and "+TblQuestions.TblQuestionsCols.strControlType.toString() +
				"='Item'";
		c = db.rawQuery(strSQL,null);

		try
		{
			if  (null!=c)
			{
				if (c.getCount()>0)
				{
					if (c.moveToFirst()) {
						do
						{
							m = new TblQuestions();
							m.nId=c.getInt(0);
							m.nSectionId=c.getInt(1);
							m.nParentId=c.getInt(2);
							m.nOptionId=c.getInt(3);
							m.strTitle =c.getString(4);
							m.nSize=c.getInt(5);
							m.bIsComment = Boolean.valueOf(c.getString(6));
							m.bIsHidden =  Boolean.valueOf(c.getString(7));
							m.bIsRequired =  Boolean.valueOf(c.getString(8));
							m.bIsParentEnabled = Boolean.valueOf(c.getString(9));
							m.strControlType = c.getString(10);
							m.nTabId=c.getInt(11);

							objArr.add(m);
						} while (c.moveToNext());
					}
					return objArr;
				}
			}
		}
		catch (Exception ex) {
			return objArr;
		}
		finally {
			if (c != null) {
				c.close();
				db.close();
			}
		}
		return null;
	}

	/**
	 * Takes the array held in the first property of arrQuestionArr and reads each element's
	 * properties by name. It inserts every element through add, with nTabId taken from the
	 * argument rather than the payload, and returns the inserted ids joined by commas. For example
	 * ids 5, 7 and 9 give "5,7,9", and an empty array gives "". A missing property or a
	 * non-numeric number throws out of the loop, but rows already added stay in the table.
	 */
	public String SoapQuestions(SoapObject arrQuestionArr,int nTabId)
	{
		SoapObject QuestionsArr= (SoapObject) arrQuestionArr.getProperty(0);

		String strQuestionIDs="";

		for (int j=0;j<QuestionsArr.getPropertyCount();j++)
		{
			SoapObject q = (SoapObject) QuestionsArr.getProperty(j);
			TblQuestions question  =new TblQuestions();

			// Integer.parseInt works on the toString() of each SOAP property, so numeric fields
			// must arrive as plain decimal text.
			question.nId=Integer.parseInt(q.getProperty("nId").toString());
			question.nSectionId=Integer.parseInt(q.getProperty("nSectionId").toString());
			question.nParentId=Integer.parseInt(q.getProperty("nParentId").toString());
			question.nOptionId=Integer.parseInt(q.getProperty("nOptionId").toString());
			question.strTitleEn=q.getProperty("strTitleEn").toString();
			question.nSize=Integer.parseInt(q.getProperty("nSize").toString());
			// Boolean.valueOf turns any text other than a case-insensitive "true" into false, so
			// unexpected flag text is stored as "false".
			question.bIsComment=Boolean.valueOf(q.getProperty("bIsComment").toString());
			question.bIsHidden=Boolean.valueOf(q.getProperty("bIsHidden").toString());
			question.bIsRequired=Boolean.valueOf(q.getProperty("bIsRequired").toString());
			question.bIsParentEnabled=Boolean.valueOf(q.getProperty("bIsParentEnabled").toString());
			question.strControlType=q.getProperty("strControlType").toString();
			question.strTitlePs=q.getProperty("strTitlePs").toString();
			question.strTitleSd=q.getProperty("strTitleSd").toString();
			question.nTabId=nTabId;
			add(question);

			// The first id is added without a leading comma; later ones add ",id".
			if(strQuestionIDs.equals(""))
			{
				strQuestionIDs+=String.valueOf(question.nId);
			}
			else
			{
				strQuestionIDs+=","+String.valueOf(question.nId);
			}

		}
		return strQuestionIDs;
	}

	/**
	 * True when at least one row of any control type or option has this parent.
	 */
	public Boolean hasQuestions(int nParentId)
	{
		Boolean blnHasQuestions=false;

		Cursor c=null;

		SQLiteDatabase db = Global.Helper.getWritableDatabase();

		String strQuery="select * from "+TblQuestions.strTableName +
				" where "+TblQuestions.TblQuestionsCols.nParentId+"="+nParentId;

		c = db.rawQuery(strQuery,null);

		try
		{
			if  (null!=c)
			{
				if (c.getCount()>0)
				{
					blnHasQuestions=true;
				}
			}
		}
		catch (Exception ex){
		}
		finally {
			if (c != null) {
				c.close();
				db.close();
			}
		}
		return blnHasQuestions;
	}

	/**
	 * True when the parent has rows whose nOptionId is -1; the "="+-1 concatenation produces
	 * "nOptionId=-1".
	 */
	public Boolean hasChildQuestions(int nParentId)
	{
		Boolean blnHasQuestions=false;

		Cursor c=null;

		SQLiteDatabase db = Global.Helper.getWritableDatabase();

		String strQuery="select * from "+TblQuestions.strTableName +
				" where "+TblQuestions.TblQuestionsCols.nParentId+"="+nParentId+" and "+TblQuestions.TblQuestionsCols.nOptionId+"="+-1;

		c = db.rawQuery(strQuery,null);

		try
		{
			if  (null!=c)
			{
				if (c.getCount()>0)
				{
					blnHasQuestions=true;
				}
			}
		}
		catch (Exception ex){
		}
		finally {
			if (c != null) {
				c.close();
				db.close();
			}
		}
		return blnHasQuestions;
	}

	/**
	 * Asks whether any item of the list under nParentId has optional questions, treating each
	 * item's nId as the option id under the same parent. Each item check opens and closes the
	 * database on its own, and the loop keeps going after the first hit, so the result is true if
	 * any item matched.
	 */
	public Boolean hasListboxOptionalQuestions(int nParentId)
	{
		Boolean blnHasQuestions=false;

		SQLiteDatabase db = Global.Helper.getWritableDatabase();

		ArrayList<TblQuestions> arrOptions =getListItems(nParentId);

		// getListItems returns null when the list box has no items
		if(arrOptions != null)
		{
			for(TblQuestions question:arrOptions)
			{
				if(hasOptionalQuestions(nParentId,question.nId))
				{
					blnHasQuestions=true;
				}
			}
		}

		return blnHasQuestions;
	}

	/**
	 * The query is the same as hasQuestions(int): it counts every row under the parent, including
	 * the 'Item' rows themselves.
	 */
	public Boolean hasListboxChildQuestions(int nParentId)
	{
		Boolean blnHasQuestions=false;

		Cursor c=null;

		SQLiteDatabase db = Global.Helper.getWritableDatabase();

		String strQuery="select * from "+TblQuestions.strTableName +
				" where "+TblQuestions.TblQuestionsCols.nParentId+"="+nParentId;

		c = db.rawQuery(strQuery,null);

		try
		{
			if  (null!=c)
			{
				if (c.getCount()>0)
				{
					blnHasQuestions=true;
				}
			}
		}
		catch (Exception ex){
		}
		finally {
			if (c != null) {
				c.close();
				db.close();
			}
		}
		return blnHasQuestions;
	}

	/**
	 * Counts rows under nParentId for option nOptionId, leaving out rows whose strControlType is
	 * exactly 'Location'. In SQL, != against a NULL control type is not true, so such rows are not
	 * counted either.
	 */
	public Boolean hasOptionalQuestions(int nParentId,int nOptionId)
	{
		Boolean blnHasQuestions=false;

		Cursor c=null;

		SQLiteDatabase db = Global.Helper.getWritableDatabase();

		String strQuery="select * from "+TblQuestions.strTableName+" where "+
				TblQuestions.TblQuestionsCols.nParentId.toString()+"="+
				nParentId+" and "+
				TblQuestions.TblQuestionsCols.nOptionId.toString()+"="+
				nOptionId+" and "+
				TblQuestions.TblQuestionsCols.strControlType.toString()+"!='Location'";

		c = db.rawQuery(strQuery,null);

		try
		{
			if  (null!=c)
			{
				if (c.getCount()>0)
				{
					blnHasQuestions=true;
				}
			}	
		}
		catch (Exception ex){
		}
		finally {
			if (c != null) {
				c.close();
				db.close();
			}
		}
		return blnHasQuestions;
	}

	/**
	 * Same check as the two-argument overload, but across all parents.
	 */
	public Boolean hasOptionalQuestions(int nOptionId)
	{
		Boolean blnHasQuestions=false;

		Cursor c=null;

		SQLiteDatabase db = Global.Helper.getWritableDatabase();

		String strQuery="select * from "+TblQuestions.strTableName+" where "+
				TblQuestions.TblQuestionsCols.nOptionId.toString()+"="+
				nOptionId+" and "+
				TblQuestions.TblQuestionsCols.strControlType.toString()+"!='Location'";

		c = db.rawQuery(strQuery,null);

		try
		{
			if (null != c) {
				if (c.getCount() > 0) {
					blnHasQuestions = true;
				}
			}
		}
		catch (Exception ex){
		}
		finally {
			if (c != null) {
				c.close();
				db.close();
			}
		}

		return blnHasQuestions;
	}

	/**
	 * Linear search in memory that returns the first element with the given nId, or null if none
	 * has it; arrQuestions must not be null or the for-each throws.
	 */
	public TblQuestions getQuestionByQuestionId(ArrayList<TblQuestions> arrQuestions,int nQuestionID)
	{
		for(TblQuestions question:arrQuestions)
		{
			if(question.nId==nQuestionID)
			{
				return question;
			}
		}
		return null;
	}

	/**
	 * Returns the last row under nParentId, whatever its option or type, or null when there is
	 * none or an exception occurs before the first row is read.
	 */
	public TblQuestions getQuestionByParentId(int nParentId)
	{
		TblQuestions m=null;

		SQLiteDatabase db = Global.Helper.getWritableDatabase();

		String strSQL=getSelectColumns()+TblQuestions.strTableName+" where " +
				TblQuestions.TblQuestionsCols.nParentId.toString()+"="+nParentId;
		Cursor c = db.rawQuery(strSQL, null);

		try
		{

			if  (null!=c)
			{
				if (c.getCount()>0)
				{
					if (c.moveToFirst()) {
						do
						{
							m = new TblQuestions();
							m.nId=c.getInt(0);
							m.nSectionId=c.getInt(1);
							m.nParentId=c.getInt(2);
							m.nOptionId=c.getInt(3);
							m.strTitle =c.getString(4);
							m.nSize=c.getInt(5);
							m.bIsComment = Boolean.valueOf(c.getString(6));
							m.bIsHidden =  Boolean.valueOf(c.getString(7));
							m.bIsRequired =  Boolean.valueOf(c.getString(8));
							m.bIsParentEnabled = Boolean.valueOf(c.getString(9));
							m.strControlType = c.getString(10);
							m.nTabId=c.getInt(11);

						} while (c.moveToNext());
					}
				}
			}
		}
		catch(Exception ex)
		{
		}
		finally
		{
				if (c != null) {
					c.close();
					db.close();
				}

			}


		return m;
	}

	/**
	 * Looks a question up by nId; because nId is not unique in the schema, the last matching row
	 * is the one returned, and the result is null when none matches.
	 */
	public TblQuestions getQuestionById(int nId)
	{
		TblQuestions m=null;

		SQLiteDatabase db = Global.Helper.getWritableDatabase();

		String strSQL=getSelectColumns()+TblQuestions.strTableName+" where "+
				TblQuestions.TblQuestionsCols.nId.toString()+"="+nId;

		Cursor c = db.rawQuery(strSQL, null);

		try
		{

			if (null!=c)
			{
				if (c.getCount()>0)
				{
					if (c.moveToFirst()) {
						do
						{
							m = new TblQuestions();
							m.nId=c.getInt(0);
							m.nSectionId=c.getInt(1);
							m.nParentId=c.getInt(2);
							m.nOptionId=c.getInt(3);
							m.strTitle =c.getString(4);
							m.nSize=c.getInt(5);
							m.bIsComment = Boolean.valueOf(c.getString(6));
							m.bIsHidden =  Boolean.valueOf(c.getString(7));
							m.bIsRequired =  Boolean.valueOf(c.getString(8));
							m.bIsParentEnabled = Boolean.valueOf(c.getString(9));
							m.strControlType = c.getString(10);
							m.nTabId=c.getInt(11);

						} while (c.moveToNext());
					}
				}
			}
		}
		catch(Exception ex)
		{
		}
		finally
		{
			if (c != null) {
				c.close();
				db.close();
			}
		}

		return m;
	}

	/**
	 * Empties the whole table and always returns an empty string. The statement is sent through
	 * rawQuery, and stepping the cursor with moveToFirst is what makes SQLite run it; a DELETE
	 * yields no result rows to copy.
	 */
	public String deleteAllQuestions()
	{
		ArrayList<TblQuestions> arrQuestions = new ArrayList<TblQuestions>();
		
		String strSQL="DELETE FROM " + TblQuestions.strTableName;
		SQLiteDatabase db = Global.Helper.getWritableDatabase();

		Cursor c = db.rawQuery(strSQL, null);

		if (c.moveToFirst()) 
		{
			do
			{
				//adding questions to array list
				TblQuestions m =new TblQuestions();
				
				m.nId=c.getInt(0);
				m.nSectionId=c.getInt(1);
				m.nParentId=c.getInt(2);
				m.nOptionId=c.getInt(3);
				m.strTitle =c.getString(4);
				m.nSize=c.getInt(5);
				m.bIsComment = Boolean.valueOf(c.getString(6));
				m.bIsHidden =  Boolean.valueOf(c.getString(7));
				m.bIsRequired =  Boolean.valueOf(c.getString(8));
				m.bIsParentEnabled = Boolean.valueOf(c.getString(9));
				
				m.strControlType = c.getString(10);
				m.nTabId=c.getInt(11);				
				arrQuestions.add(m);
			} while (c.moveToNext());
		}
		c.close();
		db.close();


		return "";
	}

	/**
	 * Returns the top-level questions of a section: parent 0 and a control type other than 'Item'.
	 * SQLite's LIKE is case-insensitive for ASCII, so 'item' is excluded too. Unlike the by-parent
	 * readers, the result is never null: no match gives an empty list, and an exception gives the
	 * rows read so far.
	 */
	public ArrayList<TblQuestions> getQuestions (int nSectionId)
	{
		ArrayList<TblQuestions> questionsArray = new ArrayList<TblQuestions>();
		
		String strSQL=getSelectColumns()+ TblQuestions.strTableName+
		" where " + TblQuestions.TblQuestionsCols.nSectionId.toString()+ "="+nSectionId+
		" and "+TblQuestions.TblQuestionsCols.strControlType.toString() +
		" not like ('Item') and "+ TblQuestions.TblQuestionsCols.nParentId.toString()+"=0";
		SQLiteDatabase db = Global.Helper.getWritableDatabase();
		Cursor c = db.rawQuery(strSQL, null);

		try {
			if (c.moveToFirst()) {
				do {
					//adding questions to array list
					TblQuestions m = new TblQuestions();

					m.nId = c.getInt(0);
					m.nSectionId = c.getInt(1);
					m.nParentId = c.getInt(2);
					m.nOptionId = c.getInt(3);
					m.strTitle = c.getString(4);
					m.nSize = c.getInt(5);
					m.bIsComment = Boolean.valueOf(c.getString(6));
					m.bIsHidden = Boolean.valueOf(c.getString(7));
					m.bIsRequired = Boolean.valueOf(c.getString(8));
					m.bIsParentEnabled = Boolean.valueOf(c.getString(9));

					m.strControlType = c.getString(10);
					m.nTabId = c.getInt(11);
					questionsArray.add(m);
				} while (c.moveToNext());
			}
		} catch (Exception ex) {
		} finally {
			if (c != null) {
				c.close();
				db.close();
			}
		}

		return questionsArray;
	}

	/**
	 * Every row in the table, with titles in the current survey language; empty, never null, when
	 * the table has no rows.
	 */
	public ArrayList<TblQuestions> getAllQuestions ()
	{
		ArrayList<TblQuestions> questionsArray = new ArrayList<TblQuestions>();
		
		String strSQL=getSelectColumns()+ TblQuestions.strTableName;
		
		SQLiteDatabase db = Global.Helper.getWritableDatabase();
		Cursor c = db.rawQuery(strSQL, null);

		try {
			if (c.moveToFirst()) {
				do {
					//adding questions to array list
					TblQuestions m = new TblQuestions();

					m.nId = c.getInt(0);
					m.nSectionId = c.getInt(1);
					m.nParentId = c.getInt(2);
					m.nOptionId = c.getInt(3);
					m.strTitle = c.getString(4);
					m.nSize = c.getInt(5);
					m.bIsComment = Boolean.valueOf(c.getString(6));
					m.bIsHidden = Boolean.valueOf(c.getString(7));
					m.bIsRequired = Boolean.valueOf(c.getString(8));
					m.bIsParentEnabled = Boolean.valueOf(c.getString(9));

					m.strControlType = c.getString(10);
					m.nTabId = c.getInt(11);
					questionsArray.add(m);
				} while (c.moveToNext());
			}
		} catch (Exception ex) {
		} finally {
			if (c != null) {
				c.close();
				db.close();
			}
		}

		return questionsArray;
	}

	/**
	 * Top-level rows of a section whose control type is exactly 'GeoLocation'. The = comparison is
	 * case-sensitive, unlike the LIKE in getQuestions. Returns an empty list when none match.
	 */
	public ArrayList<TblQuestions> getGeoLocQuestions (int nSectionId)
	{
		ArrayList<TblQuestions> objArr = new ArrayList<TblQuestions>();
		String strSQL=getSelectColumns()+ TblQuestions.strTableName+
		" where " + TblQuestions.TblQuestionsCols.nSectionId.toString()+ "="+nSectionId+
						" and "+TblQuestions.TblQuestionsCols.strControlType.toString() +
				" ='GeoLocation' and "+ TblQuestions.TblQuestionsCols.nParentId.toString()+"=0";
		SQLiteDatabase db = Global.Helper.getWritableDatabase();
		Cursor c = db.rawQuery(strSQL, null);

		try {
			if (c.moveToFirst()) {
				do {
					TblQuestions m = new TblQuestions();

					m.nId = c.getInt(0);
					m.nSectionId = c.getInt(1);
					m.nParentId = c.getInt(2);
					m.nOptionId = c.getInt(3);
					m.strTitle = c.getString(4);
					m.nSize = c.getInt(5);
					m.bIsComment = Boolean.valueOf(c.getString(6));
					m.bIsHidden = Boolean.valueOf(c.getString(7));
					m.bIsRequired = Boolean.valueOf(c.getString(8));
					m.bIsParentEnabled = Boolean.valueOf(c.getString(9));

					m.strControlType = c.getString(10);
					m.nTabId = c.getInt(11);
					objArr.add(m);
				} while (c.moveToNext());
			}
		} catch (Exception ex) {
		} finally {
			if (c != null) {
				c.close();
				db.close();
			}
		}

		return objArr;
	}

	/**
	 * Top-level 'Column' rows of a section, in the order SQLite returns them, since no ORDER BY is
	 * given; empty when the section has none.
	 */
	public ArrayList<TblQuestions> getGridSectionColumns (int nSectionId)
	{
		ArrayList<TblQuestions> objArr = new ArrayList<TblQuestions>();
		
		String strSQL=getSelectColumns()+ TblQuestions.strTableName+
		" where " + TblQuestions.TblQuestionsCols.nSectionId.toString()+ "="+nSectionId+
		" and "+TblQuestions.TblQuestionsCols.strControlType.toString() + "='Column' and "+
				TblQuestions.TblQuestionsCols.nParentId.toString()+"=0";
		SQLiteDatabase db = Global.Helper.getWritableDatabase();
		Cursor c = db.rawQuery(strSQL, null);

		try {

			if (c.moveToFirst()) {
				do {
					//adding questions to array list
					TblQuestions m = new TblQuestions();

					m.nId = c.getInt(0);
					m.nSectionId = c.getInt(1);
					m.nParentId = c.getInt(2);
					m.nOptionId = c.getInt(3);
					m.strTitle = c.getString(4);
					m.nSize = c.getInt(5);
					m.bIsComment = Boolean.valueOf(c.getString(6));
					m.bIsHidden = Boolean.valueOf(c.getString(7));
					m.bIsRequired = Boolean.valueOf(c.getString(8));
					m.bIsParentEnabled = Boolean.valueOf(c.getString(9));

					m.strControlType = c.getString(10);
					m.nTabId = c.getInt(11);
					objArr.add(m);
				} while (c.moveToNext());
			}
		} catch (Exception ex) {
		} finally {
			if (c != null) {
				c.close();
				db.close();
			}
		}

		return objArr;
	}
}
