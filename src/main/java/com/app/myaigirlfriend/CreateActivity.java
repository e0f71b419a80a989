/*
 * Runs an eleven-page character builder, then asks a server to generate the character's picture
 * and, once the user accepts it, to save the character. Each press of Next writes the current
 * page's choice into SharedPreferences, and show_step reads those same keys back to re-check the
 * buttons and set the preview image, so moving back and forth keeps earlier answers. On the last
 * page the name and age are checked, and generate_new_girlfriend shows a loader and then posts a
 * generate request after a delay. A usable image reply is shown through Glide, and photo, seed and
 * prompt are stored for a later save call. show_success sets generate_complete, which decides
 * whether Try again and onRestart repeat the save or the generate call. onStop drops queued and
 * pending calls, and onRestart sends the dropped call again while the loader is still showing.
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
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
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

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field is shared between onCreate's click listeners, the lifecycle methods and the Volley
 * callbacks, all of which run on the main thread. step, generate_complete and clicked carry the
 * flow state from one callback to the next.
 */
@SuppressWarnings("CanBeFinal")
public class CreateActivity extends AppCompatActivity {

    /**
     * Guards the response handlers so that only one new screen is started per visit, even if
     * replies arrive more than once. onResume sets it back to false, so the guard opens again
     * after returning from a screen started here.
     */
    private boolean clicked;

    /**
     * Holds the preferences file named by R.string.app_settings. It stores the user's identity
     * fields and every wizard answer between Next presses.
     */
    private SharedPreferences settings;
    /**
     * Replaced with a fresh editor on each Next press. The response callbacks and
     * remove_creating_settings write through whichever editor is current, and each of those writes
     * is committed with apply().
     */
    private SharedPreferences.Editor editor;

    /**
     * These tags are passed when the save and generate requests are queued, and passed again in
     * onStop to cancel them.
     */
    private static final String TAG_CREATE_GF = "tag_create_gf";
    private static final String TAG_GENERATE_GF = "tag_generate_gf";

    private SpinKitView loader;
    private TextView loader_txt;

    /**
     * Both animations are loaded once and shared by many views. Before each start the code checks
     * getAnimation() == null, so an animation that is already attached is not restarted.
     */
    private Animation fade;
    private Animation shake;

    /**
     * Shows a drawable preview for the option currently picked. After a successful generate it
     * shows the downloaded image, and during loading or failure it is cleared to no image.
     */
    private ImageView background;

    private ImageView gradiend_all;
    private ImageView gradiend_bottom;
    private ImageView back;
    private ImageView close;
    private ImageView img_create_fail;

    private Button next;
    private Button follow;
    private Button try_again;

    private TextView cap;
    private TextView desc;
    /**
     * Tapping this text goes back to page 1 without erasing the stored answers.
     */
    private TextView recreate;

    /**
     * Holds the current wizard page, starting at 1. show_step pulls values below 1 up to 1, and
     * Next clamps values above the R.integer.max_girlfriend_create_steps resource.
     */
    private int step = 1;
    /**
     * Only show_success sets this to true. Recreate, a successful save and onDestroy set it back
     * to false. While it is true, Try again and onRestart repeat the save call instead of the
     * generate call.
     */
    private boolean generate_complete = false;
    /**
     * Holds a generate or save that waits out its delay before it is queued.
     */
    private final Handler send_handler = new Handler(Looper.getMainLooper());

    // type
    private ScrollView scroll_type;
    /**
     * Declared in the same order as the stored girlfriend_type_pos values 1 to 6. Next writes
     * these numbers, and show_step's switch maps them back to buttons.
     */
    private RadioButton type_ordinary;
    private RadioButton type_mysterious;
    private RadioButton type_shy;
    private RadioButton type_flirty;
    private RadioButton type_optimistic;
    private RadioButton type_pessimistic;

    // appearance
    private ScrollView scroll_appearance;
    /**
     * Map to girlfriend_appearance_pos 1 to 6 in the order declared here.
     */
    private RadioButton app_white;
    private RadioButton app_black;
    private RadioButton app_latin;
    private RadioButton app_asian;
    private RadioButton app_indian;
    private RadioButton app_arab;

    // figure
    private ScrollView scroll_figure;
    /**
     * Map to girlfriend_figure_pos 1 to 4 in the order declared here.
     */
    private RadioButton figure_slim;
    private RadioButton figure_fit;
    private RadioButton figure_hourglass;
    private RadioButton figure_curvy;

    // eyes
    private ScrollView scroll_eyes;
    /**
     * Map to girlfriend_eyes_pos 1 to 5 in the order declared here.
     */
    private RadioButton eyes_brown;
    private RadioButton eyes_blue;
    private RadioButton eyes_gray;
    private RadioButton eyes_green;
    private RadioButton eyes_hazel;

    // hair color
    private ScrollView scroll_hair_color;
    /**
     * Map to girlfriend_hair_color_pos 1 to 6 in the order declared here.
     */
    private RadioButton hair_color_blonde;
    private RadioButton hair_color_brunette;
    private RadioButton hair_color_red;
    private RadioButton hair_color_white;
    private RadioButton hair_color_black;
    private RadioButton hair_color_blue;

    // hair length
    private ScrollView scroll_hair_length;
    /**
     * Map to girlfriend_hair_length_pos 1 and 2 in the order declared here.
     */
    private RadioButton hair_length_long;
    private RadioButton hair_length_short;

    // breast
    private ScrollView scroll_breast;
    /**
     * Map to girlfriend_breast_pos 1 to 3 in the order declared here.
     */
    private RadioButton breast_small;
    private RadioButton breast_medium;
    private RadioButton breast_big;

    // tattoo
    private ScrollView scroll_tattoo;
    /**
     * Map to girlfriend_tattoo_pos 1 and 2 in the order declared here.
     */
    private RadioButton tattoo_no;
    private RadioButton tattoo_yes;

    // glasses
    private ScrollView scroll_glasses;
    /**
     * Map to girlfriend_glasses_pos 1 to 3 in the order declared here.
     */
    private RadioButton glasses_no;
    private RadioButton glasses_yes_glasses;
    private RadioButton glasses_yes_sunglasses;

    // interests
    private ScrollView scroll_interests;
    /**
     * Several of these can be on at once. Each button's letter code, a through m, follows the
     * order declared here and is saved in girlfriend_interests_pos.
     */
    private RadioButton interests_art;
    private RadioButton interests_cooking;
    private RadioButton interests_reading;
    private RadioButton interests_music;
    private RadioButton interests_movies;
    private RadioButton interests_yoga;
    private RadioButton interests_dancing;
    private RadioButton interests_gaming;
    private RadioButton interests_cars;
    private RadioButton interests_pets;
    private RadioButton interests_traveling;
    private RadioButton interests_languages;
    private RadioButton interests_technologies;

    // name + age
    private ScrollView scroll_nameage;
    /**
     * Input filters restrict what can be typed in these fields, and Next on page 11 checks the
     * lengths and the minimum age.
     */
    private EditText name_edit;
    private EditText age_edit;

    // result
    private ScrollView scroll_result;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The window draws behind the system bars. Because of that, the insets listener below has
        // to move the close and Next buttons clear of the bars by hand.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_create);
        // Sets dark status bar icons to off, so light icons are drawn over the transparent status
        // bar.
        WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        windowInsetsController.setAppearanceLightStatusBars(false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.color_black));
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The navigation bar is hidden here and again in onResume, because it can come back while
        // the activity is in the background.
        hide_system_navigations();

        // Settings must be loaded before anything else, because the user_id check below and every
        // page restore read from it.
        settings = getSharedPreferences(getString(R.string.app_settings), Context.MODE_PRIVATE);
        editor = settings.edit();

        View view_root = findViewById(R.id.create_root);
        close = findViewById(R.id.img_create_close);
        next = findViewById(R.id.button_create_next);
        // Margins are worked out in pixels as dp times density plus the bar inset. For example,
        // with density 2.0, a 48 px navigation bar and the keyboard closed, Next's bottom margin
        // is 24 × 2 + 48 = 96 px. With a 700 px keyboard open it becomes 48 + 700 = 748 px, so the
        // button rides above the keyboard.
        ViewCompat.setOnApplyWindowInsetsListener(view_root, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());
            // The root keeps zero padding so the background image fills the whole screen, and only
            // the two buttons are moved.
            v.setPadding(0, 0, 0, 0);
            ConstraintLayout.LayoutParams close_layout = (ConstraintLayout.LayoutParams) close.getLayoutParams();
            close_layout.topMargin = (int) ((16 * getResources().getDisplayMetrics().density) + systemBars.top);
            close.setLayoutParams(close_layout);
            ConstraintLayout.LayoutParams next_layout = (ConstraintLayout.LayoutParams) next.getLayoutParams();
            next_layout.bottomMargin = (int) ((24 * getResources().getDisplayMetrics().density) + Math.max(systemBars.bottom, imeInsets.bottom));
            next.setLayoutParams(next_layout);
            // Returning CONSUMED stops child views from applying the same insets again.
            return WindowInsetsCompat.CONSUMED;
        });

        fade = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade);
        shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);

        loader = findViewById(R.id.progress_create);
        loader_txt = findViewById(R.id.txt_progress_create);
        cap = findViewById(R.id.txt_create_caption);
        desc = findViewById(R.id.txt_create_desc);

        background = findViewById(R.id.img_create_background);
        background.setDrawingCacheEnabled(true);
        gradiend_all = findViewById(R.id.img_create_gradiend_all);
        gradiend_bottom = findViewById(R.id.img_create_gradiend_bottom);
        back = findViewById(R.id.img_create_back);
        recreate = findViewById(R.id.txt_create_result_recreate);

        // Checks the whole display height in pixels against a resource threshold. On shorter
        // screens the caption, description, loader and recreate texts get smaller sizes, which
        // setTextSize(float) reads as sp.
        if (Resources.getSystem().getDisplayMetrics().heightPixels < getResources().getInteger(R.integer.screen_min_height)) {
            cap.setTextSize(22);
            desc.setTextSize(16);
            loader_txt.setTextSize(20);
            recreate.setTextSize(14);
        }

        String user_id = settings.getString("user_id", "").trim();
        // Without a stored user id the activity closes right away and the rest of setup is
        // skipped. The page fields then stay null.
        if (user_id.equalsIgnoreCase("")) {
            finish();
        } else {

            // TYPE
            scroll_type = findViewById(R.id.scroll_create_type);
            type_ordinary = findViewById(R.id.rb_create_type_ordinary);
            type_mysterious = findViewById(R.id.rb_create_type_mysterious);
            type_shy = findViewById(R.id.rb_create_type_shy);
            type_flirty = findViewById(R.id.rb_create_type_flirty);
            type_optimistic = findViewById(R.id.rb_create_type_optimistic);
            type_pessimistic = findViewById(R.id.rb_create_type_pessimistic);

            RadioGroup group_type = findViewById(R.id.rg_create_type);
            // Each group listener only swaps the preview image. It also fires when show_step
            // checks a button in code, as long as the checked id actually changes.
            group_type.setOnCheckedChangeListener((group, checked_id) -> {
                if (checked_id == R.id.rb_create_type_ordinary) {
                    background.setImageResource(R.drawable.aigirl_1_1);
                } else if (checked_id == R.id.rb_create_type_mysterious) {
                    background.setImageResource(R.drawable.aigirl_1_2);
                } else if (checked_id == R.id.rb_create_type_shy) {
                    background.setImageResource(R.drawable.aigirl_1_3);
                } else if (checked_id == R.id.rb_create_type_flirty) {
                    background.setImageResource(R.drawable.aigirl_1_4);
                } else if (checked_id == R.id.rb_create_type_optimistic) {
                    background.setImageResource(R.drawable.aigirl_1_5);
                } else if (checked_id == R.id.rb_create_type_pessimistic) {
                    background.setImageResource(R.drawable.aigirl_1_6);
                }
            });

            // APPEARANCE
            scroll_appearance = findViewById(R.id.scroll_create_appearance);
            app_white = findViewById(R.id.rb_create_app_white);
            app_black = findViewById(R.id.rb_create_app_black);
            app_latin = findViewById(R.id.rb_create_app_latin);
            app_asian = findViewById(R.id.rb_create_app_asian);
            app_indian = findViewById(R.id.rb_create_app_indian);
            app_arab = findViewById(R.id.rb_create_app_arab);

            RadioGroup group_appearance = findViewById(R.id.rg_create_appearance);
            group_appearance.setOnCheckedChangeListener((group, checked_id) -> {
                if (checked_id == R.id.rb_create_app_white) {
                    background.setImageResource(R.drawable.aigirl_2_1);
                } else if (checked_id == R.id.rb_create_app_black) {
                    background.setImageResource(R.drawable.aigirl_2_2);
                } else if (checked_id == R.id.rb_create_app_latin) {
                    background.setImageResource(R.drawable.aigirl_2_3);
                } else if (checked_id == R.id.rb_create_app_asian) {
                    background.setImageResource(R.drawable.aigirl_2_4);
                } else if (checked_id == R.id.rb_create_app_indian) {
                    background.setImageResource(R.drawable.aigirl_2_5);
                } else if (checked_id == R.id.rb_create_app_arab) {
                    background.setImageResource(R.drawable.aigirl_2_6);
                }
            });

            // FIGURE
            scroll_figure = findViewById(R.id.scroll_create_figure);
            figure_slim = findViewById(R.id.rb_create_figure_slim);
            figure_fit = findViewById(R.id.rb_create_figure_fit);
            figure_hourglass = findViewById(R.id.rb_create_figure_hourglass);
            figure_curvy = findViewById(R.id.rb_create_figure_curvy);

            RadioGroup group_figure = findViewById(R.id.rg_create_figure);
            group_figure.setOnCheckedChangeListener((group, checked_id) -> {
                if (checked_id == R.id.rb_create_figure_slim) {
                    background.setImageResource(R.drawable.aigirl_3_1);
                } else if (checked_id == R.id.rb_create_figure_fit) {
                    background.setImageResource(R.drawable.aigirl_3_2);
                } else if (checked_id == R.id.rb_create_figure_hourglass) {
                    background.setImageResource(R.drawable.aigirl_3_3);
                } else if (checked_id == R.id.rb_create_figure_curvy) {
                    background.setImageResource(R.drawable.aigirl_3_4);
                }
            });

            // EYES
            scroll_eyes = findViewById(R.id.scroll_create_eyes);
            eyes_brown = findViewById(R.id.rb_create_eyes_brown);
            eyes_blue = findViewById(R.id.rb_create_eyes_blue);
            eyes_gray = findViewById(R.id.rb_create_eyes_gray);
            eyes_green = findViewById(R.id.rb_create_eyes_green);
            eyes_hazel = findViewById(R.id.rb_create_eyes_hazel);

            RadioGroup group_eyes = findViewById(R.id.rg_create_eyes);
            group_eyes.setOnCheckedChangeListener((group, checked_id) -> {
                if (checked_id == R.id.rb_create_eyes_brown) {
                    background.setImageResource(R.drawable.aigirl_4_1);
                } else if (checked_id == R.id.rb_create_eyes_blue) {
                    background.setImageResource(R.drawable.aigirl_4_2);
                } else if (checked_id == R.id.rb_create_eyes_gray) {
                    background.setImageResource(R.drawable.aigirl_4_3);
                } else if (checked_id == R.id.rb_create_eyes_green) {
                    background.setImageResource(R.drawable.aigirl_4_4);
                } else if (checked_id == R.id.rb_create_eyes_hazel) {
                    background.setImageResource(R.drawable.aigirl_4_5);
                }
            });

            // HAIR COLOR
            scroll_hair_color = findViewById(R.id.scroll_create_hair_color);
            hair_color_blonde = findViewById(R.id.rb_create_hair_color_blonde);
            hair_color_brunette = findViewById(R.id.rb_create_hair_color_brunette);
            hair_color_red = findViewById(R.id.rb_create_hair_color_red);
            hair_color_white = findViewById(R.id.rb_create_hair_color_white);
            hair_color_black = findViewById(R.id.rb_create_hair_color_black);
            hair_color_blue = findViewById(R.id.rb_create_hair_color_blue);

            RadioGroup group_hair_color = findViewById(R.id.rg_create_hair_color);
            group_hair_color.setOnCheckedChangeListener((group, checked_id) -> {
                if (checked_id == R.id.rb_create_hair_color_blonde) {
                    background.setImageResource(R.drawable.aigirl_5_1);
                } else if (checked_id == R.id.rb_create_hair_color_brunette) {
                    background.setImageResource(R.drawable.aigirl_5_2);
                } else if (checked_id == R.id.rb_create_hair_color_red) {
                    background.setImageResource(R.drawable.aigirl_5_3);
                } else if (checked_id == R.id.rb_create_hair_color_white) {
                    background.setImageResource(R.drawable.aigirl_5_4);
                } else if (checked_id == R.id.rb_create_hair_color_black) {
                    background.setImageResource(R.drawable.aigirl_5_5);
                } else if (checked_id == R.id.rb_create_hair_color_blue) {
                    background.setImageResource(R.drawable.aigirl_5_6);
                }
            });

            // HAIR LENGTH
            scroll_hair_length = findViewById(R.id.scroll_create_hair_length);
            hair_length_long = findViewById(R.id.rb_create_hair_length_long);
            hair_length_short = findViewById(R.id.rb_create_hair_length_short);

            RadioGroup group_hair_length = findViewById(R.id.rg_create_hair_length);
            group_hair_length.setOnCheckedChangeListener((group, checked_id) -> {
                if (checked_id == R.id.rb_create_hair_length_long) {
                    background.setImageResource(R.drawable.aigirl_6_1);
                } else if (checked_id == R.id.rb_create_hair_length_short) {
                    background.setImageResource(R.drawable.aigirl_6_2);
                }
            });

            // BREAST
            scroll_breast = findViewById(R.id.scroll_create_breast);
            breast_small = findViewById(R.id.rb_create_breast_small);
            breast_medium = findViewById(R.id.rb_create_breast_medium);
            breast_big = findViewById(R.id.rb_create_breast_big);

            RadioGroup group_breast = findViewById(R.id.rg_create_breast);
            group_breast.setOnCheckedChangeListener((group, checked_id) -> {
                if (checked_id == R.id.rb_create_breast_small) {
                    background.setImageResource(R.drawable.aigirl_7_1);
                } else if (checked_id == R.id.rb_create_breast_medium) {
                    background.setImageResource(R.drawable.aigirl_7_2);
                } else if (checked_id == R.id.rb_create_breast_big) {
                    background.setImageResource(R.drawable.aigirl_7_3);
                }
            });

            // TATTOO
            scroll_tattoo = findViewById(R.id.scroll_create_tattoo);
            tattoo_no = findViewById(R.id.rb_create_tattoo_no);
            tattoo_yes = findViewById(R.id.rb_create_tattoo_yes);

            RadioGroup group_tattoo = findViewById(R.id.rg_create_tattoo);
            group_tattoo.setOnCheckedChangeListener((group, checked_id) -> {
                if (checked_id == R.id.rb_create_tattoo_no) {
                    background.setImageResource(R.drawable.aigirl_8_1);
                } else if (checked_id == R.id.rb_create_tattoo_yes) {
                    background.setImageResource(R.drawable.aigirl_8_2);
                }
            });

            // GLASSES
            scroll_glasses = findViewById(R.id.scroll_create_glasses);
            glasses_no = findViewById(R.id.rb_create_glasses_no);
            glasses_yes_glasses = findViewById(R.id.rb_create_glasses_yes);
            glasses_yes_sunglasses = findViewById(R.id.rb_create_sunglasses_yes);

            RadioGroup group_glasses = findViewById(R.id.rg_create_glasses);
            // The no-glasses test stands outside the else-if chain. Each call carries a single id,
            // so only one branch sets the image.
            group_glasses.setOnCheckedChangeListener((group, checked_id) -> {
                if (checked_id == R.id.rb_create_glasses_no) {
                    background.setImageResource(R.drawable.aigirl_9_1);
                }
                if (checked_id == R.id.rb_create_glasses_yes) {
                    background.setImageResource(R.drawable.aigirl_9_2);
                } else if (checked_id == R.id.rb_create_sunglasses_yes) {
                    background.setImageResource(R.drawable.aigirl_9_3);
                }
            });

            // INTERESTS
            scroll_interests = findViewById(R.id.scroll_create_interests);
            interests_art = findViewById(R.id.rb_create_interests_art);
            interests_cooking = findViewById(R.id.rb_create_interests_cooking);
            interests_reading = findViewById(R.id.rb_create_interests_reading);
            interests_music = findViewById(R.id.rb_create_interests_music);
            interests_movies = findViewById(R.id.rb_create_interests_movies);
            interests_yoga = findViewById(R.id.rb_create_interests_yoga);
            interests_dancing = findViewById(R.id.rb_create_interests_dancing);
            interests_gaming = findViewById(R.id.rb_create_interests_gaming);
            interests_cars = findViewById(R.id.rb_create_interests_cars);
            interests_pets = findViewById(R.id.rb_create_interests_pets);
            interests_traveling = findViewById(R.id.rb_create_interests_traveling);
            interests_languages = findViewById(R.id.rb_create_interests_languages);
            interests_technologies = findViewById(R.id.rb_create_interests_technologies);

            // A RadioButton that is already checked stays checked when tapped again. Here the
            // listener sets the wanted state from the selected flag instead. For example, the
            // first tap on an unselected button ends with it checked and selected. The second tap
            // finds selected true, so it ends unchecked and unselected.
            interests_art.setOnClickListener(view -> {
                // These toggles use the selected flag as the remembered on/off state. Checked is
                // set to the opposite of selected, and then selected is flipped to match.
                interests_art.setChecked(!interests_art.isSelected());
                interests_art.setSelected(!interests_art.isSelected());
            });
            // Each of the following interest buttons uses the same two-step toggle as the one
            // above.
            interests_cooking.setOnClickListener(view -> {
                interests_cooking.setChecked(!interests_cooking.isSelected());
                interests_cooking.setSelected(!interests_cooking.isSelected());
            });
            interests_reading.setOnClickListener(view -> {
                interests_reading.setChecked(!interests_reading.isSelected());
                interests_reading.setSelected(!interests_reading.isSelected());
            });
            interests_music.setOnClickListener(view -> {
                interests_music.setChecked(!interests_music.isSelected());
                interests_music.setSelected(!interests_music.isSelected());
            });
            interests_movies.setOnClickListener(view -> {
                interests_movies.setChecked(!interests_movies.isSelected());
                interests_movies.setSelected(!interests_movies.isSelected());
            });
            interests_yoga.setOnClickListener(view -> {
                interests_yoga.setChecked(!interests_yoga.isSelected());
                interests_yoga.setSelected(!interests_yoga.isSelected());
            });
            interests_dancing.setOnClickListener(view -> {
                interests_dancing.setChecked(!interests_dancing.isSelected());
                interests_dancing.setSelected(!interests_dancing.isSelected());
            });
            interests_gaming.setOnClickListener(view -> {
                interests_gaming.setChecked(!interests_gaming.isSelected());
                interests_gaming.setSelected(!interests_gaming.isSelected());
            });
            interests_cars.setOnClickListener(view -> {
                interests_cars.setChecked(!interests_cars.isSelected());
                interests_cars.setSelected(!interests_cars.isSelected());
            });
            interests_pets.setOnClickListener(view -> {
                interests_pets.setChecked(!interests_pets.isSelected());
                interests_pets.setSelected(!interests_pets.isSelected());
            });
            interests_traveling.setOnClickListener(view -> {
                interests_traveling.setChecked(!interests_traveling.isSelected());
                interests_traveling.setSelected(!interests_traveling.isSelected());
            });
            interests_languages.setOnClickListener(view -> {
                interests_languages.setChecked(!interests_languages.isSelected());
                interests_languages.setSelected(!interests_languages.isSelected());
            });
            interests_technologies.setOnClickListener(view -> {
                interests_technologies.setChecked(!interests_technologies.isSelected());
                interests_technologies.setSelected(!interests_technologies.isSelected());
            });

            // nameage
            scroll_nameage = findViewById(R.id.scroll_create_nameage);
            name_edit = findViewById(R.id.edit_create_name);
            // Only letters and Unicode space characters get through, up to 35 characters. Next
            // then requires the trimmed name to be 3 to 30 characters long.
            name_edit.setFilters(new InputFilter[]{filter_name, new InputFilter.LengthFilter(35)});
            age_edit = findViewById(R.id.edit_create_age);
            // Only digits get through, at most two of them. With that input, the parseInt calls on
            // page 11 see no more than two digit characters.
            age_edit.setFilters(new InputFilter[]{filter_age, new InputFilter.LengthFilter(2)});

            // result
            scroll_result = findViewById(R.id.scroll_create_result);
            follow = findViewById(R.id.button_create_result_create);
            try_again = findViewById(R.id.button_create_result_tryagain);
            img_create_fail = findViewById(R.id.img_create_fail);

            // Goes back to page 1 and forgets the finished generation. The stored answers stay, so
            // show_step re-checks them.
            recreate.setOnClickListener(view -> {
                step = 1;
                generate_complete = false;
                show_step(step);
            });

            // retry saving if a girlfriend was generated, otherwise retry generating
            try_again.setOnClickListener(view -> {
                // Disables the button for R.integer.delay_time_2000 milliseconds, which blocks a
                // double tap from queuing two calls.
                try_again.setEnabled(false);
                new Handler(Looper.getMainLooper()).postDelayed(() -> try_again.setEnabled(true), getResources().getInteger(R.integer.delay_time_2000));
                if (generate_complete) {
                    create_new_girlfriend();
                } else {
                    generate_new_girlfriend();
                }
            });

            // Going back does not save the current page. Only Next writes answers, so a change
            // made on a page and then left with back is lost. On page 1, back closes the activity.
            back.setOnClickListener(view -> {
                if (step <= 1) {
                    step = 1;
                    finish();
                } else {
                    step -= 1;
                    show_step(step);
                }
            });
            // Sends the close tap through the back dispatcher, so it behaves like the system back
            // action rather than the wizard's own back button.
            close.setOnClickListener(view -> getOnBackPressedDispatcher().onBackPressed());
            // Next writes the current page's answer first and then moves one page on. Page 10 and
            // page 11 can stop early without moving when their checks fail.
            next.setOnClickListener(view -> {

                // Starts a fresh editor for each press, so only this press's writes are committed
                // by the apply() below.
                editor = settings.edit();

                // Page 1 stores both the position number and the button's label. The number goes
                // into the generate request, and the label goes into the save request as
                // girlfriend_type.
                if (step == 1) {
                    if (type_ordinary.isChecked()) {
                        editor.putInt("girlfriend_type_pos", 1);
                        editor.putString("girlfriend_type", type_ordinary.getText().toString().trim());
                    }
                    if (type_mysterious.isChecked()) {
                        editor.putInt("girlfriend_type_pos", 2);
                        editor.putString("girlfriend_type", type_mysterious.getText().toString().trim());
                    }
                    if (type_shy.isChecked()) {
                        editor.putInt("girlfriend_type_pos", 3);
                        editor.putString("girlfriend_type", type_shy.getText().toString().trim());
                    }
                    if (type_flirty.isChecked()) {
                        editor.putInt("girlfriend_type_pos", 4);
                        editor.putString("girlfriend_type", type_flirty.getText().toString().trim());
                    }
                    if (type_optimistic.isChecked()) {
                        editor.putInt("girlfriend_type_pos", 5);
                        editor.putString("girlfriend_type", type_optimistic.getText().toString().trim());
                    }
                    if (type_pessimistic.isChecked()) {
                        editor.putInt("girlfriend_type_pos", 6);
                        editor.putString("girlfriend_type", type_pessimistic.getText().toString().trim());
                    }
                }

                // If no button in a group is checked, no key is written. is_create_finish then
                // blocks the generate call until that page has been answered.
                if (step == 2) {
                    if (app_white.isChecked()) {
                        editor.putInt("girlfriend_appearance_pos", 1);
                    }
                    if (app_black.isChecked()) {
                        editor.putInt("girlfriend_appearance_pos", 2);
                    }
                    if (app_latin.isChecked()) {
                        editor.putInt("girlfriend_appearance_pos", 3);
                    }
                    if (app_asian.isChecked()) {
                        editor.putInt("girlfriend_appearance_pos", 4);
                    }
                    if (app_indian.isChecked()) {
                        editor.putInt("girlfriend_appearance_pos", 5);
                    }
                    if (app_arab.isChecked()) {
                        editor.putInt("girlfriend_appearance_pos", 6);
                    }
                }

                if (step == 3) {
                    if (figure_slim.isChecked()) {
                        editor.putInt("girlfriend_figure_pos", 1);
                    }
                    if (figure_fit.isChecked()) {
                        editor.putInt("girlfriend_figure_pos", 2);
                    }
                    if (figure_hourglass.isChecked()) {
                        editor.putInt("girlfriend_figure_pos", 3);
                    }
                    if (figure_curvy.isChecked()) {
                        editor.putInt("girlfriend_figure_pos", 4);
                    }
                }

                if (step == 4) {
                    if (eyes_brown.isChecked()) {
                        editor.putInt("girlfriend_eyes_pos", 1);
                    }
                    if (eyes_blue.isChecked()) {
                        editor.putInt("girlfriend_eyes_pos", 2);
                    }
                    if (eyes_gray.isChecked()) {
                        editor.putInt("girlfriend_eyes_pos", 3);
                    }
                    if (eyes_green.isChecked()) {
                        editor.putInt("girlfriend_eyes_pos", 4);
                    }
                    if (eyes_hazel.isChecked()) {
                        editor.putInt("girlfriend_eyes_pos", 5);
                    }
                }

                if (step == 5) {
                    if (hair_color_blonde.isChecked()) {
                        editor.putInt("girlfriend_hair_color_pos", 1);
                    }
                    if (hair_color_brunette.isChecked()) {
                        editor.putInt("girlfriend_hair_color_pos", 2);
                    }
                    if (hair_color_red.isChecked()) {
                        editor.putInt("girlfriend_hair_color_pos", 3);
                    }
                    if (hair_color_white.isChecked()) {
                        editor.putInt("girlfriend_hair_color_pos", 4);
                    }
                    if (hair_color_black.isChecked()) {
                        editor.putInt("girlfriend_hair_color_pos", 5);
                    }
                    if (hair_color_blue.isChecked()) {
                        editor.putInt("girlfriend_hair_color_pos", 6);
                    }
                }

                if (step == 6) {
                    if (hair_length_long.isChecked()) {
                        editor.putInt("girlfriend_hair_length_pos", 1);
                    }
                    if (hair_length_short.isChecked()) {
                        editor.putInt("girlfriend_hair_length_pos", 2);
                    }
                }

                if (step == 7) {
                    if (breast_small.isChecked()) {
                        editor.putInt("girlfriend_breast_pos", 1);
                    }
                    if (breast_medium.isChecked()) {
                        editor.putInt("girlfriend_breast_pos", 2);
                    }
                    if (breast_big.isChecked()) {
                        editor.putInt("girlfriend_breast_pos", 3);
                    }
                }

                if (step == 8) {
                    if (tattoo_no.isChecked()) {
                        editor.putInt("girlfriend_tattoo_pos", 1);
                    }
                    if (tattoo_yes.isChecked()) {
                        editor.putInt("girlfriend_tattoo_pos", 2);
                    }
                }

                if (step == 9) {
                    if (glasses_no.isChecked()) {
                        editor.putInt("girlfriend_glasses_pos", 1);
                    }
                    if (glasses_yes_glasses.isChecked()) {
                        editor.putInt("girlfriend_glasses_pos", 2);
                    }
                    if (glasses_yes_sunglasses.isChecked()) {
                        editor.putInt("girlfriend_glasses_pos", 3);
                    }
                }

                // The text list and the letter codes are built in parallel, each entry with a
                // leading separator. For example, with two buttons labelled Art and Music checked,
                // the text ", Art, Music" becomes "art, music" and the codes ",a,d" become "a,d"
                // after the first character is cut and the result trimmed.
                if (step == 10) {
                    String interests = "";
                    String interests_pos = "";
                    if (interests_art.isChecked()) {
                        interests = interests.concat(", " + interests_art.getText().toString().trim());
                        interests_pos = interests_pos.concat(",a");
                    }
                    if (interests_cooking.isChecked()) {
                        interests = interests.concat(", " + interests_cooking.getText().toString().trim());
                        interests_pos = interests_pos.concat(",b");
                    }
                    if (interests_reading.isChecked()) {
                        interests = interests.concat(", " + interests_reading.getText().toString().trim());
                        interests_pos = interests_pos.concat(",c");
                    }
                    if (interests_music.isChecked()) {
                        interests = interests.concat(", " + interests_music.getText().toString().trim());
                        interests_pos = interests_pos.concat(",d");
                    }
                    if (interests_movies.isChecked()) {
                        interests = interests.concat(", " + interests_movies.getText().toString().trim());
                        interests_pos = interests_pos.concat(",e");
                    }
                    if (interests_yoga.isChecked()) {
                        interests = interests.concat(", " + interests_yoga.getText().toString().trim());
                        interests_pos = interests_pos.concat(",f");
                    }
                    if (interests_dancing.isChecked()) {
                        interests = interests.concat(", " + interests_dancing.getText().toString().trim());
                        interests_pos = interests_pos.concat(",g");
                    }
                    if (interests_gaming.isChecked()) {
                        interests = interests.concat(", " + interests_gaming.getText().toString().trim());
                        interests_pos = interests_pos.concat(",h");
                    }
                    if (interests_cars.isChecked()) {
                        interests = interests.concat(", " + interests_cars.getText().toString().trim());
                        interests_pos = interests_pos.concat(",i");
                    }
                    if (interests_pets.isChecked()) {
                        interests = interests.concat(", " + interests_pets.getText().toString().trim());
                        interests_pos = interests_pos.concat(",j");
                    }
                    if (interests_traveling.isChecked()) {
                        interests = interests.concat(", " + interests_traveling.getText().toString().trim());
                        interests_pos = interests_pos.concat(",k");
                    }
                    if (interests_languages.isChecked()) {
                        interests = interests.concat(", " + interests_languages.getText().toString().trim());
                        interests_pos = interests_pos.concat(",l");
                    }
                    if (interests_technologies.isChecked()) {
                        interests = interests.concat(", " + interests_technologies.getText().toString().trim());
                        interests_pos = interests_pos.concat(",m");
                    }
                    // With no interest on, the caption and description shake and the page stays
                    // put. Nothing is written, so a previously stored list is kept.
                    if (!interests_art.isChecked() && !interests_cooking.isChecked() && !interests_reading.isChecked() &&
                            !interests_music.isChecked() && !interests_movies.isChecked() && !interests_yoga.isChecked() &&
                            !interests_dancing.isChecked() && !interests_gaming.isChecked() && !interests_cars.isChecked() &&
                            !interests_pets.isChecked() && !interests_traveling.isChecked() && !interests_languages.isChecked() &&
                            !interests_technologies.isChecked()) {
                        if (cap.getAnimation() == null) {
                            cap.startAnimation(shake);
                        }
                        if (desc.getAnimation() == null) {
                            desc.startAnimation(shake);
                        }
                        return;
                    } else {
                        // substring(1) removes the leading comma. That is always safe here,
                        // because at least one entry was appended.
                        editor.putString("girlfriend_interests_pos", interests_pos.toLowerCase().substring(1).trim());
                        editor.putString("girlfriend_interests", interests.toLowerCase().substring(1).trim());
                    }
                }

                // The checks run in order and stop at the first failure. An empty or too short
                // name, or a name longer than 30 characters, shakes the name field. An age that is
                // not exactly two digits shakes the age field. An age below 18 also shows a toast.
                if (step == 11) {
                    if (name_edit.getText().toString().trim().equalsIgnoreCase("")) {
                        name_edit.startAnimation(shake);
                        if (name_edit.getAnimation() == null) {
                            name_edit.startAnimation(shake);
                        }
                        return;
                    } else if (name_edit.getText().toString().trim().length() < 3) {
                        if (name_edit.getAnimation() == null) {
                            name_edit.startAnimation(shake);
                        }
                        return;
                    } else if (name_edit.getText().toString().trim().length() > 30) {
                        if (name_edit.getAnimation() == null) {
                            name_edit.startAnimation(shake);
                        }
                        return;
                    } else if (age_edit.getText().toString().trim().equalsIgnoreCase("")) {
                        if (age_edit.getAnimation() == null) {
                            age_edit.startAnimation(shake);
                        }
                        return;
                    } else if (age_edit.getText().toString().trim().length() <= 1) {
                        if (age_edit.getAnimation() == null) {
                            age_edit.startAnimation(shake);
                        }
                        return;
                    } else if (age_edit.getText().toString().trim().length() > 2) {
                        if (age_edit.getAnimation() == null) {
                            age_edit.startAnimation(shake);
                        }
                        return;
                    } else if (Integer.parseInt(age_edit.getText().toString().trim()) < 18) {
                        Toast.makeText(getApplicationContext(), getString(R.string.create_wrong_years_old), Toast.LENGTH_SHORT).show();
                        if (age_edit.getAnimation() == null) {
                            age_edit.startAnimation(shake);
                        }
                        return;
                    } else {
                        // Name and age are committed before the network and completeness checks.
                        // An offline attempt therefore still keeps what was typed for the next
                        // try.
                        editor.putString("girlfriend_name", name_edit.getText().toString().trim());
                        editor.putInt("girlfriend_age", Integer.parseInt(age_edit.getText().toString().trim()));
                        editor.apply();
                        if (no_internet_connection(this)) {
                            Toast.makeText(getApplicationContext(), getString(R.string.error_internet_conn), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Requires every page's key to exist, so a flow that skipped a page cannot
                        // start a generate call.
                        if (!is_create_finish()) {
                            Toast.makeText(getApplicationContext(), getString(R.string.create_steps_not_selected), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Blocks repeated taps for the same two-second delay that Try again uses.
                        next.setEnabled(false);
                        new Handler(Looper.getMainLooper()).postDelayed(() -> next.setEnabled(true), getResources().getInteger(R.integer.delay_time_2000));
                        generate_new_girlfriend();
                        return;
                    }
                }

                // Commits the answer for pages 1 to 10. Page 11 commits on its own path and
                // returns before reaching this line.
                editor.apply();

                step += 1;
                // Keeps step from passing the last page named by the resource, even if Next were
                // pressed there without returning first.
                if (step >= getResources().getInteger(R.integer.max_girlfriend_create_steps)) {
                    step = getResources().getInteger(R.integer.max_girlfriend_create_steps);
                }
                show_step(step);
            });
            follow.setOnClickListener(view -> create_new_girlfriend());
            show_step(step);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing clicked lets a later response start a new screen after the user comes back, for
        // example from the subscription screen.
        clicked = false;
        hide_system_navigations();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A generate or save cancelled in onStop leaves the loader up, so it is sent again here,
        // the same way Try again chooses it.
        if (loader.getVisibility() == View.VISIBLE) {
            if (generate_complete) {
                create_new_girlfriend();
            } else {
                generate_new_girlfriend();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the in-memory flow. The answers themselves stay in SharedPreferences.
        step = 1;
        generate_complete = false;
    }

    @Override
    protected void onStop() {
        // The same two tags are passed when the requests are queued, so both the generate and the
        // save calls are dropped when the screen stops, together with one still waiting out its
        // delay, and onRestart sends the dropped one again.
        send_handler.removeCallbacksAndMessages(null);
        // The app singleton is checked for null before its request queue is used to cancel by tag.
        if (_app.getInstance() != null) {
            _app.getInstance().cancelPendingRequests(TAG_CREATE_GF);
            _app.getInstance().cancelPendingRequests(TAG_GENERATE_GF);
        }
        super.onStop();
    }

    /**
     * Puts every page, button and overlay into a hidden state and clears their animations.
     * Clearing makes getAnimation() return null, so the next show method plays its fade again.
     */
    private void hide_all_navigations() {
        gradiend_all.setVisibility(View.INVISIBLE);
        gradiend_bottom.setVisibility(View.INVISIBLE);
        back.setVisibility(View.INVISIBLE);
        close.setVisibility(View.INVISIBLE);
        close.clearAnimation();
        cap.setVisibility(View.INVISIBLE);
        desc.setVisibility(View.INVISIBLE);
        cap.clearAnimation();
        desc.clearAnimation();
        scroll_type.clearAnimation();
        scroll_appearance.clearAnimation();
        scroll_figure.clearAnimation();
        scroll_eyes.clearAnimation();
        scroll_hair_color.clearAnimation();
        scroll_hair_length.clearAnimation();
        scroll_breast.clearAnimation();
        scroll_tattoo.clearAnimation();
        scroll_glasses.clearAnimation();
        scroll_interests.clearAnimation();
        scroll_nameage.clearAnimation();
        scroll_result.clearAnimation();
        scroll_type.setVisibility(View.GONE);
        scroll_appearance.setVisibility(View.GONE);
        scroll_figure.setVisibility(View.GONE);
        scroll_eyes.setVisibility(View.GONE);
        scroll_hair_color.setVisibility(View.GONE);
        scroll_hair_length.setVisibility(View.GONE);
        scroll_breast.setVisibility(View.GONE);
        scroll_tattoo.setVisibility(View.GONE);
        scroll_glasses.setVisibility(View.GONE);
        scroll_interests.setVisibility(View.GONE);
        scroll_nameage.setVisibility(View.GONE);
        scroll_result.setVisibility(View.GONE);
        next.setVisibility(View.GONE);
        follow.setVisibility(View.GONE);
        try_again.setVisibility(View.GONE);
        loader.setVisibility(View.INVISIBLE);
        loader_txt.setVisibility(View.INVISIBLE);
        recreate.setVisibility(View.GONE);
        img_create_fail.setVisibility(View.INVISIBLE);
        img_create_fail.clearAnimation();
    }

    /**
     * Shows the page given by current_step. It also keeps step in range and restores that page's
     * stored answer.
     */
    @SuppressLint("SetTextI18n")
    private void show_step(int current_step) {
        // Values below 1 fall back to page 1, so the page-1 branch below runs.
        if (current_step <= 1) {
            step = 1;
            current_step = 1;
        }
        if (current_step >= getResources().getInteger(R.integer.max_girlfriend_create_steps)) {
            step = getResources().getInteger(R.integer.max_girlfriend_create_steps);
        }
        // Everything is hidden first, and then only this page's views are shown. No view from the
        // previous page stays visible.
        hide_all_navigations();
        gradiend_all.setVisibility(View.VISIBLE);
        cap.setVisibility(View.VISIBLE);
        if (cap.getAnimation() == null) {
            cap.startAnimation(fade);
        }
        desc.setVisibility(View.VISIBLE);
        if (desc.getAnimation() == null) {
            desc.startAnimation(fade);
        }
        next.setVisibility(View.VISIBLE);
        next.setText(getString(R.string.next));
        // The back arrow is left hidden on page 1, where back would close the screen.
        if (current_step != 1) {
            back.setVisibility(View.VISIBLE);
        }
        close.setVisibility(View.VISIBLE);
        if (close.getAnimation() == null) {
            close.startAnimation(fade);
        }
        if (current_step == 1) {
            cap.setText(getString(R.string.create_cap_type));
            desc.setText(getString(R.string.create_desc_type));
            scroll_type.setVisibility(View.VISIBLE);
            if (scroll_type.getAnimation() == null) {
                scroll_type.startAnimation(fade);
            }
            // With no stored key, option 1 is chosen. The image is also set here directly, because
            // the group listener does not fire when the button was already checked. A stored value
            // outside 1 to 6 checks nothing and leaves the previous image.
            switch (settings.getInt("girlfriend_type_pos", 1)) {
                case 1:
                    type_ordinary.setChecked(true);
                    background.setImageResource(R.drawable.aigirl_1_1);
                    break;
                case 2:
                    type_mysterious.setChecked(true);
                    background.setImageResource(R.drawable.aigirl_1_2);
                    break;
                case 3:
                    type_shy.setChecked(true);
                    background.setImageResource(R.drawable.aigirl_1_3);
                    break;
                case 4:
                    type_flirty.setChecked(true);
                    background.setImageResource(R.drawable.aigirl_1_4);
                    break;
                case 5:
                    type_optimistic.setChecked(true);
                    background.setImageResource(R.drawable.aigirl_1_5);
                    break;
                case 6:
                    type_pessimistic.setChecked(true);
                    background.setImageResource(R.drawable.aigirl_1_6);
                    break;
                default:
                    break;
            }
        }
        if (current_step == 2) {
            cap.setText(getString(R.string.create_cap_appearance));
            desc.setText(getString(R.string.create_desc_appearance));
            scroll_appearance.setVisibility(View.VISIBLE);
            if (scroll_appearance.getAnimation() == null) {
                scroll_appearance.startAnimation(fade);
            }
            // Same restore as page 1, with the same default of option 1.
            switch (settings.getInt("girlfriend_appearance_pos", 1)) {
                case 1:
                    app_white.setChecked(true);
                    background.setImageResource(R.drawable.aigirl_2_1);
                    break;
                case 2:
                    app_black.setChecked(true);
                    background.setImageResource(R.drawable.aigirl_2_2);
                    break;
                case 3:
                    app_latin.setChecked(true);
                    background.setImageResource(R.drawable.aigirl_2_3);
                    break;
                case 4:
                    app_asian.setChecked(true);
                    background.setImageResource(R.drawable.aigirl_2_4);
                    break;
                case 5:
                    app_indian.setChecked(true);
                    background.setImageResource(R.drawable.aigirl_2_5);
                    break;
                case 6:
                    app_arab.setChecked(true);
                    background.setImageResource(R.drawable.aigirl_2_6);
                    break;
                default:
                    break;
            }
        }
        if (current_step == 3) {
            cap.setText(getString(R.string.create_cap_figure));
            desc.setText(getString(R.string.create_desc_figure));
            scroll_figure.setVisibility(View.VISIBLE);
            if (scroll_figure.getAnimation() == null) {
                scroll_figure.startAnimation(fade);
            }
            // Same restore pattern for the figure page.
            switch (settings.getInt("girlfriend_figure_pos", 1)) {
                case 1:
                    figure_slim.setChecked(true);
                    background.setImageResource(R.drawable.aigirl_3_1);
                    break;
                case 2:
                    figure_fit.setChecked(true);
                    background.setImageResource(R.drawable.aigirl_3_2);
                    break;
                case 3:
                    figure_hourglass.setChecked(true);
                    background.setImageResource(R.drawable.aigirl_3_3);
                    break;
                case 4:
                    figure_curvy.setChecked(true);
                    background.setImageResource(R.drawable.aigirl_3_4);
                    break;
                default:
                    break;
            }
        }
        if (current_step == 4) {
            cap.setText(getString(R.string.create_cap_eyes));
            desc.setText(getString(R.string.create_desc_eyes));
            scroll_eyes.setVisibility(View.VISIBLE);
            if (scroll_eyes.getAnimation() == null) {
                scroll_eyes.startAnimation(fade);
            }
            // Same restore pattern for the eyes page.
            switch (settings.getInt("girlfriend_eyes_pos", 1)) {
                case 1:
                    eyes_brown.setChecked(true);
                    background.setImageResource(R.drawable.aigirl_4_1);
                    break;
                case 2:
                    eyes_blue.setChecked(true);
                    background.setImageResource(R.drawable.aigirl_4_2);
                    break;
                case 3:
                    eyes_gray.setChecked(true);
                    background.setImageResource(R.drawable.aigirl_4_3);
                    break;
                case 4:
                    eyes_green.setChecked(true);
                    background.setImageResource(R.drawable.aigirl_4_4);
                    break;
                case 5:
                    eyes_hazel.setChecked(true);
                    background.setImageResource(R.drawable.aigirl_4_5);
                    break;
                default:
                    break;
            }
        }
        if (current_step == 5) {
            cap.setText(getString(R.string.create_cap_hair_color));
            desc.setText(getString(R.string.create_desc_hair_color));
            scroll_hair_color.setVisibility(View.VISIBLE);
            if (scroll_hair_color.getAnimation() == null) {
                scroll_hair_color.startAnimation(fade);
            }
            // Same restore pattern for the hair colour page.
            switch (settings.getInt("girlfriend_hair_color_pos", 1)) {
                case 1:
                    hair_color_blonde.setChecked(true);
                    background.setImageResource(R.drawable.aigirl_5_1);
                    break;
                case 2:
                    hair_color_brunette.setChecked(true);
                    background.setImageResource(R.drawable.aigirl_5_2);
                    break;
                case 3:
                    hair_color_red.setChecked(true);
                    background.setImageResource(R.drawable.aigirl_5_3);
                    break;
                case 4:
                    hair_color_white.setChecked(true);
                    background.setImageResource(R.drawable.aigirl_5_4);
                    break;
                case 5:
                    hair_color_black.setChecked(true);
                    background.setImageResource(R.drawable.aigirl_5_5);
                    break;
                case 6:
                    hair_color_blue.setChecked(true);
                    background.setImageResource(R.drawable.aigirl_5_6);
                    break;
                default:
                    break;
            }
        }
        if (current_step == 6) {
            cap.setText(getString(R.string.create_cap_hair_length));
            desc.setText(getString(R.string.create_desc_hair_length));
            scroll_hair_length.setVisibility(View.VISIBLE);
            if (scroll_hair_length.getAnimation() == null) {
                scroll_hair_length.startAnimation(fade);
            }
            // Same restore pattern for the hair length page.
            switch (settings.getInt("girlfriend_hair_length_pos", 1)) {
                case 1:
                    hair_length_long.setChecked(true);
                    background.setImageResource(R.drawable.aigirl_6_1);
                    break;
                case 2:
                    hair_length_short.setChecked(true);
                    background.setImageResource(R.drawable.aigirl_6_2);
                    break;
                default:
                    break;
            }
        }
        if (current_step == 7) {
            cap.setText(getString(R.string.create_cap_breast));
            desc.setText(getString(R.string.create_desc_breast));
            scroll_breast.setVisibility(View.VISIBLE);
            if (scroll_breast.getAnimation() == null) {
                scroll_breast.startAnimation(fade);
            }
            // Same restore pattern for the breast page.
            switch (settings.getInt("girlfriend_breast_pos", 1)) {
                case 1:
                    breast_small.setChecked(true);
                    background.setImageResource(R.drawable.aigirl_7_1);
                    break;
                case 2:
                    breast_medium.setChecked(true);
                    background.setImageResource(R.drawable.aigirl_7_2);
                    break;
                case 3:
                    breast_big.setChecked(true);
                    background.setImageResource(R.drawable.aigirl_7_3);
                    break;
                default:
                    break;
            }
        }
        if (current_step == 8) {
            cap.setText(getString(R.string.create_cap_tattoo));
            desc.setText(getString(R.string.create_desc_tattoo));
            scroll_tattoo.setVisibility(View.VISIBLE);
            if (scroll_tattoo.getAnimation() == null) {
                scroll_tattoo.startAnimation(fade);
            }
            // Same restore pattern for the tattoo page.
            switch (settings.getInt("girlfriend_tattoo_pos", 1)) {
                case 1:
                    tattoo_no.setChecked(true);
                    background.setImageResource(R.drawable.aigirl_8_1);
                    break;
                case 2:
                    tattoo_yes.setChecked(true);
                    background.setImageResource(R.drawable.aigirl_8_2);
                    break;
                default:
                    break;
            }
        }
        if (current_step == 9) {
            cap.setText(getString(R.string.create_cap_glasses));
            desc.setText(getString(R.string.create_desc_glasses));
            scroll_glasses.setVisibility(View.VISIBLE);
            if (scroll_glasses.getAnimation() == null) {
                scroll_glasses.startAnimation(fade);
            }
            // Same restore pattern for the glasses page.
            switch (settings.getInt("girlfriend_glasses_pos", 1)) {
                case 1:
                    glasses_no.setChecked(true);
                    background.setImageResource(R.drawable.aigirl_9_1);
                    break;
                case 2:
                    glasses_yes_glasses.setChecked(true);
                    background.setImageResource(R.drawable.aigirl_9_2);
                    break;
                case 3:
                    glasses_yes_sunglasses.setChecked(true);
                    background.setImageResource(R.drawable.aigirl_9_3);
                    break;
                default:
                    break;
            }
        }
        if (current_step == 10) {
            cap.setText(getString(R.string.create_cap_interests));
            desc.setText(getString(R.string.create_desc_interests));
            // The interests page uses one fixed preview image, since several options can be on at
            // once.
            background.setImageResource(R.drawable.aigirl_10_1);
            scroll_interests.setVisibility(View.VISIBLE);
            if (scroll_interests.getAnimation() == null) {
                scroll_interests.startAnimation(fade);
            }
            // Each code is a single letter and the separators are commas, so a plain contains test
            // finds every stored option. For example, "a,d" re-checks art and music.
            String interests_pos = settings.getString("girlfriend_interests_pos", "");
            if (interests_pos.contains("a")) {
                interests_art.setChecked(true);
            }
            if (interests_pos.contains("b")) {
                interests_cooking.setChecked(true);
            }
            if (interests_pos.contains("c")) {
                interests_reading.setChecked(true);
            }
            if (interests_pos.contains("d")) {
                interests_music.setChecked(true);
            }
            if (interests_pos.contains("e")) {
                interests_movies.setChecked(true);
            }
            if (interests_pos.contains("f")) {
                interests_yoga.setChecked(true);
            }
            if (interests_pos.contains("g")) {
                interests_dancing.setChecked(true);
            }
            if (interests_pos.contains("h")) {
                interests_gaming.setChecked(true);
            }
            if (interests_pos.contains("i")) {
                interests_cars.setChecked(true);
            }
            if (interests_pos.contains("j")) {
                interests_pets.setChecked(true);
            }
            if (interests_pos.contains("k")) {
                interests_traveling.setChecked(true);
            }
            if (interests_pos.contains("l")) {
                interests_languages.setChecked(true);
            }
            if (interests_pos.contains("m")) {
                interests_technologies.setChecked(true);
            }
            // The selected flag is matched to the restored checked state so the toggle listeners
            // start from the right side. Without this, the first tap on a restored button would
            // leave it checked.
            for (RadioButton interest : new RadioButton[]{interests_art, interests_cooking, interests_reading, interests_music, interests_movies, interests_yoga,
                    interests_dancing, interests_gaming, interests_cars, interests_pets, interests_traveling, interests_languages, interests_technologies}) {
                interest.setSelected(interest.isChecked());
            }
            // For two seconds the list is scrolled to 1000 minus the time left. ScrollView keeps
            // the position within its content, so the list stays at the top for the first second
            // and then slides down toward 1000 px. For example, with 400 ms left it sits at 600
            // px.
            new CountDownTimer(2000, 20) {
                @Override
                public void onTick(long millis) {
                    scroll_interests.scrollTo(0, (int) (1000 - millis));
                }

                @Override
                public void onFinish() {
                }
            }.start();
        }
        if (current_step == 11) {
            cap.setText(getString(R.string.create_cap_nameage));
            desc.setText(getString(R.string.create_desc_nameage));
            // The contains tests make missing values show as empty fields. Without them, a missing
            // age would be filled with the default 0.
            if (settings.contains("girlfriend_name")) {
                name_edit.setText(settings.getString("girlfriend_name", ""));
            } else {
                name_edit.setText("");
            }
            if (settings.contains("girlfriend_age")) {
                age_edit.setText(String.valueOf(settings.getInt("girlfriend_age", 0)));
            } else {
                age_edit.setText("");
            }
            scroll_nameage.setVisibility(View.VISIBLE);
            if (scroll_nameage.getAnimation() == null) {
                scroll_nameage.startAnimation(fade);
            }
            background.setImageResource(R.drawable.aigirl_11_1);
            // On the last page the button reads finish instead of next, and the same Next listener
            // handles it.
            next.setText(getString(R.string.finish));
        }
    }

    /**
     * Shows the loader, then waits R.integer.delay_time_6000 milliseconds on send_handler before
     * sending. onStop can still drop the call during that wait. The values are read from settings
     * only when the delayed task runs, and missing keys give empty text or 0.
     */
    private void generate_new_girlfriend() {
        if (no_internet_connection(this)) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_internet_conn), Toast.LENGTH_SHORT).show();
            return;
        }
        show_loading(getString(R.string.create_progress));
        send_handler.postDelayed(() -> REQ_GENERATE_GIRLFRIEND(settings.getString("girlfriend_name", ""),
                settings.getInt("girlfriend_age", 0),
                settings.getInt("girlfriend_type_pos", 0),
                settings.getInt("girlfriend_appearance_pos", 0),
                settings.getInt("girlfriend_figure_pos", 0),
                settings.getInt("girlfriend_eyes_pos", 0),
                settings.getInt("girlfriend_hair_color_pos", 0),
                settings.getInt("girlfriend_hair_length_pos", 0),
                settings.getInt("girlfriend_breast_pos", 0),
                settings.getInt("girlfriend_tattoo_pos", 0),
                settings.getInt("girlfriend_glasses_pos", 0),
                settings.getString("girlfriend_interests", "")), getResources().getInteger(R.integer.delay_time_6000));
    }

    /**
     * Uses the same delayed pattern to save. It sends the photo, seed and prompt stored by the
     * last successful generate, together with the page-1 label.
     */
    private void create_new_girlfriend() {
        if (no_internet_connection(this)) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_internet_conn), Toast.LENGTH_SHORT).show();
            return;
        }
        show_loading(getString(R.string.create_save_progress));
        send_handler.postDelayed(() -> REQ_CREATE_GIRLFRIEND(settings.getString("girlfriend_name", ""),
                settings.getInt("girlfriend_age", 0),
                settings.getString("girlfriend_photo", ""),
                settings.getString("girlfriend_type", ""),
                settings.getInt("girlfriend_seed", 0),
                settings.getString("girlfriend_interests", ""),
                settings.getString("girlfriend_prompt", "")), getResources().getInteger(R.integer.delay_time_6000));
    }

    /**
     * Sends every answer as a form POST. The reply is matched against text markers first and
     * otherwise read as JSON. When offline it returns without changing the screen, so the loader
     * stays showing.
     */
    private void REQ_GENERATE_GIRLFRIEND(String girlfriend_name,
                                         int girlfriend_age,
                                         int girlfriend_type,
                                         int girlfriend_appearance,
                                         int girlfriend_figure,
                                         int girlfriend_eyes,
                                         int girlfriend_hair_color,
                                         int girlfriend_hair_length,
                                         int girlfriend_breast,
                                         int girlfriend_tattoo,
                                         int girlfriend_glasses,
                                         String girlfriend_interests) {
        if (no_internet_connection(this)) {
            return;
        }
        // The address is the site base plus the script path, both taken from string resources.
        String url = getString(R.string.var_app_site) + getString(R.string.app_php_girlfriend_generate);
        StringRequest strReq = new StringRequest(Request.Method.POST,
                url,
                response -> {
                    // Replies that arrive after the activity has started finishing are ignored, so
                    // views are not touched and no screen is started.
                    if (isFinishing()) {
                        return;
                    }
                    // Markers are matched on a trimmed, lower-cased copy, and the first marker
                    // found wins. JSON parsing below uses the raw reply.
                    String clear = response.trim().toLowerCase();
                    if (clear.contains("user_in_block_status")) {
                        if (isFinishing()) {
                            return;
                        }
                        // Opens the block screen once and closes this one.
                        if (!clicked) {
                            clicked = true;
                            startActivity(new Intent(CreateActivity.this, BlockActivity.class));
                            finish();
                        }
                    } else if (clear.contains("request_interval_limit")) {
                        show_fail(getString(R.string.create_fail_interval));
                    } else if (clear.contains("limit_max_generations")) {
                        show_fail(getString(R.string.create_fail_many_generation));
                    } else if (clear.contains("limit_max_creations")) {
                        show_fail(getString(R.string.create_fail_many_creations));
                    } else if (clear.contains("not_correct_girlfriend_name")) {
                        show_fail(getString(R.string.create_fail_name));
                    } else if (clear.contains("need_activate_vip_status")) {
                        show_fail(getString(R.string.create_fail_need_vip));
                        if (isFinishing()) {
                            return;
                        }
                        if (!clicked) {
                            clicked = true;
                            startActivity(new Intent(CreateActivity.this, SubsActivity.class));
                        }
                    } else {
                        try {
                            JSONObject object = new JSONObject(response);
                            String image = object.optString("image", "").trim();
                            String prompt = object.optString("prompt", "");
                            int seed = object.optInt("seed", 0);
                            // A reply with no image, or an empty one, counts as a failed
                            // generation even when the JSON is valid.
                            if (image.isEmpty()) {
                                show_fail(getString(R.string.create_fail_main));
                                return;
                            }
                            // The generated image replaces the preview, and DiskCacheStrategy.ALL
                            // caches it on disk.
                            Glide.with(this)
                                    .load(image)
                                    .centerCrop()
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .into(background);
                            // Stores the values that create_new_girlfriend sends later. They must
                            // be committed before show_success so that Try again can save at once.
                            editor.putString("girlfriend_photo", image);
                            editor.putInt("girlfriend_seed", seed);
                            editor.putString("girlfriend_prompt", prompt);
                            editor.apply();
                            show_success();
                        } catch (JSONException e) {
                            // A reply that matches no marker and is not valid JSON ends up here.
                            show_fail(getString(R.string.error_req_process));
                        }
                    }
                },
                error -> show_fail(getString(R.string.error_req_exec))) {
            // The map is sent as the form body. Its numbers are the 1-based positions stored by
            // Next, or 0 for a missing key.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("action", "generate_new_girlfriend");
                params.put("girlfriend_name", girlfriend_name);
                params.put("girlfriend_age", String.valueOf(girlfriend_age));
                params.put("girlfriend_type", String.valueOf(girlfriend_type));
                params.put("girlfriend_appearance", String.valueOf(girlfriend_appearance));
                params.put("girlfriend_figure", String.valueOf(girlfriend_figure));
                params.put("girlfriend_eyes", String.valueOf(girlfriend_eyes));
                params.put("girlfriend_hair_color", String.valueOf(girlfriend_hair_color));
                params.put("girlfriend_hair_length", String.valueOf(girlfriend_hair_length));
                params.put("girlfriend_breast", String.valueOf(girlfriend_breast));
                params.put("girlfriend_tattoo", String.valueOf(girlfriend_tattoo));
                params.put("girlfriend_glasses", String.valueOf(girlfriend_glasses));
                params.put("girlfriend_interests", girlfriend_interests);
                put_base_req_params(params);
                return params;
            }
        };
        // Sets a 20000 ms timeout, zero retries and a backoff of 1, so each press results in
        // exactly one attempt.
        strReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1f));
        // The tag lets onStop cancel this request.
        _app.getInstance().addToRequestQueue(strReq, TAG_GENERATE_GF);
    }

    /**
     * Saves the accepted character. When the reply contains "success", it clears the wizard
     * answers and opens the main screen; any other reply shows the generic failure.
     */
    private void REQ_CREATE_GIRLFRIEND(String girlfriend_name,
                                       int girlfriend_age,
                                       String girlfriend_photo,
                                       String girlfriend_type,
                                       int girlfriend_seed,
                                       String girlfriend_interests,
                                       String girlfriend_prompt) {
        if (no_internet_connection(this)) {
            return;
        }
        String url = getString(R.string.var_app_site) + getString(R.string.app_php_girlfriend_create);
        StringRequest strReq = new StringRequest(Request.Method.POST,
                url,
                response -> {
                    if (isFinishing()) {
                        return;
                    }
                    String clear = response.toLowerCase().trim();
                    // Any reply that contains the word "success" anywhere counts as a saved
                    // character.
                    if (clear.contains("success")) {
                        // Clears the answers so the next visit starts with defaults. The photo,
                        // seed and prompt keys are not in that list and stay stored.
                        remove_creating_settings();
                        step = 1;
                        generate_complete = false;
                        // This class never reads these keys back. They are written for the main
                        // screen that opens next.
                        editor.putBoolean("reload_girlfriends", true);
                        editor.putBoolean("tip_main_chat", true);
                        editor.putInt("active_tab", 1);
                        editor.putInt("feed_index", 1);
                        editor.apply();
                        if (isFinishing()) {
                            return;
                        }
                        // Starts the main screen once and closes this one, so back does not return
                        // to the finished wizard.
                        if (!clicked) {
                            clicked = true;
                            startActivity(new Intent(CreateActivity.this, MainActivity.class));
                            finish();
                        }
                    } else {
                        show_fail(getString(R.string.create_fail_main));
                    }
                },
                error -> show_fail(getString(R.string.error_req_exec))) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("action", "create_new_girlfriend");
                params.put("girlfriend_name", girlfriend_name);
                params.put("girlfriend_age", String.valueOf(girlfriend_age));
                params.put("girlfriend_photo", girlfriend_photo);
                params.put("girlfriend_type", girlfriend_type);
                params.put("girlfriend_seed", String.valueOf(girlfriend_seed));
                params.put("girlfriend_interests", girlfriend_interests);
                params.put("girlfriend_prompt", girlfriend_prompt);
                put_base_req_params(params);
                return params;
            }
        };
        strReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1f));
        _app.getInstance().addToRequestQueue(strReq, TAG_CREATE_GF);
    }

    /**
     * Checks only that each key exists, not its value. It tests girlfriend_interests rather than
     * the letter-code key, and Next always writes both together.
     */
    private boolean is_create_finish() {
        return settings.contains("girlfriend_type_pos")
                && settings.contains("girlfriend_appearance_pos")
                && settings.contains("girlfriend_figure_pos")
                && settings.contains("girlfriend_eyes_pos")
                && settings.contains("girlfriend_hair_color_pos")
                && settings.contains("girlfriend_hair_length_pos")
                && settings.contains("girlfriend_breast_pos")
                && settings.contains("girlfriend_tattoo_pos")
                && settings.contains("girlfriend_glasses_pos")
                && settings.contains("girlfriend_interests")
                && settings.contains("girlfriend_name")
                && settings.contains("girlfriend_age");
    }

    /**
     * Hides everything and blanks the background, so only the spinner and its text show while the
     * call runs.
     */
    private void show_loading(String txt) {
        hide_all_navigations();
        loader.setVisibility(View.VISIBLE);
        loader_txt.setText(txt);
        loader_txt.setVisibility(View.VISIBLE);
        background.setImageResource(0);
    }

    /**
     * Leaves the Glide image as the background behind the result panel. The generate_complete flag
     * is set last and switches Try again and onRestart to saving.
     */
    @SuppressLint("SetTextI18n")
    private void show_success() {
        hide_all_navigations();
        gradiend_bottom.setVisibility(View.VISIBLE);
        cap.setVisibility(View.VISIBLE);
        if (cap.getAnimation() == null) {
            cap.startAnimation(fade);
        }
        desc.setVisibility(View.VISIBLE);
        if (desc.getAnimation() == null) {
            desc.startAnimation(fade);
        }
        cap.setText(getString(R.string.create_cap_success));
        desc.setText(getString(R.string.create_desc_success));
        scroll_result.setVisibility(View.VISIBLE);
        if (scroll_result.getAnimation() == null) {
            scroll_result.startAnimation(fade);
        }
        follow.setVisibility(View.VISIBLE);
        recreate.setVisibility(View.VISIBLE);
        generate_complete = true;
    }

    /**
     * The reason text goes in the description and the fail image is shown. Try again repeats
     * whichever call generate_complete points to.
     */
    private void show_fail(String why) {
        hide_all_navigations();
        background.setImageResource(0);
        cap.setVisibility(View.VISIBLE);
        if (cap.getAnimation() == null) {
            cap.startAnimation(fade);
        }
        desc.setVisibility(View.VISIBLE);
        if (desc.getAnimation() == null) {
            desc.startAnimation(fade);
        }
        cap.setText(getString(R.string.create_cap_fail));
        desc.setText(why);
        scroll_result.setVisibility(View.VISIBLE);
        if (scroll_result.getAnimation() == null) {
            scroll_result.startAnimation(fade);
        }
        img_create_fail.setVisibility(View.VISIBLE);
        if (img_create_fail.getAnimation() == null) {
            img_create_fail.startAnimation(fade);
        }
        recreate.setVisibility(View.VISIBLE);
        try_again.setVisibility(View.VISIBLE);
    }

    /**
     * Removes the wizard answers and the name and age, then commits with apply() through the
     * current editor.
     */
    private void remove_creating_settings() {
        editor.remove("girlfriend_type_pos");
        editor.remove("girlfriend_type");
        editor.remove("girlfriend_appearance_pos");
        editor.remove("girlfriend_figure_pos");
        editor.remove("girlfriend_eyes_pos");
        editor.remove("girlfriend_hair_color_pos");
        editor.remove("girlfriend_hair_length_pos");
        editor.remove("girlfriend_breast_pos");
        editor.remove("girlfriend_tattoo_pos");
        editor.remove("girlfriend_glasses_pos");
        editor.remove("girlfriend_interests_pos");
        editor.remove("girlfriend_interests");
        editor.remove("girlfriend_name");
        editor.remove("girlfriend_age");
        editor.apply();
    }

    /**
     * Adds the fields that both requests share. The locale comes from the first configured locale,
     * and the time is Unix seconds. For example, 1,700,000,000,123 ms becomes 1700000000.
     */
    private void put_base_req_params(Map<String, String> params) {
        params.put("user_id", settings.getString("user_id", ""));
        params.put("user_appid", settings.getString("user_appid", ""));
        params.put("user_phonemodel", settings.getString("user_phonemodel", ""));
        params.put("user_osmodel", settings.getString("user_osmodel", ""));
        params.put("user_gmt", settings.getString("user_gmt", ""));
        params.put("user_locale", getResources().getConfiguration().getLocales().get(0).toString().trim());
        params.put("user_unix_time", String.valueOf((System.currentTimeMillis() / 1000L)));
        params.put("user_token", settings.getString("user_token", ""));
        params.put("user_lang", getString(R.string.user_lang));
        params.put("user_store", getString(R.string.var_user_store));
        params.put("user_version", getString(R.string.var_user_version));
        // A new random value is drawn for every request.
        params.put("user_hash", generate_random_hash());
    }

    /**
     * Holds 36 characters: ten digits and 26 lowercase letters.
     */
    private static final String ALLOWED_CHARS = "0123456789abcdefghijklmnopqrstuvwxyz";

    /**
     * Picks 30 characters independently and uniformly from the 36 allowed. The result is already
     * lowercase with no spaces, so trim and toLowerCase leave it unchanged.
     */
    private static String generate_random_hash() {
        Random random = new Random();
        StringBuilder stringBuilder = new StringBuilder(30);
        for (int i = 0; i < 30; i++) {
            stringBuilder.append(ALLOWED_CHARS.charAt(random.nextInt(ALLOWED_CHARS.length())));
        }
        return stringBuilder.toString().trim().toLowerCase().trim();
    }

    /**
     * Returning an empty string rejects the whole inserted chunk, and returning null accepts it
     * unchanged. For example, pasting "Ann2" inserts nothing at all, not "Ann".
     */
    private static final InputFilter filter_name = (source, start, end, dest, destStart, destEnd) -> {
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (!Character.isLetter(c) && !Character.isSpaceChar(c)) {
                return "";
            }
        }
        return null;
    };

    /**
     * Works like the name filter but allows only digit characters. Any chunk that contains a
     * non-digit is dropped whole.
     */
    private static final InputFilter filter_age = (source, start, end, dest, destStart, destEnd) -> {
        for (int i = start; i < end; i++) {
            if (!Character.isDigit(source.charAt(i))) {
                return "";
            }
        }
        return null;
    };

    /**
     * Returns true when there is no connectivity service, no active network or no capabilities. It
     * also returns true when the active network carries none of Wi-Fi, cellular or Ethernet. It
     * looks only at the transport, not at whether the network actually reaches the internet.
     */
    @SuppressLint("ObsoleteSdkInt")
    public static boolean no_internet_connection(Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return true;
        }
        final Network network = connectivityManager.getActiveNetwork();
        if (network == null) {
            return true;
        }
        final NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
        return networkCapabilities == null ||
                (!networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                        !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
                        !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }

    /**
     * From API 30 on, this lets the layout extend into short-edge cutouts and hides the navigation
     * bar. A swipe brings the bar back briefly. On older versions it does nothing.
     */
    private void hide_system_navigations() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            WindowInsetsController insetsController = getWindow().getInsetsController();
            if (insetsController != null) {
                insetsController.hide(WindowInsets.Type.navigationBars());
                insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
    }
}
