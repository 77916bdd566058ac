package com.ralrirex.app.qbrick;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class SplashActivity extends QbrickBaseActivity {
    private static final String TAG = "SplashActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        Handler handler = new Handler();
        // The splash stays up for 1000 ms before MainActivity starts, unless the user has left it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // start MainActivity
                if (!isFinishing()) {
                    startMainActivity();
                }
            }
        }, 1000);
    }

    private void startMainActivity() {
        LogUtils.d(TAG, "startMainActivity()");

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent);

        // Activity animation for separated transition between MainActivity
        // and SplashActivity.
        overridePendingTransition(R.animator.out_2500, R.animator.hold_2500);
    }

    @Override
    protected void onPause() {
        LogUtils.d(TAG, "onPause()");
        super.onPause();

        // We cannot go back to this SplashActivity screen,
        // because Qbrick App is already run.
        finish();
    }
}
