/*
 * Drives the app under Robolectric against the service named by the pocketsurvey.server property.
 * It checks results in three places: the local SQLite tables, the toasts and dialogs shown, and
 * the JSON the service returns from /state. Each test first calls Jobs.resetService. Most then log
 * in and download through Jobs.loginAndDownload and build ActivitySurveys from the intent it
 * returns. surveysWithAnswer seeds one unsynced answer after the download. syncShowsDialog taps
 * the sync menu item and waits for the dialog that follows. nextStarted polls for the activity the
 * app starts next, so the next step can build that activity.
 */
package co.fendezo.pocketsurvey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import co.fendezo.pocketsurvey.db.TblAnswers;
import co.fendezo.pocketsurvey.db.TblSurveys;
import co.fendezo.pocketsurvey.db.TblUserTracking;
import co.fendezo.pocketsurvey.db.TblUsers;
import co.fendezo.pocketsurvey.misc.Global;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.PropertyInfo;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/** The first download, and the survey list's menu (sync, updates, logout, settings) and SOS button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadAndSyncTest {
    /**
     * Shares the account with LoginTest, so both suites log in as the same user on the service.
     */
    static final String USER = LoginTest.USER;

    /**
     * Reads count(*) through the app's own open helper, so it sees exactly the rows the app wrote;
     * count(*) always yields one row, so moveToFirst never fails and an empty table gives 0. The
     * table name is concatenated into the SQL, so callers pass only literal table names.
     */
    static int count(String table) {
        try (Cursor c = Global.Helper.getWritableDatabase().rawQuery("select count(*) from " + table, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** Logs in, downloads, opens the survey list and stores an answer to question 401 (a TextBox of survey 1). */
    static ActivitySurveys surveysWithAnswer(String code) throws Exception {
        // Comes first because it also waits for background tasks from an earlier test, which share
        // this test's database.
        Jobs.resetService();
        ActivitySurveys list = Robolectric.buildActivity(ActivitySurveys.class,
                Jobs.loginAndDownload(USER, "secret1")).setup().get();
        // Stored only after the download has finished, so the sync that follows has this one row
        // to send.
        new TblAnswers().addAnswer(code, 301, 401, "Alice", "", "false", 0, "TextBox", 1);
        return list;
    }

    /** Runs sync from the menu and returns the dialog it shows (not a progress dialog). */
    static AlertDialog syncShowsDialog(ActivitySurveys list) {
        // Kept so that a dialog is counted as new only if it is a different object from this one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(list).clickMenuItem(R.id.action_sync);
        // Sync shows a ProgressDialog while it works, so the wait skips that dialog and any dialog
        // that is already dismissed.
        Jobs.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static Intent nextStarted(ActivitySurveys list) {
        // A one-element array lets the lambda store its result. getNextStartedActivity removes the
        // intent it returns, so the first non-null value has to be kept.
        Intent[] next = new Intent[1];
        Jobs.waitFor(() -> (next[0] = shadowOf(list).getNextStartedActivity()) != null);
        return next[0];
    }

    static JSONArray answersOnService() {
        // optJSONArray gives null when /state has no answers key.
        return Jobs.state().optJSONArray("answers");
    }

    @Test
    public void initialDownloadStoresTheTemplatesAndListsTheSurveys() throws Exception {
        Jobs.resetService();
        Intent surveys = Jobs.loginAndDownload(USER, "secret1");
        // organisation 7 has surveys 1 and 2 (stubs/service-data.json)
        assertEquals(2, count("tblSurveys"));
        assertEquals(4, count("tblSurveyLanguages"));
        assertEquals(4, count("tblTabs"));
        assertEquals(6, count("tblSections"));
        assertEquals(69, count("tblQuestions"));
        assertEquals(7, count("tblQuestionAttributes"));
        assertEquals(2, count("tblLocationTypes"));
        assertEquals(9, count("tblLocations"));
        assertEquals(5, count("tblSettings"));
        assertEquals(4, count("tblCategories"));
        assertEquals(3, count("TblTemplateMessages"));
        // A non-zero length shows the SOS image was actually written to disk, not just created
        // empty.
        assertTrue(new File(Global.getSOSImagesDirectory(RuntimeEnvironment.getApplication()), "fire.png").length() > 0);
        assertEquals(USER, Global.getSharedPreferencesUsername(RuntimeEnvironment.getApplication()));

        ActivitySurveys list = Robolectric.buildActivity(ActivitySurveys.class, surveys).setup().get();
        ListView rows = list.findViewById(R.id.list);
        // One row per downloaded survey.
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("Household Survey", ((Item) rows.getAdapter().getItem(0)).getTitle());
        // Saved under target/screenshots by Jobs.screenshot.
        Jobs.screenshot(list, "surveys-after-download");
    }

    @Test
    public void syncUpdatesAChangedTemplateThenUploadsAnswersAndCoordinates() throws Exception {
        ActivitySurveys list = surveysWithAnswer("HH-1");
        // Seeds one tracking row, so the sync also has coordinates to upload.
        TblUserTracking track = new TblUserTracking();
        track.strCoordinates = "34.5,69.2";
        track.add(track);
        // Raises survey 1's template to version 4 on the service, so the next sync finds the local
        // template out of date; the 200 check makes sure the service accepted it.
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + System.getProperty("pocketsurvey.server")
                + "/template?survey=1&version=4").openConnection();
        c.setRequestMethod("POST");
        assertEquals(200, c.getResponseCode());

        // The first sync stops at this dialog before uploading anything, as the empty answers
        // array on the next lines shows.
        AlertDialog changed = syncShowsDialog(list);
        assertTrue(shadowOf(changed).getMessage().toString().startsWith("Template has been changed"));
        assertEquals(0, answersOnService().length());
        // Accepting updates the template and starts a new activity. The stored version becomes 4,
        // the question count stays at 69, and the pending answer survives the update.
        changed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent updated = nextStarted(list);
        assertEquals(4, new TblSurveys().getSurveysById(1).nTemplateVersion);
        assertEquals(69, count("tblQuestions"));
        assertTrue(new TblAnswers().hasAnswers());

        // The template is current now, so a second sync from a fresh list goes on to upload,
        // toasts success and restarts ActivitySurveys.
        ActivitySurveys list2 = Robolectric.buildActivity(ActivitySurveys.class, updated).setup().get();
        shadowOf(list2).clickMenuItem(R.id.action_sync);
        assertEquals(ActivitySurveys.class.getName(), nextStarted(list2).getComponent().getClassName());
        assertEquals(list.getString(R.string.syncdatasucess), ShadowToast.getTextOfLatestToast());
        JSONObject answer = answersOnService().getJSONObject(0);
        assertEquals("HH-1", answer.getString("QuestionnaireCode"));
        assertEquals("Alice", answer.getString("Answer"));
        // 7 is the organisation stored with the user at login, so each uploaded answer carries the
        // user's organisation.
        assertEquals(7, answer.getInt("OrganizationId"));
        // A successful upload deletes the local answers.
        assertFalse(new TblAnswers().hasAnswers());
        JSONObject coordinate = Jobs.state().getJSONArray("coordinates").getJSONObject(0);
        assertEquals(USER, coordinate.getString("Email"));
        assertEquals("34.5,69.2", coordinate.getString("Coordinate"));
    }

    @Test
    public void aChangedPasswordAsksForLoginBeforeTheUpload() throws Exception {
        ActivitySurveys list = surveysWithAnswer("HH-2");
        // Builds the ChangeUserPassword request as name/value pairs and calls the service
        // directly. The server's password changes while the app still holds the old one.
        ArrayList<PropertyInfo> change = new ArrayList<>();
        for (String[] p : new String[][]{{"username", USER}, {"oldPassword", "secret1"}, {"newPassword", "fresh9"}}) {
            PropertyInfo property = new PropertyInfo();
            property.setName(p[0]);
            property.setValue(p[1]);
            change.add(property);
        }
        assertNotNull(Global.callService("ChangeUserPassword", change));

        // Sync now asks for a login first, in a dialog with the stored username filled in.
        AlertDialog login = syncShowsDialog(list);
        assertEquals(USER, ((EditText) login.findViewById(R.id.txtUserName)).getText().toString());
        ((EditText) login.findViewById(R.id.txtPassword)).setText("secret1");
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The old password is refused, and the empty answers array confirms that nothing was
        // uploaded.
        Jobs.waitFor(() -> ShadowToast.showedToast(list.getString(R.string.invalidCredential)));
        assertEquals(0, answersOnService().length());

        // Syncing again builds a new dialog rather than reusing the first one.
        AlertDialog again = syncShowsDialog(list);
        assertNotSame(login, again);
        ((EditText) again.findViewById(R.id.txtPassword)).setText("fresh9");
        // With the new password the upload goes ahead. The password is saved in Global.user and in
        // tblUsers, so a later offline login works with it.
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        nextStarted(list);
        assertEquals("HH-2", answersOnService().getJSONObject(0).getString("QuestionnaireCode"));
        assertEquals("fresh9", Global.user.strPassword);
        assertNotNull(new TblUsers().getLoginbyName(USER, "fresh9"));
    }

    @Test
    public void menuLogoutSettingsAppUpdateAndForceUpdate() throws Exception {
        Jobs.resetService();
        ActivitySurveys list = Robolectric.buildActivity(ActivitySurveys.class,
                Jobs.loginAndDownload(USER, "secret1")).setup().get();
        shadowOf(list).clickMenuItem(R.id.action_sync);
        // No answers are stored yet, so sync only reports that there is nothing to send.
        Jobs.waitFor(() -> ShadowToast.showedToast("There is no data to sync"));
        int toasts = ShadowToast.shownToastCount();
        // With nothing pending, the app-update item shows no toast at all, so the toast count
        // stays unchanged.
        shadowOf(list).clickMenuItem(R.id.action_appupdate);
        assertEquals(toasts, ShadowToast.shownToastCount());
        shadowOf(list).clickMenuItem(R.id.action_settings);
        assertEquals("Settings are not available", ShadowToast.getTextOfLatestToast());
        new TblAnswers().addAnswer("HH-3", 301, 401, "Alice", "", "false", 0, "TextBox", 1);
        // Once an answer is pending, the app-update item refuses with this toast.
        shadowOf(list).clickMenuItem(R.id.action_appupdate);
        assertEquals("Data is being synchronised", ShadowToast.getTextOfLatestToast());

        // Logout starts the login screen and finishes the survey list.
        shadowOf(list).clickMenuItem(R.id.action_logout);
        assertEquals(ActivityLogin.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertTrue(list.isFinishing());

        // Built without an intent; the force update below needs no extras from the login.
        ActivitySurveys other = Robolectric.buildActivity(ActivitySurveys.class).setup().get();
        shadowOf(other).clickMenuItem(R.id.action_syncsurvey);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A force update can lose unsynced data. Continue?", shadowOf(confirm).getMessage().toString());
        // Confirming the force update restarts at the login screen and raises the database version
        // to 2.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent login = nextStarted(other);
        assertEquals(ActivityLogin.class.getName(), login.getComponent().getClassName());
        assertEquals(2, Global.getDatabaseVersion(other));
        // the login screen opens the database at the new version: every table is empty again
        ActivityLogin screen = Robolectric.buildActivity(ActivityLogin.class, login).setup().get();
        Spinner languages = screen.findViewById(R.id.spnLanguage);
        // Waiting for three languages shows the login screen has refilled the new, empty database
        // from the service.
        Jobs.waitFor(() -> languages.getAdapter() != null && languages.getAdapter().getCount() == 3);
        assertEquals(0, count("tblSurveys"));
        assertEquals(0, count("tblAnswers"));
        // The stored user went with the old database, so an offline login would no longer find it.
        assertNull(new TblUsers().getLoginbyName(USER, "secret1"));
    }

    /**
     * Builds a GPS fix at fixed coordinates, stamped with the current time so it counts as fresh.
     * The accuracy in metres decides the outcome: the test shows 500 rejected and 20 accepted.
     */
    static Location fix(float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(34.5);
        fix.setLongitude(69.25);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    @Test
    public void sosSendsTheChosenTemplateMessageAfterALocationFix() throws Exception {
        Jobs.resetService();
        ActivitySurveys list = Robolectric.buildActivity(ActivitySurveys.class,
                Jobs.loginAndDownload(USER, "secret1")).setup().get();
        LocationManager locations = (LocationManager) list.getSystemService(Context.LOCATION_SERVICE);
        // With the GPS provider enabled, the app can register for location updates after a message
        // is chosen.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        list.findViewById(R.id.btnFabMessage).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        GridView grid = dialog.findViewById(R.id.grdMessages);
        // Three cells, one per template message from the download.
        Jobs.waitFor(() -> grid.getChildCount() == 3);
        // Picking a message closes the grid dialog and starts waiting for a location fix.
        shadowOf(grid).performItemClick(1);
        assertFalse(dialog.isShowing());

        shadowOf(locations).simulateLocation(fix(500));
        // too rough a fix sends nothing and offers to try again
        Jobs.waitFor(() -> "GPS Update Failed".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        // a retry 30 s later gets its own 40 s, whatever was left of the first request's
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The retry registers a new location listener, and the fix below is sent only once that
        // listener exists.
        Jobs.waitFor(() -> !shadowOf(locations).getLocationUpdateListeners().isEmpty());
        // 30 s before the retry plus 15 s after it is 45 s, past the first request's 40 s but
        // inside the retry's own 40 s, so the next fix still counts.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        shadowOf(locations).simulateLocation(fix(20));
        Jobs.waitFor(() -> ShadowToast.showedToast("Message Sent"));
        JSONObject sos = Jobs.state().getJSONArray("sos").getJSONObject(0);
        // The message at grid position 1 is sent under id 802, together with the coordinates of
        // the accepted fix and the user's email.
        assertEquals(802, sos.getInt("MessageId"));
        assertEquals("34.5,69.25", sos.getString("Coordinate"));
        assertEquals(USER, sos.getString("Email"));
    }
}
