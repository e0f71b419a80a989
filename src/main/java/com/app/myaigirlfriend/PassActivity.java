/*
 * Locks the app behind a stored pass code. The screen shows the user's saved hint or a default
 * text, compares the typed code with the stored one and shakes the field on a mismatch. A match
 * opens the welcome or main screen in a fresh task and finishes. The clicked flag is set on the
 * first accepted tap and cleared in onResume, so only one navigation can start per visit.
 */
package com.app.myaigirlfriend;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Pass code lock. SplashActivity routes here while user_pass_code is set; the right code goes on
 * as the splash would, and back can't pass the lock.
 */
public class PassActivity extends AppCompatActivity {

    /**
     * Set once a correct code has started navigation, so a second tap can't open the next screen
     * twice; onResume clears it.
     */
    private boolean clicked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_pass);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.color_black));
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // disable back button
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {}
        });

        // The bottom padding takes the larger of the navigation bar and keyboard insets, so the
        // field and button stay above the keyboard while it is open; for example, a 48 px bar and
        // an 800 px keyboard give 800 px of padding.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.pass_root), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            v.setPadding(0, systemBars.top, 0, Math.max(systemBars.bottom, ime.bottom));
            return WindowInsetsCompat.CONSUMED;
        });

        SharedPreferences settings = getSharedPreferences(getString(R.string.app_settings), MODE_PRIVATE);
        Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);

        findViewById(R.id.scroll_pass_info).startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade));

        // The hint the user saved with the code, if any.
        TextView info = findViewById(R.id.txt_pass_info);
        // The hint is trimmed first, so a hint made only of spaces counts as empty and the default
        // text shows instead.
        String hint = settings.getString("user_pass_hint", "").trim();
        info.setText(hint.isEmpty() ? getString(R.string.pass_info) : getString(R.string.pass_hint) + " " + hint);

        EditText edit_pass = findViewById(R.id.edit_pass);
        Button button_ok = findViewById(R.id.button_pass_ok);
        button_ok.setOnClickListener(view -> {

            // Both the typed text and the stored code are trimmed, so spaces typed around the code
            // don't cause a mismatch.
            if (!edit_pass.getText().toString().trim().equals(settings.getString("user_pass_code", "").trim())) {
                // The shake starts only when the field has no animation set, so quick repeated
                // wrong taps don't restart a shake that is already running.
                if (edit_pass.getAnimation() == null) {
                    edit_pass.startAnimation(shake);
                }
                return;
            }

            // The check comes after the code comparison, so a wrong code still shakes the field
            // even after navigation has started.
            if (isFinishing() || clicked) return;
            clicked = true;

            // Goes on as the splash would: welcome until it was seen, then main.
            Intent intent = new Intent(this, settings.contains("user_see_welcome") ? MainActivity.class : WelcomeActivity.class);
            // NEW_TASK with CLEAR_TASK removes the lock and everything under it from the task, so
            // back from the next screen can't return here.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears the guard when the screen comes back to the front, so the button works again.
        clicked = false;
    }
}
