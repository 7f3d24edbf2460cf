package co.fendezo.pocketsurvey.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import co.fendezo.pocketsurvey.async.SyncServices;
import co.fendezo.pocketsurvey.db.TblFCMMessages;
import co.fendezo.pocketsurvey.db.TblSettings;
import co.fendezo.pocketsurvey.db.TblUserTracking;
import co.fendezo.pocketsurvey.misc.Global;

import java.util.ArrayList;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

/**
 * Schedules and receives the two repeating alarms: user location tracking every
 * Global.nUserTrackingFrequency minutes and push-message polling every
 * Global.nPushMessageFrequency minutes. Setting the alarms again replaces the earlier ones, since
 * the request codes and intents are the same.
 */
public class Work extends BroadcastReceiver {
    public static final String ACTION_USER_TRACKING = "co.fendezo.pocketsurvey.action.USER_TRACKING";
    public static final String ACTION_PUSH_MESSAGES = "co.fendezo.pocketsurvey.action.PUSH_MESSAGES";

    public void setAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long lTrackingInterval = Global.nUserTrackingFrequency * 60 * 1000L;
        long lPushInterval = Global.nPushMessageFrequency * 60 * 1000L;
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + lTrackingInterval,
                lTrackingInterval, getPendingIntent(context, ACTION_USER_TRACKING, Global.nAlarmRequestCode));
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + lPushInterval,
                lPushInterval, getPendingIntent(context, ACTION_PUSH_MESSAGES, Global.nPushMessageAlarmRequestCode));
    }

    public void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getPendingIntent(context, ACTION_USER_TRACKING, Global.nAlarmRequestCode));
        alarmManager.cancel(getPendingIntent(context, ACTION_PUSH_MESSAGES, Global.nPushMessageAlarmRequestCode));
    }

    private PendingIntent getPendingIntent(Context context, String strAction, int nRequestCode) {
        Intent intent = new Intent(context, Work.class);
        intent.setAction(strAction);
        return PendingIntent.getBroadcast(context, nRequestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_USER_TRACKING.equals(intent.getAction())) {
            trackUser(context);
        } else if (ACTION_PUSH_MESSAGES.equals(intent.getAction())) {
            getPushMessages(context);
        }
    }

    /**
     * Online the coordinate is sent at once; offline it is stored and syncDataUp sends it with the
     * next data sync. Nothing is done when there is no last known location.
     * The alarm can start a fresh process, so the stored setting is read first; before the first
     * download there is none and nothing is done.
     */
    private void trackUser(Context context) {
        Global.getHelper(context);
        if (new TblSettings().getByKey(TblSettings.TblSettingsKeys.UserTrackingEnabled.toString()) == null)
            return;
        Global.setIsTrackingEnabled();
        if (!Global.isTrackingEnabled)
            return;
        Location location = null;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null)
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            Log.e("Work", "location permission missing");
        }
        if (location == null)
            return;
        String strCoordinates = location.getLatitude() + "," + location.getLongitude();
        if (Global.isConnectedToInternet(context)) {
            new SyncServices().executeUserTracking(context, strCoordinates);
        } else {
            TblUserTracking item = new TblUserTracking();
            item.strCoordinates = strCoordinates;
            item.add(item);
        }
    }

    /**
     * Asks the service for the messages of the user stored in the preferences; new ones are stored
     * and notified by TblFCMMessages.soapPushMessages, and the inbox badge is refreshed. A failed
     * call returns null and is skipped.
     */
    private void getPushMessages(Context context) {
        final Context appContext = context.getApplicationContext();
        final String strUsername = Global.getSharedPreferencesUsername(appContext);
        new AsyncTask<Void, Void, SoapObject>() {
            @Override
            protected SoapObject doInBackground(Void... params) {
                ArrayList<PropertyInfo> properties = new ArrayList<>();
                PropertyInfo property = new PropertyInfo();
                property.setName("Email");
                property.setValue(strUsername);
                properties.add(property);
                return Global.callService("GetPushMessages", properties);
            }

            // on the main thread, since the badge is a view of the current screen's menu
            @Override
            protected void onPostExecute(SoapObject response) {
                if (response == null)
                    return;
                try {
                    Global.getHelper(appContext);
                    new TblFCMMessages(appContext).soapPushMessages(response, appContext);
                    Global.setupBadge(appContext);
                } catch (Exception e) {
                    Log.e("Work", "push messages: " + e.getMessage());
                }
            }
        }.execute();
    }
}
