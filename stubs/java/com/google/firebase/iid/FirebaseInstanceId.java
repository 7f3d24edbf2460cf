// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId, because Google's servers
// can't be reached here. The push token is a random UUID made once on this device and kept in
// the app's SharedPreferences, so it stays the same. The returned task is already finished; it
// fails if FirebaseApp.initializeApp has not been called.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (app == null) {
            return new Task<InstanceIdResult>(null, new IllegalStateException("FirebaseApp is not initialized"));
        }
        SharedPreferences prefs = app.getApplicationContext().getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).apply();
        }
        return new Task<InstanceIdResult>(new InstanceIdResult(token), null);
    }
}
