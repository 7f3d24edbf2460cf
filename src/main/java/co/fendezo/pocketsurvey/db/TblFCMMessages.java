/*
 * Stores push messages in a local table with an id, text, Read or Unread status and timestamp.
 * Messages arrive either as a SOAP list through soapPushMessages or one at a time through
 * add(TblFCMMessages, Context). Each newly stored message raises a system notification that opens
 * ActivityInbox. Other methods list messages, mark one as read, count unread ones or test whether
 * an id exists. Database access goes through Global.Helper, Global.getHelper(context) or a fresh
 * MySQLiteHelper from getDb, depending on the method.
 */
package co.fendezo.pocketsurvey.db;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import co.fendezo.pocketsurvey.ActivityInbox;
import co.fendezo.pocketsurvey.BaseActivity;
import co.fendezo.pocketsurvey.R;
import co.fendezo.pocketsurvey.misc.Global;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

public class TblFCMMessages {

    public static String strTableName = "tblPushMessages";

    public enum TblPushMessagesCols {
        nId,
        strMessage,
        strStatus,
        dtDateTime,
    }

    public int nId;
    public String strMessage;
    public String strStatus;
    BaseActivity activity;
    public String dtDateTime;
    Context context;
    /**
     * The Context is kept because add(TblFCMMessages) and getDb open databases through it; objects
     * built from a cursor or a SOAP list reuse the caller's context.
     */
    public TblFCMMessages(Context context){
        this.context=context;
    }

    /**
     * nId is an autoincrement primary key, so a row inserted with a null id gets the next free id,
     * while an explicit id is kept as given.
     */
    public static String strCreateTable = "create table " + strTableName + " (" + TblPushMessagesCols.nId.toString() + " INTEGER primary key autoincrement," +
            TblPushMessagesCols.strMessage.toString() + " TEXT," + TblPushMessagesCols.strStatus.toString() + " TEXT," + TblPushMessagesCols.dtDateTime.toString()+
            " TEXT)";

    public enum status {
        Unread,
        Read
    }
    /**
     * Each child of property 0 becomes a message marked Unread and stamped with the current time,
     * but add writes its own status and time, so those two fields only affect the in-memory
     * object.
     */
    public void soapPushMessages(SoapObject wsObj,Context context) {
        SoapObject  messages;
        SoapObject myMessages = (SoapObject)wsObj.getProperty(0);
        for (int i = 0; i < myMessages.getPropertyCount(); ++i) {
            messages =  (SoapObject)myMessages.getProperty(i);
            TblFCMMessages msg = new TblFCMMessages(context);
            msg.nId = Integer.parseInt(messages.getProperty("MessageId").toString());
            msg.strMessage = messages.getProperty("Message").toString();
            msg.strStatus = status.Unread.toString();
            msg.dtDateTime = Global.getDateTime();
            // add() stores MessageId as the row id, so a message already fetched is found here.
            if(!getById(msg.nId,context)) {
                add(msg);
                // The notification is shown only for messages not already stored, so fetching the
                // same list again alerts the user once per message.
                showNotification(context, msg.strMessage);
            }
        }
    }
    /**
     * Inserts the message, posts a notification and then calls Global.setupBadge with the same
     * context, in that order.
     */
    public void add(TblFCMMessages fcmMessages, Context context) {
        add(fcmMessages);
        showNotification(context, fcmMessages.strMessage);
        Global.setupBadge(context);
    }
    public MySQLiteHelper getDb(){
        // Builds a new MySQLiteHelper over the stored context on every call, separate from the
        // Global.Helper used by other methods.
        MySQLiteHelper db= new MySQLiteHelper(this.context);
        return db;
    }
    public void showNotification(Context context, String message) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(context, ActivityInbox.class);
        intent.putExtra("Notification", true);
        // Using the current time as the request code gives each PendingIntent a distinct code; the
        // flags value is 0.
        PendingIntent pIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, 0);
        Notification n = new Notification.Builder(context)
                .setContentTitle("Pocket Survey")
                .setContentText(message)
                .setSmallIcon(R.drawable.notification_template_icon_bg)
                .setContentIntent(pIntent)
                .setAutoCancel(true).addAction(R.drawable.notification_template_icon_bg, "MarkRead", pIntent).build();

        // The fixed id 0 makes each new notification replace the previous one instead of stacking.
        // The MarkRead action fires the same intent as tapping the notification, opening
        // ActivityInbox with the Notification extra set.
        notificationManager.notify(0, n);
    }

    public void updateStatusToRead(int nId) {
        SQLiteDatabase db = Global.Helper.getWritableDatabase();
        // status.Read converts to the text Read, the counterpart of the Unread text that
        // getByStatus matches. nId is an int, so the concatenated WHERE clause only ever holds a
        // number.
        db.execSQL( "update " + strTableName + " set " + TblPushMessagesCols.strStatus.toString() + "='" + status.Read + "' where " + TblPushMessagesCols.nId.toString() + "=" + nId);
        db.close();
    }

    public void add(TblFCMMessages tblMessages) {

        SQLiteDatabase db = Global.getHelper(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        // An id of 0 is written as null so SQLite assigns one, while ids from the service are
        // kept. If that id already exists, insert returns -1 instead of throwing and no row is
        // added.
        values.put(TblPushMessagesCols.nId.toString(), tblMessages.nId == 0 ? null : tblMessages.nId);
        values.put(TblPushMessagesCols.strMessage.toString(), tblMessages.strMessage);
        values.put(TblPushMessagesCols.strStatus.toString(), status.Unread.toString());
        values.put(TblPushMessagesCols.dtDateTime.toString(), Global.getDateTime());
        db.insert(strTableName, null, values);
        db.close();
    }

    public ArrayList<TblFCMMessages> getPushMessages() {
        ArrayList<TblFCMMessages> lstMessages = new ArrayList<>();
        // Sorting by nId descending lists the highest id first; cursor indexes 0 to 3 follow the
        // column order in getSelectColumns.
        String selectQuery = getSelectColumns() + strTableName + " order by " + TblPushMessagesCols.nId.toString() + " desc";
        SQLiteDatabase db = Global.Helper.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                TblFCMMessages fcmMessages = new TblFCMMessages(this.context);
                fcmMessages.nId = Integer.parseInt(cursor.getString(0));
                fcmMessages.strMessage = cursor.getString(1);
                fcmMessages.strStatus = cursor.getString(2);
                fcmMessages.dtDateTime = cursor.getString(3);
                lstMessages.add(fcmMessages);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return lstMessages;

    }
    public int getByStatus() {
        SQLiteDatabase db = getDb().getWritableDatabase();
        // Matches rows whose status is the text Unread, the value add always writes; with no match
        // 0 is returned.
        String selectQuery = "select * from " + strTableName + " where " + TblPushMessagesCols.strStatus.toString() + "= 'Unread'";
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            cursor.close();
            db.close();
            return cursor.getCount();
        }
        cursor.close();
        db.close();
        return 0;
    }
    public boolean getById(int nId,Context context) {
        SQLiteDatabase db = getDb().getWritableDatabase();
        // Returns true when at least one row has this id. The context argument is not read; the
        // stored one is used through getDb.
        String selectQuery = "select * from " + strTableName + " where " + TblPushMessagesCols.nId.toString() + "=" + nId;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            cursor.close();

            db.close();
            return true;
        }
        cursor.close();
        db.close();
        return false;
    }


    public String getSelectColumns() {
        String selectQuery = "SELECT  " + TblPushMessagesCols.nId.toString()  +
                "," + TblPushMessagesCols.strMessage.toString() + "," + TblPushMessagesCols.strStatus.toString()+
                "," + TblPushMessagesCols.dtDateTime.toString()+ " FROM ";
        return selectQuery;
    }
}
