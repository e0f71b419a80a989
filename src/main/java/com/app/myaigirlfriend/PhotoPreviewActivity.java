package com.app.myaigirlfriend;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.ybq.android.spinkit.SpinKitView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class PhotoPreviewActivity extends AppCompatActivity {
	/**
	 * Tag put on every report request so onStop can cancel all pending ones in a single call.
	 */
	private final static String TAG_SEND_REPORT = "tag_send_report";
	/**
	 * Alphabet of 36 lowercase letters and digits; generate_random_hash draws each of its 30
	 * characters from it.
	 */
	private static final String ALLOWED_CHARS = "0123456789abcdefghijklmnopqrstuvwxyz";
	// прилагательные для описания девушки
	private final static String[] sub_arr_ru = {"лучезарная","солнечная","потрясающая","великолепная",
		                                           "симпатичная","красивая","умная","выразительная",
		                                           "восхитительная","элегантная","прекрасная",
		                                           "общительная","галантная","добрая","отзывчивая"};
	/**
	 * Used whenever the user_lang resource is anything other than "ru"; one adjective is picked at
	 * random each time a profile photo finishes loading.
	 */
	private final static String[] sub_arr_en = {"radiant","sunny","stunning","magnificent","cute",
		                                           "beautiful","intelligent","expressive","delightful",
		                                           "elegant","wonderful","sociable","gallant","kind",
		                                           "sympathetic"};
	
	private TextView txt_cap,txt_desc,txt_share_girlfriend,txt_report_girlfriend,txt_or_girlfriend;
	private ScrollView scroll_photo_preview;
	private Button button_profile;
	private Animation fade,shake;
	private SharedPreferences settings;
	/**
	 * Set when the profile screen is launched and reset in onResume, so repeated taps before the
	 * activity pauses start GirlfriendActivity only once.
	 */
	private boolean clicked = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// полноэкранный режим
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		setContentView(R.layout.activity_photo_preview);
		// светлые иконки
		WindowInsetsControllerCompat windowInsetsController = WindowCompat
			                                                      .getInsetsController(getWindow(),getWindow()
				                                                                                       .getDecorView());
		// Passing false asks for light status bar icons, meant for the dark, transparent bar set
		// on the next line.
		windowInsetsController.setAppearanceLightStatusBars(false);
		getWindow().setStatusBarColor(Color.TRANSPARENT);
		getWindow().setNavigationBarColor(ContextCompat.getColor(PhotoPreviewActivity.this,R.color.color_black));
		// только портретная ориентация
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// скрыть нав. панель
		hide_system_navigations();
		// отступы по нав. панели
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.photo_preview_root),(v,insets) -> {
			// Because the decor no longer fits system windows, the root gets top and bottom
			// padding equal to the bars' insets so content is not drawn under them; returning
			// CONSUMED stops child views from applying the insets a second time.
			Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(0,systemBars.top,0,systemBars.bottom);
			return WindowInsetsCompat.CONSUMED;
		});
		
		// настройки
		settings = getSharedPreferences(getString(R.string.app_settings),MODE_PRIVATE);
		// эффекты
		fade = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.fade);
		shake = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.shake);
		// скролл
		scroll_photo_preview = findViewById(R.id.scroll_photo_preview);
		// The caption and profile button area stays GONE until a profile photo loads with complete
		// data.
		scroll_photo_preview.setVisibility(View.GONE);
		// кнопки и фото
		txt_share_girlfriend = findViewById(R.id.txt_photo_full_share);
		// INVISIBLE keeps the labels' layout space while they wait for the image, so nothing
		// shifts when they fade in.
		txt_share_girlfriend.setVisibility(View.INVISIBLE);
		txt_report_girlfriend = findViewById(R.id.txt_photo_full_report);
		txt_report_girlfriend.setVisibility(View.INVISIBLE);
		txt_or_girlfriend = findViewById(R.id.txt_photo_full_or);
		txt_or_girlfriend.setVisibility(View.INVISIBLE);
		ImageView img_photo_preview = findViewById(R.id.img_photo_preview);
		// закрыть по нажатию на фото
		img_photo_preview.setOnClickListener(view -> getOnBackPressedDispatcher().onBackPressed());
		// инфо
		txt_cap = findViewById(R.id.txt_photo_preview_cap);
		txt_desc = findViewById(R.id.txt_photo_preview_desc);
		button_profile = findViewById(R.id.button_photo_preview);
		SpinKitView progress_photo_preview = findViewById(R.id.progress_photo_preview);
		progress_photo_preview.setVisibility(View.VISIBLE);
		// размеры текста для маленьких экранов
		int height = Resources.getSystem().getDisplayMetrics().heightPixels;
		if (height<getResources().getInteger(R.integer.screen_min_height)) {
			txt_cap.setTextSize(20);
			txt_desc.setTextSize(16);
			txt_share_girlfriend.setTextSize(12);
			txt_report_girlfriend.setTextSize(12);
			txt_or_girlfriend.setTextSize(12);
		}
		
		// если не авторизированы
		if (settings.getString("user_id","").trim().equalsIgnoreCase("")) {finish();return;}
		// интернет
		if (no_internet_connection(PhotoPreviewActivity.this)) {finish();return;}
		
		// получаем данные для заполнения
		Bundle bundle = getIntent().getExtras();
		// Every early exit comes before the Glide call, so nothing is loaded or bound after finish
		// is requested.
		if (bundle==null) {finish();return;}
		// getInt returns 0 when "id" is absent, and 0 is treated later as "no profile to open".
		int id = bundle.getInt("id");
		String photo = bundle.getString("photo");
		String name = bundle.getString("name");
		String age = bundle.getString("age");
		String type = bundle.getString("type");
		if (photo==null) {finish();return;}
		final boolean profile = bundle.getBoolean("profile");
		// FIT_START keeps the aspect ratio and aligns the scaled image to the top-left instead of
		// centering it.
		if (profile) img_photo_preview.setScaleType(ImageView.ScaleType.FIT_START);
		
		// заполняем фоновое фото
		if (!photo.trim().isEmpty() && photo.contains("https://")) {
			Glide.with(PhotoPreviewActivity.this)
				.load(photo)
				.centerCrop()
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.dontAnimate()
				.dontTransform()
				.listener(new RequestListener<Drawable>(){
					@Override
					public boolean onLoadFailed(final GlideException e,Object model,
					                            @NonNull Target<Drawable> target,boolean isFirstResource) {
						// On failure the spinner keeps running and the activity closes itself
						// after delay_time_6000 milliseconds, unless it is already finishing;
						// returning false leaves Glide's normal failure handling for the target in
						// place.
						new Handler(Looper.getMainLooper()).postDelayed(() -> {
							if (!isFinishing()) finish();
						},getResources().getInteger(R.integer.delay_time_6000));
						return false;
					}
					@Override
					public boolean onResourceReady(@NonNull Drawable resource,@Nullable Object model,
					                               @NonNull Target<Drawable> target,@NonNull DataSource dataSource,
					                               boolean isFirstResource) {
						// Click handlers are bound only here, so share always receives the
						// Drawable that was actually loaded and report receives the URL that
						// produced it.
						progress_photo_preview.setVisibility(View.INVISIBLE);
						// поделиться и отправить в поддержку показываем
						txt_share_girlfriend.setVisibility(View.VISIBLE);
						// The same fade Animation instance is shared by several views; it is
						// started only when no animation is attached, so a repeated
						// onResourceReady does not restart it.
						if (txt_share_girlfriend.getAnimation()==null)
							txt_share_girlfriend.startAnimation(fade);
						txt_report_girlfriend.setVisibility(View.VISIBLE);
						if (txt_report_girlfriend.getAnimation()==null)
							txt_report_girlfriend.startAnimation(fade);
						txt_or_girlfriend.setVisibility(View.VISIBLE);
						if (txt_or_girlfriend.getAnimation()==null)
							txt_or_girlfriend.startAnimation(fade);
						// поделиться
						txt_share_girlfriend.setOnClickListener(view -> share_my_girlfriend(resource));
						// отправить в поддержку
						txt_report_girlfriend.setOnClickListener(view -> show_report_dialog(photo,
							getString(R.string.support_hint_smth_wrong)));
						// профиль
						if (profile) {
							// The caption appears only when id is non-zero and name, age and type
							// are all present and non-empty; otherwise profile mode shows just the
							// photo with share and report.
							if (id!=0&&name!=null&&age!=null&&type!=null
								&&!name.isEmpty()&&!age.isEmpty()&&!type.isEmpty()) {
								// заполняем эфемерными данными (пока инфо не подтянули)
								txt_cap.setText(name);
								String sub;
								// Example: with a non-"ru" language, a random index of 2, type "A"
								// and age "25", the description becomes "A stunning 25 " followed
								// by the girlfriend_yearsold string.
								if (getString(R.string.user_lang).equalsIgnoreCase("ru"))
									sub = PhotoPreviewActivity.sub_arr_ru[new Random()
																							  .nextInt(PhotoPreviewActivity.sub_arr_ru.length)];
								else sub = PhotoPreviewActivity.sub_arr_en[new Random()
																							   .nextInt(PhotoPreviewActivity.sub_arr_en.length)];
								txt_desc.setText(type+" "+sub+" "+age+" "
									                               +getString(R.string.girlfriend_yearsold));
								// The caption and the button share one listener, so both open the
								// same profile with the same id and photo URL.
								View.OnClickListener listener = view -> show_girlfriend_profile(id,photo);
								txt_cap.setOnClickListener(listener);
								button_profile.setOnClickListener(listener);
								// показываем
								if (scroll_photo_preview.getVisibility()==View.GONE)
									scroll_photo_preview.setVisibility(View.VISIBLE);
								if (scroll_photo_preview.getAnimation()==null)
									scroll_photo_preview.startAnimation(fade);
							}
						}
						// Returning false lets Glide go on to place the drawable into
						// img_photo_preview.
						return false;
					}
				})
				.into(img_photo_preview);
		}
		// выходим
		else finish();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-enables the profile launch after returning from GirlfriendActivity or any other
		// pause.
		clicked = false;
	}
	
	@Override
	protected void onStop() {// удаляем запросы
		// Cancelling on stop drops queued and in-flight report requests so their callbacks do not
		// run after the user leaves; requests with other tags are untouched.
		if (_app.getInstance().getRequestQueue()!=null)
			_app.getInstance().getRequestQueue().cancelAll(PhotoPreviewActivity.TAG_SEND_REPORT);
		super.onStop();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Re-hides the navigation bar whenever the window regains focus, for example after the
		// report dialog or the share chooser closes.
		super.onWindowFocusChanged(hasFocus);
		// скрыть нав. панель, если был отмечен фокус
		if (hasFocus) hide_system_navigations();
	}
	
	//*********************************************************************************************************************************************************************  START PROFILE  **************************************************************************************************************************************************************************************
	
	// открыть профиль androi-девушки
	private void show_girlfriend_profile(int id,String photo) {
		// если нет интернета
		if (no_internet_connection(PhotoPreviewActivity.this)) {
			// When offline, the tap closes the whole preview after the toast rather than only
			// ignoring the tap.
			Toast.makeText(getApplicationContext(),
				getString(R.string.error_internet_conn),Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// открываем профиль со скачанным изображением
		Intent intent = new Intent(getApplicationContext(),GirlfriendActivity.class);
		// With id 0 the tap does nothing at all.
		if (id!=0) {
			intent.putExtra("id",id);
			intent.putExtra("preview",photo);
			// The "preview" extra passes along the URL of the photo already shown here.
			if (!isFinishing()&&!clicked) {
				clicked = true;
				startActivity(intent);
			}
		}
	}
	
	//*********************************************************************************************************************************************************************  REPORT  ******************************************************************************************************************************************************************************
	
	// диалог отправки поддержке сообщения об ошибке
	@SuppressLint("InflateParams")
	private void show_report_dialog(String photo,String hint) {
		// No dialog is built once the activity is finishing.
		if (isFinishing()) return;
		AlertDialog.Builder builder = new AlertDialog.Builder(PhotoPreviewActivity.this,
			R.style.theme_dialog);
		LayoutInflater inflater = LayoutInflater.from(PhotoPreviewActivity.this);
		View bottom_dlg = inflater.inflate(R.layout._dialog_support,null);
		EditText edit_dialog_support_text = bottom_dlg.findViewById(R.id.edit_dialog_support_text);
		EditText edit_dialog_support_email = bottom_dlg.findViewById(R.id.edit_dialog_support_email);
		Button button_dialog_support = bottom_dlg.findViewById(R.id.button_dialog_support);
		edit_dialog_support_text.setHint(hint);
		// The email field is prefilled but then hidden; the request reads user_email from settings
		// itself, not from this field.
		edit_dialog_support_email
			.setText(settings.getString("user_email",""));
		// почту не требуем заполнять
		edit_dialog_support_email.setVisibility(View.GONE);
		builder.setView(bottom_dlg);
		builder.setCancelable(true);
		AlertDialog dialog = builder.create();
		// показать диалог без нижней панели
		Window window = dialog.getWindow();
		if (window!=null) {
			// вертикально вниз
			window.setGravity(Gravity.BOTTOM);
			// The window is made non-focusable before show so that showing it does not bring the
			// navigation bar back; the bar is then hidden and the flag cleared.
			window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			// показать
			dialog.show();
			// контроллер системных вкладок
			WindowInsetsControllerCompat windowInsetsController =
				WindowCompat.getInsetsController(window,window.getDecorView());
			// скрыть нижнюю панель
			windowInsetsController.hide(WindowInsetsCompat.Type.navigationBars());
			windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat
				                                             .BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
			// This must come after hide(); without clearing the flag, the text field could not
			// take focus or raise the keyboard.
			window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		}
		// отправляем
		button_dialog_support.setOnClickListener(view -> {
			// The trimmed text must be longer than 10 characters to be sent; for example, "  hello
			// " trims to 5 characters and only shakes the field.
			String text = edit_dialog_support_text.getText().toString().trim();
			// The offline check comes first and leaves the dialog open, so the typed text is not
			// lost.
			if (no_internet_connection(PhotoPreviewActivity.this)) {
				Toast.makeText(getApplicationContext(),
					getString(R.string.error_internet_conn),Toast.LENGTH_SHORT).show();
				return;
			}
			else if (!text.isEmpty()&&text.length()>10) {
				// The dialog closes before the request is sent; its result is reported only
				// through a toast.
				dialog.dismiss();
				REQ_SEND_REPORT(text,photo);
			}
			else {
				if (edit_dialog_support_text.getAnimation() == null)
					edit_dialog_support_text.startAnimation(shake);
			}
		});
	}
	
	// отправка об ошибке превью сгенерированной android-девушки
	private void REQ_SEND_REPORT(String text,String photo) {
		// The endpoint is the concatenation of two string resources.
		String url = getString(R.string.var_app_site)+getString(R.string.app_php_support);
		StringRequest request = new StringRequest(Request.Method.POST,url,
			response -> {
				// Any body that, lowercased and trimmed, contains "success" counts as sent. The
				// error callback below has no isFinishing check and uses the application context
				// for its toast.
				if (!isFinishing()) {
					if (response.toLowerCase().trim().contains("success")) showToast(
						getString(R.string.support_send_success));
					else showToast(getString(R.string.support_send_error));
				}
			},
			error -> showToast(getString(R.string.support_send_error))) {
			@Override
			protected Map<String, String> getParams() {
				// Volley calls getParams when it builds the body, so settings values and the
				// timestamp are read at send time, not when the request object is created.
				HashMap<String,String> params = new HashMap<>();
				params.put("action","send_support");
				params.put("text",text);
				params.put("photo",photo);
				params.put("email",settings.getString("user_email",""));
				params.put("name",settings.getString("user_name",""));
				put_base_req_params(params);
				return params;
			}
		};
		// A 15000 ms timeout with 0 retries means a slow server produces one error toast rather
		// than a repeated report.
		request.setRetryPolicy(new DefaultRetryPolicy(15000,0,
			DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// The tag ties this request to the cancelAll in onStop.
		_app.getInstance().addToRequestQueue(request,PhotoPreviewActivity.TAG_SEND_REPORT);
	}
	
	// показать тост
	private void showToast(String text) {
		Toast.makeText(getApplicationContext(),text,Toast.LENGTH_SHORT).show();
	}
	
	// базовые параметры REQ-POST
	private void put_base_req_params(Map<String, String> params) {
		// Missing preferences are sent as empty strings rather than left out.
		params.put("user_id",settings.getString("user_id",""));
		params.put("user_appid",settings.getString("user_appid",""));
		params.put("user_phonemodel",settings.getString("user_phonemodel",""));
		params.put("user_osmodel",settings.getString("user_osmodel",""));
		params.put("user_gmt",settings.getString("user_gmt",""));
		// The first locale of the current configuration, for example "en_US".
		params.put("user_locale",getResources().getConfiguration()
			                         .getLocales().get(0).toString().trim());
		// Whole seconds; for example, 1234567 ms is sent as "1234".
		params.put("user_unix_time",String.valueOf(System.currentTimeMillis()/1000));
		params.put("user_token",settings.getString("user_token",""));
		params.put("user_lang",getString(R.string.user_lang));
		params.put("user_store",getString(R.string.var_user_store));
		params.put("user_version",getString(R.string.var_user_version));
		// A new random value is generated for each request.
		params.put("user_hash",generate_random_hash());
	}
	
	/**
	 * Each of the 30 characters is drawn uniformly from ALLOWED_CHARS; the alphabet is lowercase
	 * and has no spaces, so trim and toLowerCase leave the string unchanged and its length is
	 * always 30.
	 */
	private static String generate_random_hash() {
		final Random random = new Random();
		final StringBuilder sb = new StringBuilder(30);
		for (int i = 0;i<30;i++)
			sb.append(PhotoPreviewActivity.ALLOWED_CHARS
				          .charAt(random.nextInt(PhotoPreviewActivity.ALLOWED_CHARS.length())));
		return sb.toString().trim().toLowerCase().trim();
	}
	
	//*********************************************************************************************************************************************************************  SHARE  ******************************************************************************************************************************************************************************
	
	// поделиться изображением, которое сгенерировали
	private void share_my_girlfriend(Drawable resource) {
		// Falls back to this app's own package name when settings hold no app_package.
		String package_name = settings.getString("app_package",getPackageName());
		String app_link;
		// A store value of "google", in any case, selects one market URL prefix and any other
		// value selects the other; the package name is appended to either.
		if (getString(R.string.var_user_store).equalsIgnoreCase("google"))
			app_link = getString(R.string.var_app_gp_market_url)+package_name;
		else app_link = getString(R.string.var_app_rustore_url)+package_name;
		// Any exception from conversion, caching or starting the chooser is swallowed, and nothing
		// is shown to the user.
		try {
			// Преобразуем изображение в Bitmap
			Bitmap bitmap = drawableToBitmap(resource);
			// Сохраняем изображение во временный кэш и получаем Uri
			Uri imageUri = saveImageToCache(bitmap);
			// Null means saving failed with an IOException, and then no chooser opens.
			if (imageUri!=null) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("image/*");
				// Добавляем текст и изображение
				shareIntent.putExtra(Intent.EXTRA_TEXT,getString(R.string.share_look_my_girlfriend)+" "
					                                       +app_link);
				shareIntent.putExtra(Intent.EXTRA_STREAM,imageUri);
				// Grants the receiving app read access to the content URI; without it the target
				// could not open the image.
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(Intent.createChooser(shareIntent,getString(R.string.share)));
			}
		} catch (Exception e) {
			// ошибки игнорируем
		}
	}
	
	// Сохранение изображения во временный кэш и получение Uri
	private Uri saveImageToCache(Bitmap bitmap) {
		try {
			// Создаем временную папку в кэше приложения
			File cachePath = new File(getCacheDir(),"images");
			cachePath.mkdirs(); // Создаем папку, если ее нет
			// Создаем файл для изображения
			File imageFile = new File(cachePath,"shared_image.jpg");
			FileOutputStream fileOutputStream = new FileOutputStream(imageFile);
			// Сохраняем изображение в файл
			bitmap.compress(Bitmap.CompressFormat.JPEG,97,fileOutputStream);
			fileOutputStream.close();
			// Получаем Uri для файла
			return FileProvider.getUriForFile(PhotoPreviewActivity.this,getPackageName()+".fileprovider",
				imageFile);
		} catch (IOException e) {
			return null;
		}
	}
	
	// перевод Drawable в BitMap
	public static Bitmap drawableToBitmap(Drawable drawable) {
		// A BitmapDrawable's own bitmap is returned directly, without copying.
		if (drawable instanceof BitmapDrawable) {if (((BitmapDrawable)drawable).getBitmap()!=null) return ((BitmapDrawable)drawable)
			                                                                             .getBitmap();}
		Bitmap bitmap;
		// Drawables with no intrinsic size, such as color drawables that report -1, get a 1x1
		// bitmap instead, because createBitmap rejects zero or negative sizes.
		if (drawable.getIntrinsicWidth()<=0||drawable.getIntrinsicHeight()<=0) {
			bitmap = Bitmap.createBitmap(1,1,Bitmap.Config.ARGB_8888);
		} else bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight(),
			Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Bounds are set to the canvas size so the drawable fills the whole bitmap when drawn.
		drawable.setBounds(0,0,canvas.getWidth(),canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}
	
	//*********************************************************************************************************************************************************************  DO NOT TOUCH IT  ********************************************************************************************************************************************************************
	
	// проверка на интернет
	public static boolean no_internet_connection(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager)context.
			                                                               getSystemService(
				                                                               Context.CONNECTIVITY_SERVICE);
		// A missing manager, active network or capabilities object each counts as no connection.
		if (connectivityManager==null) return true;
		Network network = connectivityManager.getActiveNetwork();
		if (network==null) return true;
		NetworkCapabilities cap = connectivityManager.getNetworkCapabilities(network);
		// Проверяем наличие Wi-Fi, мобильных данных или Ethernet
		if (cap==null) return true;
		// Returns true only when the active network has none of the Wi-Fi, cellular or Ethernet
		// transports, so a network reporting only another transport counts as offline; whether the
		// internet is actually reachable is not checked.
		return
			!cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)&&!cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)&&!cap
				                                                                                                                .hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
	}
	
	// скрыть кнопки
	private void hide_system_navigations() {
		// Below API 30 nothing is hidden, because the platform WindowInsetsController exists only
		// from API 30 on.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {
			WindowInsetsController windowInsetController = getWindow().getInsetsController();
			if (windowInsetController!=null) {
				windowInsetController.hide(WindowInsets.Type.navigationBars());
				// Swiping brings the bars back temporarily, and they hide again on their own.
				windowInsetController.setSystemBarsBehavior(WindowInsetsController
					                                            .BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
			}
		}
	}
}
//*********************************************************************************************************************************************************************  END  *****************************************************************************************************************************************************************************
