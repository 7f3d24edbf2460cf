/*
 * Robolectric tests of ActivityCategories after a login and download against a freshly reset
 * service. The first reads every row the list adapter renders and checks which categories appear
 * after Inbox, Sync and Settings. It also checks that tapping a survey category opens
 * ActivitySurveys with that category's id in the static ActivitySurveys.nCatId. The second drives
 * the SOS button through three states of the shadowed LocationManager: GPS off, GPS on with no
 * cached fix, and a fix present. Each time it checks the toast and what the service recorded under
 * "sos".
 */
package co.fendezo.pocketsurvey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The categories screen: the downloaded categories, opening the survey list, the SOS button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CategoriesTest {

    @Test
    public void listsDownloadedCategoriesAndOpensSurveys() throws Exception {
        Jobs.resetService();
        Jobs.loginAndDownload("surveyor@example.org", "secret1");
        ActivityCategories categories = Robolectric.buildActivity(ActivityCategories.class).setup().get();
        ListView list = categories.findViewById(R.id.list);
        List<String> names = new ArrayList<>();
        // getView with a null convertView inflates each row, so every adapter item is read even if
        // the ListView has not laid it out.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.label)).getText()
                    .toString());
        // the organisation's categories only (org 9's "Health surveys" is not sent)
        assertEquals(List.of("Inbox", "Sync", "Settings", "Household surveys"), names);
        // The screenshot's path is printed so it can be found after the run.
        System.out.println("Screenshot: " + Jobs.screenshot(categories, "categories").getAbsolutePath());

        Jobs.tap(list, 0); // Inbox (101) is not a survey category
        assertNull(shadowOf(categories).getNextStartedActivity());
        // Position 3 is "Household surveys", whose category id is 104.
        Jobs.tap(list, 3);
        Intent next = shadowOf(categories).getNextStartedActivity();
        assertEquals(ActivitySurveys.class.getName(), next.getComponent().getClassName());
        // The chosen id is read from the static field the activity sets, not from the intent.
        assertEquals(104, ActivitySurveys.nCatId);
    }

    @Test
    public void sosButtonSendsTheChosenMessageWithTheLocation() throws Exception {
        Jobs.resetService();
        Jobs.loginAndDownload("surveyor@example.org", "secret1");
        ActivityCategories categories = Robolectric.buildActivity(ActivityCategories.class).setup().get();
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // GPS off: the settings prompt instead of the messages
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        categories.findViewById(R.id.btnFabMessage).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The dialog showing is the GPS settings prompt, which has no message grid.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.grdMessages));

        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // no fix cached yet: the user is told and nothing is sent
        categories.findViewById(R.id.btnFabMessage).performClick();
        // Position 1 of the message grid. Without a cached fix the tap ends in the "GPS Update
        // Failed" toast and the service's sos list stays empty.
        Jobs.tap(ShadowDialog.getLatestDialog().findViewById(R.id.grdMessages), 1);
        Jobs.waitFor(() -> "GPS Update Failed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, Jobs.state().getJSONArray("sos").length());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(34.5);
        fix.setLongitude(69.25);
        // This fix is later sent as "34.5,69.25", latitude and longitude joined by a comma.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        categories.findViewById(R.id.btnFabMessage).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        GridView grid = dialog.findViewById(R.id.grdMessages);
        Jobs.tap(grid, 1); // "Fire"
        // Choosing a message closes the dialog at once. The send finishes in the background, so
        // the test waits for the "Message Sent" toast.
        assertTrue(!dialog.isShowing());
        Jobs.waitFor(() -> "Message Sent".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject sos = Jobs.state().getJSONArray("sos").getJSONObject(0);
        // 802 is the MessageId of the message at grid position 1.
        assertEquals(802, sos.getInt("MessageId"));
        assertEquals("34.5,69.25", sos.getString("Coordinate"));
    }
}
