/*
 * Shows the survey categories from the local database as a list and opens the survey screen for a
 * tapped category, passing its id through the static ActivitySurveys.nCatId. When the GPS provider
 * is on, a floating button opens a grid of template messages. Tapping one stores its id in
 * nMessageId, builds a fresh GoogleApiClient and connects it. The shared GoogleLocationAPIListner
 * then reads the last known location in onConnected and, if online, sends the coordinates with
 * that id through SyncServices. Every callback path ends by disconnecting the client. An FTP photo
 * upload helper and an update-check task sit alongside these.
 */
package co.fendezo.pocketsurvey;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import co.fendezo.pocketsurvey.adapters.CategoryRowAdapter;
import co.fendezo.pocketsurvey.adapters.MessagesAdapter;
import co.fendezo.pocketsurvey.async.SyncServices;
import co.fendezo.pocketsurvey.db.FtpAndroidClient;
import co.fendezo.pocketsurvey.db.MySQLiteHelper;
import co.fendezo.pocketsurvey.db.TblCategories;
import co.fendezo.pocketsurvey.db.TblTemplateMessages;
import co.fendezo.pocketsurvey.misc.Global;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;

public class ActivityCategories extends BaseActivity {

    public ListView listView;
    public ProgressDialog progress;
    /**
     * Filled in onCreate and overwritten by CheckAppUpdates; the location callback does its own
     * connectivity check in a local variable instead.
     */
    Boolean isInternetPresent = false;
    FloatingActionButton fab;
    Dialog dialog;
    MySQLiteHelper db;
    ArrayList<TblCategories> cat = new ArrayList<TblCategories>();
    TblCategories tblCategories = new TblCategories();
    String message;
    /**
     * Written by the message grid tap before the client connects and read later in onConnected, so
     * it holds the id of the most recently tapped message.
     */
    int nMessageId;
    /**
     * One listener instance serves as both the connection callback and the failure callback for
     * every client built from the message dialog.
     */
    GoogleLocationAPIListner listner = new GoogleLocationAPIListner();
    /**
     * Replaced on each message tap; the listener's callbacks always act on whichever client was
     * built last.
     */
    private GoogleApiClient googleApiClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_categories);
        db = Global.Helper;
        this.setContext(this);
        listView = (ListView) findViewById(R.id.list);

        isInternetPresent = Global.isConnectedToInternet(getApplicationContext());

        CategoryRowAdapter adapter = new CategoryRowAdapter(ActivityCategories.this,
                generateData());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView label = (TextView) view.findViewById(R.id.label);
                // The row label's tag carries the category id as text; ids 101, 102 and 103 are
                // excluded below, so tapping those rows opens nothing.
                String nkey = label.getTag().toString();
                int intKey = Integer.valueOf(nkey);
                if (intKey != 101 && intKey != 102 && intKey != 103) {
                    // The id goes to the next screen through a static field rather than the
                    // intent, so it must be set before startActivity.
                    ActivitySurveys.nCatId = intKey;
                    Intent intent = new Intent(ActivityCategories.this, ActivitySurveys.class);
                    startActivity(intent);
                }
            }

        });

        fab = (FloatingActionButton) findViewById(R.id.btnFabMessage);
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LocationManager mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                // Only the GPS provider is checked; when it is off, the user gets the GPS settings
                // alert instead of the dialog.
                boolean enabled = mlocManager
                        .isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (enabled) {
                    // Kept in a field so that onDestroy can dismiss it.
                    dialog = new Dialog(ActivityCategories.this, R.style.MyMaterialTheme);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setTitle("SOS Messages");
                    dialog.setContentView(R.layout.custom_message_dialog);
                    GridView grid = (GridView) dialog.findViewById(R.id.grdMessages);
                    TblTemplateMessages tblTemplateMessages = new TblTemplateMessages();
                    ArrayList<TblTemplateMessages> messages = tblTemplateMessages.getTemplateMessages();
                    grid.setAdapter(new MessagesAdapter(ActivityCategories.this, R.layout.item_list_message, messages));
                    grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            ImageView imgMessage = (ImageView) view.findViewById(R.id.imgMessage);
                            // The tag is the message's position in the list; its id is sent with
                            // the SOS once the location is known.
                            nMessageId = messages.get(Integer.parseInt(imgMessage.getTag().toString())).nId;
                            // A new client is built on each tap with the shared listener, and
                            // connect returns at once; the SOS itself is sent later from
                            // onConnected.
                            googleApiClient = new GoogleApiClient.Builder(context, listner, listner)
                                    .addApi(LocationServices.API)
                                    .build();
                            googleApiClient.connect();
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else {
                    Global.getAlertGPSSettings(ActivityCategories.this).create().show();
                }
            }
        });
        setupToolbar();
    }

    public void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps an open message dialog from outliving the activity's window.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Builds one list item per category row, in the order getAllCategories returns them, pairing
     * the name with the id as a string; for example, a category with id 7 named Roads gives
     * Item("Roads", "7"). An empty table yields an empty list.
     */
    private ArrayList<Item> generateData() {
        ArrayList<Item> items = new ArrayList<Item>();
        cat = tblCategories.getAllCategories();
        for (TblCategories itemc : cat) {
            items.add(new Item(itemc.strName, String.valueOf(itemc.nId)));

        }
        cat.size();
        return items;
    }

    /**
     * Connects to the configured FTP host on port 21 and uploads the named file from the public
     * DCIM folder under the same name. It returns true only if every step finished without
     * throwing; any exception is swallowed and gives false.
     */
    private boolean UploadPhoto(String filename) {
        boolean bUploaded = false;
        String localImageFilePath, serverFileName;
        try {
            FtpAndroidClient ftpClient = new FtpAndroidClient();
            ftpClient.ftpConnect(Global.ftpPath, Global.ftpUsername,
                    Global.ftpPassword, 21);
            localImageFilePath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), filename).getPath();
            serverFileName = filename;
            ftpClient.ftpUpload(localImageFilePath, serverFileName, "1");
            bUploaded = true;
        } catch (Exception e) {

        }

        return bUploaded;
    }

    /**
     * doInBackground only refreshes isInternetPresent and returns an empty string that is not
     * used; onPostExecute branches on bisUpdated and shows message.
     */
    public class CheckAppUpdates extends AsyncTask<String, Void, String> {
        String message = "";
        boolean bisUpdated = false;

        @Override
        protected String doInBackground(String... params) {

            try {

                isInternetPresent = Global.isConnectedToInternet(ActivityCategories.this);
                if (isInternetPresent == true) {
                }
            } catch (Exception e) {

            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // progress must already be assigned before the task runs, because it is hidden and
            // dismissed here without a null check.
            progress.hide();
            progress.dismiss();
            // When bisUpdated is true the user is sent to login and this activity is finished;
            // otherwise message is shown as a toast.
            if (bisUpdated) {
                Intent intent = new Intent(ActivityCategories.this, ActivityLogin.class);
                startActivity(intent);
                finish();
            } else {
                Toast.makeText(ActivityCategories.this, message, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {

            super.onProgressUpdate(values);
        }


    }

    /**
     * Connection callbacks for the SOS client; every path ends by disconnecting googleApiClient,
     * so no client stays connected after one attempt.
     */
    public class GoogleLocationAPIListner implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

        @Override
        public void onConnected(Bundle bundle) {
            // Both fine and coarse permission must be granted; if either is missing a toast is
            // shown and the client is disconnected.
            if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // getLastLocation returns null when no fix is cached; then the user is told and
                // nothing is sent.
                Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                if (location == null) {
                    Toast.makeText(context, "GPS Update Failed", Toast.LENGTH_LONG).show();
                    googleApiClient.disconnect();
                    return;
                }
                // The coordinates are sent as one "latitude,longitude" string; for example, 12.5
                // and -3.25 give "12.5,-3.25".
                String strLatitude = String.valueOf(location.getLatitude());
                String strLongitude = String.valueOf(location.getLongitude());
                Boolean isInternetPresent = Global.isConnectedToInternet(context);
                // When offline, the SOS is dropped without telling the user, and the client is
                // still disconnected.
                if (isInternetPresent) {
                    new SyncServices().executeSOSMessage(context, strLatitude + "," + strLongitude, nMessageId);
                }
                googleApiClient.disconnect();

            } else {
                Toast.makeText(context, "Pocket Survey needs GPS Permissions", Toast.LENGTH_LONG).show();
                googleApiClient.disconnect();
            }
        }

        /**
         * A suspension ends the attempt without sending anything.
         */
        @Override
        public void onConnectionSuspended(int i) {

            googleApiClient.disconnect();
        }

        /**
         * A failed connection likewise ends the attempt without sending anything.
         */
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            googleApiClient.disconnect();
        }
    }
}
