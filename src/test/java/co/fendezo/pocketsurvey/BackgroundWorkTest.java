/*
 * Robolectric tests of service.Work's tracking and push alarms, of push messages arriving with the
 * launch intent, and of the inbox screen. Most tests reset the service with Jobs.resetService and
 * log in with a download. They then fire scheduled alarms by request code through the shadow
 * AlarmManager and wait with Jobs.waitFor for the background work. Global.Helper,
 * Global.isTrackingEnabled and Global.gMenu are static state shared with the app, so tests clear
 * them to act like a freshly started process. The helpers read back the local tables, the
 * service's recorded state from Jobs.state, the menu badge and posted notifications.
 */
package co.fendezo.pocketsurvey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import co.fendezo.pocketsurvey.db.TblFCMMessages;
import co.fendezo.pocketsurvey.db.TblSettings;
import co.fendezo.pocketsurvey.db.TblUserTracking;
import co.fendezo.pocketsurvey.misc.Global;
import co.fendezo.pocketsurvey.service.Work;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The alarms of service.Work, push messages and the inbox. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundWorkTest {
    /**
     * Robolectric's application, used as the context for Work, for the tables and for the shadowed
     * system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void loginSetsTheTrackingAndPushAlarms() throws Exception {
        Jobs.resetService();
        Jobs.loginAndDownload(FtpTest.USER, FtpTest.PASSWORD);
        // Login leaves exactly two alarms, each aimed at Work.
        assertEquals(2, alarms().getScheduledAlarms().size());
        Map<Integer, Long> intervals = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            assertEquals(Work.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
            // The intervals are keyed by request code, so the check holds whatever order the
            // shadow lists the alarms in.
            intervals.put(shadowOf(alarm.operation).getRequestCode(), alarm.interval);
        }
        // the service's settings: tracking every 15 minutes, push messages every 30
        Map<Integer, Long> expected = new HashMap<>();
        // 15 minutes becomes 15 * 60 * 1000 = 900000 ms, the conversion Work.setAlarm applies to
        // Global.nUserTrackingFrequency; 30 minutes gives 1800000 ms.
        expected.put(Global.nAlarmRequestCode, 15 * 60 * 1000L);
        expected.put(Global.nPushMessageAlarmRequestCode, 30 * 60 * 1000L);
        assertEquals(expected, intervals);
    }

    @Test
    public void trackingAlarmSendsTheLocationOnlineAndStoresItOffline() throws Exception {
        Jobs.resetService();
        // before the first download no setting is stored: the alarm does nothing
        Global.Helper = null;
        lastFix(36.7, 67.1);
        // The broadcast is delivered straight to onReceive because no alarm exists before login.
        // With no stored UserTrackingEnabled row, trackUser returns before reading the location.
        new Work().onReceive(app, new Intent(Work.ACTION_USER_TRACKING));
        Jobs.loginAndDownload(FtpTest.USER, FtpTest.PASSWORD);
        assertTrue(Global.isTrackingEnabled);
        assertTrue(new TblUserTracking().getUserTracking().isEmpty());

        // a process the alarm started: the flag and the helper are gone, the stored setting decides
        Global.isTrackingEnabled = false;
        Global.Helper = null;
        lastFix(34.5553, 69.2075);
        // Online, trackUser hands the coordinate to SyncServices.executeUserTracking, which
        // finishes in the background. The test therefore waits until the service has recorded it
        // with the logged-in email. Work builds the text as latitude + "," + longitude, giving
        // "34.5553,69.2075".
        fire(Global.nAlarmRequestCode);
        Jobs.waitFor(() -> coordinates().contains(FtpTest.USER + " 34.5553,69.2075"));
        assertTrue(new TblUserTracking().getUserTracking().isEmpty());

        // Offline, the coordinate is written to TblUserTracking during onReceive itself, so
        // tracked() can be checked right after the alarm.
        Jobs.setOnline(false);
        lastFix(31.6289, 65.7372);
        fire(Global.nAlarmRequestCode);
        assertEquals(Arrays.asList("31.6289,65.7372"), tracked());
        // with tracking off in the stored settings the alarm does nothing
        new TblSettings().settingsAddUpdate(TblSettings.TblSettingsKeys.UserTrackingEnabled.toString(), "0");
        // trackUser reads the stored setting again on every alarm, so the "0" takes effect without
        // another download.
        lastFix(36.7, 67.1);
        fire(Global.nAlarmRequestCode);
        assertEquals(Arrays.asList("31.6289,65.7372"), tracked());
        // Only one coordinate reached the service in total. The 36.7,67.1 fix before the download
        // and the one sent after tracking was turned off were both dropped.
        assertEquals(1, coordinates().size());
    }

    @Test
    public void pushAlarmStoresNotifiesAndRaisesTheBadge() throws Exception {
        Jobs.resetService();
        // Building ActivitySurveys from the intent that loginAndDownload returns creates the
        // options menu. Its inbox action view holds the badge read by badge().
        ActivitySurveys surveys = Robolectric.buildActivity(ActivitySurveys.class,
                Jobs.loginAndDownload(FtpTest.USER, FtpTest.PASSWORD)).setup().get();
        TextView badge = badge();
        assertEquals("0", badge.getText().toString());

        // Work sends GetPushMessages in an AsyncTask and stores, notifies and updates the badge in
        // onPostExecute. Waiting on the badge text therefore covers all three steps.
        fire(Global.nPushMessageAlarmRequestCode);
        Jobs.waitFor(() -> badge.getText().toString().equals("2"));
        Jobs.screenshot(surveys, "badge");
        List<TblFCMMessages> messages = new TblFCMMessages(app).getPushMessages();
        assertEquals(2, messages.size());
        assertEquals(902, messages.get(0).nId);
        assertEquals("Please sync your questionnaires by Friday.", messages.get(1).strMessage);
        for (TblFCMMessages m : messages)
            assertEquals("Unread", m.strStatus);
        // notificationText also asserts that exactly one notification is showing.
        assertEquals("The Household Survey has a new version.", notificationText());

        // a message already stored is neither stored nor notified again
        notifications().cancelAll();
        // The badge counts unread rows, so after the next poll it drops from 2 to 1.
        messages.get(0).updateStatusToRead(902);
        fire(Global.nPushMessageAlarmRequestCode);
        Jobs.waitFor(() -> badge.getText().toString().equals("1"));
        assertEquals(2, new TblFCMMessages(app).getPushMessages().size());
        // cancelAll cleared the first notification, so zero here means the second poll posted
        // none.
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void launchWithMessageStoresItAndNotifies() {
        // a fresh process: no database helper and no menu yet
        Global.Helper = null;
        Global.gMenu = null;
        // The message text rides in the launch intent's strMessage extra. splash stores it and
        // notifies during setup, opening the database itself because Global.Helper is null.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .putExtra("strMessage", "Field visit moved to Tuesday.");
        Robolectric.buildActivity(splash.class, launch).setup();
        List<TblFCMMessages> messages = new TblFCMMessages(app).getPushMessages();
        assertEquals(1, messages.size());
        assertEquals("Field visit moved to Tuesday.", messages.get(0).strMessage);
        assertEquals("Unread", messages.get(0).strStatus);
        assertEquals("Field visit moved to Tuesday.", notificationText());
    }

    @Test
    public void inboxListsNewestFirstAndOkMarksRead() throws Exception {
        Jobs.resetService();
        Intent next = Jobs.loginAndDownload(FtpTest.USER, FtpTest.PASSWORD);
        // Added in this order, so the second row is the newer one; both count as unread for the
        // badge.
        for (String text : new String[] {"Older message", "Newer message"}) {
            TblFCMMessages m = new TblFCMMessages(app);
            m.strMessage = text;
            m.add(m);
        }
        ActivitySurveys surveys = Robolectric.buildActivity(ActivitySurveys.class, next).setup().get();
        assertEquals("2", badge().getText().toString());

        // Clicking the action view only records the ActivityInbox intent in Robolectric, so the
        // test builds the activity from that intent.
        Global.gMenu.findItem(R.id.action_inbox).getActionView().performClick();
        Intent inboxIntent = shadowOf(surveys).getNextStartedActivity();
        assertEquals(ActivityInbox.class.getName(), inboxIntent.getComponent().getClassName());
        ActivityInbox inbox = Robolectric.buildActivity(ActivityInbox.class, inboxIntent).setup().get();
        ListView list = inbox.findViewById(R.id.lstMessages);
        // The list is filled after setup, so the test waits until both rows exist.
        Jobs.waitFor(() -> list.getChildCount() == 2);
        assertEquals("Newer message", ((TextView) list.getChildAt(0).findViewById(R.id.lblMessage)).getText().toString());
        assertEquals("Older message", ((TextView) list.getChildAt(1).findViewById(R.id.lblMessage)).getText().toString());
        Jobs.screenshot(inbox, "inbox");

        // Tapping row 0 shows its text in a dialog. OK marks that message Read and lowers the
        // badge from 2 to 1.
        shadowOf(list).performItemClick(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Newer message", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.waitFor(() -> !dialog.isShowing());
        List<TblFCMMessages> messages = new TblFCMMessages(app).getPushMessages();
        assertEquals("Read", messages.get(0).strStatus);
        assertEquals("Unread", messages.get(1).strStatus);
        assertEquals("1", badge().getText().toString());

        // reopened, only the unread message is bold, also when a row that showed it is reused
        ListView again = Robolectric.buildActivity(ActivityInbox.class, inboxIntent).setup().get().findViewById(R.id.lstMessages);
        Jobs.waitFor(() -> again.getChildCount() == 2);
        View unreadRow = again.getChildAt(1);
        assertTrue(bold(unreadRow));
        // Passing the bold unread row as convertView for the read message checks that the adapter
        // sets the typeface on every row, not only on unread ones.
        assertFalse(bold(again.getAdapter().getView(0, unreadRow, again)));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    /**
     * Fires each scheduled alarm with the given request code, and fireAlarm delivers its broadcast
     * to Work.onReceive.
     */
    private void fire(int requestCode) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
            if (shadowOf(alarm.operation).getRequestCode() == requestCode)
                alarms().fireAlarm(alarm);
        Jobs.waitFor(() -> true);
    }

    /**
     * Sets only the GPS provider's cached fix, which trackUser reads first, so the network
     * fallback is never reached. Each call replaces the previous fix.
     */
    private void lastFix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /**
     * Coordinates kept locally in TblUserTracking, the offline path of trackUser.
     */
    private List<String> tracked() {
        List<String> rows = new ArrayList<>();
        for (TblUserTracking t : new TblUserTracking().getUserTracking())
            rows.add(t.strCoordinates);
        return rows;
    }

    /** "Email Coordinate" of each coordinate the service received. */
    private static List<String> coordinates() {
        try {
            // Each recorded row is an object with Email and Coordinate fields. Any JSON error
            // becomes an AssertionError, so callers need not handle JSONException.
            JSONArray rows = Jobs.state().getJSONArray("coordinates");
            List<String> list = new ArrayList<>();
            for (int i = 0; i < rows.length(); i++)
                list.add(rows.getJSONObject(i).getString("Email") + " " + rows.getJSONObject(i).getString("Coordinate"));
            return list;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static boolean bold(View row) {
        Typeface typeface = ((TextView) row.findViewById(R.id.lblMessage)).getTypeface();
        // A null typeface is the default face, which counts as not bold.
        return typeface != null && typeface.isBold();
    }

    private static TextView badge() {
        // Needs Global.gMenu, which exists only after an activity has built its options menu; the
        // badge sits in the inbox item's action view.
        return Global.gMenu.findItem(R.id.action_inbox).getActionView().findViewById(R.id.cart_badge);
    }

    private NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    private String notificationText() {
        // Fails unless exactly one notification is posted, then returns its body from the
        // EXTRA_TEXT extra.
        ShadowNotificationManager shadow = shadowOf(notifications());
        assertEquals(1, shadow.size());
        Notification n = shadow.getAllNotifications().get(0);
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
