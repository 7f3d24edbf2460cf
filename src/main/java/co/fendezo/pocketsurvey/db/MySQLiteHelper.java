package co.fendezo.pocketsurvey.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import co.fendezo.pocketsurvey.misc.Global;

/**
 * Opens the app database. The version is the one stored in the preferences, so after a force
 * update (which raises the stored version) every new helper opens at the raised version, and the
 * first one to open runs onUpgrade, which drops and creates all tables again.
 */
public class MySQLiteHelper extends SQLiteOpenHelper {
    public String dbPath;

    public MySQLiteHelper(Context context) {
        this(context, Global.DATABASE_NAME, Global.getDatabaseVersion(context));
    }

    public MySQLiteHelper(Context context, String name, int version) {
        super(context, name, null, version);
        dbPath = context.getDatabasePath(name).getPath();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TblAnswers.strCreateTable);
        db.execSQL(TblAppLanguages.strCreateTable);
        db.execSQL(TblAppResources.strCreateTable);
        db.execSQL(TblCategories.strCreateTable);
        db.execSQL(TblFCMMessages.strCreateTable);
        db.execSQL(TblLocationTypes.strCreateTable);
        db.execSQL(TblLocations.strCreateTable);
        db.execSQL(TblQuestionAttributes.strCreateTable);
        db.execSQL(TblQuestions.strCreateTable);
        db.execSQL(TblSections.strCreateTable);
        db.execSQL(TblSettings.strCreateTable);
        db.execSQL(TblSurveyLanguages.strCreateTable);
        db.execSQL(TblSurveys.strCreateTable);
        db.execSQL(TblTabs.strCreateTable);
        db.execSQL(TblTemplateMessages.strCreateTable);
        db.execSQL(TblUserTracking.strCreateTable);
        db.execSQL(TblUsers.strCreateTable);
    }

    /**
     * A force update drops every table, unsynced answers included, and creates them empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TblAnswers.strTableName);
        db.execSQL("DROP TABLE IF EXISTS " + TblAppLanguages.strTableName);
        db.execSQL("DROP TABLE IF EXISTS " + TblAppResources.strTableName);
        db.execSQL("DROP TABLE IF EXISTS " + TblCategories.strTableName);
        db.execSQL("DROP TABLE IF EXISTS " + TblFCMMessages.strTableName);
        db.execSQL("DROP TABLE IF EXISTS " + TblLocationTypes.strTableName);
        db.execSQL("DROP TABLE IF EXISTS " + TblLocations.strTableName);
        db.execSQL("DROP TABLE IF EXISTS " + TblQuestionAttributes.strTableName);
        db.execSQL("DROP TABLE IF EXISTS " + TblQuestions.strTableName);
        db.execSQL("DROP TABLE IF EXISTS " + TblSections.strTableName);
        db.execSQL("DROP TABLE IF EXISTS " + TblSettings.strTableName);
        db.execSQL("DROP TABLE IF EXISTS " + TblSurveyLanguages.strTableName);
        db.execSQL("DROP TABLE IF EXISTS " + TblSurveys.strTableName);
        db.execSQL("DROP TABLE IF EXISTS " + TblTabs.strTableName);
        db.execSQL("DROP TABLE IF EXISTS " + TblTemplateMessages.strTableName);
        db.execSQL("DROP TABLE IF EXISTS " + TblUserTracking.strTableName);
        db.execSQL("DROP TABLE IF EXISTS " + TblUsers.strTableName);
        onCreate(db);
    }

    /**
     * Same query as TblUsers.getLoginbyName, which reads through Global.Helper; callers use the
     * helper that is Global.Helper.
     */
    public TblUsers getLoginbyName(String username, String password) {
        return new TblUsers().getLoginbyName(username, password);
    }
}
