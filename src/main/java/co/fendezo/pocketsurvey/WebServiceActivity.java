/*
 * Fills the local tables from a SOAP web service the first time the user reaches the survey list,
 * then opens ActivitySurveys. onCreate checks the stored questions: if any exist it goes straight
 * to the survey list; otherwise it shows a progress dialog and starts LongOperation.
 * LongOperation's doInBackground makes every service call in sequence on a worker thread. Each
 * getter stores its response through a Tbl class and then calls the getters for the child records
 * that were returned. onPostExecute then sets up user tracking and opens the next activity on the
 * UI thread. Most requests read the user's name or organisation from Global.user.
 */
package co.fendezo.pocketsurvey;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import co.fendezo.pocketsurvey.db.FtpAndroidClient;
import co.fendezo.pocketsurvey.db.TblCategories;
import co.fendezo.pocketsurvey.db.TblLocationTypes;
import co.fendezo.pocketsurvey.db.TblLocations;
import co.fendezo.pocketsurvey.db.TblQuestionAttributes;
import co.fendezo.pocketsurvey.db.TblQuestions;
import co.fendezo.pocketsurvey.db.TblSections;
import co.fendezo.pocketsurvey.db.TblSettings;
import co.fendezo.pocketsurvey.db.TblSurveyLanguages;
import co.fendezo.pocketsurvey.db.TblSurveys;
import co.fendezo.pocketsurvey.db.TblTabs;
import co.fendezo.pocketsurvey.db.TblTemplateMessages;
import co.fendezo.pocketsurvey.misc.Global;
import co.fendezo.pocketsurvey.service.Work;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class WebServiceActivity extends Activity
{
  /**
   * Created in onCreate only when a sync runs, and hidden and dismissed by onPostExecute; on the
   * path that skips the sync it stays null.
   */
  public ProgressDialog progress;
  /**
   * Lets downloadSOSImages locate the image directory while it runs inside the inner task on the
   * worker thread.
   */
  final Context context = this;
  public  TblQuestions tblQuestions;

  public WebServiceActivity ()
  {
    // Built in the constructor so that onCreate can query the stored questions before any sync has
    // run.
    this.tblQuestions = new TblQuestions();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    try
    {
      // Stored questions are taken as proof that a sync has already happened, so an empty question
      // table triggers the full download.
      if(this.tblQuestions.hasQuestions())
      {
        Intent intent = new Intent(WebServiceActivity.this, ActivitySurveys.class);
        // Tracking is set up before the survey list starts, here and in onPostExecute alike.
        initUserTracking();
        startActivity(intent);
        // finish removes this activity from the back stack, so Back from the survey list does not
        // return to it.
        finish();
      }
      else
      {
        // The last argument makes the dialog indeterminate; it covers the screen until
        // onPostExecute removes it.
        progress = ProgressDialog.show(WebServiceActivity.this, Global.getResourceText("msg_title_syncing"),
            Global.getResourceText("msg_syncing"), true);
        // doInBackground never reads the string argument.
        new LongOperation().execute("");
      }
    }
    catch(Exception e)
    {
      // Any failure here, including one in the stored-questions check, is only printed, and in
      // that case no activity is started.
      e.printStackTrace();
    }
  }

  public void initUserTracking()
  {
    // commit writes the username synchronously, before the tracking settings and the alarm below
    // are set.
    Global.getSharedPreferences(WebServiceActivity.this).edit().putString("Username", Global.user.strUsername).commit();
    //set user timer frequency
    Global.setUserTrackingFrequency();

    //set if user's location tracking is enabled
    Global.setIsTrackingEnabled();

    //set the over all push message frequency
    Global.setnPushMessageFrequency();

    //start user location tracking
    Work mWork = new Work();
    // The alarm is set last, after the three Global settings above.
    mWork.setAlarm(WebServiceActivity.this);
  }


  /**
   * Its getters are plain synchronous methods that call one another, so a null response skips only
   * the branch below that call, and the rest of the download still runs.
   */
  public class LongOperation extends AsyncTask<String, Void, String>
  {
    @Override
    protected String doInBackground(String... arg0)
    {
      // Order is categories, surveys (each with languages, tabs, sections, questions and
      // locations), then settings, then template messages; each method builds its request from
      // Global.user.
      getCategories();
      getSurveys();
      getSettings();
      getTemplateMessages();
      return "Executed";
    }

    @Override
    protected void onPostExecute(String result)
    {
      // Runs on the UI thread once doInBackground has returned, whatever each individual response
      // was.
      progress.hide();
      Intent intent = new Intent(WebServiceActivity.this, ActivitySurveys.class);
      initUserTracking();
      startActivity(intent);
      progress.dismiss();
      finish();
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onProgressUpdate(Void... values) {
    }


    /**
     * Hands a non-null response to TblCategories to store; no other getter depends on the result.
     */
    public void getCategories()
    {
      ArrayList<PropertyInfo> properties = new ArrayList<>();
      PropertyInfo property = new PropertyInfo();
      property.setName("Email");
      property.setValue(Global.user.strUsername);
      properties.add(property);
      PropertyInfo property2 = new PropertyInfo();
      property2.setName("OrganizationId");
      property2.setValue(Global.user.nOrgId);
      properties.add(property2);
      SoapObject response = Global.callService("GetCategories", properties);
      if (response != null)
      {
        TblCategories mtblCategories = new TblCategories();
        mtblCategories.SoapCategories(response);
      }
    }

    /**
     * For each survey that SoapSurveys returns, fetches its languages, then its tabs, which
     * cascade into sections, questions and attributes, then its location types, which cascade into
     * locations. A null response stores nothing and skips every per-survey call.
     */
    public void getSurveys()
    {
      Log.i("getting surveys", "yes");
      ArrayList<PropertyInfo> properties = new ArrayList<>();
      PropertyInfo property = new PropertyInfo();
      property.setName("Email");
      property.setValue(Global.user.strUsername);
      properties.add(property);
      PropertyInfo property2 = new PropertyInfo();
      property2.setName("OrganizationId");
      property2.setValue(Global.user.nOrgId);
      properties.add(property2);
      SoapObject response = Global.callService("GetSurveys", properties);
      TblSurveys surveys = new TblSurveys();
      if (response != null)
      {
        Log.i("survey response", response.toString());
        ArrayList<TblSurveys> list = surveys.SoapSurveys(response);
        for (TblSurveys t : list)
        {
          Log.i("survey", t.strTitleEn);
          getSurveyLanguages(t.nId);
          getTabs(t.nId);
          getLocationTypes(t.nId);
        }
      }
    }

    /**
     * Stored through TblSurveyLanguages, which ArrayAdapterQuestionnaires queries per survey to
     * decide whether to show a language dialog.
     */
    public void getSurveyLanguages(int surveyId)
    {
      Log.i("getting Languages", "yes");
      ArrayList<PropertyInfo> properties = new ArrayList<>();
      PropertyInfo property = new PropertyInfo();
      property.setName("Email");
      property.setValue(Global.user.strUsername);
      properties.add(property);
      PropertyInfo property2 = new PropertyInfo();
      property2.setName("SurveyId");
      property2.setValue(surveyId);
      properties.add(property2);
      SoapObject response = Global.callService("GetSurveyLanguages", properties);
      if (response != null)
      {
        TblSurveyLanguages surveys = new TblSurveyLanguages();
        surveys.SoapLanguages(response);
      }
    }

    /**
     * Sections are requested by survey and tab and stored with both ids; each returned section
     * then has its questions fetched with the same tab id.
     */
    public void getSections(int TabId, int surveyId)
    {
      Log.i("getting sections", "yes");
      ArrayList<PropertyInfo> properties = new ArrayList<>();
      PropertyInfo property = new PropertyInfo();
      property.setName("Email");
      property.setValue(Global.user.strUsername);
      properties.add(property);
      PropertyInfo property2 = new PropertyInfo();
      property2.setName("SurveyId");
      property2.setValue(surveyId);
      properties.add(property2);
      PropertyInfo property3 = new PropertyInfo();
      property3.setName("TabId");
      property3.setValue(TabId);
      properties.add(property3);
      SoapObject response = Global.callService("GetSections", properties);
      if (response != null)
      {
        TblSections tblSections = new TblSections();
        ArrayList<TblSections> lstSections = tblSections.SoapSections(response, surveyId, TabId);
        for (TblSections s : lstSections)
        {
          getQuestions(s.nId, TabId);
        }
      }
    }

    /**
     * Calls getSections for each stored tab, so one tab's whole subtree is downloaded before the
     * next tab is requested.
     */
    public void getTabs(int SurveyId)
    {
      Log.i("getting tabs", "yes");
      ArrayList<PropertyInfo> properties = new ArrayList<>();
      PropertyInfo property = new PropertyInfo();
      property.setName("Email");
      property.setValue(Global.user.strUsername);
      properties.add(property);
      PropertyInfo property2 = new PropertyInfo();
      property2.setName("SurveyId");
      property2.setValue(SurveyId);
      properties.add(property2);
      SoapObject response = Global.callService("GetTabs", properties);
      if (response != null)
      {
        TblTabs tbtab = new TblTabs();
        ArrayList<TblTabs> tabs = tbtab.SoapTabs(response, SurveyId);
        for (TblTabs t : tabs)
        {
          getSections(t.nId, SurveyId);
        }
      }

    }

    /**
     * The request is keyed by section only, but SoapQuestions receives the tab id to store with
     * the questions. The single id string it returns decides which question's attributes are then
     * fetched, so attributes are requested once per section.
     */
    public void getQuestions(int SectionId, int tabId)
    {
      ArrayList<PropertyInfo> properties = new ArrayList<>();
      PropertyInfo property = new PropertyInfo();
      property.setName("Email");
      property.setValue(Global.user.strUsername);
      properties.add(property);
      PropertyInfo property2 = new PropertyInfo();
      property2.setName("SectionId");
      property2.setValue(SectionId);
      properties.add(property2);
      SoapObject response = Global.callService("GetQuestions", properties);
      if (response != null)
      {
        TblQuestions tblQuestions = new TblQuestions();
        String questionId = tblQuestions.SoapQuestions(response, tabId);
        if (questionId != "")
        {
          getQuestionAttributes(questionId);
        }
      }
    }

    /**
     * This is the only request that sends no email or organisation; it is keyed by the question id
     * string alone.
     */
    public void getQuestionAttributes(String questionId)
    {
      ArrayList<PropertyInfo> properties = new ArrayList<>();
      PropertyInfo property = new PropertyInfo();
      property.setName("QuestionId");
      property.setValue(questionId);
      properties.add(property);
      SoapObject response = Global.callService("GetQuestionAttributes", properties);
      if (response != null)
      {
        TblQuestionAttributes tblQuestionAttributes = new TblQuestionAttributes();
        tblQuestionAttributes.SoapQuestionAttributes(response);
      }
    }

    /**
     * Locations for the survey are requested only when the location-type response is non-null.
     */
    public void getLocationTypes(int surveyId)
    {
      ArrayList<PropertyInfo> properties = new ArrayList<>();
      PropertyInfo property = new PropertyInfo();
      property.setName("Email");
      property.setValue(Global.user.strUsername);
      properties.add(property);
      PropertyInfo property2 = new PropertyInfo();
      property2.setName("SurveyId");
      property2.setValue(surveyId);
      properties.add(property2);
      SoapObject response = Global.callService("GetLocationTypes", properties);
      if (response != null)
      {
        TblLocationTypes tblLocationTypes = new TblLocationTypes();
        tblLocationTypes.SoapLocationTypes(response);
        getLocations(surveyId);
      }
    }

    /**
     * The survey id comes from getLocationTypes and is stored with each location.
     */
    public void getLocations(int surveyId)
    {
      ArrayList<PropertyInfo> properties = new ArrayList<>();
      PropertyInfo property = new PropertyInfo();
      property.setName("Email");
      property.setValue(Global.user.strUsername);
      properties.add(property);
      PropertyInfo property2 = new PropertyInfo();
      property2.setName("SurveyId");
      property2.setValue(surveyId);
      properties.add(property2);
      SoapObject response = Global.callService("GetLocations", properties);
      if (response != null)
      {
        TblLocations tblLocations = new TblLocations();
        tblLocations.SoapLocations(response, surveyId);
      }
    }

    /**
     * The list that soapTemplateMessages returns goes straight to downloadSOSImages, so the images
     * are fetched in the same background run, after settings.
     */
    public void getTemplateMessages()
    {
      ArrayList<PropertyInfo> properties = new ArrayList<>();
      PropertyInfo property = new PropertyInfo();
      property.setName("organizationId");
      property.setValue(Global.user.nOrgId);
      properties.add(property);
      SoapObject response = Global.callService("GetTemplateMessages", properties);
      if (response != null)
      {
        TblTemplateMessages templates = new TblTemplateMessages();
        ArrayList<TblTemplateMessages> lstTemplates = templates.soapTemplateMessages(response);
        downloadSOSImages(lstTemplates);
      }
    }

    /**
     * Downloads each message's image over FTP on port 21 into the SOS image directory, the
     * directory MessagesAdapter decodes from, under the message's file name. Files that already
     * exist are skipped, so a later run fetches only the missing ones. The first failed download
     * ends the loop, which leaves the later messages without images. Any exception is printed
     * rather than thrown, so the sync still finishes.
     */
    public void downloadSOSImages(ArrayList<TblTemplateMessages> lstMsgs)
    {
      try
      {
        FtpAndroidClient client = new FtpAndroidClient();
        File dir = Global.getSOSImagesDirectory(context);
        File downloadFile = null;
        // creating ftp connection
        if(client.ftpConnect(Global.ftpPath, Global.ftpUsername, Global.ftpPassword, 21))
        {
          // ftp connected and login successfully
          for(TblTemplateMessages t : lstMsgs)
          {
            Log.i("downloading", t.strFileName);
            // A name that resolves outside dir is skipped before any file path is built from it.
            if(!isInsideDirectory(dir, t.strFileName))
            {
              Log.i("ftp", "invalid file name");
              continue;
            }
            // checking is file already exist
            if(Global.fileExists(dir.getPath() + "/" + t.strFileName))
            {
              // no operation
            }
            else
            {
              downloadFile = new File(dir, t.strFileName);

              // download the content from server
              boolean status = client.ftpDownload(t.strFTPPath, downloadFile.getAbsolutePath());
              if(status == true)
              {

              }
              else
              {
                Log.i("ftp", "content download problem");
                break;
              }
            }
          }
        }
        else
        {
          Log.i("ftp", "unable to connect");
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    /**
     * Resolves both paths with getCanonicalPath, which removes "." and ".." segments, and accepts
     * the name only when the result lies strictly below dir. With dir /data/sos, "a.png" becomes
     * /data/sos/a.png and passes, "../a.png" becomes /data/a.png and fails, and "." becomes
     * /data/sos itself, which fails because base plus a separator is required.
     */
    private boolean isInsideDirectory(File dir, String fileName)
    {
      if (fileName == null)
      {
        // Checked first because new File(dir, null) throws NullPointerException.
        return false;
      }
      try
      {
        String base = dir.getCanonicalPath();
        String target = new File(dir, fileName).getCanonicalPath();
        return target.startsWith(base + File.separator);
      }
      catch (IOException e)
      {
        // A path that cannot be resolved counts as outside, so that message is skipped.
        return false;
      }
    }

    /**
     * Uses the callService overload that sends no parameters.
     */
    public void getSettings()
    {
      SoapObject response = Global.callService("GetSetting");
      if (response != null)
      {
        TblSettings tblSettings = new TblSettings();
        tblSettings.soapSettings(response);
      }
    }

  }
}
