package co.fendezo.pocketsurvey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;


/**
 * The start: the launcher opens splash, and after its 3 s the login screen shows. Run alone
 * (README) it is the app's start command: it prints the screen and saves target/screenshots/login.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void launcherOpensSplashThenLogin() throws Exception {
        Jobs.resetService();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("co.fendezo.pocketsurvey");
        Activity splash = Robolectric.buildActivity(splash.class, launch).setup().get();
        assertEquals(splash.class.getName(), launch.getComponent().getClassName());

        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());

        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, next).setup().get();
        Spinner languages = login.findViewById(R.id.spnLanguage);
        // the first run downloads the languages from the service and fills the dropdown
        Jobs.waitFor(() -> languages.getAdapter() != null && languages.getAdapter().getCount() > 0);
        System.out.println("Screen showing: " + login.getClass().getSimpleName() + ", languages: "
                + languages.getAdapter().getCount());
        System.out.println("Screenshot: " + Jobs.screenshot(login, "login").getAbsolutePath());
    }
}
