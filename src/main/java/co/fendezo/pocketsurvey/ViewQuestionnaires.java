/*
 * Lists the questionnaires saved for the survey whose id the caller put in the static nSurveyId,
 * and starts a new one from the floating button. Starting needs the GPS provider on and the
 * permissions granted, and a survey with more than one language asks for one first. A GPS lookup
 * tagged R.integer.STARTSURVEY follows, and on success the fix is stored in Global before
 * ActivitySurveyFormTabbed opens for Global.nSurveyId.
 */
package co.fendezo.pocketsurvey;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import co.fendezo.pocketsurvey.adapters.ArrayAdapterQuestionnaires;
import co.fendezo.pocketsurvey.adapters.SurveyLanguageAdapter;
import co.fendezo.pocketsurvey.db.TblAnswers;
import co.fendezo.pocketsurvey.db.TblSurveyLanguages;
import co.fendezo.pocketsurvey.db.TblTabs;
import co.fendezo.pocketsurvey.misc.GPSLocationService;
import co.fendezo.pocketsurvey.misc.Global;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

public class ViewQuestionnaires extends BaseActivity {

    /**
     * Must be set before this activity is created, because the lstTabs initialiser and onCreate
     * both read it.
     */
    public static int nSurveyId;
    private LinearLayout.LayoutParams params;
    TblAnswers tblAnswers = new TblAnswers();
    /**
     * Static, so one instance is shared by every ViewQuestionnaires.
     */
    public static TblTabs tblTabs = new TblTabs();
    /**
     * Runs at construction, so it uses whatever nSurveyId held then; the button handler loads it
     * again.
     */
    public ArrayList<TblTabs> lstTabs = tblTabs.getTabsbySurveyId(nSurveyId);
    private ListView _layoutContent;
    FloatingActionButton fab;
    Dialog dialog;
    TblSurveyLanguages language = new TblSurveyLanguages();
    int actionId = 0;
    TableLayout tableLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewquestionnaires);
        setContext(this);
        ArrayList<TblAnswers> lstQuestionnaires = this.tblAnswers.getAllQuestionnairesySurveyId(nSurveyId);
        this._layoutContent = (ListView) this.findViewById(R.id.lstMainLayout);
        ArrayAdapterQuestionnaires questionnairesAdapter = new ArrayAdapterQuestionnaires(this, R.layout.items_questionnaires, lstQuestionnaires);
        this._layoutContent.setAdapter(questionnairesAdapter);

        fab=(FloatingActionButton)findViewById(R.id.btnAddQuestionnaire);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared before starting so no earlier questionnaire number carries into the new
                // entry.
                Global.strQuestionnaireNoForAddEdit = "";
                final LocationManager manager = (LocationManager) ViewQuestionnaires.this.getSystemService(Context.LOCATION_SERVICE);
                if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    // Without the permissions the user is only asked for them and nothing starts;
                    // the button has to be pressed again after granting.
                    if (Global.permissionsGranted(ViewQuestionnaires.this)) {
                        lstTabs = tblTabs.getTabsbySurveyId(nSurveyId);
                        ArrayList<TblSurveyLanguages> languages = language.getLanguages(nSurveyId);
                        // Only more than one language brings up the chooser; one or none sets the
                        // language to "0" and goes straight to the GPS lookup.
                        if (languages.size() > 1) {
                            dialog = new Dialog(ViewQuestionnaires.this);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setTitle(Global.getResourceText("lbl_select_language"));
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            dialog.setContentView(R.layout.dialog_survey_language_selector);
                            ListView lstLanguages = (ListView) dialog.findViewById(R.id.lstLanguages);
                            lstLanguages.setAdapter(new SurveyLanguageAdapter(ViewQuestionnaires.this, R.layout.item_list_language, languages));
                            lstLanguages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    TextView txtLanguageCode = (TextView) view.findViewById(R.id.txtLanguage);
                                    // The chosen row's tag holds the language code, which is
                                    // stored globally.
                                    Global.strSurveyLanguage = txtLanguageCode.getTag().toString();
                                    actionId = ViewQuestionnaires.nSurveyId;
                                    // The resource id R.integer.STARTSURVEY is the request code
                                    // that GPSServiceCallback checks.
                                    new GPSLocationService(ViewQuestionnaires.this, R.integer.STARTSURVEY);
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        } else {
                            Global.strSurveyLanguage = "0";
                            actionId = ViewQuestionnaires.nSurveyId;
                            new GPSLocationService(ViewQuestionnaires.this, R.integer.STARTSURVEY);
                        }
                    } else {
                        Global.askPermissionsFromUser(ViewQuestionnaires.this);
                    }
                } else {
                    Global.getAlertGPSSettings(ViewQuestionnaires.this).create().show();
                }
            }
        });
    }

    @Override
    public void GPSServiceCallback(int actionId, boolean gSuccess, double gLatitude, double gLongitude) {
        // Only successful STARTSURVEY lookups open the form; a failed fix leaves the user here.
        // The coordinates go into Global before the form starts, and the form's survey id is taken
        // from Global.nSurveyId, which ActivitySurveys sets together with nSurveyId.
        if (actionId == R.integer.STARTSURVEY) {
            if (gSuccess) {
                Global.gLatitude = gLatitude;
                Global.gLongitude = gLongitude;

                ActivitySurveyFormTabbed.nSurveyId = Global.nSurveyId;
                Intent intent = new Intent(this, ActivitySurveyFormTabbed.class);
                startActivity(intent);
            }
        }
    }
}
