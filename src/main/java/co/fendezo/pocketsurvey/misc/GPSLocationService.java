/*
 * Gets one location fix while a progress dialog is shown, then reports it to the hosting
 * BaseActivity through GPSServiceCallback with the caller's request code. The constructor runs
 * checkPermission at once. checkPermission needs the GPS provider enabled and permissions granted,
 * then requests a single update and schedules a 15-second message change and a 40-second
 * auto-cancel. Either the listener or the auto-cancel runnable ends the attempt. A failed attempt
 * opens askRefresh, whose Yes button runs checkPermission again. The context is cast to
 * BaseActivity and Activity, so it must be one.
 */
package co.fendezo.pocketsurvey.misc;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import co.fendezo.pocketsurvey.BaseActivity;
import co.fendezo.pocketsurvey.R;

public class GPSLocationService {

    /**
     * Held at -1 until a fix is accepted and reset to -1 by askRefresh's No button; a rejected fix
     * is reported with whatever values are held then.
     */
    double latitude = -1;
    double longitude = -1;
    /**
     * Passed back unchanged in every GPSServiceCallback so the activity can tell requests apart.
     */
    int request = 0;
    Handler autoCancelHandler;
    LocationManager locationManager;
    Context context;
    public ProgressDialog progress;

    public GPSLocationService(Context context,int request) {
        this.context = context;
        this.request=request;
        checkPermission();
    }

    /**
     * Returns true only once an update has been requested; the false paths show the GPS settings
     * alert, ask the user for permissions, or return with nothing shown.
     */
    private boolean checkPermission() {
        LocationManager locationManagerFirst = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (!locationManagerFirst.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Global.getAlertGPSSettings(context).create().show();
            return false;
        }
        if (!Global.permissionsGranted(context)) {
            Global.askPermissionsFromUser(context);
            return false;
        }

        int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        progress = ProgressDialog.show(context, context.getString(R.string.app_name),
                "Updating Location Please Wait...", true);
        progress.setCancelable(true);
        // Cancelling the dialog stops the pending update and the 40-second auto-cancel.
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelLocationRequest();
            }
        });

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        getProviderName();
        // With a null Looper, callbacks run on the calling thread's Looper, so this must be called
        // from a thread that has one, such as the main thread.
        locationManager.requestSingleUpdate(getProviderName(), listener, null);
        // This callback is never removed; it only changes the text if the dialog is still showing
        // 15 seconds later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Actions to do after 15 seconds
                if (progress != null && progress.isShowing())
                    progress.setMessage("Its taking time...");
            }
        }, 15000);
        autoCancelHandler = new Handler();
        // Fires 40 seconds after the request unless onLocationChanged or cancelLocationRequest
        // removes it first.
        autoCancelHandler.postDelayed(autoGPSCancelRunnable, 40000);
        return true;
    }

    Runnable autoGPSCancelRunnable = new Runnable() {
        public void run() {
            // If the dialog was already closed by a fix or by the user, nothing happens and no
            // retry prompt appears.
            if (progress != null && progress.isShowing()) {
                progress.hide();
                progress.dismiss();
                cancelLocationRequest();
                askRefresh();
            }
        }
    };

    LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location loc) {
            autoCancelHandler.removeCallbacks(autoGPSCancelRunnable);
            // getAccuracy is a radius in metres: a fix at 120 is accepted and reported as success,
            // while one at 450 is rejected.
            if (loc.getAccuracy() <= 300) {
                Log.i("locationgetAccuracy", String.valueOf(loc.getAccuracy()));
                Log.i("Latitude", String.valueOf(loc.getLatitude()));
                Log.i("Longitude", String.valueOf(loc.getLongitude()));
                progress.hide();
                progress.dismiss();
                // Global.lastLocation changes only for an accepted fix.
                Global.lastLocation =loc;
                latitude = loc.getLatitude();
                longitude = loc.getLongitude();
                ((BaseActivity) context).GPSServiceCallback(request, true, latitude, longitude);
            } else {
                progress.hide();
                progress.dismiss();
                ((BaseActivity) context).GPSServiceCallback(request, false, latitude, longitude);
                askRefresh();
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    };

    /**
     * Without fine location permission the listener is not removed; a permission request is made
     * instead.
     */
    private void cancelLocationRequest() {
        int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            requestPermission();
        } else {
            if (locationManager != null)
                locationManager.removeUpdates(listener);
            if (autoCancelHandler != null)
                autoCancelHandler.removeCallbacks(autoGPSCancelRunnable);
        }
    }

    /**
     * When a rationale should be shown only a toast appears; otherwise the system dialog opens
     * with request code 1, and its result goes to the Activity.
     */
    private void requestPermission() {
        // Permission has not been granted and must be requested.
        if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            Toast.makeText(context, Global.getResourceText("msg_gps_permission_detail"), Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
        }
    }

    /**
     * With enabledOnly true, only enabled providers are considered, so the result can be null when
     * none fits the criteria.
     */
    public String getProviderName() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();

        criteria.setPowerRequirement(Criteria.NO_REQUIREMENT); // Chose your desired power consumption level.
        criteria.setSpeedRequired(true); // Chose if speed for first location fix is required.

        // Provide your criteria and flag enabledOnly that tells
        // LocationManager only to return active providers.
        return locationManager.getBestProvider(criteria, true);
    }

    /**
     * Yes restarts the whole flow, with a new dialog, request and timers.
     */
    public void askRefresh() {
        new AlertDialog.Builder(context)
                .setTitle("GPS")
                .setMessage("GPS Update Failed")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        checkPermission();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        cancelLocationRequest();
                        // No clears the coordinates so later reports start from -1 again.
                        latitude = -1;
                        longitude = -1;
                        autoCancelHandler.removeCallbacks(autoGPSCancelRunnable);
                    }
                })
                .show();
    }


}
