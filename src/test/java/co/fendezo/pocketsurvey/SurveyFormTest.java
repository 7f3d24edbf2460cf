package co.fendezo.pocketsurvey;

import static co.fendezo.pocketsurvey.QuestionnairesTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The tabbed survey form of survey 1, "Household Survey": its tabs, controls, validation and saving. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class SurveyFormTest {
    static final String IMEI = "356938035643809";
    ViewQuestionnaires list;
    ActivityController<ActivitySurveyFormTabbed> controller;
    ActivitySurveyFormTabbed form;

    @Before
    public void openForm() throws Exception {
        new QuestionnairesTest().freshProcess();
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setDeviceId(IMEI);
        list = QuestionnairesTest.openSurvey(QuestionnairesTest.login(), "Household Survey");
        controller = QuestionnairesTest.startForm(list, list.findViewById(R.id.btnAddQuestionnaire), "English");
        form = controller.get();
    }

    /** What the form keeps as the question's input control. */
    @SuppressWarnings("unchecked")
    static <T> T control(int questionId) {
        return (T) question(questionId).objInputControl;
    }

    static TblQuestions question(int questionId) {
        for (TblQuestions q : ActivitySurveyFormTabbed.lstQuestions)
            if (q.nId == questionId)
                return q;
        return null;
    }

    static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++)
            items.add(spinner.getAdapter().getItem(i).toString());
        return items;
    }

    static List<String> texts(List<? extends TextView> views) {
        List<String> texts = new ArrayList<>();
        for (TextView v : views)
            texts.add(v.getText().toString());
        return texts;
    }

    /** Draws the form, dimmed, with the dialog over it into target/screenshots/name.png. */
    File screenshot(Dialog dialog, String name) throws Exception {
        View root = form.getWindow().getDecorView();
        View window = dialog.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        canvas.drawColor(0x99000000);
        canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
        window.draw(canvas);
        File file = new File("target/screenshots/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void formShowsOneTabPerSurveyTabWithAControlPerQuestion() throws Exception {
        TabLayout tabs = form.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("1.Household", tabs.getTabAt(0).getText().toString());
        assertEquals("3.Media", tabs.getTabAt(2).getText().toString());

        assertEquals("The following questions are about the household", ((TextView) form.findViewById(420)).getText().toString());
        EditText text = control(401);
        EditText area = control(402);
        EditText number = control(403);
        EditText decimal = control(404);
        assertEquals(5, area.getMinLines());
        assertEquals("Range From 1 to 30", number.getHint().toString());
        assertEquals(0, number.getInputType() & InputType.TYPE_NUMBER_FLAG_DECIMAL);
        assertEquals("Range From 0 to 100000", decimal.getHint().toString());
        assertTrue((decimal.getInputType() & InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0);
        assertEquals("Set date", ((Button) control(405)).getText().toString());
        assertEquals("Set date", ((Button) control(406)).getText().toString());
        assertEquals("Set time", ((Button) control(407)).getText().toString());
        assertEquals(List.of("Piped water", "Well", "Other"), items(control(408)));
        assertEquals(List.of("Radio", "Television", "Mobile phone"), texts(control(415)));
        assertEquals(List.of("Kabul", "Herat", "Balkh"), items(control(431)));
        assertEquals(List.of("Paghman", "Bagrami"), items(control(432)));
        // hidden questions get no control; the form fills in the fix and the device id
        assertNull(form.findViewById(421));
        assertEquals("34.5553,69.2075", question(421).strValue);
        assertEquals(IMEI, question(422).strValue);
        assertTrue(text.isShown());

        // tab 2: the fixed grid has a row per Item of its first column, the flexible grid one row more per tap
        List<TextView> members = control(441);
        assertEquals(List.of("Head of household", "Spouse", "Eldest child"), texts(members));
        assertEquals(3, ((List<?>) control(445)).size());
        assertEquals(List.of("Male", "Female"), items(((List<Spinner>) control(449)).get(2)));
        assertEquals("Set date", ((List<Button>) control(453)).get(2).getText().toString());
        TableRow row = (TableRow) members.get(0).getParent();
        assertEquals(5, row.getChildCount());
        TableLayout children = form.findViewById(304);
        assertEquals(2, children.getChildCount());
        ((Button) find(form.findViewById(R.id.container), Button.class, "Add row")).performClick();
        assertEquals(3, children.getChildCount());
        assertEquals(2, ((List<?>) control(469)).size());
        assertEquals(2, ((List<?>) control(471)).size());

        // tab 3: the media buttons and the closing label
        for (int id : new int[]{481, 482, 483, 484})
            assertEquals(Button.class, control(id).getClass());
        assertEquals("Thank you. Please save the questionnaire.", ((TextView) form.findViewById(485)).getText().toString());

        System.out.println("Screenshot: " + Jobs.screenshot(form, "form-first-tab").getAbsolutePath());
    }

    @Test
    public void saveWithRequiredAnswersMissingShowsEachWithItsTab() throws Exception {
        ((EditText) control(401)).setText("Amina");
        // choosing "Other" shows a required follow-up question
        ((Spinner) control(408)).setSelection(2);
        Jobs.waitFor(() -> question(412) != null);
        find(form.findViewById(R.id.container), Button.class, "Save").performClick();

        Dialog errors = ShadowDialog.getLatestDialog();
        assertTrue(errors.isShowing());
        ListView rows = errors.findViewById(R.id.lstErrors);
        Jobs.waitFor(() -> rows.getChildCount() > 0);
        System.out.println("Screenshot: " + screenshot(errors, "form-error-list").getAbsolutePath());
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            shown.add(((TextView) row.findViewById(R.id.lblTabNo)).getText() + " "
                    + ((TextView) row.findViewById(R.id.lblErrorDetail)).getText());
        }
        assertEquals(List.of("Tab No.Household * Household size", "Tab No.Household * Interview date",
                "Tab No.Household * Specify other water source"), shown);
        assertNull(shadowOf(form).getNextStartedActivity());
        errors.findViewById(R.id.btnDlgOk).performClick();
        assertFalse(errors.isShowing());
    }

    @Test
    public void choicesShowAndHideTheirOptionalQuestions() {
        Spinner water = control(408);
        water.setSelection(2);
        Jobs.waitFor(() -> form.findViewById(412) != null);
        water.setSelection(1);
        Jobs.waitFor(() -> form.findViewById(412) == null);
        assertNull(question(412));
        assertEquals(CheckBox.class, form.findViewById(413).getClass());
        assertEquals(EditText.class, form.findViewById(414).getClass());

        List<CheckBox> assets = control(415);
        assets.get(2).setChecked(true);
        assertEquals(EditText.class, form.findViewById(419).getClass());
        assets.get(2).setChecked(false);
        assertNull(form.findViewById(419));

        ((Spinner) control(431)).setSelection(1);
        Jobs.waitFor(() -> items(control(432)).contains("Injil"));
        assertEquals(List.of("Injil", "Guzara"), items(control(432)));
    }

    @Test
    public void pickersSetTheirAnswersAndNumbersKeepToTheirLimits() {
        ((Button) control(407)).performClick();
        Jobs.waitFor(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.waitFor(() -> !time.isShowing());
        assertEquals("09:05", ((Button) control(407)).getText().toString());
        // the grid's own time picker writes the time unpadded
        Button birth = ((List<Button>) control(471)).get(0);
        birth.performClick();
        Jobs.waitFor(() -> ShadowDialog.getLatestDialog() != time);
        TimePickerDialog gridTime = (TimePickerDialog) ShadowDialog.getLatestDialog();
        gridTime.updateTime(9, 5);
        gridTime.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.waitFor(() -> !gridTime.isShowing());
        assertEquals("9:5", birth.getText().toString());

        ((Button) control(406)).performClick();
        NumberPicker month = ShadowDialog.getLatestDialog().findViewById(R.id.npMonth);
        assertEquals(12, month.getMaxValue());
        ShadowDialog.getLatestDialog().dismiss();
        QuestionnairesTest.pickSolarHijri(form, 406, 15, 7, 1402);
        assertEquals("15-7-1402", ((Button) control(406)).getText().toString());

        EditText name = control(401);
        EditText size = control(403);
        EditText income = control(404);
        size.requestFocus();
        size.setText("45");
        income.requestFocus();
        assertEquals("Please Enter correct Value", size.getError().toString());
        income.setText("150000.5");
        name.requestFocus();
        assertEquals("Please Enter correct Value", income.getError().toString());
        find(form.findViewById(R.id.container), Button.class, "Save").performClick();
        assertEquals("Please Enter Correct Number in Number fields", ShadowToast.getTextOfLatestToast());
        size.requestFocus();
        size.setText("6");
        income.requestFocus();
        income.setText("2500.5");
        name.requestFocus();
        assertTrue(Global.bitNumberCorrect);
    }

    static void stroke(View panel) {
        long t = SystemClock.uptimeMillis();
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 80, 60, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 140, 90, 0));
    }

    @Test
    public void mediaAnswersAreCapturedSavedAndOfferedAgain() throws Exception {
        for (String action : new String[]{MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE}) {
            ResolveInfo camera = new ResolveInfo();
            camera.activityInfo = new ActivityInfo();
            camera.activityInfo.packageName = "com.example.camera";
            camera.activityInfo.name = "Capture";
            shadowOf(form.getPackageManager()).addResolveInfoForIntent(new Intent(action), camera);
        }
        String code = form.questionnaireNo;
        ((Button) control(481)).performClick();
        Intent photo = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.getAction());
        assertEquals(code + "-481.jpg", ((Uri) photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());

        // the camera app records the clip where it was asked to; the form then transcodes it
        ((Button) control(483)).performClick();
        Intent video = shadowOf(form).getNextStartedActivityForResult().intent;
        File clip = new File(((Uri) video.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertEquals(code + "-483.mp4", clip.getName());
        Files.write(clip.toPath(), "recorded clip".getBytes());
        shadowOf(form).receiveResult(video, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        Jobs.waitFor(() -> ShadowLog.getLogsForTag("psapp").stream().anyMatch(l -> l.msg.equals("compression completed")));
        assertEquals("recorded clip", new String(Files.readAllBytes(clip.toPath())));

        Button audio = control(482);
        audio.performClick();
        assertTrue(Global.recording);
        audio.performClick();
        assertFalse(Global.recording);
        assertEquals(code + "-482.mp3", question(482).strValue);

        ((Button) control(484)).performClick();
        Dialog sign = ShadowDialog.getLatestDialog();
        Jobs.waitFor(() -> form.mSignature.getWidth() > 0);
        Button save = sign.findViewById(R.id.getsign);
        assertFalse(save.isEnabled());
        stroke(form.mSignature);
        assertTrue(save.isEnabled());
        sign.findViewById(R.id.clear).performClick();
        assertFalse(save.isEnabled());
        stroke(form.mSignature);
        save.performClick();
        assertFalse(sign.isShowing());
        File png = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "PocketSurvey/photo/" + code + "-484.png");
        assertEquals("\u0089PNG", new String(Files.readAllBytes(png.toPath()), 0, 4, StandardCharsets.ISO_8859_1));

        QuestionnairesTest.fillRequired(form, "Amina");
        list = QuestionnairesTest.openSurvey(QuestionnairesTest.save(controller), "Household Survey");
        ArrayList<TblAnswers> answers = new TblAnswers().getAllAnswersySurveyId(1, code);
        assertEquals(code + "-481.jpg", QuestionnairesTest.answer(answers, 481).strAnswer);
        assertEquals(code + "-482.mp3", QuestionnairesTest.answer(answers, 482).strAnswer);
        assertEquals(code + "-483.mp4", QuestionnairesTest.answer(answers, 483).strAnswer);
        assertEquals(code + "-484.png", QuestionnairesTest.answer(answers, 484).strAnswer);

        // reopened, each media answer offers a view (or play) button next to its capture button
        ListView saved = list.findViewById(R.id.lstMainLayout);
        controller = QuestionnairesTest.startForm(list, saved.getChildAt(0).findViewById(R.id.imgEditQuestionnaire), "English");
        form = controller.get();
        for (int id = 481; id <= 484; id++)
            assertEquals(2, ((LinearLayout) ((View) control(id)).getParent()).getChildCount());
        Button play = (Button) ((LinearLayout) ((View) control(482)).getParent()).getChildAt(1);
        File recording = new File(form.getExternalFilesDir(null) + "/PocketSurvey/audio", code + "-482.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        play.performClick();
        assertFalse(play.isEnabled());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(play.isEnabled());
    }
}
