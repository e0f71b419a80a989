/*
 * Shows a legal text page downloaded over HTTP, in a portrait, edge-to-edge screen. onCreate picks
 * the page from the "id" extra (1 for terms, 2 for privacy), and uses the Russian path when
 * user_lang is "ru". After 750 ms a worker thread reads the page line by line and posts the lines
 * to the UI thread, which fills the text view and hides the spinner. The activity finishes instead
 * when no usable network is found, the extras are null, the id is 0, or the read throws.
 * hide_system_navigations runs in onCreate and again in onResume so the navigation bar stays
 * hidden.
 */
package com.app.myaigirlfriend;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.github.ybq.android.spinkit.SpinKitView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class PrivacyActivity extends AppCompatActivity {

 /**
  * Set in onCreate from the tab id as var_app_site followed by a page path, and read later by the
  * worker thread.
  */
 private String page_url;



 @Override
 protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  // Content draws behind the system bars, so the insets listener below pads the root by the bar
  // sizes to keep text out from under them.
  WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

  setContentView(R.layout.activity_privacy);

  WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);
  getWindow().setStatusBarColor(Color.TRANSPARENT);
  getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.color_black));

  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
  hide_system_navigations();

  ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.privacy_root), (v, insets) -> {
   Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
   // Only top and bottom padding are applied, and returning CONSUMED stops child views from
   // receiving the same insets again.
   v.setPadding(0, systemBars.top, 0, systemBars.bottom);
   return WindowInsetsCompat.CONSUMED;
  });

  TextView full_text = findViewById(R.id.privacy_text);
  SpinKitView progress_privacy = findViewById(R.id.progress_privacy);
  progress_privacy.setVisibility(View.VISIBLE);
  TextView privacy_caption = findViewById(R.id.txt_privacy_caption);
  ImageView img_privacy_back = findViewById(R.id.img_privacy_back);
  img_privacy_back.setOnClickListener(view -> getOnBackPressedDispatcher().onBackPressed());

  int min_height_screen = getResources().getInteger(R.integer.screen_min_height);
  // Raw pixel height from the system display metrics is compared with screen_min_height, and
  // shorter screens get smaller text (setTextSize(float) is in sp).
  int vertical_pixels = Resources.getSystem().getDisplayMetrics().heightPixels;

  if(vertical_pixels < min_height_screen) {
   privacy_caption.setTextSize(20.0F);
   full_text.setTextSize(12.0F);
  }

  if(no_internet_connection(PrivacyActivity.this)) {
   finish();
  }
  else {
   Bundle extras = getIntent().getExtras();

   if(extras != null) {

    // getInt returns 0 when "id" is absent, so a missing key takes the same path as an explicit 0.
    int tab_id = extras.getInt("id");

    //No page requested
    if(tab_id == 0) {
     finish();
     return;
    }

    //Terms
    if(tab_id == 1) {
     privacy_caption.setText(getString(R.string.auth_terms__));

     page_url = getString(R.string.var_app_site) + getString(R.string.app_terms_en);

     // The value is trimmed and compared ignoring case, so " RU " also selects app_terms_ru, and
     // any other language keeps the English page.
     if (getString(R.string.user_lang).trim().equalsIgnoreCase("ru")) {
      page_url = getString(R.string.var_app_site) + getString(R.string.app_terms_ru);
     }
    }


    //Privacy
    if(tab_id == 2) {
     privacy_caption.setText(getString(R.string.auth_privacy__));

     page_url = getString(R.string.var_app_site) + getString(R.string.app_privacy_en);

     if (getString(R.string.user_lang).trim().equalsIgnoreCase("ru")) {
      page_url = getString(R.string.var_app_site) + getString(R.string.app_privacy_ru);
     }
    }


    //Load data
    Handler handler = new Handler(Looper.getMainLooper());
    // The request starts 750 ms later on the main looper, then moves to a new thread because
    // Android forbids network I/O on the main thread.
    handler.postDelayed(() -> {
     new Thread(() -> {
      final ArrayList<String> page_lines = new ArrayList<>();
      HttpURLConnection connection = null;

      try {
       connection = (HttpURLConnection) new URL(page_url).openConnection();
       connection.setConnectTimeout(15000);
       BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
       String line;
       // readLine drops line terminators, so each line is stored bare and the newline is added
       // back when the lines are displayed.
       while((line = reader.readLine()) != null) {
        page_lines.add(line);
       }
       reader.close();
      }
      catch(Exception ex) {
       // On any failure the activity is asked to finish, and the UI update below still runs with
       // whatever lines were collected.
       finish();
      }
      finally {
       // Closes the stream and the connection on success and on failure alike.
       if (connection != null) connection.disconnect();
      }

      // If reading failed, page_lines is empty here, so the text is cleared and the spinner is
      // hidden.
      runOnUiThread(() -> {
       full_text.setText("");

       for (int i = 0; i < page_lines.size(); i++) {
        // Each line gets its own "\n", so a three-line page ends with a trailing newline.
        full_text.append(page_lines.get(i) + "\n");
       }

       // INVISIBLE keeps the spinner's layout space, so the surrounding views do not shift.
       progress_privacy.setVisibility(View.INVISIBLE);
      });

     }).start();
    }, 750);
   }
   else {
    finish();
   }
  }
 }

 @Override
 public void onResume() {
  super.onResume();
  // A swipe can bring the navigation bar back, so it is hidden again each time the activity
  // returns to the foreground.
  hide_system_navigations();
 }

 /**
  * Returns true when the service is missing, no network is active, capabilities are null, or the
  * network has none of the Wi-Fi, cellular or Ethernet transports. It checks the transport type
  * only, not whether the internet can actually be reached.
  */
 public static boolean no_internet_connection(Context context) {
  ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
  if (connectivityManager == null) {
   return true;
  }

  Network network = connectivityManager.getActiveNetwork();

  if (network == null) {
   return true;
  }

  NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);

  return capabilities == null ||
          (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                  !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
                  !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
 }

 private void hide_system_navigations() {
  // WindowInsetsController exists only from API 30, so on older versions the navigation bar stays
  // visible.
  if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
   WindowInsetsController controller = getWindow().getInsetsController();
   if (controller != null) {
    controller.hide(WindowInsets.Type.navigationBars());
    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
   }
  }
 }
}
