/*
 * Base screen that supplies the shared options menu and empty IAsyncResponse callbacks. Subclasses
 * must call setContext with themselves before the menu is built, because onCreateOptionsMenu hands
 * context to Global.setupBadge and the save item casts context to the concrete form activity. The
 * menu handler starts template-version syncing, logout, the inbox, saving or a confirmed forced
 * update, and always returns the superclass result.
 */
package co.fendezo.pocketsurvey;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import co.fendezo.pocketsurvey.async.SyncServices;
import co.fendezo.pocketsurvey.async.asyncAppUpdate;
import co.fendezo.pocketsurvey.db.TblAnswers;
import co.fendezo.pocketsurvey.db.TblSurveys;
import co.fendezo.pocketsurvey.misc.Global;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class BaseActivity extends AppCompatActivity implements IAsyncResponse {

    TblAnswers tblAnswers = new TblAnswers();
    TblSurveys tblSurveys = new TblSurveys();
    /**
     * Set only through setContext; stays null until a subclass calls it.
     */
    Context context;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setContext(final Context context) {
        this.context = context;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        Global.gMenu = menu;
        final MenuItem menuItem = menu.findItem(R.id.action_inbox);
        View actionView = menuItem.getActionView();
        // The badge text view is kept in Global and refreshed at once through setupBadge.
        Global.textCartItemCount = (TextView) actionView.findViewById(R.id.cart_badge);
        Global.setupBadge(this.context);

        // The inbox item has a custom action view that takes taps itself, so clicks on it are
        // passed back to onOptionsItemSelected to reach the inbox branch.
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(menuItem);
            }
        });
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if (id == R.id.action_sync) {
            // The single-question flag is cleared and a fresh list for changed template survey ids
            // is made before the version check runs; with no stored surveys nothing starts.
            Global.syncDataSingleQ = false;

            ArrayList<TblSurveys> lstSurveys = this.tblSurveys.getSurveys();
            if (lstSurveys.size() > 0) {
                Global.lstChangeTemplateSurveyIds = new ArrayList<>();
                SyncServices syncServices = new SyncServices();
                syncServices.executeCheckTemplateVersion(this, lstSurveys);
            }
        } else if (id == R.id.action_appupdate) {
            // With stored answers only a data-syncing toast appears; with none this item does
            // nothing.
            if (this.tblAnswers.hasAnswers()) {
                Toast.makeText(this, Global.getResourceText("msg_data_syncing"), Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.action_logout) {
            Intent intent = new Intent(this, ActivityLogin.class);
            startActivity(intent);
            finish();
        } else if (id == R.id.action_inbox) {
            Intent intent = new Intent(this, ActivityInbox.class);
            startActivity(intent);
        } else if (id == R.id.action_settings) {
            Toast.makeText(this, Global.getResourceText("msg_settings_not_available"), Toast.LENGTH_LONG).show();
        } else if (id == R.id.action_save) {
            // The runtime class of this activity picks the cast, so context must be this same
            // activity for the cast to hold.
            if (this.getClass().equals(ActivitySurveyForm.class)) {
                ((ActivitySurveyForm) this.context).Save();
            } else if (this.getClass().equals(ActivitySurveyFormTabbed.class)) {
                ((ActivitySurveyFormTabbed) this.context).Save();
            }
        } else if (id == R.id.action_syncsurvey) {
            // The forced update runs only after the user confirms the warning that unsynced data
            // will be lost; No just closes the dialog.
            new AlertDialog.Builder(this)
                    .setTitle(Global.getResourceText("lbl_title_message_confirmation"))
                    .setMessage(Global.getResourceText("msg_unsyc_data_lost"))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(Global.getResourceText("btn_yes_dialog"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            new asyncAppUpdate().executeForceUpdate(context);
                        }

                    })
                    .setNegativeButton(Global.getResourceText("btn_no_dialog"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }
        return super.onOptionsItemSelected(item);
    }

    private void writeToSD() throws IOException {
        // Copies the database file named by the helper to pocketsurvey.db at the external storage
        // root, only when that directory is writable and the database file exists.
        File sd = Environment.getExternalStorageDirectory();
        // write File to dir
        if (sd.canWrite()) {
            File currentDB = new File(Global.Helper.getDatabaseName());
            File backupDB = new File(sd, "pocketsurvey.db");
            if (currentDB.exists()) {
                FileInputStream fis = new FileInputStream(currentDB);
                FileChannel src = fis.getChannel();
                FileOutputStream fos = new FileOutputStream(backupDB);
                FileChannel dst = fos.getChannel();
                //Copies data from a source channel to this channel
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();
            }
        }
    }

    /**
     * These empty callbacks let subclasses override only what they need; ActivitySurveys and
     * ViewQuestionnaires override GPSServiceCallback.
     */
    @Override
    public void GPSServiceCallback(int actionId, boolean gSuccess, double gLatitude, double gLongitude) {

    }

    @Override
    public void AsyncSuccess(Object obj) {

    }

    @Override
    public void AsyncFailure(Object obj) {

    }

    @Override
    public void asyncCallback(int actionId, boolean gSuccess, Object obj) {

    }
}
