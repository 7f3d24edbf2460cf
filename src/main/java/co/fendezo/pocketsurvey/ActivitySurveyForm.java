/*
 * Builds a survey form at runtime from the sections and questions stored for one survey, checks
 * the required answers and passes them to SaveData. onCreate loads the sections for the static
 * nSurveyId and adds a title, one header per section and then either simple controls (through
 * FormDynamicControlCreator) or a table grid, all into one vertical LinearLayout at positions
 * tracked by Global.insertIndex. Each TblQuestions keeps the view or views created for it in
 * objInputControl. lstQuestions is the shared list that setValidation, isValid,
 * setValueByControlType and Save all walk. The floating button opens a message picker and starts a
 * Google API connection, which the inner listener handles.
 */
package co.fendezo.pocketsurvey;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import co.fendezo.pocketsurvey.adapters.ErrorListAdapter;
import co.fendezo.pocketsurvey.adapters.MessagesAdapter;
import co.fendezo.pocketsurvey.async.SyncServices;
import co.fendezo.pocketsurvey.db.MySQLiteHelper;
import co.fendezo.pocketsurvey.db.SaveData;
import co.fendezo.pocketsurvey.db.TblQuestions;
import co.fendezo.pocketsurvey.db.TblSections;
import co.fendezo.pocketsurvey.db.TblSurveys;
import co.fendezo.pocketsurvey.db.TblTemplateMessages;
import co.fendezo.pocketsurvey.misc.Global;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ActivitySurveyForm extends BaseActivity {

    /**
     * Renders the non-grid questions into linearLayout and is given lstQuestions, so it works on
     * the same list that validation and saving read.
     */
    private FormDynamicControlCreator Creator;
    final Context context = this;
    private Button btnSubmit, btnCancel, btnAdd;
    /**
     * The id and the title are static and are read during construction and in onCreate, so the
     * caller must set both before it starts this activity.
     */
    public static int nSurveyId;
    public static String strSurveyTitle = "";
    /**
     * Set by isValid on every call; these are results of the last check and are not live state.
     */
    public Boolean bisValid = false;
    public Boolean bisPhotosEmpty = false;
    public Boolean bIsDateEmpty = false;
    Dialog dialog;
    /**
     * Static list of the required questions that failed. isValid clears and refills it on each
     * call, and Save's error dialog shows it. Because it is static, every instance of this
     * activity shares it.
     */
    public static ArrayList<TblQuestions> lstErrorQuestions = new ArrayList<TblQuestions>();

    String message;

    /**
     * Set in onCreate to the survey abbreviation, a date and a time joined by hyphens. It is also
     * the prefix of every photo file name.
     */
    public String questionnaireNo = "";
    MySQLiteHelper db;

    private GoogleApiClient googleApiClient;

    FloatingActionButton fab;
    /**
     * Counts the visible, top-level, non-Item questions that CreateSimpleSection renders.
     */
    int QuestionNo = 0;
    /**
     * Overwritten by GetLocation from Global.lastLocation; 0.00 only until the first call.
     */
    public double latitude = 0.00;
    public double longitude = 0.00;

    /**
     * Scratch layout params that each builder method reassigns before use, so the value only
     * matters right after it is set.
     */
    private LayoutParams params;
    /**
     * The btnAdd handler reads entry 0, so this list must hold at least one table before that
     * button is clicked.
     */
    private ArrayList<TableLayout> lstTableLayout = new ArrayList<>();

    private TblQuestions tblQuestions = new TblQuestions();

    private TblSections tblSections = new TblSections();
    /**
     * A field initializer runs when the activity is constructed, before onCreate. It therefore
     * uses whatever nSurveyId holds at that moment.
     */
    private ArrayList<TblSections> lstSections = tblSections.getSectionsbySurveyId(nSurveyId);

    private TblSurveys tblSurveys = new TblSurveys();

    /**
     * Every question from every rendered section, in section order. For grid sections it holds the
     * column entries, not the individual cells.
     */
    public ArrayList<TblQuestions> lstQuestions = new ArrayList<TblQuestions>();
    /**
     * Reused for each section: it is cleared at the top of each loop pass and passed by reference
     * to the builder for that section.
     */
    private ArrayList<TblQuestions> lstTempQuestions = new ArrayList<TblQuestions>();

    /**
     * Request code sent with the camera intent in startCamera.
     */
    private static final int IMAGE_CAPTURE = 0;
    /**
     * The photo question of the capture startCamera opened last, and its value before it.
     */
    private TblQuestions photoQuestion;
    private String strPhotoValue;
    /**
     * Root vertical container. All form rows are inserted into it, and at the end it becomes the
     * single child of the ScrollView.
     */
    private LinearLayout linearLayout = null;

    /**
     * One listener object serves as both the connection callback and the failure listener for
     * googleApiClient.
     */
    GoogleLocationAPIListner listner = new GoogleLocationAPIListner();
    int nMessageId;

    /**
     * The order of steps matters. The questions must all be in lstQuestions before
     * setMajorParameters and setValidation run, and the ScrollView receives linearLayout only
     * after every row has been added.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form);
        setContext(this);
        // Uses the shared database helper held by Global instead of opening a new one.
        db = Global.Helper;

        btnSubmit = new Button(this);
        btnSubmit.setBackgroundColor(Color.parseColor("#0171C5"));
        btnSubmit.setTextColor(Color.parseColor("#ffffff"));
        btnSubmit.setText("Save");

        btnCancel = new Button(this);
        btnCancel.setBackgroundColor(Color.parseColor("#0171C5"));
        btnCancel.setWidth(200);
        btnCancel.setTextColor(Color.parseColor("#ffffff"));
        btnCancel.setText("Cancel");

        btnAdd = new Button(this);
        btnAdd.setText("Add Row");

        // Also writes the abbreviation into Global, so other code that reads strQuestionairCode
        // sees the current survey.
        Global.strQuestionairCode = tblSurveys.getSurveysById(nSurveyId).strAbbreviation;
        questionnaireNo = Global.strQuestionairCode + "-" + Global.GetDate() + "-" + Global.GetTime();

        LayoutParams btnAddParams = new LayoutParams(200, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnAddParams.setMargins(50, 15, 50, 0);
        // Updates latitude and longitude and shows a toast. setMajorParameters calls it again
        // later to fill the geolocation answer.
        GetLocation();
        // Appends an empty white row to the first table in lstTableLayout, then runs setValidation
        // again so that required fields are marked.
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TableLayout tblLayout = lstTableLayout.get(0);
                TableRow tlrw = (TableRow) tblLayout.getChildAt(0);
                TableRow row = new TableRow(context);
                row.setBackgroundResource(android.R.color.white);
                params = new TableLayout.LayoutParams();
                params.setMargins(15, 5, 10, 0);
                row.setLayoutParams(params);
                tblLayout.addView(row);

                setValidation();
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Save();
            }

        });

        // Reset to 0 because this method and CreateSimpleGridWithLabel insert each view at
        // Global.insertIndex and then increment it. This keeps the title, sections, grids and
        // buttons in the order they were created.
        Global.insertIndex = 0;

        ScrollView scrl = (ScrollView) findViewById(R.id.scrollView);

        linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        TextView txtSurveyTitle = new TextView(this);
        txtSurveyTitle.setBackgroundColor(Color.parseColor("#4a4a49"));
        txtSurveyTitle.setTextColor(Color.parseColor("#ffffff"));
        txtSurveyTitle.setTypeface(null, Typeface.BOLD);
        txtSurveyTitle.setTextSize(30);
        txtSurveyTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        txtSurveyTitle.setText(strSurveyTitle);

        LinearLayout.LayoutParams txtTitleParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        txtTitleParams.setMargins(20, 10, 20, 0);
        txtSurveyTitle.setLayoutParams(txtTitleParams);
        linearLayout.addView(txtSurveyTitle, Global.insertIndex++);

        // Starts from an empty list so that questions from an earlier form are not mixed into this
        // one.
        lstQuestions.clear();

        // A static setting on the creator class. It is set before the constructor runs so that the
        // new instance sees it.
        FormDynamicControlCreator.strFormType = "simple";
        Creator = new FormDynamicControlCreator(this, lstQuestions, linearLayout);

        //+----------------------------------+
        //| Generate each section from DB    |
        //+----------------------------------+
        for (TblSections section : lstSections) {
            TextView txtSectionTitle = new TextView(this);
            txtSectionTitle.setBackgroundColor(Color.parseColor("#000000"));
            txtSectionTitle.setTextColor(Color.parseColor("#ffffff"));
            txtSectionTitle.setTypeface(null, Typeface.BOLD);
            txtSectionTitle.setTextSize(20);
            txtSectionTitle.setGravity(Gravity.START);
            txtSectionTitle.setText("Section:" + section.strTitle);
            LinearLayout.LayoutParams txtTitleSectionParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            txtTitleSectionParams.setMargins(20, 15, 20, 0);
            txtSectionTitle.setLayoutParams(txtTitleSectionParams);
            linearLayout.addView(txtSectionTitle, Global.insertIndex++);

            lstTempQuestions.clear();

            // Non-grid sections are added to lstQuestions and rendered. Grid sections are handled
            // only when strGridType equals "NormalWithLabel". Any other grid type gets only its
            // header and adds no questions.
            if (!section.bIsGridSection) {
                lstTempQuestions.addAll(tblQuestions.getQuestions(section.nId));
                lstQuestions.addAll(lstTempQuestions);
                CreateSimpleSection(lstTempQuestions);
            } else {
                if (section.strGridType.equals("NormalWithLabel")) {
                    lstTempQuestions.addAll(tblQuestions.getGridSectionColumns(section.nId));
                    lstQuestions.addAll(lstTempQuestions);
                    CreateSimpleGridWithLabel(lstTempQuestions, linearLayout);
                }
            }
        }

        // This local params hides the field of the same name. Save and Cancel share it, so each
        // button is 200 wide with the same margins.
        LayoutParams params = new LayoutParams(200, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 20, 20, 0);
        LinearLayout layoutSubmitCancel = new LinearLayout(this);
        layoutSubmitCancel.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layoutSubmitCancel.setOrientation(LinearLayout.HORIZONTAL);
        layoutSubmitCancel.setWeightSum(2);
        layoutSubmitCancel.addView(btnSubmit, params);
        layoutSubmitCancel.addView(btnCancel, params);
        layoutSubmitCancel.setGravity(Gravity.CENTER);
        linearLayout.addView(layoutSubmitCancel, Global.insertIndex++);
        scrl.addView(linearLayout);

        // setMajorParameters fills the device-filled answers, which needs a complete lstQuestions.
        // setValidation then marks the empty required controls when the form first appears.
        setMajorParameters();
        setValidation();
        fab = (FloatingActionButton) findViewById(R.id.btnFabMessage);
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The message dialog opens only when the GPS provider is on; otherwise the GPS
                // settings alert from Global is shown.
                LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                if (gpsEnabled) {
                    // Stored in the field so that the item click listener can dismiss it.
                    dialog = new Dialog(ActivitySurveyForm.this, R.style.MyMaterialTheme);

                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setTitle("SOS Messages");

                    dialog.setContentView(R.layout.custom_message_dialog);

                    GridView gridView = (GridView) dialog.findViewById(R.id.grdMessages);

                    // Get value from database
                    TblTemplateMessages tblTemplateMessages = new TblTemplateMessages();

                    final ArrayList<TblTemplateMessages> lsTemplateMessages = tblTemplateMessages.getTemplateMessages();

                    gridView.setAdapter(new MessagesAdapter(ActivitySurveyForm.this, R.layout.item_list_message, lsTemplateMessages));
                    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View v,
                                                int position, long id) {
                            // Get Tag
                            ImageView img = (ImageView) v.findViewById(R.id.imgMessage);
                            // The tag is the message's position in the list; its id is sent with
                            // the SOS once the location is known.
                            int nTemplateMessageId = Integer.parseInt(img.getTag().toString());
                            nMessageId = lsTemplateMessages.get(nTemplateMessageId).nId;
                            // A new client is built for each tap.
                            // GoogleLocationAPIListner.onConnected reads the last location and
                            // disconnects it.
                            googleApiClient = new GoogleApiClient.Builder(context, listner, listner).addApi(LocationServices.API).build();
                            googleApiClient.connect();
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else {
                    Global.getAlertGPSSettings(ActivitySurveyForm.this).create().show();
                }
            }
        });
        setupToolbar();
    }

    /**
     * Installs the layout's toolbar as the support action bar so that onCreateOptionsMenu can
     * populate it.
     */
    public void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Get a support ActionBar corresponding to this toolbar
        ActionBar ab = getSupportActionBar();
    }

    /**
     * Renders only questions that are not hidden, whose type is not exactly "Item" (a
     * case-sensitive check) and whose nParentId is 0. The control is chosen by the lowercased
     * type. An unknown type creates no control, but the question still gets its comment box if
     * flagged, and its children are passed to manageChildQuestions.
     */
    public void CreateSimpleSection(ArrayList<TblQuestions> lstTempQuestions) {
        for (TblQuestions question : lstTempQuestions) {

            if (!question.bIsHidden) {

                if (!question.strControlType.equals("Item")) {

                    if (question.nParentId == 0) {

                        QuestionNo = QuestionNo + 1;

                        if (question.strControlType.toLowerCase().equals("textbox")) {
                            Creator.createTextBox(question);
                        } else if (question.strControlType.toLowerCase().equals("dropdownlist")) {
                            Creator.createDropDown(question);
                        } else if (question.strControlType.toLowerCase().equals("location")) {
                            Creator.createDropDownLocation(question);
                        } else if (question.strControlType.toLowerCase().equals("datebox")) {
                            Creator.createDateBox(question);
                        } else if (question.strControlType.toLowerCase().equals("numberbox")) {
                            Creator.createNumberBox(question);
                        } else if (question.strControlType.toLowerCase().equals("checkbox")) {
                            Creator.createCheckBox(question);
                        } else if (question.strControlType.toLowerCase().equals("photo")) {
                            Creator.createPhotoButton(question);
                        } else if (question.strControlType.toLowerCase().equals("checkboxlist")) {
                            Creator.createCheckBoxList(question);
                        }

                        if (question.bIsComment) {
                            Creator.createCommentBox(question);
                        }

                        Creator.manageChildQuestions(question);

                    }
                }
            }
        }
    }

    /**
     * Builds a table whose row 0 holds the titles of the Column entries. When the first entry is a
     * Column, it creates one row per sub-question, filled by CreateGridControl. Each later Column
     * adds one cell to each existing data row, built from its first sub-question. Example: column
     * A with labels x, y, z and column B with one textbox sub-question gives rows [x, box], [y,
     * box] and [z, box], and B's objInputControl holds three EditTexts.
     */
    private void CreateSimpleGridWithLabel(ArrayList<TblQuestions> lstTempQuestions, LinearLayout linearLayout) {
        // cnt counts every entry, not only Column ones, so the data rows are created only when the
        // list starts with a Column.
        int cnt = 0;
        TableLayout tbl = new TableLayout(this.getApplicationContext());
        TableRow row = new TableRow(this.getApplicationContext());
        params = new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT);
        params.setMargins(15, 5, 10, 0);
        row.setLayoutParams(params);
        tbl.addView(row);

        for (TblQuestions question : lstTempQuestions) {

            if (question.strControlType.equals("Column")) {
                TextView txt = new TextView(this.getApplicationContext());
                txt.setText(question.strTitle);
                txt.setTextColor(Color.WHITE);
                txt.setBackgroundColor(Color.GRAY);
                txt.setTypeface(null, Typeface.BOLD);
                txt.setTextSize(20);
                txt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                txt.setPadding(10, 0, 10, 0);
                params = new TableRow.LayoutParams();
                txt.setLayoutParams(params);
                row.addView(txt);

                // The cells of a column come from the questions whose parent is this column's id.
                ArrayList<TblQuestions> lstGridSubQuestions = tblQuestions.getQuestionsByParentId(question.nId);

                // The first column creates one row per sub question; later columns fill the existing rows
                if(cnt==0){
                for (TblQuestions GridSubQuestion : lstGridSubQuestions) {
                    TableRow rowChild = new TableRow(this.getApplicationContext());

                    params = new TableLayout.LayoutParams();
                    params.setMargins(15, 5, 10, 0);
                    rowChild.setLayoutParams(params);
                    tbl.addView(rowChild);

                    // Iterate Questions
                    ArrayList<View> temporderQuestions = null;

                    // The cell views are stored as an ArrayList<View> on the column question.
                    // setValidation and isValid recognize that shape and check each EditText in
                    // it.
                    if (question.objInputControl != null) {
                        temporderQuestions = (ArrayList<View>) question.objInputControl;
                    } else {
                        temporderQuestions = new ArrayList<View>();
                    }
                    View view = CreateGridControl(GridSubQuestion);
                    rowChild.addView(view);

                    temporderQuestions.add(view);
                    question.objInputControl = temporderQuestions;
                }
                }
                else{
                    // Starts at 1 to skip the header row and reach only the data rows that the
                    // first column created.
                    for (int i = 1; i < tbl.getChildCount(); i++) {

                        TableRow cldrw = (TableRow) tbl.getChildAt(i);
                        // Every row of a later column uses the same first sub-question, so get(0)
                        // throws when this column has no sub-questions.
                        TblQuestions GridSubQuestion  = lstGridSubQuestions.get(0);
                        // Iterate Questions
                        ArrayList<View> temporderQuestions = null;

                        if (question.objInputControl != null) {
                            temporderQuestions = (ArrayList<View>) question.objInputControl;
                        } else {
                            temporderQuestions = new ArrayList<View>();
                        }
                        View view = CreateGridControl(GridSubQuestion);
                        cldrw.addView(view);

                        temporderQuestions.add(view);
                        question.objInputControl = temporderQuestions;
                    }
                }

            }
            cnt++;
        }
        // Wrapped in a horizontal scroller so that wide grids can scroll sideways inside the
        // vertical ScrollView.
        HorizontalScrollView hsView = new HorizontalScrollView(this);
        hsView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        hsView.addView(tbl);
        linearLayout.addView(hsView, Global.insertIndex++);
    }


    /**
     * Matches the lowercased types "label", "textbox" and "numberbox" and returns an empty cell for
     * any other type. Only label cells take the sub-question's title; input cells are bare EditTexts.
     */
    private View CreateGridControl(TblQuestions question) {
        if (question.strControlType.toLowerCase().equals("label")) {
            return CreateGridDataTextView(question);
        } else if (question.strControlType.toLowerCase().equals("textbox")) {
            return CreateGridDataTextBox();
        }else if (question.strControlType.toLowerCase().equals("numberbox")) {
            return CreateGridDataNumberBox();
        }
        return new TextView(this.getApplicationContext());
    }

    /**
     * A new numeric EditText for each cell. Its value is reached only through the column
     * question's objInputControl list.
     */
    private View CreateGridDataNumberBox() {
        EditText txt = new EditText(this.getApplicationContext());
        txt.setBackgroundResource(R.drawable.whitebtn);
        txt.setTextColor(Color.BLACK);
        txt.setInputType(InputType.TYPE_CLASS_NUMBER);
        txt.setTextSize(17);
        params = new TableRow.LayoutParams();
        params.setMargins(10, 0, 10, 0);
        txt.setLayoutParams(params);
        return txt;
    }

    private View CreateGridDataTextBox() {
        EditText txt = new EditText(this.getApplicationContext());
        txt.setBackgroundResource(R.drawable.whitebtn);
        txt.setTextColor(Color.BLACK);
        txt.setTextSize(17);
        params = new TableRow.LayoutParams();
        params.setMargins(10, 0, 10, 0);
        txt.setLayoutParams(params);
        return txt;
    }

    /**
     * A read-only cell showing the sub-question's title. MATCH_PARENT height and centered layout
     * gravity make it fill the row beside the input cells.
     */
    private View CreateGridDataTextView(TblQuestions question) {
        TextView txt = new TextView(this.getApplicationContext());
        txt.setBackgroundColor(Color.WHITE);
        txt.setText(question.strTitle);
        txt.setTextColor(Color.BLACK);
        txt.setTextSize(17);
        txt.setGravity(Gravity.CENTER);
        params = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        txt.setLayoutParams(params);
        return txt;
    }

    /**
     * The geolocation answer is filled first, so it is kept even when reading the device id throws
     * a SecurityException because the phone-state permission is missing.
     */
    public void setMajorParameters() {
        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            setValueByControlType("geolocation", GetLocation());
            setValueByControlType("imei", tm.getDeviceId());
        } catch (SecurityException e) {

        }
    }

    /**
     * Sets only the first question whose lowercased type equals strType, so strType must be given
     * in lowercase. If nothing matches, nothing changes.
     */
    public void setValueByControlType(String strType, String strValue) {
        for (TblQuestions questions : lstQuestions) {
            if (questions.strControlType.toLowerCase().equals(strType)) {
                questions.strValue = strValue;
                break;
            }
        }
    }

    /**
     * Names the photo after the form and the question: question 12 gets "<questionnaireNo>-12.jpg"
     * in DCIM/PocketSurvey/photo, where sync uploads photos from. strValue is set before the camera
     * returns; onActivityResult puts the old value back if the capture is cancelled.
     */
    public void startCamera(TblQuestions question) throws IOException {
        photoQuestion = question;
        strPhotoValue = question.strValue;
        question.strValue = questionnaireNo + "-" + String.valueOf(question.nId) + ".jpg";
        File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "PocketSurvey/photo");
        directory.mkdirs();
        File imagesFolder = new File(directory, question.strValue);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Passing EXTRA_OUTPUT makes the camera app write the full image to that file instead of
        // returning a thumbnail in the result intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imagesFolder));
        startActivityForResult(intent, IMAGE_CAPTURE);
    }

    /**
     * The photo's file name is already in the question's strValue. A cancelled capture takes no
     * photo, so the question gets back the value it had before.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == IMAGE_CAPTURE && resultCode != RESULT_OK && photoQuestion != null)
            photoQuestion.strValue = strPhotoValue;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_survey_form, menu);
        return true;
    }

    /**
     * Clears the shared question list so that nothing from this form remains in it after the
     * activity ends.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        lstQuestions.clear();
        finish();
    }

    /**
     * Clears the question list in the same way as onDestroy, so leaving with Back drops the
     * answers.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        lstQuestions.clear();
        finish();
    }

    /**
     * Only marks controls and never decides validity; isValid does that. A list of EditTexts gets
     * an error on each empty one whether or not it is enabled. A single EditText is marked only if
     * it is empty and enabled. A Button has its text recolored whatever its content is. Hidden or
     * unrequired questions are skipped. The class checks use exact equality, so subclasses of
     * EditText or Button are not matched.
     */
    public void setValidation() {

        for (int i = 0; i < lstQuestions.size(); i++) {
            String strRequired = String.valueOf(lstQuestions.get(i).bIsRequired);
            String strHidden = String.valueOf(lstQuestions.get(i).bIsHidden);
            if (lstQuestions.get(i).objInputControl != null) {
                if (strRequired.equals("true") && strHidden.equals("false")) {

                    // Get the control from the question object and mark it if the question is required.
                    Object control = lstQuestions.get(i).objInputControl;
                    // Grid columns store a list of views, while simple questions store one
                    // control.
                    if (control.getClass().equals(ArrayList.class)) {
                        ArrayList<View> lstObj = (ArrayList<View>) control;

                        if (lstObj.size() > 0) {
                            if (lstObj.get(0).getClass().equals(EditText.class)) {
                                for (View v : lstObj) {
                                    EditText edit = (EditText) v;
                                    if (edit.getText().toString().equals("")) {
                                        edit.setError(context.getString(R.string.Require));
                                    }
                                }
                            }
                        }
                    } else {
                        if (control.getClass().equals(EditText.class)) {
                            EditText edit = (EditText) control;
                            if (edit.getText().toString().equals("") && edit.isEnabled()) {
                                edit.setError(context.getString(R.string.Require));
                            }
                        } else {
                            if (control.getClass().equals(Button.class))
                            {
                                Button btn = (Button) control;
                                btn.setTextColor(getResources().getColor(R.color.link_color));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads Global.lastLocation, stores both coordinates in the fields and returns them joined by
     * a comma. For example, latitude 6.5 and longitude 3.4 give "6.5,3.4". It also shows them in a
     * long toast.
     */
    public String GetLocation() {

        latitude = Global.lastLocation.getLatitude();
        longitude = Global.lastLocation.getLongitude();

        Toast.makeText(this, "Location: "+latitude+","+longitude, Toast.LENGTH_LONG).show();
        return latitude + "," + longitude;
    }

    /**
     * Resets all flags and the error list, then checks each required question. The geolocation,
     * imei, photo, audio and video types are judged by strValue; all other types are judged by
     * their control. Unlike setValidation, this does not skip hidden questions of those five
     * types; a question without a control has nothing to check.
     */
    private boolean isValid() {

        bisPhotosEmpty = false;
        bisValid = true;
        bIsDateEmpty = false;
        lstErrorQuestions.clear();
        for (TblQuestions question : lstQuestions) {
            if (question.bIsRequired == true) {
                if (!question.strControlType.toLowerCase().equals("geolocation")
                        && !question.strControlType.toLowerCase().equals("imei")
                        && !question.strControlType.toLowerCase().equals("photo")
                        && !question.strControlType.toLowerCase().equals("audio")
                        && !question.strControlType.toLowerCase().equals("video")) {
                    // Check for blank.
                    Object objControl = question.objInputControl;
                    if (objControl == null)
                        continue;
                    // A single EditText fails only when it is empty and enabled, which matches
                    // setValidation.
                    if (objControl.getClass().equals(EditText.class)) {
                        EditText edit = (EditText) objControl;
                        if (edit.getText().toString().equals("") && edit.isEnabled()) {
                            bisValid = false;
                            lstErrorQuestions.add(question);
                        }
                    } else if (objControl.getClass().equals(ArrayList.class)) {
                        ArrayList<View> lstObj = (ArrayList<View>) question.objInputControl;
                        // The type of the first view decides the whole list. Each empty cell adds
                        // the column again, so a grid column with three blank cells appears three
                        // times in lstErrorQuestions.
                        if (lstObj.get(0).getClass().equals(EditText.class)) {
                            for (View v : lstObj) {
                                EditText edit = (EditText) v;
                                if (edit.getText().toString().equals("")) {
                                    bisValid = false;
                                    lstErrorQuestions.add(question);
                                }
                            }
                        }
                    }
                    else if (objControl.getClass().equals(Button.class)) {
                        Button btn = (Button) objControl;
                        if (btn.getText().equals(context.getString(R.string.Date))) {
                            bIsDateEmpty = true;
                            bisValid = false;
                            lstErrorQuestions.add(question);
                        }
                    }
                } else {
                    // Values set without an input control must not be empty
                    if (question.strValue == null || question.strValue.equals("")){
                        bisValid = false;
                        lstErrorQuestions.add(question);
                    }
                }
            }
        }
        return bisValid;
    }

    /**
     * If the check fails, shows a dialog that lists lstErrorQuestions and saves nothing. Otherwise
     * hands the questions, the questionnaire number and the survey id to SaveData.
     */
    public void Save() {
        if (!isValid()) {

            // This local dialog hides the dialog field, so the Ok button below dismisses the error
            // dialog and not the message dialog.
            Dialog dialog = new Dialog(ActivitySurveyForm.this);
            dialog.setTitle("Errors List");
            dialog.setContentView(R.layout.custom_dialog);
            ListView lstErrors = (ListView) dialog.findViewById(R.id.lstErrors);

            //Populate list view (Extract string from lstErrorQuestions)
            lstErrors.setAdapter(new ErrorListAdapter(this, R.layout.item_list_error, lstErrorQuestions));
            // Ok Button
            Button btnOk = (Button) dialog.findViewById(R.id.btnDlgOk);
            btnOk.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else {
            SaveData save = new SaveData(this, lstQuestions, questionnaireNo, nSurveyId);
            save.save();
        }
    }


    /**
     * Handles googleApiClient's lifecycle and disconnects it on success, suspension or failure, so
     * each client from the message picker serves one location read.
     */
    public class GoogleLocationAPIListner implements
            GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener {

        @Override
        public void onConnected(Bundle bundle) {

            // Needs both fine and coarse location permissions; if either is missing, it only shows
            // a toast and disconnects the client.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Reads the fused provider's cached last location instead of asking for a new fix;
                // with none cached the user is told and nothing is sent.
                Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                if (location == null) {
                    Toast.makeText(context, "GPS Update Failed", Toast.LENGTH_LONG).show();
                    googleApiClient.disconnect();
                    return;
                }
                String lat = String.valueOf(location.getLatitude());
                String lng = String.valueOf(location.getLongitude());
                if (Global.isConnectedToInternet(context))
                    new SyncServices().executeSOSMessage(context, lat + "," + lng, nMessageId);
                googleApiClient.disconnect();
            } else {
                Toast.makeText(context, "Pocket Survey needs GPS Permissions", Toast.LENGTH_LONG).show();
                googleApiClient.disconnect();
            }
        }

        @Override
        public void onConnectionSuspended(int i) {
            googleApiClient.disconnect();
        }

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            googleApiClient.disconnect();
        }
    }

}
