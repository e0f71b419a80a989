/*
 * Plays a server-supplied list of short videos one after another as a full-screen story viewer.
 * onCreate checks the stored user_id and connectivity, hides the overlay controls, reads the
 * girlfriend_id extra and registers the player listeners, then calls REQ_LOAD_STORIES. The
 * response goes to parse_stories, which fills six parallel lists and calls play_story for index 0.
 * When the first frame renders, the info listener fills in the story details and starts a
 * countdown that drives the progress bar. Once the countdown ends, a tap advances played_cnt. The
 * played_cnt index, the story_load_success and play_now flags, the timer and the timeout runnable
 * are shared by the listeners and the lifecycle methods, which keep them in step.
 */
package com.app.myaigirlfriend;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoriesActivity extends AppCompatActivity {

    /**
     * Pool for generate_random_hash; its length of 36 is the bound passed to nextInt, so each
     * position picks one of these characters.
     */
    private static final String ALLOWED_CHARS = "0123456789abcdefghijklmnopqrstuvwxyz";
    /**
     * Tag attached to the story list request so that onStop can cancel it through
     * cancelPendingRequests.
     */
    private static final String TAG_LOAD_STORIES = "tag_load_stories";
    /**
     * At most one countdown is live, because start_story_timer cancels any previous story_timer
     * before creating a new one.
     */
    private VideoView video; private CountDownTimer story_timer;
    /**
     * clicked blocks a second launch of another screen until onResume clears it. play_now is true
     * while the countdown runs and blocks taps. story_load_success turns true when the current
     * video renders and false whenever a new story is requested.
     */
    private TextView tip_help, activate_vip, name, type; private boolean clicked = false, play_now = false, story_load_success = false;
    /**
     * The six lists are parallel: index i in each describes the same story, parse_stories fills
     * them together, and played_cnt indexes all of them at once.
     */
    private int played_cnt = 0, girlfriend_id = 0; private List<String> story_id, story_link, story_girlfriend_id, story_name, story_type, story_icon;
    private SharedPreferences settings; private SharedPreferences.Editor editor;
    private SpinKitView loader; private LinearProgressIndicator indicator;
    private CircleImageView icon; private LinearLayout gradient_bottom;
    private ImageView back;
    /**
     * Bound to the main looper, so the timeout runs on the same thread as the listeners that
     * cancel it.
     */
    private final Handler timeout_handler = new Handler(Looper.getMainLooper());
    /**
     * Posted by play_story. If no frame of the current story has rendered before the delay ends,
     * the screen closes; the render-start branch removes it first on success.
     */
    private final Runnable timeoutRunnable = () -> {
        if (!story_load_success)
            finish();
    };

    @SuppressLint({"SetTextI18n", "SourceLockedOrientationActivity", "UseCompatLoadingForDrawables"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content is drawn under the system bars; the insets listener below then pads the root so
        // nothing sits beneath them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_stories);

        WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        windowInsetsController.setAppearanceLightStatusBars(false); /** helps dark mode status bars*/
        Window window = getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.color_black));
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        hide_system_navigations();
        // Only top and bottom padding are applied, and returning CONSUMED stops child views from
        // applying the same insets again.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.stories_root), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, systemBars.top, 0, systemBars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
        /** initialize shared preferences*/
        settings = getSharedPreferences(getString(R.string.app_settings),MODE_PRIVATE); editor = settings.edit();
        /** load stories */
        loader = findViewById(R.id.progress_story);
        /** play stories */
        video = findViewById(R.id.story_view);
        /** load story info */
        icon = findViewById(R.id.img_story_icon); name = findViewById(R.id.txt_story_name);
        type = findViewById(R.id.txt_story_type); tip_help = findViewById(R.id.txt_story_tip_demo);
        gradient_bottom = findViewById(R.id.lay_story_gradiend_bottom);
        activate_vip = findViewById(R.id.txt_story_activate_vip);
        /** start stories technical */
        story_load_success = false; play_now = false;
        back = findViewById(R.id.img_story_back); back.setOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
        activate_vip.setOnClickListener(v -> {
            if(!isFinishing() && !clicked) {
                clicked = true; /** to prevent opening 2 times the same screen */
                Intent intent = new Intent(getApplicationContext(), SubsActivity.class); startActivity(intent); }
        });
        indicator = findViewById(R.id.progress_story_indicator);
        story_id = new ArrayList<>(); story_link = new ArrayList<>(); story_girlfriend_id = new ArrayList<>();
        story_name = new ArrayList<>(); story_type = new ArrayList<>(); story_icon = new ArrayList<>();
        /** check if not signed proper and close current activity */
        if(settings.getString("user_id","").trim().equalsIgnoreCase("")) {
            // A blank or whitespace-only stored user_id ends setup here, before any request is
            // sent; the return keeps the rest from running on a finishing activity.
            finish(); return;
        }
        /** check for internet connection  */
        if(no_internet_connection(StoriesActivity.this)) {
            // No usable network: the user gets a short message and the screen closes before the
            // list request.
            Toast.makeText(getApplicationContext(), getString(R.string.error_internet_conn), Toast.LENGTH_SHORT).show();
            finish(); return;
        }
        // Compares the raw display height in pixels with an integer resource; shorter screens get
        // smaller fixed text sizes for the four text views.
        int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
        int minHeight = getResources().getInteger(R.integer.screen_min_height);
        if (screenHeight < minHeight) {
            name.setTextSize(14f); type.setTextSize(14f);
            tip_help.setTextSize(13f); activate_vip.setTextSize(13f);
        }
        // Overlay controls stay hidden and the spinner shows until the first frame renders, when
        // show_story_navs reverses this.
        hide_all_navs();
        loader.setVisibility(View.VISIBLE);
        /** get info */
        Bundle extras = getIntent().getExtras();
        // Without extras girlfriend_id stays 0. That value is sent in the request and is also the
        // condition under which tips_and_vip may show the next-story tip.
        if (extras != null)
            girlfriend_id = extras.getInt("girlfriend_id");
        else
            girlfriend_id = 0;
        /** player behaviour */
        video.setOnErrorListener((mp, what, extra) -> {
            // Any playback error cancels both the countdown and the pending timeout so neither
            // fires on a finishing activity; returning true marks the error handled, so VideoView
            // shows no error dialog of its own.
            if (story_timer != null) story_timer.cancel();
            timeout_handler.removeCallbacks(timeoutRunnable); finish();
            return true;
        });
        video.setOnClickListener(view -> {
            // Taps are ignored while the story loads and while the countdown runs. After it
            // finishes, a tap advances the index and reloads. Once the index passes the last
            // story, play_story closes the screen.
            if (!play_now && story_load_success) {
                // Clearing story_load_success forces play_story past its early-return branch into
                // loading the next link. Resetting progress to 0 lets the info listener start a
                // fresh countdown for it.
                played_cnt++; story_load_success = false; loader.setVisibility(View.VISIBLE); indicator.setProgress(0);
                play_story();
            }
        });
        // Only MEDIA_INFO_VIDEO_RENDERING_START is acted on; every other info code returns false.
        video.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                if (!isAnyListInvalid()) {
                    if (played_cnt < story_id.size()) {
                        // Rendering proves the story loaded, so the timeout is removed before it
                        // can close the screen.
                        timeout_handler.removeCallbacks(timeoutRunnable); story_load_success = true;
                        if (!play_now) {
                            // A countdown starts only when none is running and the bar is at 0. A
                            // later render event for the same story therefore leaves a bar that is
                            // already advancing or full untouched.
                            if (indicator.getProgress() == 0) {
                                play_now = true; /** used on resume to prevent indicator duplicate counter */
                                start_story_timer(mp.getDuration()); }
                        }
                        loader.setVisibility(View.INVISIBLE); show_story_navs();
                        // Name, type and icon are read at played_cnt, the same index as the link
                        // now playing.
                        name.setText(story_name.get(played_cnt));
                        type.setText(story_type.get(played_cnt));
                        // The tip, the activate button and the profile tap targets are rebound on
                        // each render, so they reflect the current list.
                        tips_and_vip(); profile_click();
                        // The icon shows an animated placeholder while loading and the app icon on
                        // failure, and both the source and the decoded images are disk-cached.
                        Glide.with(StoriesActivity.this).load(story_icon.get(played_cnt)).centerCrop()
                                .placeholder(R.drawable.progress_animation)
                                .error(R.drawable.app_icon).diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(icon);
                        return true;
                    } else {
                        // Past the last story, the screen closes instead of indexing beyond the
                        // lists.
                        finish(); return false;
                    }
                } else {
                    finish(); return false;
                }
            }
            return false;
        });

        // Sent last, after every listener is registered, so even a fast response finds the player
        // ready.
        REQ_LOAD_STORIES(girlfriend_id);
    }

    /**
     * A duration of 0 or less, as reported for unknown lengths, falls back to 5000 ms. Ticks come
     * every 50 ms, and progress is the elapsed share of the duration in percent. Example: duration
     * 8000 and 6000 ms left give elapsed 2000, so progress is 25. Math.min keeps it at most 100.
     */
    private void start_story_timer(int video_duration_ms) {
        if (story_timer != null) story_timer.cancel();
        final int duration = (video_duration_ms <= 0) ? 5000 : video_duration_ms;
        story_timer = new CountDownTimer(duration, 50) {
            @SuppressLint("UseCompatLoadingForDrawables")
            @Override
            public void onTick(long millisUntilFinished) {
                long elapsed = duration - millisUntilFinished; int progress = (int)((elapsed / (float) duration) * 100); indicator.setProgress(Math.min(progress, 100));
            }
            @Override
            public void onFinish() {
                // Clearing play_now here is what re-enables the tap listener, so a story can be
                // skipped only after its countdown ends.
                indicator.setProgress(100); play_now = false;
            }
        }.start();
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private void profile_click() {
        // An empty owner list means nothing was parsed, so there is nothing to bind.
        if(story_girlfriend_id.isEmpty()) return;
        View.OnClickListener profile_click_action = v -> {
            // The index is read when the tap happens, not when the listener is built, so it
            // follows played_cnt.
            int gf_id = Integer.parseInt(story_girlfriend_id.get(played_cnt));
            String gf_preview = story_icon.get(played_cnt); show_girlfriend_profile(gf_id, gf_preview);
        };
        icon.setOnClickListener(profile_click_action); name.setOnClickListener(profile_click_action); type.setOnClickListener(profile_click_action);
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private void tips_and_vip() {
        /**show vip member and activate button */
        if(story_id.size() == 1 && story_link.get(0).contains("demo")) {
            // A lone story whose link contains "demo" gets the demo tip plus the activate button
            // over the bottom gradient. Otherwise, with girlfriend_id 0, the next-story tip is
            // shown instead, without the button.
            gradient_bottom.setVisibility(View.VISIBLE); activate_vip.setVisibility(View.VISIBLE);
            tip_help.setVisibility(View.VISIBLE); tip_help.setText(getString(R.string.story_demo_tip));
        } else if(!settings.getBoolean("tip_story_next", false) && girlfriend_id == 0) {
            gradient_bottom.setVisibility(View.VISIBLE); tip_help.setVisibility(View.VISIBLE); activate_vip.setVisibility(View.GONE);
            tip_help.setText(getString(R.string.story_swipe_to_next));
            // The stored flag makes the next-story tip appear only once for this preferences file.
            editor.putBoolean("tip_story_next", true); editor.apply();
        }
    }

    @Override
    protected void onResume() {
        // Resetting clicked lets the activate and profile taps open their screens again after the
        // user returns.
        super.onResume(); clicked = false;
        hide_system_navigations();
        if(video != null) {
            if(story_load_success) {
                // Only a story that had already rendered is resumed. It restarts from its current
                // position instead of being reloaded.
                video.seekTo(video.getCurrentPosition()); video.start();
                if(play_now) {
                    // Posting defers reading the duration and position until after the queued
                    // start. Example: duration 10000 and position 4000 give a new countdown of
                    // 6000 ms.
                    video.post(() -> {
                        int actual_duration = video.getDuration(); int actual_remaining = actual_duration - video.getCurrentPosition();
                        if(actual_duration <= 0 || actual_remaining <= 0) {
                            // An unknown length or no time left marks the countdown finished, so
                            // the next tap can advance.
                            indicator.setProgress(100); play_now = false;
                        } else start_story_timer(actual_remaining);
                    });
                }
            }
        }
    }

    private void play_story() {
        // A rendered story with a known duration just restarts playback. The tap listener clears
        // story_load_success first, so advancing always takes the loading branch.
        if(story_load_success && (video.getDuration() > 0)) { video.start(); return; }
        else {
            // Leftover timer and timeout from the previous story are stopped so neither acts on
            // the new one.
            if (story_timer != null) story_timer.cancel(); /** cancel timer if found existing stories */
            timeout_handler.removeCallbacks(timeoutRunnable);
            play_now = false; story_load_success = false;
            // A negative index is clamped to the first story.
            if(played_cnt < 0) played_cnt = 0;
            /** check if data is valid */
            if(isAnyListInvalid() || played_cnt >= story_id.size() || isCurrentDataInvalid())
                { finish(); return; }
            // The old playback is stopped and its source cleared before the new URI is set.
            video.stopPlayback(); video.setVideoURI(null); /** clear any previous source */
            try {
                String uri = story_link.get(played_cnt);
                video.setMediaController(null); video.setVideoURI(Uri.parse(uri));
                // Looping keeps the video running until the user taps, so the countdown, not
                // completion, marks a story as watched.
                video.setOnPreparedListener(mp -> {
                    mp.setLooping(true); video.start();
                });
                int max_delayed_time = getResources().getInteger(R.integer.delay_time_12000);
                // If no frame renders within the configured delay, timeoutRunnable closes the
                // screen.
                timeout_handler.postDelayed(timeoutRunnable, max_delayed_time);
            } catch (Exception ignored) {
                /** make sure we close the screen */
                finish();
            }
        }
    }
    /**
     * True when any of the five lists used for display is null or empty; checked before any of
     * them is indexed.
     */
    private boolean isAnyListInvalid() {
        return story_id == null || story_id.isEmpty() ||
                story_icon == null || story_icon.isEmpty() ||
                story_name == null || story_name.isEmpty() ||
                story_link == null || story_link.isEmpty() ||
                story_type == null || story_type.isEmpty();
    }
    /**
     * Only the id and link must be non-blank, while name, type and icon may be empty. Callers must
     * already have ensured that played_cnt is below the list size.
     */
    private boolean isCurrentDataInvalid() {
        return story_id.get(played_cnt).trim().isEmpty() ||
                story_link.get(played_cnt).trim().isEmpty();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The video and countdown stop, but play_now stays set, so onResume restarts the countdown
        // for the remaining time.
        if(video != null && video.isPlaying()) video.pause();
        if (story_timer != null) story_timer.cancel();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The story list request cancelled in onStop is sent again while no list has come.
        if(story_id.isEmpty()) REQ_LOAD_STORIES(girlfriend_id);
    }

    @Override
    protected void onStop() {
        if (story_timer != null) story_timer.cancel();
        // The story list request still in flight is cancelled by its tag; onRestart sends it again
        // if no list has arrived.
        if(_app.getInstance() != null) _app.getInstance().cancelPendingRequests(TAG_LOAD_STORIES);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The timeout and timer are removed before the view is released, so neither can run on a
        // destroyed activity.
        timeout_handler.removeCallbacks(timeoutRunnable);
        if (story_timer != null) story_timer.cancel();

        if(video != null) {
            try {
                video.stopPlayback();
                // Clearing the listeners drops the view's references to this activity's lambdas.
                video.setOnCompletionListener(null); video.setOnPreparedListener(null); video.setOnErrorListener(null);
                video.setVideoURI(null); video.clearFocus();
                video = null;
            } catch (Exception ignored) {
            }
        }
        story_load_success = false; play_now = false; // mark destroyed
        super.onDestroy();
    }

    /**
     * Puts the overlay into its loading state. The activate button uses GONE while the rest use
     * INVISIBLE and so keep their layout space.
     */
    private void hide_all_navs() {
        indicator.clearAnimation();
        icon.setVisibility(View.INVISIBLE); name.setVisibility(View.INVISIBLE); type.setVisibility(View.INVISIBLE);
        indicator.setVisibility(View.INVISIBLE); gradient_bottom.setVisibility(View.INVISIBLE);
        activate_vip.setVisibility(View.GONE); tip_help.setVisibility(View.INVISIBLE);
        back.setVisibility(View.INVISIBLE);
    }

    /**
     * The gradient, tip and activate button are left alone here; tips_and_vip decides those.
     */
    private void show_story_navs() {
        icon.setVisibility(View.VISIBLE); name.setVisibility(View.VISIBLE); type.setVisibility(View.VISIBLE);
        back.setVisibility(View.VISIBLE); indicator.setVisibility(View.VISIBLE);
        loader.setVisibility(View.INVISIBLE);
    }

    /**
     * POSTs to the site URL joined with a path, both from string resources. A successful body goes
     * to parse_stories, while a JSON parse failure or a network error closes the screen.
     */
    private void REQ_LOAD_STORIES(int girlfriend_id) {
        String site_url = getString(R.string.var_app_site);
        String get_data_link = getString(R.string.app_php_stories_load);
        String final_url_link = site_url + get_data_link;
        StringRequest request = new StringRequest(
                Request.Method.POST, final_url_link, response -> {
                    // A response arriving after the screen started finishing is ignored.
                    if (!isFinishing()) {
                        try {
                            parse_stories(response.trim());
                        } catch (JSONException ignored) {
                            if (!isFinishing())
                                finish();
                        }
                    }
        }, error -> {
            if (!isFinishing())
                finish();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("action", "load_girls_stories");
                params.put("girlfriend_id", String.valueOf(girlfriend_id));

                put_base_req_params(params);
                return params;
            }
        };
        // A 15000 ms timeout with 0 retries means a failing request closes the screen after a
        // single attempt.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        _app.getInstance().addToRequestQueue(request, TAG_LOAD_STORIES);
    }

    /**
     * Expects a top-level JSON array of objects. optString yields "" for missing keys, so every
     * story adds exactly one entry to each of the six lists. The lists are cleared first, so a
     * repeated response replaces the data rather than appending to it. An empty array closes the
     * screen.
     */
    public void parse_stories(String jsonStoriesStr) throws JSONException {
        JSONArray jsonStories = new JSONArray(jsonStoriesStr);
        /** clear any previous data */
        story_id.clear(); story_link.clear(); story_girlfriend_id.clear(); story_name.clear(); story_type.clear(); story_icon.clear();
        if(jsonStories.length() == 0)
            { finish(); return; }
        String value;
        for (int i = 0; i < jsonStories.length(); i++) {
            JSONObject story_obj = jsonStories.getJSONObject(i);
            /** story id */
            value = story_obj.optString("id").trim(); story_id.add(value);
            /** story video link */
            value = story_obj.optString("link").trim(); story_link.add(value);
            /** owner girlfriend id */
            value = story_obj.optString("girlfriend_id").trim(); story_girlfriend_id.add(value);
            /** girlfriend name */
            value = story_obj.optString("name").trim(); story_name.add(value);
            /** story type */
            value = story_obj.optString("type").trim(); story_type.add(value);
            /** owner girlfriend icon */
            value = story_obj.optString("icon").trim(); story_icon.add(value);
        }
        played_cnt = 0; /** always start from first story post on list */
        story_load_success = false;
        /** start playing first story post from story post list */
        play_story();
    }

    private void show_girlfriend_profile(int gf_id, String gf_preview) {
        // The connection is checked again before navigating, and with no network this screen
        // closes too.
        if(no_internet_connection(StoriesActivity.this)) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_internet_conn), Toast.LENGTH_SHORT).show();
            finish(); return;
        }
        // Creating an intent
        Intent intent = new Intent(this, GirlfriendActivity.class);
        // An owner id of 0 opens nothing. Otherwise clicked stops a double launch until onResume
        // clears it.
        if(gf_id != 0) {
            intent.putExtra("id", gf_id);
            intent.putExtra("preview", gf_preview);
            if (!isFinishing() && !clicked) {
                clicked = true; /** to prevent opening 2 times the same screen */
                startActivity(intent);
            }
        }
    }

    /** base request params */

    private void put_base_req_params(Map<String, String> stringMap) {
        // Fields shared by every request: stored user values default to "", plus the current
        // locale, Unix seconds, string resources and a fresh random string.
        stringMap.put("user_id", settings.getString("user_id", ""));
        stringMap.put("user_appid", settings.getString("user_appid", ""));
        stringMap.put("user_phonemodel", settings.getString("user_phonemodel", ""));
        stringMap.put("user_osmodel", settings.getString("user_osmodel", ""));
        stringMap.put("user_gmt", settings.getString("user_gmt", ""));
        // Uses the first locale in the current configuration, in its toString form such as en_US.
        String user_locale = getResources().getConfiguration().getLocales().get(0).toString().trim();
        stringMap.put("user_locale", user_locale);
        // Integer division drops the milliseconds, so 1500 ms becomes 1.
        stringMap.put("user_unix_time", String.valueOf((System.currentTimeMillis() / 1000L)));
        stringMap.put("user_token", settings.getString("user_token", ""));
        stringMap.put("user_lang", getString(R.string.user_lang));
        stringMap.put("user_store", getString(R.string.var_user_store));
        stringMap.put("user_version", getString(R.string.var_user_version));
        // Built anew on every call, so each request carries a different value.
        stringMap.put("user_hash", generate_random_hash());
    }

    /**
     * Returns 30 characters, each picked by nextInt over ALLOWED_CHARS. Since every pool character
     * is a digit or lowercase letter, the trim and lowercase calls leave the result unchanged.
     */
    private static String generate_random_hash() {
        // Using 36 allowed characters (0-9, a-z)
        Random random = new Random();
        // Build a StringBuilder for efficiency
        StringBuilder stringBuilder = new StringBuilder(30);
        // Append characters to the builder
        for (int i = 0; i < 30; i++) {
            int randomIndex = random.nextInt(ALLOWED_CHARS.length());
            stringBuilder.append(ALLOWED_CHARS.charAt(randomIndex));
        }
        // Convert to lowercase (already lowercase, but explicit)
        return stringBuilder.toString().trim().toLowerCase().trim();
    }

    /** check if a wifi, cellular or vpn network is available on this device */
    @SuppressLint("MissingPermission")
    public static boolean no_internet_connection(Context context) {
        // Reports no connection when the service, the active network or its capabilities are
        // missing. It also does so when the network has none of the wifi, cellular or VPN
        // transports.
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null)
            return true;
        Network network = manager.getActiveNetwork();
        if (network == null)
            return true;
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        if (capabilities == null)
            return true;
        return !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    /** completely hidden system navigations on this viewer */
    @SuppressWarnings("deprecation")
    private void hide_system_navigations() {
        // API 30 and later use the window's insets controller, and older versions use the
        // deprecated visibility flags. Both keep the bars hidden and let a swipe show them
        // briefly. It is called from onCreate and onResume, so the bars hide again after the user
        // returns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) { // Hide both status bar and navigation bar
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                // Keep them hidden until user swipes
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }
}
