/*
 * Shows the stored surveys as a list and, from a floating button, a grid of template SOS messages.
 * When the screen opens, it first deletes the answers that getAllAnswersForTemplateUpdate returns
 * and then fills the list. Tapping a row stores the survey id in ViewQuestionnaires.nSurveyId and
 * Global.nSurveyId and opens ViewQuestionnaires. Picking an SOS message saves its id in actionId
 * and starts a GPS lookup tagged R.integer.SOSMESSAGE, and GPSServiceCallback then sends that
 * message with the coordinates.
 */
package co.fendezo.pocketsurvey;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import co.fendezo.pocketsurvey.adapters.MessagesAdapter;
import co.fendezo.pocketsurvey.adapters.SurveyRowAdapter;
import co.fendezo.pocketsurvey.async.SyncServices;
import co.fendezo.pocketsurvey.db.MySQLiteHelper;
import co.fendezo.pocketsurvey.db.TblAnswers;
import co.fendezo.pocketsurvey.db.TblQuestions;
import co.fendezo.pocketsurvey.db.TblSurveyLanguages;
import co.fendezo.pocketsurvey.db.TblSurveys;
import co.fendezo.pocketsurvey.db.TblTabs;
import co.fendezo.pocketsurvey.db.TblTemplateMessages;
import co.fendezo.pocketsurvey.misc.GPSLocationService;
import co.fendezo.pocketsurvey.misc.Global;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the stored surveys and offers an SOS message dialog. The shared static state (sectionIds,
 * nCatId) outlives this instance, so other screens can reach it.
 */
public class ActivitySurveys extends BaseActivity {

    public ListView listView;
    /**
     * Static, so it is shared with other screens and outlives this instance; onDestroy and
     * onBackPressed empty it.
     */
    public static ArrayList<Integer> sectionIds = new ArrayList<>();
    public static int nCatId = 0;
    public ArrayList<Item> listItems = new ArrayList<>();
    MySQLiteHelper db;
    Dialog dialog;
    FloatingActionButton fab;
    private ArrayList<TblTabs> lstTabs;
    List<TblTemplateMessages> messages;
    Boolean isInternetPresent = false;
    /**
     * Declared again here, so it hides BaseActivity's tblSurveys; this class reads this instance,
     * while the base menu handler uses its own.
     */
    public TblSurveys tblSurveys = new TblSurveys();
    private TblTabs tblTabs = new TblTabs();
    TblQuestions tblQuestions = new TblQuestions();
    /**
     * Holds the chosen SOS message id from the grid tap until the GPS callback, whose own actionId
     * parameter carries the request code instead.
     */
    int actionId = 0;
    TblTemplateMessages message = new TblTemplateMessages();
    TblSurveyLanguages language = new TblSurveyLanguages();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseApp.initializeApp(this);
        setContentView(R.layout.activity_surveys);
        setContext(this);
        db = Global.Helper;
        listView = (ListView) findViewById(R.id.list);
        isInternetPresent = Global.isConnectedToInternet(getApplicationContext());
        // The shared view list is emptied before Global.getViews is given this screen's root
        // content view, so entries from an earlier screen do not remain.
        Global.viewList.clear();
        Global.getViews(this, findViewById(android.R.id.content));
        Global.setResources(this);
        // Each answer returned for the full question list is deleted by its question id, so two
        // answers for one question cause two deletes with the same id.
        ArrayList<TblQuestions> lstQuestions = this.tblQuestions.getAllQuestions();
        ArrayList<TblAnswers> lstAnswers = this.tblAnswers.getAllAnswersForTemplateUpdate(lstQuestions);
        if (lstAnswers.size() > 0) {
            for (TblAnswers answer : lstAnswers) {
                this.tblAnswers.deleteAnswer(answer.nQuestionId);
            }
        }
        // Each survey becomes an Item whose value is its id as text; nId 7 gives value "7".
        for (TblSurveys item : this.tblSurveys.getSurveys()) {
            listItems.add(new Item(item.strTitle, String.valueOf(item.nId)));
        }
        Application application = this.getApplication();
        SurveyRowAdapter adapter = new SurveyRowAdapter(application, listItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long identity) {
                TextView txtCatName = (TextView) view.findViewById(R.id.label);
                // The label's tag is parsed as the survey id and set in both statics before the
                // next screen starts, since ViewQuestionnaires reads nSurveyId in a field
                // initialiser; a non-integer tag makes Integer.valueOf throw
                // NumberFormatException.
                ViewQuestionnaires.nSurveyId = Global.nSurveyId = Integer.valueOf(txtCatName.getTag().toString());
                startActivity(new Intent(getApplicationContext(), ViewQuestionnaires.class));
            }
        });
        fab = (FloatingActionButton) findViewById(R.id.btnFabMessage);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                // The SOS dialog is built only when the GPS provider is on; otherwise only the GPS
                // settings alert appears.
                if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    dialog = new Dialog(ActivitySurveys.this, R.style.MyMaterialTheme);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setTitle("SOS Messages");
                    dialog.setContentView(R.layout.custom_message_dialog);
                    GridView grdMessages = (GridView) dialog.findViewById(R.id.grdMessages);
                    messages = ActivitySurveys.this.message.getTemplateMessages();
                    grdMessages.setAdapter(new MessagesAdapter(ActivitySurveys.this, R.layout.item_list_message, messages));
                    grdMessages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            ImageView mImage = (ImageView) view.findViewById(R.id.imgMessage);
                            // The image tag is used as an index into messages; a tag of 2 picks
                            // the third message, whose nId becomes actionId.
                            int nId = Integer.parseInt(mImage.getTag().toString());
                            message = messages.get(nId);
                            actionId = message.nId;
                            // The resource id R.integer.SOSMESSAGE, not its value, serves as the
                            // request code that GPSServiceCallback compares against.
                            new GPSLocationService(ActivitySurveys.this, R.integer.SOSMESSAGE);
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else {
                    Global.getAlertGPSSettings(ActivitySurveys.this).create().show();
                }
            }
        });
        setupToolbar();
        if (Global.isConnectedToInternet(this)) {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {
                            instanceIdResult.getToken();
                        }
                    });
        } else {
            Toast.makeText(this, Global.getResourceText("msg_internet_not_available"), Toast.LENGTH_SHORT).show();
        }
    }

    public void getGCMRegisteration() {
    }

    @Override
    public void GPSServiceCallback(int actionId, boolean gSuccess, double gLatitude, double gLongitude) {
        // Only successful SOS lookups send anything; the location goes out as
        // "latitude,longitude", for example "12.5,-3.25", with the stored message id from
        // this.actionId.
        if (actionId == R.integer.SOSMESSAGE) {
            if (gSuccess) {
                SyncServices syncServices = new SyncServices();
                syncServices.executeSOSMessage(this, String.valueOf(gLatitude) + "," + String.valueOf(gLongitude), this.actionId);
            }
        }
    }

    public void setupToolbar(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // dialog stays null until the SOS button has been used, hence the check.
        if (dialog != null) {
            dialog.dismiss();
        }
        sectionIds.clear();
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        sectionIds.clear();
        finish();
    }
}
