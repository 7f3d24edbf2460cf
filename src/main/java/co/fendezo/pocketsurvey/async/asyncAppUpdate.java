/*
 * Raises the stored database version by one and rebuilds the shared database helper with that new
 * number when the device is online. The work runs on a background AsyncTask. When it finishes, the
 * login screen opens on success, or a short toast says there is no internet connection.
 */
package co.fendezo.pocketsurvey.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import co.fendezo.pocketsurvey.ActivityLogin;
import co.fendezo.pocketsurvey.db.MySQLiteHelper;
import co.fendezo.pocketsurvey.db.TblSettings;
import co.fendezo.pocketsurvey.misc.Global;

public class asyncAppUpdate {
	private Context context;
	private ProgressDialog progress;
	private TblSettings _Settings;

	/**
	 * Stores the context before starting the task because both the background work and
	 * onPostExecute read it.
	 */
	public void executeForceUpdate(Context context) {
		this.context = context;
		new forceUpdate().execute();
	}

	public class forceUpdate extends AsyncTask<String, Void, String> {
		String message="";
		/**
		 * Set only after the helper has been stored in Global, so onPostExecute opens the login
		 * screen only when the whole sequence completed.
		 */
		boolean bisUpdated=false;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			int nVersion=0;
			MySQLiteHelper Helper1 ;
			try {
				if(Global.isConnectedToInternet(context)) {


					 // Example: a stored version of 3 is saved back as 4 and the helper is built
					 // with version 4.
					 nVersion=Global.getDatabaseVersion(context);
					nVersion++;
					Global.setDatabaseVersion(nVersion,context);
					 Helper1 = new MySQLiteHelper(context, Global.DATABASE_NAME, nVersion);

					nVersion=Global.getDatabaseVersion(context);

					Global.Helper=Helper1;
					bisUpdated=true;

				}
			} catch (Exception ex) {
			}

			return "";
		}

		@Override
		protected void onPostExecute(String result) {

				if(bisUpdated){
					Intent myIntent = new Intent(context, ActivityLogin.class);
					context.startActivity(myIntent);

				}else {

					Toast.makeText(context, Global.getResourceText("msg_internet_not_available"), Toast.LENGTH_SHORT).show();
				}

		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

	}
}
