/*
 * Shows one companion profile, found by the "id" extra, and lets the user follow or unfollow it,
 * rename it or change its status, open its stories and photos, and add it to favorites. onCreate
 * checks the user, the id and the network, then shows a loading screen and requests the profile
 * info. A parsed info response fills the UI and starts the photo request, and the adapter shows
 * those photos in a grid. Every other action is a confirm dialog, then blur_screen(true), then a
 * Volley POST whose reply turns the overlay off. The shared fields hold the loaded profile, the
 * single-click guard and the load flag, and onStop cancels all six request tags.
 */
package com.app.myaigirlfriend;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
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
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be started with an int "id" extra and can take a "preview" URL extra. Without a non-zero
 * id, a stored user_id and a network, it finishes at once.
 */
public class GirlfriendActivity extends AppCompatActivity {

    private CircleImageView icon;
    private TextView txt_age, txt_from, txt_followers, txt_status;
    private TextView txt_type, txt_interests, txt_name;
    private Animation shake;
    private Button follow, unfollow, gradient;
    private SpinKitView loader;
    private ImageView back, story, preview, girlfriend_menu;
    private ScrollView scroll_girlfriend_info;
    /**
     * Guard against double navigation: set just before any startActivity from this screen and
     * reset in onResume, so repeated taps while the next screen opens launch only one activity.
     */
    private boolean clicked = false;
    private GridView gridview_girlfriend_photos;
    private girlfriend_photos_adapter girlfriend_photos_adapter;
    private ArrayList<String> girlfriend_array_photos, girlfriend_array_id;
    /**
     * Turns true only at the end of updateUIWithTextData. The delayed check in show_start_loading
     * and the overlay reset in onRestart both read it.
     */
    private Boolean girlfriend_load_success = false;

    private SharedPreferences settings;
    private SharedPreferences.Editor editor;
    /**
     * Profile fields filled by parse_girlfriend_info. The menu, the rename and favorites requests
     * and add_to_favorites_list read them later, so they stay empty strings until a valid info
     * response has been parsed.
     */
    private String name = "", photo = "", age = "", owner_id = "", user_id = "", from = "", interests = "", type = "", followers = "";
    private int girlfriend_id = 0;
    /**
     * 1 means public and any other value private. The menu toggles it between 1 and 2, and a
     * missing "status" key in the response leaves it at 1.
     */
    private int status = 1;

    /**
     * Characters that may not appear in a typed name. For example, typing "Ann!" keeps "Ann",
     * because the single "!" insertion is rejected.
     */
    private final static String BLOCK_NAME_CHARS = "\";:,./\\=?~#^|$%&*!@№(){}[]<>+_₽";

    /**
     * Returning "" drops the inserted text and returning null keeps it as typed. Each inserted
     * character is looked up in BLOCK_NAME_CHARS, so a pasted chunk with any blocked character is
     * dropped whole.
     */
    private final static InputFilter filter_name = (source, start, end, dest, dstart, dend) -> {
        // Scans only the newly inserted range start..end of source. Text already in dest is not
        // checked again.
        for (int i = start; i < end; i++) {
            if (BLOCK_NAME_CHARS.indexOf(source.charAt(i)) >= 0) {
                return "";
            }
        }
        return null;
    };

    @SuppressLint({"SourceLockedOrientationActivity", "SetTextI18n"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Edge-to-edge drawing is switched on before setContentView so the root inset listener
        // below gets the real system bar sizes.
        super.onCreate(savedInstanceState);

        /*
        Let the window draw behind the system bars
         */
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        setContentView(R.layout.activity_girlfriend);

        // Light status bar icons are switched off, so the icons draw light over the transparent
        // status bar.
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);

        getWindow().setStatusBarColor(Color.TRANSPARENT);

        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.color_black));

        /*
        Set screen orientation to PORTRAIT
         */
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Called here and again in onResume, because the system shows the navigation bar again
        // after the activity comes back to the front.
        hide_system_navigations();

        /*
        Make transparent the current window and setting up window paddings
         */
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.girlfriend_root), (v, insets) -> {
            // Only the top and bottom system bar insets become padding. Side insets are ignored,
            // and returning CONSUMED stops child views from applying the same insets a second
            // time.
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, systemBars.top, 0, systemBars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        /*
        Setting up all objects and variables
         */
        settings = getSharedPreferences(getString(R.string.app_settings), MODE_PRIVATE);

        // One editor kept for the whole activity; saveArrayList and REQ_FOLLOW_GIRLFRIEND commit
        // through it with apply().
        editor = settings.edit();

        // Loaded once and reused by the rename dialog to shake the input when a name is too short.
        shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);

        scroll_girlfriend_info = findViewById(R.id.scroll_girlfriend_info);

        icon = findViewById(R.id.img_girlfriend_icon);

        story = findViewById(R.id.img_girlfriend_story_round);

        // The story ring, loader, preview and gradient all start hidden. show_start_loading and
        // updateUIWithTextData decide what becomes visible next.
        story.setVisibility(View.INVISIBLE);

        gradient = findViewById(R.id.button_girlfriend_gradient);

        follow = findViewById(R.id.button_girlfriend_follow);

        unfollow = findViewById(R.id.button_girlfriend_unfollow);

        back = findViewById(R.id.img_girlfriend_back);

        back.setOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());

        gridview_girlfriend_photos = findViewById(R.id.gridview_girlfriend_photos);

        txt_name = findViewById(R.id.txt_girlfriend_name);

        txt_name.setOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());

        loader = findViewById(R.id.progress_loader_girlfriend);

        loader.setVisibility(View.INVISIBLE);

        preview = findViewById(R.id.img_girlfriend_preview);

        preview.setVisibility(View.INVISIBLE);

        gradient.setVisibility(View.INVISIBLE);

        girlfriend_menu = findViewById(R.id.img_girlfriend_main_menu);

        girlfriend_menu.setOnClickListener(v -> show_girlfriend_menu_dialog());

        txt_age = findViewById(R.id.txt_girlfriend_age);

        txt_from = findViewById(R.id.txt_girlfriend_from);

        TextView caption_from = findViewById(R.id.txt_girlfriend_from_cap);

        txt_type = findViewById(R.id.txt_girlfriend_type);

        TextView caption_type = findViewById(R.id.txt_girlfriend_type_cap);

        txt_interests = findViewById(R.id.txt_girlfriend_interests);

        txt_followers = findViewById(R.id.txt_girlfriend_followers);

        TextView caption_followers = findViewById(R.id.txt_girlfriend_followers_cap);

        TextView caption_status = findViewById(R.id.txt_girlfriend_status_cap);

        txt_status = findViewById(R.id.txt_girlfriend_status);

        /*
        Contains girlfriend photos list id
         */
        girlfriend_array_id = new ArrayList<>();

        /*
        Contains girlfriend photos urls list
         */
        girlfriend_array_photos = new ArrayList<>();

        /*
        Initialize photos adapter
         */
        girlfriend_photos_adapter = new girlfriend_photos_adapter();

        /*
        Set up adapter
         */
        gridview_girlfriend_photos.setAdapter(girlfriend_photos_adapter);

        /*
        Compare screen resolution with current resolution and make custom views
         */
        if (Resources.getSystem().getDisplayMetrics().heightPixels < getResources().getInteger(R.integer.screen_min_height)) {
            // Smaller text sizes are used when the device's physical height in pixels is below the
            // screen_min_height resource. Full-size screens keep the layout's own sizes.
            txt_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            txt_age.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            // txt_age and txt_name are left out here because they get their own sizes above, and
            // txt_status is not in the list, so it keeps its layout size.
            TextView[] all_text_views = {caption_from, txt_from, txt_type, caption_type, txt_interests, txt_followers, caption_followers, caption_status};
            for (TextView text_view : all_text_views) {
                text_view.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
            }
        }

        /*
        Getting current user shared params
         */
        user_id = settings.getString("user_id", "").trim();

        /*
        Getting intent from parent activity
         */
        Bundle bundle = getIntent().getExtras();
        girlfriend_id = 0;
        if (bundle != null) {
            // getInt returns 0 when the key is missing, and 0 is treated below as "no profile
            // selected".
            girlfriend_id = bundle.getInt("id");
        }

        String preview_url = "";

        if (bundle != null) {
            // The preview URL is optional. When it is blank, the preview image simply shows
            // nothing while loading.
            preview_url = bundle.getString("preview", "").trim();
        }

        /*
        Start activity's operations, check internet connection and process getting data:
        girlfriend info
        girlfriend photos
        if intent was successful
         */
        if (user_id.isEmpty() || girlfriend_id == 0 || no_internet_connection(GirlfriendActivity.this)) {
            // Any of the three conditions ends the activity before any request or listener is set
            // up, so the follow buttons never get click handlers in that case.
            finish();
        } else {
            /*
            Make first showed girlfriend's avatar
             */
            if (!preview_url.isEmpty()) {
                // Shows the avatar passed by the previous screen under the gradient while the full
                // info loads. The welcome drawable is used if that URL fails.
                Glide.with(GirlfriendActivity.this)
                        .load(preview_url)
                        .centerCrop()
                        .error(R.drawable.welcome)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(preview);
            }

            // Must run before the info request so the 8-second style timeout starts at the same
            // time as the request.
            show_start_loading();

            REQ_GET_GIRLFRIEND_INFO(girlfriend_id);

            /*
            Follow selected girlfriend after confirmation
             */
            follow.setOnClickListener(view -> {
                // The network is checked before the dialog opens. show_confirm_dialog checks again
                // when the user confirms, because the connection may drop while the dialog is
                // open.
                if (no_internet_connection(GirlfriendActivity.this)) {
                    Toast.makeText(GirlfriendActivity.this, R.string.error_internet_conn, Toast.LENGTH_SHORT).show();
                } else {
                    // A param value of 1 tells REQ_FOLLOW_GIRLFRIEND to follow; the unfollow
                    // button passes 0.
                    show_confirm_dialog(1, girlfriend_id, getString(R.string.girlfriend_follow_desc));
                }
            });

            /*
            Unfollow selected girlfriend after confirmation
             */
            unfollow.setOnClickListener(view -> {
                if (no_internet_connection(GirlfriendActivity.this)) {
                    Toast.makeText(GirlfriendActivity.this, R.string.error_internet_conn, Toast.LENGTH_SHORT).show();
                } else {
                    show_confirm_dialog(0, girlfriend_id, getString(R.string.girlfriend_unfollow_desc));
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resets the navigation guard once the user has come back from any screen this activity
        // opened.
        clicked = false;

        hide_system_navigations();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // A follow, rename, status or favorites request cancelled in onStop calls nothing back,
        // so the overlay it put up is taken away once the profile is shown.
        if (girlfriend_load_success) {
            blur_screen(false);
        }
    }

    @Override
    protected void onStop() {

        /*
        Cancel all calling request queue
         */
        if (_app.getInstance().getRequestQueue() != null) {
            // Cancelled requests never call their listeners. The load flag and onRestart deal with
            // the overlay those listeners would otherwise have cleared.
            _app.getInstance().getRequestQueue().cancelAll(TAG_ADD_FAVORITES);
            _app.getInstance().getRequestQueue().cancelAll(TAG_CH_STATUS);
            _app.getInstance().getRequestQueue().cancelAll(TAG_FOLLOW);
            _app.getInstance().getRequestQueue().cancelAll(TAG_GIRLFRIEND_INFO);
            _app.getInstance().getRequestQueue().cancelAll(TAG_GF_CHANGE_NAME);
            _app.getInstance().getRequestQueue().cancelAll(TAG_GET_GF_PHOTOS);
        }

        // Cancelling runs before super.onStop so no callback for these tags reaches the UI after
        // the activity stops.
        super.onStop();
    }

    /*
    This method show loading avatar
     */
    private void show_start_loading() {

        // Every interactive control is hidden until the info arrives, so nothing can be tapped
        // while profile fields are still empty.
        scroll_girlfriend_info.setVisibility(View.INVISIBLE);

        girlfriend_menu.setVisibility(View.INVISIBLE);

        unfollow.setVisibility(View.INVISIBLE);

        back.setVisibility(View.INVISIBLE);

        follow.setVisibility(View.INVISIBLE);

        story.setVisibility(View.INVISIBLE);

        story.clearAnimation();

        gradient.setVisibility(View.VISIBLE);

        preview.setVisibility(View.VISIBLE);

        /*
        Close this activity if girlfriend data
        was not loaded within the delay time
         */
        final Handler handler = new Handler(Looper.getMainLooper());

        // Acts as the overall timeout for the info request. Its error listener does nothing and
        // parse failures are swallowed, so this delayed check is what closes the screen when the
        // info never arrives.
        handler.postDelayed(() -> {
            if (!girlfriend_load_success) {
                finish();
            }
        }, getResources().getInteger(R.integer.delay_time_8000));
    }

    /*
    This method start server request and getting data
     */
    private void REQ_GET_GIRLFRIEND_INFO(final int id) {

        // The full endpoint is the site base resource followed by the script path resource. The
        // rename and status requests share app_php_generated_change, and the "action" parameter
        // tells them apart.
        String url =
                getString(R.string.var_app_site) +
                        getString(R.string.app_php_girlfriend_load_info);

        /*
        Starting server request
         */
        StringRequest str = new StringRequest(Request.Method.POST, url, response -> {
            // The check avoids touching views after finish() has been called, for example when the
            // timeout has already closed the screen.
            if (!isFinishing()) {
                /*
                Try catch will avoid app crashes
                 */
                try {
                    // A non-array or malformed body throws JSONException here and is ignored, so
                    // the loading screen stays until the timer in show_start_loading finishes the
                    // activity.
                    parse_girlfriend_info(response.trim());
                } catch (JSONException ignored) {
                }
            }
        }, error -> {
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();

                /*
                Action -> this variable get switch key on server
                 */
                map.put("action", "load_girlfriend_info");

                /*
                Passing id parameter to server
                 */
                map.put("id", String.valueOf(id));

                /*
                Init app default params and put to req
                 */
                put_base_req_params(map);

                return map;
            }
        };

        /*
        This request will execute once and it
        will wait 15 seconds before respond
         */
        str.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1.0f));

        // The tag must match one of the cancelAll calls in onStop so leaving the screen stops this
        // request.
        _app.getInstance().addToRequestQueue(str, TAG_GIRLFRIEND_INFO);
    }

    /*
    This method parse girlfriend info
     */
    public void parse_girlfriend_info(final String response) throws JSONException {

        /*
        Getting response and convert it to JsonArray
         */
        JSONArray jsonArray = new JSONArray(response);

        /*
        If response is empty then close this activity
         */
        if (jsonArray.length() <= 0) {
            // An empty array means the server knows no such profile, so the screen closes.
            finish();
        } else {
            /*
            Getting json object from array
             */
            JSONObject obj = jsonArray.getJSONObject(0);

            // Every field is read with a "" default and trimmed, so a missing key reads the same
            // as a blank value.
            name = obj.optString("name", "").trim();

            age = obj.optString("age", "").trim();

            owner_id = obj.optString("userid", "").trim();

            from = obj.optString("from_", "").trim();

            photo = obj.optString("photo", "").trim();

            type = obj.optString("type", "").trim();

            followers = obj.optString("followers", "").trim();

            interests = obj.optString("interests", "").trim();

            // optInt also accepts a numeric string such as "2". A missing or non-numeric value
            // gives 1, which is public.
            status = obj.optInt("status", 1);

            // Compared with the exact string "1" in updateUIWithTextData, so a value such as
            // "true" or "2" counts as no stories.
            String has_story = obj.optString("stories", "").trim();

            /*
            If received data was correct then make others UI changing
            - load girlfriend icon
            - load girlfriend photos
             */
            if (name.isEmpty() || age.isEmpty() || photo.isEmpty()) {
                // Name, age and photo are the required fields. If any is blank the profile is not
                // shown at all, even when the other fields arrived.
                finish();
            } else {
                /*
                Update UI with girlfriend data
                 */
                updateUIWithTextData(has_story);

                /*
                Show girlfriend photo
                 */
                Glide.with(GirlfriendActivity.this)
                        .load(photo)
                        .centerCrop()
                        .placeholder(R.drawable.progress_animation)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(icon);

                // The loader is shown on top of the now-visible profile while the photo request
                // runs; each exit of parse_girlfriend_photos or the error listener hides it again.
                loader.setVisibility(View.VISIBLE);

                // Photos are requested only after the info has been accepted. The loader stays
                // visible until they arrive or the request fails.
                REQ_GET_GIRLFRIEND_PHOTOS(girlfriend_id);
            }
        }
    }

    /*
    This method update UI with girlfriend data
     */
    private void updateUIWithTextData(String stories) {

        /*
        Name to show, shortened if it is too long
         */
        String str_name = name;

        /*
        Getting maximum length name for girlfriend
         */
        int MAX_LEN_NAME = getResources().getInteger(R.integer.max_len_name_girlfriend_profile);

        /*
        Compare actual girlfriend name length with default max length
        if length more than max len then we get only partial name and
        after it add text: ...
         */
        if (name.length() > MAX_LEN_NAME) {
            // With a limit of 10, "Alexandrina Rose" (16 characters) is shown as "Alexandrin...".
            // A name of exactly 10 characters is shown unchanged.
            str_name = name.substring(0, MAX_LEN_NAME) + "...";
        }

        /*
        Show: girlfriend name
         */
        txt_name.setText(str_name);

        /*
        Show: girlfriend age under the name
         */
        txt_age.setText("(" + age + ")");

        /*
        Showing from
         */
        txt_from.setText(from);

        /*
        Show: girlfriend type
         */
        txt_type.setText(type);

        /*
        Insert girlfriend interests
         */
        txt_interests.setText(getString(R.string.girlfriend_interests) + " " + interests);

        /*
        Output followers count
         */
        txt_followers.setText(followers);

        /*
        Show: girlfriend status
         */
        txt_status.setText(getString(status == 1 ? R.string.public_cap : R.string.private_cap));

        /*
        If girlfriend has stories then show a rotating round
        around the avatar, clicking it opens the stories
         */
        if (stories.equals("1")) {

            // Visibility and animation are always set in pairs, so a later call with a different
            // stories value undoes the earlier state.
            story.setVisibility(View.VISIBLE);

            // Starting only when no animation is attached keeps a running rotation from restarting
            // and jumping if this method runs twice.
            if (story.getAnimation() == null) {
                story.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate));
            }

            View.OnClickListener clickListener = view -> {

                /*
                Open selected girlfriend stories
                 */
                show_girlfriend_story(girlfriend_id);
            };

            // Both the ring and the avatar open the stories, so the larger avatar works as a tap
            // target too.
            story.setOnClickListener(clickListener);

            icon.setOnClickListener(clickListener);

        } else {

            story.clearAnimation();

            story.setVisibility(View.INVISIBLE);

            /*
            Back to previous activity if these data was clicked
             */
            icon.setOnClickListener(view -> getOnBackPressedDispatcher().onBackPressed());

        }

        // Follow state comes from the app_girlfriends_ids string set in preferences, not from the
        // server response or the local favorites lists.
        boolean contain_profile_favorites = exist_girlfriend_id(String.valueOf(girlfriend_id));

        /*
        If selected girlfriend is followed then
        show button: Unfollow, hide button: Follow
         */
        follow.setVisibility(contain_profile_favorites ? View.INVISIBLE : View.VISIBLE);

        /*
        If selected girlfriend is not followed then
        show button: Follow, hide button: Unfollow
         */

        unfollow.setVisibility(contain_profile_favorites ? View.VISIBLE : View.INVISIBLE);

        // These lines reverse what show_start_loading hid and showed, switching from the loading
        // screen to the profile.
        back.setVisibility(View.VISIBLE);

        scroll_girlfriend_info.setVisibility(View.VISIBLE);

        girlfriend_menu.setVisibility(View.VISIBLE);

        gradient.setVisibility(View.INVISIBLE);

        preview.setVisibility(View.INVISIBLE);

        // Set last, only after every view has been filled, so the timeout check and onRestart see
        // true only for a fully shown profile.
        girlfriend_load_success = true;
    }

    /*
    This method show overlay for procesed data
     */
    private void blur_screen(boolean state) {
        // The gradient and loader together form the overlay. While it is up, back is hidden and
        // the follow, unfollow and menu controls stop taking taps, so no second request can start.
        gradient.setVisibility(state ? View.VISIBLE : View.INVISIBLE);
        loader.setVisibility(state ? View.VISIBLE : View.INVISIBLE);
        // The preview is always hidden here, in both states, because after loading it is never
        // needed again.
        preview.setVisibility(View.INVISIBLE);
        back.setVisibility(state ? View.INVISIBLE : View.VISIBLE);
        follow.setEnabled(!state);
        unfollow.setEnabled(!state);
        if (girlfriend_menu != null) {
            girlfriend_menu.setEnabled(!state);
        }
    }

    /*
    This method change girlfriend name
     */
    private void show_change_name_dialog() {
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(GirlfriendActivity.this, R.style.theme_dialog);
            View dialogLayout = LayoutInflater.from(GirlfriendActivity.this).inflate(R.layout._dialog_update, null);
            EditText editText = dialogLayout.findViewById(R.id.edit_dialog_change);
            // Filters run in array order: the blocked-character check drops the insertion first,
            // then the length filter cuts what is left to at most 35 characters.
            editText.setFilters(new InputFilter[]{filter_name, new InputFilter.LengthFilter(35)});
            Button button_change = dialogLayout.findViewById(R.id.button_dialog_change);
            // An existing name is placed in the field for editing. Otherwise a hint is shown.
            if (name == null || name.trim().isEmpty()) {
                editText.setHint(R.string.support_hint_name);
            } else {
                editText.setText(name);
            }
            builder.setView(dialogLayout);
            builder.setCancelable(true);
            AlertDialog dialog = builder.create();
            button_change.setOnClickListener(view -> {
                if (no_internet_connection(GirlfriendActivity.this)) {
                    Toast.makeText(GirlfriendActivity.this, R.string.error_internet_conn, Toast.LENGTH_SHORT).show();
                } else {
                    // This local name hides the field of the same name. The field is only updated
                    // in REQ_CHANGE_GF_NAME after the server accepts the new name.
                    String name = editText.getText().toString().trim();
                    // After trimming, at least 3 characters are needed; "  Al " trims to "Al" and
                    // only shakes the field. The shake does not restart while it is still playing.
                    if (name.length() < 3) {
                        if (editText.getAnimation() == null) {
                            editText.startAnimation(shake);
                        }
                    } else {
                        dialog.dismiss();
                        // The dialog is dismissed before the overlay goes up, so the overlay
                        // covers the profile screen and not the closing dialog.
                        blur_screen(true);
                        REQ_CHANGE_GF_NAME(girlfriend_id, name);
                    }
                }
            });

            Window window = dialog.getWindow();
            if (window != null) {
                window.setGravity(Gravity.BOTTOM);
                // The window is made non-focusable before show so that showing it does not take
                // focus and bring the navigation bar back. After the bar is hidden the flag is
                // cleared so the EditText can get the keyboard.
                window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                dialog.show();
                // API 30 and above use the insets controller. Older versions fall back to the
                // immersive sticky system UI flags.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    WindowInsetsController controller = window.getInsetsController();
                    if (controller != null) {
                        controller.hide(WindowInsets.Type.navigationBars());
                        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                    }
                } else {
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                }
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }

        }
    }

    /*
    This method change profile status
     */
    private void show_ch_status_dialog(int ch_status, int id, String dialog_desc) {

        if (!GirlfriendActivity.this.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(GirlfriendActivity.this, R.style.theme_dialog);
            View dialogLayout = LayoutInflater.from(GirlfriendActivity.this).inflate(R.layout._dialog_confirm, null);
            TextView textView = dialogLayout.findViewById(R.id.txt_dialog_confirm);
            Button button_ok = dialogLayout.findViewById(R.id.button_dialog_confirm);
            textView.setText(dialog_desc);
            builder.setView(dialogLayout);
            builder.setCancelable(true);
            AlertDialog dialog = builder.create();

            // Unlike show_confirm_dialog, this dialog stays open when the network is missing, so
            // the user can try again without reopening the menu.
            button_ok.setOnClickListener(view -> {
                if (no_internet_connection(GirlfriendActivity.this)) {
                    Toast.makeText(GirlfriendActivity.this, R.string.error_internet_conn, Toast.LENGTH_SHORT).show();
                } else {
                    dialog.dismiss();
                    blur_screen(true);
                    // The ch_status value is the new value already chosen by the menu (1 or 2),
                    // not the current status.
                    REQ_CH_STATUS_GIRLFRIEND(ch_status, id);
                }
            });

            Window window = dialog.getWindow();
            if (window != null) {
                window.setGravity(Gravity.BOTTOM);
                window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                dialog.show();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    WindowInsetsController controller = window.getInsetsController();
                    if (controller != null) {
                        controller.hide(WindowInsets.Type.navigationBars());
                        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                    }
                } else {
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                }
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }

        }

    }

    /*
    Call this method show girlfriend's story
     */
    private void show_girlfriend_story(int girlfriend_id) {

        if (no_internet_connection(GirlfriendActivity.this)) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_internet_conn), Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(getApplicationContext(), StoriesActivity.class);

            // StoriesActivity receives the profile id under the key "girlfriend_id", while this
            // activity itself reads "id".
            intent.putExtra("girlfriend_id", girlfriend_id);

            // The network check and intent come first, but only the first tap before onResume
            // resets clicked actually starts the stories screen.
            if (!isFinishing() && !clicked) {
                clicked = true;

                /*
                Start new activity instance
                 */
                startActivity(intent);
            }
        }
    }

    /*
    This method start server request for changing name
    of selected girlfriend_id
     */
    private void REQ_CHANGE_GF_NAME(final int girlfriend_id, final String girlfriend_name) {

        String url =
                getString(R.string.var_app_site) +
                        getString(R.string.app_php_generated_change);

        // The overlay is removed before the response is read, so every branch below, including an
        // unknown reply, leaves the screen usable again.
        StringRequest str = new StringRequest(Request.Method.POST, url, response -> {
            if (!isFinishing()) {
                blur_screen(false);
                String res = response.trim().toLowerCase();
                // Order matters. A reply containing both "not_correct_girlfriend_name" and
                // "success" is treated as a rejected name, because that check comes first.
                if (res.contains("not_correct_girlfriend_name")) {
                    Toast.makeText(GirlfriendActivity.this, R.string.girlfriend_name_ch_incorr, Toast.LENGTH_SHORT).show();
                } else if (res.contains("success")) {
                    Toast.makeText(GirlfriendActivity.this, R.string.girlfriend_name_ch_success, Toast.LENGTH_SHORT).show();
                    // The new name is shown as entered, without the MAX_LEN_NAME shortening done
                    // in updateUIWithTextData.
                    txt_name.setText(girlfriend_name);
                    name = girlfriend_name;
                } else {
                    Toast.makeText(GirlfriendActivity.this, R.string.girlfriend_name_ch_error, Toast.LENGTH_SHORT).show();
                }
            }
        }, error -> {
            if (!isFinishing()) {
                blur_screen(false);
                Toast.makeText(GirlfriendActivity.this, R.string.girlfriend_name_ch_error, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                // This shares its endpoint with the status change. The action value alone selects
                // the rename on the server.
                map.put("action", "change_girlfriend_name");
                map.put("girlfriend_id", String.valueOf(girlfriend_id));
                map.put("girlfriend_name", girlfriend_name);
                put_base_req_params(map);
                return map;
            }
        };
        // Timeout 15000 ms, no retries, backoff multiplier 1.0, so a slow reply reaches the error
        // listener after one attempt.
        str.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1.0f));
        _app.getInstance().addToRequestQueue(str, TAG_GF_CHANGE_NAME);
    }

    /*
    This method start server request and getting data
     */
    private void REQ_GET_GIRLFRIEND_PHOTOS(final int id) {

        String url =
                getString(R.string.var_app_site) +
                        getString(R.string.app_php_girlfriend_load_photos);

        /*
        Starting server request
         */
        StringRequest str = new StringRequest(Request.Method.POST, url, response -> {
            if (!isFinishing()) {
                /*
                Try catch will avoid app crashes
                 */
                try {
                    // A JSONException means the body was not an array of objects, so the loader is
                    // hidden and the grid stays as it was.
                    parse_girlfriend_photos(response.trim());
                } catch (JSONException ignored) {
                    loader.setVisibility(View.GONE);
                }
            }
        }, error -> loader.setVisibility(View.GONE)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();

                /*
                Action -> this variable get switch key on server
                 */
                map.put("action", "load_girlfriend_photos");

                /*
                Passing id parameter to server
                 */
                map.put("id", String.valueOf(id));

                /*
                Init app default params and put to req
                 */
                put_base_req_params(map);

                return map;
            }
        };

        /*
        This request will execute once and it
        will wait 20 seconds before respond
         */
        str.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));

        _app.getInstance().addToRequestQueue(str, TAG_GET_GF_PHOTOS);
    }

    /*
    This method parse girlfriend photos
     */
    public void parse_girlfriend_photos(final String response) throws JSONException {

        // Both lists are cleared together before parsing so a reload replaces, not appends to, the
        // previous photos and the adapter's equal-size check still holds.
        girlfriend_array_photos.clear();
        girlfriend_array_id.clear();

        /*
        Getting response and convert it to JsonArray if not empty
        Will make delay before showing photos list
         */
        if (response == null || response.trim().isEmpty()) {
            loader.setVisibility(View.GONE);
        } else {

            /*
            Creating sub array
            */
            final JSONArray jsonArray = new JSONArray(response);

            /*
            If response is empty then hide the loader
             */
            if (jsonArray.length() == 0) {
                 // An empty array is not an error; the grid simply has nothing to show.
                 loader.setVisibility(View.GONE);
            } else {
                /*
                Make cycle for processing photos
                 */
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    // Missing keys are stored as "" so every object adds exactly one entry to each
                    // list and index i in both lists describes the same photo. Entries with an
                    // empty URL are skipped by getView.
                    girlfriend_array_id.add(obj.optString("id", "").trim());
                    girlfriend_array_photos.add(obj.optString("photo", "").trim());
                }
                /*
                Refresh loaded photos, add new list to adapter
                 */
                if (gridview_girlfriend_photos != null) {
                    // After a 300 ms delay the grid is shown, told the data changed and given its
                    // layout animation, and the loader is removed. The finishing check covers the
                    // activity closing during the delay.
                    gridview_girlfriend_photos.postDelayed(() -> {
                        if (!isFinishing() && girlfriend_photos_adapter != null) {
                            gridview_girlfriend_photos.setVisibility(View.VISIBLE);
                            girlfriend_photos_adapter.notifyDataSetChanged();
                            gridview_girlfriend_photos.scheduleLayoutAnimation();
                            loader.setVisibility(View.GONE);
                        }
                    }, 300);
                }
            }
        }
    }

    /*
    This method initialize all default parameters
    and their values and passing it to server
     */
    private void put_base_req_params(Map<String, String> req_param) {

        // Every request carries these identity and device fields from preferences. Keys that were
        // never saved are sent as empty strings rather than left out.
        req_param.put("user_id", settings.getString("user_id", ""));

        req_param.put("user_appid", settings.getString("user_appid", ""));

        req_param.put("user_phonemodel", settings.getString("user_phonemodel", ""));

        req_param.put("user_osmodel", settings.getString("user_osmodel", ""));

        req_param.put("user_gmt", settings.getString("user_gmt", ""));

        // Uses the first locale in the device's configured list, as its toString form, such as
        // "en_US".
        req_param.put("user_locale", getResources().getConfiguration().getLocales().get(0).toString().trim());

        // Seconds since the Unix epoch: currentTimeMillis 12345678 ms gives "12345".
        req_param.put("user_unix_time", String.valueOf(System.currentTimeMillis() / 1000));

        req_param.put("user_token", settings.getString("user_token", ""));

        req_param.put("user_lang", getString(R.string.user_lang));

        /*
        Passing store name
         */
        req_param.put("user_store", getString(R.string.var_user_store));

        /*
        Passing app version
         */
        req_param.put("user_version", getString(R.string.var_user_version));

        /*
        Generate and insert a new hash
         */
        req_param.put("user_hash", generate_random_hash());

    }

    /**
     * 36 characters: the ten digits and the 26 lowercase letters.
     */
    private static final String ALLOWED_CHARS = "0123456789abcdefghijklmnopqrstuvwxyz";

    /*
    This method generate a random chars string
     */
    private static String generate_random_hash() {

        // 30 characters are drawn, each one uniformly from ALLOWED_CHARS. Since every character is
        // already a lowercase letter or digit, the trim and lowercase calls leave the result at
        // exactly 30 characters.
        final int hash_length = 30;

        Random random = new Random();

        StringBuilder hash_builder = new StringBuilder(hash_length);

        for (int i = 0; i < hash_length; i++) {
            hash_builder.append(ALLOWED_CHARS.charAt(random.nextInt(ALLOWED_CHARS.length())));
        }

        return hash_builder.toString().trim().toLowerCase().trim();
    }

    /*
    This method checks whether girlfriend id
    exists in the saved girlfriends ids set
     */
    private boolean exist_girlfriend_id(String prm_id) {
        // A null or blank id is never treated as followed.
        if (prm_id == null || prm_id.trim().isEmpty()) {
            return false;
        } else {
            // The set is null when no followed ids have ever been saved, which counts as not
            // followed.
            Set<String> tags_favorites = settings.getStringSet(getString(R.string.app_girlfriends_ids), null);
            return tags_favorites != null && tags_favorites.contains(prm_id.trim());
        }
    }

    /*
    This method show dialog to confirm follow or unfollow
    of selected girlfriend
     */
    private void show_confirm_dialog(int param, int id, String confirm_desc) {

        // Returns before building anything if the activity is closing, so no dialog is attached to
        // a dying window.
        if (GirlfriendActivity.this.isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(GirlfriendActivity.this, R.style.theme_dialog);
        View dialogLayout = LayoutInflater.from(GirlfriendActivity.this).inflate(R.layout._dialog_confirm, null);
        TextView confirm_description = dialogLayout.findViewById(R.id.txt_dialog_confirm);
        Button button_ok = dialogLayout.findViewById(R.id.button_dialog_confirm);

        confirm_description.setText(confirm_desc);

        builder.setView(dialogLayout);

        builder.setCancelable(true);

        AlertDialog dialog = builder.create();

        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            // Unlike the rename and status dialogs, this one uses the compat controller on every
            // API level instead of branching on API 30.
            dialog.show();
            WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
            controller.hide(WindowInsetsCompat.Type.navigationBars());
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }

        button_ok.setOnClickListener(view -> {
            // The dialog always closes on confirm. When the network is missing only a toast is
            // shown and the follow must be started again from the button.
            dialog.dismiss();
            if (no_internet_connection(GirlfriendActivity.this)) {
                Toast.makeText(getApplicationContext(), getString(R.string.error_internet_conn), Toast.LENGTH_SHORT).show();
            } else {
                blur_screen(true);

                // REQ_FOLLOW_GIRLFRIEND also raises the overlay itself, so calling it twice has no
                // extra effect.
                REQ_FOLLOW_GIRLFRIEND(param, id);
            }
        });

    }

    /*
    This method start server request for follow
    1 -> follow on selected girlfriend
    0 -> unfollow from selected girlfriend
     */
    private void REQ_FOLLOW_GIRLFRIEND(int param, int id) {

        blur_screen(true);

        String url =
                getString(R.string.var_app_site) +
                        getString(R.string.app_php_girlfriend_follow);

        StringRequest str = new StringRequest(Request.Method.POST, url, response -> {
            if (!isFinishing()) {
                blur_screen(false);
                // Checks run in a fixed order: the subscription prompt first, then the follow-only
                // refusal, then success. Any other reply shows a generic processing error.
                String res = response.toLowerCase().trim();
                /*
                Processing server response
                 */
                if (res.contains("need_activate_vip_status")) {
                    /*
                    Open subscription activity
                     */
                    if (!isFinishing() && !clicked) {
                        // Opens the subscription screen and keeps this profile open; onRestart
                        // later removes the overlay if the profile is loaded.
                        clicked = true;
                        startActivity(new Intent(this, SubsActivity.class));
                    }
                } else {
                    if (param == 1) {
                        // The "cannot_follow_girlfriend" reply is only checked when following
                        // (param 1). For an unfollow, that reply falls through to the generic
                        // error toast.
                        if (res.contains("cannot_follow_girlfriend")) {
                            showToast(getString(R.string.girlfriend_cannot_follow));
                            return;
                        }
                    }
                    if (res.contains("success")) {
                        // These flags are saved before leaving, so MainActivity can open on tab 1
                        // with feed 1 and reload its list of followed profiles.
                        editor.putBoolean("reload_girlfriends", true).putInt("active_tab", 1).putInt("feed_index", 1).apply();
                        if (!isFinishing() && !clicked) {
                            clicked = true;
                            // On success this screen is replaced by MainActivity and closed,
                            // instead of updating the follow buttons in place.
                            startActivity(new Intent(GirlfriendActivity.this, MainActivity.class));
                            finish();
                        }
                    } else {
                        showToast(getString(R.string.error_req_process));
                    }
                }
            }
        }, error -> {
            blur_screen(false);
            showToast(getString(R.string.error_req_exec));
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("action", "follow_girlfriend");
                // "param" carries the direction: "1" for follow, "0" for unfollow.
                map.put("param", String.valueOf(param));
                map.put("id", String.valueOf(id));
                put_base_req_params(map);
                return map;
            }
        };

        /*
        This request will execute once and it
        will wait 15 seconds before respond
         */
        str.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1.0f));

        _app.getInstance().addToRequestQueue(str, TAG_FOLLOW);
    }

    /*
    This method start server request for 
    change profile status on girlfriend public or private
     */
    private void REQ_CH_STATUS_GIRLFRIEND(int ch_status, int id) {
        blur_screen(true);

        String url =
                getString(R.string.var_app_site) +
                        getString(R.string.app_php_generated_change);

        StringRequest str = new StringRequest(Request.Method.POST, url, response -> {
            if (!isFinishing()) {
                blur_screen(false);
                String res = response.toLowerCase().trim();
                // The reply is only checked for "success"; any other text counts as a failure and
                // leaves status unchanged.
                if (res.contains("success")) {
                    /*
                    Processing server response
                     */
                    status = ch_status;
                    if (ch_status == 1) {
                        showToast(getString(R.string.girlfriend_public_success));
                        txt_status.setText(getString(R.string.public_cap));
                    } else {
                        showToast(getString(R.string.girlfriend_private_success));
                        txt_status.setText(getString(R.string.private_cap));
                    }
                } else {
                    showToast(getString(R.string.error_req_process));
                }
            }
        }, error -> {
            blur_screen(false);
            showToast(getString(R.string.error_req_exec));
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                // Same endpoint as the rename request, but with action "status_girlfriend", the
                // new value and the profile id.
                map.put("action", "status_girlfriend");
                map.put("status", String.valueOf(ch_status));
                map.put("id", String.valueOf(id));
                put_base_req_params(map);
                return map;
            }
        };

        /*
        This request will execute once and it
        will wait 15 seconds before respond
         */
        str.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1.0f));

        _app.getInstance().addToRequestQueue(str, TAG_CH_STATUS);
    }

    /*
    This is a modal dialog, that contains girlfriend menu,
    that has several options: rename girlfriend, change status,
    add to favorites, show favorites
     */
    private void show_girlfriend_menu_dialog() {

        if (GirlfriendActivity.this.isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(GirlfriendActivity.this, R.style.theme_dialog);
        View dialogLayout = LayoutInflater.from(GirlfriendActivity.this).inflate(R.layout._dialog_girlfriend_main_menu, null);
        Button menu_option_rename = dialogLayout.findViewById(R.id.button_girlfriend_menu_rename);
        Button menu_option_status = dialogLayout.findViewById(R.id.button_girlfriend_menu_status);
        Button menu_option_add_favorites = dialogLayout.findViewById(R.id.button_girlfriend_menu_add_favorites);
        Button menu_option_show_favorites = dialogLayout.findViewById(R.id.button_girlfriend_menu_show_favorites);

        // The option names the change it will make: a public profile (1) shows "make private" and
        // any other value shows "make public".
        menu_option_status.setText(getString(status == 1 ? R.string.girlfriend_make_private : R.string.girlfriend_make_public));

        // Rename and status are offered only to the owner. The comparison ignores case, and
        // user_id was trimmed in onCreate.
        boolean is_own_girlfriend = user_id.trim().equalsIgnoreCase(owner_id);

        menu_option_rename.setVisibility(is_own_girlfriend ? View.VISIBLE : View.GONE);
        menu_option_status.setVisibility(is_own_girlfriend ? View.VISIBLE : View.GONE);

        builder.setView(dialogLayout);
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();

        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.show();
            WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
            controller.hide(WindowInsetsCompat.Type.navigationBars());
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }

        /*
        Rename girlfriend
         */
        menu_option_rename.setOnClickListener(view -> {
            dialog.dismiss();
            show_change_name_dialog();
        });
        /*
        Change girlfriend status
         */
        menu_option_status.setOnClickListener(view -> {
            dialog.dismiss();
            
            // Toggles between the two values. With status 1 the request sends 2 with the private
            // message, and with any other status it sends 1 with the public message.
            int new_status = (status == 1 ? 2 : 1);

            String msg = getString(status == 1 ? R.string.girlfriend_private_desc : R.string.girlfriend_public_desc);

            show_ch_status_dialog(new_status, girlfriend_id, msg);
        });

        /*
        Start activity
        FavoritesActivity
         */
        menu_option_show_favorites.setOnClickListener(view -> {
            dialog.dismiss();
            // The favorites screen opens only once per stay. onResume clears the guard when the
            // user comes back.
            if (!clicked) {
                clicked = true;
                startActivity(new Intent(GirlfriendActivity.this, FavoritesActivity.class));
            }
        });

        /*
        Add selected girlfriend to favorites
         */
        menu_option_add_favorites.setOnClickListener(view -> {
            dialog.dismiss();
            ArrayList<String> array_id = getArrayList("girlfriend_favorites_id");
            // This duplicate check runs against the local id list. add_to_favorites_list appends
            // without checking, so this check is what keeps one id from being stored twice. Ids
            // are compared as strings: girlfriend_id 42 matches "42".
            boolean contain_favorites_id = array_id.contains(String.valueOf(GirlfriendActivity.this.girlfriend_id));
            if (contain_favorites_id) {
                Toast.makeText(getApplicationContext(), getString(R.string.favorites_exist), Toast.LENGTH_SHORT).show();
            } else {
                // The overlay goes up at once so the delay before the request cannot be used to
                // tap the add option again.
                blur_screen(true);
                final Handler handler = new Handler(Looper.getMainLooper());
                // The request starts after the delay_time_500 resource delay, on the main looper,
                // and raises the overlay again itself.
                handler.postDelayed(this::REQ_ADD_TO_FAVORITES, getResources().getInteger(R.integer.delay_time_500));
            }
        });

    }

    /*
    This method start server request for add
    selected girlfriend to favorites
     */
    private void REQ_ADD_TO_FAVORITES() {
        blur_screen(true);
        String url =
                getString(R.string.var_app_site) +
                        getString(R.string.app_php_favorites_menu);
        // Reached only after the local duplicate check in the menu has passed for this id.
        StringRequest str = new StringRequest(Request.Method.POST, url, response -> {
            if (!isFinishing()) {
                blur_screen(false);
                /*
                Processing server response
                 */
                String res = response.toLowerCase().trim();
                if (res.contains("success")) {
                    // The local lists are updated only after the server confirms, so a failed
                    // request leaves the favorites stored on the device unchanged.
                    add_to_favorites_list();
                    // The loaded name is shown in full in the toast, before the added message.
                    showToast(name + " " + getString(R.string.favorites_added));
                } else {
                    showToast(getString(R.string.favorites_add_error));
                }
            }
        }, error -> {
            blur_screen(false);
            showToast(getString(R.string.favorites_add_error));
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("action", "add_to_favorites");
                // Sends the loaded profile fields so the server can store a favorites entry
                // without loading the profile again.
                map.put("girlfriend_id", String.valueOf(girlfriend_id));
                map.put("girlfriend_name", name);
                map.put("girlfriend_age", age);
                map.put("girlfriend_type", type);
                map.put("girlfriend_photo", photo);
                put_base_req_params(map);
                return map;
            }
        };

        /*
        This request will execute once and it
        will wait 15 seconds before respond
         */
        str.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1.0f));

        _app.getInstance().addToRequestQueue(str, TAG_ADD_FAVORITES);
    }

    /*
    This method show toast
     */
    private void showToast(String message) {
        // Uses the application context so the toast does not hold a reference to this activity
        // after it closes.
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    /*
    This method add girlfriend to favorites tag list 
     */
    private void add_to_favorites_list() {

        // The five lists are parallel: index i in each describes the same favorite, so they must
        // always be appended and saved together.
        ArrayList<String> array_id = getArrayList("girlfriend_favorites_id");
        ArrayList<String> array_name = getArrayList("girlfriend_favorites_name");
        ArrayList<String> array_age = getArrayList("girlfriend_favorites_age");
        ArrayList<String> array_photo = getArrayList("girlfriend_favorites_photo");
        ArrayList<String> array_type = getArrayList("girlfriend_favorites_type");

        // Each new favorite goes at the end of every list. Duplicates are only prevented by the
        // check in the menu's add option.
        array_id.add(String.valueOf(girlfriend_id));
        array_name.add(name);
        array_age.add(age);
        array_type.add(type);
        array_photo.add(photo);

        // Each list goes to its own preference key. These are five separate apply() calls, not one
        // atomic write.
        saveArrayList(array_id, "girlfriend_favorites_id");
        saveArrayList(array_name, "girlfriend_favorites_name");
        saveArrayList(array_age, "girlfriend_favorites_age");
        saveArrayList(array_photo, "girlfriend_favorites_photo");
        saveArrayList(array_type, "girlfriend_favorites_type");

    }

    /*
    This method save list to sharedPref
     */
    private void saveArrayList(ArrayList<String> list, String key) {
        // A null list is stored as "[]", so getArrayList later reads an empty list and not null.
        if (list == null) {
            list = new ArrayList<>();
        }
        Gson gson = new Gson();
        // For example, the list ["42", "7"] is stored as the JSON text ["42","7"].
        String json = gson.toJson(list);
        editor.putString(key, json).apply();
    }

    /*
    This method get list from sharedPref
     */
    private ArrayList<String> getArrayList(String key) {
        Gson gson = new Gson();
        String json = settings.getString(key, null);
        // A missing key or empty string gives a new empty list, so callers can always add to the
        // result.
        if (json == null || json.isEmpty()) {
            return new ArrayList<>();
        } else {
            Type type = new TypeToken<ArrayList<String>>() {
            }.getType();
            // Gson returns null for the JSON text null, which the next check turns into an empty
            // list too.
            ArrayList<String> list = gson.fromJson(json, type);
            if (list == null) {
                return new ArrayList<>();
            } else {
                return list;
            }
        }
    }

    /*
    This method check internet connection exist or not
     */
    public static boolean no_internet_connection(@NonNull Context context) {
        // Returns true when there is no connection: no connectivity service, no active network, no
        // capabilities for it, or a network with none of Wi-Fi, cellular or Ethernet.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return true;
        } else {
            Network nw = cm.getActiveNetwork();
            if (nw == null) {
                return true;
            }
            NetworkCapabilities actNw = cm.getNetworkCapabilities(nw);
            // Only the transport type is checked; whether the network actually reaches the
            // internet is not tested here.
            return actNw == null || (!actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    && !actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    && !actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
        }
    }

    /*
    This method hide device system navigations
     */
    private void hide_system_navigations() {
        // On API levels below 30 this does nothing, so the activity's own navigation bar is not
        // hidden there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.navigationBars());
                // With swipe behaviour, a swipe shows the bars for a short time and they hide
                // again without the app doing anything.
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
    }

    /*
    This adapter shows the loaded photos list of current girlfriend
     */
    private class girlfriend_photos_adapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Reports no items when the two lists differ in size, so getView never reads an id or
            // URL index that one list lacks.
            if (girlfriend_array_id == null || girlfriend_array_photos == null || girlfriend_array_id.size() != girlfriend_array_photos.size()) {
                return 0;
            }
            return girlfriend_array_id.size();
        }

        @Override
        public String getItem(int position) {
            // Returns the photo URL, not the id, for a position.
            return girlfriend_array_photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id because the string ids in girlfriend_array_id are not
            // numbers.
            return position;
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // Recycled rows reuse their ViewHolder from the view tag, so findViewById runs only
            // once per inflated row.
            if (convertView == null) {

                /*
                Inflate a new girlfriend photo item
                 */
                convertView = getLayoutInflater().inflate(R.layout.activity_generated_photo_view, parent, false);
                holder = new ViewHolder();
                holder.photo = convertView.findViewById(R.id.img_generated_photo);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            /*
            Checking limits
             */
            if (position < 0 || position >= getCount()) {
                // An out-of-range position returns the row without binding it, which can happen if
                // the lists change between layout passes.
                return convertView;
            }

            /*
            current's photo url
             */
            final String current_url = girlfriend_array_photos.get(position);

            /*
            Skip items with empty photo url
             */
            if (current_url == null || current_url.trim().isEmpty()) {
                return convertView;
            }

            // Loads through the grid's context with a placeholder while loading and full disk
            // caching, the same caching used for the avatar.
            Glide.with(parent.getContext())
                    .load(current_url.trim())
                    .centerCrop()
                    .placeholder(R.drawable.progress_animation)
                    .diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.photo);

            /*
            Open photo preview if photo was clicked
             */
            holder.photo.setOnClickListener(view -> {
                // The listener captures this row's URL. A recycled row gets a new listener with
                // its new URL each time getView binds it.
                if (!clicked && !isFinishing()) {
                    clicked = true;

                    Intent intent = new Intent(GirlfriendActivity.this, PhotoPreviewActivity.class);

                    // Only the photo URL is filled; the empty id, name, age and type and a profile
                    // flag of false tell the preview screen it has no profile data.
                    intent.putExtra("id", "");
                    intent.putExtra("name", "");
                    intent.putExtra("age", "");
                    intent.putExtra("type", "");
                    intent.putExtra("photo", current_url);
                    intent.putExtra("profile", false);

                    /*
                     * Start new activity instance
                     */
                    startActivity(intent);
                }
            });

            /*
            Return custom view
             */
            return convertView;
        }

        /**
         * Holds the row's image view so the recycled convertView can be rebound without another
         * lookup.
         */
        class ViewHolder {
            ImageView photo;
        }

    }

    /*
    Constant tags
     */
    private final static String TAG_ADD_FAVORITES = "tag_add_favorites";
    /**
     * Each request type has its own tag so onStop can cancel every kind of request this screen
     * sends by tag.
     */
    private final static String TAG_CH_STATUS = "tag_ch_status";
    private final static String TAG_FOLLOW = "tag_follow";
    private final static String TAG_GIRLFRIEND_INFO = "tag_girlfriend_info";
    private final static String TAG_GF_CHANGE_NAME = "tag_gf_change_name";
    private final static String TAG_GET_GF_PHOTOS = "tag_get_gf_photos";

}
