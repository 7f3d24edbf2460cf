/*
 * Robolectric tests for ActivitySurveyFormTabbed, reached through the same screens a user goes
 * through: login and download, the survey list, the questionnaire list's add or edit icon, the
 * language dialog, a simulated GPS fix and then the tabbed form. The fields hold the current
 * questionnaire list and form, and the helpers replace them as each next activity is started; next
 * waits for that start. Controls are read from the static lstQuestions through each question's
 * objInputControl, saved answers from TblAnswers and uploaded answers from Jobs.state(). The
 * @Before method clears the statics that Robolectric keeps from one test to the next.
 */
package co.fendezo.pocketsurvey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import co.fendezo.pocketsurvey.db.TblAnswers;
import co.fendezo.pocketsurvey.db.TblQuestions;
import co.fendezo.pocketsurvey.misc.Global;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The survey form's jobs on "Household Survey" (three languages, every control type) and "Water Point
 * Check": adding a questionnaire (language, GPS fix), its tabs and controls, checks, saving, listing,
 * editing and syncing it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class SurveyFormTest {
    /**
     * The questionnaire list of the survey opened last; each openSurvey call replaces it.
     */
    ViewQuestionnaires list;
    /**
     * Kept so that save can take a finished form through pause, stop and destroy.
     */
    ActivityController<ActivitySurveyFormTabbed> controller;
    ActivitySurveyFormTabbed form;

    /** The app's statics outlive a test in Robolectric; a new process starts without them. */
    @Before
    public void freshProcess() throws Exception {
        Jobs.resetService();
        // Without this, question() and control() could find questions left by an earlier test's
        // form.
        ActivitySurveyFormTabbed.lstQuestions.clear();
        Global.lstNumberBoxIds.clear();
        // Starts true, so a range error flagged in an earlier test does not block saving in this
        // one.
        Global.bitNumberCorrect = true;
        // Cleared so a recording left running by another test does not affect the audio
        // assertions.
        Global.recording = false;
    }

    static Intent login() {
        return Jobs.loginAndDownload("surveyor@example.org", "secret1");
    }

    /** Opens the survey list and taps the survey with this title. */
    void openSurvey(Intent surveys, String title) {
        // The survey list is built from the intent that login, or a later save, returned.
        Activity surveyList = Robolectric.buildActivity(ActivitySurveys.class, surveys).setup().get();
        ListView rows = surveyList.findViewById(R.id.list);
        // Clicks the row by its child position, which is found by matching its title text.
        shadowOf(rows).performItemClick(position(rows, title));
        // The tap starts ViewQuestionnaires; next waits for and takes that intent.
        list = Robolectric.buildActivity(ViewQuestionnaires.class, next(surveyList)).setup().get();
    }

    /**
     * Scans the laid-out child rows, not the adapter. The child index equals the adapter position
     * only while the list is scrolled to the top. With no matching row the test fails through an
     * AssertionError.
     */
    static int position(ListView rows, String text) {
        for (int i = 0; i < rows.getChildCount(); i++)
            if (find(rows.getChildAt(i), TextView.class, text) != null)
                return i;
        throw new AssertionError("no row " + text);
    }

    /** The first view of this type under root with this text. */
    static <T extends View> T find(View root, Class<T> type, String text) {
        // The root is tested before its children, so the outermost match in depth-first order
        // wins.
        if (type.isInstance(root) && text.equals(((TextView) root).getText().toString()))
            return type.cast(root);
        // The loop condition stops at once for views that are not ViewGroups, which ends the
        // recursion at leaves.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type, text);
            if (found != null)
                return found;
        }
        // Null when nothing under root has this type and text.
        return null;
    }

    /**
     * The single-element array lets the lambda store the intent it pulls. getNextStartedActivity
     * removes the intent it returns, so each call yields a later start.
     */
    static Intent next(Activity activity) {
        Intent[] next = new Intent[1];
        Jobs.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    void gps(boolean on) {
        // Reads the LocationManager through the current questionnaire list, so a survey must be
        // open first.
        shadowOf((LocationManager) list.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** The location service reports a fix this accurate, in metres. */
    void gpsFix(float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(34.5553);
        fix.setLongitude(69.2075);
        fix.setAccuracy(accuracy);
        // The current time keeps the fix from looking stale to the form.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) list.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Jobs.waitFor(() -> true);
    }

    /** Taps add, or the edit icon of the first saved row, picks the language if asked, gets a fix, opens the form. */
    void startForm(boolean edit, String language) {
        // GPS is enabled first; with GPS off, add shows the settings prompt instead, as another
        // test checks.
        gps(true);
        // May be null when no questionnaire is saved yet; it is only dereferenced in the edit
        // branch.
        View row = ((ListView) list.findViewById(R.id.lstMainLayout)).getChildAt(0);
        (edit ? row.findViewById(R.id.imgEditQuestionnaire) : list.findViewById(R.id.btnAddQuestionnaire)).performClick();
        // Null means the survey has one language and no picker appears.
        if (language != null) {
            ListView languages = ShadowDialog.getLatestDialog().findViewById(R.id.lstLanguages);
            // The language rows load after the dialog shows, so the test waits until at least one
            // is laid out.
            Jobs.waitFor(() -> languages.getChildCount() > 0);
            shadowOf(languages).performItemClick(position(languages, language));
        }
        // 10 m is well inside the 300 m limit that another test shows for rejecting a fix.
        gpsFix(10);
        // setup runs create, start and resume; the controller is kept so save can tear the form
        // down.
        controller = Robolectric.buildActivity(ActivitySurveyFormTabbed.class, next(list)).setup();
        form = controller.get();
    }

    /** A new questionnaire of "Household Survey" in English, on a phone with a device id. */
    void openForm() {
        // The device id that the form writes into hidden question 422.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        openSurvey(login(), "Household Survey");
        startForm(false, "English");
    }

    <T extends View> T view(int id) {
        // Question controls use their question id as the view id, so view(401) is the name box.
        return form.findViewById(id);
    }

    /** Answers the required questions of the first tab. */
    void fillRequired(String name) {
        ((EditText) view(401)).setText(name);
        ((EditText) view(403)).setText("6");
        view(405).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based here, so (2024, 2, 5) is saved as "3-5-2024".
        picker.updateDate(2024, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the picker is dismissed so the date has been written.
        Jobs.waitFor(() -> !picker.isShowing());
    }

    /**
     * The custom picker takes day, month and year separately. For example (15, 7, 1402) is kept as
     * "15-7-1402" locally and is uploaded as Gregorian "10-7-2023", month-day-year.
     */
    static void pickSolarHijri(View button, int day, int month, int year) {
        button.performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.npDay)).setValue(day);
        ((NumberPicker) picker.findViewById(R.id.npMonth)).setValue(month);
        ((NumberPicker) picker.findViewById(R.id.npYear)).setValue(year);
        picker.findViewById(R.id.btnDone).performClick();
        // Done both sets the value and closes the dialog.
        assertFalse(picker.isShowing());
    }

    Button button(String text) {
        // Searches the form's container, so it only finds buttons on pages that are currently
        // built.
        return find(view(R.id.container), Button.class, text);
    }

    /** Taps Save on the last tab; the app closes the form and opens the survey list, then the survey again. */
    Intent save() {
        // The Save button is found by its text on the tab pages.
        button("Save").performClick();
        // Waits for the survey list the form starts after saving.
        Intent next = next(form);
        // A finished form is taken through its remaining lifecycle so its teardown runs before the
        // next form is built.
        if (form.isFinishing())
            controller.pause().stop().destroy();
        // Reopens the Household Survey, so save fits only tests on that survey.
        openSurvey(next, "Household Survey");
        return next;
    }

    /**
     * Survey id 1 is fixed, so this reads Household Survey answers only.
     */
    static String answer(String code, int questionId) {
        TblAnswers found = null;
        for (TblAnswers a : new TblAnswers().getAllAnswersySurveyId(1, code))
            if (a.nQuestionId == questionId) {
                // A second row for the same question fails the test, which catches an edit that
                // adds answers instead of replacing them.
                assertNull("one answer per question", found);
                found = a;
            }
        // With no row for the question this throws a NullPointerException, which fails the test.
        return found.strAnswer;
    }

    /** The answer the service stand-in received. */
    static String submitted(String code, int questionId) throws Exception {
        // Every answer the service has received, across all questionnaires, so the code is matched
        // as well as the question id.
        JSONArray answers = Jobs.state().getJSONArray("answers");
        for (int i = 0; i < answers.length(); i++) {
            JSONObject a = answers.getJSONObject(i);
            if (a.getInt("QuestionId") == questionId && a.getString("QuestionnaireCode").equals(code))
                return a.getString("Answer");
        }
        // Null when this questionnaire's question was never uploaded.
        return null;
    }

    /** What the form keeps as the question's input control. */
    @SuppressWarnings("unchecked")
    static <T> T control(int questionId) {
        // The cast is unchecked, so a wrong type shows up as a ClassCastException where the caller
        // assigns the result.
        return (T) question(questionId).objInputControl;
    }

    /**
     * Null when the question is not in the form's list at the moment, as with a follow-up that its
     * choice has hidden.
     */
    static TblQuestions question(int questionId) {
        for (TblQuestions q : ActivitySurveyFormTabbed.lstQuestions)
            if (q.nId == questionId)
                return q;
        return null;
    }

    /**
     * A Spinner yields its items, a List each view's text and anything else its own text. The
     * results are joined with ", ", as in "Piped water, Well, Other".
     */
    static String texts(Object views) {
        List<String> texts = new ArrayList<>();
        if (views instanceof Spinner)
            for (int i = 0; i < ((Spinner) views).getCount(); i++)
                texts.add(((Spinner) views).getItemAtPosition(i).toString());
        else
            for (Object v : views instanceof List ? (List<?>) views : List.of(views))
                texts.add(((TextView) v).getText().toString());
        return String.join(", ", texts);
    }

    @Test
    public void savedQuestionnaireIsListedAndEditReplacesItsAnswers() {
        Intent surveys = login();
        ListView rows = Robolectric.buildActivity(ActivitySurveys.class, surveys).setup().get().findViewById(R.id.list);
        // This account has two surveys, with Water Point Check in the second row.
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals(1, position(rows, "Water Point Check"));
        openSurvey(surveys, "Household Survey");
        // No questionnaire has been saved yet.
        assertEquals(0, ((ListView) list.findViewById(R.id.lstMainLayout)).getAdapter().getCount());

        startForm(false, "English");
        String code = form.questionnaireNo;
        fillRequired("Amina");
        ((Spinner) view(408)).setSelection(1);
        // Well's follow-up question 414 is added by the selection listener, so the test waits for
        // it.
        Jobs.waitFor(() -> view(414) != null);
        ((EditText) view(414)).setText("120");
        // Taken before the province changes; the same Spinner is kept while its items are
        // replaced.
        Spinner district = view(432);
        ((Spinner) view(431)).setSelection(1);
        // Waits until Herat's districts have replaced the Kabul list.
        Jobs.waitFor(() -> "Injil".equals(district.getItemAtPosition(0)));
        district.setSelection(1);
        ((CheckBox) view(418)).setChecked(true);
        // save returns the intent of the survey list it reopened.
        assertEquals(ActivitySurveys.class.getName(), save().getComponent().getClassName());
        // Dates are month-day-year, so March 5 gives "3-5-2024". Choices are stored as option ids:
        // Well 410 and Guzara 614. The ticked check box group is stored as "418,", the option id
        // followed by a comma.
        assertEquals("Amina 3-5-2024 410 614 418,", answer(code, 401) + " " + answer(code, 405) + " "
                + answer(code, 408) + " " + answer(code, 432) + " " + answer(code, 415));

        ListView saved = list.findViewById(R.id.lstMainLayout);
        assertEquals(1, saved.getAdapter().getCount());
        // The row's topic shows the questionnaire code.
        assertEquals(code, ((TextView) saved.getChildAt(0).findViewById(R.id.lblTopic)).getText().toString());
        startForm(true, "English");
        // The reopened form puts the saved text, date and distance back into their controls.
        assertEquals("Amina, 3-5-2024, 120", texts(List.of(view(401), view(405), view(414))));
        assertEquals("Well Herat Guzara", ((Spinner) view(408)).getSelectedItem() + " "
                + ((Spinner) view(431)).getSelectedItem() + " " + ((Spinner) view(432)).getSelectedItem());
        assertTrue(((CheckBox) view(418)).isChecked());
        ((EditText) view(401)).setText("Amina Rahimi");
        save();
        // The edited name replaced the old one, and answer() confirms there is still one row per
        // question.
        assertEquals("Amina Rahimi 614 418,", answer(code, 401) + " " + answer(code, 432) + " " + answer(code, 415));
        // Editing kept a single questionnaire rather than adding a second.
        assertEquals(1, new TblAnswers().getAllQuestionnairesySurveyId(1).size());
    }

    @Test
    public void addAsksForTheLanguageWhenThereAreSeveralAndWaitsForAGoodFix() {
        Intent surveys = login();
        openSurvey(surveys, "Household Survey");
        View add = list.findViewById(R.id.btnAddQuestionnaire);
        // With GPS off, add shows the prompt to turn location on instead of the language list.
        gps(false);
        add.performClick();
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.GPSEnabled), shadowOf(settings).getMessage().toString());
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The prompt's positive button opens the location settings screen.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next(list).getAction());

        gps(true);
        add.performClick();
        ListView languages = ShadowDialog.getLatestDialog().findViewById(R.id.lstLanguages);
        // Household Survey has three languages, so the picker is shown.
        Jobs.waitFor(() -> languages.getChildCount() == 3);
        shadowOf(languages).performItemClick(position(languages, "Pashto"));
        // a fix coarser than 300 m opens nothing and offers to try again
        gpsFix(500);
        // The coarse fix started no form.
        assertNull(shadowOf(list).getNextStartedActivity());
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("GPS Update Failed", shadowOf(retry).getMessage().toString());
        // Retry waits for another fix; the good fix below then opens the form.
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.waitFor(() -> !retry.isShowing());
        gpsFix(10);
        form = Robolectric.buildActivity(ActivitySurveyFormTabbed.class, next(list)).setup().get();
        // The form has taken its latitude from the accepted fix.
        assertEquals(34.5553, Global.gLatitude, 1e-9);
        // Tab titles and labels come in the chosen language, with the tab number prefix kept.
        assertEquals("1.\u06a9\u0648\u0631\u0646\u06cd", ((TabLayout) view(R.id.tabs)).getTabAt(0).getText().toString());
        assertEquals("\u0648\u0644\u0627\u06cc\u062a", texts(question(431).objLabelControl));
        // right to left, the fixed grid still has a row for each of its first column's three labels
        assertEquals(3, ((List<?>) control(441)).size());

        // a survey with one language needs no picker
        openSurvey(surveys, "Water Point Check");
        // Water Point Check has a single language, so no language dialog is expected.
        startForm(false, null);
        assertEquals("1.Water point", ((TabLayout) view(R.id.tabs)).getTabAt(0).getText().toString());
    }

    @Test
    public void syncIconUploadsTheQuestionnaireWithSolarHijriDatesInGregorian() throws Exception {
        openSurvey(login(), "Household Survey");
        startForm(false, "English");
        String code = form.questionnaireNo;
        fillRequired("Amina");
        // 15 Mehr 1402 is 7 October 2023
        pickSolarHijri(view(406), 15, 7, 1402);
        // in a grid the picker opens on today, and the year's dates are saved in Gregorian form
        ((List<Button>) control(469)).get(0).performClick();
        // Done accepts the picker's initial date, today.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDone).performClick();
        LocalDate today = LocalDate.now();
        // Built month-day-year without padding, the same format the form saves Gregorian dates in.
        String gregorianToday = today.getMonthValue() + "-" + today.getDayOfMonth() + "-" + today.getYear();
        save();
        // The Solar Hijri question keeps its own date locally, while the grid date is stored in
        // Gregorian form.
        assertEquals("15-7-1402 " + gregorianToday, answer(code, 406) + " " + answer(code, 469));

        ((ListView) list.findViewById(R.id.lstMainLayout)).getChildAt(0).findViewById(R.id.imgSyncQuestionnaires).performClick();
        // Syncing returns to the survey list.
        assertEquals(ActivitySurveys.class.getName(), next(list).getComponent().getClassName());
        assertEquals(list.getString(R.string.syncdatasucess), ShadowToast.getTextOfLatestToast());
        // The upload converts the Solar Hijri answer 15-7-1402 to Gregorian "10-7-2023" (October
        // 7); the other dates are sent as stored.
        assertEquals("Amina 3-5-2024 10-7-2023 " + gregorianToday,
                submitted(code, 401) + " " + submitted(code, 405) + " " + submitted(code, 406) + " " + submitted(code, 469));
        // The questionnaire's local answers are removed after a successful sync.
        assertEquals(0, new TblAnswers().getAllAnswersySurveyId(1, code).size());
    }

    @Test
    public void formShowsOneTabPerSurveyTabWithAControlPerQuestion() throws Exception {
        openForm();
        TabLayout tabs = view(R.id.tabs);
        // One tab per survey tab, each titled with its number and name.
        assertEquals(3, tabs.getTabCount());
        assertEquals("1.Household", tabs.getTabAt(0).getText().toString());
        assertEquals("3.Media", tabs.getTabAt(2).getText().toString());
        System.out.println("Screenshot: " + Jobs.screenshot(form, "form-first-tab").getAbsolutePath());

        assertEquals("The following questions are about the household", texts(view(420)));
        // The long-text question 402 is drawn as an EditText with at least five lines.
        assertEquals(5, ((EditText) control(402)).getMinLines());
        // Number boxes show their allowed range as a hint.
        assertEquals("Range From 1 to 30, Range From 0 to 100000", ((EditText) control(403)).getHint() + ", " + ((EditText) control(404)).getHint());
        // Date and time controls are buttons that read "Set date" or "Set time" until a value is
        // picked.
        assertEquals("Set date, Set date, Set time", texts(List.of(control(405), control(406), control(407))));
        assertEquals("Piped water, Well, Other", texts(control(408)));
        assertEquals("Radio, Television, Mobile phone", texts(control(415)));
        assertEquals("Kabul, Herat, Balkh", texts(control(431)));
        assertEquals("Paghman, Bagrami", texts(control(432)));
        // hidden questions get no control; the form fills in the fix and the device id
        assertNull(view(421));
        // The value of 421 is the fix as "latitude,longitude" and the value of 422 is the device
        // id set in openForm.
        assertEquals("34.5553,69.2075 356938035643809", question(421).strValue + " " + question(422).strValue);

        // tab 2: a fixed grid row per child of the first column; a flexible grid row more per tap
        List<TextView> members = control(441);
        assertEquals("Head of household, Spouse, Eldest child", texts(members));
        // Each row of the household members grid holds five cells.
        assertEquals(5, ((TableRow) members.get(0).getParent()).getChildCount());
        // The third column's control in the grid is a dropdown with the listed options.
        assertEquals("Male, Female", texts(((List<?>) control(449)).get(2)));
        assertEquals("Set date", texts(((List<?>) control(453)).get(2)));
        // View 304 is the flexible grid's table; it has two children before any row is added.
        TableLayout children = view(304);
        assertEquals(2, children.getChildCount());
        button("Add row").performClick();
        assertEquals(3, children.getChildCount());
        // Each added row adds one more control to column 469's list.
        assertEquals(2, ((List<?>) control(469)).size());

        // tab 3: the media buttons and the closing label
        for (int id = 481; id <= 484; id++)
            assertEquals(Button.class, control(id).getClass());
        // Question 485 is shown as a label with no input control.
        assertEquals("Thank you. Please save the questionnaire.", texts(view(485)));
    }

    @Test
    public void saveWithRequiredAnswersMissingShowsEachWithItsTab() throws Exception {
        openForm();
        ((EditText) control(401)).setText("Amina");
        // "Other" shows a required follow-up question
        ((Spinner) control(408)).setSelection(2);
        // Waits until the follow-up 412 has joined lstQuestions, so the save below validates it.
        Jobs.waitFor(() -> question(412) != null);
        button("Save").performClick();

        Dialog errors = ShadowDialog.getLatestDialog();
        ListView rows = errors.findViewById(R.id.lstErrors);
        Jobs.waitFor(() -> rows.getChildCount() > 0);
        View root = form.getWindow().getDecorView();
        View window = errors.getWindow().getDecorView();
        // The screenshot is drawn by hand: the activity first, a dark overlay over it, then the
        // dialog window centred on top.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        canvas.drawColor(0x99000000);
        // Centres the dialog by shifting the canvas by half the difference in width and height.
        canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
        window.draw(canvas);
        File file = new File("target/screenshots/form-error-list.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());

        // Rows are built through the adapter so every error is read, including ones not laid out.
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            shown.add(texts(List.of(row.findViewById(R.id.lblTabNo), row.findViewById(R.id.lblErrorDetail))));
        }
        // The name was filled, so three errors remain, in form order, each labelled with its tab.
        assertEquals(List.of("Tab No.Household, * Household size", "Tab No.Household, * Interview date",
                "Tab No.Household, * Specify other water source"), shown);
        // The failed save started no activity, so the form stays open.
        assertNull(shadowOf(form).getNextStartedActivity());
        // OK only closes the error dialog.
        errors.findViewById(R.id.btnDlgOk).performClick();
        assertFalse(errors.isShowing());
    }

    @Test
    public void choicesShowAndHideTheirOptionalQuestions() {
        openForm();
        Spinner water = control(408);
        water.setSelection(2);
        // Other inserts the 412 view; the wait lets the selection listener run.
        Jobs.waitFor(() -> view(412) != null);
        water.setSelection(1);
        Jobs.waitFor(() -> view(412) == null);
        // Choosing Well removes 412 from the question list as well as from the screen.
        assertNull(question(412));
        assertEquals(CheckBox.class, view(413).getClass());
        assertEquals(EditText.class, view(414).getClass());

        List<CheckBox> assets = control(415);
        // ticking an option marks the tab's unanswered required fields again
        EditText size = control(403);
        // The error is cleared first so the assertion shows that the tick sets it again.
        size.setError(null);
        assets.get(2).setChecked(true);
        assertEquals("This field is required", size.getError().toString());
        // Ticking the third asset, the mobile phone, shows its follow-up question 419.
        assertEquals(EditText.class, view(419).getClass());
        assets.get(2).setChecked(false);
        // Unticking it removes the follow-up.
        assertNull(view(419));

        ((Spinner) control(431)).setSelection(1);
        // The districts follow the chosen province.
        Jobs.waitFor(() -> texts(control(432)).equals("Injil, Guzara"));
    }

    @Test
    public void aLocationQuestionWithoutLocationTypesIsLeftOutAndTheNextOneListsItsLocations() {
        // "Clinic Visit": question 500 has no location type on the service, question 510 has one
        openSurvey(Jobs.loginAndDownload("nurse@clinic.example", "secret3"), "Clinic Visit");
        startForm(false, "English");
        // Question 500 gets no view at all.
        assertNull(view(500));
        // The next location question, 510, lists its own locations.
        assertEquals("Kandahar, Helmand", texts(control(510)));
    }

    /**
     * before is the dialog that was latest before the click. Waiting for a different one makes
     * sure the new time picker is read and not a dialog left over from earlier.
     */
    static TimePickerDialog pickTime(Button button, Dialog before) {
        button.performClick();
        Jobs.waitFor(() -> ShadowDialog.getLatestDialog() != before);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Sets 9:05, which the form writes as "09:05" while the grid writes it unpadded as "9:5".
        time.updateTime(9, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.waitFor(() -> !time.isShowing());
        return time;
    }

    @Test
    public void pickersSetTheirAnswersAndNumbersKeepToTheirLimits() {
        openForm();
        TimePickerDialog time = pickTime(control(407), ShadowDialog.getLatestDialog());
        // the grid's own time picker writes the time unpadded
        Button birth = ((List<Button>) control(471)).get(0);
        // The first time picker is passed as before, so the wait finds the grid's new picker.
        pickTime(birth, time);
        pickSolarHijri(control(406), 15, 7, 1402);
        assertEquals("09:05, 9:5, 15-7-1402", texts(List.of(control(407), birth, control(406))));

        EditText name = control(401);
        EditText size = control(403);
        EditText income = control(404);
        // Range checks run when the box loses focus, so each value is typed and then focus is
        // moved away.
        size.requestFocus();
        size.setText("45");
        income.requestFocus();
        // 45 is outside the size range of 1 to 30.
        assertEquals("Please Enter correct Value", size.getError().toString());
        income.setText("150000.5");
        name.requestFocus();
        // 150000.5 is above the income range of 0 to 100000.
        assertEquals("Please Enter correct Value", income.getError().toString());
        button("Save").performClick();
        // A flagged number blocks saving with a toast and no error list.
        assertEquals("Please Enter Correct Number in Number fields", ShadowToast.getTextOfLatestToast());
        // both limits are exclusive
        size.requestFocus();
        // 30 equals the upper limit and is rejected, which shows the limit is exclusive.
        size.setText("30");
        name.requestFocus();
        assertFalse(Global.bitNumberCorrect);
        size.requestFocus();
        size.setText("29");
        income.requestFocus();
        income.setText("2500.5");
        name.requestFocus();
        // 29 and 2500.5 are both inside their ranges, so the flag is set back to true.
        assertTrue(Global.bitNumberCorrect);
        // a lone sign or point is no number: it is flagged as a value out of range is
        size.requestFocus();
        // A lone minus sign is flagged the same way as a value out of range.
        size.setText("-");
        name.requestFocus();
        assertFalse(Global.bitNumberCorrect);
        size.requestFocus();
        size.setText("29");
        income.requestFocus();
        // A lone decimal point is flagged too.
        income.setText(".");
        name.requestFocus();
        assertFalse(Global.bitNumberCorrect);
        income.requestFocus();
        income.setText("2500.5");
        name.requestFocus();
        assertTrue(Global.bitNumberCorrect);

        // a distance out of range no longer counts once another water source hides it
        Spinner water = control(408);
        // Well shows the distance question 414.
        water.setSelection(1);
        Jobs.waitFor(() -> view(414) != null);
        EditText distance = control(414);
        distance.requestFocus();
        // 0 is outside the distance question's range, so the flag turns false.
        distance.setText("0");
        name.requestFocus();
        assertFalse(Global.bitNumberCorrect);
        water.setSelection(0);
        Jobs.waitFor(() -> view(414) == null);
        // Hiding the question by choosing Piped water sets the flag back to true without any
        // refocus.
        assertTrue(Global.bitNumberCorrect);
    }

    @Test
    public void mediaAnswersAreCapturedSavedAndOfferedAgain() throws Exception {
        openForm();
        // A resolver is registered for both capture actions so the form finds a camera app to
        // start.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Capture";
        shadowOf(form.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        shadowOf(form.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), camera);
        String code = form.questionnaireNo;
        ((Button) control(481)).performClick();
        Intent photo = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.getAction());
        // The photo's output file is named after the questionnaire code and the question id.
        assertEquals(code + "-481.jpg", ((Uri) photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());

        // the camera app records the clip where it was asked to; the form then transcodes it
        ((Button) control(483)).performClick();
        Intent video = shadowOf(form).getNextStartedActivityForResult().intent;
        File clip = new File(((Uri) video.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertEquals(code + "-483.mp4", clip.getName());
        // The test writes the clip itself, standing in for the camera app's recording.
        Files.write(clip.toPath(), "recorded clip".getBytes());
        // The result carries the clip's file Uri as its data.
        shadowOf(form).receiveResult(video, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        // The transcoding runs later than the result; the test waits for its completion log under
        // the "psapp" tag.
        Jobs.waitFor(() -> ShadowLog.getLogsForTag("psapp").stream().anyMatch(l -> l.msg.equals("compression completed")));
        // After the step the file still holds the bytes the test wrote.
        assertEquals("recorded clip", new String(Files.readAllBytes(clip.toPath())));

        Button audio = control(482);
        // The first tap starts recording and the second stops it, which Global.recording reflects.
        audio.performClick();
        assertTrue(Global.recording);
        audio.performClick();
        assertFalse(Global.recording);

        ((Button) control(484)).performClick();
        Dialog sign = ShadowDialog.getLatestDialog();
        // Waits until the signature view has been laid out, so the touch events land inside it.
        Jobs.waitFor(() -> form.mSignature.getWidth() > 0);
        Button save = sign.findViewById(R.id.getsign);
        // The signature's save button stays disabled until something is drawn.
        assertFalse(save.isEnabled());
        for (int stroke = 0; stroke < 2; stroke++) {
            long t = SystemClock.uptimeMillis();
            // Each stroke is a down, move and up sequence with increasing event times.
            form.mSignature.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
            form.mSignature.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 80, 60, 0));
            form.mSignature.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 140, 90, 0));
            assertTrue(save.isEnabled());
            if (stroke == 0) {
                // Clear wipes the first stroke and disables save again; the second stroke enables
                // it.
                sign.findViewById(R.id.clear).performClick();
                assertFalse(save.isEnabled());
            }
        }
        save.performClick();
        // Saving the signature closes its dialog and writes a PNG next to the photos.
        assertFalse(sign.isShowing());
        File png = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "PocketSurvey/photo/" + code + "-484.png");
        // Bytes 1 to 3 of a PNG file are the ASCII letters "PNG" of its signature.
        assertEquals("PNG", new String(Files.readAllBytes(png.toPath()), 1, 3));

        fillRequired("Amina");
        save();
        // Each media answer is the file name "<code>-<question id>.<ext>", and the id is read back
        // from the first three characters.
        for (String file : new String[]{"481.jpg", "482.mp3", "483.mp4", "484.png"})
            assertEquals(code + "-" + file, answer(code, Integer.parseInt(file.substring(0, 3))));

        // reopened, each media answer offers a view (or play) button next to its capture button
        startForm(true, "English");
        // On reopening, each media control's parent holds two children: the capture button and a
        // view or play button.
        for (int id = 481; id <= 484; id++)
            assertEquals(2, ((LinearLayout) ((View) control(id)).getParent()).getChildCount());
        Button play = (Button) ((LinearLayout) ((View) control(482)).getParent()).getChildAt(1);
        // Audio is read from the app's external files folder, not from the DCIM folder the photos
        // use.
        File recording = new File(form.getExternalFilesDir(null) + "/PocketSurvey/audio", code + "-482.mp3");
        // The registered clip lasts 2000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        play.performClick();
        // Play stays disabled while the clip plays.
        assertFalse(play.isEnabled());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Three seconds is past the 2000 ms clip, so playback has ended and Play is enabled again.
        assertTrue(play.isEnabled());
    }

    @Test
    public void reopenedFixedGridShowsEachRowsOwnAnswer() {
        openForm();
        // the questionnaire number ends with the username up to its '@'
        assertTrue(form.questionnaireNo, form.questionnaireNo.endsWith("-surveyor"));
        fillRequired("Amina");
        List<EditText> names = control(445);
        names.get(0).setText("Karim");
        names.get(1).setText("Amina");
        save();
        startForm(true, "English");
        // The third row was left empty and reopens as an empty box, which leaves the trailing ",
        // ".
        assertEquals("Karim, Amina, ", texts(control(445)));
    }

    @Test
    public void rightToLeftGridsWithOneColumnOrAnUnsupportedTypeAreBuilt() {
        openSurvey(Jobs.loginAndDownload("nurse@clinic.example", "secret3"), "Clinic Visit");
        // The Clinic Visit survey in Pashto, so its grids are built right to left.
        startForm(false, "Pashto");
        // one column: a row for each of its children, the complaint and the days ill
        List<EditText> complaint = control(501);
        // The second child of the single column is a number box.
        assertEquals(InputType.TYPE_CLASS_NUMBER, complaint.get(1).getInputType());
        // the dose column's decimal box has no grid control; the rest of the page is still built
        button("Add row").performClick();
        // Adding a row still works, and column 506's list grows to two controls.
        assertEquals(2, ((List<?>) control(506)).size());
    }

    @Test
    public void editAfterOpeningAnotherSurveyStartsTheRowsOwnSurvey() {
        Intent surveys = login();
        openSurvey(surveys, "Household Survey");
        startForm(false, "English");
        String code = form.questionnaireNo;
        fillRequired("Amina");
        save();
        // The Household Survey list is kept so that edit can be tapped on it after another survey
        // has been opened.
        ViewQuestionnaires household = list;
        // the user opens the other survey's list, then goes back to this one and edits the row
        openSurvey(surveys, "Water Point Check");
        // Back on the Household list, edit must start the row's own survey.
        list = household;
        startForm(true, "English");
        // The tabbed form's survey id is back to 1, the Household Survey.
        assertEquals(1, ActivitySurveyFormTabbed.nSurveyId);
        // The code of the row being edited is the one kept for add and edit.
        assertEquals(code, Global.strQuestionnaireNoForAddEdit);
        assertEquals("Amina", texts(view(401)));
    }

    @Test
    public void aDecimalBoxAfterANumberBoxWithoutLimitsKeepsItsOwnLimits() {
        openSurvey(login(), "Water Point Check");
        startForm(false, null);
        // The decimal box shows its own range in its hint.
        assertEquals("Range From 0.5 to 120.5", ((EditText) control(497)).getHint().toString());
    }

    @Test
    public void checkedOptionsKeepTheirQuestionsAndReopenAsSaved() {
        openForm();
        fillRequired("Amina");
        // ticking and unticking another asset keeps the mobile phone's question
        List<CheckBox> assets = control(415);
        // Index 2 is the mobile phone and index 0 is the radio.
        assets.get(2).setChecked(true);
        assets.get(0).setChecked(true);
        assertEquals(EditText.class, view(419).getClass());
        assets.get(0).setChecked(false);
        // Unticking another option leaves the mobile phone's follow-up in place.
        assertEquals(EditText.class, view(419).getClass());
        ((EditText) view(419)).setText("Roshan");

        ((Spinner) view(408)).setSelection(1);
        // Waits for Well's questions to appear before ticking 413.
        Jobs.waitFor(() -> view(413) != null);
        ((CheckBox) view(413)).setChecked(true);
        ((Button) control(486)).performClick();
        List<CheckBox> drawnWith = control(487);
        drawnWith.get(0).setChecked(true);
        // Saves the well answers, the ticked option and the mobile phone's follow-up answer.
        save();
        startForm(true, "English");
        assertTrue(((CheckBox) view(413)).isChecked());
        // the ticked mobile phone's question comes back with its answer
        Jobs.waitFor(() -> view(419) != null);
        assertEquals("Roshan", texts(view(419)));
        // the hand pump (488) was ticked, the motor pump (88) was not
        drawnWith = control(487);
        assertEquals(List.of(true, false, false), List.of(drawnWith.get(0).isChecked(), drawnWith.get(1).isChecked(), drawnWith.get(2).isChecked()));

        // the answered photo of the well leaves the form with the well
        View photo = (View) ((View) control(486)).getParent();
        ((Spinner) view(408)).setSelection(0);
        Jobs.waitFor(() -> view(413) == null);
        // Choosing Piped water removes the well's questions, and the photo row is detached from
        // the layout.
        assertNull(photo.getParent());
    }

    /** A recorder that cannot start, as when another app holds the microphone. */
    @Implements(MediaRecorder.class)
    public static class ShadowBusyRecorder extends ShadowMediaRecorder {
        /**
         * Replaces MediaRecorder.start for tests that name this shadow, so any attempt to start
         * recording throws.
         */
        @Implementation
        @Override
        protected void start() {
            throw new IllegalStateException();
        }
    }

    @Test
    @Config(shadows = ShadowBusyRecorder.class)
    public void audioThatFailsToStartIsNotRecording() {
        openForm();
        ((Button) control(482)).performClick();
        // A recorder that fails to start leaves Global.recording false.
        assertFalse(Global.recording);
    }
}
