/*
 * Exercises ActivityLogin against the service. It covers languages and their texts downloaded on
 * the first run, the offline start, login on the server and with a stored user, and the
 * forgotten-password call. Results are read from widgets, toasts, tblUsers and /state. Each test
 * starts with Jobs.resetService. Global's statics survive between tests, so a test that changes
 * Global.nAppLanguage sets it back.
 */
package co.fendezo.pocketsurvey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import co.fendezo.pocketsurvey.async.SyncServices;
import co.fendezo.pocketsurvey.db.TblUsers;
import co.fendezo.pocketsurvey.misc.Global;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/** The login screen: first run, server login, local login, and the language and forgotten-password calls. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginTest {
    static final String USER = "surveyor@example.org";

    /**
     * The cast means the id must belong to a Button.
     */
    static String text(Activity activity, int id) {
        return ((Button) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void firstRunDownloadsLanguagesAndShowsTheirTexts() throws Exception {
        Jobs.resetService();
        ActivityLogin login = Jobs.openLogin();
        Spinner languages = login.findViewById(R.id.spnLanguage);
        assertEquals(3, languages.getAdapter().getCount());
        assertEquals("English", languages.getAdapter().getItem(0));
        assertEquals("Dari", languages.getAdapter().getItem(2));
        // the service's English text, not the layout's "Login"
        assertEquals("Log in", text(login, R.id.btnLogin));
        assertEquals("Password", ((EditText) login.findViewById(R.id.txtPassword)).getHint().toString());
        Jobs.screenshot(login, "login-first-run");

        languages.setSelection(2);
        // Choosing the third entry sets the app language to 3.
        Jobs.waitFor(() -> Global.nAppLanguage == 3);
        Global.nAppLanguage = 1; // Global outlives the test
    }

    @Test
    public void firstRunWithoutNetworkSaysSoAndLoginRetriesTheDownload() throws Exception {
        Jobs.resetService();
        Jobs.setOnline(false);
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        Spinner languages = login.findViewById(R.id.spnLanguage);
        // With no network, opening the screen shows this toast and leaves the language dropdown
        // without an adapter.
        assertEquals("Internet Not Available", ShadowToast.getTextOfLatestToast());
        assertNull(languages.getAdapter());

        login.findViewById(R.id.btnLogin).performClick();
        // Tapping Login offline only shows a second toast.
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(languages.getAdapter());

        Jobs.setOnline(true);
        // Back online, tapping Login retries the language download.
        login.findViewById(R.id.btnLogin).performClick();
        Jobs.waitFor(() -> languages.getAdapter() != null && languages.getAdapter().getCount() == 3);
    }

    @Test
    public void serverLoginStoresTheUserAndAWrongPasswordIsRefused() throws Exception {
        Jobs.resetService();
        Jobs.grantPermissions();
        ActivityLogin login = Jobs.openLogin();
        // null means nothing was started and the Login button came back enabled.
        assertNull(Jobs.login(login, USER, "wrong"));
        assertEquals(login.getString(R.string.invalidCredential), ShadowToast.getTextOfLatestToast());
        assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
        // A refused password leaves no user row behind.
        assertNull(new TblUsers().getLoginbyName(USER, "wrong"));

        Intent next = Jobs.login(login, USER, "secret1");
        assertEquals(WebServiceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(login.getString(R.string.loginSucess), ShadowToast.getTextOfLatestToast());
        // the Authenticate reply, the organisation, is stored with the user
        assertEquals(7, new TblUsers().getLoginbyName(USER, "secret1").nOrgId);
        // After a successful login the push token is sent and recorded on the service under the
        // username.
        Jobs.waitFor(() -> Jobs.state().optJSONObject("tokens").has(USER));
    }

    @Test
    public void storedUserLogsInOfflineAndSendsThePushToken() throws Exception {
        Jobs.resetService();
        Jobs.loginAndDownload(USER, "secret1");
        // The second reset clears the recorded tokens, so the wait below only passes on a token
        // sent by this login.
        Jobs.resetService();
        Jobs.setOnline(false);
        // languages are stored now: the screen shows them and their texts without the service
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        assertEquals(3, ((Spinner) login.findViewById(R.id.spnLanguage)).getAdapter().getCount());
        assertEquals("Log in", text(login, R.id.btnLogin));

        // a user not stored needs the service
        assertNull(Jobs.login(login, "supervisor@example.org", "secret2"));
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());

        Intent next = Jobs.login(login, USER, "secret1");
        assertEquals(WebServiceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(USER, Global.user.strUsername);
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        // only the connectivity check is offline here, so the token reaches the stand-in
        Jobs.waitFor(() -> token.equals(Jobs.state().optJSONObject("tokens").optString(USER)));

        // the templates are stored, so the download screen goes straight to the survey list
        Activity download = Robolectric.buildActivity(WebServiceActivity.class, next).setup().get();
        // getNextStartedActivity is read right after setup(), without waiting, because no download
        // is needed.
        assertEquals(ActivitySurveys.class.getName(),
                shadowOf(download).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forgottenPasswordReachesTheService() throws IOException {
        Jobs.resetService();
        ActivityLogin login = Jobs.openLogin();
        // Called directly; the service records each forgotten-password request it receives.
        new SyncServices().executeForgotPasswordService(login, USER);
        Jobs.waitFor(() -> Jobs.state().optJSONArray("forgottenPasswords").toString().contains(USER));
    }
}
