package co.fendezo.pocketsurvey;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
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

    /** Reloads the SOAP stand-in's data file and forgets what earlier tests submitted. */
    public static void resetService() throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(
                "http://" + System.getProperty("pocketsurvey.server") + "/reset").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().close();
        if (c.getResponseCode() != 200)
            throw new IOException("reset failed: " + c.getResponseCode());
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
