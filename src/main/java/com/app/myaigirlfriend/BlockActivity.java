/*
 * Shows a blocking screen that cannot be left with back and offers one exit button. The button
 * stores a logout flag in the app's preferences and opens AuthActivity, whose onResume then signs
 * out of VK and Google. It shares AuthActivity's window styling, portrait lock, text shrinking on
 * short displays and clicked guard against duplicate launches.
 */
package com.app.myaigirlfriend;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

public class BlockActivity extends AppCompatActivity {

    /**
     * Set just before AuthActivity is launched and cleared in onResume, so rapid taps start it
     * only once.
     */
    private boolean clicked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // draw behind system bars with a transparent status bar
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_block);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.color_black));
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        hide_system_navigations();

        // disable back button
        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {}
        };
        getOnBackPressedDispatcher().addCallback(this, callback);

        // handle window insets (padding)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.block_root), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Unlike AuthActivity, the whole root is padded by the bar sizes, keeping all content
            // clear of both bars.
            v.setPadding(0, systemBars.top, 0, systemBars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        // check display size and resize text
        TextView txt_block_cap = findViewById(R.id.txt_block_cap);
        TextView txt_block_desc = findViewById(R.id.txt_block_desc);
        int display_height = Resources.getSystem().getDisplayMetrics().heightPixels;
        // Below the screen_min_height pixel value the caption and description drop to 24 and 16
        // sp.
        if(display_height < getResources().getInteger(R.integer.screen_min_height)){
            txt_block_cap.setTextSize(24);
            txt_block_desc.setTextSize(16);
        }

        // logout user
        Button btn_exit_block = findViewById(R.id.button_block_exit);
        btn_exit_block.setOnClickListener(view -> {

            Intent intent = new Intent(getApplicationContext(), AuthActivity.class);
            // Sets the "user_logout" preference that AuthActivity checks in onResume.
            getSharedPreferences(getString(R.string.app_settings), MODE_PRIVATE).edit().putBoolean("user_logout", true).apply();

            // The logout flag is written before this guard, so it is stored even when the launch
            // is skipped.
            if(isFinishing() || clicked) return;
            clicked = true;
            startActivity(intent);
        });
    }


    @Override
    public void onResume(){
        super.onResume();

        clicked = false;
        hide_system_navigations();
    }


    /**
     * Behaves like AuthActivity's method: it acts only on API 30 and higher and hides the
     * navigation bar until the user swipes.
     */
    private void hide_system_navigations(){

        int sdk = android.os.Build.VERSION.SDK_INT;

        if(sdk >= android.os.Build.VERSION_CODES.R){
            final WindowInsetsController controller = this.getWindow().getInsetsController();
            if(controller != null){

                // hide navigation bar
                controller.hide(WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
    }
    
}
