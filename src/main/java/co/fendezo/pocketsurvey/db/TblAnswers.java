/*
 * Stores survey answers in a local SQLite table and reads them back as instances of this same
 * class, which also serves as the row holder. Every method opens the database through the shared
 * Global.Helper, runs one statement and closes it before returning, so no connection is held
 * between calls. Reads map cursor columns by position, so they depend on the column order in
 * strCreateTable. Deletes are issued through rawQuery, and lists of ids for the exclusion queries
 * are joined into a comma-separated NOT IN clause.
 */
package co.fendezo.pocketsurvey.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import co.fendezo.pocketsurvey.misc.Global;

import java.util.ArrayList;
import java.util.List;

public class TblAnswers
{
	public static String strTableName = "tblAnswers";

	/**
	 * The column order here fixes the cursor positions 0 to 9 that every read method uses. The
	 * statement declares no key, so identical rows can be stored side by side.
	 */
	public static String strCreateTable = "CREATE TABLE " + strTableName
			+ " ( " + tblAnswersCols.strQuestionCode.toString() + " TEXT, "
			+ tblAnswersCols.nSectionId.toString() + " INTEGER, "
			+ tblAnswersCols.nQuestionId.toString() + " INTEGER, "
			+ tblAnswersCols.strAnswer.toString() + " TEXT, "
			+ tblAnswersCols.strComment.toString() + " TEXT, "
			+ tblAnswersCols.bIsGrid.toString() + " TEXT, "
			+ tblAnswersCols.nRecordNo.toString() + " INTEGER, "
			+ tblAnswersCols.strControlType.toString() + " TEXT, "
			+ tblAnswersCols.nSurveyId.toString() + " INTEGER,"
			+ tblAnswersCols.strUserName.toString() + " TEXT)";

	/**
	 * Constant names double as column names through toString(); nXAxisId and nYAxisId have no
	 * column in strCreateTable.
	 */
	public enum tblAnswersCols
	{
		strQuestionCode, nSectionId, nQuestionId, strAnswer, strComment, bIsGrid, nRecordNo, strControlType, nSurveyId, nXAxisId, nYAxisId, strUserName
	}

	public String strQuestionCode;
	public int nSectionId;
	public int nQuestionId;
	public String strAnswer;
	public String strComment;
	/**
	 * Held as text, matching the TEXT column it is written to and read from.
	 */
	public String bIsGrid;
	public int nRecordNo;
	public String strControlType;
	public int nSurveyId;
	/**
	 * Filled from column 9 on reads; on insert the value comes from Global.user rather than from a
	 * parameter.
	 */
	public String strUserName;

	/**
	 * Reports whether the table holds at least one row, of any survey and any user.
	 */
	public boolean hasAnswers()
	{
		boolean hasAnswers = false;

		SQLiteDatabase db = Global.Helper.getWritableDatabase();

		// LIMIT 1 keeps the check to a single row, so getCount can only be 0 or 1.
		String selectQuery = "SELECT  * FROM " + strTableName + " limit 1";
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor != null)
		{
			if (cursor.getCount() > 0)
			{
				hasAnswers = true;
			}
			cursor.close();
		}

		db.close();

		return hasAnswers;
	}

	/**
	 * Inserts one answer row. The user name column is not a parameter but is read from Global.user
	 * at call time, so a user must be set before this is called.
	 */
	public void addAnswer(String strQuestionCode, int nSectionId,
			int nQuestionId, String strAnswer, String strComment,
			String bIsGrid, int nRecordNo, String strControlType, int nSurveyId)
	{
		SQLiteDatabase db = Global.Helper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(tblAnswersCols.strQuestionCode.toString(), strQuestionCode);
		values.put(tblAnswersCols.nSectionId.toString(), nSectionId);
		values.put(tblAnswersCols.nQuestionId.toString(), nQuestionId);
		values.put(tblAnswersCols.strAnswer.toString(), strAnswer);
		values.put(tblAnswersCols.strComment.toString(), strComment);
		values.put(tblAnswersCols.bIsGrid.toString(), bIsGrid);
		values.put(tblAnswersCols.nRecordNo.toString(), nRecordNo);
		values.put(tblAnswersCols.strControlType.toString(), strControlType);
		values.put(tblAnswersCols.nSurveyId.toString(), nSurveyId);
		Log.i("user name", Global.user.strUsername);
		values.put(tblAnswersCols.strUserName.toString(),
				Global.user.strUsername);
		// Inserting Row
		db.insert(strTableName, null, values);
		db.close(); // Closing database connection
	}

	/**
	 * Returns every answer whose survey id is not in the given list; for example, the list [3, 7]
	 * produces NOT IN (3,7).
	 */
	public ArrayList<TblAnswers> getAllAnswers(List<Integer> nSpurveyId)
	{
		String surveyIds;

		// An empty list falls back to NOT IN (0), which returns every row unless some answer has
		// survey id 0.
		if (nSpurveyId.size() > 0)
		{
			int i = 0;
			surveyIds = "0";
			for (int n : nSpurveyId)
			{
				// The first id replaces the placeholder "0", and later ids are appended with a
				// leading comma; i only marks that the first pass is done.
				if (i == 0)
				{
					surveyIds = String.valueOf(n);
					i++;
				}
				else
				{
					surveyIds += "," + n;
				}
			}
		}
		else
		{
			surveyIds = "0";
		}

		ArrayList<TblAnswers> list = new ArrayList<TblAnswers>();
		// Answers of all surveys not in the given list
		String selectQuery = "SELECT * FROM " + strTableName + " WHERE "
				+ tblAnswersCols.nSurveyId + " NOT IN (" + surveyIds + ")";

		SQLiteDatabase db = Global.Helper.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst())
		{
			do
			{
				TblAnswers ta = new TblAnswers();
				ta.strQuestionCode = cursor.getString(0);
				// Integer columns are read as strings and parsed, so a NULL in one of them makes
				// parseInt throw.
				ta.nSectionId = Integer.parseInt(cursor.getString(1));
				ta.nQuestionId = Integer.parseInt(cursor.getString(2));
				ta.strAnswer = cursor.getString(3);
				ta.strComment = cursor.getString(4);
				ta.bIsGrid = cursor.getString(5);
				ta.nRecordNo = Integer.parseInt(cursor.getString(6));
				ta.strControlType = cursor.getString(7);
				ta.nSurveyId = Integer.parseInt(cursor.getString(8));
				ta.strUserName = cursor.getString(9);
				list.add(ta);
			}
			while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return list;
	}

	/**
	 * Returns all answer rows for one survey and question code. The survey id is concatenated into
	 * the SQL, while the code is bound as a parameter.
	 */
	public ArrayList<TblAnswers> getAllAnswersySurveyId(int nSpurveyId,
			String strQuestionCode)
	{
		ArrayList<TblAnswers> list = new ArrayList<TblAnswers>();
		String selectQuery = "SELECT  * FROM " + strTableName + " WHERE "
				+ tblAnswersCols.nSurveyId + " = " + nSpurveyId + " and "
				+ tblAnswersCols.strQuestionCode + " = ?";

		SQLiteDatabase db = Global.Helper.getWritableDatabase();
		// String.valueOf turns a null code into the text "null", so a null argument matches only
		// rows whose code is that literal text.
		Cursor cursor = db.rawQuery(selectQuery,
				new String[] { String.valueOf(strQuestionCode) });

		// looping through all rows and adding to list
		if (cursor.moveToFirst())
		{
			do
			{
				TblAnswers ta = new TblAnswers();
				ta.strQuestionCode = cursor.getString(0);
				ta.nSectionId = Integer.parseInt(cursor.getString(1));
				ta.nQuestionId = Integer.parseInt(cursor.getString(2));
				ta.strAnswer = cursor.getString(3);
				ta.strComment = cursor.getString(4);
				ta.bIsGrid = cursor.getString(5);
				ta.nRecordNo = Integer.parseInt(cursor.getString(6));
				ta.strControlType = cursor.getString(7);
				ta.nSurveyId = Integer.parseInt(cursor.getString(8));
				ta.strUserName = cursor.getString(9);
				list.add(ta);
			}
			while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return list;
	}

	/**
	 * Returns answers whose question id is not among the nId values of the given questions; for
	 * example, ids 4 and 9 give NOT IN (4,9), and an empty list gives NOT IN (0).
	 */
	public ArrayList<TblAnswers> getAllAnswersForTemplateUpdate(
			ArrayList<TblQuestions> questionId)
	{
		String surveyIds;

		if (questionId.size() > 0)
		{
			int i = 0;
			surveyIds = "0";
			for (TblQuestions questions : questionId)
			{
				if (i == 0)
				{
					surveyIds = String.valueOf(questions.nId);
					i++;
				}
				else
				{
					surveyIds += "," + questions.nId;
				}
			}
		}
		else
		{
			surveyIds = "0";
		}

		ArrayList<TblAnswers> list = new ArrayList<TblAnswers>();
		// Answers of all questions not in the given list
		String selectQuery = "SELECT  * FROM " + strTableName + " WHERE "
				+ tblAnswersCols.nQuestionId + " NOT IN (" + surveyIds + ")";

		SQLiteDatabase db = Global.Helper.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst())
		{
			do
			{
				TblAnswers ta = new TblAnswers();
				ta.strQuestionCode = cursor.getString(0);
				ta.nSectionId = Integer.parseInt(cursor.getString(1));
				ta.nQuestionId = Integer.parseInt(cursor.getString(2));
				ta.strAnswer = cursor.getString(3);
				ta.strComment = cursor.getString(4);
				ta.bIsGrid = cursor.getString(5);
				ta.nRecordNo = Integer.parseInt(cursor.getString(6));
				ta.strControlType = cursor.getString(7);
				ta.nSurveyId = Integer.parseInt(cursor.getString(8));
				ta.strUserName = cursor.getString(9);
				list.add(ta);
			}
			while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return list;
	}

	/**
	 * Deletes every answer row with the given survey id and question code. It returns the same
	 * constant string on every call, not a row count.
	 */
	public String deleteBySurveyId(int nSpurveyId, String strQuestionCode)
	{
		ArrayList<TblAnswers> list = new ArrayList<TblAnswers>();
		String selectQuery = " Delete FROM " + strTableName + " WHERE "
				+ tblAnswersCols.nSurveyId + " = " + nSpurveyId + " and "
				+ tblAnswersCols.strQuestionCode + " = ?";

		SQLiteDatabase db = Global.Helper.getWritableDatabase();
		// the delete runs when the cursor is first moved
		Cursor cursor = db.rawQuery(selectQuery,
				new String[] { String.valueOf(strQuestionCode) });

		if (cursor.moveToFirst())
		{
			do
			{
				TblAnswers ta = new TblAnswers();
				ta.strQuestionCode = cursor.getString(0);
				ta.nSectionId = Integer.parseInt(cursor.getString(1));
				ta.nQuestionId = Integer.parseInt(cursor.getString(2));
				ta.strAnswer = cursor.getString(3);
				ta.strComment = cursor.getString(4);
				ta.bIsGrid = cursor.getString(5);
				ta.nRecordNo = Integer.parseInt(cursor.getString(6));
				ta.strControlType = cursor.getString(7);
				ta.nSurveyId = Integer.parseInt(cursor.getString(8));
				ta.strUserName = cursor.getString(9);
				list.add(ta);
			}
			while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return "";
	}

	/**
	 * Returns one row per distinct question code within the survey. SQLite fills the other columns
	 * of a grouped row from one of that group's rows, so the answer fields come from an arbitrary
	 * member of the group.
	 */
	public ArrayList<TblAnswers> getAllQuestionnairesySurveyId(int nSpurveyId)
	{
		ArrayList<TblAnswers> list = new ArrayList<TblAnswers>();
		// One row per questionnaire of the survey
		String selectQuery = "SELECT  * FROM " + strTableName + " WHERE "
				+ tblAnswersCols.nSurveyId + " = " + nSpurveyId + " group by "
				+ tblAnswersCols.strQuestionCode;

		SQLiteDatabase db = Global.Helper.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst())
		{
			do
			{
				TblAnswers ta = new TblAnswers();
				ta.strQuestionCode = cursor.getString(0);
				ta.nSectionId = Integer.parseInt(cursor.getString(1));
				ta.nQuestionId = Integer.parseInt(cursor.getString(2));
				ta.strAnswer = cursor.getString(3);
				ta.strComment = cursor.getString(4);
				ta.bIsGrid = cursor.getString(5);
				ta.nRecordNo = Integer.parseInt(cursor.getString(6));
				ta.strControlType = cursor.getString(7);
				ta.nSurveyId = Integer.parseInt(cursor.getString(8));
				ta.strUserName = cursor.getString(9);
				list.add(ta);
			}
			while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return list;
	}

	/**
	 * Deletes the rows that match both the question id and the question code; the code is bound as
	 * a parameter and the id is concatenated.
	 */
	public String deleteAnswer(String strQuestionCode, int nQuestionId)
	{
		String selectQuery = "DELETE FROM " + strTableName + " where "
				+ tblAnswersCols.nQuestionId + "=" + nQuestionId + " and "
				+ tblAnswersCols.strQuestionCode + "=?";

		SQLiteDatabase db = Global.Helper.getWritableDatabase();
		// the delete runs when the cursor is first moved
		Cursor cursor = db.rawQuery(selectQuery,
				new String[] { String.valueOf(strQuestionCode) });

		if (cursor.moveToFirst())
		{
			do
			{
				TblAnswers ta = new TblAnswers();
				ta.strQuestionCode = cursor.getString(1);
				ta.nSectionId = Integer.parseInt(cursor.getString(2));
				ta.nQuestionId = Integer.parseInt(cursor.getString(3));
				ta.strAnswer = cursor.getString(4);
				ta.strComment = cursor.getString(5);
				ta.bIsGrid = cursor.getString(6);
				ta.nRecordNo = Integer.parseInt(cursor.getString(7));
			}
			while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return "";
	}

	/**
	 * Deletes every answer for this question id, whatever its question code or survey.
	 */
	public String deleteAnswer(int nQuestionId)
	{
		String selectQuery = "DELETE FROM " + strTableName + " where "
				+ tblAnswersCols.nQuestionId + "=" + nQuestionId;

		SQLiteDatabase db = Global.Helper.getWritableDatabase();
		// the delete runs when the cursor is first moved
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst())
		{
			do
			{
				TblAnswers ta = new TblAnswers();
				ta.strQuestionCode = cursor.getString(1);
				ta.nSectionId = Integer.parseInt(cursor.getString(2));
				ta.nQuestionId = Integer.parseInt(cursor.getString(3));
				ta.strAnswer = cursor.getString(4);
				ta.strComment = cursor.getString(5);
				ta.bIsGrid = cursor.getString(6);
				ta.nRecordNo = Integer.parseInt(cursor.getString(7));
			}
			while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return "";
	}

}
