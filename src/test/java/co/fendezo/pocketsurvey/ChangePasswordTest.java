/*
 * Robolectric tests of ActivityChangePassword. The submit helper resets the service, grants
 * permissions and logs in, which stores the user locally. It then fills the form, submits it and
 * waits for the first toast. Each test checks the password on both sides: in the service's
 * recorded "passwords" map, and through TblUsers.getLoginbyName against the local table.
 */
package co.fendezo.pocketsurvey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import co.fendezo.pocketsurvey.db.TblUsers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The change password screen, after a login that stored the user locally. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChangePasswordTest {

    /** Logs in (which stores the user locally), then submits the change password screen. */
    private static ActivityChangePassword submit(String oldPassword, String newPassword)
            throws Exception {
        Jobs.resetService();
        Jobs.grantPermissions();
        assertNotNull(Jobs.login(Jobs.openLogin(), "surveyor@example.org", "secret1"));
        ActivityChangePassword screen = Robolectric.buildActivity(ActivityChangePassword.class).setup().get();
        ((EditText) screen.findViewById(R.id.txtUsername)).setText("surveyor@example.org");
        ((EditText) screen.findViewById(R.id.txtOldPassword)).setText(oldPassword);
        ((EditText) screen.findViewById(R.id.txtNewPassword)).setText(newPassword);
        // Cleared so the wait below sees only the toast from this submit, not one left over from
        // login.
        ShadowToast.reset();
        screen.findViewById(R.id.btnUpdatePassword).performClick();
        // The update reaches the service in the background and its outcome is shown as a toast, so
        // the first toast marks the end of the submit.
        Jobs.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return screen;
    }

    @Test
    public void rightOldPasswordChangesItOnServiceAndLocally() throws Exception {
        ActivityChangePassword screen = submit("secret1", "newSecret9");
        System.out.println("Screenshot: " + Jobs.screenshot(screen, "change_password").getAbsolutePath());
        // On success the screen starts ActivityLogin and finishes, so the user signs in again.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertEquals("newSecret9", Jobs.state().getJSONObject("passwords").getString("surveyor@example.org"));
        // The local row now matches the new password and no longer matches the old one.
        assertNotNull(new TblUsers().getLoginbyName("surveyor@example.org", "newSecret9"));
        assertNull(new TblUsers().getLoginbyName("surveyor@example.org", "secret1"));
    }

    @Test
    public void wrongOldPasswordShowsTheReplyAndStays() throws Exception {
        ActivityChangePassword screen = submit("wrong", "newSecret9");
        // The service's reply text is shown to the user as it is.
        assertEquals("Old password is incorrect", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
        // A rejected change leaves the password unchanged both on the service and in the local
        // table.
        assertEquals("secret1", Jobs.state().getJSONObject("passwords").getString("surveyor@example.org"));
        assertNotNull(new TblUsers().getLoginbyName("surveyor@example.org", "secret1"));
    }
}
