package co.fendezo.pocketsurvey;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import co.fendezo.pocketsurvey.db.TblFCMMessages;

/**
 * Launch screen. After a fixed delay it opens the login screen, and it stores any push message
 * text delivered in the launching intent.
 */
public class splash extends Activity {

    // Splash screen timer
    private static int SPLASH_TIME_OUT = 3000;
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // finish runs after the delay, so the splash stays on the back stack until the timer
        // fires; onDestroy removes a timer that has not fired.
        handler.postDelayed(new Runnable()
        {

            /*
             * Showing splash screen with a timer. This will be useful when you
             * want to show case your app logo / company
             */

            @Override
            public void run()
            {
                // This method will be executed once the timer is over
                // Start the login activity
                Intent i = new Intent(splash.this, ActivityLogin.class);
                startActivity(i);
                // close this activity
                finish();
            }
        }, SPLASH_TIME_OUT);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The check runs on every resume; a stored message is taken off the intent, so it is
        // stored once.
        checkForNotifications();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    private void checkForNotifications()
    {
        Log.i("fcm", "in check");
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Log.i("fcm", "check not null");
            if (getIntent().hasExtra("strMessage"))
            {
                Log.i("fcm", "message found");
                Log.i("message", getIntent().getStringExtra("strMessage"));
                TblFCMMessages mTblFCMMessages = new TblFCMMessages(splash.this);
                mTblFCMMessages.strMessage = getIntent().getStringExtra("strMessage");
                mTblFCMMessages.add(mTblFCMMessages, splash.this);
                getIntent().removeExtra("strMessage");
            }
        }
    }
}
