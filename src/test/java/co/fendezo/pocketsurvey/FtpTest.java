/*
 * Checks the app's FTP transfers against the server at Global.ftpPath, logging in with the app's
 * own credentials. Bytes on the server are compared with local files, and the answers the service
 * records in /state are checked as well. storeAnswer writes an answer row and, if asked, its media
 * file into the folder the control type uses. syncFromMenu taps sync and waits for either the
 * success or the failure toast. ftpGet and ftpPut each open their own connection and disconnect in
 * finally. unique makes names random, so files left on the server by earlier runs cannot satisfy
 * an assertion.
 */
package co.fendezo.pocketsurvey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.Spinner;

import co.fendezo.pocketsurvey.async.SyncServices;
import co.fendezo.pocketsurvey.db.TblAnswers;
import co.fendezo.pocketsurvey.db.TblAppLanguages;
import co.fendezo.pocketsurvey.db.TblTemplateMessages;
import co.fendezo.pocketsurvey.misc.Global;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** The app's FTP transfers, checked through the FTP stand-in and the SOAP stand-in's /state. */
@RunWith(RobolectricTestRunner.class)
public class FtpTest {
    /**
     * Same account as LoginTest, so the login reaches the same service user.
     */
    static final String USER = "surveyor@example.org";
    static final String PASSWORD = "secret1";

    /** The media questions of survey 1, section 305: id, control type, file extension, FTP folder. */
    private static final String[][] MEDIA = {{"481", "Photo", ".jpg", "/Images/"}, {"484", "Signature", ".png", "/Images/"},
            {"482", "Audio", ".mp3", "/Audios/"}, {"483", "Video", ".mp4", "/Videos/"}};

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void firstDownloadPutsEachTemplateImageInTheSosFolder() throws Exception {
        Jobs.resetService();
        Jobs.loginAndDownload(USER, PASSWORD);
        File dir = Global.getSOSImagesDirectory(app);
        for (String name : new String[] {"medical.png", "fire.png", "security.png"})
            assertArrayEquals(name, ftpGet("/SOSImages/" + name), Files.readAllBytes(new File(dir, name).toPath()));
    }

    @Test
    public void templateImageNamedOutsideTheFolderIsSkipped() throws Exception {
        // Random, so a file left by another run cannot make the test pass.
        String name = unique("sos", ".png");
        byte[] image = ("image " + name).getBytes(StandardCharsets.UTF_8);
        ftpPut("/Images/" + name, image);
        // get() without setup() skips the activity's lifecycle, so no download starts; the test
        // calls downloadSOSImages directly on an inner LongOperation.
        WebServiceActivity download = Robolectric.buildActivity(WebServiceActivity.class).get();
        // Both templates point at the same FTP file. The first name starts with "../", so saving
        // it would land outside the SOS folder.
        download.new LongOperation().downloadSOSImages(new ArrayList<>(Arrays.asList(
                template("../" + name, "/Images/" + name), template(name, "/Images/" + name))));
        File dir = Global.getSOSImagesDirectory(app);
        // Nothing may be written into the SOS folder's parent.
        assertFalse(new File(dir.getParentFile(), name).exists());
        // the skipped name does not stop the loop
        assertArrayEquals(image, Files.readAllBytes(new File(dir, name).toPath()));
    }

    @Test
    public void syncUploadsEachMediaFileThenSubmitsItsAnswer() throws Exception {
        Jobs.resetService();
        ActivitySurveys surveys = surveysAfterLogin();
        String code = unique("HH", "");
        // Every media answer has its file, so every upload should succeed.
        for (String[] m : MEDIA)
            storeAnswer(code, m, true);

        syncFromMenu(surveys);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.syncdatasucess)));
        JSONArray answers = Jobs.state().getJSONArray("answers");
        for (String[] m : MEDIA) {
            // For example, code HH-1a2b3c4d and the photo row give HH-1a2b3c4d-481.jpg, which is
            // uploaded to /Images/.
            String file = code + "-" + m[0] + m[2];
            assertArrayEquals(file, content(file), ftpGet(m[3] + file));
            assertEquals(file, answerFor(answers, code, m[0]).getString("Answer"));
        }
        // Each answer that was uploaded is removed from local storage.
        assertTrue(new TblAnswers().getAllAnswersySurveyId(1, code).isEmpty());
    }

    @Test
    public void missingPhotoFailsOnlyItsAnswerAndMissingAudioStopsTheSync() throws Exception {
        Jobs.resetService();
        ActivitySurveys surveys = surveysAfterLogin();
        String code = unique("HH", "");
        // stored in this order; the photo's and the audio's files are missing
        storeAnswer(code, MEDIA[0], false);
        storeAnswer(code, MEDIA[1], true);
        storeAnswer(code, MEDIA[2], false);
        storeAnswer(code, MEDIA[3], true);

        syncFromMenu(surveys);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.syncfailure)));
        JSONArray answers = Jobs.state().getJSONArray("answers");
        // Only the signature's answer reaches the service, and the video file is never uploaded.
        assertEquals(1, answers.length());
        assertEquals(code + "-484.png", answerFor(answers, code, "484").getString("Answer"));
        assertArrayEquals(content(code + "-484.png"), ftpGet("/Images/" + code + "-484.png"));
        assertNull(ftpGet("/Videos/" + code + "-483.mp4"));
        List<Integer> left = new ArrayList<>();
        for (TblAnswers a : new TblAnswers().getAllAnswersySurveyId(1, code))
            left.add(a.nQuestionId);
        // The photo, audio and video rows remain, in the order they were stored.
        assertEquals(Arrays.asList(481, 482, 483), left);
    }

    @Test
    public void languagesServiceStoresLanguagesAndTheirFlags() throws Exception {
        Jobs.resetService();
        // Global's statics outlive a test; a fresh process starts with this one's storage
        Global.strAppDataDir = Environment.getExternalStorageDirectory().getPath() + "/PocketSurvey/";
        // opened offline, the login screen has no languages
        Jobs.setOnline(false);
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        assertTrue(new TblAppLanguages().getLanguages().isEmpty());
        Jobs.setOnline(true);

        // Called directly with the screen's own request, because the offline start did not fetch
        // languages.
        new SyncServices().executeLanguagesService(login, login.initrequest);
        Spinner languages = login.findViewById(R.id.spnLanguage);
        Jobs.waitFor(() -> languages.getAdapter() != null && languages.getAdapter().getCount() == 3);
        List<String> titles = new ArrayList<>();
        for (TblAppLanguages language : new TblAppLanguages().getLanguages()) {
            titles.add(language.strTitle);
            // Each language's flag is saved under strAppDataDir/LanguageImages/<title>.png and
            // must equal the server's copy byte for byte.
            assertArrayEquals(language.strTitle, ftpGet("/LanguageImages/" + language.strTitle + ".png"),
                    Files.readAllBytes(new File(Global.strAppDataDir + "/LanguageImages/" + language.strTitle + ".png").toPath()));
        }
        // Languages are listed in the order the service gives them.
        assertEquals(Arrays.asList("English", "Pashto", "Dari"), titles);
    }

    private ActivitySurveys surveysAfterLogin() {
        Intent next = Jobs.loginAndDownload(USER, PASSWORD);
        return Robolectric.buildActivity(ActivitySurveys.class, next).setup().get();
    }

    /** Stores a media answer as the form does and, if asked, its file where syncDataUp reads it. */
    private void storeAnswer(String code, String[] m, boolean withFile) throws IOException {
        // Named code-questionId plus extension; sync reads the file by the name stored in the
        // answer.
        String file = code + "-" + m[0] + m[2];
        // Section 305 and the question id from MEDIA; the file name is the answer text and the
        // control type comes from MEDIA.
        new TblAnswers().addAnswer(code, 305, Integer.parseInt(m[0]), file, "", "false", 0, m[1], 1);
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // Audio lives under the app's external files directory. Video lives under
        // DCIM/PocketSurvey/video, and every other type, the signature included, under
        // DCIM/PocketSurvey/photo.
        File dir = m[1].equals("Audio") ? new File(app.getExternalFilesDir(null), "PocketSurvey/audio")
                : new File(dcim, m[1].equals("Video") ? "PocketSurvey/video" : "PocketSurvey/photo");
        // Without the file only the row exists, which is how a missing recording is set up.
        if (withFile) {
            dir.mkdirs();
            Files.write(new File(dir, file).toPath(), content(file));
        }
    }

    private void syncFromMenu(ActivitySurveys surveys) {
        shadowOf(surveys).clickMenuItem(R.id.action_sync);
        // Either toast ends the wait, so a failing sync does not time out; callers check which
        // toast appeared.
        Jobs.waitFor(() -> ShadowToast.showedToast(app.getString(R.string.syncdatasucess))
                || ShadowToast.showedToast(app.getString(R.string.syncfailure)));
    }

    private static byte[] content(String file) {
        // Derived from the file name, so a file uploaded under another answer's name would fail
        // the byte comparison.
        return ("content of " + file).getBytes(StandardCharsets.UTF_8);
    }

    private static TblTemplateMessages template(String fileName, String ftpPath) {
        TblTemplateMessages t = new TblTemplateMessages();
        t.strFileName = fileName;
        t.strFTPPath = ftpPath;
        return t;
    }

    private static String unique(String prefix, String suffix) {
        // The first eight characters of a random UUID, so unique("HH", "") gives "HH-" followed by
        // those eight characters.
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8) + suffix;
    }

    /**
     * Matches on both the questionnaire code and the question id, compared as strings. When
     * nothing matches it fails with the whole array, so the message shows what was submitted.
     */
    private static JSONObject answerFor(JSONArray answers, String code, String questionId) throws Exception {
        for (int i = 0; i < answers.length(); i++) {
            JSONObject a = answers.getJSONObject(i);
            if (a.getString("QuestionnaireCode").equals(code) && a.getString("QuestionId").equals(questionId))
                return a;
        }
        throw new AssertionError("no answer to question " + questionId + " in " + answers);
    }

    private static FTPClient ftp() throws IOException {
        FTPClient client = new FTPClient();
        // Port 21 with the app's host and credentials; a refused login fails the test here rather
        // than in a later transfer.
        client.connect(Global.ftpPath, 21);
        assertTrue(client.login(Global.ftpUsername, Global.ftpPassword));
        client.enterLocalPassiveMode();
        // Binary mode stops line-ending conversion, so byte comparisons hold for images and media.
        client.setFileType(FTP.BINARY_FILE_TYPE);
        return client;
    }

    /** The file on the FTP server, or null if it is not there. */
    static byte[] ftpGet(String path) throws IOException {
        FTPClient client = ftp();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // retrieveFile returns false when the transfer fails, for instance when the file is
            // absent, which callers read as null.
            return client.retrieveFile(path, out) ? out.toByteArray() : null;
        } finally {
            client.disconnect();
        }
    }

    private static void ftpPut(String path, byte[] data) throws IOException {
        FTPClient client = ftp();
        try {
            // A failed store fails the test at once, instead of leaving a later comparison to fail
            // for an unclear reason.
            assertTrue(client.storeFile(path, new ByteArrayInputStream(data)));
        } finally {
            client.disconnect();
        }
    }
}
