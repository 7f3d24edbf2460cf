/*
 * Shows one survey's questions as swipeable tabs and lets the user answer them, including photo,
 * audio, video and signature answers that are written to files named from the questionnaire
 * number. Each media method stores its file name in the question's strValue, and the validators
 * later treat a required media question as answered only when strValue is non-empty. Every method
 * works on the static lstQuestions, which onBackPressed and onDestroy empty. nSurveyId must be set
 * before the activity is constructed. Save runs validation and then hands the questions to
 * SaveData; its result is read from a "DataSave" key in AsyncSuccess or AsyncFailure. A floating
 * button opens SOS template messages, and after a location lookup GPSServiceCallback sends the
 * chosen one with the coordinates.
 */
package co.fendezo.pocketsurvey;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import co.fendezo.pocketsurvey.adapters.ErrorListAdapter;
import co.fendezo.pocketsurvey.adapters.MessagesAdapter;
import co.fendezo.pocketsurvey.adapters.TabPagerAdapter;
import co.fendezo.pocketsurvey.async.SyncServices;
import co.fendezo.pocketsurvey.db.SaveData;
import co.fendezo.pocketsurvey.db.TblQuestions;
import co.fendezo.pocketsurvey.db.TblSurveys;
import co.fendezo.pocketsurvey.db.TblTabs;
import co.fendezo.pocketsurvey.db.TblTemplateMessages;
import co.fendezo.pocketsurvey.misc.GPSLocationService;
import co.fendezo.pocketsurvey.misc.Global;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.ypresto.androidtranscoder.MediaTranscoder;
import net.ypresto.androidtranscoder.format.MediaFormatStrategyPresets;

public class ActivitySurveyFormTabbed extends BaseActivity implements IAsyncResponse {

    /**
     * Static, so it keeps the last value; onCreate overwrites it with the title of the survey
     * record for nSurveyId.
     */
    public static String strSurveyTitle = "";
    /**
     * Must be set before this activity is instantiated, because the lstTabs field initializer and
     * onCreate both read it.
     */
    public static int nSurveyId = 0;
    public static TblTabs tblTabs = new TblTabs();
    /**
     * Runs when the instance is constructed, before onCreate, using whatever nSurveyId holds at
     * that moment. isValid(int) reads it by tab position, not by tab id.
     */
    public ArrayList<TblTabs> lstTabs = tblTabs.getTabsbySurveyId(nSurveyId);
    /**
     * Static and shared with code outside this class. Every lookup, validation and save here walks
     * this list, so it must already hold the form's questions before those methods run.
     */
    public static ArrayList<TblQuestions> lstQuestions = new ArrayList<TblQuestions>();
    /**
     * isValid() empties and refills this on each call. Save then shows it in the error dialog.
     */
    public static ArrayList<TblQuestions> lstErrorQuestions = new ArrayList<TblQuestions>();
    /**
     * Prefix of every media file name. It is either the number of the record being edited or a new
     * one built in onCreate.
     */
    public String questionnaireNo = "";
    private TblQuestions tblQuestions = new TblQuestions();
    private TabPagerAdapter tabPagerAdapter;
    private ViewPager mViewPager;
    public TabLayout tabLayout;
    /**
     * The validators reset and set these flags. isValid() resets all four; isValid(int) does not
     * reset bIsTimeEmpty.
     */
    public Boolean bisValid = false;
    public Boolean bisPhotosEmpty = false;
    public Boolean bIsDateEmpty = false;
    public Boolean bIsTimeEmpty = false;

    /**
     * Request codes passed to startActivityForResult. onActivityResult processes only
     * REQUEST_TAKE_VIDEO.
     */
    private static final int IMAGE_CAPTURE = 0;
    private static final int REQUEST_TAKE_VIDEO = 1;
    private TblSurveys tblSurveys = new TblSurveys();
    /**
     * Keep their previous values when Global.lastLocation is null, so GetLocation reports
     * "0.0,0.0" until a location is known.
     */
    public double latitude = 0;
    public double longitude = 0;
    FloatingActionButton fab;
    Dialog dialog;
    /**
     * recordAudio creates the recorder and timer, and stopAudio uses them.
     */
    public MediaRecorder recorder;
    public Timer timer;
    TimerTask timerTask;
    Dictionary<String, String> resultParams;
    List<TblTemplateMessages> messages;
    TblTemplateMessages message = new TblTemplateMessages();
    /**
     * Holds the id of the tapped template message while the location lookup runs, so
     * GPSServiceCallback can send it later.
     */
    int actionId = 0;
    boolean stop;
    private Thread taskThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_tabbed);
        setContext(this);
        // Installs a VM policy with no checks enabled. This drops the default file-URI exposure
        // check, which is what lets the camera intents below receive Uri.fromFile URIs on newer
        // API levels.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        TblSurveys objsurvey = tblSurveys.getSurveysById(nSurveyId);
        strSurveyTitle = objsurvey.strTitle;
        Global.strQuestionairCode = objsurvey.strAbbreviation;
        // The suffix is the username up to its first '@', for example "abcd" for "abcd@x", or the
        // whole username when it has no '@'.
        int indexOfAt = (Global.user.strUsername + "@").indexOf('@');
        // Editing an existing record keeps its number. Otherwise a new number is built as
        // code-date-time-user, with the format of date and time coming from Global.
        if (Global.strQuestionnaireNoForAddEdit != null && !Global.strQuestionnaireNoForAddEdit.equals(""))
            questionnaireNo = Global.strQuestionnaireNoForAddEdit;
        else
            questionnaireNo = Global.strQuestionairCode + "-" + Global.GetDate() + "-" + Global.GetTime() + "-" + Global.user.strUsername.substring(0, indexOfAt);
        Global.viewList.clear();
        Global.getViews(this, findViewById(android.R.id.content));
        Global.setResources(this);
        Log.i("ps", questionnaireNo);
        tabPagerAdapter = new TabPagerAdapter(this.getSupportFragmentManager(), this);
        mViewPager = findViewById(R.id.container);
        // ViewPager keeps up to two pages on each side of the visible one instantiated instead of
        // destroying them while swiping.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(tabPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {

            }
        });
        tabLayout = findViewById(R.id.tabs);
        // TabLayout takes its tabs and their titles from the pager's adapter and stays in sync
        // with swipes.
        tabLayout.setupWithViewPager(mViewPager);

        fab = findViewById(R.id.btnFabMessage);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The SOS dialog is offered only while the GPS provider is on. Otherwise the user
                // gets the GPS settings alert instead.
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    dialog = new Dialog(ActivitySurveyFormTabbed.this, R.style.MyMaterialTheme);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setTitle("SOS Messages");
                    dialog.setContentView(R.layout.custom_message_dialog);

                    GridView messagelistView = dialog.findViewById(R.id.grdMessages);
                    messages = message.getTemplateMessages();
                    MessagesAdapter msgadapter = new MessagesAdapter(ActivitySurveyFormTabbed.this, R.layout.item_list_message, messages);
                    messagelistView.setAdapter(msgadapter);
                    messagelistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            ImageView imgPic = view.findViewById(R.id.imgMessage);
                            // The message index comes from the image's tag, not from the position
                            // argument. The tag must therefore hold an integer string that is a
                            // valid index into messages.
                            int itemPosition = Integer.parseInt(imgPic.getTag().toString());
                            message = messages.get(itemPosition);
                            actionId = message.nId;
                            // Passes the SOSMESSAGE request code, which is the only code
                            // GPSServiceCallback acts on. actionId is set just before so it is
                            // ready when the callback arrives.
                            new GPSLocationService(ActivitySurveyFormTabbed.this, R.integer.SOSMESSAGE);
                            dialog.dismiss();
                        }

                    });
                    dialog.show();
                } else {
                    Global.getAlertGPSSettings(ActivitySurveyFormTabbed.this).create().show();
                }
            }
        });
    }


    @Override
    public void GPSServiceCallback(int requestCode, boolean isSuccess, double latitude, double longitude) {
        // Only SOS lookups are handled. A failed location fix sends nothing and shows nothing.
        if (requestCode == R.integer.SOSMESSAGE) {
            if (isSuccess) {
                // Joined as "latitude,longitude" using Java's double formatting, for example
                // "12.5,77.25".
                String location = String.valueOf(latitude) + "," + String.valueOf(longitude);
                SyncServices cat = new SyncServices();
                cat.executeSOSMessage(this, location, actionId);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_survey_form, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Clearing after super keeps the static list from carrying this form's questions into the
        // next survey that is opened.
        super.onBackPressed();
        lstQuestions.clear();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also clears here, so exits that do not go through the back button leave the shared list
        // empty too.
        lstQuestions.clear();
        finish();
    }

    /**
     * A question that already has a file name keeps it, so a retake writes over the same photo. A
     * new name such as "<questionnaireNo>-12.jpg" is stored in strValue right away, before any
     * camera result comes back.
     */
    public void startCamera(TblQuestions objQue) throws IOException {
        String strPicName = "";
        if (objQue.strValue != null && !objQue.strValue.equals(""))
            strPicName = objQue.strValue;
        else {
            strPicName = questionnaireNo + "-" + String.valueOf(objQue.nId) + ".jpg";
            objQue.strValue = strPicName;
        }

        // Photos go to a PocketSurvey/photo folder under the public DCIM directory.
        File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "PocketSurvey/photo");

        // create the storage directory if it does not exist
        if (!directory.exists()) {
            directory.mkdirs();
        }
        File file = new File(directory.getPath(), strPicName);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no app can handle the capture intent, nothing happens and no error is shown.
        if (intent.resolveActivity(getPackageManager()) != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            startActivityForResult(intent, IMAGE_CAPTURE);
        }
    }

    /**
     * Manual stop for a recording started by recordAudio. Cancelling the timer keeps the scheduled
     * automatic stop from running afterwards.
     */
    public void stopAudio(View view) throws IOException

    {
        recorder.stop();
        recorder.reset();
        recorder.release();
        timer.cancel();
    }

    /**
     * Records from the microphone into the question's file and stops automatically after nSize
     * seconds. The file name follows the same reuse-or-create rule as photos, with an .mp3 name.
     */
    public void recordAudio(TblQuestions objQue, View views) throws IOException {
        final Button btn = (Button) views;
        btn.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#5867dd")));

        String strAudioName = "";
        if (objQue.strValue != null && !objQue.strValue.equals(""))
            strAudioName = objQue.strValue;
        else {
            strAudioName = questionnaireNo + "-" + String.valueOf(objQue.nId) + ".mp3";
            objQue.strValue = strAudioName;
        }

        // Audio goes under the app-specific external files directory, not the public DCIM folder
        // used for photos and videos.
        File directory = new File(context.getExternalFilesDir(null), "/PocketSurvey/audio");
        if (!directory.exists()) {
            directory.mkdirs();
        }
        File file = new File(directory.getPath(), strAudioName);

        // A new recorder is created on each call and replaces the field, so stopAudio acts on the
        // most recent one.
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        recorder.setOutputFile(file.getAbsolutePath());
        Toast.makeText(ActivitySurveyFormTabbed.this, Global.getResourceText("msg_audio_recording_started"), Toast.LENGTH_SHORT).show();
        timer = new Timer();
        // stops the recording once the question's size in seconds has elapsed
        timerTask = new TimerTask() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            recorder.stop();
                            recorder.reset();
                            recorder.release();
                            // Nulling the field marks the recording as finished. Global.recording
                            // is cleared at the same point, and the button gets its start icon
                            // back.
                            recorder = null;
                            Global.recording = false;
                            // On API 23 and above the drawable comes from Resources.getDrawable.
                            // Below that, ContextCompat supplies it.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                Drawable drawable = context.getResources().getDrawable(R.drawable.ic_mic_recordstart);
                                btn.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                            } else {
                                Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_mic_recordstart);
                                btn.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                            }
                            Toast.makeText(ActivitySurveyFormTabbed.this, Global.getResourceText("msg_audio_recording_finished"), Toast.LENGTH_SHORT).show();
                            // Cancelling and purging ends the timer's background thread once its
                            // single run is done.
                            timer.cancel();
                            timer.purge();
                            timerTask.cancel();
                            if (!Thread.interrupted()) {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                        }

                    }
                });
            }
        };

        // MediaRecorder requires source, format, encoder and output file to be set before prepare,
        // and prepare to come before start.
        recorder.prepare();
        recorder.start();
        Timer t = new Timer();
        int seconds = 1000;
        // nSize is taken as seconds. For example, nSize 30 gives 30 × 1000 = 30000 ms before the
        // task fires.
        seconds = objQue.nSize * seconds;
        //Set how long before running the TimerTask (in milliseconds)
        timer.schedule(timerTask, seconds);

    }

    /**
     * Video answers use the same naming rule with an .mp4 name, stored under
     * DCIM/PocketSurvey/video. Any exception is only logged.
     */
    public void recordVideo(TblQuestions objQue, View views) throws IOException {
        try {
            final Button btn = (Button) views;
            String strVideoName = "";
            if (objQue.strValue != null && !objQue.strValue.equals(""))
                strVideoName = objQue.strValue;
            else {
                strVideoName = questionnaireNo + "-" + String.valueOf(objQue.nId) + ".mp4";
                objQue.strValue = strVideoName;
            }
            File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "PocketSurvey/video");

            // create the storage directory if it does not exist
            if (!directory.exists()) {
                directory.mkdirs();

            }
            File myVideo = new File(directory.getAbsolutePath(), strVideoName);
            Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(myVideo));
            // EXTRA_VIDEO_QUALITY 0 asks the camera app for low quality. onActivityResult later
            // checks the clip's length.
            takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
            if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(takeVideoIntent, REQUEST_TAKE_VIDEO);
            }
        } catch (Exception e) {
            Log.e("error", e.getMessage());
        }
    }

    /**
     * Shared between createSignatureDialog and its button handlers, which run after the method has
     * returned.
     */
    signature mSignature;
    Button mClear, mGetSign, mCancel;
    View signView;
    Dialog signDialog;
    String signPath;
    TblQuestions signQuestion;
    String signFileName;

    /**
     * Unlike the other media answers, the file name is written to strValue only when Save is
     * pressed. Cancel or a dismissed dialog therefore leaves the question unanswered.
     */
    public void createSignatureDialog(TblQuestions objQue, View views) {
        if (objQue.strValue != null && !objQue.strValue.equals(""))
            signFileName = objQue.strValue;
        else {
            signFileName = questionnaireNo + "-" + String.valueOf(objQue.nId) + ".png";
        }
        signQuestion = objQue;
        // Signatures are stored next to the photos, as PNG files.
        File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "PocketSurvey/photo");

        // create the storage directory if it does not exist
        if (!directory.exists()) {
            directory.mkdirs();
        }
        File file = new File(directory.getAbsolutePath(), signFileName);
        signPath = file.getAbsolutePath();
        signDialog = new Dialog(this);
        signDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        signDialog.setContentView(R.layout.dialog_signature);
        signDialog.setCancelable(true);
        LinearLayout mContent = signDialog.findViewById(R.id.linearLayout);
        mSignature = new signature(this, null);
        mSignature.setBackgroundColor(Color.WHITE);
        // Dynamically generating Layout through java code
        mContent.addView(mSignature);
        mClear = (Button) signDialog.findViewById(R.id.clear);
        mClear.setText("Clear");
        mSignature.mGetSign = signDialog.findViewById(R.id.getsign);
        mSignature.mContent = mContent;
        mGetSign = (Button) signDialog.findViewById(R.id.getsign);
        mGetSign.setText(Global.getResourceText("btn_save"));
        // Save starts disabled, and Clear disables it again after wiping the pad.
        mGetSign.setEnabled(false);
        mCancel = (Button) signDialog.findViewById(R.id.cancel);
        mCancel.setText(Global.getResourceText("btn_cancel"));

        signView = mContent;
        mClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("tag", "Panel Cleared");
                mSignature.clear();
                mGetSign.setEnabled(false);
            }
        });
        mGetSign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("tag", "Panel Saved");
                signView.setDrawingCacheEnabled(true);
                mSignature.save(signView, signPath);
                signDialog.dismiss();
                // Set only after save has been called, so the question points at the file just
                // written.
                signQuestion.strValue = signFileName;
                Toast.makeText(getApplicationContext(), "Successfully Saved", Toast.LENGTH_SHORT).show();
            }
        });
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("tag", "Panel Cancelled");
                signDialog.dismiss();
            }
        });
        signDialog.show();
    }

    /**
     * A null cursor means no content provider answered, so the URI's own path is used. A cursor
     * with no rows or no DATA column is not handled, but it is still closed.
     */
    private String getRealPathFromURI(Uri contentUri) {
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            return contentUri.getPath();
        } else {
            try {
                cursor.moveToFirst();
                // The DATA column holds the file-system path of the media item.
                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                return cursor.getString(column_index);
            } finally {
                cursor.close();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful video captures are processed here. Other request codes and cancelled
        // captures pass through with just the super call.
        if (requestCode == REQUEST_TAKE_VIDEO && resultCode == RESULT_OK) {
            try {
                // A null data intent or URI throws here, and the outer catch only logs it.
                Uri uri = data.getData();
                File file = new File(getRealPathFromURI(uri));
                // Whole seconds, truncated. A clip of 60.9 s gives 60 and is accepted by the check
                // below.
                long timeInSeconds = getDuration(this, file.getPath());
                final File sourceLocation = new File(file.getPath());
                // Android file names normally contain no backslash, so lastIndex is -1 and
                // substring(0) keeps the whole name.
                int lastIndex = sourceLocation.getName().lastIndexOf('\\');
                String fileNameWithExt = sourceLocation.getName().substring(lastIndex + 1);
                File outputDir = context.getCacheDir();
                // Splits "ABC-1.mp4" into prefix "ABC-1" and suffix ".mp4". A name without a dot,
                // or a prefix shorter than three characters, makes this or createTempFile throw,
                // and the outer catch logs it.
                int lastIndexExt = fileNameWithExt.lastIndexOf(".");
                String fileExt = fileNameWithExt.substring(lastIndexExt);
                String fileNameWithNoExt = fileNameWithExt.substring(0, fileNameWithExt.lastIndexOf("."));
                File tempFile = File.createTempFile(fileNameWithNoExt, fileExt, outputDir);
                if (timeInSeconds <= 60) {
                    Log.i("psapp", "file " + file.getPath());
                    Log.i("psapp", "file temp " + tempFile.getPath());
                    // The original is copied into the cache first, so the transcoder reads the
                    // copy while writing its output over the original path.
                    copyFile(sourceLocation, tempFile);

                    final FileDescriptor fileDescriptor = getContentResolver()
                            .openFileDescriptor(Uri.fromFile(tempFile), "r")
                            .getFileDescriptor();
                    final MediaTranscoder.Listener listener = new MediaTranscoder.Listener() {

                        @Override
                        public void onTranscodeProgress(double progress) {
                        }

                        @Override
                        public void onTranscodeCompleted() {
                            Log.i("psapp", "compression completed");
                        }

                        @Override
                        public void onTranscodeCanceled() {
                        }

                        @Override
                        public void onTranscodeFailed(Exception exception) {
                        }

                    };
                    // Transcodes with the library's 720p preset. The call returns at once, and the
                    // listener only logs completion; failure and cancellation are ignored.
                    MediaTranscoder.getInstance().transcodeVideo(fileDescriptor, sourceLocation.getAbsolutePath(), MediaFormatStrategyPresets.createAndroid720pStrategy(2073600), listener);
                } else {
                    Toast.makeText(getApplicationContext(), "File duration should not be greater than 1 minute", Toast.LENGTH_LONG).show();
                    // Clips over 60 seconds are deleted, so the stored file name then points to no
                    // file.
                    sourceLocation.delete();
                }
            } catch (Exception e) {
                Log.i("ps", "error while compressing");
            }
        }
    }

    /**
     * Prepares the file in a MediaPlayer to read its length. Any failure leaves 0, and the player
     * is always released.
     */
    public static long getDuration(Context context, String audioPath) {
        MediaPlayer mp = null;
        int duration = 0;
        try {
            mp = new MediaPlayer();
            mp.setDataSource(context, Uri.parse(audioPath));
            mp.prepare();
            duration = mp.getDuration();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (mp != null) {
                mp.reset();
                mp.release();
            }
        }

        // The float-to-long cast truncates, for example 59999 ms becomes 59.
        return (long) ((float) duration / 1000);
    }

    /**
     * Creates the target's folders and file if missing, then copies all bytes through channels. An
     * existing target is truncated by FileOutputStream, and both channels are closed even when the
     * copy fails.
     */
    public static void copyFile(File sourceLocation, File targetLocation)
            throws IOException {
        if (!targetLocation.getParentFile().exists()) {
            targetLocation.getParentFile().mkdirs();
        }
        if (!targetLocation.exists()) {
            targetLocation.createNewFile();
        }
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = new FileInputStream(sourceLocation).getChannel();
            outChannel = new FileOutputStream(targetLocation).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } finally {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }

    /**
     * Updates the stored coordinates only when Global has a location, then formats them as
     * "latitude,longitude".
     */
    public String GetLocation() {
        if (Global.lastLocation != null) {
            latitude = Global.lastLocation.getLatitude();
            longitude = Global.lastLocation.getLongitude();
        }
        String strlatlon = String.valueOf(latitude) + "," + String.valueOf(longitude);
        return strlatlon;
    }

    /**
     * Fills a tab's geolocation and IMEI questions. Geolocation is set first, so it is kept even
     * when reading the device id throws a SecurityException, which is swallowed.
     */
    public void setMajorParameters(int TabId) {
        try {
            TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
            setValueByControlType("geolocation", GetLocation(), TabId);
            setValueByControlType("imei", telephonyManager.getDeviceId(), TabId);
        } catch (SecurityException ex) {
        }
    }

    /**
     * Sets only the first question on the tab whose lower-cased control type equals
     * strControlType. The argument must therefore be lower-case to match.
     */
    public void setValueByControlType(String strControlType, String strValue, int TabId) {
        for (TblQuestions objQue : lstQuestions) {
            if (objQue.nTabId == TabId && objQue.strControlType.toLowerCase().equals(strControlType)) {
                objQue.strValue = strValue;
                break;
            }
        }
    }

    // Set the error
    public void setValidation(int TabId) {
        for (TblQuestions objQue : lstQuestions) {
            if (objQue.nTabId == TabId) {
                boolean bIsRequired = objQue.bIsRequired;
                boolean bIsHidden = objQue.bIsHidden;
                if (objQue.objInputControl != null && bIsRequired && !bIsHidden) {
                    Object obj = objQue.objInputControl;

                    // Exact class comparison is used here, so a subclass of EditText or Button
                    // falls through every branch.
                    if (obj.getClass().equals(ArrayList.class)) {
                        ArrayList<View> lst = (ArrayList<View>) objQue.objInputControl;
                        // A list is checked only when its first view is an EditText. Each empty
                        // box in it gets its own error.
                        if (lst.size() > 0) {
                            View view = lst.get(0);
                            if (view.getClass().equals(EditText.class)) {
                                for (View v : lst) {
                                    EditText txt = (EditText) v;
                                    String strValue = txt.getText().toString();
                                    if (strValue.equals("")) {
                                        txt.setError(Global.getResourceText("msg_error_required"));
                                    }
                                }
                            }
                        }
                    } else if (obj.getClass().equals(EditText.class)) {
                        EditText objText = (EditText) obj;

                        String strValue = objText.getText().toString();
                        if (strValue.equals("")) {
                            objText.setError(Global.getResourceText("msg_error_required"));
                        }
                    } else if (obj.getClass().equals(Button.class)) {
                        Button btn = (Button) obj;
                        btn.setTextColor(getResources().getColor(R.color.link_color));
                    }
                }
            }
        }
    }

    /**
     * Number fields must be correct before anything else is checked. An invalid form shows the
     * collected error questions; a valid one is passed to SaveData with this activity as context.
     */
    public void Save() {
        if (Global.bitNumberCorrect) {
            if (!isValid()) {
                final Dialog dialog = new Dialog(ActivitySurveyFormTabbed.this);
                dialog.setTitle(Global.getResourceText("lbl_title_error_list"));
                dialog.setContentView(R.layout.custom_dialog);
                ListView lstError = dialog.findViewById(R.id.lstErrors);
                ErrorListAdapter adapter = new ErrorListAdapter(ActivitySurveyFormTabbed.this, R.layout.item_list_error, lstErrorQuestions);
                lstError.setAdapter(adapter);
                Button btnOk = dialog.findViewById(R.id.btnDlgOk);
                btnOk.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            } else {
                SaveData save = new SaveData(ActivitySurveyFormTabbed.this, lstQuestions, questionnaireNo, nSurveyId);
                save.save();
            }
        } else {
            Toast.makeText(context, "Please Enter Correct Number in Number fields", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * After Successfull execution
     */
    @Override
    public void AsyncSuccess(Object output) {
        // The output must be a Hashtable holding "DataSave". A value of "1" closes the form.
        resultParams = (Hashtable<String, String>) output;

        String strvalue = resultParams.get("DataSave");
        if (strvalue.equals("1")) {
            finish();
        }
    }

    @Override
    public void AsyncFailure(Object output) {
        // A "DataSave" of "0" asks the user to save again. Any other value does nothing.
        resultParams = (Hashtable<String, String>) output;
        String strvalue = resultParams.get("DataSave");
        if (strvalue.equals("0")) {
            Toast.makeText(ActivitySurveyFormTabbed.this, Global.getResourceText("msg_save_again"), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks the required questions of the tab at position tabIndex in lstTabs. It stops at the
     * first failure and records no error list.
     */
    private boolean isValid(int tabIndex) {
        bisPhotosEmpty = false;
        bisValid = true;
        bIsDateEmpty = false;
        TblTabs objTab = lstTabs.get(tabIndex);
        for (TblQuestions objQue : lstQuestions) {
            if (objQue.nTabId == objTab.nId && objQue.bIsRequired) {
                if (objQue.strControlType.toLowerCase().equals("geolocation")
                        && (objQue.strValue == null || objQue.strValue.equals(""))) {
                    bisValid = false;
                    break;
                }
                if (objQue.strControlType.toLowerCase().equals("photo")
                        && (objQue.strValue == null || objQue.strValue.equals(""))) {
                    bisValid = false;
                    bisPhotosEmpty = true;
                    break;
                }
                Object obj = objQue.objInputControl;

                if (obj.getClass().equals(EditText.class)) {
                    EditText objText = (EditText) obj;
                    if (objText.getText().toString().equals("") && objText.isEnabled()) {
                        bisValid = false;
                        break;
                    }
                } else if (obj.getClass().equals(ArrayList.class)) {
                    ArrayList<View> lst = (ArrayList<View>) objQue.objInputControl;

                    View viewtemp = lst.get(0);
                    if (viewtemp.getClass().equals(EditText.class)) {
                        for (View v : lst) {
                            EditText objText = (EditText) v;
                            String strValue = objText.getText().toString();
                            if (strValue.equals("")) {
                                bisValid = false;
                                break;
                            }
                        }
                    }
                } else if (obj.getClass().equals(Button.class)) {
                    Button btn = (Button) obj;
                    // A date button whose caption still equals the lbl_set_date text counts as an
                    // empty date.
                    if (btn.getText().equals(Global.getResourceText("lbl_set_date"))) {
                        bIsDateEmpty = true;
                        bisValid = false;
                        break;
                    }
                }
            }
        }
        Log.i("is required val", String.valueOf(bisValid));
        return bisValid;
    }

    /**
     * Checks required questions on all tabs and collects every failing one in lstErrorQuestions.
     * Save uses this overload.
     */
    public boolean isValid() {
        bisPhotosEmpty = false;
        bisValid = true;
        bIsDateEmpty = false;
        bIsTimeEmpty = false;
        lstErrorQuestions.clear();
        for (TblQuestions objQue : lstQuestions) {
            if (objQue.bIsRequired) {
                // These types are answered through strValue, filled by the media methods or
                // setMajorParameters, so their input controls are not read.
                if (objQue.strControlType.toLowerCase().equals("geolocation") || objQue.strControlType.toLowerCase().equals("imei") || objQue.strControlType.toLowerCase().equals("photo") || objQue.strControlType.toLowerCase().equals("audio") || objQue.strControlType.toLowerCase().equals("video")) {
                    if (objQue.strValue == null || objQue.strValue.equals("")) {
                        bisValid = false;
                        lstErrorQuestions.add(objQue);
                    }
                } else {
                    if (objQue.objInputControl != null) {
                        Object obj = objQue.objInputControl;
                        if (obj.getClass().equals(EditText.class)) {
                            EditText objText = (EditText) obj;
                            // A disabled empty text field does not count as missing.
                            if (objText.getText().toString().equals("") && objText.isEnabled()) {
                                bisValid = false;
                                lstErrorQuestions.add(objQue);
                            }
                        } else if (obj.getClass().equals(ArrayList.class)) {
                            ArrayList<View> lst = (ArrayList<View>) objQue.objInputControl;

                            View viewtemp = lst.get(0);
                            if (viewtemp.getClass().equals(EditText.class)) {
                                for (View v : lst) {
                                    EditText objText = (EditText) v;
                                    String strValue = objText.getText().toString();
                                    if (strValue.equals("")) {
                                        bisValid = false;
                                        // The question is added once per empty box. For example,
                                        // two empty boxes add it twice.
                                        lstErrorQuestions.add(objQue);
                                    }
                                }
                            }
                        } else if (obj.getClass().equals(Button.class)) {
                            Button btn = (Button) obj;
                            // A button whose caption is still the date or time placeholder text
                            // counts as unset.
                            if (btn.getText().equals(Global.getResourceText("btn_date"))) {
                                bIsDateEmpty = true;
                                bisValid = false;
                                lstErrorQuestions.add(objQue);
                            } else if (btn.getText().equals(Global.getResourceText("btn_time"))) {
                                bIsTimeEmpty = true;
                                bisValid = false;
                                lstErrorQuestions.add(objQue);
                            }
                        }
                    }
                }

            }
        }
        return bisValid;
    }

}
