/*
 * Lets a user change their password on the server and then mirrors the change in the local users
 * table. The button reads the three trimmed fields into public fields, and LongOperation sends
 * them off the main thread as a ChangeUserPassword SOAP call. onPostExecute shows the raw server
 * reply. Only when that reply is exactly "true" does it update the stored password and move to the
 * login screen, finishing this one. Connectivity is checked once in onCreate, and the button acts
 * on that stored result.
 */
package co.fendezo.pocketsurvey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import co.fendezo.pocketsurvey.db.MySQLiteHelper;
import co.fendezo.pocketsurvey.db.TblUsers;
import co.fendezo.pocketsurvey.misc.Global;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ActivityChangePassword extends Activity {
    /**
     * Static, and set to the application context, which onPostExecute uses for its toast.
     */
    public static Context context;
    EditText txtUsername;
    EditText txtPassword;
    EditText txtNewPassord;
    Button btnLogin;
    MySQLiteHelper db;
    TblUsers tblUsers = new TblUsers();
    public String username;
    public String password;
    public String newpassword;
    Boolean isInternetPresent = false;
    int loginSize = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password);
        db = Global.Helper;
        this.context = this.getApplicationContext();
        txtUsername = (EditText) findViewById(R.id.txtUsername);
        txtPassword = (EditText) findViewById(R.id.txtOldPassword);
        txtNewPassord = (EditText) findViewById(R.id.txtNewPassword);
        btnLogin = (Button) findViewById(R.id.btnUpdatePassword);
        Global.viewList.clear();
        Global.getViews(this, findViewById(android.R.id.content));
        Global.setResources(this);
        isInternetPresent = Global.isConnectedToInternet(getApplicationContext());
        btnLogin.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Uses the value captured in onCreate; connectivity is not re-checked on each tap.
                if (isInternetPresent == true) {
                    username = txtUsername.getText().toString().trim();
                    password = txtPassword.getText().toString().trim();
                    newpassword =txtNewPassord.getText().toString().trim();
                    LongOperation task = new LongOperation();
                    task.execute("");
                } else {
                    Toast.makeText(getApplicationContext(), Global.getResourceText("msg_internet_not_available"), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Runs callService in the background and keeps its reply in results for onPostExecute.
     */
    public class LongOperation extends AsyncTask<String, Void, String> {

        String results;

        public LongOperation() {

        }

        @Override
        protected String doInBackground(String... params) {
            results = callService(username, password, newpassword);
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            Toast.makeText(context, results, Toast.LENGTH_LONG).show();
            // The match is exact and case-sensitive, so a reply such as "True" or an exception
            // text leaves the user on this screen with only the toast.
            if (results.equals("true") == true) {
                // The local update uses the username and new password read at tap time, and runs
                // only after the server has accepted them.
                tblUsers.changePassword(username,newpassword);
                Intent intent = new Intent(ActivityChangePassword.this, ActivityLogin.class);
                startActivity(intent);
                finish();
            }
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        /**
         * Returns the raw response text, or the error's text when the call or cast fails, so the
         * toast shows why.
         */
        public String callService(String username, String password, String newpassword) {

            String jsonString = "";
            // Create request
            try {

                SoapObject request = new SoapObject(Global.getStrWebServiceNameSpace(), "ChangeUserPassword");
                // The SOAP action is the namespace with the method name appended, matching the
                // request built above.
                String SOAP_ACTION = Global.getStrWebServiceNameSpace() + "ChangeUserPassword";
                // Set Username
                request.addProperty("username", username);
                // Set Password
                request.addProperty("oldPassword", password);
                // Set new Password
                request.addProperty("newPassword", newpassword);
                // Create envelope
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // dotNet makes ksoap2 serialize the request in the style that .NET services
                // expect.
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);
                // Create HTTP call object
                HttpTransportSE androidHttpTransport = new HttpTransportSE(Global.getStrWebServiceURL());

                androidHttpTransport.debug = true;
                try {
                    // Invoke web service
                    androidHttpTransport.call(SOAP_ACTION, envelope);
                    // Get the response
                    SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                    jsonString = response.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                    jsonString = e.toString();
                }
            } catch (Exception e) {
                // Reaching this outer catch leaves jsonString empty, so the toast is blank and the
                // password is not changed.
                e.printStackTrace();
            }

            return jsonString;

        }
    }
}
