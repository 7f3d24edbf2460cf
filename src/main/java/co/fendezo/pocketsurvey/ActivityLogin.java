/*
 * Runs the login screen of the survey app. On first launch it downloads the language resources,
 * then builds the language dropdown. Otherwise it uses the languages already stored in the local
 * database. On login it first looks for a matching user in the local database. If none matches, it
 * sends the credentials to the remote login service, whose result comes back through AsyncSuccess
 * or AsyncFailure. The database helper, the signed-in user and the chosen language id are kept in
 * Global for other screens. The saved locale is applied at start-up and applied again on every
 * configuration change.
 */
package co.fendezo.pocketsurvey;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import co.fendezo.pocketsurvey.async.SyncServices;
import co.fendezo.pocketsurvey.db.MySQLiteHelper;
import co.fendezo.pocketsurvey.db.TblAppLanguages;
import co.fendezo.pocketsurvey.db.TblTemplateMessages;
import co.fendezo.pocketsurvey.db.TblUsers;
import co.fendezo.pocketsurvey.misc.Global;
import co.fendezo.pocketsurvey.service.Work;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The callbacks arrive through IAsyncResponse and the overridden asyncCallback and
 * GPSServiceCallback. asyncCallback tells requests apart by their request code.
 */
public class ActivityLogin extends BaseActivity implements IAsyncResponse {
    Button Change, btnFetchdb, btnAppUpdate, btnLogin, btnWorkStart, btnWorkStop, btnDestruct;
    String token;
    /**
     * Stays 0 in this class and is sent unchanged with the SOS message.
     */
    int actionId = 0;
    List<TblTemplateMessages> messages;

    Button forget;
    Dialog dialog;
    EditText txtUsername;
    EditText txtPassword;
    public String username;
    public String password;
    MySQLiteHelper db;
    Boolean isInternetPresent = false;
    Work work = new Work();
    private int Storage_Per = 1;
    /**
     * Request code for the initial resource download, checked again in asyncCallback to recognise
     * that reply.
     */
    int initrequest = 1;
    TblAppLanguages language;
    List<TblAppLanguages> languages;
    private Spinner ddlLanguage;
    private Locale myLocale;
    SyncServices syncServices;
    FloatingActionButton fab;
    TblTemplateMessages message = new TblTemplateMessages();
    private GoogleApiClient googleApiClient;

    @Override

    public void AsyncSuccess(Object result) {
        // Opens WebServiceActivity after a successful remote login and closes this screen. It does
        // not set Global.user, unlike the local-login path in the click handler.
        Intent i = new Intent(this, WebServiceActivity.class);
        startActivity(i);
        finish();
        Toast.makeText(context, R.string.loginSucess, Toast.LENGTH_LONG).show();
    }

    @Override
    public void AsyncFailure(Object result) {
        // The click handler disabled the button before the remote call, so it must be enabled
        // again here or the user cannot retry.
        btnLogin.setEnabled(true);
        Toast.makeText(context, R.string.invalidCredential, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Firebase is set up before anything else, because the login click later asks
        // FirebaseInstanceId for a token.
        FirebaseApp.initializeApp(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        // Clears the shared view list so that Global.getViews fills it only with this layout's
        // views.
        Global.viewList.clear();
        db = new MySQLiteHelper(getApplicationContext());
        Global.Helper = db;
        ActivityLogin.this.setContext(ActivityLogin.this);
        language = new TblAppLanguages();
        languages = language.getLanguages();
        // A non-empty list means the resources were downloaded earlier. The language id starts at
        // 1 until the spinner reports a selection.
        if (languages.size() > 0) {
            Global.nAppLanguage = 1;
            ddlLanguage = (Spinner) findViewById(R.id.spnLanguage);
            CreateLanguageDropdown();
            Global.getViews(this, findViewById(android.R.id.content));
            Global.setResources(this);
        } else {
            // With no stored languages, the resources are fetched now. The reply reaches
            // asyncCallback with request code initrequest, and that callback builds the dropdown.
            isInternetPresent = Global.isConnectedToInternet(getApplicationContext());
            if (isInternetPresent) {
                SyncServices syncServices = new SyncServices();
                syncServices.executeInitialResources(this, initrequest);
            } else {
                Toast.makeText(getApplicationContext(), "Internet Not Available", Toast.LENGTH_LONG).show();
            }
        }


        txtUsername = (EditText) findViewById(R.id.txtUsername);
        txtPassword = (EditText) findViewById(R.id.txtPassword);
        btnLogin = (Button) findViewById(R.id.btnLogin);
        // Must run after the three view lookups above, because changeLang calls updateTexts, which
        // writes to btnLogin, txtPassword and txtUsername.
        loadLocale();
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isInternetPresent = Global.isConnectedToInternet(getApplicationContext());
                // An empty list means the resources never arrived, so the click retries the
                // download instead of logging in.
                if (languages.size() > 0) {

                    // On API 23 and above, missing permissions trigger a request, and the user has
                    // to click again once they are granted.
                    if (!Global.permissionsGranted(ActivityLogin.this)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            Global.askPermissionsFromUser(ActivityLogin.this);
                        }

                    } else if (Global.permissionsGranted(ActivityLogin.this) && languages.size() > 0) {
                        try {
                            // The alarm is scheduled before the credentials are checked, so it is
                            // set even when the login later fails.
                            workStart();
                            // Disabled to block repeated submissions. The catch block, the offline
                            // branch and AsyncFailure enable it again.
                            btnLogin.setEnabled(false);
                            username = txtUsername.getText().toString().trim();
                            password = txtPassword.getText().toString().trim();

                            // A local match lets the user in without network access. A null result
                            // falls through to the remote service.
                            TblUsers user = db.getLoginbyName(username, password);

                            if (user != null) {
                                Global.user = user;
                                // The token request finishes asynchronously, usually after this
                                // activity has already closed. It only logs a failure, and it
                                // sends the token to the server only while Global.user is still
                                // set.
                                FirebaseInstanceId.getInstance().getInstanceId()
                                        .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                                            @Override
                                            public void onComplete(Task<InstanceIdResult> task) {
                                                if (!task.isSuccessful()) {
                                                    Log.w("DynamicSurvey", "getInstanceId failed", task.getException());
                                                    return;
                                                }
                                                token = task.getResult().getToken();
                                                if (Global.user != null) {
                                                    syncServices = new SyncServices();
                                                    syncServices.executeGCMUpdate(ActivityLogin.this, token);
                                                }

                                            }
                                        });

                                // Navigation does not wait for the token request above.
                                ActivityLogin.this.finish();
                                Intent aIntent = new Intent(ActivityLogin.this, WebServiceActivity.class);
                                startActivity(aIntent);
                            } else {

                                // Only the remote path needs a connection. Its outcome is
                                // delivered to AsyncSuccess or AsyncFailure.
                                if (isInternetPresent) {
                                    SyncServices resources = new SyncServices();
                                    resources.executeLoginService(ActivityLogin.this, username, password);
                                } else {
                                    Toast.makeText(getApplicationContext(), Global.getResourceText("msg_internet_not_available"), Toast.LENGTH_LONG).show();
                                    btnLogin.setEnabled(true);
                                }
                            }

                        } catch (Exception e) {
                            btnLogin.setEnabled(true);
                            e.printStackTrace();
                        }
                    }
                } else {
                    if (isInternetPresent) {
                        SyncServices syncServices = new SyncServices();
                        syncServices.executeInitialResources(ActivityLogin.this, initrequest);
                    } else {
                        Toast.makeText(getApplicationContext(), "Internet Not Available", Toast.LENGTH_LONG).show();
                    }
                }


            }


        });
    }

    @Override
    public void GPSServiceCallback(int requestCode, boolean success, double latitude, double longitude) {
        // Acts only on a successful fix for the SOS request code and ignores every other request.
        if (requestCode == R.integer.SOSMESSAGE && success) {
            // The location is sent as "latitude,longitude", so 12.5 and 77.25 become "12.5,77.25".
            new SyncServices().executeSOSMessage(ActivityLogin.this, latitude + "," + longitude, actionId);
        }
    }

    public void workStart() {
        work.setAlarm(this);
    }

    public void workStop() {
        work.cancelAlarm(this);
    }

    private void CreateLanguageDropdown() {
        // The entries must be in the same order as languages, because onItemSelected uses the
        // spinner position as an index into that list.
        ArrayList spinnerArray = language.getLanguagesForDropdown();
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, spinnerArray);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ddlLanguage.setAdapter(spinnerArrayAdapter);

        ddlLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // For example, choosing the third entry (position 2) stores languages.get(2).nId
                // as the app language.
                Global.nAppLanguage = languages.get(position).nId;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Copies the database file to files/backupdb.db on external storage. Nothing is copied unless
     * storage is writable and the database file exists.
     */
    private void writeToSD() throws IOException {
        File sd = Environment.getExternalStorageDirectory();
        if (sd.canWrite()) {
            Log.i("can write", "yes");
            File currentDB = new File(db.dbPath);

            File backupDB = new File(sd + "/files/", "backupdb.db");
            if (currentDB.exists()) {
                Log.i("db exists", "yes");

                FileChannel src = new FileInputStream(currentDB).getChannel();
                Log.i("db exists", "1");
                FileChannel dst = new FileOutputStream(backupDB).getChannel();
                Log.i("db exists", "2");
                // Copies src.size() bytes, starting at offset 0 in the destination.
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();
            }
        }
    }

    /**
     * Copies the database file to a file named MYDB at the root of external storage, working
     * through a 1024-byte buffer.
     */
    public void backupDatabase() throws IOException {
        //Database Path
        File dbFile = new File(db.dbPath);
        FileInputStream fis = new FileInputStream(dbFile);

        Log.i("can write", "yes");
        String outFileName = Environment.getExternalStorageDirectory() + "/MYDB";
        OutputStream output = new FileOutputStream(outFileName);
        Log.i("new function", "yes");
        //transfer bytes from the input file to the output file
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at the end of the file, which ends the loop.
        while ((length = fis.read(buffer)) > 0) {
            output.write(buffer, 0, length);
        }
        //Close the streams
        output.flush();
        output.close();
        fis.close();
    }

    @Override
    public void asyncCallback(int requestCode, boolean success, Object from) {
        // Replies for other request codes, and failed downloads, are ignored. languages then stays
        // empty, so the next login click retries the download.
        if (requestCode == initrequest && success) {
            // Reads the list again, because the download has just filled the local tables.
            languages = language.getLanguages();

            if (languages.size() > 0) {
                Global.nAppLanguage = 1;
                ddlLanguage = (Spinner) findViewById(R.id.spnLanguage);
                CreateLanguageDropdown();
                // Repeats the setup that onCreate does when languages are already stored.
                Global.getViews(this, findViewById(android.R.id.content));
                Global.setResources(this);
            }
        }
    }

    public void loadLocale() {
        SharedPreferences prefs = getSharedPreferences("CommonPrefs",
                MODE_PRIVATE);
        // An empty default means no language has been saved, and changeLang then returns without
        // changing anything.
        String language = prefs.getString("Language", "");
        changeLang(language);
    }

    public void saveLocale(String lang) {
        //Get the shared preferences
        SharedPreferences pref = getSharedPreferences("CommonPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("Language", lang);
        // commit writes the preference synchronously, so it is stored before the locale is
        // applied.
        editor.commit();
    }

    public void changeLang(String lang) {
        // With an empty code, myLocale stays null and onConfigurationChanged leaves the system
        // locale untouched.
        if (lang.equalsIgnoreCase(""))
            return;
        myLocale = new Locale(lang);
        // Saves the language even when it was just read from preferences, which rewrites the same
        // value.
        saveLocale(lang);
        Locale.setDefault(myLocale);
        android.content.res.Configuration config = new android.content.res.Configuration();
        config.locale = myLocale;
        // Replaces the base context's resource configuration, so the strings reloaded by
        // updateTexts come from the new locale.
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
        //the below code is used to update text when user decided to switch between languages
        updateTexts();
    }

    private void updateTexts() {
        Toast.makeText(context, "Here", Toast.LENGTH_SHORT).show();
        // Reloads the three visible texts, because views already on screen do not refresh on their
        // own after a locale change.
        btnLogin.setText(R.string.Login);
        txtPassword.setHint(R.string.password);
        txtUsername.setHint(R.string.email);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the chosen locale, because a rotation or another configuration change would
        // otherwise reset it to the system locale.
        if (myLocale != null) {
            newConfig.locale = myLocale;
            Locale.setDefault(myLocale);
            getBaseContext().getResources().updateConfiguration(newConfig,
                    getBaseContext().getResources().getDisplayMetrics());
        }
    }

}
