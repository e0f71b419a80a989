/*
 * Shows the user's chat list. On start it checks for a stored user id and a saved set of followed
 * ids, then asks the server for the chats with Volley. It parses the JSON array into ten parallel
 * lists, and an inner BaseAdapter draws one row for each index. The lists, the followed-id set,
 * the lastLoadTime stamp and the clicked flag are shared by lifecycle callbacks, request callbacks
 * and the adapter, so a change to one list must be made to all of them. onResume reloads when more
 * than 15 seconds have passed since the last send, and onStop cancels every tagged request except
 * the active-mode one. A bottom menu sends mark-all-read, delete-all or unfollow-all requests;
 * each ends by reloading or by switching to the empty view.
 */
package com.app.myaigirlfriend;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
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

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends AppCompatActivity {
	/**
	 * Alphabet for generate_random_hash; its length of 36 is the bound passed to nextInt, so every
	 * character is equally likely.
	 */
	private final static String ALLOWED_CHARS = "0123456789abcdefghijklmnopqrstuvwxyz";
	/**
	 * Minimum gap in milliseconds between the last load request sent and an automatic reload in
	 * onResume.
	 */
	private final static long reload_chat_interval = 15000L;
	/**
	 * Each request is queued under one of these tags so it can be cancelled by tag, either in
	 * onStop or, for the chat load, before a new load is sent.
	 */
	private final static String TAG_CHAT_LOAD = "tag_chat_load";
	private final static String TAG_RATE_APP = "tag_rate_app";
	private final static String TAG_MARK_READ = "tag_chat_mark_read";
	private final static String TAG_CHAT_DELETE_ALL = "tag_chat_delete_all";
	private final static String TAG_UNFOLLOW = "tag_chat_unfollow";
	private final static String TAG_ACTIVE_MODE = "tag_chat_active_task";
	private ChatAdapter chat_adapter;
	private ListView listview_chat;
	private TextView tip_txt;
	private SpinKitView loader;
	private ImageView img_nothing, chat_menu;
	private TextView txt_nothing;
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;
    /**
     * The ten lists below run in parallel: index i in each describes the same chat row.
     * parse_my_chats adds to all ten or to none for each entry, and clear_chat_arrays empties all
     * ten, so they stay the same length that getCount reports.
     */
    private List<String> chat_date_stamp;
	private List<String> chat_id;
	private List<String> chat_message;
	private List<String> chat_girlfriend_id;
	private List<String> chat_girlfriend_name;
	private List<String> chat_girlfriend_age;
	private List<String> chat_girlfriend_type;
	private List<String> chat_girlfriend_from;
	private List<String> chat_girlfriend_photo;
	private List<String> chat_status; // 0 - unread, 1 - read
	private Animation fade;
	/**
	 * Shared guard against double taps. Navigation, mark-all-read and the confirm button set it;
	 * it is cleared after 1000 ms, in request callbacks, and on every resume.
	 */
	private boolean clicked = false;
	/**
	 * Working copy of the saved followed ids; it is sent with each load and emptied by
	 * unfollow-all.
	 */
	private Set<String> girlfriend_ids;
	/**
	 * Time in milliseconds when the last load was sent; 0 forces the next onResume to reload.
	 */
	private long lastLoadTime = 0;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The decor no longer fits system windows, so the insets listener below pads the root by
		// the bar sizes itself.
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		setContentView(R.layout.activity_chat);

		WindowInsetsControllerCompat insets_controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
		insets_controller.setAppearanceLightStatusBars(false);
		getWindow().setStatusBarColor(Color.TRANSPARENT);
		getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.color_black));

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		hide_system_navigations();

		View root = findViewById(R.id.chat_root);
		// Pads only top and bottom by the system bar insets. Returning CONSUMED stops child views
		// from applying the same insets a second time.
		ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
			Insets barsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(0, barsInsets.top, 0, barsInsets.bottom);
			return WindowInsetsCompat.CONSUMED;
		});

		settings = getSharedPreferences(getString(R.string.app_settings), Context.MODE_PRIVATE);
		editor = settings.edit();
		fade = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade);
		ImageView img_Back = findViewById(R.id.img_chat_back);
		img_Back.setOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
		listview_chat = findViewById(R.id.listview_chat);
		tip_txt = findViewById(R.id.txt_chat_tip);
		TextView txt_caption = findViewById(R.id.txt_chat_caption);
		loader = findViewById(R.id.progress_chat);
		img_nothing = findViewById(R.id.img_chat_nothing);
		txt_nothing = findViewById(R.id.txt_chat_nothing);
		chat_menu = findViewById(R.id.img_chat_main_menu);
		chat_menu.setVisibility(View.INVISIBLE);
		chat_menu.setOnClickListener(v -> show_chat_menu_dialog());

		chat_id = new ArrayList<>();
		chat_message = new ArrayList<>();
		chat_girlfriend_id = new ArrayList<>();
		chat_girlfriend_name = new ArrayList<>();
		chat_girlfriend_age = new ArrayList<>();
		chat_girlfriend_type = new ArrayList<>();
		chat_girlfriend_from = new ArrayList<>();
		chat_girlfriend_photo = new ArrayList<>();
		chat_date_stamp = new ArrayList<>();
		chat_status = new ArrayList<>();
		chat_adapter = new ChatAdapter();
		listview_chat.setAdapter(chat_adapter);

		DisplayMetrics screen = Resources.getSystem().getDisplayMetrics();
		int deviceHeight = screen.heightPixels;
		// On screens shorter than the configured minimum height, the header texts shrink to fixed
		// sizes. The adapter applies the same check to each row.
		if (deviceHeight < getResources().getInteger(R.integer.screen_min_height)) {
			txt_caption.setTextSize(20f);
			tip_txt.setTextSize(13f);
			txt_nothing.setTextSize(20f);
		}

		// With no stored user id there is nothing to request with, so the screen closes before any
		// view state or request is set up.
		if (settings.getString("user_id", "").trim().equalsIgnoreCase("")) {
			finish();
			return;
		}

		// The set returned by getStringSet is copied into a new HashSet so that this screen can
		// clear its copy later without changing the instance that SharedPreferences returned.
		girlfriend_ids = new HashSet<>(settings.getStringSet(getString(R.string.app_girlfriends_ids), new HashSet<>()));
		if (girlfriend_ids.isEmpty()) {
			show_nothing();
			return;
		}

		// The notification permission exists only from API 33. Request code 1 is the one
		// onRequestPermissionsResult checks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)!= PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 1);
			}
		}

		if (no_internet_connection(this)) {
			show_nothing();
		} else {
			show_loading();
			load_chats();

			// The active-mode request is sent only when the flag is on and all seven saved
			// chat_last_ values are non-blank.
			if (settings.getBoolean("chat_active_mode", false)) {
				if (check_active_chat_mode()) {
					REQ_ACTIVE_MODE();
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == 1) {
			// A denial, or an empty result when the prompt was dismissed, leads here. If the
			// system no longer offers a rationale, the user is sent to the app's settings page;
			// otherwise a toast asks again.
			if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				if (!shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
					show_settings_dialog();
				} else {
					Toast.makeText(this, getString(R.string.chat_allow_push), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	private void show_settings_dialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(ChatActivity.this, R.style.theme_dialog);
		alert.setMessage(R.string.push_settings_guide);
		alert.setPositiveButton(R.string.push_settings, (dialog, which) -> {
			// Opens the system details page for this package, where notifications can be allowed
			// by hand.
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.fromParts("package", getPackageName(), null);
			intent.setData(uri);
			startActivity(intent);
		});
		alert.setNegativeButton(R.string.push_cancel, null);
		alert.show();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Repeated on each resume so the navigation bar is hidden again when the user comes back
		// to this screen.
		hide_system_navigations();
		// Clears a tap guard that may still be set from a navigation that left this screen before
		// its 1000 ms reset ran.
		clicked = false;

		if (no_internet_connection(this) || girlfriend_ids.isEmpty())
			return;

		long now = System.currentTimeMillis();
		// Example: last send at 100000 ms and resume at 110000 gives a gap of 10000, which is not
		// over 15000, so no reload; a resume at 116000 reloads.
		if (now - lastLoadTime > reload_chat_interval)
		   load_chats();

		// The key is removed only when the rate request reports success, so after a failure the
		// request is sent again on each later resume.
		if (settings.contains("give_rate_bonus")) {
           REQ_SET_RATE();
		}

		// Commits any edits still pending on the shared editor.
		editor.apply();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (_app.getInstance() != null) {
			// Cancelled Volley requests do not deliver their responses, so nothing updates this
			// screen after it stops. A first load cut off here is sent again on the next resume.
			_app.getInstance().cancelPendingRequests(TAG_CHAT_LOAD);
			if (loader.getVisibility() == View.VISIBLE) lastLoadTime = 0;
			// TAG_ACTIVE_MODE is not in this list, so an active-mode request keeps running after
			// the screen stops.
			_app.getInstance().cancelPendingRequests(TAG_RATE_APP);
			_app.getInstance().cancelPendingRequests(TAG_MARK_READ);
			_app.getInstance().cancelPendingRequests(TAG_CHAT_DELETE_ALL);
			_app.getInstance().cancelPendingRequests(TAG_UNFOLLOW);
		}
	}

	/**
	 * Returns false as soon as any of the seven saved values is missing or only whitespace; true
	 * means each one has content to send.
	 */
	private boolean check_active_chat_mode() {
		String[] keys = {
				"chat_last_girlfriend_id",
				"chat_last_girlfriend_name",
				"chat_last_girlfriend_age",
				"chat_last_girlfriend_type",
				"chat_last_girlfriend_from",
				"chat_last_girlfriend_photo",
				"chat_last_girlfriend_mess"
		};

		for (String key : keys) {
			String value = settings.getString(key, "");
			if (value.trim().isEmpty())
				return false;
		}

		return true;
	}

	public static boolean is_image_link(String text) {
		if (text == null || text.isEmpty()) return false;
		text = text.trim().toLowerCase();

		boolean isHttpOrHttps = text.startsWith("http://") || text.startsWith("https://");
		boolean hasImageExtension = text.endsWith(".jpg") || text.endsWith(".jpeg") ||
				text.endsWith(".png") || text.endsWith(".gif") ||
				text.endsWith(".webp");

		return isHttpOrHttps && hasImageExtension;
	}

	/**
	 * Hides the list, the tip and the menu and shows the spinner, so menu actions can't be used
	 * until rows are shown again. onStop reads the spinner's visibility to spot a load that was
	 * cut off.
	 */
	private void show_loading() {
		tip_txt.setVisibility(View.GONE);
		listview_chat.setVisibility(View.INVISIBLE);
		listview_chat.clearAnimation();
		loader.setVisibility(View.VISIBLE);
		img_nothing.setVisibility(View.INVISIBLE);
		txt_nothing.setVisibility(View.INVISIBLE);
		chat_menu.setVisibility(View.INVISIBLE);
		img_nothing.clearAnimation();
		txt_nothing.clearAnimation();
	}

	private void show_nothing() {
		tip_txt.setVisibility(View.GONE);
		listview_chat.setVisibility(View.INVISIBLE);
		listview_chat.clearAnimation();
		loader.setVisibility(View.INVISIBLE);
		img_nothing.setVisibility(View.VISIBLE);
		// The fade starts only when no animation is attached, so repeated calls don't restart it.
		if (img_nothing.getAnimation() == null)
		   img_nothing.startAnimation(fade);

		txt_nothing.setVisibility(View.VISIBLE);
		if (txt_nothing.getAnimation() == null)
		   txt_nothing.startAnimation(fade);

		chat_menu.setVisibility(View.INVISIBLE);
	}

	/**
	 * Each view change runs on the UI thread and is skipped once the activity is finishing.
	 */
	private void show_chats() {
		runOnUiThread(() -> {
			if (isFinishing())
				return;

			// The adapter is refreshed before the list is made visible, so the first frame already
			// shows the new rows.
			chat_adapter.notifyDataSetChanged();
			String tip_txt_str = settings.getString("tip_text", "").trim();
			if (!tip_txt_str.isEmpty()) {
				tip_txt.setText(tip_txt_str);
				tip_txt.setVisibility(View.VISIBLE);
			} else {
				tip_txt.setVisibility(View.GONE);
			}

			loader.setVisibility(View.INVISIBLE);
			img_nothing.setVisibility(View.INVISIBLE);
			img_nothing.clearAnimation();
			txt_nothing.setVisibility(View.INVISIBLE);
			txt_nothing.clearAnimation();
			chat_menu.setVisibility(View.VISIBLE);

			// The fade plays only when the list was hidden before, so a reload while the list is
			// on screen updates rows without animating.
			if (listview_chat.getVisibility() != View.VISIBLE) {
				listview_chat.setVisibility(View.VISIBLE);
				listview_chat.clearAnimation();
				if (listview_chat.getAnimation() == null)
					listview_chat.startAnimation(fade);
			}
		});
	}

	private void REQ_LOAD_MY_CHATS() {
		// Any earlier load still in flight is dropped, so only the newest response updates the
		// lists.
		_app.getInstance().getRequestQueue().cancelAll(TAG_CHAT_LOAD);
		// Stamped at send time, not on reply, so onResume counts its 15-second gap from the moment
		// the request went out.
		lastLoadTime = System.currentTimeMillis();
		String url = getString(R.string.var_app_site) + getString(R.string.app_php_chat_load);
		StringRequest req_opts = new StringRequest(Request.Method.POST, url, response -> {
			if (isFinishing()) return;

			try {
				parse_my_chats(response.trim());
			} catch (Exception e) {
				show_nothing();
			}
		}, error -> {
			// A failed load resets the stamp so the next resume tries again at once.
			lastLoadTime = 0;
			show_nothing();
		}) {
			@Override
			protected Map<String, String> getParams() {
				HashMap<String, String> params = new HashMap<>();
				params.put("action", "load_my_chats");

				if (girlfriend_ids != null && !girlfriend_ids.isEmpty()) {
					// Comma-joined set, for example {"3","7"} becomes "3,7" or "7,3", since
					// HashSet order isn't defined.
					params.put("girlfriends_ids", TextUtils.join(",", girlfriend_ids));
				} else {
					params.put("girlfriends_ids", "");
				}

				put_base_req_params(params);
				return params;
			}
		};

		// 25-second timeout, no retries, backoff multiplier 1; setShouldCache(false) keeps every
		// load from being served by Volley's cache.
		req_opts.setRetryPolicy(new DefaultRetryPolicy(25000, 0, 1f));
		req_opts.setShouldCache(false);
		_app.getInstance().addToRequestQueue(req_opts, TAG_CHAT_LOAD);
	}

	/**
	 * Turns the response text into rows. An empty text, a non-array body (JSONException) or an
	 * array holding no objects leads to the empty view, and show_chats runs only when at least one
	 * row was added.
	 */
	public void parse_my_chats(final String response) {
		try {
			if (response == null || response.trim().isEmpty()) {
				show_nothing();
				return;
			}

			JSONArray jsonResponse = new JSONArray(response);
			int total_size = jsonResponse.length();

			if (total_size == 0) {
				show_nothing();
				return;
			}

			// Cleared only after the array has parsed and is non-empty, so a bad response doesn't
			// wipe rows before the empty view is chosen.
			clear_chat_arrays();

			for (int i = 0; i < total_size; i++) {
				// optJSONObject returns null for entries that aren't objects; those are skipped in
				// all ten lists together, keeping the lists aligned.
				JSONObject person = jsonResponse.optJSONObject(i);

				if (person != null) {
					chat_id.add(person.optString("id", "").trim());
					chat_message.add(person.optString("message", "").trim());
					// A missing status defaults to "0", so the row is drawn in the unread colour.
					chat_status.add(person.optString("status", "0").trim());
					chat_girlfriend_id.add(person.optString("girlfriend_id", "").trim());
					chat_girlfriend_name.add(person.optString("girlfriend_name", "").trim());
					chat_girlfriend_age.add(person.optString("girlfriend_age", "").trim());
					chat_girlfriend_type.add(person.optString("girlfriend_type", "").trim());
					chat_girlfriend_from.add(person.optString("girlfriend_from", "").trim());
					chat_girlfriend_photo.add(person.optString("girlfriend_photo", "").trim());
					chat_date_stamp.add(person.optString("date_stamp", "").trim());
				}
			}

			if (chat_id.isEmpty()) {
				show_nothing();
				return;
			}

			show_chats();
		} catch (JSONException e) {
			show_nothing();
		}
	}

	/**
	 * Must clear all ten lists together; if they differed in length, getView would index past the
	 * end of a shorter list.
	 */
	private void clear_chat_arrays() {
		chat_id.clear();
		chat_message.clear();
		chat_status.clear();
		chat_date_stamp.clear();
		chat_girlfriend_id.clear();
		chat_girlfriend_name.clear();
		chat_girlfriend_age.clear();
		chat_girlfriend_type.clear();
		chat_girlfriend_from.clear();
		chat_girlfriend_photo.clear();
	}

	private void REQ_SET_RATE() {
		String url = getString(R.string.var_app_site) + getString(R.string.app_php_rate);
		StringRequest req_opts = new StringRequest(Request.Method.POST,
				url,
				response -> {
					if (isFinishing())
						return;

					String res_parse = response.toLowerCase().trim();

					// A response containing "success", in any case, marks the app as rated and
					// removes the bonus key so onResume stops sending this request. Errors are
					// ignored and the key stays.
					if (res_parse.contains("success")) {
						editor.putBoolean("user_rate_app", true);
						editor.remove("give_rate_bonus");
						editor.apply();
					}
				},
				error -> {
				}) {
			@Override
			protected Map<String, String> getParams() {
				HashMap<String, String> params = new HashMap<>();
				params.put("action", "set_rate_app");
				put_base_req_params(params);
				return params;
			}
		};

		req_opts.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1f));
		_app.getInstance().addToRequestQueue(req_opts, TAG_RATE_APP);
	}

	/**
	 * Opens the conversation screen. It rejects an id of 0 and a null or empty name or photo, and
	 * it does nothing while the shared tap guard is set.
	 */
	private void show_chat_dialog(int girlfriend_id, String name, String age,
								  String type, String from, String photo) {
		if (no_internet_connection(this)) {
			Toast.makeText(this, getString(R.string.error_internet_conn), Toast.LENGTH_SHORT).show();
			return;
		}

		if (girlfriend_id == 0 || name == null || name.isEmpty() || photo == null ||
				photo.isEmpty()) return;

		if (clicked) return;
		clicked = true;
		Intent intent = new Intent(this, ChatDialogActivity.class);
		intent.putExtra("girlfriend_id", girlfriend_id);
		intent.putExtra("girlfriend_name", name);
		intent.putExtra("girlfriend_age", age);
		intent.putExtra("girlfriend_type", type);
		intent.putExtra("girlfriend_from", from);
		intent.putExtra("girlfriend_photo", photo);
		if (!isFinishing())
		   startActivity(intent);

		// Releases the guard after 1000 ms even if the new screen never starts.
		new Handler(Looper.getMainLooper()).postDelayed(() -> clicked = false, 1000);
	}

	private void show_girlfriend_profile(int girlfriend_id, String preview) {
		if (no_internet_connection(this)) {
			Toast.makeText(this, getString(R.string.error_internet_conn), Toast.LENGTH_SHORT).show();
			return;
		}

		// Ids of zero or less, or a tap while the guard is set, open nothing.
		if (girlfriend_id <= 0 || clicked)
			return;

		clicked = true;
		Intent intent = new Intent(this, GirlfriendActivity.class);
		intent.putExtra("id", girlfriend_id);
		intent.putExtra("preview", preview);
		if (!isFinishing())
		   startActivity(intent);

		new Handler(Looper.getMainLooper()).postDelayed(() -> clicked = false, 1000);
	}

	/**
	 * Builds the bottom menu. Mark-all-read sends its request at once; delete-all and unfollow-all
	 * first go through show_confirm_dialog with action 0 or 1.
	 */
	private void show_chat_menu_dialog() {
		if (isFinishing())
			return;

		AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.theme_dialog);
		LayoutInflater inflater = LayoutInflater.from(this);
		View dialogView = inflater.inflate(R.layout._dialog_chat_main_menu, null);
		Button btn_mark_all_read = dialogView.findViewById(R.id.button_chat_menu_mark_all_read);
		Button btn_delete = dialogView.findViewById(R.id.button_chat_menu_delete_all);
		Button btn_unfollow_all = dialogView.findViewById(R.id.button_chat_menu_unfollow_all);
		alert.setView(dialogView);
		alert.setCancelable(true);

		final AlertDialog dialog = alert.create();
		Window window = dialog.getWindow();
		if (window != null) {
			// The window is shown unfocusable, then the navigation bar is hidden on the dialog's
			// own window and the flag cleared. This keeps the dialog in the same hidden-bar mode
			// as the activity while still letting its buttons take input.
			window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			window.setGravity(Gravity.BOTTOM);
		}

		dialog.show();

		if (window != null) {
			WindowInsetsControllerCompat insetsController =
					WindowCompat.getInsetsController(window, window.getDecorView());

			insetsController.hide(WindowInsetsCompat.Type.navigationBars());
			insetsController.setSystemBarsBehavior(
					WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
			);

			window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		}

		btn_mark_all_read.setOnClickListener(v -> {
			if (clicked) return;
			clicked = true;
			dialog.dismiss();
			REQ_MARK_ALL_READ();
		});

		btn_delete.setOnClickListener(v -> {
			dialog.dismiss();
			// Only the confirm button sets the tap guard for delete and unfollow, so the menu
			// itself never blocks a second open.
			show_confirm_dialog(getString(R.string.chat_delete_all_info), 0);
		});

		btn_unfollow_all.setOnClickListener(v -> {
			dialog.dismiss();
			show_confirm_dialog(getString(R.string.chat_unfollow_all_info), 1);
		});
	}

	/**
	 * action selects the request the confirm button sends: 0 deletes all chats, 1 unfollows all;
	 * any other value only dismisses the dialog.
	 */
	private void show_confirm_dialog(String txt_confirm, int action) {
		if (isFinishing())
			return;

		AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.theme_dialog);
		LayoutInflater inflater = LayoutInflater.from(this);
		View dialogView = inflater.inflate(R.layout._dialog_confirm, null);
		TextView text_confirm = dialogView.findViewById(R.id.txt_dialog_confirm);
		Button btn_confirm = dialogView.findViewById(R.id.button_dialog_confirm);
		text_confirm.setText(txt_confirm);
		alert.setView(dialogView);
		alert.setCancelable(true);

		final AlertDialog dialog = alert.create();
		Window window = dialog.getWindow();
		if (window != null) {
			window.setGravity(Gravity.BOTTOM);
			window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		}

		dialog.show();

		if (window != null) {
			WindowInsetsControllerCompat insetsController =
					WindowCompat.getInsetsController(window, window.getDecorView());

			insetsController.hide(WindowInsetsCompat.Type.navigationBars());
			insetsController.setSystemBarsBehavior(
					WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
			);

			window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		}

		btn_confirm.setOnClickListener(v -> {
			// Checked before the guard is set, so a tap with no connection leaves the dialog open
			// for a retry.
			if (no_internet_connection(this)) {
				Toast.makeText(this, getString(R.string.error_internet_conn), Toast.LENGTH_SHORT).show();
				return;
			}

			if (clicked) return;
			clicked = true;
			dialog.dismiss();

			if (action == 0) {
				REQ_DELETE_ALL_CHATS();
			} else if (action == 1) {
                REQ_UNFOLLOW_ALL_GIRLS();
			}
		});
	}

	private void REQ_MARK_ALL_READ() {
		String url = getString(R.string.var_app_site) + getString(R.string.app_php_chat_menu);
		StringRequest req_opts = new StringRequest(Request.Method.POST,
				url,
				response ->
				{
					String res_parse = response.toLowerCase().trim();
					// The guard is released for every reply; only a reply containing "success"
					// shows the toast and reloads the list to pick up the new read statuses.
					clicked = false;

					if (res_parse.contains("success")) {
						if (isFinishing())
							return;

						Toast.makeText(this, getString(R.string.chat_all_read_now), Toast.LENGTH_SHORT).show();
						load_chats();
					}
				},
				error -> {
					Toast.makeText(this, getString(R.string.error_req_exec), Toast.LENGTH_SHORT).show();
					clicked = false;
				}) {
			@Override
			protected Map<String, String> getParams() {
				HashMap<String, String> params = new HashMap<>();
				params.put("action", "chat_mark_all_read");
				put_base_req_params(params);
				return params;
			}
		};

		req_opts.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1f));
		_app.getInstance().addToRequestQueue(req_opts, TAG_MARK_READ);
	}

	private void REQ_DELETE_ALL_CHATS() {
		String url = getString(R.string.var_app_site) + getString(R.string.app_php_chat_menu);
		StringRequest req_opts = new StringRequest(Request.Method.POST,
				url,
				response -> {
					String res_parse = response.toLowerCase().trim();
					// On success the lists are emptied and the adapter notified so its count drops
					// to 0. lastLoadTime is reset so the next resume asks the server again.
					clicked = false;

					if (res_parse.contains("success")) {
						if (isFinishing())
							return;

						clear_chat_arrays();
						chat_adapter.notifyDataSetChanged();
						lastLoadTime = 0;
						show_nothing();
					} else {
						Toast.makeText(this, getString(R.string.error_req_exec), Toast.LENGTH_SHORT).show();
					}
				},
				error -> {
					Toast.makeText(this, getString(R.string.error_req_exec), Toast.LENGTH_SHORT).show();
					clicked = false;
				}) {
			@Override
			protected Map<String, String> getParams() {
				HashMap<String, String> params = new HashMap<>();
				params.put("action", "chat_all_delete");
				put_base_req_params(params);
				return params;
			}
		};

		req_opts.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1f));
		_app.getInstance().addToRequestQueue(req_opts, TAG_CHAT_DELETE_ALL);
	}

	private void REQ_UNFOLLOW_ALL_GIRLS() {
		String url = getString(R.string.var_app_site) + getString(R.string.app_php_chat_menu);
		StringRequest req_opts = new StringRequest(Request.Method.POST,
				url,
				response ->
				{
					String res_parse = response.toLowerCase().trim();
					// The tap guard is released whatever the reply says.
					clicked = false;

					if (res_parse.contains("success")) {
						if (isFinishing())
							return;

						// girlfriend_ids ends up empty, here and in the settings, so onResume
						// returns early from now on and no further loads are sent.
						girlfriend_ids.clear();
						clear_chat_arrays();
						chat_adapter.notifyDataSetChanged();
						lastLoadTime = 0;
						show_nothing();
						// Saved in the same apply as the flags below, so the next onCreate finds
						// no ids and shows the empty view without sending a request.
						editor.putStringSet(getString(R.string.app_girlfriends_ids), girlfriend_ids);
						editor.putBoolean("reload_girlfriends", true);
						editor.putInt("feed_index", 1);
						editor.putInt("active_tab", 1);
						editor.apply();
					} else {
						Toast.makeText(this, getString(R.string.error_req_exec), Toast.LENGTH_SHORT).show();
					}
				},
				error -> {
					Toast.makeText(this, getString(R.string.error_req_exec), Toast.LENGTH_SHORT).show();
					clicked = false;
				}) {
			@Override
			protected Map<String, String> getParams() {
				HashMap<String, String> params = new HashMap<>();
				params.put("action", "chat_all_unfollow");
				put_base_req_params(params);
				return params;
			}
		};

		req_opts.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1f));
		_app.getInstance().addToRequestQueue(req_opts, TAG_UNFOLLOW);
	}

	/**
	 * Adds the fields every request carries. The locale is the first one in the current
	 * configuration, and user_hash is newly generated on every call, so no two requests share that
	 * value.
	 */
	private void put_base_req_params(Map<String, String> params) {
		params.put("user_id", settings.getString("user_id", ""));
		params.put("user_appid", settings.getString("user_appid", ""));
		params.put("user_phonemodel", settings.getString("user_phonemodel", ""));
		params.put("user_osmodel", settings.getString("user_osmodel", ""));
		params.put("user_gmt", settings.getString("user_gmt", ""));
		params.put("user_locale", getResources().getConfiguration().getLocales().
				get(0).toString().trim());
		// Seconds, not milliseconds: for example 12345678 ms becomes "12345".
		params.put("user_unix_time", String.valueOf(System.currentTimeMillis() / 1000));
		params.put("user_token", settings.getString("user_token", ""));
		params.put("user_lang", getString(R.string.user_lang));
		params.put("user_store", getString(R.string.var_user_store));
		params.put("user_version", getString(R.string.var_user_version));
		params.put("user_hash", generate_random_hash());
	}

	/**
	 * Builds 30 characters, each picked at random from the 36-character alphabet.
	 */
	private static String generate_random_hash() {
		Random random = new Random();
		StringBuilder builder = new StringBuilder(30);
		for (int i = 0; i < 30; i++) {
			builder.append(ALLOWED_CHARS.charAt(random.nextInt(ALLOWED_CHARS.length())));
		}

		return builder.toString().trim().toLowerCase().trim();
	}

	private void REQ_ACTIVE_MODE() {
		String url = getString(R.string.var_app_site) + getString(R.string.app_php_chat_mode);
		// Sent once from onCreate with empty callbacks, so its reply and any error are ignored.
		StringRequest req_opts = new StringRequest(Request.Method.POST, url, response -> {
		}, error -> {
		}) {
			@Override
			protected Map<String, String> getParams() {
				HashMap<String, String> params = new HashMap<>();
				params.put("action", "chat_active_mode");
				params.put("activate", "1");
				params.put("girlfriend_id", settings.getString("chat_last_girlfriend_id", ""));
				params.put("girlfriend_name", settings.getString("chat_last_girlfriend_name", ""));
				params.put("girlfriend_age", settings.getString("chat_last_girlfriend_age", ""));
				params.put("girlfriend_type", settings.getString("chat_last_girlfriend_type", ""));
				params.put("girlfriend_from", settings.getString("chat_last_girlfriend_from", ""));
				params.put("girlfriend_photo", settings.getString("chat_last_girlfriend_photo", ""));
				params.put("girlfriend_mess", settings.getString("chat_last_girlfriend_mess", ""));
				put_base_req_params(params);
				return params;
			}
		};

		req_opts.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1f));
		_app.getInstance().addToRequestQueue(req_opts, TAG_ACTIVE_MODE);
	}

    /**
     * Shared entry point for onCreate, onResume and mark-all-read. It sends nothing while offline,
     * which leaves lastLoadTime unchanged.
     */
    public void load_chats() {
        if (no_internet_connection(this))
		   return;

        REQ_LOAD_MY_CHATS();
    }

	/**
	 * Reports no connection when there is no connectivity service, no active network or no
	 * capabilities for it, or when the active network uses none of Wi-Fi, cellular or Ethernet as
	 * transport.
	 */
	public static boolean no_internet_connection(Context context) {
		ConnectivityManager cm =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm == null) {
			return true;
		}

		Network network = cm.getActiveNetwork();
		if (network == null) {
			return true;
		}

		NetworkCapabilities nc = cm.getNetworkCapabilities(network);
		if (nc == null) {
			return true;
		}

		return !(
				nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
						nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
						nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
		);
	}

	private void hide_system_navigations() {
		// Below API 30 nothing is hidden; above it, a swipe shows the bars only for a moment.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			WindowInsetsController insetsController = getWindow().getInsetsController();

			if (insetsController != null) {
				insetsController.hide(WindowInsets.Type.navigationBars());
				insetsController.setSystemBarsBehavior(
						WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
				);
			}
		}
	}

	/**
	 * Draws one row for each index of the parallel lists, reusing inflated rows through a
	 * ViewHolder stored in the view's tag.
	 */
	private class ChatAdapter extends BaseAdapter {
		private final Typeface nunito_light;
		private final Typeface nunito_light_italic;
		/**
		 * Shared by every row and both tap targets: a tap within 500 ms of the last accepted one
		 * is ignored, so a tap at 1000 ms followed by one at 1300 ms opens only one screen.
		 */
		private long lastClickTime = 0;

		class ViewHolder {
			CircleImageView photo;
			TextView name;
			TextView message;
			TextView date_stamp;
		}

		public ChatAdapter() {
			super();
			// Both fonts are loaded once here, not each time a row is drawn.
			nunito_light = ResourcesCompat.getFont(ChatActivity.this, R.font.nunito_light);
			nunito_light_italic = ResourcesCompat.getFont(ChatActivity.this, R.font.nunito_lightitalic);
		}

		@Override
		public int getCount() {
			return chat_id.size();
		}

		@Override
		public Object getItem(int position) {
			return chat_id.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;

			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.activity_chat_view, parent, false);
				holder = new ViewHolder();
				holder.photo = convertView.findViewById(R.id.img_chat_icon);
				holder.name = convertView.findViewById(R.id.txt_chat_name);
				holder.message = convertView.findViewById(R.id.txt_chat_message);
				holder.date_stamp = convertView.findViewById(R.id.txt_chat_date_stamp);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Guards against the list being asked for a row the lists no longer hold, returning
			// the row without binding it.
			if (chat_id.isEmpty())
				return convertView;

			if (position >= chat_id.size())
				return convertView;

			DisplayMetrics screen = Resources.getSystem().getDisplayMetrics();
			int deviceHeight = screen.heightPixels;
			// Row texts shrink on short screens, matching the check in onCreate.
			if (deviceHeight < getResources().getInteger(R.integer.screen_min_height)) {
				holder.name.setTextSize(16f);
				holder.message.setTextSize(14f);
				holder.date_stamp.setTextSize(10f);
			}

			final String name_str = chat_girlfriend_name.get(position);
			final String message_str = chat_message.get(position);
			final String date_stamp_str = chat_date_stamp.get(position);
			final String photo = chat_girlfriend_photo.get(position);
			final String girlfriend_id = chat_girlfriend_id.get(position);
			holder.name.setText(name_str);
			holder.date_stamp.setText(date_stamp_str);

			// A message that is just an image link is shown as a fixed italic label instead of the
			// address.
			if (is_image_link(message_str)) {
				holder.message.setTypeface(nunito_light_italic);
				holder.message.setText(getString(R.string.photo_));
			} else {
				holder.message.setTypeface(nunito_light);
				int max_mess_symbols = getResources().getInteger(R.integer.max_chat_mess_symbols);
				// Longer messages are cut to the configured limit plus "...": with a limit of 40,
				// a 50-character message shows its first 40 characters and the dots.
				if (message_str.length() > max_mess_symbols) {
					holder.message.setText(message_str.substring(0, max_mess_symbols) + "...");
				} else {
					holder.message.setText(message_str);
				}
			}

			// Only status "1" is drawn grey; any other value, including the "0" default, is white.
			int color_id = chat_status.get(position).equals("1") ? R.color.color_grey : R.color.color_white;
			holder.message.setTextColor(ContextCompat.getColor(ChatActivity.this, color_id));

			final View.OnClickListener clickListener = v -> {
				if (SystemClock.elapsedRealtime() - lastClickTime < 500)
					return;

				lastClickTime = SystemClock.elapsedRealtime();

				// Integer.parseInt throws on an empty or non-numeric id, and the catch turns such
				// a tap into a no-op.
				try {
					show_chat_dialog(
							Integer.parseInt(girlfriend_id),
							name_str,
							chat_girlfriend_age.get(position),
							chat_girlfriend_type.get(position),
							chat_girlfriend_from.get(position),
							photo
							);
				} catch (Exception e) {
				}
			};

			holder.name.setOnClickListener(clickListener);
			holder.message.setOnClickListener(clickListener);
			holder.date_stamp.setOnClickListener(clickListener);
			// The photo opens the profile screen instead of the conversation, passing the photo
			// address as the preview.
			holder.photo.setOnClickListener(v -> {
				if (SystemClock.elapsedRealtime() - lastClickTime < 500)
					return;

				lastClickTime = SystemClock.elapsedRealtime();

				try {
				    show_girlfriend_profile(
						Integer.parseInt(girlfriend_id),
						photo
						);
				} catch (Exception e) {
				}
			});

			// The placeholder shows while the photo loads. DiskCacheStrategy.ALL caches both the
			// original and the transformed image on disk.
			Glide.with(convertView.getContext())
					.load(photo)
					.centerCrop()
					.placeholder(R.drawable.progress_animation)
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.into(holder.photo);
			return convertView;
		}
	}
}
