package co.fendezo.pocketsurvey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import co.fendezo.pocketsurvey.db.TblAnswers;
import co.fendezo.pocketsurvey.misc.Global;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * The survey list, a survey's saved questionnaires, adding one (language, GPS fix, form), saving,
 * editing and syncing it. The static steps here are shared with SurveyFormTest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuestionnairesTest {
    static final String USER = "surveyor@example.org";

    /** The app's statics outlive a test in Robolectric; a new process would start without them. */
    @Before
    public void freshProcess() throws IOException {
        Jobs.resetService();
        ActivitySurveyFormTabbed.lstQuestions.clear();
        Global.lstNumberBoxIds.clear();
        Global.bitNumberCorrect = true;
        Global.recording = false;
    }

    /** Logs in and downloads; returns the survey list's intent. */
    static Intent login() {
        return Jobs.loginAndDownload(USER, "secret1");
    }

    /** Opens the survey list and taps the survey with this title. */
    static ViewQuestionnaires openSurvey(Intent surveys, String title) {
        Activity list = Robolectric.buildActivity(ActivitySurveys.class, surveys).setup().get();
        ListView rows = list.findViewById(R.id.list);
        shadowOf(rows).performItemClick(position(rows, title));
        return Robolectric.buildActivity(ViewQuestionnaires.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    static int position(ListView rows, String text) {
        for (int i = 0; i < rows.getChildCount(); i++)
            if (find(rows.getChildAt(i), TextView.class, text) != null)
                return i;
        throw new AssertionError("no row " + text);
    }

    /** The first view of this type below root whose text is text (any text when null). */
    static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString())))
            return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The location service reports a fix with this accuracy in metres. */
    static void gpsFix(Context context, float accuracy) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(34.5553);
        fix.setLongitude(69.2075);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        Jobs.waitFor(() -> true);
    }

    /** Taps trigger (add or edit), picks the language if the picker shows, gets a fix, opens the form. */
    static ActivityController<ActivitySurveyFormTabbed> startForm(Activity from, View trigger, String language) {
        LocationManager manager = (LocationManager) from.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        trigger.performClick();
        if (language != null) {
            ListView languages = ShadowDialog.getLatestDialog().findViewById(R.id.lstLanguages);
            Jobs.waitFor(() -> languages.getChildCount() > 0);
            shadowOf(languages).performItemClick(position(languages, language));
        }
        gpsFix(from, 10);
        Intent form = shadowOf(from).getNextStartedActivity();
        assertEquals(ActivitySurveyFormTabbed.class.getName(), form.getComponent().getClassName());
        return Robolectric.buildActivity(ActivitySurveyFormTabbed.class, form).setup();
    }

    /** Answers the required questions of the first tab. */
    static void fillRequired(Activity form, String name) {
        ((EditText) form.findViewById(401)).setText(name);
        ((EditText) form.findViewById(403)).setText("6");
        pickDate(form, 405, 2024, 2, 5);
    }

    static void pickDate(Activity form, int questionId, int year, int month, int day) {
        form.findViewById(questionId).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.waitFor(() -> !picker.isShowing());
    }

    /** Picks day-month-year in the Solar Hijri date box's picker dialog. */
    static void pickSolarHijri(Activity form, int questionId, int day, int month, int year) {
        form.findViewById(questionId).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.npDay)).setValue(day);
        ((NumberPicker) picker.findViewById(R.id.npMonth)).setValue(month);
        ((NumberPicker) picker.findViewById(R.id.npYear)).setValue(year);
        picker.findViewById(R.id.btnDone).performClick();
        assertFalse(picker.isShowing());
    }

    /** Taps Save on the last tab and waits for the save to finish; the form closes as the app closes it. */
    static Intent save(ActivityController<ActivitySurveyFormTabbed> form) {
        find(form.get().getWindow().getDecorView(), Button.class, "Save").performClick();
        Intent[] next = new Intent[1];
        Jobs.waitFor(() -> (next[0] = shadowOf(form.get()).getNextStartedActivity()) != null);
        if (form.get().isFinishing())
            form.pause().stop().destroy();
        return next[0];
    }

    static TblAnswers answer(ArrayList<TblAnswers> answers, int questionId) {
        TblAnswers found = null;
        for (TblAnswers a : answers)
            if (a.nQuestionId == questionId) {
                assertNull("one answer per question", found);
                found = a;
            }
        return found;
    }

    /** What the service stand-in received, by question id. */
    static JSONObject submitted(int questionId) throws Exception {
        try (InputStream in = new URL("http://" + System.getProperty("pocketsurvey.server") + "/state").openStream()) {
            JSONArray answers = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("answers");
            for (int i = 0; i < answers.length(); i++)
                if (answers.getJSONObject(i).getInt("QuestionId") == questionId)
                    return answers.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void savedQuestionnaireIsListedAndEditReplacesItsAnswers() {
        Intent surveys = login();
        ListView rows = Robolectric.buildActivity(ActivitySurveys.class, surveys).setup().get().findViewById(R.id.list);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals(1, position(rows, "Water Point Check"));
        ViewQuestionnaires list = openSurvey(surveys, "Household Survey");
        ListView saved = list.findViewById(R.id.lstMainLayout);
        assertEquals(0, saved.getAdapter().getCount());

        ActivityController<ActivitySurveyFormTabbed> form = startForm(list, list.findViewById(R.id.btnAddQuestionnaire), "English");
        String code = form.get().questionnaireNo;
        fillRequired(form.get(), "Amina");
        Activity added = form.get();
        ((Spinner) added.findViewById(408)).setSelection(1);
        Jobs.waitFor(() -> added.findViewById(414) != null);
        ((EditText) added.findViewById(414)).setText("120");
        Spinner province = added.findViewById(431);
        Spinner district = added.findViewById(432);
        province.setSelection(1);
        Jobs.waitFor(() -> "Injil".equals(district.getItemAtPosition(0)));
        district.setSelection(1);
        Intent next = save(form);
        assertEquals(ActivitySurveys.class.getName(), next.getComponent().getClassName());
        ArrayList<TblAnswers> answers = new TblAnswers().getAllAnswersySurveyId(1, code);
        assertEquals("Amina", answer(answers, 401).strAnswer);
        assertEquals("3-5-2024", answer(answers, 405).strAnswer);

        list = openSurvey(next, "Household Survey");
        saved = list.findViewById(R.id.lstMainLayout);
        assertEquals(1, saved.getAdapter().getCount());
        View row = saved.getChildAt(0);
        assertEquals(code, ((TextView) row.findViewById(R.id.lblTopic)).getText().toString());

        form = startForm(list, row.findViewById(R.id.imgEditQuestionnaire), "English");
        assertEquals(code, form.get().questionnaireNo);
        EditText name = form.get().findViewById(401);
        assertEquals("Amina", name.getText().toString());
        assertEquals("3-5-2024", ((Button) form.get().findViewById(405)).getText().toString());
        assertEquals("Well", ((Spinner) form.get().findViewById(408)).getSelectedItem());
        assertEquals("120", ((EditText) form.get().findViewById(414)).getText().toString());
        assertEquals("Herat", ((Spinner) form.get().findViewById(431)).getSelectedItem());
        assertEquals("Guzara", ((Spinner) form.get().findViewById(432)).getSelectedItem());
        name.setText("Amina Rahimi");
        save(form);
        answers = new TblAnswers().getAllAnswersySurveyId(1, code);
        assertEquals("Amina Rahimi", answer(answers, 401).strAnswer);
        assertEquals("6", answer(answers, 403).strAnswer);
        assertEquals("614", answer(answers, 432).strAnswer);
        assertEquals(1, new TblAnswers().getAllQuestionnairesySurveyId(1).size());
    }

    @Test
    public void addAsksForTheLanguageWhenThereAreSeveralAndWaitsForAGoodFix() {
        Intent surveys = login();
        ViewQuestionnaires list = openSurvey(surveys, "Household Survey");
        LocationManager manager = (LocationManager) list.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        list.findViewById(R.id.btnAddQuestionnaire).performClick();
        ListView languages = ShadowDialog.getLatestDialog().findViewById(R.id.lstLanguages);
        Jobs.waitFor(() -> languages.getChildCount() == 3);
        shadowOf(languages).performItemClick(position(languages, "Pashto"));

        // a fix coarser than 300 m opens nothing and offers to try again
        gpsFix(list, 500);
        assertNull(shadowOf(list).getNextStartedActivity());
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("GPS Update Failed", shadowOf(retry).getMessage().toString());
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.waitFor(() -> !retry.isShowing());
        gpsFix(list, 10);
        Intent next = shadowOf(list).getNextStartedActivity();
        ActivitySurveyFormTabbed form = Robolectric.buildActivity(ActivitySurveyFormTabbed.class, next).setup().get();
        assertEquals(34.5553, Global.gLatitude, 1e-9);
        TabLayout tabs = form.findViewById(R.id.tabs);
        assertEquals("1.\u06a9\u0648\u0631\u0646\u06cd", tabs.getTabAt(0).getText().toString());
        // right to left: the fixed grid's rows still carry the first column's three Items
        assertEquals(3, ((List<?>) SurveyFormTest.control(441)).size());
        assertEquals("\u0648\u0644\u0627\u06cc\u062a", ((TextView) SurveyFormTest.question(431).objLabelControl).getText().toString());

        // a survey with one language needs no picker
        list = openSurvey(surveys, "Water Point Check");
        form = startForm(list, list.findViewById(R.id.btnAddQuestionnaire), null).get();
        assertEquals("1.Water point", ((TabLayout) form.findViewById(R.id.tabs)).getTabAt(0).getText().toString());
        assertEquals("0", Global.strSurveyLanguage);
    }

    @Test
    public void syncIconUploadsTheQuestionnaireWithSolarHijriDatesInGregorian() throws Exception {
        ViewQuestionnaires list = openSurvey(login(), "Household Survey");
        ActivityController<ActivitySurveyFormTabbed> form = startForm(list, list.findViewById(R.id.btnAddQuestionnaire), "English");
        String code = form.get().questionnaireNo;
        fillRequired(form.get(), "Amina");
        // 15 Mehr 1402 is 7 October 2023
        pickSolarHijri(form.get(), 406, 15, 7, 1402);
        // in a grid the picker opens on today, and this year's dates are stored in Gregorian form
        List<Button> visits = SurveyFormTest.control(469);
        visits.get(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDone).performClick();
        LocalDate today = LocalDate.now();
        String gregorianToday = today.getMonthValue() + "-" + today.getDayOfMonth() + "-" + today.getYear();
        list = openSurvey(save(form), "Household Survey");
        ArrayList<TblAnswers> answers = new TblAnswers().getAllAnswersySurveyId(1, code);
        assertEquals("15-7-1402", answer(answers, 406).strAnswer);
        assertEquals(gregorianToday, answer(answers, 469).strAnswer);

        ListView saved = list.findViewById(R.id.lstMainLayout);
        saved.getChildAt(0).findViewById(R.id.imgSyncQuestionnaires).performClick();
        Activity from = list;
        Intent[] next = new Intent[1];
        Jobs.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(ActivitySurveys.class.getName(), next[0].getComponent().getClassName());
        assertEquals(from.getString(R.string.syncdatasucess), ShadowToast.getTextOfLatestToast());
        JSONObject name = submitted(401);
        assertEquals(code, name.getString("QuestionnaireCode"));
        assertEquals("Amina", name.getString("Answer"));
        assertEquals("10-7-2023", submitted(406).getString("Answer"));
        assertEquals("3-5-2024", submitted(405).getString("Answer"));
        assertEquals(gregorianToday, submitted(469).getString("Answer"));
        assertEquals(0, new TblAnswers().getAllAnswersySurveyId(1, code).size());
    }
}
