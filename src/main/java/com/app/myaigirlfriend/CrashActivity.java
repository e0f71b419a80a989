/*
 * Shows a portrait, edge-to-edge error page that fades in the crash details and ignores the back
 * key. The restart button reads the crash library's configuration from the launching intent and
 * restarts the app with it; when the intent carries none, the button only closes this screen.
 */
package com.app.myaigirlfriend;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;
import cat.ereza.customactivityoncrash.config.CaocConfig;

/**
 * Error screen that CustomActivityOnCrash shows after an uncaught crash (see _app). Restart goes
 * back to the configured SplashActivity.
 */
public class CrashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Drawing behind the system bars is turned off here, so the root padding applied in the
        // insets listener below is what keeps the content clear of the status and navigation bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_crash);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.color_black));
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // An enabled callback with an empty body takes every back press, so back never leaves this
        // page.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {}
        });

        // Top and bottom padding follow the system bar sizes; returning CONSUMED stops child views
        // from applying the same insets a second time.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.crash_root), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, systemBars.top, 0, systemBars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        findViewById(R.id.scroll_crash_info).startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade));

        CaocConfig config = CustomActivityOnCrash.getConfigFromIntent(getIntent());
        Button restart = findViewById(R.id.button_crash_restart);
        restart.setOnClickListener(view -> {
            // A missing configuration leaves nothing to restart with, so the tap just finishes the
            // activity.
            if (config == null) {
                finish();
                return;
            }
            CustomActivityOnCrash.restartApplication(CrashActivity.this, config);
        });
    }
}
