/*
 * Shows the signed-in user's list of favorite girlfriends and lets them open a profile, remove one
 * entry, or clear the whole list. Entries come either from the server, as a JSON array parsed into
 * five parallel string lists, or from a SharedPreferences cache where those lists are stored as
 * Gson JSON. The preference flag favorites_load, together with a non-empty cached id list, decides
 * at creation whether the cache is used. Delete and clear POST to the server and, only on a
 * success reply, change the lists, re-save the cache and refresh the screen. Every request is
 * queued under a tag and cancelled in onStop; onRestart reloads from the server when one was left
 * unfinished. The screen is always in one of three states: loading, empty, or list.
 */
package com.app.myaigirlfriend;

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
import android.os.SystemClock;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The five favorites_* lists are kept parallel: index i in each describes the same entry, and the
 * adapter, delete and cache code all rely on that shared index.
 */
public class FavoritesActivity extends AppCompatActivity {
    /**
     * Tags group queued requests so that onStop can cancel each kind by name.
     */
    private final static String TAG_FAVORITES_CLEAR = "tag_favorites_clear";
    private final static String TAG_FAVORITES_LOAD = "tag_favorites_load";
    private final static String TAG_FAVORITES_DELETE = "tag_favorites_delete";
    /**
     * One shared editor serves every write; each write calls apply() itself, so no separate commit
     * step is needed.
     */
    private SharedPreferences settings;
    private SharedPreferences.Editor editor;
    private TextView nothing_cap_txt;
    private Animation fade;
    private SpinKitView loader;
    private favorites_adapter favorites_adapter;
    private ListView listview_favorites;
    private ImageView nothing_cap_img, favorites_menu;
    private ArrayList<String> favorites_id, favorites_name, favorites_age, favorites_photo, favorites_type;
    /**
     * Guard shared by profile opening and clear-all. It is set when either action starts and reset
     * in onResume, when a clear finishes, or when its confirm is cancelled.
     */
    private boolean clicked;
    private Button gradient;
    /**
     * The 36 symbols that generate_random_hash draws from.
     */
    private static final String ALLOWED_CHARS = "0123456789abcdefghijklmnopqrstuvwxyz";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        clicked = false;
        // Content is drawn behind the system bars, and the insets listener below adds the matching
        // padding back.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_favorites);
        WindowInsetsControllerCompat windowInsetsControllerCompat = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        windowInsetsControllerCompat.setAppearanceLightStatusBars(false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.color_black));
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        hide_system_navigations();
        View rootView = findViewById(R.id.favorites_root);
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (view, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars()); // Apply padding to the root view
            // Only top and bottom are padded, so side insets are ignored and consumed together
            // with the rest.
            view.setPadding(0, systemBars.top, 0, systemBars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
        settings = getSharedPreferences(getString(R.string.app_settings), Context.MODE_PRIVATE);
        editor = settings.edit();
        fade = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade);
        TextView caption;
        ImageView back;
        caption = findViewById(R.id.txt_favorites_caption);
        nothing_cap_txt = findViewById(R.id.txt_favorites_nothing);
        nothing_cap_img = findViewById(R.id.img_favorites_nothing);
        back = findViewById(R.id.img_favorites_back);
        back.setOnClickListener(view -> getOnBackPressedDispatcher().onBackPressed());
        loader = findViewById(R.id.progress_favorites);
        gradient = findViewById(R.id.button_favorites_gradient);
        gradient.setVisibility(View.INVISIBLE);
        listview_favorites = findViewById(R.id.listview_favorites);
        favorites_menu = findViewById(R.id.img_favorites_menu);
        favorites_menu.setVisibility(View.INVISIBLE);
        favorites_menu.setOnClickListener(view -> show_favorites_menu_dialog());
        favorites_id = new ArrayList<>();
        favorites_name = new ArrayList<>();
        favorites_age = new ArrayList<>();
        favorites_photo = new ArrayList<>();
        favorites_type = new ArrayList<>();
        favorites_adapter = new favorites_adapter();
        listview_favorites.setAdapter(favorites_adapter);
        // Raw display height in pixels is compared with a configured minimum, and short screens
        // get smaller caption and empty-state text (setTextSize takes sp).
        if (Resources.getSystem().getDisplayMetrics().heightPixels < getResources().getInteger(R.integer.screen_min_height)) {
            caption.setTextSize(20);
            nothing_cap_txt.setTextSize(22);
        }
        // Without a stored user id the activity closes at once and sends no request.
        if (settings.getString("user_id", "").trim().equalsIgnoreCase("")) {
            finish();
        } else {
            // The loader stays up until the cache or the server fills the list.
            show_loading();
            // Read early only to test for emptiness; the delayed block clears and re-reads every
            // cached list.
            favorites_id = getArrayList("girlfriend_favorites_id");
            // The cache is used only when a server load has succeeded since favorites_load was
            // last reset and the cached id list still holds entries. After a clear or a delete
            // that empties the list, the cached ids are empty, so the server is asked again.
            if (settings.getBoolean("favorites_load", false) && !favorites_id.isEmpty()) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    // Clears the current lists before all five are replaced from the cache, so no
                    // stale values mix with cached ones.
                    clear_favorites_arrays();
                    favorites_id = getArrayList("girlfriend_favorites_id");
                    favorites_name = getArrayList("girlfriend_favorites_name");
                    favorites_age = getArrayList("girlfriend_favorites_age");
                    favorites_photo = getArrayList("girlfriend_favorites_photo");
                    favorites_type = getArrayList("girlfriend_favorites_type");
                    show_favorites();
                }, getResources().getInteger(R.integer.delay_time_500));
            } else {
                REQ_LOAD_FAVORITES();
            }
        }
    }

    @Override
    public void onResume() {
        // Releases the click guard after returning from a profile, so another row can be opened.
        super.onResume();
        clicked = false;
        hide_system_navigations();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A load, clear or delete cancelled in onStop leaves the loader up, so the list is asked
        // for again and shows what the server now holds. The next opening asks the server too,
        // since the cache may miss the cancelled change.
        if (loader.getVisibility() == View.VISIBLE) {
            // Resetting the flag also makes the next creation skip the cache.
            editor.putBoolean("favorites_load", false).apply();
            // Hides the overlay left by a cancelled delete or clear; show_loading then shows the
            // loader again.
            blur_screen(false);
            show_loading();
            REQ_LOAD_FAVORITES();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling all three tags means no response arrives after the activity stops. A
        // cancelled request leaves the loader visible, which is what onRestart checks.
        if (_app.getInstance() != null) {
            _app.getInstance().cancelPendingRequests(TAG_FAVORITES_LOAD);
            _app.getInstance().cancelPendingRequests(TAG_FAVORITES_CLEAR);
            _app.getInstance().cancelPendingRequests(TAG_FAVORITES_DELETE);
        }
    }

    /**
     * Loading state: only the loader is visible. Clearing the animations lets the fade run again
     * when a later state shows these views.
     */
    private void show_loading() {
        listview_favorites.setVisibility(View.INVISIBLE);
        listview_favorites.clearAnimation();
        nothing_cap_txt.setVisibility(View.INVISIBLE);
        nothing_cap_txt.clearAnimation();
        nothing_cap_img.setVisibility(View.INVISIBLE);
        favorites_menu.setVisibility(View.INVISIBLE);
        favorites_menu.clearAnimation();
        nothing_cap_img.clearAnimation();
        loader.setVisibility(View.VISIBLE);
    }

    /**
     * Empty state: the placeholder text and image fade in, and the list and menu are hidden.
     */
    private void show_nothing() {
        listview_favorites.setVisibility(View.INVISIBLE);
        listview_favorites.clearAnimation();
        loader.setVisibility(View.INVISIBLE);
        favorites_menu.setVisibility(View.INVISIBLE);
        favorites_menu.clearAnimation();
        nothing_cap_txt.setVisibility(View.VISIBLE);
        // The fade starts only when no animation is attached, so repeated calls do not restart it.
        if (nothing_cap_txt.getAnimation() == null) nothing_cap_txt.startAnimation(fade);
        nothing_cap_img.setVisibility(View.VISIBLE);
        if (nothing_cap_img.getAnimation() == null) nothing_cap_img.startAnimation(fade);
    }

    /**
     * A null or empty id list leads to the empty state; otherwise the list and menu fade in and
     * the adapter redraws from the current lists.
     */
    private void show_favorites() {
        if (favorites_id == null) show_nothing();
        else if (favorites_id.isEmpty()) show_nothing();
        else {
            loader.setVisibility(View.INVISIBLE);
            nothing_cap_txt.setVisibility(View.INVISIBLE);
            nothing_cap_txt.clearAnimation();
            nothing_cap_img.setVisibility(View.INVISIBLE);
            nothing_cap_img.clearAnimation();
            listview_favorites.setVisibility(View.VISIBLE);
            if (listview_favorites.getAnimation() == null) listview_favorites.startAnimation(fade);
            favorites_menu.setVisibility(View.VISIBLE);
            if (favorites_menu.getAnimation() == null) favorites_menu.startAnimation(fade);
            favorites_adapter.notifyDataSetChanged();
        }
    }

    /**
     * Loads the full list from the server. Any reply goes to parse_favorites, and a network error
     * or parse exception shows the empty state.
     */
    private void REQ_LOAD_FAVORITES() {
        String FAVORITES_URL = getString(R.string.var_app_site) + getString(R.string.app_php_favorites_load);
        StringRequest favorites_req = new StringRequest(Request.Method.POST, FAVORITES_URL,
                response -> {
                    // A reply that arrives while the activity is finishing is dropped, so no views
                    // are touched.
                    if (!isFinishing()) {
                        try {
                            parse_favorites(response.trim());
                        } catch (Exception ignored) {
                            show_nothing();
                        }
                    }
                },
                error -> show_nothing()) {
            @Override
            protected Map<String, String> getParams() {
                // getParams builds the body each time it runs, so the time and hash fields in
                // put_base_req_params are read at that moment.
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", "load_my_favorites");
                put_base_req_params(params);
                return params;
            }
        };
        // 10-second timeout, zero retries, backoff multiplier 1: one attempt, then the error path.
        favorites_req.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1));
        _app.getInstance().addToRequestQueue(favorites_req, TAG_FAVORITES_LOAD);
    }

    /**
     * Expects a JSON array of objects. Each object adds one value to every list at once, which
     * keeps the lists parallel; missing keys become empty strings, and array items that are not
     * objects are skipped.
     */
    public void parse_favorites(String response) {
        try {
            // The lists are cleared first, so a reload replaces entries rather than appending to
            // them.
            clear_favorites_arrays();
            // An empty or blank reply means the user has no favorites, so nothing is cached.
            if ((response == null) || response.trim().isEmpty()) show_nothing();
            else {
                JSONArray jsonArray = new JSONArray(response);
                // For example "[]" leads here, while "[1,2]" passes this check but adds nothing
                // and reaches the empty check below.
                if (jsonArray.length() == 0) show_nothing();
                else {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        if (jsonObject != null) {
                            favorites_id.add(jsonObject.optString("girlfriend_id", "").trim());
                            favorites_name.add(jsonObject.optString("girlfriend_name", "").trim());
                            favorites_age.add(jsonObject.optString("girlfriend_age", "").trim());
                            favorites_type.add(jsonObject.optString("girlfriend_type", "").trim());
                            favorites_photo.add(jsonObject.optString("girlfriend_photo", "").trim());
                        }
                    }
                    // Only a non-empty result sets favorites_load and writes the cache, so an
                    // empty load never enables the cache path.
                    if (favorites_id.isEmpty()) show_nothing();
                    else {
                        editor.putBoolean("favorites_load", true).apply();
                        saveArrayList(favorites_id, "girlfriend_favorites_id");
                        saveArrayList(favorites_name, "girlfriend_favorites_name");
                        saveArrayList(favorites_age, "girlfriend_favorites_age");
                        saveArrayList(favorites_photo, "girlfriend_favorites_photo");
                        saveArrayList(favorites_type, "girlfriend_favorites_type");
                        show_favorites();
                    }
                }
            }
        } catch (JSONException ignored) {
            show_nothing();
        }
    }

    private void clear_favorites_arrays() {
        favorites_id.clear();
        favorites_name.clear();
        favorites_age.clear();
        favorites_type.clear();
        favorites_photo.clear();
    }

    /**
     * The gradient button serves as an overlay above the list while a delete or clear runs, with
     * the loader shown above it.
     */
    private void blur_screen(boolean blur) {
        if (blur) {
            gradient.setVisibility(View.VISIBLE);
            loader.setVisibility(View.VISIBLE);
        } else {
            gradient.setVisibility(View.INVISIBLE);
            loader.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Opens the profile screen with the numeric id and the photo URL as preview. An id of 0 opens
     * nothing, and the clicked guard lets only the first tap through until onResume resets it.
     */
    private void show_girlfriend_profile(int girlfriend_id, String girlfriend_preview) {
        // Offline is reported with a toast and nothing opens.
        if (no_internet_connection(FavoritesActivity.this)) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_internet_conn), Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(getApplicationContext(), GirlfriendActivity.class);
            if (girlfriend_id != 0) {
                intent.putExtra("id", girlfriend_id);
                intent.putExtra("preview", girlfriend_preview);
                if (!isFinishing()) {
                    if (!clicked) {
                        clicked = true;
                        startActivity(intent);
                    }
                }
            }
        }
    }

    /**
     * Bottom sheet used for both clear-all (clear_favorites true, position ignored) and single
     * delete (position of the row).
     */
    @SuppressWarnings("deprecation")
    private void show_confirm_dialog(final boolean clear_favorites, final int girlfriend_pos, String caption) {
        if (isFinishing()) return;
        AlertDialog.Builder dialog = new AlertDialog.Builder(FavoritesActivity.this, R.style.theme_dialog);
        TextView description;
        Button confirm;
        View view = LayoutInflater.from(FavoritesActivity.this).inflate(R.layout._dialog_confirm, null);
        description = view.findViewById(R.id.txt_dialog_confirm);
        confirm = view.findViewById(R.id.button_dialog_confirm);
        description.setText(caption);
        dialog.setView(view);
        dialog.setCancelable(true);
        // A cancelled confirm sends nothing, so the clear-all guard is released.
        dialog.setOnCancelListener(dialogInterface -> clicked = false);
        final AlertDialog alertDialog = dialog.create();
        Window window = alertDialog.getWindow();
        if (window != null) {
            // The window is kept unfocusable while it is shown and its navigation bar is hidden,
            // and only then given focus back, so showing the dialog does not bring the navigation
            // bar back first.
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            window.setGravity(Gravity.BOTTOM);
        }
        alertDialog.show();
        if (window != null) {
            WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(window, window.getDecorView());
            insetsController.hide(WindowInsetsCompat.Type.navigationBars());
            insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
        confirm.setOnClickListener(view1 -> {
            // The overlay goes up before the request is queued, so the list cannot be tapped while
            // the request runs.
            alertDialog.dismiss();
            blur_screen(true);
            if (clear_favorites) REQ_FAVORITES_CLEAR();
            else REQ_FAVORITES_DELETE(girlfriend_pos);
        });
    }

    /**
     * Menu sheet with a single action, clear all, which leads to the confirm dialog.
     */
    private void show_favorites_menu_dialog() {
        if (isFinishing()) return;
        AlertDialog.Builder dialog = new AlertDialog.Builder(FavoritesActivity.this, R.style.theme_dialog);
        Button clear_all;
        View view = LayoutInflater.from(FavoritesActivity.this).inflate(R.layout._dialog_favotites_menu, null);
        clear_all = view.findViewById(R.id.button_favorites_clear_all);
        dialog.setView(view);
        dialog.setCancelable(true);
        final AlertDialog alertDialog = dialog.create();
        Window window = alertDialog.getWindow();
        if (window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            window.setGravity(Gravity.BOTTOM);
        }
        alertDialog.show();
        if (window != null) {
            WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(window, window.getDecorView());
            insetsController.hide(WindowInsetsCompat.Type.navigationBars());
            insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
        clear_all.setOnClickListener(view1 -> {
            // Blocks a double tap from opening two confirm dialogs. The flag is reset when the
            // clear request completes or its confirm is cancelled, and also in onResume.
            if (!clicked) {
                clicked = true;
                alertDialog.dismiss();
                show_confirm_dialog(true, 0, getString(R.string.favorites_confirm_clear));
            }
        });
    }

    /**
     * Asks the server to remove every favorite. A reply containing "success" in any letter case,
     * such as "SUCCESS", empties the lists, saves the empty lists to the cache and shows the empty
     * state; any other reply or an error shows a toast and keeps the list.
     */
    private void REQ_FAVORITES_CLEAR() {
        blur_screen(true);
        String FAVORITES_URL = getString(R.string.var_app_site) + getString(R.string.app_php_favorites_menu);
        StringRequest favorites_req = new StringRequest(Request.Method.POST, FAVORITES_URL,
                response -> {
                    // The overlay is removed in every non-finishing reply path, whether or not the
                    // clear succeeded.
                    if (!isFinishing()) {
                        blur_screen(false);
                        if (response.toLowerCase().trim().contains("success")) {
                            favorites_id.clear();
                            favorites_name.clear();
                            favorites_age.clear();
                            favorites_photo.clear();
                            favorites_type.clear();
                            // Storing the empty lists is what later makes onCreate skip the cache
                            // and ask the server, even though favorites_load stays true.
                            saveArrayList(favorites_id, "girlfriend_favorites_id");
                            saveArrayList(favorites_name, "girlfriend_favorites_name");
                            saveArrayList(favorites_age, "girlfriend_favorites_age");
                            saveArrayList(favorites_photo, "girlfriend_favorites_photo");
                            saveArrayList(favorites_type, "girlfriend_favorites_type");
                            show_nothing();
                            clicked = false;
                        } else {
                            clicked = false;
                            Toast.makeText(FavoritesActivity.this, getString(R.string.favorites_clear_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                error -> {
                    clicked = false;
                    blur_screen(false);
                    Toast.makeText(FavoritesActivity.this, getString(R.string.favorites_clear_error), Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", "clear_my_favorites");
                put_base_req_params(params);
                return params;
            }
        };
        favorites_req.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1));
        _app.getInstance().addToRequestQueue(favorites_req, TAG_FAVORITES_CLEAR);
    }

    /**
     * Removes one entry. The id is read from the list when the request is built, so the server
     * gets the id that was at that position at that moment.
     */
    private void REQ_FAVORITES_DELETE(final int girlfriend_pos) {
        // A position outside the lists returns with no overlay and no request.
        if (girlfriend_pos < 0 || favorites_id.size() <= girlfriend_pos) return;
        final String girlfriend_id = favorites_id.get(girlfriend_pos);
        blur_screen(true);
        String FAVORITES_URL = getString(R.string.var_app_site) + getString(R.string.app_php_favorites_menu);
        StringRequest favorites_req = new StringRequest(Request.Method.POST, FAVORITES_URL,
                response -> {
                    if (!isFinishing()) {
                        blur_screen(false);
                        if (response.toLowerCase().trim().contains("success")) {
                            // The lists may have shrunk while the request ran, so the position is
                            // checked again before any removal. All five lists lose the same
                            // index, which keeps them parallel.
                            if (girlfriend_pos < favorites_id.size()) {
                                favorites_id.remove(girlfriend_pos);
                                favorites_name.remove(girlfriend_pos);
                                favorites_age.remove(girlfriend_pos);
                                favorites_photo.remove(girlfriend_pos);
                                favorites_type.remove(girlfriend_pos);
                                // Removing the last entry switches to the empty state instead of
                                // redrawing an empty list.
                                if (favorites_id.isEmpty()) show_nothing();
                                else favorites_adapter.notifyDataSetChanged();
                                // The cache is rewritten so that a later start from cache matches
                                // what is shown now.
                                saveArrayList(favorites_id, "girlfriend_favorites_id");
                                saveArrayList(favorites_name, "girlfriend_favorites_name");
                                saveArrayList(favorites_age, "girlfriend_favorites_age");
                                saveArrayList(favorites_photo, "girlfriend_favorites_photo");
                                saveArrayList(favorites_type, "girlfriend_favorites_type");
                            }
                        } else {
                            Toast.makeText(FavoritesActivity.this, getString(R.string.favorites_remove_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                error -> {
                    blur_screen(false);
                    Toast.makeText(FavoritesActivity.this, getString(R.string.favorites_remove_error), Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", "delete_from_favorites");
                params.put("girlfriend_id", girlfriend_id);
                put_base_req_params(params);
                return params;
            }
        };
        favorites_req.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1));
        _app.getInstance().addToRequestQueue(favorites_req, TAG_FAVORITES_DELETE);
    }

    /**
     * Stores a list as a JSON array string under the key, for example ["3","7"]; getArrayList
     * reads it back.
     */
    private void saveArrayList(ArrayList<String> list, String key) {
        Gson gson = new Gson();
        String json = gson.toJson(list);
        editor.putString(key, json).apply();
    }

    /**
     * Never returns null: a missing key or a JSON null gives a new empty list.
     */
    private ArrayList<String> getArrayList(String key) {
        Gson gson = new Gson();
        String json = settings.getString(key, null);
        if (json == null) return new ArrayList<>();
        Type type = new TypeToken<ArrayList<String>>() {
        }.getType();
        ArrayList<String> result = gson.fromJson(json, type);
        return result != null ? result : new ArrayList<>();
    }

    /**
     * Reads the activity's lists each time it is asked, so reassigning or clearing them is seen on
     * the next notifyDataSetChanged.
     */
    private class favorites_adapter extends BaseAdapter {
        /**
         * One timestamp for every row and both tap kinds: a tap within 500 ms of the last accepted
         * tap is ignored. With an accepted tap at 1000 ms, a tap at 1300 ms is dropped and one at
         * 1600 ms is accepted.
         */
        private long lastClickTime = 0;

        class ViewHolder {
            TextView pos, name, type, delete;
            CircleImageView photo;
        }

        @Override
        public int getCount() {
            // A null id list counts as empty, so the list shows no rows.
            return (favorites_id != null) ? favorites_id.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            if (favorites_id != null && position < favorites_id.size()) return favorites_id.get(position);
            else return null;
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so they change when an entry above is removed.
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            ViewHolder viewHolder;
            // A new row inflates its layout and stores its views in a ViewHolder tag; a recycled
            // row reuses that holder.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.activity_favorites_view, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.pos = view.findViewById(R.id.txt_favorites_pos);
                viewHolder.photo = view.findViewById(R.id.img_favorites_photo);
                viewHolder.name = view.findViewById(R.id.txt_favorites_name);
                viewHolder.type = view.findViewById(R.id.txt_favorites_type);
                viewHolder.delete = view.findViewById(R.id.txt_favorites_delete);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            if (favorites_id == null || position >= favorites_id.size()) return view; // Safety check
            // Shown numbering is 1-based: position 0 reads "1".
            viewHolder.pos.setText(String.valueOf(position + 1));
            // Each side list is checked on its own, so a shorter list shows "---" for the name and
            // blank text for the age and type. An age of "25" gives "<name> (25)", and an empty
            // age adds nothing.
            final String name = (position < favorites_name.size()) ? favorites_name.get(position) : "---";
            final String age = (position < favorites_age.size()) ? favorites_age.get(position) : "";
            viewHolder.name.setText(name + (age.isEmpty() ? "" : " (" + age + ")"));
            viewHolder.type.setText((position < favorites_type.size()) ? favorites_type.get(position) : "");
            // The photo URL goes to Glide with a placeholder during the load, and results are
            // cached on disk.
            if (position < favorites_photo.size() && favorites_photo.get(position) != null) {
                Glide.with(view.getContext()).load(favorites_photo.get(position)).centerCrop().placeholder(R.drawable.progress_animation).diskCacheStrategy(DiskCacheStrategy.ALL).into(viewHolder.photo);
            }
            // Photo, name and type share one listener that opens the profile. An id that is not a
            // number is silently ignored.
            View.OnClickListener id_click_listener = v -> {
                if (SystemClock.elapsedRealtime() - lastClickTime < 500) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                if ((position < favorites_id.size()) && (position < favorites_photo.size())) {
                    try {
                        int id = Integer.parseInt(favorites_id.get(position));
                        show_girlfriend_profile(id, favorites_photo.get(position));
                    } catch (NumberFormatException ignored) {
                    }
                }
            };
            viewHolder.photo.setOnClickListener(id_click_listener);
            viewHolder.name.setOnClickListener(id_click_listener);
            viewHolder.type.setOnClickListener(id_click_listener);
            // The delete label does not remove anything itself; it opens a confirm dialog naming
            // the entry, and the removal happens in REQ_FAVORITES_DELETE.
            viewHolder.delete.setOnClickListener(v -> {
                if (SystemClock.elapsedRealtime() - lastClickTime < 500) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                if ((position < favorites_id.size()) && (position < favorites_name.size())) {
                    String confirm_text = getString(R.string.favorites_confirm_1) + " " + favorites_name.get(position) + " " + getString(R.string.favorites_confirm_2);
                    show_confirm_dialog(false, position, confirm_text);
                }
            });
            return view;
        }
    }

    /**
     * Fields sent with every request: the stored user values, with "" when one is missing, plus
     * the first device locale, the current time, app settings and a fresh random hash.
     */
    private void put_base_req_params(Map<String, String> params) {
        params.put("user_id", settings.getString("user_id", ""));
        params.put("user_appid", settings.getString("user_appid", ""));
        params.put("user_phonemodel", settings.getString("user_phonemodel", ""));
        params.put("user_osmodel", settings.getString("user_osmodel", ""));
        params.put("user_gmt", settings.getString("user_gmt", ""));
        params.put("user_locale", this.getResources().getConfiguration().getLocales().get(0).toString().trim());
        // Milliseconds divided by 1000 gives whole seconds, so 123456789 ms is sent as "123456".
        params.put("user_unix_time", String.valueOf((System.currentTimeMillis() / 1000)));
        params.put("user_token", settings.getString("user_token", ""));
        params.put("user_lang", getString(R.string.user_lang));
        params.put("user_store", getString(R.string.var_user_store));
        params.put("user_version", getString(R.string.var_user_version));
        params.put("user_hash", generate_random_hash());
    }

    /**
     * Builds 30 characters, each drawn at random from ALLOWED_CHARS, so the result is always 30
     * characters of lowercase letters and digits.
     */
    private static String generate_random_hash() {
        Random random = new Random();
        StringBuilder result = new StringBuilder(30);
        for (int i = 0; i < 30; i++) {
            int randomIndex = random.nextInt(ALLOWED_CHARS.length());
            result.append(ALLOWED_CHARS.charAt(randomIndex));
        }
        return result.toString().trim().toLowerCase().trim();
    }

    /**
     * Reports offline when the connectivity service, the active network or its capabilities are
     * missing, or when the network uses none of the Wi-Fi, cellular or Ethernet transports.
     */
    public static boolean no_internet_connection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return true;
        Network activeNetwork = connectivityManager.getActiveNetwork();
        if (activeNetwork == null) return true;
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
        if (capabilities == null) return true;
        return !(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }

    private void hide_system_navigations() {
        // Only on API 30 and above; on older versions this method changes nothing. Swiping brings
        // the navigation bar back for a short time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
    }
}
