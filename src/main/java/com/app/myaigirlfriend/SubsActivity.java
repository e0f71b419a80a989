/*
 * Runs the subscription screen: two buttons carrying price labels from saved settings, a
 * horizontally scrolling strip of profiles loaded from cache or server, and purchases through the
 * RuStore billing client. A tap on either button checks connectivity and the pays_active flag,
 * fetches the product list, starts a purchase, and posts its PaymentResult to the server through
 * REQ_RUSTORE_BUY_RESULT. On creation, confirmed subscriptions the user already owns are posted
 * the same way in mode 2. The server's reply decides whether a dialog appears, the activity
 * closes, or reload flags are written to the shared settings. Requests carry tags so that onStop
 * can cancel them.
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
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.rustore.sdk.billingclient.RuStoreBillingClient;
import ru.rustore.sdk.billingclient.model.purchase.PaymentResult;
import ru.rustore.sdk.core.util.RuStoreUtils;

public class SubsActivity extends AppCompatActivity {

    /**
     * Volley tag for payment-report requests; onStop cancels every queued request under it with
     * cancelAll.
     */
    private static final String TAG_BUY_RESULT = "tag_buy_result";
    /**
     * Tag given to the profile-list request so that onStop can cancel it as well; the text only
     * serves as a key.
     */
    private static final String TAG_LOAD_SUB = "ефп_load_girlfriends";

    /**
     * Shared app settings hold the user id, token, price labels, device fields and the cached
     * profile JSON; editor writes back to the same file.
     */
    private SharedPreferences settings;
    private SharedPreferences.Editor editor;

    /**
     * Starts false on each new instance, so the purchase restore in onCreate runs once per
     * creation.
     */
    private boolean check_sub = false;
    private RuStoreBillingClient billingClient;
    /**
     * Alphabet of 36 lowercase characters that generate_random_hash draws from.
     */
    private static final String ALLOWED_CHARS = "0123456789abcdefghijklmnopqrstuvwxyz";

    private RecyclerView rec_sub_girlfriends;

    /**
     * Parallel lists: index i of names and photos describes one profile. parse_sub_girlfriends
     * fills both in the same loop so their sizes match, and the adapter reads them by position.
     */
    private ArrayList<String> sub_girlfriend_names;
    private ArrayList<String> sub_girlfriend_photos;

    private sub_adapter sub_adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content draws behind the system bars, so the inset listener below has to pad the root by
        // the bar sizes.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_subs);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        controller.setAppearanceLightStatusBars(false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.color_black));
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        hide_system_navigations();

        // Pads the root by the status bar height at the top and the navigation bar height at the
        // bottom. It returns CONSUMED so child views do not apply the same insets again.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.subs_root), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, insets.top, 0, insets.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        billingClient = _app.provideRuStorebillingClient();
        // The launch intent goes to billing only in the RuStore build and only on a fresh start;
        // after recreation savedInstanceState is non-null and the intent is not passed again.
        if (getString(R.string.var_user_store).equalsIgnoreCase("rustore")) {
            if (savedInstanceState == null) {
                if (billingClient != null) {
                    billingClient.onNewIntent(getIntent());
                }
            }
        }

        ImageView img_subs_back = findViewById(R.id.img_subs_back);
        img_subs_back.setOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());

        TextView txt_subs_caption = findViewById(R.id.txt_subs_caption);
        settings = getSharedPreferences(getString(R.string.app_settings), MODE_PRIVATE);
        editor = settings.edit();

        sub_girlfriend_names = new ArrayList<>();
        sub_girlfriend_photos = new ArrayList<>();

        TextView txt_subs_desc = findViewById(R.id.txt_subs_desc);
        Button button_sub_year = findViewById(R.id.button_sub_year);
        Button button_sub_mounth = findViewById(R.id.button_sub_mounth);
        TextView txt_sub_cancel_anytime = findViewById(R.id.txt_sub_cancel_anytime);
        TextView txt_sub_howtopay = findViewById(R.id.txt_sub_howtopay);

        // Missing labels default to the empty string, which leaves that button without text.
        String button_life_ru = settings.getString("button_life_ru", "");
        String button_sub_ru = settings.getString("button_sub_ru", "");
        String button_life_en = settings.getString("button_life_en", "");
        String button_sub_en = settings.getString("button_sub_en", "");

        button_sub_year.setText(button_life_ru);
        // Substring test, so any user_lang containing en swaps in the English labels; otherwise
        // the Russian ones set just above remain.
        if (getString(R.string.user_lang).trim().toLowerCase().contains("en")) {
            button_sub_year.setText(button_life_en);
        }

        button_sub_mounth.setText(button_sub_ru);
        if (getString(R.string.user_lang).trim().toLowerCase().contains("en")) {
            button_sub_mounth.setText(button_sub_en);
        }

        // Uses the whole physical screen height from system metrics. Below screen_min_height every
        // text on the screen gets a smaller fixed size.
        if (Resources.getSystem().getDisplayMetrics().heightPixels < getResources().getInteger(R.integer.screen_min_height)) {
            txt_subs_caption.setTextSize(20);
            txt_sub_cancel_anytime.setTextSize(12);
            txt_sub_howtopay.setTextSize(13);
            button_sub_year.setTextSize(15);
            button_sub_mounth.setTextSize(15);
            txt_subs_desc.setTextSize(16);
        }

        // A purchase cannot be tied to an account without a user id, so the screen closes. The
        // return keeps the rest of onCreate from running on a finishing activity.
        if (settings.getString("user_id", "").trim().equalsIgnoreCase("")) {
            finish();
            return;
        }

        txt_sub_howtopay.setOnClickListener(v -> show_info_dialog(getString(R.string.subs_pay_help), false));

        rec_sub_girlfriends = findViewById(R.id.recyclerview_sub_girlfriends);
        LinearLayoutManager rec_sub_layout_manager = new LinearLayoutManager(this);
        rec_sub_layout_manager.setOrientation(RecyclerView.HORIZONTAL);
        rec_sub_girlfriends.setLayoutManager(rec_sub_layout_manager);
        rec_sub_girlfriends.setHasFixedSize(true);
        // Stays invisible until parse_sub_girlfriends fades it in after data arrives.
        rec_sub_girlfriends.setVisibility(View.INVISIBLE);
        rec_sub_girlfriends.clearAnimation();
        sub_adapter = new sub_adapter();
        rec_sub_girlfriends.setAdapter(sub_adapter);
        // Cached JSON takes priority: once sub_girlfriends is stored, this screen never asks the
        // server again. Parse errors are swallowed and the strip stays hidden.
        if (settings.contains("sub_girlfriends")) {
            try {
                parse_sub_girlfriends(settings.getString("sub_girlfriends", ""));
            } catch (JSONException e) {
            }
        } else {
            // The list is fetched only when online; offline, the strip simply stays invisible.
            if (!no_internet_connection(this)) REQ_LOAD_SUB_GIRLFRIENDS();
        }

        button_sub_year.setOnClickListener(v -> {

            if (no_internet_connection(this)) {
                Toast.makeText(getApplicationContext(), getString(R.string.error_internet_conn), Toast.LENGTH_SHORT).show();
                return;
            }

            // pays_active defaults to true, so payments are blocked only when the flag is stored
            // as false.
            if (!settings.getBoolean("pays_active", true)) {
                show_info_dialog(getString(R.string.subs_no_active), false);
                return;
            }

            button_sub_year.setEnabled(false);

            // Re-enables the button after delay_time_2000 milliseconds, which absorbs repeated
            // taps while the billing call starts.
            new Handler(Looper.getMainLooper()).postDelayed(() -> button_sub_year.setEnabled(true), getResources().getInteger(R.integer.delay_time_2000));

            // The purchase runs through the RuStore app; without it installed, an info dialog is
            // shown instead.
            if (RuStoreUtils.INSTANCE.isRuStoreInstalled(this)) {
                get_products(getString(R.string.var_app_rustore_product_id_year));
            } else {
                show_info_dialog(getString(R.string.subs_rustore_not_installed), false);
            }
        });

        button_sub_mounth.setOnClickListener(v -> {

            if (no_internet_connection(this)) {
                Toast.makeText(getApplicationContext(), getString(R.string.error_internet_conn), Toast.LENGTH_SHORT).show();
                return;
            }

            if (!settings.getBoolean("pays_active", true)) {
                show_info_dialog(getString(R.string.subs_no_active), false);
                return;
            }

            if (RuStoreUtils.INSTANCE.isRuStoreInstalled(this)) {
                get_products(getString(R.string.var_app_rustore_product_id_month));
            } else {
                show_info_dialog(getString(R.string.subs_rustore_not_installed), false);
            }
        });

        // check_sub is false at this point on every new instance, so each creation queries
        // existing purchases.
        if (!check_sub) {
            check_sub = true;
            get_user_purchases_and_add_vip();
        }
    }

    @Override
    public void onResume() {
        // Hides the navigation bar again, since the system can bring it back while the activity is
        // paused.
        super.onResume();
        hide_system_navigations();
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        // setIntent keeps getIntent current. The billing client gets the new intent whenever
        // var_user_store contains rustore in any case, a looser test than the exact match in
        // onCreate.
        super.onNewIntent(intent);
        setIntent(intent);
        if (getString(R.string.var_user_store).toLowerCase().contains("rustore")) {
            billingClient.onNewIntent(intent);
        }
    }

    /**
     * Asks billing for the user's purchases and reports each one to the server in mode 2 if it has
     * all four ids, is a subscription, is in a CONFIRMED state and has a nonzero purchase time.
     * Failures are ignored, so the screen just stays open.
     */
    public void get_user_purchases_and_add_vip() {
        billingClient.getPurchases().getPurchases().addOnSuccessListener(purchases ->
                purchases.forEach(purchase -> {
                    String purchaseId = purchase.getPurchaseId();
                    String product_id = purchase.getProductId();
                    String order_id = purchase.getOrderId();
                    String invoice_id = purchase.getInvoiceId();
                    if (purchaseId != null && product_id != null && invoice_id != null && order_id != null) {
                        // Enum names are matched by substring, so any product type whose name
                        // contains SUBSCRIPTION counts.
                        String product_type = purchase.getProductType().name().trim().toUpperCase().trim();
                        if (product_type.contains("SUBSCRIPTION")) {
                            String purchase_state = purchase.getPurchaseState().name().trim().toUpperCase();
                            if (purchase_state.contains("CONFIRMED")) {
                                // A zero timestamp is skipped. The date is formatted as dd.MM.yy
                                // in the device's default time zone, so one instant can yield
                                // different days on devices in different zones.
                                long lon = purchase.getPurchaseTime().getTime();
                                if (lon != 0) {
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.setTimeInMillis(lon);
                                    REQ_RUSTORE_BUY_RESULT(2, purchaseId, product_id, order_id, invoice_id, new SimpleDateFormat("dd.MM.yy", Locale.getDefault()).format(new Date(calendar.getTimeInMillis())), "CONFIRMED");
                                }
                            }
                        }
                    }
                })
        ).addOnFailureListener(throwable -> {
        });
    }

    /**
     * Looks up both the year and month products and starts the purchase of the tapped product once
     * that lookup succeeds. A failure shows the SDK's message in an info dialog.
     */
    public void get_products(String product_id) {
        billingClient.getProducts().getProducts(Arrays.asList(getString(R.string.var_app_rustore_product_id_year), getString(R.string.var_app_rustore_product_id_month))).addOnSuccessListener(products -> {
            purchase_product(product_id);
        }).addOnFailureListener(throwable -> {
            show_info_dialog(getString(R.string.subs_product_get_error) + "\n\n" + throwable.getMessage(), false);
        });
    }

    private void purchase_product(String product_id) {
        // Buys one unit with a null second argument and the saved user id as the last argument. A
        // billing failure shows its message in a dialog and sends no server report.
        billingClient.getPurchases().purchaseProduct(product_id, null, 1, settings.getString("user_id", "")).addOnSuccessListener(paymentResult -> {
            handle_payment_result(paymentResult, product_id);
        }).addOnFailureListener(throwable -> show_info_dialog(getString(R.string.subs_product_purchase_error) + "\n\n" + throwable.getMessage(), false));
    }

    /**
     * Turns the payment outcome into a server report. Success goes as mode 1 with status SUCCESS;
     * Failure goes as mode 0 with the error code as status, or 0 when it is absent. Null ids
     * become empty strings so every parameter has a value. Any other result type sends nothing.
     */
    private void handle_payment_result(PaymentResult result, String product_id) {
        if (result instanceof PaymentResult.Success) {
            PaymentResult.Success success = (PaymentResult.Success) result;
            String purchase_id = success.getPurchaseId() == null ? "" : success.getPurchaseId();
            String order_id = success.getOrderId() == null ? "" : success.getOrderId();
            String invoice_id = success.getInvoiceId() == null ? "" : success.getInvoiceId();
            REQ_RUSTORE_BUY_RESULT(1, purchase_id, product_id, order_id, invoice_id, "", "SUCCESS");
        } else if (result instanceof PaymentResult.Failure) {
            PaymentResult.Failure failure = (PaymentResult.Failure) result;
            String purchase_id = failure.getPurchaseId() == null ? "" : failure.getPurchaseId();
            String order_id = failure.getOrderId() == null ? "" : failure.getOrderId();
            String invoice_id = failure.getInvoiceId() == null ? "" : failure.getInvoiceId();
            Integer error_code = failure.getErrorCode();
            String code = error_code == null ? String.valueOf(0) : String.valueOf(error_code);
            REQ_RUSTORE_BUY_RESULT(0, purchase_id, product_id, order_id, invoice_id, "", code);
        }
    }

    // mode: 0 = failed payment, 1 = new purchase, 2 = restored subscription
    private void REQ_RUSTORE_BUY_RESULT(int mode, String purchase_id, String product_id, String order_id, String invoice_id, String vip_date, String status) {

        // Posts the outcome to the pay endpoint. Any reply whose lowercased text contains success
        // counts: "OK: Success" passes, "error" does not. isFinishing keeps a closing screen from
        // reacting. Only modes 0 and 1 show a toast on failure; mode 2 stays silent.
        StringRequest postRequest = new StringRequest(Request.Method.POST, getString(R.string.var_app_site) + getString(R.string.app_php_pay), response -> {
            if (!isFinishing()) {
                boolean check_success_buy = false;
                String server_resp = response.toLowerCase().trim();
                if (server_resp.contains("success")) check_success_buy = true;
                if (check_success_buy) {
                    handleBuySuccess(mode);
                } else {
                    if (mode != 2) showToast(getString(R.string.subs_vip_act_error));
                }
            }
        }, error -> {
            if (mode != 2) showToast(getString(R.string.subs_vip_act_error));
        }) {
            @NonNull
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the body, so settings are read at send time,
                // not when the request object is created.
                Map<String, String> queryParams = new HashMap<>();
                queryParams.put("action", "pay_vip_activate");
                queryParams.put("purchase_id", purchase_id);
                queryParams.put("product_id", product_id);
                queryParams.put("order_id", order_id);
                queryParams.put("invoice_id", invoice_id);
                queryParams.put("status", status);
                queryParams.put("vip_date", vip_date);
                queryParams.put("name", settings.getString("user_name", ""));
                queryParams.put("email", settings.getString("user_email", ""));
                put_base_req_params(queryParams);
                return queryParams;
            }
        };

        // Timeout of 15000 ms with zero retries and a backoff multiplier of 1.0, so each call
        // sends the report at most once.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1.0f));
        // The tag lets onStop remove this request with cancelAll.
        postRequest.setTag(TAG_BUY_RESULT);
        _app.getInstance().addToRequestQueue(postRequest, TAG_BUY_RESULT);
    }

    /**
     * Mode 1 marks user info for reload and shows a dialog that closes the screen when its button
     * is pressed. Mode 2 also marks profiles for reload, sets active_tab and feed_index to 1, and
     * closes at once. Mode 0 has no branch, so a success reply to a failed-payment report changes
     * nothing.
     */
    private void handleBuySuccess(int mode) {
        if (mode == 1) {
            editor.putBoolean("reload_user_info", true).apply();
            String success_msg = getString(R.string.subs_vip_act_success);
            show_info_dialog(success_msg, true);
        } else if (mode == 2) {
            editor.putBoolean("reload_user_info", true).putBoolean("reload_girlfriends", true).putInt("active_tab", 1).putInt("feed_index", 1).apply();
            finish();
        }
    }

    private void showToast(String text) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onStop() {
        // Cancels both request groups when the screen leaves the foreground, so their callbacks do
        // not run on a stopped activity. The null check covers a missing application instance.
        super.onStop();
        if (_app.getInstance() != null) {
            _app.getInstance().getRequestQueue().cancelAll(TAG_BUY_RESULT);
            _app.getInstance().getRequestQueue().cancelAll(TAG_LOAD_SUB);
        }
    }

    /**
     * Requests the profile list. The reply is parsed, and on success cached, by
     * parse_sub_girlfriends. Network and parse errors are both ignored and the strip stays hidden.
     */
    private void REQ_LOAD_SUB_GIRLFRIENDS() {
        StringRequest modelRequest = new StringRequest(Request.Method.POST, getString(R.string.var_app_site) + getString(R.string.app_php_girlfriends_sub), response -> {
            if (!isFinishing()) {
                try {
                    parse_sub_girlfriends(response.trim());
                } catch (JSONException e) {
                }
            }
        }, error -> {
        }) {
            @NonNull
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parameters = new HashMap<>();
                parameters.put("action", "load_sub_girlfriends");
                put_base_req_params(parameters);
                return parameters;
            }
        };

        modelRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1.0f));
        _app.getInstance().addToRequestQueue(modelRequest, TAG_LOAD_SUB);
    }

    /**
     * Rebuilds both lists from a JSON array of objects with name and photo keys, refreshes the
     * adapter, fades the strip in after delay_time_250 ms, caches the raw JSON and starts a slow
     * auto-scroll. An empty array hides the strip and caches nothing. Malformed JSON or a missing
     * key throws JSONException to the caller, possibly after the lists are partly filled and
     * without notifying the adapter.
     */
    public void parse_sub_girlfriends(String json) throws JSONException {
        sub_girlfriend_names.clear();
        sub_girlfriend_photos.clear();
        JSONArray arr = new JSONArray(json);

        if (arr.length() <= 0) {
            rec_sub_girlfriends.setVisibility(View.GONE);
            rec_sub_girlfriends.clearAnimation();
            return;
        }

        for (int i = 0; i < arr.length(); i++) {
            JSONObject item = (JSONObject) arr.get(i);
            sub_girlfriend_names.add(item.get("name").toString().trim());
            sub_girlfriend_photos.add(item.get("photo").toString().trim());
        }

        // After a non-empty array both lists hold at least one item, so these checks pass and the
        // refresh goes ahead.
        if (sub_girlfriend_names == null || sub_girlfriend_names.isEmpty()) return;
        if (sub_girlfriend_photos == null || sub_girlfriend_photos.isEmpty()) return;

        sub_adapter.notifyDataSetChanged();

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade);
            // The fade starts only when no animation is attached, so a second parse does not
            // restart it.
            if (rec_sub_girlfriends.getAnimation() == null) rec_sub_girlfriends.startAnimation(fadeInAnimation);
            rec_sub_girlfriends.setVisibility(View.VISIBLE);
        }, getResources().getInteger(R.integer.delay_time_250));

        // Only non-empty arrays that parsed fully reach the cache; the next onCreate then reads
        // settings instead of the network.
        editor.putString("sub_girlfriends", json);
        editor.apply();

        // Posted so the scroll runs after layout: 1600 px over 12000 ms at constant speed, about
        // 133 px per second.
        rec_sub_girlfriends.post(() -> rec_sub_girlfriends.smoothScrollBy(1600, 0, new LinearInterpolator(), 12000));
    }

    /**
     * Shows a bottom-aligned dialog with one button that back and outside taps cannot dismiss;
     * when activity_finish is true the button also closes the screen. Nothing is shown while the
     * activity is finishing.
     */
    private void show_info_dialog(String msg, boolean activity_finish) {
        if (isFinishing()) return;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.theme_dialog);
        View dialogView = LayoutInflater.from(this).inflate(R.layout._dialog_info, null);
        TextView txt_dialog_info = dialogView.findViewById(R.id.txt_dialog_info);
        Button button_dialog_info = dialogView.findViewById(R.id.button_dialog_info);
        txt_dialog_info.setText(msg);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);
        AlertDialog dialog = dialogBuilder.create();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);

            // The window is not focusable while it is first shown, so showing it does not bring
            // back the navigation bar. The bar is then hidden on the dialog window and the flag is
            // cleared so the button can take input.
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            );

            dialog.show();

            WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(window, window.getDecorView());
            insetsController.hide(WindowInsetsCompat.Type.navigationBars());
            insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);

            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }

        button_dialog_info.setOnClickListener(v -> {
            dialog.dismiss();
            if (activity_finish) finish();
        });

        // The activity's own navigation bar is hidden again whenever the dialog closes.
        dialog.setOnDismissListener(dialog1 -> hide_system_navigations());
    }

    /**
     * Adds the identity and device fields that both requests here send. Missing settings become
     * empty strings. user_unix_time is in whole seconds, so 1700000000123 ms is sent as
     * 1700000000. user_hash is generated fresh on every call.
     */
    private void put_base_req_params(Map<String, String> parameters) {
        parameters.put("user_id", settings.getString("user_id", ""));
        parameters.put("user_appid", settings.getString("user_appid", ""));
        parameters.put("user_phonemodel", settings.getString("user_phonemodel", ""));
        parameters.put("user_osmodel", settings.getString("user_osmodel", ""));
        parameters.put("user_gmt", settings.getString("user_gmt", ""));
        parameters.put("user_locale", getResources().getConfiguration().getLocales().get(0).toString().trim());
        parameters.put("user_unix_time", String.valueOf(System.currentTimeMillis() / 1000));
        parameters.put("user_token", settings.getString("user_token", ""));
        parameters.put("user_lang", getString(R.string.user_lang));
        parameters.put("user_store", getString(R.string.var_user_store));
        parameters.put("user_version", getString(R.string.var_user_version));
        parameters.put("user_hash", generate_random_hash());
    }

    /**
     * Builds 30 characters, each picked uniformly by java.util.Random from ALLOWED_CHARS. All of
     * them are already lowercase without spaces, so the trims and lowercasing leave the result as
     * it is.
     */
    private static String generate_random_hash() {
        Random random = new Random();
        StringBuilder hash = new StringBuilder(30);
        for (int i = 0; i < 30; i++) {
            hash.append(ALLOWED_CHARS.charAt(random.nextInt(ALLOWED_CHARS.length())));
        }
        return hash.toString().trim().toLowerCase().trim();
    }

    /**
     * Reports offline when there is no connectivity service, active network or capabilities, or
     * when the active network uses none of the Wi-Fi, cellular or Ethernet transports, so a link
     * such as Bluetooth counts as offline. It does not test whether the internet is actually
     * reachable.
     */
    public static boolean no_internet_connection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return true;

        Network network = connectivityManager.getActiveNetwork();
        if (network == null) return true;

        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        return capabilities == null || (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }

    /**
     * On API 30 and above, hides the navigation bar and lets a swipe show it briefly; on older
     * versions the bar stays visible.
     */
    private void hide_system_navigations() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController insetsController = getWindow().getInsetsController();
            if (insetsController != null) {
                insetsController.hide(WindowInsets.Type.navigationBars());
                insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
    }

    /**
     * Adapter over the outer activity's two lists: the item count follows the names list, and
     * binding reads the photo at the same index.
     */
    public class sub_adapter extends RecyclerView.Adapter<sub_adapter.ViewHolder> {

        @Override
        public int getItemCount() {
            return sub_girlfriend_names.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            final TextView name;
            final CircleImageView photo;
            final ImageView round;

            ViewHolder(View itemView) {
                super(itemView);
                this.name = itemView.findViewById(R.id.txt_my_girlfriend_name);
                this.photo = itemView.findViewById(R.id.img_my_girlfriend_icon);
                this.round = itemView.findViewById(R.id.img_my_girlfriend_story_round);
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_my_girlfriends_view, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
            // Skips positions outside the current names list, for example if the lists were
            // cleared before the view was bound.
            if (i < 0 || i >= sub_girlfriend_names.size()) return;

            String girlfriend_name = sub_girlfriend_names.get(i);
            String girlfriend_photo = sub_girlfriend_photos.get(i);

            // Names shrink to 13 sp when the display height is below screen_min_height.
            if (getResources().getDisplayMetrics().heightPixels < getResources().getInteger(R.integer.screen_min_height)) {
                viewHolder.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            }

            if (girlfriend_name != null && !girlfriend_name.trim().isEmpty()) {
                // Names at or above max_name_my_girlfriends characters are cut to their first
                // space-separated word. With a limit of 10, "Alpha Beta Gamma" shows Alpha; a long
                // name with no spaces stays whole.
                if (girlfriend_name.length() >= getResources().getInteger(R.integer.max_name_my_girlfriends)) {
                    String short_name = girlfriend_name.split(" ")[0];
                    viewHolder.name.setText(short_name);
                } else {
                    viewHolder.name.setText(girlfriend_name);
                }
            }

            if (girlfriend_photo != null && !girlfriend_photo.trim().isEmpty()) {
                // Glide loads the photo, crops it to fill the circle, shows the progress animation
                // meanwhile, and caches both the source and the transformed image on disk.
                Glide.with(SubsActivity.this).load(girlfriend_photo).centerCrop().placeholder(R.drawable.progress_animation).diskCacheStrategy(DiskCacheStrategy.ALL).into(viewHolder.photo);
            }

            // The rotating ring starts only when the view has no animation attached, so a recycled
            // holder keeps its running rotation.
            if (viewHolder.round.getAnimation() == null)
                viewHolder.round.startAnimation(AnimationUtils.loadAnimation(SubsActivity.this, R.anim.rotate));
        }
    }
}
