/*
 * Shows one row per stored answer set, labelled with its questionnaire code, with an edit icon
 * that reopens the survey and a sync icon that sends just that questionnaire. Both click handlers
 * first store the row's survey id and code in Global, then hand off to GPSLocationService or
 * SyncServices, which receive only a context plus an id or a survey list. Editing requires GPS to
 * be on and permissions to be granted. It then asks for a language only when the survey has more
 * than one.
 */
package co.fendezo.pocketsurvey.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.fendezo.pocketsurvey.R;
import co.fendezo.pocketsurvey.async.SyncServices;
import co.fendezo.pocketsurvey.db.TblAnswers;
import co.fendezo.pocketsurvey.db.TblSurveyLanguages;
import co.fendezo.pocketsurvey.db.TblSurveys;
import co.fendezo.pocketsurvey.db.TblTabs;
import co.fendezo.pocketsurvey.misc.GPSLocationService;
import co.fendezo.pocketsurvey.misc.Global;

import java.util.ArrayList;

public class ArrayAdapterQuestionnaires extends ArrayAdapter<TblAnswers>
{
  /**
   * Static, so every adapter instance shares this one TblTabs for tab lookups.
   */
  public static TblTabs tblTabs = new TblTabs();
  int layoutResourceId;
  Context mContext;
  ArrayList<TblAnswers> data = null;
  TblAnswers tblAnswer = new TblAnswers();
  TblAnswers tblAnswers = new TblAnswers();
  public TblSurveys tblSurveys = new TblSurveys();
  /**
   * Filled when the adapter is built, from whatever Global.nSurveyId held at that moment; the edit
   * handler reloads it for the clicked row's survey.
   */
  public ArrayList<TblTabs> lstTabs = tblTabs.getTabsbySurveyId(Global.nSurveyId);
  Dialog dialog;
  TblSurveyLanguages language = new TblSurveyLanguages();
  int actionId = 0;

  public ArrayAdapterQuestionnaires(Context mContext, int layoutResourceId, ArrayList<TblAnswers> data)
  {
    super(mContext, layoutResourceId, data);
    this.layoutResourceId =  layoutResourceId;
    this.mContext =   mContext;
    this.data =   data;
  }
  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    View row = convertView;

    // A row is inflated only when there is no view to reuse; the listeners below are set again on
    // every call, so a reused row acts on its new position.
    if(row == null)
    {
      // The cast requires the adapter to be built with an Activity context.
      LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
      row = inflater.inflate(layoutResourceId, parent, false);

    }
    final TblAnswers objectItem = data.get(position);

    TextView Topic = (TextView)row.findViewById(R.id.lblTopic);

    Topic.setText(objectItem.strQuestionCode);
    ImageView imgEdit = (ImageView) row.findViewById(R.id.imgEditQuestionnaire);
    imgEdit.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
          // The row's own survey, as sync does. A null code leaves the previous Global value as
          // it was, so an older questionnaire number can carry over.
          Global.nSurveyId = objectItem.nSurveyId;
          if (objectItem.strQuestionCode != null)
          {
            Global.strQuestionnaireNoForAddEdit = objectItem.strQuestionCode;
          }
          LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
          // Only the GPS provider is checked; when it is off, the user gets the GPS settings alert
          // instead.
          boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

          if(isGPSEnabled)
          {
            if(Global.permissionsGranted(mContext))
            {
              lstTabs = tblTabs.getTabsbySurveyId(Global.nSurveyId);
              ArrayList<TblSurveyLanguages> languages = language.getLanguages(Global.nSurveyId);
              // With zero or one language no dialog appears, and language index "0" is used
              // directly.
              if (languages.size() > 1)
              {
                dialog = new Dialog(mContext);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setTitle(Global.getResourceText("lbl_select_language"));
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.dialog_survey_language_selector);
                ListView lstLanguages = (ListView) dialog
                        .findViewById(R.id.lstLanguages);
                SurveyLanguageAdapter adapter = new SurveyLanguageAdapter(
                        mContext, R.layout.item_list_language, languages);
                lstLanguages.setAdapter(adapter);
                lstLanguages
                        .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                          @Override
                          public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
                          {
                            TextView txtLang = (TextView) arg1.findViewById(R.id.txtLanguage);
                            // The language is the row's list position, which
                            // SurveyLanguageAdapter sets as the row view's tag.
                            Global.strSurveyLanguage = txtLang.getTag().toString();
                            actionId = Global.nSurveyId;

                            new GPSLocationService(mContext, R.integer.STARTSURVEY);
                            dialog.dismiss();

                          }
                        });
                dialog.show();
              }
              else
              {
                Global.strSurveyLanguage = "0";
                actionId = Global.nSurveyId;
                new GPSLocationService(mContext, R.integer.STARTSURVEY);
              }
            }else
            {
              // This tap then ends without starting the survey.
              Global.askPermissionsFromUser(mContext);
            }

          }else
          {
            Global.getAlertGPSSettings(mContext).create().show();
          }
        }
    });
    ImageView imgSync = (ImageView) row.findViewById(R.id.imgSyncQuestionnaires);
    imgSync.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v)
      {
        // Like edit, sync uses the row's own survey id and overwrites the global one.
        Global.nSurveyId = objectItem.nSurveyId;
        if (objectItem.strQuestionCode != null)
        {
          Global.strQuestionnaireNoForAddEdit = objectItem.strQuestionCode;
        }
        // The flag and the Global ids are set even when the lookup below returns null, and in that
        // case no sync is started.
        Global.syncDataSingleQ = true;
        TblSurveys tblSurvey = tblSurveys.getSurveysById(objectItem.nSurveyId);
        ArrayList<TblSurveys> lst = new ArrayList<>();
        if (tblSurvey != null)
        {
          lst.add(tblSurvey);
          // The changed-template id list is reset to empty before each version check.
          Global.lstChangeTemplateSurveyIds = new ArrayList<>();
          // Only the row's own survey is sent to the template version check.
          new SyncServices().executeCheckTemplateVersion(mContext, lst);
        }
      }
    });


    return  row;
  }
}
