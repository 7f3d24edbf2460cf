/*
 * Process-wide static state and helpers: the logged-in user, last location, survey ids, the
 * options menu and views awaiting localized text sit in public static fields that other classes
 * read and write. Localization runs in two steps: getViews collects supported views into viewList,
 * then setResources replaces their text from TblAppResources. Permissions are checked and
 * requested through a context that must be a BaseActivity, and all preference helpers share one
 * private SharedPreferences file. SOAP calls go to an endpoint chosen from the pocketsurvey.server
 * property, and the remaining helpers format the current date and time in UTC or the Persian
 * calendar.
 */
package co.fendezo.pocketsurvey.misc;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import co.fendezo.pocketsurvey.BaseActivity;
import co.fendezo.pocketsurvey.R;
import co.fendezo.pocketsurvey.db.MySQLiteHelper;
import co.fendezo.pocketsurvey.db.TblAppResources;
import co.fendezo.pocketsurvey.db.TblFCMMessages;
import co.fendezo.pocketsurvey.db.TblSettings;
import co.fendezo.pocketsurvey.db.TblUsers;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import saman.zamani.persiandate.PersianDate;
import saman.zamani.persiandate.PersianDateFormat;

public class Global {
    public static int nAppLanguage = 1;
    /**
     * Shared database helper. Read it through getHelper, which creates it on first use, rather
     * than reading the field directly.
     */
    public static MySQLiteHelper Helper;
    public static String DATABASE_NAME = "PocketSurvey.db";// Database Name
    public static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
    public static Menu gMenu;
    public static boolean recording = false;
    public static TblUsers user;
    /**
     * Filled by getViews and read by setResources. getViews only appends, so views collected on an
     * earlier screen stay in the list until something clears it.
     */
    public static List<View> viewList = new ArrayList<View>();
    public static int insertIndex = -1;
    public static Location lastLocation;
    public static double gLongitude, gLatitude;
    public static List<Integer> lstNumberBoxIds = new ArrayList<Integer>();
    public static List<Integer> lstChangeTemplateSurveyIds = new ArrayList<Integer>();
    public static String strQuestionairCode = "";
    public static String strSurveyLanguage = "0";
    public static String strQuestionnaireNoForAddEdit;
    public static boolean syncDataSingleQ = false;
    public static String strGCMProjectNumber = "GCM_PROJECT_NUMBER";
    public static int nSurveyId;
    public static int nUserTrackingFrequency = 1; //set the user tracking frequency
    public static int nPushMessageFrequency = 1; //set the push message frequency
    public static int nAlarmRequestCode = 10050; //alarm manager request code
    public static int nPushMessageAlarmRequestCode = 10051; //alarm manager request code
    /**
     * Readable labels of permissions that are denied and for which no rationale is due. Both
     * permissionsGranted and askPermissionsFromUser replace this list on every call.
     */
    public static List<String> permissionsNeeded;
    public static boolean bitNumberCorrect = true;
    public static TextView textCartItemCount;
    // "host:port" of the SOAP service, given as the system property pocketsurvey.server; the FTP
    // server runs on the same host. Unset, the app talks to its own servers.
    private static final String strServer = System.getProperty("pocketsurvey.server");
    /**
     * Splitting at ':' keeps only the host part, so the FTP client gets no port. A value without a
     * colon is used whole.
     */
    public static String ftpPath = strServer == null ? "files.example" : strServer.split(":")[0];
    public static String ftpUsername = "ftpuser";
    public static String ftpPassword = "FTP_PASSWORD";
    public static boolean isTrackingEnabled = false;
    private static String strWebServiceNameSpace;
    /**
     * Root folder on shared external storage, not the app-specific directory.
     * getLanguagesImagesDirectory builds on it, while getSOSImagesDirectory uses the app's own
     * external files directory instead.
     */
    public static String strAppDataDir = Environment.getExternalStorageDirectory().getPath() + "/PocketSurvey/";

    /**
     * Reads back what setDatabaseVersion stored. When no value has been stored yet, it reports 1.
     */
    public static int getDatabaseVersion(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        int nVersion = prefs.getInt("dbVersion", 1);

        return nVersion;

    }

    /**
     * The helper is built with the application context, so the shared instance does not keep the
     * first caller's activity alive. Later calls return that same instance whatever context they
     * pass.
     */
    public static MySQLiteHelper getHelper(Context context) {
        if (Helper == null) {
            Helper = new MySQLiteHelper(context.getApplicationContext());
        }

        return Helper;

    }

    /**
     * Does nothing until a menu with action_inbox and its action view is inflated. The badge is
     * capped at 99, so 150 unread shows "99".
     */
    public static void setupBadge(Context context) {
        if (gMenu == null)
            return;
        TblFCMMessages tbMessages = new TblFCMMessages(context);
        int nCount = tbMessages.getByStatus();

        // The action view of action_inbox is looked up on each call, so the badge shows the count
        // from TblFCMMessages.getByStatus at the moment setupBadge runs. The menu item must have
        // an action view containing cart_badge.
        TextView tvCount = (TextView) gMenu.findItem(R.id.action_inbox).getActionView().findViewById(R.id.cart_badge);
        if (tvCount != null) {
            if (nCount == 0)
                tvCount.setText("0");
            else
                tvCount.setText(String.valueOf(Math.min(nCount, 99)));

        }
    }

    /**
     * Returns the current Persian date as day-month-year without zero padding, which is the
     * reverse of the order GetDate uses.
     */
    public static String getCuurentDatePersian() {
        PersianDate pdate = new PersianDate();
        PersianDateFormat pdformater1 = new PersianDateFormat();
        String date = pdformater1.format(pdate);
        return pdate.getShDay() + "-" + pdate.getShMonth() + "-" + pdate.getShYear();
    }
    /**
     * Returns the Persian solar year of the current moment. The month and day getters below work
     * the same way, each on its own new PersianDate.
     */
    public static int getCurrentDataYearPersian() {
        PersianDate pdate = new PersianDate();
        PersianDateFormat pdformater1 = new PersianDateFormat();
        String date = pdformater1.format(pdate);
        return pdate.getShYear();
    }

    public static int getCurrentPersianMonth() {
        PersianDate pdate = new PersianDate();
        PersianDateFormat pdformater1 = new PersianDateFormat();
        String date = pdformater1.format(pdate);
        return pdate.getShMonth();
    }
    public static int getCurrentPersianDay() {
        PersianDate pdate = new PersianDate();
        PersianDateFormat pdformater1 = new PersianDateFormat();
        String date = pdformater1.format(pdate);
        return pdate.getShDay();
    }
    /**
     * Asks the library for the number of days in the given Persian year and month. The current
     * date created here does not affect the result.
     */
    public static int getPersianDaysOfMonth(int nYear,int nMonth) {
        PersianDate pdate = new PersianDate();
        PersianDateFormat pdformater1 = new PersianDateFormat();
        String date = pdformater1.format(pdate);
         return pdate.getMonthDays(nYear,nMonth);

    }    

    /**
     * Runs the same eleven checks as askPermissionsFromUser without prompting. It returns false
     * only when some permission is denied and no rationale is due for it. A denied permission that
     * still has a rationale pending does not make it return false, and below Android 6.0 every
     * check passes.
     */
    public static boolean permissionsGranted(Context context) {
        permissionsNeeded = new ArrayList<>();
        List<String> permissionsList = new ArrayList<>();



        if (!addPermission(context, permissionsList, Manifest.permission.ACCESS_NETWORK_STATE))
            permissionsNeeded.add("Access Network State");
        if (!addPermission(context, permissionsList, Manifest.permission.INTERNET))
            permissionsNeeded.add("Internet");
        if (!addPermission(context, permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            permissionsNeeded.add("Write External Storage");
        if (!addPermission(context, permissionsList, Manifest.permission.RECORD_AUDIO))
            permissionsNeeded.add("Access Mic");
        if (!addPermission(context, permissionsList, Manifest.permission.ACCESS_COARSE_LOCATION))
            permissionsNeeded.add("Access Coarse Location");
        if (!addPermission(context, permissionsList, Manifest.permission.ACCESS_FINE_LOCATION))
            permissionsNeeded.add("Access Fine Location");
        if (!addPermission(context, permissionsList, Manifest.permission.READ_EXTERNAL_STORAGE))
            permissionsNeeded.add("Read External Storage");
        if (!addPermission(context, permissionsList, Manifest.permission.RECEIVE_BOOT_COMPLETED))
            permissionsNeeded.add("Access Boot Completed");
        if (!addPermission(context, permissionsList, Manifest.permission.CAMERA))
            permissionsNeeded.add("Access Camera");
        if (!addPermission(context, permissionsList, Manifest.permission.ACCESS_WIFI_STATE))
            permissionsNeeded.add("Access Wifi");
        if (!addPermission(context, permissionsList, Manifest.permission.READ_PHONE_STATE))
            permissionsNeeded.add("Phone State");


        return permissionsNeeded.size() > 0 ? false : true;
    }

    /**
     * Returns the SOSImages folder under the app-specific external pictures directory and creates
     * it on first use. Any exception gives null, so callers must check the result before using it.
     */
    public static File getSOSImagesDirectory(Context context) {
        try {
            ContextWrapper cw = new ContextWrapper(context);
            File directory = cw.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            String strCertificateImageFolderName = "SOSImages";

            directory = new File(directory + "/" + strCertificateImageFolderName + "/");

            if (!directory.exists()) {
                directory.mkdirs();// make a directory
                File noMediaFile = new File(directory, ".nomedia");

            }
            return directory;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Same pattern under strAppDataDir. When the folder is new, it also writes an empty .nomedia
     * marker so media scanners skip these images. An I/O error while doing so returns null.
     */
    public static File getLanguagesImagesDirectory() {
        try {
            String strLanguageImagesFolder = "LanguageImages";

            File directory = new File(strAppDataDir + "/" + strLanguageImagesFolder + "/");

            if (!directory.exists()) {
                directory.mkdirs();// make a directory
                File noMediaFile = new File(directory, ".nomedia");
                noMediaFile.createNewFile();

            }
            return directory;
        } catch (Exception ex) {
            return null;
        }
    }

    public static boolean fileExists(String fileName) {
        File fileInternal = new File(fileName);
        if (fileInternal.exists())
            return true;

        return false;
    }

    /**
     * Walks the view tree depth first and recurses into every ViewGroup whether or not it has an
     * id. A leaf is added only if it has an id and its class is exactly one of the three AppCompat
     * types, so subclasses are skipped. The id matters because setResources keys its lookup on the
     * id's entry name.
     */
    public static void getViews(final Context context, View rootView) {
        if (!(rootView instanceof ViewGroup) && rootView.getId() != View.NO_ID) {
            // its not a ViewGroup - add supported views

            if (rootView.getClass() == AppCompatEditText.class)
                viewList.add(rootView);
            else if (rootView.getClass() == AppCompatTextView.class)
                viewList.add(rootView);
            else if (rootView.getClass() == AppCompatButton.class)
                viewList.add(rootView);
        } else if (rootView instanceof ViewGroup) {
            // recursively add children if its a ViewGroup
            for (int i = 0; i < ((ViewGroup) rootView).getChildCount(); i++) {
                View child = ((ViewGroup) rootView).getChildAt(i);
                getViews(context, child);
            }
        }
    }

    /**
     * Must run after getViews has filled viewList. Each view's id entry name is the lookup key, so
     * a button with id btn_save takes the row keyed btn_save. Text views and buttons get new text,
     * edit texts get the text as a hint, and a missing or empty row leaves the layout's text
     * unchanged.
     */
    public static void setResources(final Context context) {
        TblAppResources tbAppRes = new TblAppResources();
        TblAppResources appRes;

        for (View v : viewList) {
            if (v.getClass() == AppCompatTextView.class) {
                appRes = tbAppRes.getResources(context.getResources().getResourceEntryName(v.getId()));
                if (appRes != null && !appRes.strText.isEmpty())
                    ((AppCompatTextView) v).setText(appRes.strText);
            } else if (v.getClass() == AppCompatEditText.class) {
                appRes = tbAppRes.getResources(context.getResources().getResourceEntryName(v.getId()));
                if (appRes != null && !appRes.strText.isEmpty())
                    ((AppCompatEditText) v).setHint(appRes.strText);
            } else if (v.getClass() == AppCompatButton.class) {
                appRes = tbAppRes.getResources(context.getResources().getResourceEntryName(v.getId()));
                if (appRes != null && !appRes.strText.isEmpty())
                    ((AppCompatButton) v).setText(appRes.strText);
            }
        }
    }

    /**
     * Precondition: a row must exist for strKey, because the lookup result is dereferenced here
     * without a null check.
     */
    public static String getResourceText(String strKey) {
        Log.i("key", strKey);
        TblAppResources tbAppRes = new TblAppResources();

        return tbAppRes.getResources(strKey).strText;

    }

    /**
     * context must be a BaseActivity, because both the checks and the request are made on it. The
     * system reports the outcome to that activity under REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS.
     */
    public static void askPermissionsFromUser(final Context context) {
        permissionsNeeded = new ArrayList<>();
        final List<String> permissionsList = new ArrayList<>();

        if (!addPermission(context, permissionsList, Manifest.permission.ACCESS_NETWORK_STATE))
            permissionsNeeded.add("Access Network State");
        if (!addPermission(context, permissionsList, Manifest.permission.INTERNET))
            permissionsNeeded.add("Internet");
        if (!addPermission(context, permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            permissionsNeeded.add("Write External Storage");
        if (!addPermission(context, permissionsList, Manifest.permission.RECORD_AUDIO))
            permissionsNeeded.add("Access Mic");
        if (!addPermission(context, permissionsList, Manifest.permission.ACCESS_COARSE_LOCATION))
            permissionsNeeded.add("Access Coarse Location");
        if (!addPermission(context, permissionsList, Manifest.permission.ACCESS_FINE_LOCATION))
            permissionsNeeded.add("Access Fine Location");
        if (!addPermission(context, permissionsList, Manifest.permission.READ_EXTERNAL_STORAGE))
            permissionsNeeded.add("Read External Storage");
        if (!addPermission(context, permissionsList, Manifest.permission.RECEIVE_BOOT_COMPLETED))
            permissionsNeeded.add("Access Boot Completed");
        if (!addPermission(context, permissionsList, Manifest.permission.CAMERA))
            permissionsNeeded.add("Access Camera");
        if (!addPermission(context, permissionsList, Manifest.permission.ACCESS_WIFI_STATE))
            permissionsNeeded.add("Access Wifi");
        if (!addPermission(context, permissionsList, Manifest.permission.READ_PHONE_STATE))
            permissionsNeeded.add("Phone State");


        // permissionsList holds every denied permission, while permissionsNeeded holds only the
        // labels of those with no rationale due. If any such label exists, the user first sees an
        // explanation; otherwise the request goes straight out.
        if (permissionsList.size() > 0) {
            if (permissionsNeeded.size() > 0) {
                // Labels are joined in check order. For example, a denied mic and camera give the
                // msg_permission text followed by "Access Mic, Access Camera".
                String message = getResourceText("msg_permission") + permissionsNeeded.get(0);
                for (int i = 1; i < permissionsNeeded.size(); i++)
                    message = message + ", " + permissionsNeeded.get(i);
                // OK requests every denied permission, including those that had no label. Cancel
                // has no listener, so it only closes the dialog and nothing is requested.
                showMessageOKCancel(context, message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                    ((BaseActivity) context).requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
                                            REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                            }
                        });
                // Returning here stops the direct request below from firing while the dialog is
                // still waiting for the user.
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ((BaseActivity) context).requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);

        }
    }

    /**
     * Button captions come from the TblAppResources keys btn_ok_dialog and btn_cancel_dialog, so
     * rows for both keys have to exist.
     */
    public static void showMessageOKCancel(Context context, String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(getResourceText("btn_ok_dialog"), okListener)
                .setNegativeButton(getResourceText("btn_cancel_dialog"), null)
                .create()
                .show();
    }

    /**
     * On Android 6.0 and later, a permission that is not granted is added to permissionsList. The
     * method returns false only when that permission is denied and
     * shouldShowRequestPermissionRationale is false. Below 6.0, runtime checks do not apply and it
     * returns true.
     */
    public static boolean addPermission(final Context context, List<String> permissionsList, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (((BaseActivity) context).checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(permission);
                // Check for Rationale Option
                if (!((BaseActivity) context).shouldShowRequestPermissionRationale(permission))
                    return false;
            }
        }
        return true;
    }

    /**
     * Returns the versionName from the installed package info, or an empty string if the lookup
     * throws.
     */
    public static String getCurrentAppVersion(Context context) {
        String strVersion = "";
        try {
            final String packageName = context.getPackageName();

            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            strVersion = packageInfo.versionName;
        } catch (Exception e) {
            Log.d("error while update", e.getMessage());
        }

        return strVersion;
    }
    /**
     * Loads the stored tracking frequency into nUserTrackingFrequency. The setting must hold an
     * integer string, otherwise Integer.parseInt throws to the caller. setnPushMessageFrequency
     * below does the same for the push message frequency.
     */
    public static void setUserTrackingFrequency(){
        String strTrackingFrequency ="";
        strTrackingFrequency = new TblSettings().getByKey(TblSettings.TblSettingsKeys.UserTrackingFrequency.toString()).strValue;
        nUserTrackingFrequency = Integer.parseInt(strTrackingFrequency);
    }

    public static void setnPushMessageFrequency(){
        String strPushMessageFrequency ="";
        strPushMessageFrequency = new TblSettings().getByKey(TblSettings.TblSettingsKeys.PushMessageFrequency.toString()).strValue;
        nPushMessageFrequency = Integer.parseInt(strPushMessageFrequency);
    }

    /**
     * Only the exact string "1" enables tracking; any other stored value, including "true",
     * disables it.
     */
    public static void setIsTrackingEnabled(){
        String strTrackingEnable ="";
        strTrackingEnable = new TblSettings().getByKey(TblSettings.TblSettingsKeys.UserTrackingEnabled.toString()).strValue;
        if(strTrackingEnable.equals("1")) {
            isTrackingEnabled = true;
        }
        else {
            isTrackingEnabled = false;
        }
    }

    /**
     * Written with apply, so the new version is visible to getDatabaseVersion at once while the
     * disk write happens asynchronously.
     */
    public static void setDatabaseVersion(int nVersion,Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putInt("dbVersion", nVersion).apply();

    }

    public static void setGCMId(String strVal, Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putString("gcmid", strVal).apply();


    }

    /**
     * Returns the id saved by setGCMId, or an empty string when none has been saved.
     */
    public static String getGCMId(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        String gcmid = prefs.getString("gcmid", "");

        return gcmid;

    }

    /**
     * Every preference helper here goes through this one private file named after the package, so
     * the keys dbVersion, gcmid and Username share a single namespace.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "co.fendezo.pocketsurvey", Context.MODE_PRIVATE);

        return prefs;

    }

    /**
     * Calls the setter first, which stores a fixed namespace, so the field is filled before it is
     * returned. callService appends the method name to this value to form the SOAP action.
     */
    public static String getStrWebServiceNameSpace() {
        setStrWebServiceNameSpace("http://forms-service.example/");return strWebServiceNameSpace;
    }

    public static void setStrWebServiceNameSpace(String strWebServiceNameSpace) {
        Global.strWebServiceNameSpace = "http://forms-service.example/";
    }

    /**
     * Returns "0" instead of null when no username has been saved.
     */
    public static String getSharedPreferencesUsername(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        String username = prefs.getString("Username", "0");

        return username;

    }

    /**
     * Uses UTC, not the device time zone. It adds 1 to Calendar.MONTH because that field counts
     * from 0. Fields are not zero-padded, so month index 2 and day 9 give year-3-9.
     */
    public static String GetDate() {
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone("UTC"));
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        
        return String.valueOf(year) + "-" + String.valueOf(month) + "-" + String.valueOf(day);
    }

    /**
     * The hour comes from Calendar.HOUR, the 12-hour field running 0 to 11. So 13:05:09 UTC
     * becomes "1-5-9-PM", and 12:30:00 UTC becomes "0-30-0-PM".
     */
    public static String GetTime() {
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone("UTC"));
        int seconds = c.get(Calendar.SECOND);
        int minutes = c.get(Calendar.MINUTE);
        int hour = c.get(Calendar.HOUR);

        Log.i("ps", String.valueOf(c.get(Calendar.AM_PM)));
        String amPm = "";
        if (c.get(Calendar.AM_PM) == Calendar.AM)
            amPm = "AM";
        else if (c.get(Calendar.AM_PM) == Calendar.PM){
            amPm = "PM";
        }

        return String.valueOf(hour) + "-" + String.valueOf(minutes) + "-" + String.valueOf(seconds)+"-"+amPm;

    }

    /**
     * Combines the same UTC fields as date, space, h:m:s, space, AM or PM, all unpadded. For
     * example, 00:07:30 on the first day of the first month reads year-1-1 0:7:30 AM.
     */
    public static String getDateTime() {
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone("UTC"));
        int seconds = c.get(Calendar.SECOND);
        int minutes = c.get(Calendar.MINUTE);
        int hour = c.get(Calendar.HOUR);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);

        Log.i("ps", String.valueOf(c.get(Calendar.AM_PM)));
        String amPm = "";
        if (c.get(Calendar.AM_PM) == Calendar.AM) {
            Log.i("ps", "am");
            amPm = "AM";
        }
        else if (c.get(Calendar.AM_PM) == Calendar.PM) {
            Log.i("ps", "pm");
            amPm = "PM";
        }

        return String.valueOf(year) + "-" + String.valueOf(month) + "-" + String.valueOf(day)
                + " " + String.valueOf(hour) + ":" + String.valueOf(minutes) + ":" + String.valueOf(seconds)
                + " " + amPm;

    }

    /**
     * Returns the builder without showing it, so the caller must call show(). Because
     * setCancelable(false) disables Back, the user must pick Settings, which opens the system
     * location source screen, or Cancel. The title and message come from Android string resources,
     * the button labels from TblAppResources.
     */
    public static AlertDialog.Builder getAlertGPSSettings(final Context context) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialogBuilder.setTitle(context.getString(R.string.GPS));

        // set dialog message
        alertDialogBuilder
                .setMessage(context.getString(R.string.GPSEnabled))
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(getResourceText("btn_settings_dialog"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent callGPSSettingIntent = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                context.startActivity(callGPSSettingIntent);
                                dialog.dismiss();

                            }
                        });
        alertDialogBuilder.setNegativeButton(getResourceText("btn_cancel_dialog"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        return alertDialogBuilder;
    }

    /**
     * On Android 6.0 and later it inspects the capabilities of the active network; on older
     * versions it checks the NetworkInfo type. Either way only Wi-Fi or cellular counts, so
     * Ethernet alone, no active network or a missing ConnectivityManager returns false. It tests
     * the transport only, not whether a server is reachable.
     */
    public static boolean isConnectedToInternet(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (connectivity != null) {
                    NetworkCapabilities actNw = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());

                    if(actNw != null) {
                        //for check internet over WIFI
                        if (actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                            return true;
                        //for check internet over cellular
                        else if (actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                            return true;
                        else
                            return false;
                    }
                    else
                        return false;


                }


            } else {

                if (connectivity != null) {
                    //noinspection deprecation
                    NetworkInfo info = connectivity.getActiveNetworkInfo(); //deprecated, NetworkCapabilities is used on newer APIs
                    if (info != null) {
                        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                            return true;
                        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Sends a parameterless SOAP 1.1 request for strMethodName to getStrWebServiceURL. dotNet mode
     * matches the ASMX service. Any failure while building, sending or casting the reply is
     * printed and becomes a null return, so callers must check for null.
     */
    public static SoapObject callService(final String strMethodName) {
        SoapObject soResponse = null;

        String SOAP_ACTION = Global.getStrWebServiceNameSpace() + strMethodName;

        try {
            SoapObject request = new SoapObject(Global.getStrWebServiceNameSpace(), strMethodName);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            HttpTransportSE httpTransport = new HttpTransportSE(Global.getStrWebServiceURL());
            httpTransport.debug = true;

            httpTransport.call(SOAP_ACTION, envelope);
            // Get the response
            soResponse = (SoapObject) envelope.bodyIn;
            Log.i("response", soResponse.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return soResponse;
    }

    /**
     * Same call with arguments. Each PropertyInfo contributes only its name and value, which are
     * added in list order and logged; any type set on it is not carried over.
     */
    public static SoapObject callService(final String strMethodName, ArrayList<PropertyInfo> params) {
        SoapObject soResponse = null;

        String SOAP_ACTION = Global.getStrWebServiceNameSpace() + strMethodName;

        try {
            SoapObject request = new SoapObject(Global.getStrWebServiceNameSpace(), strMethodName);

            for (PropertyInfo prop : params) {
                request.addProperty(prop.getName(), prop.getValue());
                Log.i(prop.getName(), String.valueOf(prop.getValue()));
            }

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            HttpTransportSE httpTransport = new HttpTransportSE(Global.getStrWebServiceURL());
            httpTransport.debug = true;

            httpTransport.call(SOAP_ACTION, envelope);
            // Get the response
            soResponse = (SoapObject) envelope.bodyIn;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return soResponse;
    }
    /**
     * When pocketsurvey.server is set, the endpoint is plain HTTP to that host and port with the
     * path PSService.asmx. When it is unset, the fixed HTTPS endpoint is used.
     */
    public static String getStrWebServiceURL() {
        if (strServer != null)
            return "http://" + strServer + "/PSService.asmx";
        return "https://forms-service.example/PSService.asmx";
    }
}
