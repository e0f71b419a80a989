/*
 * Runs the app's main screen: a bottom navigation bar switches between a feed tab, a tab with a
 * grid of generated girlfriends and a profile tab, and its chat and create items open separate
 * screens. Every list is fetched with a Volley POST to var_app_site plus an action-specific path,
 * and each request carries the common fields from put_base_req_params. Each JSON array reply is
 * parsed into parallel ArrayLists that the three adapters read by position. The feed loads in a
 * fixed order: load_girlfriends, then parse_girlfriends, which calls load_feed, then parse_feed,
 * which reveals the tab through show_view. State shared across callbacks lives in
 * SharedPreferences (active_tab, feed_index, no_girlfriends, the reload_* flags and the stored id
 * sets) and in the one-shot clicked guard, which onResume resets. onStop cancels every tagged
 * request, and onRestart starts the current tab's load again if the loader was left on screen.
 */
package com.app.myaigirlfriend;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single activity that owns every view, list and request on the main screen. All callbacks,
 * Handler posts and Volley replies arrive on the main thread, so fields are read and written
 * without locking.
 */
public class MainActivity extends AppCompatActivity
{
    /**
     * Profile tab content. Only show_view(5) makes it visible, and hide_all_navigations hides it
     * again.
     */
    private ScrollView scroll_profile;

    /**
     * One preference file whose name comes from the app_settings resource. This class reads and
     * writes user data, filters, tab state and cached id sets through it.
     */
    private SharedPreferences settings;
    /**
     * One editor is shared by every method. Puts queued by one method stay pending until some
     * apply() runs, possibly in another method. apply() updates the in-memory values at once, so a
     * later settings.get* already sees them.
     */
    private SharedPreferences.Editor editor;
    /**
     * Loaded once in onCreate. fade is played when a tab or empty state appears, shake on a dialog
     * field that fails validation, and rotate on the stories ring of the first strip item.
     */
    private Animation fade,shake,rotate;

    /**
     * Horizontal strip of the user's girlfriends. Position 0 is the stories slot, and the real
     * entries start at position 1.
     */
    private RecyclerView recview_my_girlfriends;
    private RecyclerView recview_feed;
    /**
     * Plus icon at the end of the strip. show_view(1) shows it only when the strip holds exactly
     * two items, the stories slot and one girlfriend.
     */
    private ImageView img_girl_plus;
    private my_girlfriends_adapter my_girlfriends_adapter;

    /**
     * Grid of generated girlfriends, filled by parse_generated through generated_adapter.
     */
    private GridView gridview_generated;
    /**
     * Container of the generated grid and its menu button. show_view(4) reveals it after a short
     * delay.
     */
    private ConstraintLayout lay_generated;
    private generated_adapter generated_adapter;

    private BottomNavigationView nav_view;
    private ImageView anim_effect;

    /**
     * Empty-state layouts. show_nothing(0) shows the feed one and show_nothing(1) the generated
     * one; every other content view is hidden while either is shown.
     */
    private ConstraintLayout lay_nothing_feed;
    private ConstraintLayout lay_nothing_generated;

    /**
     * These four views show the build version and the update notice, and
     * check_red_profile_indicator sets their text, color and click handlers.
     */
    private TextView txt_profile_about_version;
    private TextView txt_profile_about_version_alert;
    private ImageView img_update;
    private TextView txt_profile_about_version_cap;

    private TextView txt_profile_user_name;
    private TextView txt_profile_user_account;
    private TextView txt_profile_user_email;
    private TextView txt_profile_user_pass;
    /**
     * The user VIP status line. REQ_LOAD_INFO sets its text and icon and binds clicks either to a
     * one-time toast or to the subscription screen.
     */
    private TextView txt_profile_user_vip;
    private TextView txt_profile_user_vip_cap;
    private ImageView img_profile_user_vip;
    private ImageView img_profile_user_vip_back;
    /**
     * Red marker beside the name action. It is visible while any of user_name, user_age, user_from
     * or user_desc is blank in preferences.
     */
    private ImageView img_main_profile_user_name_action_red;

    /**
     * Label of the chosen voice. onResume refreshes it from girlfriend_voice_cap every time the
     * screen returns.
     */
    private TextView txt_main_profile_chat_voice;

    /**
     * Visible while a tab is loading. onRestart treats a visible loader as a sign that onStop cut
     * off the load.
     */
    private SpinKitView loader;

    /**
     * One-shot guard against double taps. Each launcher checks it, sets it to true and then starts
     * its activity, so later taps do nothing. onResume sets it back to false, and goto_store also
     * resets it after delay_time_2000.
     */
    private boolean clicked = false;

    /**
     * Epoch seconds of the last successful load, with 0 meaning never loaded. The tab switch
     * compares curr_time minus this value with update_generated_time. For example, with the last
     * load at 1000 and a limit of 300, returning at 1200 reuses the grid and returning at 1400
     * reloads it.
     */
    private long time_load_generated_success = 0;
    /**
     * Set by parse_feed after a non-empty page. The feed tab uses it with update_feed_time in the
     * same way the generated timestamp is used above.
     */
    private long time_load_feed_success     = 0;
    /**
     * Set only after a successful, non-blocked user info reply. onResume sets it back to 0 when
     * the reload_user_info flag is present, and that forces a new request.
     */
    private long time_load_info_success     = 0;

    /**
     * VIP flag from the latest user info reply. Until the first reply arrives it is false, so the
     * plus icon opens the subscription screen.
     */
    private Boolean vip = false;

    /**
     * True when the feed has no more pages: the last page came back empty or shorter than
     * posts_limit. While it is true, no row shows the "Show more" button.
     */
    private Boolean no_more_posts = false;
    /**
     * Makes the "you have VIP" toast appear at most once between two onResume calls.
     */
    private Boolean show_vip_tip = false;

    /**
     * Every request is queued under one of these tags so that onStop can cancel the whole group
     * with cancelAll.
     */
    private static final String TAG_LOAD_GIRLFRIENDS = "tag_load_girlfriends";
    private static final String TAG_LOAD_FEED = "tag_load_feed";
    private static final String TAG_SET_LIKE = "tag_set_like";
    private static final String TAG_USER_INFO = "tag_user_info";
    private static final String TAG_SUPPORT = "tag_send_support";
    private static final String TAG_LOAD_GENERATED = "tag_load_generated";
    private static final String TAG_CHANGE_EMAIL = "tag_change_email";
    private static final String TAG_ACTIVE_MODE = "tag_active_mode";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // super.onCreate must run before setContentView and before any window calls below.
        super.onCreate(savedInstanceState);

        // Lets the layout draw behind the system bars. The insets listener on main_root then
        // supplies the padding, so content does not end up under the bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        setContentView(R.layout.activity_main);

        // Passing false to setAppearanceLightStatusBars gives light status bar icons, which match
        // the transparent bar over dark content set next.
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);

        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.color_black));

        // The screen is locked to portrait, so every layout and size check assumes that
        // orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Hides the navigation bar once at start. onWindowFocusChanged hides it again each time
        // the window regains focus.
        hide_system_navigations();

        // back press is intentionally ignored
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true)
        {
            // The callback is enabled and has an empty body, so it consumes the back press and the
            // activity is never finished by Back.
            @Override
            public void handleOnBackPressed()
            {

            }
        });

        // Pads the root view with the top system bar inset and with the larger of the bottom bar
        // inset and the keyboard inset. For example, a bottom bar of 48 px and an open keyboard of
        // 800 px give a bottom padding of 800, which lifts content above the keyboard. Returning
        // CONSUMED keeps child views from applying the same insets again.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main_root), (v, insets) ->
        {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());

            int bottomPadding = Math.max(systemBars.bottom, imeInsets.bottom);

            v.setPadding(0, systemBars.top, 0, bottomPadding);
            return WindowInsetsCompat.CONSUMED;
        });

        // The private preference file named by app_settings. Every settings.get* and editor write
        // in this class goes to this one file.
        settings = getSharedPreferences(getString(R.string.app_settings), MODE_PRIVATE);
        editor = settings.edit();

        fade = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade);
        shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
        rotate = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate);

        anim_effect                = findViewById(R.id.img_main_like_effect);
        nav_view                   = findViewById(R.id.navview_main_menu);

        // A null tint list keeps the icons' own colors. Without it the red variants (icon_chat_red
        // and icon_profile_red) set later would be recolored by the default tint.
        nav_view.setItemIconTintList(null);

        loader                     = findViewById(R.id.progress_main_loader);

        recview_my_girlfriends     = findViewById(R.id.recyclerview_main_my_girlfriends);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        // Horizontal orientation makes the girlfriends strip scroll sideways, while the feed below
        // uses a vertical manager.
        recview_my_girlfriends.setLayoutManager(layoutManager);

        recview_feed               = findViewById(R.id.recyclerview_main_feed);
        recview_feed.setLayoutManager(new LinearLayoutManager(this));

        img_girl_plus              = findViewById(R.id.img_main_girlfriends_plus);

        // The plus icon sends a VIP user to the generated tab. show_view(4) selects that tab,
        // which runs the navigation listener as a tap would. A non-VIP user is sent to the
        // subscription screen instead.
        img_girl_plus.setOnClickListener(view ->
        {
            if (vip)
            {
                show_view(4, true);
            }
            else
            {
                show_subs_activity();
            }
        });

        gridview_generated         = findViewById(R.id.gridview_main_generated);

        lay_generated              = findViewById(R.id.lay_main_generated);

        CircleImageView cimg_generated_menu = findViewById(R.id.cimg_main_generated_menu);

        // The round menu button inside the generated tab opens the sorting and filter dialog.
        cimg_generated_menu.setOnClickListener(view -> show_generated_menu_dialog());

        lay_nothing_feed           = findViewById(R.id.lay_main_nothing_feed);

        ImageView img_main_feed_nothing     = findViewById(R.id.img_main_feed_nothing);
        TextView txt_main_feed_nothing_cap  = findViewById(R.id.txt_main_feed_nothing_cap);
        TextView txt_main_feed_nothing_desc = findViewById(R.id.txt_main_feed_nothing_desc);

        lay_nothing_generated      = findViewById(R.id.lay_main_nothing_generated);

        TextView txt_main_generated_nothing_cap = findViewById(R.id.txt_main_generated_nothing_cap);

        scroll_profile             = findViewById(R.id.scroll_main_profile);

        TextView txt_main_profile_about_terms   = findViewById(R.id.txt_main_profile_about_terms);
        TextView txt_main_profile_about_privacy = findViewById(R.id.txt_main_profile_about_privacy);

        TextView txt_main_profile_user = findViewById(R.id.txt_main_profile_user);

        TextView txt_main_profile_user_name_cap  = findViewById(R.id.txt_main_profile_user_name_cap);
        TextView txt_main_profile_user_email_cap = findViewById(R.id.txt_main_profile_user_email_cap);
        TextView txt_main_profile_user_account_cap = findViewById(R.id.txt_main_profile_user_account_cap);
        TextView txt_main_profile_user_pass_cap = findViewById(R.id.txt_main_profile_user_pass_cap);
        txt_profile_user_pass = findViewById(R.id.txt_main_profile_user_pass);

        // The pass label reads "on" when a non-blank pass code is stored. show_pass_dialog changes
        // the label when the code is saved or cleared.
        if (!settings.getString("user_pass_code", "").trim().equalsIgnoreCase(""))
        {
            txt_profile_user_pass.setText(getString(R.string.profile_user_pass_on));
        }
        else
        {
            txt_profile_user_pass.setText(getString(R.string.profile_user_pass_off));
        }

        ImageView img_main_profile_user_email_action = findViewById(R.id.img_main_profile_user_email_action);
        ImageView img_main_profile_user_name_action = findViewById(R.id.img_main_profile_user_name_action);
        img_main_profile_user_name_action_red = findViewById(R.id.img_main_profile_user_name_action_red);

        ImageView img_main_profile_user_account_action = findViewById(R.id.img_main_profile_user_account_action);
        ImageView img_main_profile_user_pass_action = findViewById(R.id.img_main_profile_user_pass_action);
        ImageView img_main_profile_chat_voice      = findViewById(R.id.img_main_profile_chat_voice);
        txt_main_profile_chat_voice                = findViewById(R.id.txt_main_profile_chat_voice);

        TextView txt_main_profile_like_app       = findViewById(R.id.txt_main_profile_like_app);
        TextView txt_main_profile_like_app_share = findViewById(R.id.txt_main_profile_like_app_share);
        ImageView img_main_profile_like_app_share_back = findViewById(R.id.img_main_profile_like_app_share_back);
        TextView txt_main_profile_like_app_rate  = findViewById(R.id.txt_main_profile_like_app_rate);
        ImageView img_main_profile_like_app_rate_back = findViewById(R.id.img_main_profile_like_app_rate_back);

        TextView txt_main_profile_we_in_vk       = findViewById(R.id.txt_main_profile_we_in_vk);
        ImageView img_main_profile_we_in_vk_back = findViewById(R.id.img_main_profile_we_in_vk_back);

        img_main_profile_user_email_action.setOnClickListener(view -> show_change_email_dialog());

        // This name action and the red marker below both open UserInfoActivity. Each passes
        // through the isFinishing check and the clicked guard.
        img_main_profile_user_name_action.setOnClickListener(view ->
        {
            if (!isFinishing())
            {
                if (!clicked)
                {
                    clicked = true;
                    startActivity(new Intent(MainActivity.this, UserInfoActivity.class));
                }
            }
        });

        img_main_profile_user_name_action_red.setOnClickListener(view ->
        {
            if (!isFinishing())
            {
                if (!clicked)
                {
                    clicked = true;
                    startActivity(new Intent(MainActivity.this, UserInfoActivity.class));
                }
            }
        });

        // Opens a confirmation dialog. Logging out clears every stored preference.
        img_main_profile_user_account_action.setOnClickListener(view -> show_logout_dialog(getString(R.string.profile_user_logout)));
        img_main_profile_user_pass_action.setOnClickListener(view -> show_pass_dialog());

        // Opens the voice chooser. onResume shows the chosen voice when the user comes back.
        img_main_profile_chat_voice.setOnClickListener(view ->
        {
            if (!isFinishing())
            {
                if (!clicked)
                {
                    clicked = true;
                    startActivity(new Intent(MainActivity.this, ChooseVoiceActivity.class));
                }
            }
        });

        TextView txt_main_profile_contactus = findViewById(R.id.txt_main_profile_contactus);
        ImageView img_main_profile_contactus_support_back = findViewById(R.id.img_main_profile_contactus_support_back);
        ImageView img_main_profile_contactus_suggestions_back = findViewById(R.id.img_main_profile_contactus_suggestions_back);
        TextView txt_main_profile_contactus_support = findViewById(R.id.txt_main_profile_contactus_support);
        TextView txt_main_profile_contactus_suggestions = findViewById(R.id.txt_main_profile_contactus_suggestions);

        // The support and suggestions entries open the same dialog. Only the hint shown in the
        // text field differs.
        txt_main_profile_contactus_support.setOnClickListener(view -> show_support_dialog(getString(R.string.support_hint_support)));
        img_main_profile_contactus_support_back.setOnClickListener(view -> show_support_dialog(getString(R.string.support_hint_support)));
        txt_main_profile_contactus_suggestions.setOnClickListener(view -> show_support_dialog(getString(R.string.support_hint_suggestions)));
        img_main_profile_contactus_suggestions_back.setOnClickListener(view -> show_support_dialog(getString(R.string.support_hint_suggestions)));

        TextView txt_main_profile_about = findViewById(R.id.txt_main_profile_about);

        txt_profile_about_version_cap   = findViewById(R.id.txt_main_profile_about_version_cap);
        txt_profile_about_version_alert = findViewById(R.id.txt_main_profile_about_version_alert);

        txt_profile_user_name    = findViewById(R.id.txt_main_profile_user_name);
        txt_profile_user_account = findViewById(R.id.txt_main_profile_user_account);
        txt_profile_user_email   = findViewById(R.id.txt_main_profile_user_email);
        txt_profile_user_vip     = findViewById(R.id.txt_main_profile_user_vip);
        txt_profile_user_vip_cap = findViewById(R.id.txt_main_profile_user_vip_cap);
        img_profile_user_vip     = findViewById(R.id.img_main_profile_user_vip);
        img_profile_user_vip_back = findViewById(R.id.img_main_profile_user_vip_back);

        img_update = findViewById(R.id.img_main_profile_about_version_update);

        txt_profile_about_version = findViewById(R.id.txt_main_profile_about_version);
        // The version text comes from the var_user_version resource, and the same value is sent as
        // user_version on every request.
        txt_profile_about_version.setText(getString(R.string.var_user_version));

        ImageView img_main_profile_chat_preview_help = findViewById(R.id.img_main_profile_chat_preview_help);
        ImageView img_main_profile_chat_speak_mess_help = findViewById(R.id.img_main_profile_chat_speak_mess_help);
        ImageView img_main_profile_chat_active_mode_help = findViewById(R.id.img_main_profile_chat_active_mode_help);

        // Each help icon shows its explanation in the plain info dialog.
        img_main_profile_chat_preview_help.setOnClickListener(view -> show_info_dialog(getString(R.string.chat_preview_help)));
        img_main_profile_chat_speak_mess_help.setOnClickListener(view -> show_info_dialog(getString(R.string.chat_speak_mess_help)));
        img_main_profile_chat_active_mode_help.setOnClickListener(view -> show_info_dialog(getString(R.string.chat_active_mode_help)));

        CheckBox chbox_main_profile_chat_preview = findViewById(R.id.chbox_main_profile_chat_preview);

        // The box is restored before its listener is attached, so restoring does not write the
        // value back or fire the save.
        chbox_main_profile_chat_preview.setChecked(settings.getBoolean("chat_preview", false));

        // The preview setting is saved as soon as the box changes, and nothing is sent to the
        // server.
        chbox_main_profile_chat_preview.setOnCheckedChangeListener((button, isChecked) ->
        {
            editor.putBoolean("chat_preview", isChecked);
            editor.apply();
        });

        CheckBox chbox_main_profile_chat_speak_mess = findViewById(R.id.chbox_main_profile_chat_speak_mess);

        chbox_main_profile_chat_speak_mess.setChecked(settings.getBoolean("chat_speak_mess", false));

        chbox_main_profile_chat_speak_mess.setOnCheckedChangeListener((button, isChecked) ->
        {
            editor.putBoolean("chat_speak_mess", isChecked);
            editor.apply();
        });

        CheckBox chbox_main_profile_chat_active_mode = findViewById(R.id.chbox_main_profile_chat_active_mode);

        chbox_main_profile_chat_active_mode.setChecked(settings.getBoolean("chat_active_mode", false));

        // Nothing is saved locally here. REQ_ACTIVE_MODE stores the new value only when the reply
        // contains "success". If the device is offline, or if turning on is asked while a
        // chat_last_* field is blank, no request is sent, and the box keeps its new look while the
        // stored value stays as it was.
        chbox_main_profile_chat_active_mode.setOnCheckedChangeListener((button, isChecked) ->
        {
            if (!no_internet_connection(MainActivity.this))
            {
                if (!isChecked)
                {
                    REQ_ACTIVE_MODE(false);
                }
                else
                {
                    if (check_active_chat_mode())
                    {
                        REQ_ACTIVE_MODE(true);
                    }
                }
            }
        });

        // The text and its background image both start the same action. This pattern repeats for
        // the rate, link and share entries below.
        txt_main_profile_like_app_rate.setOnClickListener(view -> goto_store());
        img_main_profile_like_app_rate_back.setOnClickListener(view -> goto_store());

        // The link is read from vk_link at tap time. When the key is missing or blank, open_link
        // does nothing.
        txt_main_profile_we_in_vk.setOnClickListener(view -> open_link(settings.getString("vk_link", "")));
        img_main_profile_we_in_vk_back.setOnClickListener(view -> open_link(settings.getString("vk_link", "")));

        txt_main_profile_like_app_share.setOnClickListener(view -> go_share());
        img_main_profile_like_app_share_back.setOnClickListener(view -> go_share());

        // The lists are created before the adapters are attached, because each adapter's count and
        // bind read them directly.
        my_girlfriend_id      = new ArrayList<>();
        my_girlfriend_name    = new ArrayList<>();
        my_girlfriend_age     = new ArrayList<>();
        my_girlfriend_type    = new ArrayList<>();
        my_girlfriend_from    = new ArrayList<>();
        my_girlfriend_photo   = new ArrayList<>();

        feed_id               = new ArrayList<>();
        feed_girlfriend_id    = new ArrayList<>();
        feed_name             = new ArrayList<>();
        feed_type             = new ArrayList<>();
        feed_icon             = new ArrayList<>();
        feed_photo            = new ArrayList<>();
        feed_text             = new ArrayList<>();
        feed_date_stamp       = new ArrayList<>();
        feed_likes            = new ArrayList<>();
        feed_comments         = new ArrayList<>();

        generated_id          = new ArrayList<>();
        generated_name        = new ArrayList<>();
        generated_type        = new ArrayList<>();
        generated_photo       = new ArrayList<>();
        generated_age         = new ArrayList<>();

        // Each list gets its adapter once here. Later loads change the shared lists and only
        // notify the adapters.
        my_girlfriends_adapter = new my_girlfriends_adapter();
        recview_my_girlfriends.setAdapter(my_girlfriends_adapter);

        feed_adapter = new feed_adapter();
        recview_feed.setAdapter(feed_adapter);

        generated_adapter = new generated_adapter();
        gridview_generated.setAdapter(generated_adapter);

        // Compares the physical screen height in pixels with screen_min_height. On shorter screens
        // the texts below are set to smaller sizes in sp, because setTextSize with a float uses
        // scaled pixels. The adapters make the same check for every row.
        int height = Resources.getSystem().getDisplayMetrics().heightPixels;

        int min_height = getResources().getInteger(R.integer.screen_min_height);

        if (height < min_height)
        {
            txt_main_feed_nothing_cap.setTextSize(22);
            txt_main_feed_nothing_desc.setTextSize(16);

            txt_main_generated_nothing_cap.setTextSize(22);

            txt_main_profile_user.setTextSize(16);

            txt_main_profile_user_name_cap.setTextSize(14);
            txt_profile_user_name.setTextSize(14);

            txt_main_profile_user_email_cap.setTextSize(14);
            txt_profile_user_email.setTextSize(14);

            txt_main_profile_user_pass_cap.setTextSize(14);
            txt_profile_user_pass.setTextSize(14);

            txt_main_profile_user_account_cap.setTextSize(14);
            txt_profile_user_account.setTextSize(14);

            txt_profile_user_vip_cap.setTextSize(14);
            txt_profile_user_vip.setTextSize(14);

            txt_main_profile_like_app.setTextSize(16);
            txt_main_profile_like_app_share.setTextSize(14);
            txt_main_profile_like_app_rate.setTextSize(14);
            txt_main_profile_we_in_vk.setTextSize(14);

            txt_main_profile_contactus.setTextSize(16);
            txt_main_profile_contactus_suggestions.setTextSize(14);
            txt_main_profile_contactus_support.setTextSize(14);

            txt_main_profile_about.setTextSize(16);
            txt_main_profile_about_terms.setTextSize(14);
            txt_main_profile_about_privacy.setTextSize(14);

            txt_profile_about_version_cap.setTextSize(14);
            txt_profile_about_version.setTextSize(14);

            txt_profile_about_version_alert.setTextSize(12);
        }

        // The terms screen gets id 1 and the privacy screen id 2, passed as the "id" extra to
        // PrivacyActivity.
        txt_main_profile_about_terms.setOnClickListener(view -> show_terms_privacy_activity(1));
        txt_main_profile_about_privacy.setOnClickListener(view -> show_terms_privacy_activity(2));

        ImageView img_main_profile_about_terms_back = findViewById(R.id.img_main_profile_about_terms_back);

        ImageView img_main_profile_about_privacy_back = findViewById(R.id.img_main_profile_about_privacy_back);

        img_main_profile_about_terms_back.setOnClickListener(view -> show_terms_privacy_activity(1));
        img_main_profile_about_privacy_back.setOnClickListener(view -> show_terms_privacy_activity(2));

        // Without a stored user_id the user goes to AuthActivity in a new, cleared task, and this
        // activity finishes. The navigation listener below is then never attached.
        if (settings.getString("user_id", "").trim().isEmpty())
        {
            if (!isFinishing())
            {
                if (!clicked)
                {
                    clicked = true;

                    Intent intent = new Intent(MainActivity.this, AuthActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            }
        }
        else
        {
            // Runs on every tap of a navigation item. Calls to nav_view.setSelectedItemId in this
            // class run it as well, because no reselection listener is set.
            nav_view.setOnItemSelectedListener(item ->
            {
                int selectedItemId = item.getItemId();

                // active_tab in preferences is 1 for the feed, 4 for generated and 5 for the
                // profile. Choosing the tab that is already active does nothing and returns true.
                int active_tab = settings.getInt("active_tab", 1);

                // Epoch seconds, the same unit as the time_load_* fields it is compared with.
                long curr_time = (System.currentTimeMillis() / 1000L);

                if (selectedItemId == R.id.menu_feed)
                {
                    if (active_tab != 1)
                    {
                        // active_tab is written before any loading starts, so a nested
                        // setSelectedItemId from show_view sees the tab as already active and does
                        // not start a second load.
                        editor.putInt("active_tab", 1).apply();

                        int update_feed_time = getResources().getInteger(R.integer.update_feed_time);

                        // A feed loaded within update_feed_time seconds is shown again without a
                        // request. Any older or missing load triggers a full reload.
                        if (time_load_feed_success != 0 && curr_time - time_load_feed_success <= update_feed_time)
                        {
                            show_view(1, true);
                        }
                        else
                        {
                            show_loading();

                            // Resetting feed_index to 1 makes parse_feed clear the old posts. The
                            // reload starts from the girlfriends strip, whose parser then requests
                            // the feed.
                            editor.putInt("feed_index", 1).apply();
                            load_girlfriends();
                        }
                    }

                    return true;
                }
                else if (selectedItemId == R.id.menu_chat || selectedItemId == R.id.menu_create_girlfriend)
                {
                    // Chat and create open separate screens after 200 ms. The item returns false,
                    // so the bar stays on the current tab.
                    if (!clicked)
                    {
                        clicked = true;

                        Class<?> intentClass = (selectedItemId == R.id.menu_chat) ? ChatActivity.class : CreateActivity.class;

                        new Handler(Looper.getMainLooper()).postDelayed(() ->
                        {
                            if (!isFinishing())
                            {
                                startActivity(new Intent(MainActivity.this, intentClass));
                            }
                        }, 200);
                    }

                    return false;
                }
                else if (selectedItemId == R.id.menu_generated)
                {
                    // The generated tab follows the same cache rule with update_generated_time,
                    // and a reload goes through load_generated.
                    if (active_tab != 4)
                    {
                        editor.putInt("active_tab", 4).apply();

                        int update_generated_time = getResources().getInteger(R.integer.update_generated_time);

                        if (time_load_generated_success != 0 && curr_time - time_load_generated_success <= update_generated_time)
                        {
                            show_view(4, true);
                        }
                        else
                        {
                            show_loading();
                            load_generated();
                        }
                    }

                    return true;
                }
                else if (selectedItemId == R.id.menu_profile)
                {
                    // The profile tab has no load of its own. REQ_LOAD_INFO, started from
                    // onResume, fills its fields.
                    if (active_tab != 5)
                    {
                        editor.putInt("active_tab", 5).apply();

                        show_view(5, true);
                    }

                    return true;
                }

                return true;
            });

            // Tapping anything in the empty feed state goes to the generated tab. show_view(4)
            // selects that item, and the selection runs the listener, which loads the grid or
            // shows it from cache.
            View.OnClickListener handleClick = view -> show_view(4, true);

            img_main_feed_nothing.setOnClickListener(handleClick);
            txt_main_feed_nothing_cap.setOnClickListener(handleClick);
            txt_main_feed_nothing_desc.setOnClickListener(handleClick);

        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // A visit to another screen has ended, so launchers work again and the VIP toast may
        // appear once more.
        clicked = false;
        show_vip_tip = false;

        // Falls back to the voice_1 string when no voice has been chosen yet.
        String voice = settings.getString("girlfriend_voice_cap", getString(R.string.voice_1));

        txt_main_profile_chat_voice.setText(voice);

        // The flag is removed so it acts only once. Clearing the timestamp makes the next
        // load_user_info ignore the freshness window.
        if (settings.contains("reload_user_info"))
        {
            editor.remove("reload_user_info").apply();
            time_load_info_success = 0;
        }

        // Runs on every resume. Inside the update_info_time window it sends nothing.
        load_user_info();

        int active_tab = settings.getInt("active_tab", 1);

        // With no_girlfriends set the chat icon is reset to its plain form, so it never shows the
        // unread marker.
        if (settings.getBoolean("no_girlfriends", false))
        {
            MenuItem chatItem = nav_view.getMenu().findItem(R.id.menu_chat);

            if (chatItem != null)
            {
                chatItem.setIcon(R.drawable.icon_chat);
            }
        }

        // The reload flags are checked only while the feed tab is active. They stay stored until
        // the user returns to that tab.
        if (active_tab == 1)
        {
            // reload_girlfriends wins over reload_feed. It rebuilds the strip, and
            // parse_girlfriends then reloads the feed from page 1 on its own.
            if (settings.contains("reload_girlfriends"))
            {
                editor.remove("reload_girlfriends").apply();

                prepareTabSwitch(R.id.menu_feed);
                show_loading();
                load_girlfriends();
            }
            else if (settings.contains("reload_feed"))
            {
                // Only the posts are reloaded, from page 1, using the girlfriend id set already
                // stored.
                editor.remove("reload_feed");
                editor.putInt("feed_index", 1);
                editor.apply();

                prepareTabSwitch(R.id.menu_feed);
                show_loading();
                load_feed();
            }
        }

        // Runs after the reload steps, so the highlighted item matches active_tab once the delayed
        // post fires.
        syncNavigationSelection(active_tab);

        check_red_profile_indicator();
    }

    /**
     * Both callers pass R.id.menu_feed while active_tab is already 1. The listener run by
     * setSelectedItemId therefore finds the tab active and starts no load, and the caller starts
     * the load itself.
     */
    private void prepareTabSwitch(int menu_code)
    {
        nav_view.setSelectedItemId(menu_code);
        editor.putInt("active_tab", 1).apply();
    }

    private void syncNavigationSelection(int active_tab)
    {
        // Tab 4 maps to the generated item and tab 5 to the profile item. Every other value,
        // including 1, maps to the feed item.
        int target_nav_item_id = switch (active_tab)
        {
            case 4 -> R.id.menu_generated;
            case 5 -> R.id.menu_profile;
            default -> R.id.menu_feed;
        };

        // Delayed by delay_time_250 and skipped when the item is already selected. Selecting it
        // runs the listener, which finds active_tab already equal and loads nothing.
        new Handler(Looper.getMainLooper()).postDelayed(() ->
        {
            if (!isFinishing() && nav_view.getSelectedItemId() != target_nav_item_id)
            {
                nav_view.setSelectedItemId(target_nav_item_id);
            }
        }, getResources().getInteger(R.integer.delay_time_250));
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // onStop cancels the loads with no callback, so a loader still up means the tab's load was
        // cut off, and it is started again.
        if (loader.getVisibility() == View.VISIBLE)
        {
            // Only the generated tab has its own loader path. Any other stored tab restarts the
            // girlfriends load, which goes on to the feed.
            if (settings.getInt("active_tab", 1) == 4)
            {
                load_generated();
            }
            else
            {
                load_girlfriends();
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Covers every request tag this class uses, so no reply from this screen arrives while it
        // is stopped.
        if (_app.getInstance() != null)
        {
            _app.getInstance().getRequestQueue().cancelAll(TAG_ACTIVE_MODE);
            _app.getInstance().getRequestQueue().cancelAll(TAG_CHANGE_EMAIL);
            _app.getInstance().getRequestQueue().cancelAll(TAG_SUPPORT);
            _app.getInstance().getRequestQueue().cancelAll(TAG_LOAD_GENERATED);
            _app.getInstance().getRequestQueue().cancelAll(TAG_LOAD_FEED);
            _app.getInstance().getRequestQueue().cancelAll(TAG_LOAD_GIRLFRIENDS);
            _app.getInstance().getRequestQueue().cancelAll(TAG_USER_INFO);
            _app.getInstance().getRequestQueue().cancelAll(TAG_SET_LIKE);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // Dialogs, other screens or a swipe can bring the navigation bar back, so it is hidden
        // again whenever the window regains focus.
        if (hasFocus)
        {
            hide_system_navigations();
        }
    }

    /**
     * Returns true only when all seven chat_last_* preferences are non-blank. REQ_ACTIVE_MODE
     * sends the same seven values with the prefix removed.
     */
    private boolean check_active_chat_mode()
    {
        String[] fields =
                {
                        "chat_last_girlfriend_id", "chat_last_girlfriend_name", "chat_last_girlfriend_age", "chat_last_girlfriend_type", "chat_last_girlfriend_from",
                        "chat_last_girlfriend_photo", "chat_last_girlfriend_mess"
                };

        for (String field : fields)
        {
            if (settings.getString(field, "").trim().isEmpty())
            {
                return false;
            }
        }

        return true;
    }

    private void check_red_profile_indicator()
    {
        if (!isFinishing())
        {
            // Each flag is true when its field is blank after trimming.
            boolean user_name  = settings.getString("user_name", "").trim().isEmpty();
            boolean user_age   = settings.getString("user_age", "").trim().isEmpty();
            boolean user_from  = settings.getString("user_from", "").trim().isEmpty();
            boolean user_about = settings.getString("user_desc", "").trim().isEmpty();

            // Any one missing profile field is enough to show the red marker and the red profile
            // icon.
            boolean no_info  = user_name || user_age || user_from || user_about;

            img_main_profile_user_name_action_red.setVisibility(no_info ? View.VISIBLE : View.GONE);

            // app_version is the version stored in preferences, with "1.0.0" when absent. It is
            // compared with the installed build's var_user_version.
            String app_version = settings.getString("app_version", "1.0.0");
            String user_version = getString(R.string.var_user_version);

            boolean user_version_old = false;

            try
            {
                // Versions compare part by part as integers, so "1.2.3" is older than "1.2.4" and
                // "1.10.0" older than "2.0.0". A missing part counts as 0.
                String[] appVer = app_version.split("\\."), userVer = user_version.split("\\.");
                // cmp becomes positive when app_version is higher. For example, "1.3.0" against
                // "1.2.9": part 0 gives 1 against 1, so cmp is 0; part 1 gives 3 against 2, so cmp
                // is 1 and the loop stops with an update shown.
                int cmp = 0;

                for (int i = 0; cmp == 0 && i < Math.max(appVer.length, userVer.length); i++)
                {
                    cmp = Integer.compare(i < appVer.length ? Integer.parseInt(appVer[i]) : 0, i < userVer.length ? Integer.parseInt(userVer[i]) : 0);
                }

                user_version_old = cmp > 0;
            }
            catch (NumberFormatException e)
            {
                // unparsable version counts as up to date
            }

            // When an update exists, the notice turns yellow and shows the stored version, and all
            // four version views open the store.
            if (user_version_old)
            {
                img_update.setVisibility(View.VISIBLE);
                txt_profile_about_version_alert.setTextColor(Color.YELLOW);
                txt_profile_about_version_alert.setText(String.format("%s %s %s", getString(R.string.update_is_available_1), app_version, getString(R.string.update_is_available_2)));

                View.OnClickListener onClickAction = view -> goto_store();

                img_update.setOnClickListener(onClickAction);
                txt_profile_about_version.setOnClickListener(onClickAction);
                txt_profile_about_version_cap.setOnClickListener(onClickAction);
                txt_profile_about_version_alert.setOnClickListener(onClickAction);
            }
            else
            {
                // INVISIBLE keeps the icon's space, so the version row keeps its layout whether or
                // not an update is shown.
                img_update.setVisibility(View.INVISIBLE);
                txt_profile_about_version_alert.setText(R.string.updates_no);
                txt_profile_about_version_alert.setTextColor(Color.GRAY);

                img_update.setOnClickListener(null);
                txt_profile_about_version_alert.setOnClickListener(null);
            }

            // The profile icon turns red when either profile data is missing or a newer version
            // exists.
            MenuItem profileItem = nav_view.getMenu().findItem(R.id.menu_profile);

            if (profileItem != null)
            {
                boolean show_warn = no_info || user_version_old;

                profileItem.setIcon(!show_warn ? R.drawable.icon_profile : R.drawable.icon_profile_red);
            }
        }
    }

    /**
     * Offline it only shows a toast. Online it opens PrivacyActivity with the "id" extra through
     * the clicked guard.
     */
    private void show_terms_privacy_activity(int id)
    {
        if (no_internet_connection(MainActivity.this))
        {
            Toast.makeText(getApplicationContext(), getString(R.string.error_internet_conn), Toast.LENGTH_SHORT).show();
        }
        else
        {
            Intent privacy_terms_activity = new Intent(getApplicationContext(), PrivacyActivity.class);
            privacy_terms_activity.putExtra("id", id);

            if (!isFinishing())
            {
                if (!clicked)
                {
                    clicked = true;
                    startActivity(privacy_terms_activity);
                }
            }
        }
    }

    private void show_subs_activity()
    {
        if (!isFinishing())
        {
            if (!clicked)
            {
                clicked = true;

                Intent intent = new Intent(MainActivity.this, SubsActivity.class);
                // SINGLE_TOP reuses an existing SubsActivity that is already at the top instead of
                // stacking a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        }
    }

    /**
     * Hides every tab's content, every empty state and the loader. clearAnimation first stops any
     * running fade. INVISIBLE, unlike GONE, keeps each view's layout space.
     */
    private void hide_all_navigations()
    {
        img_girl_plus.clearAnimation();
        img_girl_plus.setVisibility(View.INVISIBLE);

        lay_nothing_feed.clearAnimation();
        lay_nothing_feed.setVisibility(View.INVISIBLE);

        lay_nothing_generated.clearAnimation();
        lay_nothing_generated.setVisibility(View.INVISIBLE);

        recview_feed.clearAnimation();
        recview_feed.setVisibility(View.INVISIBLE);

        recview_my_girlfriends.clearAnimation();
        recview_my_girlfriends.setVisibility(View.INVISIBLE);

        lay_generated.clearAnimation();
        lay_generated.setVisibility(View.INVISIBLE);

        scroll_profile.clearAnimation();
        scroll_profile.setVisibility(View.INVISIBLE);

        loader.setVisibility(View.INVISIBLE);
    }

    /**
     * Resets the chat icon to its plain form, clears the screen and leaves only the loader
     * visible. findItem is used here without a null check.
     */
    private void show_loading()
    {
        MenuItem chatItem = nav_view.getMenu().findItem(R.id.menu_chat);
        chatItem.setIcon(R.drawable.icon_chat);

        hide_all_navigations();

        loader.setVisibility(View.VISIBLE);
    }

    /**
     * Type 0 shows the empty feed state and resets feed_index to 1, so the next feed load starts
     * from page 1. Any other type shows the empty generated state.
     */
    private void show_nothing(int type) //type = 0 или 1
    {
        if (!isFinishing())
        {
            hide_all_navigations();

            MenuItem chatItem = nav_view.getMenu().findItem(R.id.menu_chat);

            if (chatItem != null)
            {
                chatItem.setIcon(R.drawable.icon_chat);
            }

            // 0 = лента
            if (type == 0)
            {
                if (lay_nothing_feed != null)
                {
                    lay_nothing_feed.setVisibility(View.VISIBLE);
                    lay_nothing_feed.startAnimation(fade);
                }

                editor.putInt("feed_index", 1).apply();
            }
            // 1 = генерированные
            else
            {
                if (lay_nothing_generated != null)
                {
                    lay_nothing_generated.setVisibility(View.VISIBLE);
                    lay_nothing_generated.startAnimation(fade);
                }
            }
        }
    }

    /**
     * which_view 1 is the feed, 4 generated and 5 the profile; other values do nothing. With
     * is_animate false the feed case only hides the loader and leaves the existing list visible,
     * as parse_feed needs after a later page.
     */
    private void show_view(int which_view, boolean is_animate)
    {
        if (!isFinishing())
        {
            int delay_time = getResources().getInteger(R.integer.delay_time_250);

            // лента
            if (which_view == 1)
            {
                // Only the presence of the key is checked, not its value. parse_girlfriends
                // removes the key at the start of each strip load, so a successful reload clears
                // the empty state.
                if (settings.contains("no_girlfriends"))
                {
                    hide_all_navigations();

                    MenuItem chatItem = nav_view.getMenu().findItem(R.id.menu_chat);

                    if (chatItem != null)
                    {
                        chatItem.setIcon(R.drawable.icon_chat);
                    }

                    new Handler(Looper.getMainLooper()).postDelayed(() -> show_nothing(0), delay_time);
                }
                else
                {
                    // Selecting the feed item runs the listener. Callers set active_tab to 1
                    // beforehand, so the listener starts no load of its own.
                    nav_view.setSelectedItemId(R.id.menu_feed);

                    new Handler(Looper.getMainLooper()).postDelayed(() ->
                    {
                        if (!isFinishing())
                        {
                            if (is_animate)
                            {
                                hide_all_navigations();

                                recview_feed.setVisibility(View.VISIBLE);

                                recview_my_girlfriends.setVisibility(View.VISIBLE);

                                recview_feed.startAnimation(fade);
                                recview_my_girlfriends.startAnimation(fade);

                                // Two items means the stories slot plus exactly one girlfriend.
                                // Only then is the plus icon offered for adding another.
                                int girlfriends_count = my_girlfriends_adapter.getItemCount();

                                if (girlfriends_count == 2)
                                {
                                    img_girl_plus.setVisibility(View.VISIBLE);
                                    img_girl_plus.startAnimation(fade);
                                }
                                else
                                {
                                    img_girl_plus.setVisibility(View.INVISIBLE);
                                    img_girl_plus.clearAnimation();
                                }
                            }
                            else
                            {
                                loader.setVisibility(View.INVISIBLE);
                            }
                        }
                    }, delay_time);
                }
            }
            // сгенерированные
            else if (which_view == 4)
            {
                // The generated tab hides everything at once and shows its grid after
                // delay_time_250.
                hide_all_navigations();

                nav_view.setSelectedItemId(R.id.menu_generated);

                new Handler(Looper.getMainLooper()).postDelayed(() ->
                {
                    if (!isFinishing())
                    {
                        lay_generated.setVisibility(View.VISIBLE);

                        if (is_animate)
                        {
                            lay_generated.startAnimation(fade);
                        }
                    }
                }, delay_time);
            }
            // профиль
            else if (which_view == 5)
            {
                // The profile needs no data load, so it is shown at once without the delay used by
                // the other tabs.
                hide_all_navigations();

                nav_view.setSelectedItemId(R.id.menu_profile);

                scroll_profile.setVisibility(View.VISIBLE);

                if (is_animate)
                {
                    scroll_profile.startAnimation(fade);
                }
            }
        }
    }

    private void show_girlfriend_profile(int id, String photo)
    {
        // Offline the tap is ignored without a message. Unlike show_terms_privacy_activity, no
        // toast is shown.
        if (no_internet_connection(MainActivity.this))
        {
            return;
        }

        // An id of 0 or less is rejected. The adapters pass 0 when the stored id is blank or not a
        // number.
        if (id > 0 && !isFinishing())
        {
            if (!clicked)
            {
                clicked = true;

                Intent girlfriend_activity = new Intent(MainActivity.this, GirlfriendActivity.class);
                girlfriend_activity.putExtra("id", id);
                girlfriend_activity.putExtra("preview", photo);
                girlfriend_activity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(girlfriend_activity);
            }
        }
    }

    private void load_user_info()
    {
        // Offline, the method posts itself again every delay_time_6000 ms until a connection
        // appears. The same loop is used by load_girlfriends, load_feed and load_generated.
        if (no_internet_connection(MainActivity.this))
        {
            int delay_time = getResources().getInteger(R.integer.delay_time_6000);

            new Handler(Looper.getMainLooper()).postDelayed(this::load_user_info, delay_time);

            return;
        }

        long curr_time = (System.currentTimeMillis() / 1000L);

        int update_info_time = getResources().getInteger(R.integer.update_info_time);

        // A successful load within update_info_time seconds is kept. A zero timestamp, which
        // onResume sets when reload_user_info is present, always fails this test.
        if (time_load_info_success != 0 && curr_time - time_load_info_success <= update_info_time)
        {
            // info is still fresh
        }
        else
        {
            REQ_LOAD_INFO();
        }
    }

    private void load_girlfriends()
    {
        if (no_internet_connection(MainActivity.this))
        {
            int delay_time = getResources().getInteger(R.integer.delay_time_6000);

            new Handler(Looper.getMainLooper()).postDelayed(this::load_girlfriends, delay_time);

            return;
        }

        REQ_LOAD_GIRLFRIENDS();
    }

    private void load_feed()
    {
        if (no_internet_connection(MainActivity.this))
        {
            int delay_time = getResources().getInteger(R.integer.delay_time_6000);

            new Handler(Looper.getMainLooper()).postDelayed(this::load_feed, delay_time);
            return;
        }

        REQ_LOAD_FEED();
    }

    private void load_generated()
    {
        if (no_internet_connection(MainActivity.this))
        {
            int delay_time = getResources().getInteger(R.integer.delay_time_6000);

            new Handler(Looper.getMainLooper()).postDelayed(this::load_generated, delay_time);

            return;
        }

        // The default grid request uses type 0, blank name and age filters, zero for every spinner
        // index, and no reveal delay.
        REQ_LOAD_GENERATED(0, 0, "", "", "", 0, 0, 0, 0);
    }

    private void set_like(int which, String feed_id)
    {
        // Offline, the like is not sent. The adapter has already changed the count and the stored
        // liked-id set before calling here.
        if (no_internet_connection(MainActivity.this))
        {
            return;
        }

        REQ_SET_LIKE(which, feed_id);
    }

    /**
     * set is 1 for a like and 0 for an unlike. Both callbacks only return, so the reply changes
     * nothing on screen.
     */
    private void REQ_SET_LIKE(final int which, final String feed_id)
    {
        final String req_link = getString(R.string.var_app_site) + getString(R.string.app_php_likes);

        StringRequest request = new StringRequest(Request.Method.POST, req_link,
                response ->
                {
                    if (isFinishing())
                    {
                        return;
                    }
                }, error ->
        {
            if (isFinishing())
            {
                return;
            }
        })
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();

                params.put("action", "set_post_like");
                params.put("set", String.valueOf(which));
                params.put("id", feed_id);

                put_base_req_params(params);

                return params;
            }
        };

        // DefaultRetryPolicy(timeout in ms, retries, backoff): a 10 s timeout with no retry.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
        _app.getInstance().addToRequestQueue(request, TAG_SET_LIKE);
    }

    private void REQ_LOAD_INFO()
    {
        final String req_link = getString(R.string.var_app_site) + getString(R.string.app_php_user_info);

        StringRequest request = new StringRequest(Request.Method.POST, req_link,
                response ->
                {
                    if (isFinishing())
                    {
                        return;
                    }

                    try
                    {
                        // The reply is one JSON object. optString returns an empty string for
                        // missing keys, so absent flags read as not "1".
                        JSONObject jObj = new JSONObject(response.trim());

                        boolean show_alert, new_mess, block;

                        String name = jObj.optString("name").trim();
                        String userid = jObj.optString("userid").toLowerCase().trim();
                        String email = jObj.optString("email").toLowerCase().trim();

                        String unread_mess = jObj.optString("unread_mess");
                        new_mess = unread_mess.equals("1");

                        String user_block = jObj.optString("block");
                        block = user_block.equals("1");

                        String user_vip = jObj.optString("vip");
                        // vip is updated before the block check, so a blocked reply still sets the
                        // flag.
                        vip = user_vip.equals("1");

                        // A blocked user is recorded in user_block, and the screen is replaced by
                        // BlockActivity through the clicked guard.
                        if (block)
                        {
                            editor.putBoolean("user_block", true).apply();

                            if (!clicked)
                            {
                                clicked = true;

                                startActivity(new Intent(MainActivity.this, BlockActivity.class));
                                finish();
                            }
                        }
                        else
                        {
                            editor.putString("user_name", name);
                            editor.putString("user_email", email);

                            String user_rate = jObj.optString("rate");
                            show_alert = user_rate.equals("1");

                            editor.putBoolean("user_rate_app", show_alert);

                            String total_mess = jObj.optString("mess_all", "0");

                            // mess_all defaults to "0" when missing. A value that is not a number
                            // throws, the catch below drops the rest of the reply, and the puts
                            // already queued on the shared editor wait for the next apply().
                            editor.putInt("user_mess_all", Integer.parseInt(total_mess.trim()));
                            editor.putBoolean("user_vip", vip);
                            editor.apply();

                            // A value whose length is at least max_len_name_user_profile is cut to
                            // that many characters and "..." is added. For example, with a limit
                            // of 20, a 25-character name shows its first 20 characters plus "...",
                            // and a name of exactly 20 also gets "..." appended.
                            int max_char_count = getResources().getInteger(R.integer.max_len_name_user_profile);

                            if (name.length() >= max_char_count)
                            {
                                name = name.substring(0, max_char_count) + "...";
                            }

                            if (userid.length() >= max_char_count)
                            {
                                userid = userid.substring(0, max_char_count) + "...";
                            }

                            if (email.length() >= max_char_count)
                            {
                                email = email.substring(0, max_char_count) + "...";
                            }

                            txt_profile_user_name.setText(name);
                            txt_profile_user_account.setText(userid);
                            txt_profile_user_email.setText(email);

                            // For VIP users every status view shows the toast once per resume.
                            // Otherwise every status view opens the subscription screen.
                            if (vip)
                            {
                                txt_profile_user_vip.setText(R.string.profile_vip_active);
                                img_profile_user_vip.setImageResource(R.drawable.icon_vip_active);

                                View.OnClickListener onClickAction = view ->
                                {
                                    if (!show_vip_tip)
                                    {
                                        Toast.makeText(MainActivity.this, R.string.subs_you_have_vip, Toast.LENGTH_SHORT).show();
                                        show_vip_tip = true;
                                    }
                                };

                                img_profile_user_vip.setOnClickListener(onClickAction);
                                img_profile_user_vip_back.setOnClickListener(onClickAction);
                                txt_profile_user_vip.setOnClickListener(onClickAction);
                                txt_profile_user_vip_cap.setOnClickListener(onClickAction);
                            }
                            else
                            {
                                txt_profile_user_vip.setText(R.string.profile_vip_inactive);
                                img_profile_user_vip.setImageResource(R.drawable.icon_vip_inactive);

                                View.OnClickListener onClickAction = view -> show_subs_activity();

                                img_profile_user_vip.setOnClickListener(onClickAction);
                                img_profile_user_vip_back.setOnClickListener(onClickAction);
                                txt_profile_user_vip.setOnClickListener(onClickAction);
                                txt_profile_user_vip_cap.setOnClickListener(onClickAction);
                            }

                            MenuItem chatItem = nav_view.getMenu().findItem(R.id.menu_chat);

                            if (chatItem != null)
                            {
                                // The chat icon turns red when unread_mess is "1" and plain
                                // otherwise.
                                chatItem.setIcon(new_mess ? R.drawable.icon_chat_red : R.drawable.icon_chat);
                            }

                            // The timestamp is set only here, so a failed or blocked reply makes
                            // the next onResume ask again.
                            time_load_info_success = (System.currentTimeMillis() / 1000L);
                        }
                    }
                    catch (Exception e)
                    {
                        // malformed response is ignored
                    }
                }, error ->
        {
        })
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();

                // The server receives the locally cached name, email and photo with the request.
                // The reply then overwrites the cached name and email.
                params.put("action", "load_user_info");

                params.put("user_name", settings.getString("user_name", ""));
                params.put("user_email", settings.getString("user_email", ""));
                params.put("user_photo", settings.getString("user_photo", ""));

                put_base_req_params(params);

                return params;
            }
        };

        // A 15 s timeout with no retry. A failed request is tried again on the next onResume.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1.0f));
        _app.getInstance().addToRequestQueue(request, TAG_USER_INFO);
    }

    //// главный экран

    private void REQ_LOAD_GIRLFRIENDS()
    {
        // The reply is a JSON array of the user's girlfriends. A malformed reply shows the empty
        // feed without a retry, while a network error also schedules a retry.
        final String req_link = getString(R.string.var_app_site) + getString(R.string.app_php_girlfriends_load);

        StringRequest request = new StringRequest(Request.Method.POST, req_link,
                response ->
                {
                    if (isFinishing())
                    {
                        return;
                    }

                    try
                    {
                        parse_girlfriends(response.trim());
                    }
                    catch (JSONException e)
                    {
                        // данные не пришли в нужном формате
                        show_nothing(0);
                    }
                }, error ->
        {
            if (isFinishing())
            {
                return;
            }

            // On a network error the empty feed is shown and the girlfriends load is tried again
            // after delay_time_6000 ms, on every error while the screen is not finishing.
            show_nothing(0);

            // The retry goes through load_girlfriends, so it waits for a connection if the device
            // has gone offline in the meantime.
            int delay_time = getResources().getInteger(R.integer.delay_time_6000);

            new Handler(Looper.getMainLooper()).postDelayed(this::load_girlfriends, delay_time);
        })
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();

                params.put("action", "load_my_girlfriends");

                put_base_req_params(params);

                return params;
            }
        };

        // A 20 s timeout with no Volley retry. Retrying is handled by the error callback above.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));
        _app.getInstance().addToRequestQueue(request, TAG_LOAD_GIRLFRIENDS);
    }

    /**
     * Parallel lists read by my_girlfriends_adapter at the same index. Index 0 holds blank values
     * for the stories slot, and the girlfriends follow from index 1.
     */
    private ArrayList<String> my_girlfriend_id;
    private ArrayList<String> my_girlfriend_name;
    private ArrayList<String> my_girlfriend_age;
    private ArrayList<String> my_girlfriend_type;
    private ArrayList<String> my_girlfriend_from;
    private ArrayList<String> my_girlfriend_photo;

    public void parse_girlfriends(String response) throws JSONException
    {
        // The previous strip is dropped before parsing. If the array cannot be parsed, the lists
        // stay empty and the caller shows the empty feed.
        my_girlfriend_id.clear();
        my_girlfriend_name.clear();
        my_girlfriend_age.clear();
        my_girlfriend_type.clear();
        my_girlfriend_from.clear();
        my_girlfriend_photo.clear();

        // The stored id set is removed so that it is rebuilt from this reply alone. apply()
        // updates the in-memory values at once, so add_to_hashset below starts from an empty set,
        // and ids no longer returned are not sent with the feed request.
        editor.remove(getString(R.string.app_girlfriends_ids));

        editor.remove("no_girlfriends");
        editor.apply();

        JSONArray jArray = new JSONArray(response);

        // An empty array marks the user as having no girlfriends and shows the empty feed, and no
        // feed request is sent.
        if (jArray.length() == 0)
        {
            editor.putBoolean("no_girlfriends", true).apply();

            show_nothing(0);

            return;
        }

        // Первый элемент массива - пустой (место для историй)
        my_girlfriend_id.add("");
        my_girlfriend_name.add("");
        my_girlfriend_age.add("");
        my_girlfriend_type.add("");
        my_girlfriend_from.add("");
        my_girlfriend_photo.add("");

        for (int i = 0; i < jArray.length(); i++)
        {
            String id;

            JSONObject jObj = jArray.getJSONObject(i);

            id = jObj.optString("id").trim();

            // Each id is written to the stored set one at a time. REQ_LOAD_FEED later reads that
            // set to build girlfriends_ids.
            add_to_hashset(id, getString(R.string.app_girlfriends_ids));

            my_girlfriend_id.add(id);
            my_girlfriend_name.add(jObj.optString("name").trim());
            my_girlfriend_age.add(jObj.optString("age").trim());
            my_girlfriend_type.add(jObj.optString("type").trim());
            // The server field is "from_", stored here as the girlfriend's origin.
            my_girlfriend_from.add(jObj.optString("from_").trim());
            my_girlfriend_photo.add(jObj.optString("photo").trim());
        }

        // A size above 1 means at least one real girlfriend besides the stories slot. Only then is
        // the strip refreshed and the first feed page requested.
        if (my_girlfriend_id.size() > 1)
        {
            my_girlfriends_adapter.notifyDataSetChanged();

            load_feed();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////// ЛЕНТА

    private ArrayList<String> feed_id;
    /**
     * Parallel lists with one entry per loaded post, shared by parse_feed and feed_adapter. Page 1
     * clears them, and later pages append to the end.
     */
    private ArrayList<String> feed_girlfriend_id;
    private ArrayList<String> feed_name;
    private ArrayList<String> feed_type;
    private ArrayList<String> feed_photo;
    private ArrayList<String> feed_icon;
    private ArrayList<String> feed_text;
    private ArrayList<String> feed_date_stamp;
    private ArrayList<String> feed_likes;
    private ArrayList<String> feed_comments;

    private feed_adapter feed_adapter;

    /**
     * Both network errors and unparsable replies go to show_feed_failed. The reply is a JSON array
     * of posts for the page in feed_index.
     */
    private void REQ_LOAD_FEED()
    {
        final String req_link = getString(R.string.var_app_site) + getString(R.string.app_php_feed_load);

        StringRequest request = new StringRequest(Request.Method.POST, req_link,

                response ->
                {
                    if (isFinishing())
                    {
                        return;
                    }

                    try
                    {
                        parse_feed(response.trim());
                    }
                    catch (JSONException e)
                    {
                        // malformed response counts as a failed request
                        show_feed_failed();
                    }
                }, error -> show_feed_failed())
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();

                params.put("action", "load_posts_feed");

                // HashSet order is not defined, so the ids come out in any order. For example,
                // {"3","7"} is sent as "3,7" or "7,3". An empty set sends an empty string.
                Set<String> girlfriends_ids = settings.getStringSet(getString(R.string.app_girlfriends_ids), new HashSet<>());

                params.put("girlfriends_ids", String.join(",", girlfriends_ids));

                // The page to fetch, starting at 1. parse_feed raises it after every non-empty
                // page, and show_nothing(0) and the reload paths reset it to 1.
                params.put("feed_index", String.valueOf(settings.getInt("feed_index", 1)));

                put_base_req_params(params);

                return params;
            }
        };

        // A 20 s timeout with no retry. After a failure the user can retry from the "Show more"
        // button.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));
        _app.getInstance().addToRequestQueue(request, TAG_LOAD_FEED);
    }

    /**
     * A failed feed page says so and takes the loader away. Rows already loaded stay, and the last
     * one offers "Show more" again for the same page.
     */
    private void show_feed_failed()
    {
        // Runs for both network errors and parse errors of any page.
        Toast.makeText(getApplicationContext(), getString(R.string.error_req_exec), Toast.LENGTH_SHORT).show();

        // Only a failure on page 1 runs the animated reveal again. A failure on a later page just
        // hides the loader.
        show_view(1, settings.getInt("feed_index", 1) == 1);

        feed_adapter.notifyDataSetChanged();
    }

    public void parse_feed(String response) throws JSONException
    {
        // The array is parsed before anything is cleared, so a malformed reply leaves the current
        // posts untouched.
        JSONArray jArray = new JSONArray(response);

        int feed_index = settings.getInt("feed_index", 1);
        // posts_limit is read from preferences and defaults to 10. This class never writes it.
        int posts_limit = settings.getInt("posts_limit", 10);

        // Page 1 replaces the whole list and allows "Show more" again.
        if (feed_index == 1)
        {
            feed_id.clear();
            feed_girlfriend_id.clear();
            feed_name.clear();
            feed_type.clear();
            feed_icon.clear();
            feed_photo.clear();
            feed_text.clear();
            feed_date_stamp.clear();
            feed_likes.clear();
            feed_comments.clear();

            no_more_posts = false;
        }

        // On page 1 an empty reply counts as no girlfriends and shows the empty feed. On a later
        // page it only ends paging. feed_index is not advanced in either case.
        if (jArray.length() == 0)
        {
            if (feed_index == 1)
            {
                editor.putBoolean("no_girlfriends", true).apply();

                show_nothing(0);
            }

            no_more_posts = true;

            feed_adapter.notifyDataSetChanged();

            return;
        }

        // The first new position, needed for the range insert on later pages.
        final int oldSize = feed_id.size();

        for (int i = 0; i < jArray.length(); i++)
        {
            JSONObject jObj = jArray.getJSONObject(i);

            feed_id.add(jObj.optString("id").trim());
            feed_girlfriend_id.add(jObj.optString("girlfriend_id").trim());
            feed_name.add(jObj.optString("name").trim());
            feed_type.add(jObj.optString("type").trim());
            feed_icon.add(jObj.optString("icon").trim());
            feed_photo.add(jObj.optString("photo").trim());
            feed_likes.add(jObj.optString("likes").trim());
            feed_comments.add(jObj.optString("comments").trim());
            feed_text.add(jObj.optString("text").trim());
            feed_date_stamp.add(jObj.optString("date_stamp").trim());
        }

        time_load_feed_success = (System.currentTimeMillis() / 1000L);

        // For example, with a limit of 10, a page of 10 posts leaves paging open and a page of 7
        // ends it. An exactly full last page leads to one more request that comes back empty.
        no_more_posts = jArray.length() < posts_limit;

        // Points at the next page. The "Show more" button requests it with the value stored here.
        editor.putInt("feed_index", feed_index + 1);
        editor.apply();

        if (feed_index == 1)
        {
            show_view(1, true);

            feed_adapter.notifyDataSetChanged();

            // #1 Полный сброс списка (скроллим в начало)
            recview_feed.scrollToPosition(0);
        }
        else
        {
            // A later page keeps the list on screen, and the call only hides the loader after
            // delay_time_250.
            show_view(1, false);

            // #1 Добавляем новые элементы
            feed_adapter.notifyItemRangeInserted(oldSize, jArray.length());

            // #2 Прокручиваем вниз к новым постам
            new Handler(Looper.getMainLooper()).postDelayed(() ->
            {
                // The list may have been left by the time the 150 ms delay ends.
                if (isFinishing())
                {
                    return;
                }

                // Scrolls by 150 dp converted to pixels, so the first new posts slide into view.
                int pixels = (int) (150 * Resources.getSystem().getDisplayMetrics().density);

                recview_feed.smoothScrollBy(0, pixels);
            }, 150);
        }
    }

    /**
     * delay is how many ms parse_generated waits before revealing the grid. type is 0 for the
     * default request, 1 and 2 for the two menu sorts, and the filters are the saved spinner
     * positions. Both failure kinds show the empty generated state.
     */
    private void REQ_LOAD_GENERATED(int delay, int type, String girlfriend_name, String girlfriend_age_from, String girlfriend_age_to, int girlfriend_type, int girlfriend_hair, int girlfriend_appearance, int girlfriend_figure)
    {
        final String req_link = getString(R.string.var_app_site) + getString(R.string.app_php_generated_load);

        StringRequest request = new StringRequest(Request.Method.POST, req_link,

                response ->
                {
                    if (isFinishing())
                    {
                        return;
                    }

                    try
                    {
                        parse_generated(delay, response.trim());
                    }
                    catch (JSONException e)
                    {
                        show_nothing(1);
                    }
                }, error ->
        {
            if (isFinishing())
            {
                return;
            }

            show_nothing(1);
        })
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();

                params.put("action", "load_girlfriends_generate");

                params.put("type", String.valueOf(type));
                params.put("girlfriend_name", girlfriend_name);
                params.put("girlfriend_age_from", girlfriend_age_from);
                params.put("girlfriend_age_to", girlfriend_age_to);
                params.put("girlfriend_type", String.valueOf(girlfriend_type));
                params.put("girlfriend_hair", String.valueOf(girlfriend_hair));
                params.put("girlfriend_appearance", String.valueOf(girlfriend_appearance));
                params.put("girlfriend_figure", String.valueOf(girlfriend_figure));

                put_base_req_params(params);

                return params;
            }
        };

        // A 20 s timeout with no retry. The menu or the tab switch can start a new request.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));
        _app.getInstance().addToRequestQueue(request, TAG_LOAD_GENERATED);
    }

    /**
     * Parallel lists read by generated_adapter at the same index. Each reply rebuilds them from
     * scratch.
     */
    private ArrayList<String> generated_id;
    private ArrayList<String> generated_name;
    private ArrayList<String> generated_age;
    private ArrayList<String> generated_type;
    private ArrayList<String> generated_photo;

    public void parse_generated(int delay, String response) throws JSONException
    {
        JSONArray jArray = new JSONArray(response);

        // An empty reply shows the empty generated state and leaves the previous lists as they
        // were.
        if (jArray.length() == 0)
        {
            show_nothing(1);
            return;
        }

        // onCreate creates all five lists, so these checks only guard the clear calls.
        if (generated_id != null)
        {
            generated_id.clear();
        }

        if (generated_name != null)
        {
            generated_name.clear();
        }

        if (generated_type != null)
        {
            generated_type.clear();
        }

        if (generated_photo != null)
        {
            generated_photo.clear();
        }

        if (generated_age != null)
        {
            generated_age.clear();
        }

        for (int i = 0; i < jArray.length(); i++)
        {
            JSONObject jObj = jArray.getJSONObject(i);

            generated_id.add(jObj.optString("id").trim());
            generated_name.add(jObj.optString("name").trim());
            generated_age.add(jObj.optString("age").trim());
            generated_type.add(jObj.optString("type").trim());
            generated_photo.add(jObj.optString("photo").trim());
        }

        // Every non-empty reply adds at least one entry, so this branch refreshes the grid,
        // scrolls it to the top and records the load time.
        if (!generated_id.isEmpty())
        {
            generated_adapter.notifyDataSetChanged();

            gridview_generated.smoothScrollToPosition(0);

            time_load_generated_success = (System.currentTimeMillis() / 1000L);

            // The reveal waits for delay ms and happens only if the user is still on tab 4. For
            // example, the filter dialog passes 2500, so the grid appears 2.5 s after the reply.
            new Handler(Looper.getMainLooper()).postDelayed(() ->
            {
                if (!isFinishing())
                {
                    int active_tab = settings.getInt("active_tab", 1);
                    if (active_tab == 4)
                    {
                        show_view(4, true);
                    }
                }
            }, delay);
        }
    }

    ////////////////////////////////////////////////////////////////////////////// ПРОСТО

    private void put_base_req_params(Map<String, String> params)
    {
        // Added to every request from this class. Identity and device values come from
        // preferences, blank when missing.
        params.put("user_id", settings.getString("user_id", ""));
        params.put("user_appid", settings.getString("user_appid",""));
        params.put("user_phonemodel", settings.getString("user_phonemodel", ""));
        params.put("user_osmodel", settings.getString("user_osmodel", ""));
        params.put("user_gmt", settings.getString("user_gmt", ""));
        // The first locale of the current configuration, such as "en_US".
        params.put("user_locale", getResources().getConfiguration().getLocales().get(0).toString().trim());
        // Current time in epoch seconds, taken when Volley builds the request body.
        params.put("user_unix_time", String.valueOf(System.currentTimeMillis() / 1000L));
        params.put("user_token", settings.getString("user_token", ""));
        params.put("user_lang", getString(R.string.user_lang));
        params.put("user_store", getString(R.string.var_user_store));
        params.put("user_version", getString(R.string.var_user_version));
        // A new random value is generated on each request build.
        params.put("user_hash", generate_random_hash());
    }

    /**
     * Builds a new java.util.Random on every call. ALLOWED_CHARS is a static constant set when the
     * class loads, so its later position in the file does not matter.
     */
    private static String generate_random_hash()
    {
        // 30 characters drawn from the 36 lowercase letters and digits of ALLOWED_CHARS.
        int len = 30;

        Random random = new Random();
        StringBuilder hash = new StringBuilder(len);

        for (int i = 0; i < len; i++)
        {
            hash.append(ALLOWED_CHARS.charAt(random.nextInt(ALLOWED_CHARS.length())));
        }

        return hash.toString().trim().toLowerCase().trim();
    }

    /**
     * Adapter over the my_girlfriend_* lists. Position 0 binds as the stories entry, and every
     * other position binds as a girlfriend.
     */
    public class my_girlfriends_adapter extends RecyclerView.Adapter<my_girlfriends_adapter.ViewHolder>
    {
        /**
         * Holds the views of one strip item. round is the rotating stories ring, and online_br and
         * online are hidden for the stories entry.
         */
        public class ViewHolder extends RecyclerView.ViewHolder
        {
            final TextView name;
            final CircleImageView photo;
            final ImageView round;
            final ImageView online_br;
            final ImageView online;

            ViewHolder(View itemView)
            {
                super(itemView);

                name  = itemView.findViewById(R.id.txt_my_girlfriend_name);
                photo = itemView.findViewById(R.id.img_my_girlfriend_icon);
                round = itemView.findViewById(R.id.img_my_girlfriend_story_round);
                online_br = itemView.findViewById(R.id.img_my_girlfriend_online_br);
                online = itemView.findViewById(R.id.img_my_girlfriend_online);
            }
        }

        @Override
        public int getItemCount()
        {
            // my_girlfriend_id is created in onCreate before the adapter is attached. The null
            // check covers any call made before that.
            if (my_girlfriend_id != null)
            {
                return my_girlfriend_id.size();
            }

            return 0;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_my_girlfriends_view, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position)
        {
            // Positions past the current list size are left unbound.
            if (position < my_girlfriend_id.size())
            {
                int height = Resources.getSystem().getDisplayMetrics().heightPixels;
                int min_height = getResources().getInteger(R.integer.screen_min_height);

                if (height < min_height)
                {
                    holder.name.setTextSize(13);
                }

                // история всегда первый элемент
                if (position == 0)
                {
                    // The stories entry shows a fixed label, hides the online dot and spins the
                    // ring.
                    holder.name.setText(getString(R.string.stories));

                    holder.online_br.setVisibility(View.INVISIBLE);
                    holder.online.setVisibility(View.INVISIBLE);

                    holder.round.setVisibility(View.VISIBLE);
                    holder.round.startAnimation(rotate);

                    Random r = new Random();
                    // Picks a random drawable from _app.aigirls on every bind, so the stories
                    // picture can change whenever the item is rebound.
                    int n = r.nextInt(_app.aigirls.length);

                    holder.photo.setImageResource(_app.aigirls[n]);

                    // The stories entry opens StoriesActivity through the clicked guard instead of
                    // the girlfriend menu.
                    holder.photo.setOnClickListener(view ->
                    {
                        if (!isFinishing())
                        {
                            if (!clicked)
                            {
                                clicked = true;
                                startActivity(new Intent(getApplicationContext(), StoriesActivity.class));
                            }
                        }
                    });

                    return;
                }

                // A recycled holder may have shown the stories entry, so the online dot is shown
                // again and the ring hidden.
                holder.online_br.setVisibility(View.VISIBLE);
                holder.online.setVisibility(View.VISIBLE);

                holder.round.setVisibility(View.INVISIBLE);

                String name = my_girlfriend_name.get(position);

                if (name != null && !name.trim().isEmpty())
                {
                    // Only the first word is kept, cut to max_name_my_girlfriends characters. For
                    // example, "Anna Maria" becomes "Anna", and with a limit of 6 "Alexandra"
                    // becomes "Alexan".
                    name = name.split(" ")[0];

                    int max_char_count = getResources().getInteger(R.integer.max_name_my_girlfriends);

                    if (name.length() > max_char_count)
                    {
                        name = name.substring(0, max_char_count);
                    }
                }
                else
                {
                    name = "";
                }

                String photo = my_girlfriend_photo.get(position);

                holder.name.setText(name);

                if (photo != null && !photo.trim().isEmpty())
                {
                    Glide.with(getApplicationContext()).load(photo).centerCrop() .placeholder(R.drawable.progress_animation)
                            .diskCacheStrategy(DiskCacheStrategy.ALL) .dontAnimate() .into(holder.photo);
                }

                View.OnClickListener onClickAction = view ->
                {
                    // The position is read at tap time, so a list rebuilt since binding cannot
                    // give a stale index. Positions out of range are ignored.
                    int viewholder_position = holder.getBindingAdapterPosition();

                    if (viewholder_position == RecyclerView.NO_POSITION || viewholder_position >= my_girlfriend_id.size())
                    {
                        return;
                    }

                    int id = 0;

                    String id_str = my_girlfriend_id.get(viewholder_position);
                    if (id_str != null && !id_str.trim().isEmpty())
                    {
                        try
                        {
                            // A blank or non-numeric id stays 0. Both targets of the menu dialog
                            // reject any id that is not positive.
                            id = Integer.parseInt(id_str.trim());
                        }
                        catch (NumberFormatException e)
                        {
                            id = 0;
                        }
                    }

                    show_girlfriend_menu_dialog(id, my_girlfriend_name.get(viewholder_position), my_girlfriend_age.get(viewholder_position), my_girlfriend_type.get(viewholder_position),
                            my_girlfriend_from.get(viewholder_position), my_girlfriend_photo.get(viewholder_position));
                };

                holder.photo.setOnClickListener(onClickAction);
                holder.name.setOnClickListener(onClickAction);
            }
        }
    }

    /**
     * GridView adapter over the generated_* lists. It reuses item views through a holder kept in
     * the view's tag.
     */
    private class generated_adapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            if (generated_id != null)
            {
                return generated_id.size();
            }

            return 0;
        }

        @Override
        public Object getItem(int position)
        {
            // Returns the id string at that position. The grid itself uses getView and the lists
            // directly.
            return generated_id.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            ViewHolder holder;

            // A new item view is inflated only when the grid offers none to reuse. Otherwise the
            // stored holder is taken back from the tag.
            if (view == null)
            {
                view = getLayoutInflater().inflate(R.layout.activity_generated_photo_view, parent, false);

                holder = new ViewHolder();

                holder.photo = view.findViewById(R.id.img_generated_photo);

                view.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) view.getTag();
            }

            if (position < generated_id.size())
            {
                String photo;
                // A photo list shorter than the id list gives a blank photo, so Glide is not
                // called and no index error occurs.
                if (position < generated_photo.size())
                {
                    photo = generated_photo.get(position);
                }
                else
                {
                    photo = "";
                }

                if(photo != null && !photo.trim().isEmpty())
                {
                    Glide.with(getApplicationContext()).load(photo.trim()).centerCrop() .placeholder(R.drawable.progress_animation)
                            .diskCacheStrategy(DiskCacheStrategy.ALL) .dontAnimate() .into(holder.photo);
                }

                // The listener is replaced on every getView, so position matches the cell shown.
                // Every list must reach this index before the preview opens. The id string is
                // parsed to an int, and profile true marks a generated girlfriend.
                holder.photo.setOnClickListener(view2 ->
                {
                    if (position < generated_id.size())
                    {
                        if (position < generated_name.size() && position < generated_age.size() && position < generated_photo.size() && position < generated_type.size())
                        {
                            Intent preview = new Intent(getApplicationContext(), PhotoPreviewActivity.class);

                            preview.putExtra("id", Integer.parseInt(generated_id.get(position)));
                            preview.putExtra("name", generated_name.get(position));
                            preview.putExtra("age", generated_age.get(position));
                            preview.putExtra("photo", generated_photo.get(position));
                            preview.putExtra("type", generated_type.get(position));
                            preview.putExtra("profile", true);

                            if (!isFinishing())
                            {
                                if (!clicked)
                                {
                                    clicked = true;
                                    startActivity(preview);
                                }
                            }
                        }
                    }
                });
            }

            return view;
        }

        class ViewHolder
        {
            ImageView photo;
        }
    }

    /**
     * RecyclerView adapter over the feed_* lists. Each row is one post, and the last row may carry
     * the "Show more" button for the next page.
     */
    private class feed_adapter extends RecyclerView.Adapter<feed_adapter.ViewHolder>
    {
        public class ViewHolder extends RecyclerView.ViewHolder
        {
            ImageView icon;
            TextView name;
            TextView type;

            ImageView photo;

            TextView text;

            TextView date_stamp;

            TextView likes;
            ImageView img_like;

            TextView comments;
            ImageView img_comments;

            Button show_more;

            public ViewHolder(View itemView)
            {
                super(itemView);

                icon = itemView.findViewById(R.id.img_main_feed_icon);
                name = itemView.findViewById(R.id.txt_main_feed_name);
                type = itemView.findViewById(R.id.txt_main_feed_type);

                photo = itemView.findViewById(R.id.img_main_girlfriends_photo);

                text = itemView.findViewById(R.id.txt_main_feed_text);

                date_stamp = itemView.findViewById(R.id.txt_main_feed_date_stamp);

                likes = itemView.findViewById(R.id.txt_main_feed_likes);
                img_like = itemView.findViewById(R.id.img_main_feed_like);

                comments = itemView.findViewById(R.id.txt_main_feed_comments);
                img_comments = itemView.findViewById(R.id.img_main_feed_comments);

                show_more = itemView.findViewById(R.id.button_main_feed_show_more);
            }
        }

        @Override
        public int getItemCount()
        {
            if (feed_id != null)
            {
                return feed_id.size();
            }

            return 0;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_feed_view, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position)
        {
            if (feed_id != null)
            {
                if (position >= 0 && position < feed_id.size())
                {
                    // The same short-screen check as in onCreate, applied to the row's texts.
                    int height = Resources.getSystem().getDisplayMetrics().heightPixels;
                    int min_height = getResources().getInteger(R.integer.screen_min_height);

                    if (height < min_height)
                    {
                        holder.name.setTextSize(14);
                        holder.type.setTextSize(13);

                        holder.text.setTextSize(14);
                        holder.likes.setTextSize(14);
                        holder.comments.setTextSize(14);
                        holder.date_stamp.setTextSize(11);
                    }

                    holder.name.setText(feed_name.get(position).trim());
                    holder.type.setText(feed_type.get(position).trim());
                    holder.text.setText(feed_text.get(position).trim());
                    holder.comments.setText(feed_comments.get(position).trim());
                    holder.likes.setText(feed_likes.get(position).trim());
                    holder.date_stamp.setText(feed_date_stamp.get(position).trim());

                    // A blank icon skips Glide, so the icon view keeps what it showed before.
                    if (!feed_icon.get(position).trim().isEmpty())
                    {
                        Glide.with(getApplicationContext()).load(feed_icon.get(position)).centerCrop() .placeholder(R.drawable.progress_animation)
                                .diskCacheStrategy(DiskCacheStrategy.ALL) .into(holder.icon);
                    }

                    // A post with a photo shows it and opens a preview. Only the photo is passed,
                    // with blank id, name, age and type, and profile false.
                    if (!feed_photo.get(position).trim().isEmpty())
                    {
                        holder.photo.setVisibility(View.VISIBLE);

                        Glide.with(getApplicationContext()).load(feed_photo.get(position)).centerCrop() .placeholder(R.drawable.progress_animation)
                                .diskCacheStrategy(DiskCacheStrategy.ALL) .dontAnimate() .into(holder.photo);

                        holder.photo.setOnClickListener(view ->
                        {
                            int viewholder_position = holder.getBindingAdapterPosition();

                            if (viewholder_position == RecyclerView.NO_POSITION || viewholder_position >= feed_id.size())
                            {
                                return;
                            }

                            if (!isFinishing())
                            {
                                if (!clicked)
                                {
                                    clicked = true;

                                    Intent preview = new Intent(getApplicationContext(), PhotoPreviewActivity.class);

                                    preview.putExtra("id", "");
                                    preview.putExtra("name", "");
                                    preview.putExtra("age", "");
                                    preview.putExtra("type", "");
                                    preview.putExtra("photo", feed_photo.get(viewholder_position));
                                    preview.putExtra("profile", false);

                                    startActivity(preview);
                                }
                            }
                        });
                    }
                    else
                    {
                        // A recycled row may still show the previous post's photo.
                        holder.photo.setVisibility(View.GONE);
                    }

                    // Name, type and icon open the author's profile. feed_girlfriend_id must hold
                    // a number for Integer.parseInt to succeed.
                    View.OnClickListener onClickAction = view ->
                    {
                        int viewholder_position = holder.getBindingAdapterPosition();

                        if (viewholder_position != RecyclerView.NO_POSITION)
                        {
                            show_girlfriend_profile(Integer.parseInt(feed_girlfriend_id.get(viewholder_position)), feed_photo.get(viewholder_position));
                        }
                    };

                    holder.name.setOnClickListener(onClickAction);
                    holder.type.setOnClickListener(onClickAction);
                    holder.icon.setOnClickListener(onClickAction);

                    // The comments icon opens the main chat screen, not a screen for this post.
                    holder.img_comments.setOnClickListener(view ->
                    {
                        if (!isFinishing())
                        {
                            if (!clicked)
                            {
                                clicked = true;
                                startActivity(new Intent(getApplicationContext(), ChatActivity.class));
                            }
                        }
                    });

                    String id = feed_id.get(position);

                    // Whether the post is liked comes from the stored set named by app_likes_ids,
                    // which the like taps below keep up to date.
                    boolean is_like = exist_in_hashset(id, getString(R.string.app_likes_ids));

                    // On a liked post a tap lowers the count, never below 0, removes the id, sends
                    // an unlike and rebinds the row. For example, "5" becomes "4" and "0" stays 0.
                    if (is_like)
                    {
                        holder.img_like.setImageResource(R.drawable.heart_fill);

                        holder.img_like.setOnClickListener(view ->
                        {
                            int viewholder_position = holder.getBindingAdapterPosition();

                            if (viewholder_position != RecyclerView.NO_POSITION)
                            {
                                int likes_counter = Integer.parseInt(feed_likes.get(viewholder_position)) - 1;
                                likes_counter = Math.max(0, likes_counter);

                                feed_likes.set(viewholder_position, String.valueOf(likes_counter));

                                remove_from_hashset(feed_id.get(viewholder_position), getString(R.string.app_likes_ids));

                                set_like(0, feed_id.get(viewholder_position));

                                notifyItemChanged(viewholder_position);
                            }
                        });
                    }
                    else
                    {
                        // On a post that is not liked a tap raises the count, stores the id, sends
                        // a like, plays the heart effect over the screen and rebinds the row.
                        holder.img_like.setImageResource(R.drawable.heart_empty);

                        holder.img_like.setOnClickListener(view ->
                        {
                            int viewholder_position = holder.getBindingAdapterPosition();

                            if (viewholder_position != RecyclerView.NO_POSITION)
                            {
                                int likes_counter = Integer.parseInt(feed_likes.get(viewholder_position)) + 1;
                                feed_likes.set(viewholder_position, String.valueOf(likes_counter));

                                add_to_hashset(feed_id.get(viewholder_position), getString(R.string.app_likes_ids));

                                set_like(1, feed_id.get(viewholder_position));

                                _anim_like.AnimatorEx.like_animation(R.drawable.heart_effect, anim_effect);

                                notifyItemChanged(viewholder_position);
                            }
                        });
                    }

                    // The button is offered only on the last row and only while more posts may
                    // exist.
                    boolean need_show_more = position == feed_id.size() - 1;

                    if (!need_show_more || no_more_posts)
                    {
                        holder.show_more.setVisibility(View.GONE);

                        // The hidden button's top margin is set to 0, so rows without it take no
                        // extra space.
                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder.show_more.getLayoutParams();
                        layoutParams.topMargin = 0;
                        holder.show_more.setLayoutParams(layoutParams);
                    }
                    else
                    {
                        holder.show_more.setVisibility(View.VISIBLE);

                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder.show_more.getLayoutParams();

                        // The visible button gets a 24 dp top margin converted to pixels.
                        layoutParams.topMargin = (int) (24 * Resources.getSystem().getDisplayMetrics().density);

                        holder.show_more.setLayoutParams(layoutParams);

                        // The button hides itself and goes straight to REQ_LOAD_FEED, skipping the
                        // connectivity retry in load_feed. A failure goes through
                        // show_feed_failed, which rebinds the rows and shows the button again.
                        holder.show_more.setOnClickListener(view ->
                        {
                            holder.show_more.setVisibility(View.GONE);
                            REQ_LOAD_FEED();
                        });
                    }
                }
            }
        }
    }

    /**
     * Bottom-sheet style dialog for one girlfriend, with a button to write to her and one to open
     * her profile.
     */
    private void show_girlfriend_menu_dialog(int id, String name, String age, String type, String from, String photo)
    {
        if (isFinishing())
        {
            return;
        }

        AlertDialog.Builder dBuilder = new AlertDialog.Builder(this, R.style.theme_dialog);

        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogLayout = inflater.inflate(R.layout._dialog_mess_profile, null);

        Button button_wr = dialogLayout.findViewById(R.id.button_mess_profile_wr);
        Button button_pr = dialogLayout.findViewById(R.id.button_mess_profile_pr);

        dBuilder.setView(dialogLayout);
        dBuilder.setCancelable(true);

        AlertDialog aDialog = dBuilder.create();

        Window dialogWindow = aDialog.getWindow();

        if (dialogWindow != null)
        {
            dialogWindow.setGravity(Gravity.BOTTOM);
            // The window is shown while not focusable, its navigation bar is hidden, and only then
            // is it made focusable. The dialog therefore opens without bringing the hidden system
            // bars back. The other bottom dialogs in this class repeat this order.
            dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

            aDialog.show();

            // Only this dialog also stops its window from fitting the system windows.
            WindowCompat.setDecorFitsSystemWindows(dialogWindow, false);
            WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(dialogWindow, dialogWindow.getDecorView());
            insetsController.hide(WindowInsetsCompat.Type.navigationBars());
            insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

            // Dismisses first, then tries to open the chat. show_chat_dialog may still refuse
            // because of an invalid id, missing data or no connection.
            button_wr.setOnClickListener(view ->
            {
                aDialog.dismiss();
                show_chat_dialog(id, name, age, type, from, photo);
            });

            button_pr.setOnClickListener(view ->
            {
                aDialog.dismiss();
                show_girlfriend_profile(id, photo);
            });
        }
    }

    /**
     * Dialog that sends a support or suggestion message. The email field is prefilled from
     * user_email.
     */
    private void show_support_dialog(String hint)
    {
        if (!isFinishing())
        {
            AlertDialog.Builder dBuilder = new AlertDialog.Builder(this, R.style.theme_dialog);

            LayoutInflater inflater = LayoutInflater.from(this);
            View dialogLayout = inflater.inflate(R.layout._dialog_support, null);

            EditText edit_text = dialogLayout.findViewById(R.id.edit_dialog_support_text);
            EditText edit_email = dialogLayout.findViewById(R.id.edit_dialog_support_email);

            Button button_send = dialogLayout.findViewById(R.id.button_dialog_support);

            edit_text.setHint(hint);

            edit_email.setText(settings.getString("user_email", ""));

            dBuilder.setView(dialogLayout).setCancelable(true);

            AlertDialog aDialog = dBuilder.create();

            Window dialogWindow = aDialog.getWindow();

            if (dialogWindow != null)
            {
                dialogWindow.setGravity(Gravity.BOTTOM);
                dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                aDialog.show();

                WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(dialogWindow, dialogWindow.getDecorView());
                insetsController.hide(WindowInsetsCompat.Type.navigationBars());
                insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                button_send.setOnClickListener(view ->
                {
                    // The two fields are trimmed first, so spaces do not count toward the length
                    // check or the email match.
                    String text = edit_text.getText().toString().trim();
                    String email = edit_email.getText().toString().trim();

                    // The connectivity check comes before validation, so offline the dialog stays
                    // open with its text.
                    if (no_internet_connection(MainActivity.this))
                    {
                        Toast.makeText(MainActivity.this, R.string.error_internet_conn, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The message must be longer than 10 characters after trimming. For example,
                    // "help me pls" with 11 characters passes, and a 10-character text makes the
                    // field shake.
                    if (text.length() <= 10)
                    {
                        edit_text.startAnimation(shake);
                        return;
                    }

                    // The email must match Android's Patterns.EMAIL_ADDRESS. Otherwise the email
                    // field shakes and the dialog stays open.
                    if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches())
                    {
                        edit_email.startAnimation(shake);
                        return;
                    }

                    aDialog.dismiss();
                    REQ_SEND_SUPPORT(text, email);
                });
            }
        }
    }

    /**
     * Edits the local pass code and hint stored in preferences. Nothing is sent to the server.
     */
    private void show_pass_dialog()
    {
        if (!isFinishing())
        {
            AlertDialog.Builder dBuilder = new AlertDialog.Builder(this, R.style.theme_dialog);

            LayoutInflater inflater = LayoutInflater.from(this);
            View dialogLayout = inflater.inflate(R.layout._dialog_pass, null);

            EditText edit_pass_code = dialogLayout.findViewById(R.id.edit_dialog_pass_code);
            EditText edit_pass_hint = dialogLayout.findViewById(R.id.edit_dialog_pass_hint);
            ImageView img_pass_clear = dialogLayout.findViewById(R.id.img_pass_clear);
            Button button_save = dialogLayout.findViewById(R.id.button_dialog_pass);

            edit_pass_code.setText(settings.getString("user_pass_code", ""));
            edit_pass_hint.setText(settings.getString("user_pass_hint", ""));

            dBuilder.setView(dialogLayout).setCancelable(true);

            AlertDialog aDialog = dBuilder.create();

            Window dialogWindow = aDialog.getWindow();

            if (dialogWindow != null)
            {
                dialogWindow.setGravity(Gravity.BOTTOM);
                dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                aDialog.show();

                WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(dialogWindow, dialogWindow.getDecorView());
                insetsController.hide(WindowInsetsCompat.Type.navigationBars());
                insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                // Clearing writes blank strings for both values, which onCreate later reads as
                // "pass off".
                img_pass_clear.setOnClickListener(view ->
                {
                    txt_profile_user_pass.setText(R.string.profile_user_pass_off);

                    Toast.makeText(MainActivity.this, R.string.pass_success_set_off, Toast.LENGTH_SHORT).show();

                    editor.putString("user_pass_code", "");
                    editor.putString("user_pass_hint", "");
                    editor.apply();

                    aDialog.dismiss();
                });

                button_save.setOnClickListener(view ->
                {
                    String pass_code = edit_pass_code.getText().toString().trim();
                    String pass_hint = edit_pass_hint.getText().toString().trim();

                    // A code needs at least 2 characters after trimming. A shorter one makes the
                    // field shake and saves nothing.
                    if (pass_code.length() < 2)
                    {
                        edit_pass_code.startAnimation(shake);
                    }
                    else
                    {
                        txt_profile_user_pass.setText(R.string.profile_user_pass_on);

                        Toast.makeText(MainActivity.this, R.string.pass_success_set_on, Toast.LENGTH_SHORT).show();

                        editor.putString("user_pass_code", pass_code);
                        editor.putString("user_pass_hint", pass_hint);
                        editor.apply();

                        aDialog.dismiss();
                    }
                });
            }
        }
    }

    /**
     * Opens ChatDialogActivity only for a positive id with a non-empty name and photo. Offline the
     * call does nothing.
     */
    private void show_chat_dialog(int id, String name, String age, String type, String from, String photo)
    {
        if (no_internet_connection(MainActivity.this))
        {
            return;
        }

        if (id > 0 && !name.isEmpty() && !photo.isEmpty())
        {
            if (!isFinishing())
            {
                if (!clicked)
                {
                    clicked = true;

                    Intent chat_dialog_activity = new Intent(MainActivity.this, ChatDialogActivity.class);
                    chat_dialog_activity.putExtra("girlfriend_id", id);
                    chat_dialog_activity.putExtra("girlfriend_name", name);
                    chat_dialog_activity.putExtra("girlfriend_age",  age);
                    chat_dialog_activity.putExtra("girlfriend_type", type);
                    chat_dialog_activity.putExtra("girlfriend_from", from);
                    chat_dialog_activity.putExtra("girlfriend_photo", photo);

                    // SINGLE_TOP keeps a second copy from stacking on top when the chat screen is
                    // already at the top.
                    chat_dialog_activity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    startActivity(chat_dialog_activity);
                }
            }
        }
    }

    private void REQ_SEND_SUPPORT(String text, String email)
    {
        final String req_link = getString(R.string.var_app_site) + getString(R.string.app_php_support);

        StringRequest request = new StringRequest(Request.Method.POST, req_link,

                response ->
                {
                    if (isFinishing())
                    {
                        return;
                    }

                    // Success is a case-insensitive search for "success" anywhere in the reply.
                    // Any other reply counts as an error.
                    response = response.toLowerCase().trim();

                    if (response.contains("success"))
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.support_send_success), Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.support_send_error), Toast.LENGTH_SHORT).show();
                    }
                }, error ->
        {
            if(isFinishing())
            {
                return;
            }

            Toast.makeText(getApplicationContext(), getString(R.string.support_send_error), Toast.LENGTH_SHORT).show();
        })
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();

                params.put("action", "send_support");
                params.put("text", text);
                params.put("email", email);
                params.put("name", settings.getString("user_name", ""));

                put_base_req_params(params);

                return params;
            }
        };

        // A 10 s timeout with one retry, unlike the loads, which have none.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        _app.getInstance().addToRequestQueue(request, TAG_SUPPORT);
    }

    /**
     * Confirmation dialog that logs the user out when its button is pressed.
     */
    private void show_logout_dialog(String message)
    {
        if(!isFinishing())
        {
            final AlertDialog.Builder dBuilder = new AlertDialog.Builder(this, R.style.theme_dialog);

            LayoutInflater inflater = LayoutInflater.from(this);
            final View dialogLayout = inflater.inflate(R.layout._dialog_confirm, null);

            TextView txt_info = dialogLayout.findViewById(R.id.txt_dialog_confirm);
            Button button_ok = dialogLayout.findViewById(R.id.button_dialog_confirm);

            txt_info.setText(message);

            dBuilder.setView(dialogLayout).setCancelable(true);

            final AlertDialog aDialog = dBuilder.create();

            Window dialogWindow = aDialog.getWindow();

            if(dialogWindow != null)
            {
                dialogWindow.setGravity(Gravity.BOTTOM);
                dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                aDialog.show();

                WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(dialogWindow, dialogWindow.getDecorView());
                insetsController.hide(WindowInsetsCompat.Type.navigationBars());
                insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                button_ok.setOnClickListener(view ->
                {
                    if (!isFinishing())
                    {
                        if (!clicked)
                        {
                            clicked = true;

                            aDialog.dismiss();

                            // The clear is applied before the put whatever the call order, so only
                            // user_logout survives. All other stored data, including user_id, is
                            // gone for SplashActivity.
                            editor.clear();
                            editor.putBoolean("user_logout", true);
                            editor.apply();

                            Intent start_activity = new Intent(getApplicationContext(), SplashActivity.class);
                            // NEW_TASK with CLEAR_TASK removes this screen and everything below it
                            // from the back stack.
                            start_activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(start_activity);

                            finish();
                        }
                    }
                });
            }
        }
    }

    /**
     * Plain bottom dialog that shows a message with a button that closes it.
     */
    private void show_info_dialog(String message)
    {
        if (!isFinishing())
        {
            final AlertDialog.Builder dBuilder = new AlertDialog.Builder(this, R.style.theme_dialog);

            LayoutInflater inflater = LayoutInflater.from(this);
            final View dialogLayout = inflater.inflate(R.layout._dialog_info, null);

            TextView txt_info = dialogLayout.findViewById(R.id.txt_dialog_info);
            Button button_ok = dialogLayout.findViewById(R.id.button_dialog_info);

            txt_info.setText(message);

            dBuilder.setView(dialogLayout).setCancelable(true);

            final AlertDialog aDialog = dBuilder.create();

            Window dialogWindow = aDialog.getWindow();

            if (dialogWindow != null)
            {
                dialogWindow.setGravity(Gravity.BOTTOM);
                dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                aDialog.show();

                WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(dialogWindow, dialogWindow.getDecorView());
                insetsController.hide(WindowInsetsCompat.Type.navigationBars());
                insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                button_ok.setOnClickListener(view -> aDialog.dismiss());
            }
        }
    }

    /**
     * Menu of the generated tab: newest, popular, filter and favorites.
     */
    private void show_generated_menu_dialog()
    {
        if (!isFinishing())
        {
            AlertDialog.Builder dBuilder = new AlertDialog.Builder(this, R.style.theme_dialog);

            LayoutInflater inflater = LayoutInflater.from(this);
            View dialogLayout = inflater.inflate(R.layout._dialog_generated_menu, null);

            Button button_newby = dialogLayout.findViewById(R.id.button_generated_dialog_menu_newby);
            Button button_popular = dialogLayout.findViewById(R.id.button_generated_dialog_menu_popular);
            Button button_filter = dialogLayout.findViewById(R.id.button_generated_dialog_menu_filter);
            Button button_favorites = dialogLayout.findViewById(R.id.button_generated_dialog_menu_favorites);

            dBuilder.setView(dialogLayout).setCancelable(true);

            AlertDialog aDialog = dBuilder.create();

            Window dialogWindow = aDialog.getWindow();

            if (dialogWindow != null)
            {
                dialogWindow.setGravity(Gravity.BOTTOM);
                dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                aDialog.show();

                WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(dialogWindow, dialogWindow.getDecorView());
                insetsController.hide(WindowInsetsCompat.Type.navigationBars());
                insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                // Newest sends type 1 and popular type 2, both with blank filters and no reveal
                // delay. No loader is shown, and the grid reappears once the reply is parsed.
                button_newby.setOnClickListener(view ->
                {
                    aDialog.dismiss();
                    REQ_LOAD_GENERATED(0, 1, "", "", "", 0, 0, 0, 0);
                });

                button_popular.setOnClickListener(view ->
                {
                    aDialog.dismiss();
                    REQ_LOAD_GENERATED(0, 2, "", "", "", 0, 0, 0, 0);
                });

                button_filter.setOnClickListener(view ->
                {
                    aDialog.dismiss();
                    if (!isFinishing())
                    {
                        show_generated_filter_dialog();
                    }
                });

                // Favorites keeps the dialog open if the clicked guard blocks the tap.
                button_favorites.setOnClickListener(view ->
                {
                    if (!isFinishing())
                    {
                        if (!clicked)
                        {
                            clicked = true;
                            aDialog.dismiss();
                            startActivity(new Intent(MainActivity.this, FavoritesActivity.class));
                        }
                    }
                });
            }
        }
    }

    /**
     * Filter dialog for the generated grid. It restores the last saved filter, saves the new one
     * and requests a filtered grid.
     */
    private void show_generated_filter_dialog()
    {
        if (!isFinishing())
        {
            final AlertDialog.Builder dBuilder = new AlertDialog.Builder(this, R.style.theme_dialog);

            LayoutInflater inflater = LayoutInflater.from(this);
            final View dialogLayout = inflater.inflate(R.layout._dialog_generated_filter, null);

            EditText edit_name = dialogLayout.findViewById(R.id.edit_generated_filter_name);
            EditText edit_age_from = dialogLayout.findViewById(R.id.edit_generated_filter_age_from);
            EditText edit_age_to = dialogLayout.findViewById(R.id.edit_generated_filter_age_to);

            Spinner spinner_type = dialogLayout.findViewById(R.id.spinner_generated_filter_type);
            Spinner spinner_hair = dialogLayout.findViewById(R.id.spinner_generated_filter_hair);
            Spinner spinner_appearance = dialogLayout.findViewById(R.id.spinner_generated_filter_appearance);
            Spinner spinner_figure = dialogLayout.findViewById(R.id.spinner_generated_filter_figure);

            // The name field rejects any insertion containing a blocked character and is limited
            // to 35 characters.
            edit_name.setFilters(new InputFilter[]{filter_name, new InputFilter.LengthFilter(35)});

            Button button_apply = dialogLayout.findViewById(R.id.button_generated_filter_apply);
            ImageView img_clear = dialogLayout.findViewById(R.id.img_generated_filter_clear);

            edit_name.setText(settings.getString("filter_generated_name", ""));
            edit_age_from.setText(settings.getString("filter_generated_age_from", ""));
            edit_age_to.setText(settings.getString("filter_generated_age_to", ""));

            /// Тип характера выбора

            String[] types = new String[] {getString(R.string.filter_hint_no_type), getString(R.string.create_type_ordinary), getString(R.string.create_type_mysterious),
                    getString(R.string.create_type_shy), getString(R.string.create_type_flirty), getString(R.string.create_type_optimistic), getString(R.string.create_type_pessimistic)};

            // Spinner index 0 is the "no filter" entry. The selected index itself is saved and
            // sent, so the order of each array fixes what a saved choice means.
            ArrayAdapter<String> type_adapter = new ArrayAdapter<>(this, R.layout._spinner_dropdown, types);
            type_adapter.setDropDownViewResource(R.layout._spinner_item);

            spinner_type.setAdapter(type_adapter);
            spinner_type.setSelection(settings.getInt("filter_generated_type", 0));

            /// Цвет волос выбора

            String[] hair = new String[] {getString(R.string.filter_hint_no_hair), getString(R.string.create_hair_color_blonde), getString(R.string.create_hair_color_brunette),
                    getString(R.string.create_hair_color_red_head), getString(R.string.create_hair_color_white), getString(R.string.create_hair_color_black), getString(R.string.create_hair_color_blue)};

            ArrayAdapter<String> hair_adapter = new ArrayAdapter<>(this, R.layout._spinner_dropdown, hair);
            hair_adapter.setDropDownViewResource(R.layout._spinner_item);

            spinner_hair.setAdapter(hair_adapter);
            spinner_hair.setSelection(settings.getInt("filter_generated_hair", 0));

            /// Внешность выбор

            String[] appearance = new String[] {getString(R.string.filter_hint_no_appearance), getString(R.string.create_app_slavic), getString(R.string.create_app_black),
                    getString(R.string.create_app_latina), getString(R.string.create_app_asian), getString(R.string.create_app_indian), getString(R.string.create_app_arab)};

            ArrayAdapter<String> appearance_adapter = new ArrayAdapter<>(this, R.layout._spinner_dropdown, appearance);
            appearance_adapter.setDropDownViewResource(R.layout._spinner_item);

            spinner_appearance.setAdapter(appearance_adapter);
            spinner_appearance.setSelection(settings.getInt("filter_generated_appearance", 0));

            /// Фигура выбор

            String[] figure = new String[] {getString(R.string.filter_hint_no_figure), getString(R.string.create_figure_slim), getString(R.string.create_figure_fit),
                    getString(R.string.create_figure_hourglass), getString(R.string.create_figure_curvy)};

            ArrayAdapter<String> figure_adapter = new ArrayAdapter<>(this, R.layout._spinner_dropdown, figure);
            figure_adapter.setDropDownViewResource(R.layout._spinner_item);

            spinner_figure.setAdapter(figure_adapter);
            spinner_figure.setSelection(settings.getInt("filter_generated_figure", 0));

            dBuilder.setView(dialogLayout).setCancelable(true);

            AlertDialog aDialog = dBuilder.create();

            Window dialogWindow = aDialog.getWindow();

            if(dialogWindow != null)
            {
                dialogWindow.setGravity(Gravity.BOTTOM);
                // Unlike the other bottom dialogs, this one wraps its content in both directions.
                dialogWindow.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);

                aDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                if (!isFinishing())
                {
                    aDialog.show();
                }

                // Uses the older system UI flags instead of WindowInsetsControllerCompat to hide
                // the navigation bar, with sticky immersive mode.
                aDialog.getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

                aDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                // Only the dialog's fields are reset. Saved preferences stay unchanged until Apply
                // is pressed.
                img_clear.setOnClickListener(view ->
                {
                    edit_name.setText("");
                    edit_age_from.setText("");
                    edit_age_to.setText("");

                    spinner_type.setSelection(0);
                    spinner_hair.setSelection(0);
                    spinner_appearance.setSelection(0);
                    spinner_figure.setSelection(0);
                });

                button_apply.setOnClickListener(view ->
                {
                    if (no_internet_connection(MainActivity.this))
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.error_internet_conn), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The filter is saved before the request, so the next opening of the dialog
                    // shows the same values.
                    editor.putString("filter_generated_name", edit_name.getText().toString().trim());
                    editor.putString("filter_generated_age_from", edit_age_from.getText().toString().trim());
                    editor.putString("filter_generated_age_to", edit_age_to.getText().toString().trim());

                    editor.putInt("filter_generated_type", spinner_type.getSelectedItemPosition());
                    editor.putInt("filter_generated_hair", spinner_hair.getSelectedItemPosition());
                    editor.putInt("filter_generated_appearance", spinner_appearance.getSelectedItemPosition());
                    editor.putInt("filter_generated_figure", spinner_figure.getSelectedItemPosition());

                    editor.apply();

                    aDialog.dismiss();

                    // The screen shows the loader during the delay before the request and while it
                    // is in flight.
                    show_loading();

                    int delayTime = getResources().getInteger(R.integer.delay_time_2000);

                    // After delay_time_2000 a filtered request is sent with type 0 and a 2500 ms
                    // reveal delay. The values are read again from the dismissed dialog's views,
                    // which still hold what was saved.
                    new Handler(Looper.getMainLooper()).postDelayed(() ->
                            REQ_LOAD_GENERATED(2500, 0, edit_name.getText().toString().trim(), edit_age_from.getText().toString().trim(), edit_age_to.getText().toString().trim(),
                                    spinner_type.getSelectedItemPosition(), spinner_hair.getSelectedItemPosition(), spinner_appearance.getSelectedItemPosition(),
                                    spinner_figure.getSelectedItemPosition()), delayTime);
                });
            }
        }
    }

    /**
     * Dialog to change the account email. The new address goes through REQ_CHANGE_EMAIL, and the
     * stored email changes only after a successful reply.
     */
    private void show_change_email_dialog()
    {
        if (isFinishing())
        {
            return;
        }

        AlertDialog.Builder dBuilder = new AlertDialog.Builder(this, R.style.theme_dialog);

        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogLayout = inflater.inflate(R.layout._dialog_update, null);

        EditText edit_change = dialogLayout.findViewById(R.id.edit_dialog_change);
        Button button_change = dialogLayout.findViewById(R.id.button_dialog_change);

        // The email filter still accepts "@", ".", "_", "+" and "-". Input is limited to 50
        // characters.
        edit_change.setFilters(new InputFilter[]{filter_email, new InputFilter.LengthFilter(50)});

        String email = settings.getString("user_email", "");

        if(email.trim().isEmpty())
        {
            edit_change.setHint(R.string.support_hint_email);
        }
        else
        {
            edit_change.setText(email);
            // The cursor is placed at the end of the prefilled address.
            edit_change.setSelection(edit_change.getText().length());
        }

        dBuilder.setView(dialogLayout).setCancelable(true);

        AlertDialog aDialog = dBuilder.create();

        Window dialogWindow = aDialog.getWindow();

        if (dialogWindow != null)
        {
            dialogWindow.setGravity(Gravity.BOTTOM);
            dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

            aDialog.show();

            WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(dialogWindow, dialogWindow.getDecorView());
            insetsController.hide(WindowInsetsCompat.Type.navigationBars());
            insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }

        // This listener is attached even when the dialog window is null and the dialog was never
        // shown.
        button_change.setOnClickListener(view ->
        {
            String text = edit_change.getText().toString().trim();

            if (no_internet_connection(MainActivity.this))
            {
                Toast.makeText(MainActivity.this, R.string.error_internet_conn, Toast.LENGTH_SHORT).show();
            }
            else
            {
                if (text.contains(".") && text.contains("@"))
                {
                    aDialog.dismiss();

                    REQ_CHANGE_EMAIL(text);
                }
                else
                {
                    edit_change.startAnimation(shake);
                }
            }
        });
    }

    /**
     * Uses the same app_php_support address as the support form. The "change_user_email" action
     * tells the two requests apart.
     */
    private void REQ_CHANGE_EMAIL(String email)
    {
        final String req_link = getString(R.string.var_app_site) + getString(R.string.app_php_support);

        StringRequest request = new StringRequest(Request.Method.POST, req_link,

                response ->
                {
                    if(isFinishing())
                    {
                        return;
                    }

                    response = response.toLowerCase().trim();

                    // On success the full address is stored and shown. The truncation used in
                    // REQ_LOAD_INFO is not applied here.
                    if(response.contains("success"))
                    {
                        editor.putString("user_email", email);
                        editor.apply();

                        txt_profile_user_email.setText(email);

                        Toast.makeText(getApplicationContext(), getString(R.string.profile_user_update_success), Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.profile_user_update_error), Toast.LENGTH_SHORT).show();
                    }
                }, error ->
        {
            Toast.makeText(getApplicationContext(), getString(R.string.profile_user_update_error), Toast.LENGTH_SHORT).show();
        })
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();

                params.put("action", "change_user_email");

                params.put("email", email);

                put_base_req_params(params);

                return params;
            }
        };

        // A 15 s timeout with one retry. Each failure only shows a toast.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
        _app.getInstance().addToRequestQueue(request, TAG_CHANGE_EMAIL);
    }

    /**
     * Turns active chat mode on or off on the server. The local chat_active_mode preference is
     * written only when the reply contains "success".
     */
    private void REQ_ACTIVE_MODE(final Boolean active)
    {
        StringRequest request = new StringRequest(Request.Method.POST, getString(R.string.var_app_site) + getString(R.string.app_php_chat_mode),

                response ->
                {
                    if (isFinishing())
                    {
                        return;
                    }

                    response = response.toLowerCase().trim();

                    if (response.contains("success"))
                    {
                        editor.putBoolean("chat_active_mode", active).apply();
                    }
                }, error ->
        {
        })
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();

                params.put("action", "chat_active_mode");

                // "1" turns the mode on and "2" turns it off.
                params.put("activate", active ? "1" : "2");

                // Each value is read from the matching chat_last_* key, the same keys
                // check_active_chat_mode checks before turning the mode on.
                String[] fields =
                        {
                                "girlfriend_id", "girlfriend_name", "girlfriend_age", "girlfriend_type", "girlfriend_from",
                                "girlfriend_photo", "girlfriend_mess"
                        };

                for(String field : fields)
                {
                    params.put(field, settings.getString("chat_last_" + field, ""));
                }

                put_base_req_params(params);

                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
        _app.getInstance().addToRequestQueue(request, TAG_ACTIVE_MODE);
    }

    ////////////////////////////////////////////////// ПРОСТО

    private static final String BLOCK_NAME_CHARS = "\";:,./\\=?~#^|$%&*!@№(){}[]<>+_₽";

    /**
     * If any character in the inserted span is blocked, the whole insertion is dropped by
     * returning "". Returning null keeps the input unchanged. For example, pasting "Ann!" inserts
     * nothing, while "Ann" goes through.
     */
    private static final InputFilter filter_name = (source, start, end, dest, dstart, dend) ->
    {
        for (int i = start; i < end; i++)
        {
            if (BLOCK_NAME_CHARS.contains(String.valueOf(source.charAt(i))))
            {
                return "";
            }
        }

        return null;
    };

    /**
     * Characters the email field refuses. The list leaves out ".", "@", "_", "+" and "-", so
     * normal addresses can be typed.
     */
    private static final String BLOCK_EMAIL_CHARS = "\";:,/\\=?~#^|$%&*!№(){}[]<>₽";

    /**
     * Works like filter_name but checks BLOCK_EMAIL_CHARS.
     */
    private static final InputFilter filter_email = (source, start, end, dest, dstart, dend) ->
    {
        for (int i = start; i < end; i++)
        {
            if (BLOCK_EMAIL_CHARS.contains(String.valueOf(source.charAt(i))))
            {
                return "";
            }
        }

        return null;
    };

    /**
     * 36 characters used by generate_random_hash: ten digits and 26 lowercase letters.
     */
    private static final String ALLOWED_CHARS = "0123456789abcdefghijklmnopqrstuvwxyz";

    private void goto_store()
    {
        if (no_internet_connection(MainActivity.this))
        {
            Toast.makeText(MainActivity.this, R.string.error_internet_conn, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!isFinishing())
        {
            if (!clicked)
            {
                clicked = true;

                // app_package from preferences overrides the app's own package name when present.
                String app_package = settings.getString("app_package", getPackageName());

                // When var_user_store equals "google" in any case, the market app is opened.
                // Otherwise a web address is built from var_app_rustore_url and the package.
                if (getString(R.string.var_user_store).equalsIgnoreCase("google"))
                {
                    open_app_in_google_play(app_package);
                }
                else
                {
                    open_link(getString(R.string.var_app_rustore_url) + app_package);
                }

                // clicked is reset after delay_time_2000, so the store buttons work again even
                // when no other screen opened and onResume does not run.
                new Handler(Looper.getMainLooper()).postDelayed(() -> clicked = false, getResources().getInteger(R.integer.delay_time_2000));
            }
        }
    }

    /**
     * Tries the var_app_market_url address first. If no app can handle it, the
     * var_app_gp_market_url address is tried, and if that also fails nothing happens.
     */
    public void open_app_in_google_play(String app_package)
    {
        if (app_package == null || app_package.trim().isEmpty())
        {
            return;
        }

        if (no_internet_connection(MainActivity.this))
        {
            Toast.makeText(getApplicationContext(), getString(R.string.error_internet_conn), Toast.LENGTH_SHORT).show();
            return;
        }

        try
        {
            Intent market_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.var_app_market_url) + app_package));
            market_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(market_intent);
        }
        catch (ActivityNotFoundException e1)
        {
            try
            {
                Intent google_play_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.var_app_gp_market_url) + app_package));
                google_play_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(google_play_intent);
            }
            catch (ActivityNotFoundException e2)
            {
                // можно показать сообщение
            }
        }
    }

    /**
     * Opens a link in any app that can view it. A blank link does nothing, and offline a toast is
     * shown.
     */
    private void open_link(String link)
    {
        if (link == null || link.trim().isEmpty())
        {
            return;
        }

        if (no_internet_connection(MainActivity.this))
        {
            Toast.makeText(getApplicationContext(), getString(R.string.error_internet_conn), Toast.LENGTH_SHORT).show();
            return;
        }

        link = link.trim();

        if (!link.startsWith("http://") && !link.startsWith("https://"))
        {
            link = "https://" + link;
        }

        try
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        }
        catch (ActivityNotFoundException e)
        {
            // no app to open the link
        }
    }

    /**
     * Shares a text with the store address built from the same var_user_store choice as
     * goto_store, through the system chooser.
     */
    private void go_share()
    {
        String url = getString(R.string.var_user_store).equalsIgnoreCase("google") ? getString(R.string.var_app_gp_market_url) : getString(R.string.var_app_rustore_url);

        String app_package = settings.getString("app_package", getPackageName());
        String share_url = url + app_package;

        Intent shareapp = new Intent(Intent.ACTION_SEND);
        shareapp.setType("text/plain");
        shareapp.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share));
        shareapp.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_desc) + " " + share_url);

        try
        {
            startActivity(Intent.createChooser(shareapp, getString(R.string.share)));
        }
        catch (ActivityNotFoundException ex)
        {
            // no app to share with
        }
    }

    /**
     * Returns false for a null or blank id and when the set has never been stored. The check is
     * exact and case-sensitive.
     */
    private boolean exist_in_hashset(String id, String field)
    {
        if (id == null || id.trim().isEmpty())
        {
            return false;
        }

        Set<String> hashSet = settings.getStringSet(field, null);
        if (hashSet != null)
        {
            if (hashSet.contains(id))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * The stored set is copied, because the set returned by getStringSet must not be modified.
     * Matching ignores case, so "AB" removes "ab". Preferences are written only when something was
     * removed.
     */
    private void remove_from_hashset(String id, String field)
    {
        Set<String> hashSet = settings.getStringSet(field, new HashSet<>());
        Set<String> updatedSet = new HashSet<>(hashSet);

        boolean removed = updatedSet.removeIf(item -> item.equalsIgnoreCase(id));

        if (removed)
        {
            editor.putStringSet(field, updatedSet).apply();
        }
    }

    /**
     * Copies the stored set, adds the id and writes the whole set back. Adding an id already
     * present still writes the set again unchanged.
     */
    private void add_to_hashset(String id, String field)
    {
        Set<String> storedSet = settings.getStringSet(field, new HashSet<>());

        Set<String> hashSet = new HashSet<>(storedSet);

        hashSet.add(id);

        editor.putStringSet(field, hashSet).apply();
    }

    /**
     * Returns true for offline. "Online" means the active network has a Wi-Fi, cellular or
     * Ethernet transport. The method does not test whether the server can actually be reached.
     */
    public static boolean no_internet_connection(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Проверка доступности сервиса
        if (cm == null)
        {
            // Without a connectivity service the device counts as offline.
            return true;
        }

        Network activeNetwork = cm.getActiveNetwork();
        if (activeNetwork == null)
        {
            return true;
        }

        NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(activeNetwork);
        if (networkCapabilities == null)
        {
            return true;
        }

        // Проверка соединения на соответствие (Wi-Fi, cellular или ethernet)
        return !(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }

    private void hide_system_navigations()
    {
        // The WindowInsetsController API exists only from Android 11 (API 30). On older versions
        // this method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            WindowInsetsController controller = getWindow().getInsetsController();

            if (controller != null)
            {
                controller.hide(WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
    }
}
