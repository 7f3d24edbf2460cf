/*
 * Sends locally stored survey answers and user tracking points to a SOAP web service, uploading
 * any photo, signature, audio or video file over FTP first. executeTask first runs
 * CheckPasswordStatus. If the server reports the stored password still valid, syncData runs
 * straight away. Otherwise a dialog asks for the password, and asyncLoginService checks it and
 * then starts syncData. Every task shows its own progress dialog, kept in the shared progress
 * field, and dismisses it in onPostExecute. The context must be able to show dialogs, and it must
 * implement IAsyncResponse on the login path.
 */
package co.fendezo.pocketsurvey.async;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import co.fendezo.pocketsurvey.ActivitySurveys;
import co.fendezo.pocketsurvey.IAsyncResponse;
import co.fendezo.pocketsurvey.R;
import co.fendezo.pocketsurvey.db.FtpAndroidClient;
import co.fendezo.pocketsurvey.db.MySQLiteHelper;
import co.fendezo.pocketsurvey.db.TblAnswers;
import co.fendezo.pocketsurvey.db.TblUserTracking;
import co.fendezo.pocketsurvey.db.TblUsers;
import co.fendezo.pocketsurvey.misc.Global;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import saman.zamani.persiandate.PersianDate;

public class syncDataUp {
    private Context context;
    /**
     * Replaced in each task's onPreExecute and dismissed in that task's onPostExecute, so the
     * tasks must run one after another, as the chain here does.
     */
    private ProgressDialog progress;
    /**
     * Holds the password typed in the change-password dialog until it is handed to
     * asyncLoginService.
     */
    String m_Text = "";
    /**
     * Shared by syncData for reading the pending answers and deleting each answer once the server
     * has accepted it.
     */
    private TblAnswers tblAnswers = new TblAnswers();
    MySQLiteHelper db;
    public void executeTask(Context context) {
        this.context = context;
        // Creates the database helper before any task runs, so the table classes can reach the
        // database.
        db=new MySQLiteHelper(context);
        new CheckPasswordStatus().execute();
    }


//////////////////////////////////////////////////Login Service//////////////////////////////
    private class asyncLoginService extends AsyncTask<ArrayList<Object>, Void, String> {
        /**
         * Filled in doInBackground and read again in onPostExecute to save the new password
         * locally and reload the user.
         */
        public String username;
        public String password;
        String results;

        @Override
        protected void onPreExecute() {
            progress = ProgressDialog.show(context, "Authenticating", "Please wait...", true);
        }

        @Override
        protected String doInBackground(ArrayList<Object>... params) {
            // The list must hold the username at index 0 and the password at index 1; both are
            // turned into strings with String.valueOf.
            ArrayList<Object> data = params[0];
            username = String.valueOf(data.get(0));
            password = String.valueOf(data.get(1));
            try {
                results = callLoginService(username, password);
                Log.i("Login results", results);
                // callLoginService returns an empty string on any error, so an error is treated
                // like a rejected login.
                if (results.equals(""))
                    results = "0";
            } catch (Exception ex) {
            }

            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {

            progress.hide();
            progress.dismiss();
            // Only the reply "0" counts as a failed login; any other reply is taken as success.
            if (results.equals("0")) {
                ((IAsyncResponse) context).AsyncFailure(null);
                Toast.makeText(context, context.getString(R.string.invalidCredential), Toast.LENGTH_SHORT).show();
            } else {
                // The new password is saved locally before the user is loaded again by name and
                // password, so the lookup finds the updated row.
                TblUsers tblUser1 = new TblUsers();
                tblUser1.changePassword(username, password);
                Global.user = tblUser1.getLoginbyName(username, password);

                ((IAsyncResponse) context).AsyncSuccess(null);
                // After a successful re-login, the chain goes on to the data upload just as it
                // does when the password was still valid.
                new syncData().execute();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        /**
         * Sends the Authenticate request and returns the reply as text. It returns an empty string
         * if the call throws, including when the reply is not a single primitive value.
         */
        public String callLoginService(String strUserName, String strPassword) {
            SoapObject request1;
            String SOAP_ACTION = Global.getStrWebServiceNameSpace() + "Authenticate";
            String results = "";
            try {
                request1 = new SoapObject(Global.getStrWebServiceNameSpace(), "Authenticate");
                request1.addProperty("Email", strUserName);
                request1.addProperty("Password", strPassword);

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // The ksoap2 dotNet flag makes the request properties use the service namespace,
                // which .NET-style services expect.
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request1);
                HttpTransportSE androidHttpTransport = new HttpTransportSE(Global.getStrWebServiceURL());
                androidHttpTransport.debug = true;
                androidHttpTransport.call(SOAP_ACTION, envelope);
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                results = response.toString();
            } catch (Exception e) {
                e.printStackTrace();
                results = "";
            }
            return results;
        }
    }

    public class CheckPasswordStatus extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {

            Boolean IsOK = true;
            try {

                // Any exception here is read as a changed password, which sends the user to the
                // re-login dialog instead of the upload.
                IsOK = callServicePasswordChanged();

            } catch (Exception ex) {
                IsOK = false;
            }
            return IsOK;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // The wait dialog closes before either branch runs, because the failure branch opens
            // its own password dialog.
            progress.hide();
            progress.dismiss();
            if (result) {
                new syncData().execute();

            } else {
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(context);

                final View view = LayoutInflater.from(context).inflate(R.layout.custom_layout_changepassword, null);
                builder.setView(view);
                // Set up the input
                EditText txtUserName = (EditText) view.findViewById(R.id.txtUserName);
                // The username comes from Global.user and only the password is typed, so
                // Global.user must already be set.
                txtUserName.setText(Global.user.strUsername);


                builder.setTitle("Login");
                // Set up the buttons
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EditText txtPassword = (EditText) view.findViewById(R.id.txtPassword);
                        m_Text = txtPassword.getText().toString();
                        // The list order must match what asyncLoginService reads: username first,
                        // then password. The context is added as a third element.
                        ArrayList lstData = new ArrayList();
                        lstData.add(Global.user.strUsername);
                        lstData.add(m_Text);
                        lstData.add(context);
                        new asyncLoginService().execute(lstData);
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.show();
            }

        }

        @Override
        protected void onPreExecute() {
            progress = ProgressDialog.show(context, context.getString(R.string.SyncApp), context.getString(R.string.pleasewaitsyncdata), true);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        /**
         * Starts as true and becomes false only when the service replies exactly "false". Any
         * other reply, or a failed call, leaves the stored password treated as valid.
         */
        public Boolean callServicePasswordChanged() {
            Boolean bResult = false;
            SoapObject request1;
            String SOAP_ACTION = Global.getStrWebServiceNameSpace() + "CheckPasswordChanged";


            bResult = true;
            try {
                request1 = new SoapObject(Global.getStrWebServiceNameSpace(), "CheckPasswordChanged");
                request1.addProperty("Email", Global.user.strUsername);
                request1.addProperty("Password", Global.user.strPassword);
                request1.addProperty("OrganizationId", Global.user.nOrgId);

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request1);
                HttpTransportSE androidHttpTransport = new HttpTransportSE(Global.getStrWebServiceURL());
                androidHttpTransport.debug = true;
                androidHttpTransport.call(SOAP_ACTION, envelope);
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                if (response.toString().equals("true"))
                    bResult = true;
                else if (response.toString().equals("false"))
                    bResult = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bResult;
        }


    }

    /**
     * Goes through the pending answers, uploads any media file for an answer, and submits the
     * answer. Each answer the server accepts is deleted from the local table, so anything rejected
     * stays for the next sync. After the answers, the stored tracking points are sent.
     */
    public class syncData extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {

            Boolean IsOK = true;
            try {

                List<TblAnswers> list;
               // With syncDataSingleQ set, only the answers for the current survey and
               // questionnaire are sent. Otherwise the answers are chosen by the survey ids in
               // Global.lstChangeTemplateSurveyIds.
               if(Global.syncDataSingleQ)
                   list = tblAnswers.getAllAnswersySurveyId(Global.nSurveyId,Global.strQuestionnaireNoForAddEdit);
               else
                list = tblAnswers.getAllAnswers(Global.lstChangeTemplateSurveyIds);
                for (TblAnswers cn : list) {
                    boolean BserviceStatus=false;
                    // Control types are compared in lower case, so "Photo" and "PHOTO" take this
                    // branch too.
                    if (cn.strControlType.toLowerCase().equals("photo")) {
                        boolean bResultImage = UploadPhoto(cn.strAnswer);
                        if (bResultImage)
                            BserviceStatus = "true".equals(callService(cn.strUserName, cn.strQuestionCode, cn.nQuestionId, cn.nSectionId, cn.strAnswer, cn.strComment, cn.bIsGrid, cn.nRecordNo, cn.strControlType,cn.nSurveyId));
                           else {
                            // A failed photo or signature upload marks the sync as failed, but the
                            // loop goes on to the next answer and this answer stays stored.
                            IsOK = false;
                    }
                    } else if (cn.strControlType.toLowerCase().equals("signature")) {
                        boolean bResultImage = UploadPhoto(cn.strAnswer);
                        if (bResultImage)
                            BserviceStatus = "true".equals(callService(cn.strUserName, cn.strQuestionCode, cn.nQuestionId, cn.nSectionId, cn.strAnswer, cn.strComment, cn.bIsGrid, cn.nRecordNo, cn.strControlType,cn.nSurveyId));
                        else {
                            IsOK = false;
                    }
                    }


                  else if (cn.strControlType.toLowerCase().equals("audio")) {
                    boolean bResultImage = uploadAudio(cn.strAnswer);
                    if (bResultImage)
                        BserviceStatus = "true".equals(callService(cn.strUserName, cn.strQuestionCode, cn.nQuestionId, cn.nSectionId, cn.strAnswer, cn.strComment, cn.bIsGrid, cn.nRecordNo, cn.strControlType,cn.nSurveyId));
                    else{
                        IsOK = false;
                        // A failed audio or video upload stops the answer loop at once. The
                        // answers after it stay stored, but the tracking points below are still
                        // sent.
                        break;
                    }

                }
                else if (cn.strControlType.toLowerCase().equals("video")) {
                    boolean bResultImage = uploadVideo(cn.strAnswer);
                    if (bResultImage)
                        BserviceStatus = "true".equals(callService(cn.strUserName, cn.strQuestionCode, cn.nQuestionId, cn.nSectionId, cn.strAnswer, cn.strComment, cn.bIsGrid, cn.nRecordNo, cn.strControlType,cn.nSurveyId));
                    else{
                        IsOK = false;
                        break;
                    }
                } else if (cn.strControlType.toLowerCase().equals("solarhijridatebox")) {
                    if(!cn.strAnswer.equals("")) {

                        // The answer is split on "-" as year, month, day. For example,
                        // "1402-05-10" gives year 1402, month 5 and day 10, which are passed to
                        // toGregorian in the order day, month, year.
                        String[] arrdate = cn.strAnswer.split("-");

                        int day= Integer.parseInt(arrdate[2]);
                        int month= Integer.parseInt(arrdate[1]);
                        int year= Integer.parseInt(arrdate[0]);
                        PersianDate pdate = new PersianDate();
                        int gDate[]=pdate.toGregorian(day,month,year);
                        // The converted answer is built from the result's elements 1, 2 and 0, in
                        // that order, joined by "-". This replaces strAnswer before it is
                        // submitted.
                        cn.strAnswer = new StringBuilder().append(gDate[1]).append("-").append(gDate[2]).append("-").append(gDate[0])
                                .toString();

                    }
                    BserviceStatus = "true".equals(callService(cn.strUserName, cn.strQuestionCode, cn.nQuestionId, cn.nSectionId, cn.strAnswer, cn.strComment, cn.bIsGrid, cn.nRecordNo, cn.strControlType,cn.nSurveyId));
                } else
                    BserviceStatus = "true".equals(callService(cn.strUserName, cn.strQuestionCode, cn.nQuestionId, cn.nSectionId, cn.strAnswer, cn.strComment, cn.bIsGrid, cn.nRecordNo, cn.strControlType,cn.nSurveyId));
                // An answer is removed only when the service replies exactly "true". An empty
                // reply from a failed call keeps it for a later sync.
                if (BserviceStatus)
                    tblAnswers.deleteAnswer(cn.strQuestionCode, cn.nQuestionId);

            }

            // Tracking points are sent after the answers have been processed. A reply is neither
            // checked nor used to remove the stored points.
            TblUserTracking obj=new TblUserTracking();
            ArrayList<TblUserTracking> items= obj.getUserTracking();
            if(items.size()>0){
                for(TblUserTracking i:items){
                    sendUserTrack("SubmitUserCoordinate",i.strCoordinates,i.dtDateTime);
                }
            }

            } catch (Exception ex) {
                // Any exception, such as a date answer that does not split into three numbers,
                // ends the whole pass and reports a failed sync.
                IsOK = false;
            }
            return IsOK;
        }

        private boolean uploadVideo(String strAnswer) {
            try {
                FtpAndroidClient ftpClient = new FtpAndroidClient();
                //connect to ftp server
                ftpClient.ftpConnect(Global.ftpPath, Global.ftpUsername, Global.ftpPassword, 21);
                // Videos are read from DCIM/PocketSurvey/video in public storage. The answer text
                // is the file name, and the same name is used under /Videos on the server.
                File  f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)+ File.separator + "PocketSurvey/video", strAnswer);
                if (ftpClient.ftpUpload(f.getPath(), "/Videos/" + strAnswer, "0")) {
                    return true;}else
                    return false;
            } catch (Exception ex) {
                return false;
            }


        }

        private boolean uploadAudio(String strAnswer) {
            try {
                FtpAndroidClient ftpClient = new FtpAndroidClient();
                //connect to ftp server
                ftpClient.ftpConnect(Global.ftpPath, Global.ftpUsername, Global.ftpPassword, 21);
                // Audio files are read from the app's own external files directory, not from DCIM,
                // under PocketSurvey/audio.
                File  f = new File(context.getExternalFilesDir(null) + "/PocketSurvey/audio", strAnswer);
                if (ftpClient.ftpUpload(f.getPath(), "/Audios/"+strAnswer, "0")) {
                    return true;}
                    else
                    return false;
            } catch (Exception ex) {
                return false;
            }


        }
        @Override
        protected void onPostExecute(Boolean result) {

            progress.hide();
            progress.dismiss();
            // On success the surveys screen opens. On failure only a toast appears, and the rows
            // that were not sent stay stored.
            if (result) {
                Toast.makeText(context, context.getString(R.string.syncdatasucess), Toast.LENGTH_LONG).show();
                Intent intent = new Intent(context, ActivitySurveys.class);
                context.startActivity(intent);


            } else {
                Toast.makeText(context, context.getString(R.string.syncfailure), Toast.LENGTH_LONG).show();
            }

        }

        @Override
        protected void onPreExecute() {
            progress = ProgressDialog.show(context, context.getString(R.string.SyncApp), context.getString(R.string.pleasewaitsyncdata), true);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        /**
         * Only photo uploads check that the local file exists first. A missing file returns false
         * without calling ftpUpload.
         */
        private boolean UploadPhoto(String strPhotoName) {
            try {
                FtpAndroidClient ftpClient = new FtpAndroidClient();
                //connect to ftp server
                ftpClient.ftpConnect(Global.ftpPath, Global.ftpUsername, Global.ftpPassword, 21);
                File  f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)+ File.separator + "PocketSurvey/photo", strPhotoName);
                if (f.exists()) {

                    if (ftpClient.ftpUpload(f.getPath(), "/Images/" + strPhotoName,"1")) {
                        return true;
                    }else
                        return false;
                }else
                    return false;
            } catch (Exception ex) {
                return false;
            }
        }
        private double GetMultiplier(int KBSize)
        {
            double Multiplier = 1D;
            while( KBSize * (Multiplier -= 0.05) >= 500.0 );
            return Multiplier;
        }

        /**
         * Sends one answer to SubmitAnswers together with the organization id from Global.user. It
         * returns the reply as text, or an empty string if the call throws.
         */
        public String callService(String strUserName,String strQuestionnaireno,int nQuestionId,int sectionId,
                                          String answer,String comment,String bisgrid,int nrecordno,String controltype,int nSurveyId) {
            SoapObject request1;
            String SOAP_ACTION = Global.getStrWebServiceNameSpace() + "SubmitAnswers";
            String results = "";
            try {
                request1 = new SoapObject(Global.getStrWebServiceNameSpace(), "SubmitAnswers");
                request1.addProperty("QuestionnaireCode", strQuestionnaireno);
                request1.addProperty("Email", strUserName);
                request1.addProperty("QuestionId", nQuestionId);
                request1.addProperty("SectionId", sectionId);
                request1.addProperty("Answer", answer);
                request1.addProperty("Comment",comment);
                request1.addProperty("bIsGrid", bisgrid);
                request1.addProperty("RecordNo", nrecordno);
                request1.addProperty("ControlType", controltype);
                request1.addProperty("SurveyId", nSurveyId);
                request1.addProperty("OrganizationId", Global.user.nOrgId);


                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request1);
                HttpTransportSE androidHttpTransport = new HttpTransportSE(Global.getStrWebServiceURL());
                androidHttpTransport.debug = true;
                androidHttpTransport.call(SOAP_ACTION, envelope);
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                results = response.toString();

            } catch (Exception e) {
                e.printStackTrace();
                results = "";
            }
            return results;
        }
        /**
         * Sends one tracking point using the username saved in shared preferences, not
         * Global.user. The reply is not read.
         */
        public  SoapObject sendUserTrack(String service,String coordinates,String datetime) {
            SoapObject results = null;
            SoapObject request;
            String SOAP_ACTION = Global.getStrWebServiceNameSpace() + service;
            try {
                request = new SoapObject(Global.getStrWebServiceNameSpace(), service);
                request.addProperty("userName", Global.getSharedPreferencesUsername(context));
                request.addProperty("coordinate", coordinates);
                request.addProperty("mobileDateTime", datetime);


                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);
                HttpTransportSE androidHttpTransport = new HttpTransportSE(Global.getStrWebServiceURL());
                androidHttpTransport.debug = true;

                androidHttpTransport.call(SOAP_ACTION, envelope);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return results;
        }

    }
}
