package co.fendezo.pocketsurvey;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/** What the tests share: waiting for the app's background work, the service stand-in, screenshots. */
public final class Jobs {
    private Jobs() {
    }

    /** Runs the main looper until the condition holds; AsyncTasks run on real threads meanwhile. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting for the app");
    }

    /** Grants what Global.permissionsGranted checks, as the user would on the first login. */
    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE);
    }

    /** Opens the login screen and waits until its language dropdown is filled. */
    public static ActivityLogin openLogin() {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        Spinner languages = login.findViewById(R.id.spnLanguage);
        waitFor(() -> languages.getAdapter() != null && languages.getAdapter().getCount() > 0);
        return login;
    }

    /** Types the credentials and taps Login; returns the activity that the app starts next. */
    public static Intent login(ActivityLogin login, String username, String password) {
        ((EditText) login.findViewById(R.id.txtUsername)).setText(username);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null
                || login.findViewById(R.id.btnLogin).isEnabled());
        return next[0];
    }

    /** Logs in through the login screen and runs the download; returns the survey list's intent. */
    public static Intent loginAndDownload(String username, String password) {
        grantPermissions();
        Intent next = login(openLogin(), username, password);
        Activity download = Robolectric.buildActivity(WebServiceActivity.class, next).setup().get();
        Intent[] surveys = new Intent[1];
        waitFor(() -> (surveys[0] = shadowOf(download).getNextStartedActivity()) != null);
        return surveys[0];
    }

    /**
     * Reloads the SOAP stand-in's data file and forgets what earlier tests submitted. First waits
     * for AsyncTasks an earlier test left running: they share (and close) this test's database.
     */
    public static void resetService() throws IOException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        HttpURLConnection c = (HttpURLConnection) new URL(
                "http://" + System.getProperty("pocketsurvey.server") + "/reset").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().close();
        if (c.getResponseCode() != 200)
            throw new IOException("reset failed: " + c.getResponseCode());
    }

    /** What the SOAP stand-in keeps of the app's submissions (GET /state). */
    public static JSONObject state() {
        try (InputStream in = new URL("http://" + System.getProperty("pocketsurvey.server") + "/state").openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Wi-Fi on or off, as Global.isConnectedToInternet reads it from the active network's capabilities. */
    public static void setOnline(boolean online) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (online)
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }

    /** Taps the row at the position as the user would. */
    public static void tap(AbsListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Draws the activity's window into target/screenshots/name.png. */
    public static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
