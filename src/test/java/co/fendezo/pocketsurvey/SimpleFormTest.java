/*
 * Robolectric tests for the one-page ActivitySurveyForm, driven the way the app reaches it. Each
 * test logs in and downloads, taps the first survey on the survey list so that Global.nSurveyId is
 * set, and seeds the form's static survey id, title and Global.lastLocation before building the
 * activity. The tests then work controls looked up by their question id and run the save menu
 * action. They check the error dialog, toasts, started intents and the TblAnswers rows. The
 * statics are read when the activity is created, so openForm must set them before buildActivity.
 */
package co.fendezo.pocketsurvey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import co.fendezo.pocketsurvey.db.TblAnswers;
import co.fendezo.pocketsurvey.db.TblQuestions;
import co.fendezo.pocketsurvey.misc.Global;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The one-page survey form (Household Survey, downloaded), opened as an opener would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1400dp")
public class SimpleFormTest {

    /**
     * The Household Survey on the first account; the other tests that need a different survey call
     * the three-argument overload.
     */
    private static ActivitySurveyForm openForm() throws Exception {
        return openForm("surveyor@example.org", "secret1", "Household Survey");
    }

    /** Logs in, downloads, picks the user's first survey on the survey list, then opens the form as its opener would. */
    private static ActivitySurveyForm openForm(String username, String password, String title) throws Exception {
        // Runs before the login so that service state left by an earlier test does not reach this
        // one.
        Jobs.resetService();
        // The returned intent is the one that starts the survey list, which is built from it on
        // the next line.
        Intent surveysIntent = Jobs.loginAndDownload(username, password);
        // the survey list's tap makes that survey the current survey (Global.nSurveyId)
        ActivitySurveys surveys = Robolectric.buildActivity(ActivitySurveys.class, surveysIntent).setup().get();
        // Row 0 is tapped whatever the title is. The title only labels the form, so the account
        // must have the wanted survey first in its list.
        Jobs.tap(surveys.findViewById(R.id.list), 0);
        // the opener: a GPS fix (as GPSLocationService leaves it), the form's survey id and title
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(34.5);
        fix.setLongitude(69.25);
        // Set before the form is built, so the hidden location question 421 is saved as latitude
        // and longitude joined by a comma, "34.5,69.25".
        Global.lastLocation = fix;
        // Read by the activity when it is created, like strSurveyTitle, so both must be assigned
        // before buildActivity.
        ActivitySurveyForm.nSurveyId = Global.nSurveyId;
        ActivitySurveyForm.strSurveyTitle = title;
        return Robolectric.buildActivity(ActivitySurveyForm.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivitySurveyForm.class)).setup().get();
    }

    /**
     * Only views whose class is exactly TextView or Button are kept. EditText, Spinner and other
     * subclasses are skipped, so the result is the labels, headers and buttons in layout order.
     */
    private static List<String> texts(ViewGroup body) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < body.getChildCount(); i++)
            if (body.getChildAt(i).getClass() == TextView.class || body.getChildAt(i).getClass() == Button.class)
                texts.add(((TextView) body.getChildAt(i)).getText().toString());
        return texts;
    }

    /**
     * Reads the most recently shown dialog. Each row is built through the adapter with a null
     * convertView, so rows that are not laid out on screen are listed too.
     */
    private static List<String> errors() {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.lstErrors);
        List<String> errors = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            errors.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.lblErrorDetail))
                    .getText().toString());
        return errors;
    }

    /**
     * Lists each adapter item by its toString, which for these spinners is the option text.
     */
    private static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++)
            items.add(spinner.getAdapter().getItem(i).toString());
        return items;
    }

    /**
     * The looper is idled so that the posted selection listener runs, for example reloading the
     * districts, before the caller asserts.
     */
    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheSurveyValidatesTakesAPhotoAndSaves() throws Exception {
        ActivitySurveyForm form = openForm();
        // The scroll view's single child holds the form's questions as direct children, so texts
        // and indexOfChild work on it.
        ViewGroup body = (ViewGroup) ((ViewGroup) form.findViewById(R.id.scrollView)).getChildAt(0);
        System.out.println("Screenshot: " + Jobs.screenshot(form, "simple_form").getAbsolutePath());
        // Only plain labels and buttons appear, so section headers whose content is drawn with
        // other view types follow each other directly.
        assertEquals(List.of("Household Survey", "Section:General information", "Respondent name",
                "Household size", "Interview date", "Date", "Main water source", "Assets owned",
                "Section:Location", "Province", "District", "Section:Household members",
                "Section:Children under five", "Section:Media and confirmation", "Photo"), texts(body));
        assertTrue(form.findViewById(401) instanceof EditText);
        // The province dropdown starts with all three provinces and no placeholder item.
        assertEquals(List.of("Kabul", "Herat", "Balkh"), items(form.findViewById(431)));

        // Save (the menu action) with required answers missing: the error list, nothing stored
        shadowOf(form).clickMenuItem(R.id.action_save);
        // Only the three unanswered required questions are listed, in form order, each prefixed
        // with "* ". The save is refused, so the next line finds no stored answers.
        assertEquals(List.of("* Respondent name", "* Household size", "* Interview date"), errors());
        assertTrue(new TblAnswers().getAllAnswersySurveyId(1, form.questionnaireNo).isEmpty());

        ((EditText) form.findViewById(401)).setText("Amina");
        ((EditText) form.findViewById(403)).setText("6");
        // Clicking the date question's control opens a DatePickerDialog, which becomes the latest
        // dialog.
        form.findViewById(405).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so 2 is March. The answer is stored as
        // month-day-year without padding: "3-7-2024".
        picker.updateDate(2024, 2, 7);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Idled so the picker's date-set callback has written the date before the form is used
        // further.
        shadowOf(Looper.getMainLooper()).idle();
        // Herat is at index 1. Selecting it replaces the district dropdown's items with Herat's
        // districts.
        select(form.findViewById(431), 1); // Herat: the districts follow
        assertEquals(List.of("Injil", "Guzara"), items(form.findViewById(432)));

        // The photo control is a plain Button in the body, so it is found by its text.
        for (int i = 0; i < body.getChildCount(); i++)
            if (body.getChildAt(i).getClass() == Button.class && ((Button) body.getChildAt(i)).getText().equals("Photo"))
                body.getChildAt(i).performClick();
        Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Photo files are named after the questionnaire number and the question id, for example
        // "<questionnaireNo>-481.jpg".
        String photoName = form.questionnaireNo + "-481.jpg";
        // written where sync uploads photos from
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "PocketSurvey/photo/" + photoName).getPath(),
                ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // RESULT_OK with no data intent is enough for the form to record the file name it asked
        // the camera to write.
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);

        shadowOf(form).clickMenuItem(R.id.action_save);
        // Saving finishes later than the click, so the test waits for the success toast before
        // reading the database.
        Jobs.waitFor(() -> form.getString(R.string.savedatasucess).equals(ShadowToast.getTextOfLatestToast()));
        // After a successful save the form starts the survey list.
        assertEquals(ActivitySurveys.class.getName(),
                shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        // Keyed by question id; a second answer for the same question would overwrite the first.
        Map<Integer, String> answers = new TreeMap<>();
        for (TblAnswers a : new TblAnswers().getAllAnswersySurveyId(1, form.questionnaireNo))
            answers.put(a.nQuestionId, a.strAnswer);
        assertEquals("Amina", answers.get(401));
        assertEquals("6", answers.get(403));
        assertEquals("3-7-2024", answers.get(405));
        assertEquals("409", answers.get(408)); // the chosen option's id
        // The district dropdown was never touched, so its first item after Herat's list loaded is
        // saved, by option id, like the water source.
        assertEquals("602", answers.get(431));
        assertEquals("613", answers.get(432));
        // Taken from Global.lastLocation as openForm set it, with no GPS question on screen.
        assertEquals("34.5,69.25", answers.get(421));
        // The answer is the file name only, not the path.
        assertEquals(photoName, answers.get(481));
    }

    @Test
    public void choicesShowAndHideTheirQuestions() throws Exception {
        ActivitySurveyForm form = openForm();
        ViewGroup body = (ViewGroup) ((ViewGroup) form.findViewById(R.id.scrollView)).getChildAt(0);
        Spinner source = form.findViewById(408);
        select(source, 2); // Other: its required "Specify" box shows under the dropdown
        EditText specify = form.findViewById(412);
        assertNotNull(specify);
        // The box is inserted two children after the dropdown, leaving one view between them.
        assertEquals(body.indexOfChild(source) + 2, body.indexOfChild(specify));
        shadowOf(form).clickMenuItem(R.id.action_save);
        // The inserted follow-up is required at once, so saving now lists it.
        assertTrue(errors().contains("* Specify other water source"));
        select(source, 1); // Well: "Specify" goes, the well's questions come
        // The box leaves the layout, and the loop below shows it also leaves lstQuestions, so
        // validation no longer asks for it.
        assertNull(form.findViewById(412));
        assertNotNull(form.findViewById(413));
        assertNotNull(form.findViewById(414));
        for (TblQuestions q : form.lstQuestions)
            assertTrue(q.nId != 412);
    }

    @Test
    public void sosButtonSendsTheChosenMessageWithTheLocation() throws Exception {
        ActivitySurveyForm form = openForm();
        LocationManager manager = (LocationManager) form.getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled but no last known fix is set yet, which is the first case tested.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // no fix cached yet: the user is told and nothing is sent
        form.findViewById(R.id.btnFabMessage).performClick();
        // Tapping cell 0 of the message grid picks that message and tries to send it.
        Jobs.tap(ShadowDialog.getLatestDialog().findViewById(R.id.grdMessages), 0);
        Jobs.waitFor(() -> "GPS Update Failed".equals(ShadowToast.getTextOfLatestToast()));
        // The service received no SOS, so a failed fix sends nothing.
        assertEquals(0, Jobs.state().getJSONArray("sos").length());
        // The same fix that openForm placed in Global.lastLocation.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Global.lastLocation);
        form.findViewById(R.id.btnFabMessage).performClick();
        Jobs.tap(ShadowDialog.getLatestDialog().findViewById(R.id.grdMessages), 0); // "Medical"
        Jobs.waitFor(() -> "Message Sent".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject sos = Jobs.state().getJSONArray("sos").getJSONObject(0);
        // 801 is the message id behind grid cell 0.
        assertEquals(801, sos.getInt("MessageId"));
        // The coordinate is sent as latitude and longitude joined by a comma.
        assertEquals("34.5,69.25", sos.getString("Coordinate"));
    }

    @Test
    public void cancellingTheCameraKeepsNoPhoto() throws Exception {
        ActivitySurveyForm form = openForm();
        ViewGroup body = (ViewGroup) ((ViewGroup) form.findViewById(R.id.scrollView)).getChildAt(0);
        ((EditText) form.findViewById(401)).setText("Amina");
        ((EditText) form.findViewById(403)).setText("6");
        // The date is required. Accepting the picker with its initial date is enough to pass
        // validation.
        form.findViewById(405).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < body.getChildCount(); i++)
            if (body.getChildAt(i).getClass() == Button.class && ((Button) body.getChildAt(i)).getText().equals("Photo"))
                body.getChildAt(i).performClick();
        // the user backs out of the camera: no photo is taken
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        // A save with a cancelled camera still succeeds once the required answers are present.
        shadowOf(form).clickMenuItem(R.id.action_save);
        Jobs.waitFor(() -> form.getString(R.string.savedatasucess).equals(ShadowToast.getTextOfLatestToast()));
        // No row for the photo question 481 is stored.
        for (TblAnswers a : new TblAnswers().getAllAnswersySurveyId(1, form.questionnaireNo))
            assertTrue(a.nQuestionId != 481);
    }

    /** Clinic Visit has a grid cell and a required follow-up of types this form draws no control for. */
    @Test
    public void questionsWithoutAControlNeitherBreakNorBlockTheForm() throws Exception {
        // The nurse account's first survey is Clinic Visit, which openForm's row-0 tap needs.
        ActivitySurveyForm form = openForm("nurse@clinic.example", "secret3", "Clinic Visit");
        for (TblQuestions q : form.lstQuestions)
            if (q.nId == 429) // the medicines grid: the paracetamol row keeps a cell for its date
                assertEquals(2, ((TableRow) ((List<View>) q.objInputControl).get(0).getParent()).getChildCount());
        ((EditText) form.findViewById(499)).setText("P-17");
        // The referral dropdown, question 423; index 1 is Yes and index 0 is No.
        Spinner referred = form.findViewById(423);
        select(referred, 1); // Yes: the required time of referral comes
        // Choosing Yes adds the follow-up 426 to lstQuestions even though no control is drawn for
        // it.
        assertTrue(form.lstQuestions.stream().anyMatch(q -> q.nId == 426));
        select(referred, 0); // No: it goes again
        // Choosing No removes the follow-up again.
        assertTrue(form.lstQuestions.stream().noneMatch(q -> q.nId == 426));
        // Yes is chosen once more so that the save below runs with the required follow-up in the
        // list and still succeeds.
        select(referred, 1);
        shadowOf(form).clickMenuItem(R.id.action_save);
        Jobs.waitFor(() -> form.getString(R.string.savedatasucess).equals(ShadowToast.getTextOfLatestToast()));
        // Clinic Visit is survey 3. Only the first stored answer is checked.
        assertEquals("P-17", new TblAnswers().getAllAnswersySurveyId(3, form.questionnaireNo).get(0).strAnswer);
    }
}
