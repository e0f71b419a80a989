/*
 * Shows a grid of chat media photos for the girlfriend_id taken from the launching intent, and
 * lets the user open one in a preview screen or delete it on the server. onCreate checks the saved
 * user id, the network and that id, then shows the spinner and posts a load request.
 * parse_chat_media fills two parallel lists of ids and photo links, and the grid adapter reads
 * them by position. Tapping a photo opens a menu dialog, then a confirm dialog, then a delete
 * request; on success that position is removed from both lists. Every request carries the same
 * base parameters from the app settings, and onStop cancels pending requests by tag.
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.github.ybq.android.spinkit.SpinKitView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMediaActivity extends AppCompatActivity {

    /**
     * Loads and deletes use separate queue tags, so onStop can cancel each kind by its tag.
     */
    private static final String TAG_CHAT_MEDIA = "tag_chat_media";
    private static final String TAG_DELETE_MEDIA = "tag_delete_media";

    /**
     * Saved app settings. The user id and the base request parameters are read from here.
     */
    private SharedPreferences settings = null;

    /**
     * Fade played on the empty-state text and image by show_nothing.
     */
    private Animation fade = null;
    /**
     * Empty-state image and back button. The back button is disabled by blur_screen while a delete
     * runs.
     */
    private ImageView nothing_cap_img = null, back = null;
    private TextView nothing_cap_txt = null;
    /**
     * One spinner serves both the first load and deletes. onRestart reads its visibility to tell
     * whether a load was cut off.
     */
    private SpinKitView loader = null;
    /**
     * Overlay shown over the grid while a delete runs. onStop reads its visibility to tell whether
     * a delete overlay is up.
     */
    private Button gradient = null;

    private GridView gridview_chat_media = null;
    /**
     * Parallel lists: index i of each holds the id and the photo link of the same item. Every add
     * or remove must touch both lists at the same index.
     */
    private ArrayList<String> girlfriend_array_id = null;
    private ArrayList<String> girlfriend_array_photo = null;
    private ChatMediaAdapter chatMediaAdapter = null;

    /**
     * Set when the preview screen is started and reset in onResume. Repeated taps on Watch
     * therefore open only one preview until the user comes back.
     */
    private boolean clicked = false;

    /**
     * 36-character alphabet used by generate_random_hash.
     */
    private static final String ALLOWED_CHARS = "0123456789abcdefghijklmnopqrstuvwxyz";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Content draws under the system bars. The insets listener below adds padding back for
        // them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_chat_media);

        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                .setAppearanceLightStatusBars(false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.color_black));

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        hide_system_navigations();

        // Pads the root view at top and bottom by the system bar sizes. Returning CONSUMED keeps
        // child views from applying the same insets again.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.chat_media_root), (v, windowInsetsCompat) -> {
            Insets insets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, insets.top, 0, insets.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        settings = getSharedPreferences(
                getString(R.string.app_settings), Context.MODE_PRIVATE
        );

        fade = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade);

        gradient = findViewById(R.id.button_chat_media_gradient);
        // Starts hidden, so onStop's visibility check only finds it up while a delete runs.
        gradient.setVisibility(View.INVISIBLE);

        TextView caption = findViewById(R.id.txt_chat_media_caption);
        nothing_cap_txt = findViewById(R.id.txt_chat_media_nothing);
        nothing_cap_img = findViewById(R.id.img_chat_media_nothing);

        back = findViewById(R.id.img_chat_media_back);
        back.setOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());

        loader = findViewById(R.id.progress_chat_media);

        gridview_chat_media = findViewById(R.id.gridview_chat_media);

        girlfriend_array_id = new ArrayList<>();
        girlfriend_array_photo = new ArrayList<>();

        chatMediaAdapter = new ChatMediaAdapter();
        gridview_chat_media.setAdapter(chatMediaAdapter);

        // Uses the full device display height in pixels. Below the screen_min_height resource, the
        // captions shrink to 20 and 22 sp.
        int phone_height = Resources.getSystem().getDisplayMetrics().heightPixels;
        if (phone_height < getResources().getInteger(R.integer.screen_min_height)) {
            caption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            nothing_cap_txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        }

        String user_id = settings.getString("user_id", "").trim();
        Bundle extras = getIntent().getExtras();
        // getInt gives 0 when the key is absent, so 0 marks a missing id.
        int girlfriend_id = 0;
        if (extras != null) {
            girlfriend_id = extras.getInt("girlfriend_id");
        }
        // With no saved user id, no usable network or no id, the screen closes before anything is
        // loaded or requested.
        if (user_id.isEmpty() || no_internet_connection(ChatMediaActivity.this) ||
                girlfriend_id == 0) {
            finish();
            return;
        }

        // Spinner goes up before the request, so a cut-off load leaves it visible for onRestart.
        show_loading();

        REQ_GET_CHAT_MEDIA(girlfriend_id);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back from the preview screen re-enables Watch. The bars are hidden again because
        // they may have come back while away.
        clicked = false;
        hide_system_navigations();
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        // A load cut off by onStop is sent again.
        if (loader.getVisibility() == View.VISIBLE) REQ_GET_CHAT_MEDIA(getIntent().getIntExtra("girlfriend_id", 0));
    }
    /**
     * Pending load and delete requests are cancelled when the screen stops, so no callback touches
     * these views after that. A cut-off delete takes its overlay with it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The application singleton is checked before use, since this runs on every stop.
        if (_app.getInstance() != null) {
            _app.getInstance().cancelPendingRequests(TAG_CHAT_MEDIA);
            _app.getInstance().cancelPendingRequests(TAG_DELETE_MEDIA);
        }
        // A delete overlay also hides the shared spinner here, so onRestart sees the spinner
        // hidden and sends no load. A cut-off load has no overlay, keeps its spinner up, and is
        // sent again.
        if (gradient.getVisibility() == View.VISIBLE) blur_screen(false);
    }

    /**
     * Hides the grid and empty state and clears their fade animations, so a later show_nothing
     * starts the fade afresh.
     */
    private void show_loading() {
        gridview_chat_media.setVisibility(View.INVISIBLE);
        nothing_cap_txt.setVisibility(View.INVISIBLE);
        nothing_cap_txt.clearAnimation();
        nothing_cap_img.setVisibility(View.INVISIBLE);
        nothing_cap_img.clearAnimation();
        loader.setVisibility(View.VISIBLE);
    }
    /**
     * Empty state, used when the load fails, when the answer is empty or unreadable, and when the
     * last item is deleted. The fade starts only when no animation is attached, so a second call
     * does not restart it.
     */
    private void show_nothing() {
        gridview_chat_media.setVisibility(View.INVISIBLE);
        loader.setVisibility(View.INVISIBLE);

        nothing_cap_txt.setVisibility(View.VISIBLE);
        if (nothing_cap_txt.getAnimation() == null) {
            nothing_cap_txt.startAnimation(fade);
        }
        nothing_cap_img.setVisibility(View.VISIBLE);
        if (nothing_cap_img.getAnimation() == null) {
            nothing_cap_img.startAnimation(fade);
        }
    }

    /**
     * Posts the load for one id. The answer goes to parse_chat_media, and a JSON parse error or a
     * network error ends in the empty state. Both callbacks do nothing once the activity is
     * finishing.
     */
    private void REQ_GET_CHAT_MEDIA(int girlfriend_id) {

        String target_url = getString(R.string.var_app_site) +
                getString(R.string.app_php_chat_load_media);
        StringRequest request = new StringRequest(Request.Method.POST, target_url, response -> {
            if (ChatMediaActivity.this.isFinishing()) { return; }
            try {
                parse_chat_media(response.trim());
            } catch (JSONException e) {
                show_nothing();
            }
        }, error -> {
            if (ChatMediaActivity.this.isFinishing()) { return; }
            show_nothing();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("action", "chat_load_media");
                params.put("girlfriend_id", String.valueOf(girlfriend_id));

                put_base_req_params(params);

                return params;
            }
        };
        // 25 second timeout with 0 retries, so the load is tried once.
        request.setRetryPolicy(
                new DefaultRetryPolicy(25000, 0 , 1f)
        );
        _app.getInstance().addToRequestQueue(request, TAG_CHAT_MEDIA);
    }
    /**
     * Expects a JSON array of objects, each with an id and a photo. Both lists are cleared first,
     * so a reload replaces the items rather than appending. A missing key throws JSONException,
     * which the caller turns into the empty state.
     */
    public void parse_chat_media(String data) throws JSONException {

        girlfriend_array_id.clear();
        girlfriend_array_photo.clear();

        JSONArray json = new JSONArray(data);
        // An empty array, such as [], goes straight to the empty state and keeps the spinner from
        // staying up.
        if (json.length() <= 0) {
            show_nothing();
            return;
        }
        for (int i = 0; i < json.length(); i++) {
            JSONObject c = (JSONObject) json.get(i);
            girlfriend_array_id.add(c.get("id").toString().trim());
            girlfriend_array_photo.add(c.get("photo").toString().trim());
        }

        // Shows the grid 300 ms later. It runs the grid's layout animation and removes the spinner
        // from the layout.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (ChatMediaActivity.this.isFinishing()) { return; }

            chatMediaAdapter.notifyDataSetChanged();
            gridview_chat_media.scheduleLayoutAnimation();
            gridview_chat_media.setVisibility(View.VISIBLE);
            loader.setVisibility(View.GONE);
        }, 300);
    }

    /**
     * Bottom menu for one tapped photo. Watch opens the preview; Delete moves on to the confirm
     * dialog with the same position, id and link.
     */
    private void show_chat_media_menu_dialog (int position, String id, String photo) {

        if (isFinishing()){ return; }

        final AlertDialog.Builder builder =
                new AlertDialog.Builder(this, R.style.theme_dialog);
        LayoutInflater inflater =
                LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout._dialog_chat_media_menu, null);

        Button watch = dialogView.findViewById(R.id.button_chat_media_dialog_menu_watch);
        Button delete = dialogView.findViewById(R.id.button_chat_media_dialog_menu_delete);
        builder.setView(dialogView);
        builder.setCancelable(true);

        final AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // The window stays not focusable while it is shown and the immersive flags are set,
            // then becomes focusable again. This keeps showing it from pulling back the hidden
            // navigation bar.
            dialog.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            );
            if (!isFinishing()){ dialog.show(); }
            dialog.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            );
            dialog.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            );

            watch.setOnClickListener(v -> {
                dialog.dismiss();

                Intent intent = new Intent(getApplicationContext(),
                        PhotoPreviewActivity.class);
                // The preview gets only the photo link. The other fields are empty and profile is
                // false.
                intent.putExtra("id", "");
                intent.putExtra("name", "");
                intent.putExtra("age", "");
                intent.putExtra("type", "");
                intent.putExtra("photo", photo);
                intent.putExtra("profile", false);

                // Only the first tap before the next onResume starts the preview.
                if (!this.isFinishing() && !clicked) {
                    clicked = true;
                    this.startActivity(intent);
                }
            });
            delete.setOnClickListener(v -> {
                dialog.dismiss();
                show_confirm_dialog(position, id, photo, getString(R.string.chat_media_delete));
            });
        }
    }
    /**
     * Bottom confirm dialog showing the given prompt. Confirming checks the network again at tap
     * time; with no network it shows a toast and sends nothing.
     */
    private void show_confirm_dialog (int position, String id, String photo, String prompt) {

        if (isFinishing()){ return; }

        final AlertDialog.Builder builder =
                new AlertDialog.Builder(this, R.style.theme_dialog);
        LayoutInflater inflater =
                LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout._dialog_confirm, null);

        TextView caption = dialogView.findViewById(R.id.txt_dialog_confirm);
        Button confirm = dialogView.findViewById(R.id.button_dialog_confirm);

        caption.setText(prompt);
        builder.setView(dialogView);
        builder.setCancelable(true);

        final AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            );
            if (!isFinishing()){ dialog.show(); }
            dialog.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            );
            dialog.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            );

            confirm.setOnClickListener(v -> {
                dialog.dismiss();

                if (no_internet_connection(this)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.error_internet_conn),
                            Toast.LENGTH_SHORT).show();
                } else {
                    blur_screen(true);
                    REQ_DELETE_CHAT_MEDIA(position, id, photo);
                }
            });
        }
    }
    /**
     * Asks the server to delete one item by id and link, and keeps the overlay up until an answer
     * or error arrives. On success the item is dropped at the position it had when tapped.
     */
    private void REQ_DELETE_CHAT_MEDIA(int position, String id, String photo) {

        blur_screen(true);

        String target_url = getString(R.string.var_app_site) +
                getString(R.string.app_php_chat_menu);
        StringRequest request = new StringRequest(Request.Method.POST, target_url, response -> {
            // The overlay comes off before the finishing check, so it is removed even while the
            // activity closes.
            blur_screen(false);

            if (isFinishing()) {
                return;
            }

            // Any answer whose trimmed, lowercased text contains success counts. For example "OK:
            // Success" passes; anything else shows the error toast and keeps the item.
            if (!response.toLowerCase().trim().contains("success")) {
                Toast.makeText(this, R.string.chat_media_delete_error, Toast.LENGTH_SHORT)
                        .show();
                return;
            }

            // A position outside the list skips the removal. For example, position 3 when two
            // items remain removes nothing.
            if (position < 0 || position >= girlfriend_array_id.size()) {
                return;
            }

            girlfriend_array_id.remove(position);
            girlfriend_array_photo.remove(position);

            // Deleting the last item switches to the empty state instead of showing an empty grid.
            if (girlfriend_array_id.isEmpty()) {
                show_nothing();
            } else {
                chatMediaAdapter.notifyDataSetChanged();
            }
        }, error -> {
            blur_screen(false);

            if (isFinishing()){ return; }

            Toast.makeText(this, R.string.chat_media_delete_error, Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("action", "delete_chat_media");
                params.put("id", id);
                params.put("photo", photo);

                put_base_req_params(params);

                return params;
            }
        };
        // 10 second timeout with 0 retries, so the delete is sent once.
        request.setRetryPolicy(
                new DefaultRetryPolicy(10000, 0 , 1f)
        );
        _app.getInstance().addToRequestQueue(request, TAG_DELETE_MEDIA);
    }
    /**
     * Turns the delete overlay on or off. The shared spinner follows it, and the back image is
     * disabled while the overlay is up.
     */
    private void blur_screen(boolean blur) {
        if (blur) {
            gradient.setVisibility(View.VISIBLE);
            loader.setVisibility(View.VISIBLE);
            back.setEnabled(false);
        } else {
            gradient.setVisibility(View.INVISIBLE);
            loader.setVisibility(View.INVISIBLE);
            back.setEnabled(true);
        }
    }

    /**
     * Grid adapter that reads the activity's parallel lists directly. The item count comes from
     * the id list.
     */
    private class ChatMediaAdapter extends BaseAdapter {

        private class ViewHolder {
            ImageView photo;
        }

        @Override
        public int getCount() {
            return girlfriend_array_id != null ? girlfriend_array_id.size() : 0;
        }
        @Override
        public Object getItem(int position) {
            // Returns the id string at that position, or null when the position is past the end.
            return girlfriend_array_id != null && position < girlfriend_array_id.size() ?
                    girlfriend_array_id.get(position) : null;
        }
        @Override
        public long getItemId(int position) {
            // Positions double as ids, so ids shift after a delete.
            return position;
        }
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            // A new cell is inflated and its image view is stored in a holder tag. A recycled cell
            // reuses that holder.
            if ( view == null ) {
                LayoutInflater inflater = getLayoutInflater();
                view = inflater.inflate(R.layout.activity_chat_media_view, parent, false);
                holder = new ViewHolder();
                holder.photo = view.findViewById(R.id.img_chat_media_photo);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // Recycled views keep their old listener and image, so both are cleared first. A row
            // without a usable image link must not show or open whatever row last used this view.
            holder.photo.setOnClickListener(null);
            Glide.with(holder.photo.getContext()).clear(holder.photo);

            // Both lists must hold this position before anything is drawn. Otherwise the cell
            // stays blank and has no click.
            if (girlfriend_array_id != null && girlfriend_array_photo != null &&
                    position >= 0 && position < girlfriend_array_photo.size() &&
                    position < girlfriend_array_id.size()) {

                String photo = girlfriend_array_photo.get(position);

                if (photo != null && !photo.trim().isEmpty()) {
                    // Only links that pass is_image_link are loaded. Other links leave the cell
                    // blank and not clickable.
                    if (is_image_link(photo.trim())) {
                        // Glide loads the link center-cropped. It shows a progress drawable until
                        // the image is ready, caches on disk, and skips the crossfade.
                        Glide.with(holder.photo.getContext())
                                .load(photo.trim())
                                .centerCrop()
                                .placeholder(R.drawable.progress_animation)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .dontAnimate()
                                .into(holder.photo);

                        holder.photo.setOnClickListener(v -> {
                            if (!isFinishing()) {
                                // The lists are read again at tap time, because a delete may have
                                // shortened them since this cell was bound.
                                if (girlfriend_array_id == null || position >= girlfriend_array_id.size()) { return; }

                                String media_id = girlfriend_array_id.get(position);
                                String media_photo = girlfriend_array_photo.get(position);
                                if (media_id == null || media_photo == null) { return; }

                                show_chat_media_menu_dialog(position, media_id, media_photo);
                            }
                        });
                    }
                }
            }

            return view;
        }
    }

    // A link counts as an image when it has an http scheme and a known image extension
    public static boolean is_image_link(String link) {
        boolean str_http = link.trim().toLowerCase().contains("http") &&
                link.trim().toLowerCase().contains("://");
        boolean extension = link.trim().toLowerCase().contains(".jpg") ||
                link.trim().toLowerCase().contains(".jpeg") ||
                link.trim().toLowerCase().contains(".png") ||
                link.trim().toLowerCase().contains(".gif");

        return str_http && extension;
    }
    /**
     * Adds the fields sent with every request, and missing settings go as empty strings. It is
     * called from getParams, so the time and hash are taken when the request body is built.
     */
    private void put_base_req_params(Map<String, String> params) {
        params.put("user_id",
                settings.getString("user_id", "")
        );
        params.put("user_appid",
                settings.getString("user_appid", "")
        );
        params.put("user_phonemodel",
                settings.getString("user_phonemodel", "")
        );
        params.put("user_osmodel",
                settings.getString("user_osmodel", "")
        );
        params.put("user_gmt",
                settings.getString("user_gmt", "")
        );
        // First locale of the current configuration, as a string such as en_US.
        params.put("user_locale",
                getResources().getConfiguration().getLocales().get(0).toString().trim()
        );
        // Whole seconds since the Unix epoch. For example, 12,345 ms gives "12".
        params.put("user_unix_time",
                String.valueOf(System.currentTimeMillis()/1000)
        );
        params.put("user_token",
                settings.getString("user_token", "")
        );
        params.put("user_lang",
                getString(R.string.user_lang)
        );
        params.put("user_store",
                getString(R.string.var_user_store)
        );
        params.put("user_version",
                getString(R.string.var_user_version)
        );
        // A fresh random value is sent with each request.
        params.put("user_hash",
                generate_random_hash()
        );
    }
    /**
     * Builds 30 characters, each picked uniformly from ALLOWED_CHARS with java.util.Random. The
     * characters are already lowercase with no spaces, so the trim and toLowerCase calls return
     * the same 30 characters.
     */
    private static String generate_random_hash() {
        Random random = new Random();

        StringBuilder stringBuilder = new StringBuilder(30);
        for (int i = 0; i < 30; ++i) {
            stringBuilder.append(ALLOWED_CHARS.charAt(random.nextInt(ALLOWED_CHARS.length())));
        }
        return stringBuilder.toString().trim().toLowerCase().trim();
    }
    /**
     * Returns true when there is no connectivity service, no active network, or no capabilities
     * for that network.
     */
    public static boolean no_internet_connection(Context cxt) {
        ConnectivityManager cm =
                (ConnectivityManager) cxt.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return true;
        }

        Network network = cm.getActiveNetwork();
        if (network == null) {
            return true;
        }

        NetworkCapabilities capabilities =
                cm.getNetworkCapabilities(network);
        if (capabilities == null) {
            return true;
        }

        // An active network counts only over Wi-Fi, cellular or Ethernet. A network with only
        // another transport, such as Bluetooth, is reported as no connection.
        return !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
                !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
    }
    /**
     * On API 30 and up, hides the navigation bar and lets a swipe show it briefly. Older versions
     * keep their bars here.
     */
    private void hide_system_navigations() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
    }
}
