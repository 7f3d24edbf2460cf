/*
 * Runs the app's SOAP web-service calls off the UI thread through AsyncTask inner classes, each
 * started by a public execute method that first stores the caller's Context (and, for some, a
 * BaseActivity cast and a request code) in shared fields that the task later reads. Results go
 * back through BaseActivity callbacks, Toasts or dialogs, or are written into local tables by the
 * Tbl* parsers. The shared progress field holds whichever dialog was shown last. Template refresh
 * is a chain: asyncTemplateVersion compares server template versions, TemplateUpdate clears the
 * local survey structure, and UpdateTemplate refetches surveys, tabs, sections, questions,
 * attributes, location types and locations before opening ActivitySurveys.
 */
package co.fendezo.pocketsurvey.async;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import co.fendezo.pocketsurvey.ActivitySurveys;
import co.fendezo.pocketsurvey.BaseActivity;
import co.fendezo.pocketsurvey.db.FtpAndroidClient;
import co.fendezo.pocketsurvey.db.TblAnswers;
import co.fendezo.pocketsurvey.db.TblAppLanguages;
import co.fendezo.pocketsurvey.db.TblAppResources;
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
import co.fendezo.pocketsurvey.db.TblUsers;
import co.fendezo.pocketsurvey.misc.Global;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SyncServices {
    /**
     * Set by the dialog-showing tasks in onPreExecute, or by TemplateUpdate just before it starts
     * UpdateTemplate, then hidden and dismissed in onPostExecute, so it only ever refers to the
     * most recently shown dialog.
     */
    public ProgressDialog progress;
    /**
     * Set by the execute methods whose tasks report back through BaseActivity callbacks; the cast
     * throws ClassCastException if the given Context is not a BaseActivity.
     */
    BaseActivity activity;
    /**
     * Passed back unchanged to activity.asyncCallback so the caller can tell which sync has
     * finished.
     */
    int request;
    Context context;
    /**
     * Table helpers shared by the tasks: TemplateUpdate uses the structure tables to clear local
     * data, and asyncTemplateVersion uses tblAnswers to find answers to upload.
     */
    TblSections tblSections = new TblSections();
    TblAnswers tblAnswers = new TblAnswers();
    TblSurveys tblSurveys = new TblSurveys();
    TblTabs tblTabs = new TblTabs();
    TblQuestions tblQuestions = new TblQuestions();
    TblLocations tblLocations = new TblLocations();
    TblLocationTypes tblLocationTypes = new TblLocationTypes();
    /**
     * Surveys whose template versions asyncTemplateVersion checks; assigned by
     * executeCheckTemplateVersion.
     */
    ArrayList<TblSurveys> lstArraySurveys;
    /**
     * Instance ID token received after a successful login and forwarded to executeGCMUpdate.
     */
    String token;
    /**
     * A separate instance used to send the token, so its execute method writes its own context
     * field and not this instance's.
     */
    SyncServices syncServices;

    /**
     * Resolves both paths canonically, so "." and ".." segments are removed, and checks that the
     * file path starts with the directory path plus a trailing separator. The separator is
     * appended so that a sibling such as "/data/imgs2/a.png" does not match the base "/data/imgs".
     * The directory itself also fails, because its path lacks the trailing separator. IOException
     * from canonicalisation propagates to the caller's outer try.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String base = directory.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * The context, request and activity fields must be set before execute, because onPreExecute
     * and onPostExecute read them on the UI thread.
     */
    public void executeInitialResources(Context context, int request) {
        this.context = context;
        this.request = request;
        activity = (BaseActivity) this.context;
        new asyncInitialService().execute();
    }

    /**
     * Same setup as executeInitialResources, but the task fetches only the languages and their
     * flag images.
     */
    public void executeLanguagesService(Context context, int request) {
        this.context = context;
        this.request = request;
        activity = (BaseActivity) this.context;
        new asyncGetLanguagesService().execute();
    }

    /**
     * Does not set activity, because asyncupdateGCMId reports nothing back; it reads Global.user,
     * which must already be set.
     */
    public void executeGCMUpdate(Context context, String token) {
        this.context = context;
        new asyncupdateGCMId().execute(token);
    }

    /**
     * Coordinates and template id travel as task parameters; asyncSOSMessage reads them back by
     * position, coordinates first.
     */
    public void executeSOSMessage(Context context, String coordinates, int templateId) {
        this.context = context;
        new asyncSOSMessage().execute(coordinates, templateId);
    }

    /**
     * The order matters: asyncLoginService reads the username from index 0 and the password from
     * index 1.
     */
    public void executeLoginService(Context context, String username, String password) {
        ArrayList<Object> loginArr = new ArrayList<>();
        loginArr.add(username);
        loginArr.add(password);
        loginArr.add(context);
        activity = (BaseActivity) context;
        this.context = context;
        new asyncLoginService().execute(loginArr);
    }

    /**
     * Wraps the location in a one-element list; asyncUserTracking reads index 0.
     */
    public void executeUserTracking(Context context, String location) {
        ArrayList<Object> loginArr = new ArrayList<>();
        loginArr.add(location);
        this.context = context;
        new asyncUserTracking().execute(loginArr);
    }

    /**
     * The given email is sent to the service under the property name "username".
     */
    public void executeForgotPasswordService(Context context, String email) {
        this.context = context;
        new asyncForgotPassword().execute(email);
    }

    /**
     * The field ends up referring to the caller's list itself, not a copy, so the task iterates
     * whatever that list holds when it runs.
     */
    public void executeCheckTemplateVersion(Context context, ArrayList<TblSurveys> lstArraySurveys) {
        this.context = context;
        this.lstArraySurveys = new ArrayList<>();
        this.lstArraySurveys = lstArraySurveys;
        new asyncTemplateVersion().execute();
    }

    /**
     * Fetches app resources and then app languages into local tables, and reports success or
     * failure to the activity through asyncCallback with the stored request code.
     */
    private class asyncInitialService extends AsyncTask<ArrayList<Object>, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            // The final true makes the dialog indeterminate, with no progress value.
            progress = ProgressDialog
                    .show(context, "Syncing", "Please wait...", true);
        }

        @Override
        protected Boolean doInBackground(ArrayList<Object>... data) {
            // callService catches its own exceptions and returns null, and null responses are
            // skipped, so a failed call does not reach this catch; flag becomes false only when a
            // parser throws.
            boolean flag;
            try {
                getAppResources();
                getAppLanguages();
                flag = true;
            } catch (Exception e) {
                flag = false;
            }
            return flag;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs before the callback so the dialog is gone before the activity reacts to the
            // result.
            progress.hide();
            progress.dismiss();

            if (result) {
                // Both the request code and the result go back to the activity that started the
                // sync.
                activity.asyncCallback(request, result, null);
            } else {
                activity.asyncCallback(request, result, null);
            }
        }

        /**
         * The parsed language list is discarded here; unlike asyncGetLanguagesService, no flag
         * images are downloaded.
         */
        public void getAppLanguages() {
            //Get Languages
            SoapObject response = callService("GetAppLanguages");
            if (response != null) {
                TblAppLanguages tblAppLanguages = new TblAppLanguages();
                tblAppLanguages.SoapLanguages(response);
            }
        }

        /**
         * Called first in doInBackground, so resources are stored before languages.
         */
        public void getAppResources() {
            //Get app resources
            SoapObject response = callService("GetAppResources");
            if (response != null) {
                TblAppResources tblAppResources = new TblAppResources();
                tblAppResources.SoapAppResources(response);
            }
        }

        /**
         * Sends a SOAP 1.1 request with no parameters whose action is the namespace followed by
         * the task name; dotNet is set so ksoap2 serialises for a .NET-style service. Returns
         * bodyIn cast to SoapObject, or null if the call, the cast or the logging throws, in which
         * case the stack trace is printed.
         */
        public SoapObject callService(String task) {
            String SOAP_ACTION = Global.getStrWebServiceNameSpace() + task;
            SoapObject response = null;
            try {
                SoapObject preLoginRequest = new SoapObject(Global.getStrWebServiceNameSpace(), task);
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(preLoginRequest);

                HttpTransportSE androidHttpTransport = new HttpTransportSE(Global.getStrWebServiceURL());
                // Keeps ksoap2's request and response dumps on the transport object.
                androidHttpTransport.debug = true;

                androidHttpTransport.call(SOAP_ACTION, envelope);
                // bodyIn is the whole response element, unlike getResponse used by other tasks,
                // which returns only its first property.
                response = (SoapObject) envelope.bodyIn;
                Log.i("response", response.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Fetches the app languages, stores them through TblAppLanguages, then downloads a flag image
     * for each one over FTP; the result goes back through asyncCallback as in asyncInitialService.
     */
    private class asyncGetLanguagesService extends AsyncTask<ArrayList<Object>, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            progress = ProgressDialog
                    .show(context, "Syncing", "Please wait...", true);
        }

        @Override
        protected Boolean doInBackground(ArrayList<Object>... data) {
            boolean flag;
            try {
                getAppLanguages();
                flag = true;
            } catch (Exception e) {
                flag = false;
            }
            return flag;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progress.hide();
            progress.dismiss();

            if (result) {
                activity.asyncCallback(request, result, null);
            } else {
                activity.asyncCallback(request, result, null);
            }
        }

        /**
         * Connects once on port 21, then saves each language's picture as <strTitle>.png in the
         * languages image directory. Titles whose path resolves outside that directory are
         * skipped, files that already exist are kept, and the first failed download returns at
         * once, abandoning the remaining languages. Any exception, such as a null list or a failed
         * canonicalisation, is printed and ends the loop.
         */
        public void downloadLanguageImages(ArrayList<TblAppLanguages> result){
            try {
                FtpAndroidClient client = new FtpAndroidClient();
                File SOSImagesDirectory = Global.getLanguagesImagesDirectory();

                if (client.ftpConnect(Global.ftpPath, Global.ftpUsername, Global.ftpPassword, 21)) {
                    for (TblAppLanguages flag : result){
                        Log.i("downloading",flag.strTitle);
                        // For example, a title of "../x" resolves to a file above the image
                        // directory and is skipped.
                        if (!isInsideDirectory(SOSImagesDirectory, new File(SOSImagesDirectory, flag.strTitle + ".png"))) {
                            Log.i("ftp", "invalid file name");
                            continue;
                        }
                        // An existing file is never replaced, so a changed picture under an
                        // unchanged title keeps the old image.
                        if (!Global.fileExists(new File(SOSImagesDirectory, flag.strTitle).getAbsolutePath() + ".png")) {

                            // Drops the first two characters of Picture to form the FTP path; for
                            // example, "ab/flags/en.png" becomes "/flags/en.png". A value shorter
                            // than two characters throws, which the outer catch turns into the end
                            // of the loop.
                            String FTPLocation = flag.Picture.substring(2);

                            if (!client.ftpDownload(FTPLocation, new File(SOSImagesDirectory, flag.strTitle).getAbsolutePath() + ".png")) {
                                Log.i("ftp", "content download problem");
                                return;
                            }
                        }
                    }
                } else {
                    Log.i("ftp", "unable to connect");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * The list returned by the parser feeds the image download; a null response skips both the
         * store and the download.
         */
        public void getAppLanguages() {
            //Get Languages
            SoapObject response = callService("GetAppLanguages");
            if (response != null) {
                TblAppLanguages tblAppLanguages = new TblAppLanguages();
                downloadLanguageImages(tblAppLanguages.SoapLanguages(response));
            }
        }

        public SoapObject callService(String task) {
            String SOAP_ACTION = Global.getStrWebServiceNameSpace() + task;
            SoapObject response = null;
            try {
                SoapObject preLoginRequest = new SoapObject(Global.getStrWebServiceNameSpace(), task);
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(preLoginRequest);

                // 30 * 1000 = 30000 ms; only this callService passes an explicit timeout, the
                // other transports use ksoap2's default.
                int timeOutSeconds = 30 * 1000; // 30 seconds, in milliseconds
                HttpTransportSE androidHttpTransport = new HttpTransportSE(Global.getStrWebServiceURL(), timeOutSeconds);
                androidHttpTransport.debug = true;

                androidHttpTransport.call(SOAP_ACTION, envelope);
                response = (SoapObject) envelope.bodyIn;
                Log.i("response", response.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Authenticates against the server, stores the user locally and in Global.user, notifies the
     * activity, and then fetches a Firebase instance ID token to register with the server.
     */
    private class asyncLoginService extends AsyncTask<ArrayList<Object>, Void, String> {

        public String username;
        public String password;
        /**
         * Holds the server's reply; "0" means login failed, and any other value is read as an
         * integer id in onPostExecute.
         */
        String results;

        @Override
        protected void onPreExecute() {
            progress = ProgressDialog
                    .show(context, "Authenticating", "Please wait...", true);
        }

        @Override
        protected String doInBackground(ArrayList<Object>... data) {
            // Expects the list built by executeLoginService.
            ArrayList<Object> lstAccount = data[0];
            username = String.valueOf(lstAccount.get(0));
            password = String.valueOf(lstAccount.get(1));

            try {
                // callLoginService returns "" on any failure, which is normalised to "0" below so
                // onPostExecute needs only one failure check.
                results = callLoginService(username, password);
                Log.i("Login results", results);
                if (results.equals("")) {
                    results = "0";
                }
            } catch (Exception e) {
                Log.i("Error", e.toString());
            }
            // The return value is ignored; onPostExecute reads the results field instead.
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            progress.hide();
            progress.dismiss();

            // A reply that is neither "0" nor numeric makes Integer.parseInt throw
            // NumberFormatException on the UI thread.
            if (results.equals("0")) {
                activity.AsyncFailure(null);
            } else {
                TblUsers obj = new TblUsers();
                // Saves a user row with the id taken from the reply; for example, "42" stores id
                // 42, and the row is then read back by name and password into Global.user.
                obj.add(new TblUsers(username, password, Integer.parseInt(results)));

                Global.user = obj.getLoginbyName(username, password);
                activity.AsyncSuccess(null);
                // The token request completes asynchronously, after AsyncSuccess has already run.
                FirebaseInstanceId.getInstance().getInstanceId()
                        .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                            @Override
                            public void onComplete(Task<InstanceIdResult> task) {
                                if (!task.isSuccessful()) {
                                    Log.w("DynamicSurvey", "getInstanceId failed", task.getException());
                                    return;
                                }

                                // Get new Instance ID token
                                token = task.getResult().getToken();


                                // getLoginbyName can leave Global.user null; in that case the
                                // token is not sent, since asyncupdateGCMId reads
                                // Global.user.strUsername.
                                if (Global.user != null) {
                                    syncServices = new SyncServices();
                                    syncServices.executeGCMUpdate(context, token);
                                }
                            }
                        });
            }

        }

        /**
         * Sends Email, Password and the device's ANDROID_ID as DeviceAddress. getResponse returns
         * the first property of the response, expected to be a SoapPrimitive; its text is
         * returned, or "" if the call, the cast or toString fails.
         */
        public String callLoginService(String username, String password) {
            String results = "";
            String device_id = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID);

            final String SOAP_ACTION = Global.getStrWebServiceNameSpace() + "Authenticate";
            try {
                SoapObject preLoginRequest = new SoapObject(Global.getStrWebServiceNameSpace(), "Authenticate");
                preLoginRequest.addProperty("Email", username);
                preLoginRequest.addProperty("Password", password);
                preLoginRequest.addProperty("DeviceAddress", device_id);
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(preLoginRequest);

                HttpTransportSE androidHttpTransport = new HttpTransportSE(Global.getStrWebServiceURL());
                androidHttpTransport.debug = true;

                androidHttpTransport.call(SOAP_ACTION, envelope);
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                String temp = response.toString();
                results = temp;

            } catch (Exception e) {
                e.printStackTrace();
            }
            return results;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Sends the user's email and the messaging token to UpdateGCMRegisteration through
     * Global.callService; the reply is not read, and any exception, including from a null
     * Global.user, is printed.
     */
    private class asyncupdateGCMId extends AsyncTask<Object, String, String> {

        boolean success = false;

        @Override
        protected String doInBackground(Object... params) {
            String message = "Success";
            try {
                String token = params[0].toString();

                // Properties go out in list order, Email and then GCMId.
                ArrayList<PropertyInfo> list = new ArrayList<PropertyInfo>();

                PropertyInfo email = new PropertyInfo();
                email.setName("Email");
                email.setValue(String.valueOf(Global.user.strUsername));
                list.add(email);

                PropertyInfo GCMId = new PropertyInfo();
                GCMId.setName("GCMId");
                GCMId.setValue(token);
                list.add(GCMId);


                Global.callService("UpdateGCMRegisteration",
                        list);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return message;
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

    /**
     * Asks the service to send a forgotten password for the given email; the reply text is kept in
     * results.
     */
    private class asyncForgotPassword extends AsyncTask<String, Void, String> {

        String results;

        @Override
        protected String doInBackground(String... data) {
            // data[0] is the email passed to executeForgotPasswordService.
            results = callService(data[0].toString());
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            if (results.equals("true")) {

            }
        }

        /**
         * Returns the reply's text, or "" if the call, the cast to SoapPrimitive or toString
         * fails.
         */
        public String callService(String username) {
            String results = "";

            final String SOAP_ACTION = Global.getStrWebServiceNameSpace() + "SendForgottenPassword";
            try {
                SoapObject preLoginRequest = new SoapObject(Global.getStrWebServiceNameSpace(), "SendForgottenPassword");
                preLoginRequest.addProperty("username", username);
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(preLoginRequest);

                HttpTransportSE androidHttpTransport = new HttpTransportSE(Global.getStrWebServiceURL());
                androidHttpTransport.debug = true;

                androidHttpTransport.call(SOAP_ACTION, envelope);
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                String temp = response.toString();
                results = temp;

            } catch (Exception e) {
                e.printStackTrace();
            }
            return results;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Posts a coordinate for the current user to SubmitUserCoordinate; nothing is reported back
     * and any exception is swallowed.
     */
    private class asyncUserTracking extends AsyncTask<ArrayList<Object>, Void, String> {

        @Override
        protected String doInBackground(ArrayList<Object>... data) {
            try {
                callUserTrackingService("SubmitUserCoordinate", String.valueOf(data[0].get(0)));
            } catch (Exception e) {

            }
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
        }

        /**
         * Sends Email, Coordinate and MobileDateTime; the response is never read and the method
         * always returns null.
         */
        public SoapObject callUserTrackingService(String task, String coordinate) {
            SoapObject preLoginRequest;
            final String SOAP_ACTION = Global.getStrWebServiceNameSpace() + task;
            try {
                preLoginRequest = new SoapObject(Global.getStrWebServiceNameSpace(), task);
                // The email comes from the username stored in shared preferences, not from
                // Global.user.
                preLoginRequest.addProperty("Email", Global.getSharedPreferencesUsername(context));
                preLoginRequest.addProperty("Coordinate", coordinate);
                preLoginRequest.addProperty("MobileDateTime", Global.getDateTime());
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(preLoginRequest);

                HttpTransportSE androidHttpTransport = new HttpTransportSE(Global.getStrWebServiceURL());
                androidHttpTransport.debug = true;

                androidHttpTransport.call(SOAP_ACTION, envelope);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPreExecute() {

        }
    }

    /**
     * Asks the server for each local survey's current template version and records surveys whose
     * version differs. If none differ, it uploads saved answers through syncDataUp; otherwise it
     * asks the user to update the template, which starts TemplateUpdate.
     */
    private class asyncTemplateVersion extends AsyncTask<String, Void, String> {

        /**
         * Starts as "true" and becomes "false" on the first mismatch; later matches never reset
         * it.
         */
        String res = "true";
        SoapObject results;

        @Override
        protected String doInBackground(String... data) {

            // An empty survey list skips every check and returns "true".
            if (lstArraySurveys.size() > 0) {
                for (TblSurveys survey : lstArraySurveys) {
                    results = callService(survey.nId);
                    // A failed call returns null and is treated like a match, so an unreachable
                    // server does not block the upload.
                    if (results != null) {
                        // For example, a local version of 3 against a server "TemplateVersion" of
                        // "4" adds the survey's id. The global list is appended to without being
                        // cleared, so ids from earlier runs remain and repeated runs add
                        // duplicates.
                        if (survey.nTemplateVersion != Integer.parseInt(results.getProperty("TemplateVersion").toString())) {
                            Global.lstChangeTemplateSurveyIds.add(survey.nId);
                            res = "false";
                        }
                    }
                }
            }
            return res;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.equals("true")) {
                // Global.syncDataSingleQ chooses between uploading one questionnaire and uploading
                // all stored answers.
                if (Global.syncDataSingleQ) {
                    ArrayList<TblAnswers> lst = new ArrayList<TblAnswers>();
                    // Reads answers for the current survey id and questionnaire number held in
                    // Global.
                    lst = tblAnswers.getAllAnswersySurveyId(Global.nSurveyId, Global.strQuestionnaireNoForAddEdit);

                    // With no stored answers nothing is uploaded and only a toast is shown.
                    if (lst.size() > 0) {
                        syncDataUp datatask = new syncDataUp();
                        datatask.executeTask(context);

                    } else {
                        Toast.makeText(context, Global.getResourceText("msg_no_data_sync"), Toast.LENGTH_LONG).show();
                    }
                } else {
                    ArrayList<TblAnswers> lst = new ArrayList<TblAnswers>();
                    lst = tblAnswers.getAllAnswers(Global.lstChangeTemplateSurveyIds);

                    if (lst.size() > 0) {
                        Global.syncDataSingleQ = false;
                        syncDataUp datatask = new syncDataUp();
                        datatask.executeTask(context);

                    } else {
                        Toast.makeText(context, Global.getResourceText("msg_no_data_sync"), Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                // The dialog offers only Update, which runs TemplateUpdate to clear the local
                // structure and then fetch it again.
                new AlertDialog.Builder(context)
                        .setTitle(Global.getResourceText("lbl_title_message_confirmation"))
                        .setMessage("Template has been changed.Please update your template and edit questionnaire again before syncing data.")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                TemplateUpdate templateUpdate = new TemplateUpdate();
                                templateUpdate.execute();
                            }
                        }).show();
            }
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        /**
         * Sends nSurveyId to CheckTemplateVersion and returns getResponse, the first property of
         * the response, as a SoapObject holding TemplateVersion. The inner catch covers the call
         * and the cast, the outer one the request setup; both leave null.
         */
        public SoapObject callService(int nSurveyId) {
            SoapObject response = null;

            final String SOAP_ACTION = Global.getStrWebServiceNameSpace() + "CheckTemplateVersion";
            try {
                SoapObject preLoginRequest = new SoapObject(Global.getStrWebServiceNameSpace(), "CheckTemplateVersion");
                preLoginRequest.addProperty("nSurveyId", nSurveyId);
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(preLoginRequest);

                HttpTransportSE androidHttpTransport = new HttpTransportSE(Global.getStrWebServiceURL());
                androidHttpTransport.debug = true;

                try {
                    androidHttpTransport.call(SOAP_ACTION, envelope);
                    response = (SoapObject) envelope.getResponse();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }
    }

    /**
     * Rebuilds the local survey structure for Global.user. getSurveys drives nested calls on this
     * background thread: for each survey, tabs, then sections per tab, then questions per section
     * and their attributes, and finally location types and locations. onPostExecute needs the
     * progress dialog that TemplateUpdate shows before starting this task.
     */
    public class UpdateTemplate extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... data) {
            getSurveys();
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // The dialog is hidden before ActivitySurveys starts and dismissed after.
            progress.hide();

            Intent intent = new Intent(context, ActivitySurveys.class);
            context.startActivity(intent);

            progress.dismiss();
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        /**
         * Sends Email and OrganizationId from Global.user to GetCategories and stores the parsed
         * categories.
         */
        public void getCategories() {
            ArrayList<PropertyInfo> list = new ArrayList<>();

            PropertyInfo email = new PropertyInfo();
            email.setName("Email");
            email.setValue(Global.user.strUsername);
            list.add(email);

            PropertyInfo orgid = new PropertyInfo();
            orgid.setName("OrganizationId");
            orgid.setValue(Global.user.nOrgId);
            list.add(orgid);

            SoapObject response = Global.callService("GetCategories", list);
            if (response != null) {
                TblCategories tblCategory = new TblCategories();
                tblCategory.SoapCategories(response);
            }
        }


        /**
         * Calls are made one after another; for example, 2 surveys with 3 tabs each and 2 sections
         * per tab make 1 GetSurveys, 2 GetTabs, 6 GetSections, 12 GetQuestions, up to 12
         * GetQuestionAttributes, 2 GetLocationTypes and up to 2 GetLocations calls, 37 in all.
         */
        public void getSurveys() {
            Log.i("getting surveys", "yes");
            ArrayList<PropertyInfo> list = new ArrayList<>();

            PropertyInfo email = new PropertyInfo();
            email.setName("Email");
            email.setValue(Global.user.strUsername);
            list.add(email);

            PropertyInfo orgid = new PropertyInfo();
            orgid.setName("OrganizationId");
            orgid.setValue(Global.user.nOrgId);
            list.add(orgid);

            SoapObject response = Global.callService("GetSurveys", list);
            if (response != null) {
                Log.i("survey response", response.toString());
                TblSurveys tblSurvey = new TblSurveys();
                ArrayList<TblSurveys> lstSurveys = new ArrayList<TblSurveys>();
                lstSurveys = tblSurvey.SoapSurveys(response);
                for (TblSurveys survey : lstSurveys) {
                    Log.i("survey", survey.strTitleEn);
                    getTabs(survey.nId);
                    getLocationTypes(survey.nId);
                }
            }
        }

        /**
         * Sends Email and SurveyId to GetSurveyLanguages and stores the parsed languages.
         */
        public void getSurveyLanguages(int nSurveyId) {
            Log.i("getting Languages", "yes");
            ArrayList<PropertyInfo> list = new ArrayList<>();

            PropertyInfo email = new PropertyInfo();
            email.setName("Email");
            email.setValue(Global.user.strUsername);
            list.add(email);

            PropertyInfo surveyid = new PropertyInfo();
            surveyid.setName("SurveyId");
            surveyid.setValue(nSurveyId);
            list.add(surveyid);

            SoapObject response = Global.callService("GetSurveyLanguages", list);
            if (response != null) {
                TblSurveyLanguages tblSurveyLanguages = new TblSurveyLanguages();
                tblSurveyLanguages.SoapLanguages(response);
            }
        }

        public void getTabs(int nSurveyId) {
            Log.i("getting tabs", "yes");
            ArrayList<PropertyInfo> list = new ArrayList<>();


            PropertyInfo email = new PropertyInfo();
            email.setName("Email");
            email.setValue(Global.user.strUsername);
            list.add(email);

            PropertyInfo surveyid = new PropertyInfo();
            surveyid.setName("SurveyId");
            surveyid.setValue(nSurveyId);
            list.add(surveyid);

            SoapObject response = Global.callService("GetTabs", list);
            if (response != null) {

                TblTabs tbltabs = new TblTabs();
                ArrayList<TblTabs> lsttabs = new ArrayList<TblTabs>();
                // SoapTabs receives the survey id so the stored tabs are tied to their survey; the
                // returned list drives the section fetch.
                lsttabs = tbltabs.SoapTabs(response, nSurveyId);

                for (TblTabs tab : lsttabs) {
                    // Each tab needs its own GetSections call, which carries both the tab and the
                    // survey id.
                    getSections(tab.nId, nSurveyId);
                }
            }
        }

        public void getSections(int nTabId, int nSurveyId) {
            Log.i("getting sections", "yes");
            ArrayList<PropertyInfo> list = new ArrayList<>();


            PropertyInfo email = new PropertyInfo();
            email.setName("Email");
            email.setValue(Global.user.strUsername);
            list.add(email);

            PropertyInfo surveyid = new PropertyInfo();
            surveyid.setName("SurveyId");
            surveyid.setValue(nSurveyId);
            list.add(surveyid);

            PropertyInfo tabid = new PropertyInfo();
            tabid.setName("TabId");
            tabid.setValue(nTabId);
            list.add(tabid);

            SoapObject response = Global.callService("GetSections", list);
            if (response != null) {

                TblSections tblsections = new TblSections();
                ArrayList<TblSections> lstsec = new ArrayList<TblSections>();
                // SoapSections is given both ids so each stored section is tied to its survey and
                // tab.
                lstsec = tblsections.SoapSections(response, nSurveyId, nTabId);

                for (TblSections sec : lstsec) {
                    // getQuestions is passed the tab id, which SoapQuestions uses when storing the
                    // questions.
                    getQuestions(sec.nId, nTabId);
                }
            }
        }

        /**
         * Sends Email and SectionId; a null response stores nothing and fetches no attributes.
         */
        public void getQuestions(int nSectionId, int tabID) {
            ArrayList<PropertyInfo> list = new ArrayList<>();

            PropertyInfo email = new PropertyInfo();
            email.setName("Email");
            email.setValue(Global.user.strUsername);
            list.add(email);

            PropertyInfo tabid = new PropertyInfo();
            tabid.setName("SectionId");
            tabid.setValue(nSectionId);
            list.add(tabid);

            SoapObject response = Global.callService("GetQuestions", list);
            if (response != null) {
                TblQuestions tblquestions = new TblQuestions();
                // The parser returns a question id as a string. An empty result means there are no
                // attributes to fetch.
                String temp = tblquestions.SoapQuestions(response, tabID);

                // Only the one id string returned by the parser is used, so attributes are fetched
                // at most once per section.
                if (!temp.equals("")) {
                    getQuestionAttributes(temp);
                }
            }

        }

        /**
         * The question id is sent as the string the question parser returned.
         */
        public void getQuestionAttributes(String questionID) {
            ArrayList<PropertyInfo> list = new ArrayList<>();

            PropertyInfo email = new PropertyInfo();
            email.setName("QuestionId");
            email.setValue(questionID);
            list.add(email);

            SoapObject response = Global.callService("GetQuestionAttributes", list);
            if (response != null) {
                TblQuestionAttributes tblAttributes = new TblQuestionAttributes();
                tblAttributes.SoapQuestionAttributes(response);
            }
        }

        /**
         * Location types are stored first; locations are fetched only when the location types call
         * returned a response.
         */
        public void getLocationTypes(int nSurveyId) {
            ArrayList<PropertyInfo> list = new ArrayList<>();

            PropertyInfo email = new PropertyInfo();
            email.setName("Email");
            email.setValue(Global.user.strUsername);
            list.add(email);

            PropertyInfo tabid = new PropertyInfo();
            tabid.setName("SurveyId");
            tabid.setValue(nSurveyId);
            list.add(tabid);

            SoapObject response = Global.callService("GetLocationTypes", list);
            if (response != null) {
                TblLocationTypes tblLocationTypes = new TblLocationTypes();
                tblLocationTypes.SoapLocationTypes(response);
                getLocations(nSurveyId);
            }
        }

        /**
         * Sends Email and SurveyId to GetLocations; SoapLocations receives the survey id to tie
         * the locations to it.
         */
        public void getLocations(int nSurveyId) {
            ArrayList<PropertyInfo> list = new ArrayList<>();

            PropertyInfo email = new PropertyInfo();
            email.setName("Email");
            email.setValue(Global.user.strUsername);
            list.add(email);

            PropertyInfo tabid = new PropertyInfo();
            tabid.setName("SurveyId");
            tabid.setValue(nSurveyId);
            list.add(tabid);

            SoapObject response = Global.callService("GetLocations", list);
            if (response != null) {
                TblLocations tblLocationTypes = new TblLocations();
                tblLocationTypes.SoapLocations(response, nSurveyId);

            }
        }

        /**
         * Fetches template messages for Global.user's organisation, stores them, and downloads
         * each message's image.
         */
        public void getTemplateMessages() {
            ArrayList<PropertyInfo> list = new ArrayList<>();

            PropertyInfo org = new PropertyInfo();
            org.setName("organizationId");
            org.setValue(Global.user.nOrgId);
            list.add(org);

            SoapObject response = Global.callService("GetTemplateMessages", list);
            if (response != null) {
                TblTemplateMessages tblTemplateMessages = new TblTemplateMessages();
                ArrayList<TblTemplateMessages> messages = tblTemplateMessages.soapTemplateMessages(response);
                downloadSOSImages(messages);
            }
        }

        /**
         * Same flow as downloadLanguageImages, except the file name is used as given with no
         * ".png" appended, strFTPPath is used unchanged, and the directory comes from
         * Global.getSOSImagesDirectory(context). The first failed download returns and skips the
         * remaining messages.
         */
        public void downloadSOSImages(ArrayList<TblTemplateMessages> result){
            try {
                FtpAndroidClient client = new FtpAndroidClient();
                File SOSImagesDirectory = Global.getSOSImagesDirectory(context);

                if (client.ftpConnect(Global.ftpPath, Global.ftpUsername, Global.ftpPassword, 21)) {
                    for (TblTemplateMessages flag : result){
                        Log.i("downloading",flag.strFileName);
                        if (!isInsideDirectory(SOSImagesDirectory, new File(SOSImagesDirectory, flag.strFileName))) {
                            Log.i("ftp", "invalid file name");
                            continue;
                        }
                        if (!Global.fileExists(new File(SOSImagesDirectory, flag.strFileName).getAbsolutePath())) {
                            if (!client.ftpDownload(flag.strFTPPath, new File(SOSImagesDirectory, flag.strFileName).getAbsolutePath())) {
                                Log.i("ftp", "content download problem");
                                return;
                            }
                        }
                    }
                } else {
                    Log.i("ftp", "unable to connect");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Uses the Global.callService overload that takes no property list.
         */
        public void getSettings() {
            SoapObject response = Global.callService("GetSetting");
            if (response != null) {
                TblSettings tblSettings = new TblSettings();
                tblSettings.soapSettings(response);
            }
        }
    }

    /**
     * When online, deletes local surveys, questions, sections, tabs, locations and location types,
     * then shows a progress dialog and starts UpdateTemplate to fetch them again. Answer rows are
     * not among the tables cleared.
     */
    public class TemplateUpdate extends AsyncTask<String, Void, String> {

        String message = "";
        boolean bisUpdated = false;

        @Override
        protected String doInBackground(String... params) {
            try {
                // When offline nothing is deleted and bisUpdated stays false, so onPostExecute
                // only shows a toast.
                if (Global.isConnectedToInternet(context)) {

                    //Delete everything
                    tblSurveys.deleteAllSurveys();
                    tblQuestions.deleteAllQuestions();
                    tblSections.deleteAllSections();
                    tblTabs.deleteAllTabs();
                    tblLocations.deleteAllLocations();
                    tblLocationTypes.deleteAllLocationTypes();

                    // Set only after all six deletions return; an exception part way leaves it
                    // false, so the toast shows even though some tables may already be empty.
                    bisUpdated = true;
                }

            } catch (Exception e) {
            }
            return message;
        }

        @Override
        protected void onPostExecute(String result) {
            if (bisUpdated) {
                // Created on the UI thread before UpdateTemplate starts, because
                // UpdateTemplate.onPostExecute hides and dismisses this dialog.
                progress = ProgressDialog.show(context, Global.getResourceText("msg_title_syncing"), Global.getResourceText("msg_syncing"), true);
                UpdateTemplate updateTemplateTask = new UpdateTemplate();
                updateTemplateTask.execute();
            } else {
                Toast.makeText(context, Global.getResourceText("msg_internet_not_available"), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

    }

    /**
     * Sends an SOS message with the user's coordinates and a template id and shows a toast saying
     * whether the server accepted it.
     */
    private class asyncSOSMessage extends AsyncTask<Object, Void, Boolean> {

        String coordinates;
        int templateId;

        @Override
        protected Boolean doInBackground(Object... data) {
            boolean success = false;
            try {
                coordinates = data[0].toString();
                // The id is parsed from its string form; for example, an Integer 7 becomes "7" and
                // then 7.
                templateId = Integer.parseInt(data[1].toString());
                // When offline no request is made and success stays false.
                if(Global.isConnectedToInternet(context)){
                    SoapObject response = callService("SubmitSOSMessage");
                    // A failed call returns null, so this line throws and the catch leaves success
                    // false.
                    if (response.getPropertyCount() > 0) {
                        // Boolean.parseBoolean returns true only for "true" in any letter case;
                        // any other reply text counts as not sent.
                        success = Boolean.parseBoolean(response.getProperty(0).toString());
                    }
                }
            } catch (Exception e) {
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(result){
                Toast.makeText(context,"Message Sent",Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(context,"Message not sent",Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Sends Email from Global.user together with MessageId, Coordinate and MobileDateTime. The
         * templateId and coordinates fields are read here, so they must be set before the call, as
         * doInBackground does. Returns bodyIn, or null if the call or the cast fails.
         */
        public SoapObject callService(String task) {
            SoapObject preLoginRequest, response = null;
            final String SOAP_ACTION = Global.getStrWebServiceNameSpace() + task;
            try {
                preLoginRequest = new SoapObject(Global.getStrWebServiceNameSpace(), task);
                preLoginRequest.addProperty("Email", Global.user.strUsername);
                preLoginRequest.addProperty("MessageId", templateId);
                preLoginRequest.addProperty("Coordinate", coordinates);
                preLoginRequest.addProperty("MobileDateTime", Global.getDateTime());
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(preLoginRequest);

                HttpTransportSE androidHttpTransport = new HttpTransportSE(Global.getStrWebServiceURL());
                androidHttpTransport.debug = true;

                androidHttpTransport.call(SOAP_ACTION, envelope);
                response = (SoapObject) envelope.bodyIn;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }
}
