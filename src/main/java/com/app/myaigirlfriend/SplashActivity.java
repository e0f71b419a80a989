/*
 * Launch screen that cycles background images while it registers the device with the server and
 * then sends the user on to the next screen. onCreate stores the OS string, device model, GMT
 * offset and a generated app id in shared preferences. onResume starts a slide timer and schedules
 * start_app, which waits for a network, tries to get a Firebase messaging token, then sends
 * REQ_LAUNCH. The launch response saves server settings and sets isDataLoaded, and a later timer
 * tick calls move_to_next_activity once at least two slides have shown. The clicked flag guards
 * navigation, and onPause and onDestroy cancel the timer, the pending handler posts and the tagged
 * Volley requests.
 */
package com.app.myaigirlfriend;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

 /**
  * Pool of 36 characters used for both the random app id and the per-request hash.
  */
 private static final String ALLOWED_CHARS = "0123456789abcdefghijklmnopqrstuvwxyz";

 private SharedPreferences settings;
 private SharedPreferences.Editor editor;
 private ImageView slider;
 private String user_appid = "";
 private String user_id = "";
 private String user_gmt = "+00";
 private String user_osmodel = "";
 private String user_phonemodel = "";
 private String user_token = "";
 /**
  * Set when navigation to the next screen or to BlockActivity starts, so a later tick or response
  * cannot launch a second activity.
  */
 private boolean clicked = false;
 /**
  * Counts timer ticks since onResume, and isDataLoaded is set only by a launch response that is
  * not blocked; onResume resets both.
  */
 private int slidesShown = 0;
 private boolean isDataLoaded = false;
 /**
  * Holds the image indices already shown in the current round, so no image repeats until every one
  * has been shown.
  */
 private final List<Integer> girls_arr = new ArrayList<>();
 private final Random random = new Random();

 private static final String TAG_LAUNCH = "tag_app_launch";
 private static final String TAG_RANDOM_POST = "tag_random_post";

 CountDownTimer mCountDownTimer;
 private final Handler splash_handler = new Handler(Looper.getMainLooper());

 private int rnd_girl = 0;

 @Override
 protected void onCreate(final Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);

  // When the launcher opens the app while this activity is not the task root, it finishes at once
  // instead of showing a second splash on top of the existing task.
  if(!isTaskRoot() && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) && getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
   finish();
   return;
  }

  WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
   // From API 28, lets the window extend into the display cutout on the short edges so the
   // full-screen image covers it.
   getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
  }

  setContentView(R.layout.activity_splash);

  WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
  insetsController.hide(WindowInsetsCompat.Type.systemBars());
  insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
  // An enabled callback that does nothing consumes back presses, so the user cannot dismiss the
  // splash.
  getOnBackPressedDispatcher().addCallback(this,
          new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                 //Do Nothing
                }
          }
  );

  settings = getSharedPreferences(getString(R.string.app_settings), Context.MODE_PRIVATE);
  editor = settings.edit();

  final Animation glide = AnimationUtils.loadAnimation(this, R.anim.glide);
  slider = findViewById(R.id.img_splash_background);

  // The first image is picked before the timer runs and recorded in girls_arr so the first tick
  // cannot repeat it.
  rnd_girl = random.nextInt(_app.aigirls.length);
  girls_arr.add(rnd_girl);

  slider.setImageResource(_app.aigirls[rnd_girl]);

  if(slider.getAnimation() == null) {
   slider.startAnimation(glide);
  }

  // A one-hour timer with 2500 ms ticks whose onFinish restarts it, so it keeps ticking until it
  // is cancelled.
  mCountDownTimer = new CountDownTimer(3600000, 2500) {
   @Override
   public void onTick(long l) {

    //Clear array if is full
    if (girls_arr.size() >= _app.aigirls.length) {
     // With 5 images, the list empties once it holds all 5, which keeps the do-while below from
     // looping forever; the new round may repeat the image just shown.
     girls_arr.clear();
    }

    do {
     rnd_girl = random.nextInt(_app.aigirls.length);
    }
    while(girls_arr.contains(rnd_girl));

    girls_arr.add(rnd_girl);
    slider.setImageResource(_app.aigirls[rnd_girl]);

    // glide is started only when the view has no animation attached.
    if(slider.getAnimation() == null) {
     slider.startAnimation(glide);
    }

    slidesShown++;

    // Both conditions must hold: the server data is stored and at least two slides have shown
    // since onResume.
    if (isDataLoaded && slidesShown >= 2) {
     move_to_next_activity();
    }
   }

   @Override
   public void onFinish() {
    start();
   }
  };

  //User os
  user_osmodel = get_android_ver();
  // The edits are batched and written together by apply at the end of onCreate.
  editor.putString("user_osmodel", user_osmodel);

  //User model
  user_phonemodel = get_device_model();
  editor.putString("user_phonemodel", user_phonemodel);

  //User gmt
  user_gmt = get_gmt();
  editor.putString("user_gmt", user_gmt);

  //User id
  user_appid = settings.getString("user_appid", "");
  // A blank or whitespace-only stored id counts as missing, so the id is generated on the first
  // launch and reused afterwards.
  if(user_appid.trim().equalsIgnoreCase("")) {
   user_appid = generate_random_userid();
   editor.putString("user_appid", user_appid);
  }

  //Session login
  user_id = settings.getString("user_id", "");

  editor.apply();
 }


 @Override
 public void onResume() {
  super.onResume();

  // Resetting here means a return from the background redoes the slide count and the launch
  // request; the first start_app runs after delay_time_5000 ms.
  clicked = false;
  isDataLoaded = false;
  slidesShown = 0;

  mCountDownTimer.start();
  splash_handler.postDelayed(this::start_app, getResources().getInteger(R.integer.delay_time_5000));
 }


 @Override
 protected void onPause() {
  super.onPause();

  if(mCountDownTimer != null) {
   mCountDownTimer.cancel();
  }

  // Removes every pending start_app post, retries included, so no request fires while paused.
  splash_handler.removeCallbacksAndMessages(null);
 }


 /**
  * Routing order: no user_id goes to Auth, a stored pass code to Pass, a missing user_see_welcome
  * key to Welcome, and anything else to Main. For example, a logged-in user with no pass code who
  * has seen the welcome screen goes to MainActivity.
  */
 private void move_to_next_activity() {

  // Cancelling first stops further ticks from calling this method again.
  if(mCountDownTimer != null) {
   mCountDownTimer.cancel();
  }

  if(!user_id.trim().equalsIgnoreCase("") && (!settings.getStringSet(getString(R.string.app_girlfriends_ids), new HashSet<>()).isEmpty())) {
   // Sent only for a logged-in user with stored girlfriend ids, and its response is ignored.
   REQ_RANDOM_POST();
  }

  Intent next_intent;

  if (user_id.trim().isEmpty()) {
   next_intent = new Intent(SplashActivity.this, AuthActivity.class);
  }
  else {
   if (!settings.getString("user_pass_code", "").trim().isEmpty()) {
    next_intent = new Intent(SplashActivity.this, PassActivity.class);
   }
   else {
    // contains checks only that the key exists, not its value.
    if(!settings.contains("user_see_welcome")) {
     next_intent = new Intent(SplashActivity.this, WelcomeActivity.class);
    }
    else {
     next_intent = new Intent(SplashActivity.this, MainActivity.class);
    }
   }
  }

  if (!isFinishing() && !clicked) {
   clicked = true;
   // NEW_TASK with CLEAR_TASK makes the target the root of a fresh task, which removes the splash
   // from the back stack.
   next_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
   startActivity(next_intent);
   finish();
  }
 }


 @Override
 protected void onDestroy() {

  if(mCountDownTimer != null) {
   mCountDownTimer.cancel();
   mCountDownTimer = null;
  }

  if(splash_handler != null) {
   splash_handler.removeCallbacksAndMessages(null);
  }

  // Cancels both request tags so no response arrives for a destroyed activity.
  if (_app.getInstance() != null) {
   _app.getInstance().cancelPendingRequests(TAG_LAUNCH);
   _app.getInstance().cancelPendingRequests(TAG_RANDOM_POST);
  }

  super.onDestroy();
 }


 private void start_app() {

  // Polls every delay_time_4000 ms until a Wi-Fi, cellular or Ethernet network is present.
  if (no_internet_connection(SplashActivity.this)) {
   splash_handler.postDelayed(this::start_app, getResources().getInteger(R.integer.delay_time_4000));
  }
  else {
   // The token is requested only when Play services report SUCCESS; otherwise REQ_LAUNCH sends the
   // current user_token, which starts as an empty string.
   if (is_googleplay_services_available(getApplicationContext())) {
    FirebaseMessaging.getInstance().getToken()

            .addOnCompleteListener(token -> {

             if (token.isSuccessful() && token.getResult() != null) {
              try {
               user_token = token.getResult();
               SharedPreferences.Editor editor = settings.edit();
               editor.putString("user_token", user_token);
               editor.apply();
              }
              catch (Exception ex) {
               //do nothing
              }
             }

             // Runs whether or not the token call succeeded, so a failure only leaves the token
             // out.
             REQ_LAUNCH();
            });
   }
   else {
    REQ_LAUNCH();
   }
  }
 }


 private void REQ_LAUNCH() {
  StringRequest sr = new StringRequest(Request.Method.POST, getString(R.string.var_app_site) + getString(R.string.app_php_launch),
          response -> {
           try {
            // Ignores responses that arrive after the activity has started finishing.
            if (isFinishing()) {
             return;
            }

            JSONArray jArrLaunchData = new JSONArray(response);
            // The server returns a JSON array whose first element holds the settings. Malformed
            // JSON or an empty array throws JSONException, which leaves isDataLoaded false and
            // asks again after delay_time_4000 ms, as a failed request does.
            JSONObject jLaunchObj = jArrLaunchData.getJSONObject(0);

            editor = settings.edit();
            editor.putString("google_client_id", jLaunchObj.optString("google_client_id", "").trim());
            // Missing keys fall back to 10 posts and 100 messages, and pays_active becomes true
            // only when the value is 1.
            editor.putInt("posts_limit", jLaunchObj.optInt("posts_limit", 10));
            editor.putInt("mess_limit", jLaunchObj.optInt("mess_limit", 100));
            editor.putBoolean("pays_active", jLaunchObj.optInt("pays_active", 0) == 1);

            if(getString(R.string.user_lang).trim().equalsIgnoreCase("ru")) {
             editor.putString("tip_text",jLaunchObj.optString("tip_text", "").trim());
            }
            else {
             editor.putString("tip_text",jLaunchObj.optString("tip_text_en", "").trim());
            }

            editor.putString("vk_link", jLaunchObj.optString("vk_link", "").trim());

            editor.putString("button_life_ru", jLaunchObj.optString("button_life_ru", "").trim());
            editor.putString("button_sub_ru", jLaunchObj.optString("button_sub_ru", "").trim());
            editor.putString("button_life_en", jLaunchObj.optString("button_life_en", "").trim());
            editor.putString("button_sub_en", jLaunchObj.optString("button_sub_en", "").trim());

            //Google version
            if(getString(R.string.var_user_store).trim().contains("google")) {
             editor.putString("app_package",jLaunchObj.optString("package_google", "").trim());
             editor.putString("app_version",jLaunchObj.optString("version_google", "").trim());
            }
            else { //Rus version
             editor.putString("app_package",jLaunchObj.optString("package_rus", "").trim());
             editor.putString("app_version",jLaunchObj.optString("version_rus", "").trim());
            }

            //Feed index + reload girls
            editor.putBoolean("reload_girlfriends", true);
            editor.remove("sub_girlfriends");
            editor.remove("girl_ask_rate_app");
            editor.putInt("active_tab", 1);
            editor.putInt("feed_index", 1);

            //Check block
            boolean is_block = jLaunchObj.optString("block", "0").trim().equals("1");

            // A blocked user is flagged in preferences and sent to BlockActivity, while
            // isDataLoaded stays false so the timer never routes onward.
            if(is_block) {
             editor.putBoolean("user_block", true);
             editor.apply();

             if (!isFinishing() && !clicked) {
              clicked = true;
              Intent intent = new Intent(SplashActivity.this, BlockActivity.class);
              startActivity(intent);
             }
            }
            else {
             //Commit
             editor.apply();
             isDataLoaded = true;
            }
           }
           catch (JSONException ignored) {
            splash_handler.postDelayed(this::start_app, getResources().getInteger(R.integer.delay_time_4000));
           }
          }, error -> splash_handler.postDelayed(this::start_app, getResources().getInteger(R.integer.delay_time_4000))) {
   @Override
   protected Map<String, String> getParams() {
    Map<String, String> params = new HashMap<>();
    params.put("action", "app_launch");
    params.put("user_id", user_id);
    params.put("user_appid", user_appid);
    params.put("user_phonemodel", user_phonemodel);
    params.put("user_osmodel", user_osmodel);
    params.put("user_gmt", user_gmt);
    params.put("user_locale", getResources().getConfiguration().getLocales().get(0).toString().trim());
    // Current time in whole seconds since the epoch.
    params.put("user_unix_time", String.valueOf(System.currentTimeMillis() / 1000));
    params.put("user_lang", getString(R.string.user_lang));
    params.put("user_store", getString(R.string.var_user_store));
    params.put("user_version", getString(R.string.var_user_version));
    params.put("user_token", user_token);
    params.put("user_hash", generate_random_hash());
    return params;
   }
  };

  // 10000 ms timeout with 0 Volley retries; retrying is done by start_app reposting itself
  // instead.
  sr.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
  _app.getInstance().addToRequestQueue(sr, TAG_LAUNCH);
 }


 /**
  * Fire-and-forget request: both the success and error listeners are empty.
  */
 private void REQ_RANDOM_POST() {
  StringRequest sr = new StringRequest(Request.Method.POST, getString(R.string.var_app_site) + getString(R.string.app_php_feed_generate),
          response -> {
          }, error -> {
  }){
   @Override
   protected Map<String, String> getParams() {
    Map<String, String> params = new HashMap<>();
    params.put("action", "generate_random_post");
    put_base_req_params(params);
    return params;
   }
  };

  sr.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
  _app.getInstance().addToRequestQueue(sr, TAG_RANDOM_POST);
 }


 /**
  * Reads from preferences rather than fields, so the values are the ones onCreate stored and the
  * token saved on success.
  */
 private void put_base_req_params(Map<String, String> params) {
  params.put("user_id", settings.getString("user_id", ""));
  params.put("user_appid", settings.getString("user_appid",""));
  params.put("user_phonemodel", settings.getString("user_phonemodel",""));
  params.put("user_osmodel", settings.getString("user_osmodel", ""));
  params.put("user_gmt", settings.getString("user_gmt",""));
  params.put("user_token", settings.getString("user_token",""));
  params.put("user_locale", getResources().getConfiguration().getLocales().get(0).toString().trim());
  params.put("user_unix_time", String.valueOf(System.currentTimeMillis() / 1000));
  params.put("user_lang", getString(R.string.user_lang));
  params.put("user_store", getString(R.string.var_user_store));
  params.put("user_version", getString(R.string.var_user_version));
  params.put("user_hash", generate_random_hash());
 }


 /**
  * With manufacturer "acme" and model "Acme X1", the model already starts with the manufacturer,
  * so the result is "ACME_X1"; with model "X1" it becomes "ACME_X1" through the second branch.
  */
 private static String get_device_model() {
  String manufacturer = Build.MANUFACTURER;
  String model = Build.MODEL;
  if (model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US))) {
   return model.toUpperCase(Locale.US).replace(" ", "_").trim();
  }
  else {
   return (manufacturer + " " + model).toUpperCase(Locale.US).replace(" ", "_").trim();
  }
 }


 /**
  * SDK 34 with release "14" gives "ANDROID:_34_(14)".
  */
 private static String get_android_ver() {
  String android_release = android.os.Build.VERSION.RELEASE;
  int android_version = android.os.Build.VERSION.SDK_INT;
  String str = "Android" + ": " + android_version + " (" + android_release + ")";
  return str.toUpperCase(Locale.US).replace(" ", "_").trim();
 }


 /**
  * Pattern "Z" gives an offset like "+0530" or "-0800", and the first three characters keep only
  * the sign and the hours, giving "+05" or "-08".
  */
 private static String get_gmt() {
  SimpleDateFormat dateFormat = new SimpleDateFormat("Z", Locale.US);
  String offset = dateFormat.format(new Date());
  return offset.length() >= 3 ? offset.substring(0, 3) : offset;
 }


 /**
  * Twenty characters from the pool, upper-cased, so the letters come out as A–Z and the digits
  * stay as they are.
  */
 private static String generate_random_userid() {
  Random rand = new Random();
  StringBuilder userid_builder = new StringBuilder(20);
  for (int i = 0; i < 20; i++) {
   int ch_pos = rand.nextInt(ALLOWED_CHARS.length());
   userid_builder.append(ALLOWED_CHARS.charAt(ch_pos));
  }
  return userid_builder.toString().trim().toUpperCase().trim();
 }


 /**
  * Thirty lower-case characters from the pool, newly generated for each request.
  */
 private static String generate_random_hash() {
  Random rand = new Random();
  StringBuilder hash_builder = new StringBuilder(30);
  for (int i = 0; i < 30; i++) {
   int ch_pos = rand.nextInt(ALLOWED_CHARS.length());
   hash_builder.append(ALLOWED_CHARS.charAt(ch_pos));
  }
  return hash_builder.toString().trim().toLowerCase().trim();
 }


 public boolean is_googleplay_services_available(Context context) {
  return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
 }


 /**
  * Same test as in PrivacyActivity: true unless an active network uses Wi-Fi, cellular or
  * Ethernet.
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


}
