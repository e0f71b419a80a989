/*
 * Runs the chat screen for one girlfriend profile passed in through intent extras: it checks those
 * extras, loads the conversation from the server page by page, and sends the user's text or photo
 * requests, adding each reply to the same list. Messages live in five parallel lists indexed
 * alike; the inner adapter draws them, and the status codes 1 (sent), 2 (failed) and 3 (waiting
 * for a reply) drive the rows and the header's typing, speaking and online indicators. A user
 * message goes from send_message through a random delay to REQ_SEND_MESSAGE, whose reply comes
 * back through send_message as the girlfriend's row. Voice input, optional text-to-speech of
 * replies, and bottom dialogs for reports, deletion, photo requests and rating hang off the same
 * screen. onStop cancels the five tagged request groups and all pending handler callbacks, then
 * queues a memory-summary request.
 */
package com.app.myaigirlfriend;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.DisplayMetrics;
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
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.os.ConfigurationCompat;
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
import com.google.android.material.snackbar.Snackbar;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most state is plain fields touched only on the main thread; network and text-to-speech callbacks
 * reach the views either through Volley's main-thread delivery or through runOnUiThread.
 */
public class ChatDialogActivity extends AppCompatActivity {

    //Объявляем переменные класса
    private _app appInstance;

    //Хранение и редактирование настроек
    private SharedPreferences settings;
    /**
     * One editor is reused for every settings write on this screen, and each write path ends with
     * apply, so the values are saved without blocking the UI thread.
     */
    private SharedPreferences.Editor editor;

    //Анимации
    private Animation fade, shake;

    /**
     * Alphabet of 36 symbols from which generate_random_hash draws each of its 30 characters.
     */
    private static final String ALLOWED_CHARS = "0123456789abcdefghijklmnopqrstuvwxyz";

    /**
     * Each request is queued under one of these tags so that onStop can drop a whole group through
     * the application's request queue with cancelPendingRequests.
     */
    private static final String TAG_DIALOG_LOAD = "tag_dialog_load";
    private static final String TAG_SEND_MESSAGE = "tag_send_message";
    private static final String TAG_DELETE_CHAT = "tag_delete_chat";
    private static final String TAG_SEND_REPORT = "tag_send_report";
    /**
     * The summary request is cancelled with the others in onStop before REQ_DO_CHAT_SUMMARY queues
     * a new one under the same tag, so only the new one survives.
     */
    private static final String TAG_MEMORY_SUMMARY = "tag_update_memory";

    private ImageView chat_dialog_menu, img_audio;
    private CircleImageView img_send;
    private CircleImageView img_fire;
    private ListView listview_chat_dialog;
    /**
     * The field shares its name with the inner adapter class. The adapter reads the parallel lists
     * directly and keeps no copy, so every change to those lists must be followed by
     * notifyDataSetChanged on it.
     */
    private chat_dialog_adapter chat_dialog_adapter;

    //Иконка статуса онлайн в чате
    private ImageView img_online;
    //Статус онлайн пользователя в чате
    private TextView txt_online;

    //Видео звонок из диалога
    private SpinKitView progress_call;
    private ImageView img_call;

    /**
     * show_more loads the next older page when tapped; the scroll listener shows it only while the
     * very top of the list is in view and more history may exist.
     */
    private TextView show_more, txt_name;
    /**
     * Guard against double taps opening a second screen or sending a second request: it is set
     * before each navigation, reset in onResume when this screen returns, and reset by the delete
     * request's reply or error.
     */
    private boolean clicked = false;

    //Контрол кнопки с градиентом при записи голоса
    private Button gradient;

    //Контейнер с сообщением
    private EditText edit_message;

    //Индикатор голосового ввода
    private SpinKitView loader_voice;

    //Индикатор
    private SpinKitView loader;

    //Панель для вставки фотографии девушки
    private CircleImageView img_photo;

    ///Данные девушки
    private int girlfriend_id = 0, user_mess_all = 0;
    private String girlfriend_name = "", girlfriend_age = "", girlfriend_type = "",
            girlfriend_from = "", girlfriend_photo, user_id = "", no_mess_tip = "";
    /**
     * Read once in onCreate from settings; when false, the call button and the media button open
     * SubsActivity instead of CallActivity or ChatMediaActivity.
     */
    private Boolean vip = false;

    //Нижняя панель с контролами
    private View bottom_control_panel;

    //Массивы для хранения переписки
    private List<String> chat_dialog_id, chat_dialog_sender, chat_dialog_status, chat_dialog_message,
            chat_dialog_date_stamp, old_questions, old_answers;

    //История последних вопросов и ответов для запроса
    public String questions[] = new String[10], answers[] = new String[10];
    //Обработчик отправки сообщения
    private final Handler send_message_handler = new Handler();

    //Больше нет сообщений для подгрузки
    private boolean no_more_messages = false;

    //Голосовой ввод голосовых сообщений
    private SpeechRecognizer recognizer;

    //Проигрыватель голосовых сообщений
    private MediaPlayer media_player;

    /**
     * Busy flag shared by text-to-speech and the wait for a reply. speak_text refuses to start
     * while it is true; it is set when speech starts or a message enters the waiting state 3, and
     * cleared when speech ends or fails or the message becomes sent or failed.
     */
    private boolean is_speaking = false;

    /**
     * State of the header's animated dots: dots_count cycles from 0 to 3, status_text holds the
     * typing or speaking label read on every tick, and dots_runnable is built once and reused for
     * both modes.
     */
    private int dots_count = 0;
    private final Handler animation_handler = new Handler(Looper.getMainLooper());
    private String status_text = "";
    private Runnable dots_runnable;

    //Онлайн и оффлайн
    private final Handler online_offline_handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Включаем полноэкранный режим
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // The layout must be set before the insets controller and the findViewById calls below,
        // which need its views.
        setContentView(R.layout.activity_chat_dialog);
        // Passing false asks for light status bar icons, which suit the transparent bar set on the
        // next lines.
        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        insetsController.setAppearanceLightStatusBars(false);
        //Цвета для статус бара (прозрачный)
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        //Цвет для навигационной панели (черный)
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.color_black));
        //Устанавливаем ориентацию
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        //Скрываем системные навигации
        hide_system_navigations();
        // Because the decor no longer fits system windows, the root pads itself: top by the status
        // bar, bottom by the taller of the navigation bar and the keyboard. Example: a 48 px
        // navigation bar with an 800 px keyboard open gives 800 px of bottom padding; with the
        // keyboard closed it gives 48 px.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.chat_dialog_root), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            int bottomPadding = Math.max(systemBars.bottom, ime.bottom);
            v.setPadding(0, systemBars.top, 0, bottomPadding);
            return WindowInsetsCompat.CONSUMED;
        });
        //Подключаем инстанс-приложения
        appInstance = (_app) getApplication();
        //Сбрасываем флаг окончания сообщений
        no_more_messages = false;
        //Подключаем хранение настроек
        settings = getSharedPreferences(getString(R.string.app_settings), MODE_PRIVATE);
        //Подключаем редактирование настроек
        editor = settings.edit();
        //Подключаем анимацию
        fade = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade);
        shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
        //Устанавливаем текст ошибки
        no_mess_tip = getString(R.string.chat_error_sent);
        //Кнопка назад (завершить)
        ImageView img_chat_back = findViewById(R.id.img_chat_dialog_back);
        // Back goes through the dispatcher, so it behaves like the system back gesture and runs
        // any registered back callbacks.
        img_chat_back.setOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
        //Большое фото чата, показывать не всегда
        ImageView img_chat_preview = findViewById(R.id.img_chat_dialog_preview);
        //Список сообщений
        listview_chat_dialog = findViewById(R.id.listview_chat_dialog);
        //Показать еще сообщения
        show_more = findViewById(R.id.txt_chat_dialog_show_more);
        // Loads the next older page with show set to false, which keeps the current rows and
        // scroll position; while offline the tap does nothing.
        show_more.setOnClickListener(v -> {
            if (no_internet_connection(this)) return;
            REQ_LOAD_MY_DIALOG(girlfriend_id, girlfriend_name, false);
        });
        //Прокрутка к последнему сообщению при уменьшении высоты списка
        listview_chat_dialog.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // A bottom edge smaller than before means the list got shorter, as when the keyboard
            // opens; after 100 ms the last row is selected so the newest message stays in view.
            if (bottom < oldBottom) {
                listview_chat_dialog.postDelayed(() -> {
                    if (chat_dialog_adapter != null && !chat_dialog_adapter.isEmpty()) {
                        listview_chat_dialog.setSelection(chat_dialog_adapter.getCount() - 1);
                    }
                }, 100);
            }
        });
        // Drives show_more: it becomes visible only when row 0 is the first visible row, its top
        // edge is exactly at the list's top and no_more_messages is false. Any other position
        // hides it; a partly scrolled first row leaves it as it was.
        listview_chat_dialog.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Не используется
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Проверяем, находится ли пользователь в самом верху списка
                if (firstVisibleItem == 0 && totalItemCount > 0 && !no_more_messages) {
                    View firstChild = view.getChildAt(0);
                    if (firstChild != null && firstChild.getTop() == 0) { // Проверяем, что верхний край первого элемента совпадает с верхним краем списка
                        show_more.setVisibility(View.VISIBLE);
                    }
                } else {
                    show_more.setVisibility(View.GONE);
                }
            }
        });
        //Индикатор загрузки диалога
        loader = findViewById(R.id.progress_chat_dialog);
        //Меню диалога
        chat_dialog_menu = findViewById(R.id.img_chat_dialog_menu);
        chat_dialog_menu.setOnClickListener(v -> show_menu_dialog());
        //Индикатор выполнения звонка
        progress_call = findViewById(R.id.progress_call);
        //Кнопка звонка
        img_call = findViewById(R.id.img_chat_dialog_call);
        //Нижняя панелью управления
        bottom_control_panel = findViewById(R.id.bottom_chat_panel);
        //Фотография девушки
        img_photo = findViewById(R.id.img_chat_dialog_photo);
        // Same bottom rule as the root, applied to the control panel alone; the insets are
        // returned unchanged so they keep flowing to its children.
        ViewCompat.setOnApplyWindowInsetsListener(bottom_control_panel, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            int bottomPadding = Math.max(systemBars.bottom, ime.bottom);
            v.setPadding(0, 0, 0, bottomPadding);
            return insets;
        });
        // Keeps the photo below the status bar: its top margin becomes the status bar height plus
        // 16 dp. Example: a 24 px status bar at density 2.75 gives 24 + 44 = 68 px.
        ViewCompat.setOnApplyWindowInsetsListener(img_photo, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Текущие layout-параметры (должны быть ConstraintLayout.LayoutParams, если root — ConstraintLayout)
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) v.getLayoutParams();
            // Базовый отступ 16dp
            int extra = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
            lp.topMargin = systemBars.top + extra;
            v.setLayoutParams(lp);
            return insets;
        });
        //Ид имени девушки
        txt_name = findViewById(R.id.txt_chat_dialog_name);
        //Онлайн пользователя в чате
        txt_online = findViewById(R.id.txt_chat_dialog_online);
        //Иконка онлайн
        img_online = findViewById(R.id.img_chat_dialog_online);
        // The header starts as online; the random online loop started in onResume takes over from
        // here.
        txt_online.setText(getString(R.string.online));
        img_online.setImageResource(R.drawable.dot_green);
        //Градиент записи
        gradient = findViewById(R.id.button_chat_dialog_gradient);
        // The gradient stays hidden until the recognizer reports it is ready for speech.
        gradient.setVisibility(View.INVISIBLE);
        //Индикатор записи голосового сообщения
        loader_voice = findViewById(R.id.progress_voice_chat_dialog);
        //Кнопка отправить сообщение
        img_send = findViewById(R.id.img_chat_dialog_send);
        //Кнопка эксклюзивного фото
        img_fire = findViewById(R.id.img_chat_dialog_fire);
        //Кнопка голосового ввода тескта
        img_audio = findViewById(R.id.img_chat_dialog_audio);
        //Контроллер ввода сообщения
        edit_message = findViewById(R.id.edit_chat_dialog_message);
        //Создаем массивы для сообщений
        old_questions = new ArrayList<>();
        // The five chat_dialog lists are parallel: index i in each describes the same message, so
        // every add, insert at 0 or clear must touch all five. old_questions and old_answers hold
        // the user's and the girlfriend's texts in order, to build the history sent with each text
        // message.
        old_answers = new ArrayList<>();
        chat_dialog_id = new ArrayList<>();
        chat_dialog_sender = new ArrayList<>();
        chat_dialog_status = new ArrayList<>();
        chat_dialog_message = new ArrayList<>();
        chat_dialog_date_stamp = new ArrayList<>();
        //Создаем адаптер списка сообщений переписки
        chat_dialog_adapter = new chat_dialog_adapter();
        //Подключаем адаптер к списку
        listview_chat_dialog.setAdapter(chat_dialog_adapter);
        //Получаем данные об экране устройства
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        //Получаем высоту экрана пользователя
        int screenHeight = displayMetrics.heightPixels;
        //Уменьшение текста в профиле девушки
        if (screenHeight < getResources().getInteger(R.integer.screen_min_height)) {
            // Изменяем размер текста программно в SP
            txt_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            // On displays whose full pixel height is below the screen_min_height resource, the
            // header texts shrink to 14 sp and 12 sp.
            txt_online.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        }
        //Читаем входящий интент с данными девушки
        Bundle extras = getIntent().getExtras();
        //Загружаем сохраненные данные об ИД созданных записей для нашего приложения
        Set<String> stored_ids = settings.getStringSet(getString(R.string.app_girlfriends_ids), new HashSet<>());
        //Читаем активный ИД пользователя
        user_id = settings.getString("user_id", "").trim();
        // Without a connection, a non-empty stored id set, the extras and a user id, the screen
        // closes before any request is sent; the stored id set is only checked for being empty.
        if (no_internet_connection(this) || stored_ids.isEmpty() || extras == null || user_id.isEmpty()) {
            finish();
            return;
        }
        //Статус пользователя Vip
        vip = settings.getBoolean("user_vip", false);
        //Кол-во сообщения пользователя
        user_mess_all = settings.getInt("user_mess_all", 0);
        //Читаем информацию о девушке
        girlfriend_id = extras.getInt("girlfriend_id");
        //Имя девушки
        girlfriend_name = extras.getString("girlfriend_name", "").trim();
        //Возраст девушки
        girlfriend_age = extras.getString("girlfriend_age", "").trim();
        //Тип девушки
        girlfriend_type = extras.getString("girlfriend_type", "").trim();
        //Место нахождения девушки
        girlfriend_from = extras.getString("girlfriend_from", "").trim();
        //Фото девушки
        girlfriend_photo = extras.getString("girlfriend_photo", "").trim();
        // getInt returns 0 when the girlfriend_id extra is absent, and 0 counts as invalid here,
        // as does any missing text or a photo that is not an http or https link.
        if (girlfriend_id == 0 || girlfriend_name.isEmpty() || girlfriend_age.isEmpty() || girlfriend_type.isEmpty() || girlfriend_from.isEmpty() || (!girlfriend_photo.startsWith("https://") && !girlfriend_photo.startsWith("http://"))) {
            finish();
            return;
        }
        //Кнопка позвонить
        img_call.setOnClickListener(v -> show_call(girlfriend_id, girlfriend_name, girlfriend_photo));
        //Ограничение длины имени
        String processed_girlfriend_name = (girlfriend_name.length() >= getResources().getInteger(R.integer.max_len_name_girlfriend_profile)) ? girlfriend_name.substring(0, getResources().getInteger(R.integer.max_len_name_girlfriend_profile)) + "..." : girlfriend_name;
        // Names at least as long as the max_len_name_girlfriend_profile resource are cut to that
        // length and given "...". Example: with a limit of 10, an 11-letter name shows its first
        // 10 letters plus "..."; because the test is >=, a name of exactly 10 letters also gets
        // "...".
        txt_name.setText(processed_girlfriend_name);
        // Tapping the name or the small photo opens the profile screen through the clicked guard.
        txt_name.setOnClickListener(v -> show_girlfriend_profile(girlfriend_id, girlfriend_photo));
        img_photo.setOnClickListener(v -> show_girlfriend_profile(girlfriend_id, girlfriend_photo));
        Glide.with(this)
                .load(girlfriend_photo)
                .centerCrop()
                .placeholder(R.drawable.progress_animation)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(img_photo);
        // The large preview photo is shown only when the chat_preview setting is on; otherwise it
        // is removed from the layout.
        if (settings.getBoolean("chat_preview", false)) {
            img_chat_preview.setVisibility(View.VISIBLE);
            Glide.with(this)
                    .load(girlfriend_photo)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(img_chat_preview);
        } else {
            img_chat_preview.setVisibility(View.GONE);
        }
        //Кнопка "Отправить сообщение"
        img_send.setOnClickListener(v -> {
            //Если нет интернета
            if (no_internet_connection(this)) {
                Toast.makeText(getApplicationContext(), getString(R.string.error_internet_conn), Toast.LENGTH_SHORT).show();
                return;
            }
            // Empty or whitespace-only text shakes the field, without restarting a shake already
            // running, and sends nothing; otherwise the trimmed text goes out as type 1, a plain
            // text message.
            if (edit_message.getText() != null) {
                //Если задан нулевой текст сообщения
                if (edit_message.getText().toString().trim().equalsIgnoreCase("")) {
                    if (edit_message.getAnimation() == null) {
                        edit_message.startAnimation(shake);
                    }
                    return;
                }
                //Выполняем отправку сообщения в чате для привязанного ИД пользователя
                send_message(user_id, edit_message.getText().toString().trim(), "", 1);
            }
        });
        //Кнопка голосового ввода тескта
        img_audio.setOnClickListener(v -> {
            //Если нет интернета
            if (no_internet_connection(this)) {
                Toast.makeText(this, R.string.error_internet_conn, Toast.LENGTH_SHORT).show();
                return;
            }
            //Если разрешение получено на голосовой ввод текста
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                //Начинаем распознавание голоса
                start_recognize_audio();
            } else {
                // Request code 2 is matched in onRequestPermissionsResult, which starts
                // recognition if the permission is granted there.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 2);
            }
        });
        //Кнопка эксклюзивного фото
        img_fire.setOnClickListener(v -> show_menu_ex_dialog());
        //Загружаем диалог
        show_loading();
        // The first load uses show set to true: it clears the lists, fetches the newest page and
        // scrolls to the bottom, while show_loading keeps the list and controls hidden until then.
        REQ_LOAD_MY_DIALOG(girlfriend_id, girlfriend_name, true);
    }

    /**
     * Runs on every return to the screen, so the text-to-speech progress listener is set again
     * each time; onStop removes it.
     */
    @Override
    public void onResume() {
        super.onResume();
        //Обнуляем кнопки
        clicked = false;
        hide_system_navigations();
        //Запускаем онлайн и оффлайн
        start_online_offline();
        //Если есть TTS
        if (appInstance != null && appInstance.isTtsReady()) {
            //Регистрируем прогресс
            appInstance.getTts().setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                    is_speaking = true;
                    runOnUiThread(() -> {
                        if (online_offline_handler != null)
                            online_offline_handler.removeCallbacksAndMessages(null);
                        // While speaking, the random online loop is stopped and the header shows
                        // the speaking label with red dots.
                        start_dots_animation(true);
                    });
                }

                @Override
                public void onDone(String utteranceId) {
                    is_speaking = false;
                    runOnUiThread(() -> {
                        // Both handlers are cleared so neither the dots nor an old online loop
                        // keeps running; the header returns to online at once and the random loop
                        // restarts after the delay_time_2000 resource. onError below resets the
                        // same way.
                        if (animation_handler != null) animation_handler.removeCallbacksAndMessages(null);
                        if (online_offline_handler != null) online_offline_handler.removeCallbacksAndMessages(null);
                        stop_dots_animation();
                        //Запускаем отложенный онлайн
                        if (online_offline_handler != null) online_offline_handler.postDelayed(ChatDialogActivity.this::start_online_offline, getResources().getInteger(R.integer.delay_time_2000));
                        txt_online.setText(getString(R.string.online));
                        img_online.setImageResource(R.drawable.dot_green);
                    });
                }

                @Override
                public void onError(String utteranceId) {
                    is_speaking = false;
                    runOnUiThread(() -> {
                        if (animation_handler != null) animation_handler.removeCallbacksAndMessages(null);
                        if (online_offline_handler != null) online_offline_handler.removeCallbacksAndMessages(null);
                        stop_dots_animation();
                        if (online_offline_handler != null) online_offline_handler.postDelayed(ChatDialogActivity.this::start_online_offline, getResources().getInteger(R.integer.delay_time_2000));
                        txt_online.setText(getString(R.string.online));
                        img_online.setImageResource(R.drawable.dot_green);
                    });
                }
            });
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A full load cut off by onStop is sent again.
        if (loader.getVisibility() == View.VISIBLE) REQ_LOAD_MY_DIALOG(girlfriend_id, girlfriend_name, true);
    }

    @Override
    protected void onStop() {
        // Leaving the screen stops voice input and speech, releases the player, and drops every
        // queued callback and request, so no reply lands on a stopped screen.
        if (recognizer != null) {
            try {
                recognizer.cancel();
            } catch (Exception ignored) {
            }
            toggleVoiceUI(false);
        }
        // Stopping speech here does not fire onDone for the listener removed next, which is why
        // is_speaking is cleared by hand a few lines below.
        if (appInstance != null && appInstance.isTtsReady()) {
            try {
                appInstance.getTts().stop();
                appInstance.getTts().setOnUtteranceProgressListener(null);
            } catch (Exception ignored) {
            }
        }
        if (media_player != null) {
            try {
                if (media_player.isPlaying()) {
                    media_player.stop();
                }
                media_player.release();
            } catch (Exception ignored) {
            }
            media_player = null;
        }
        // A message still waiting for its send or its reply is marked failed, as both are dropped
        // below, so the input is enabled again on return.
        if (!chat_dialog_status.isEmpty() && chat_dialog_status.get(chat_dialog_status.size() - 1).equals("3"))
            updateStatusError();
        // Clears the online loop, the dots and a user message still waiting in
        // send_message_handler for its randomized delay, so none of them runs while the screen is
        // stopped.
        is_speaking = false;
        if (online_offline_handler != null) online_offline_handler.removeCallbacksAndMessages(null);
        if (animation_handler != null) animation_handler.removeCallbacksAndMessages(null);
        if (send_message_handler != null) send_message_handler.removeCallbacksAndMessages(null);
        // Pending loads, sends, deletes, reports and summaries are dropped; a send dropped here
        // has already been marked failed above.
        if (appInstance != null) {
            appInstance.cancelPendingRequests(TAG_DIALOG_LOAD);
            appInstance.cancelPendingRequests(TAG_SEND_MESSAGE);
            appInstance.cancelPendingRequests(TAG_DELETE_CHAT);
            appInstance.cancelPendingRequests(TAG_SEND_REPORT);
            appInstance.cancelPendingRequests(TAG_MEMORY_SUMMARY);
        }
        // Queued after the cancels above; queuing it earlier would let the TAG_MEMORY_SUMMARY
        // cancel drop it straight away.
        REQ_DO_CHAT_SUMMARY();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // onStop only cancels recognition; the recognizer is released for good here.
        if (recognizer != null) {
            try {
                recognizer.destroy();
            } catch (IllegalArgumentException ignored) {
            }
            recognizer = null;
        }
        if (appInstance != null && appInstance.getTts() != null) {
            try {
                appInstance.getTts().setOnUtteranceProgressListener(null);
            } catch (Exception ignored) {
            }
        }
        if (animation_handler != null) animation_handler.removeCallbacksAndMessages(null);
        if (online_offline_handler != null) online_offline_handler.removeCallbacksAndMessages(null);
        if (send_message_handler != null) send_message_handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Reads a reply aloud through the application's shared text-to-speech; it returns silently
     * when offline, already speaking, finishing, given null, left with no text after cleaning, or
     * when text-to-speech is not ready.
     */
    public void speak_text(String text) {
        //Если нет интернета
        if (no_internet_connection(this)) return;
        if (is_speaking) return;
        if (isFinishing()) return;
        if (text == null) return;
        text = text.replaceAll("\\(.*?\\)", "").replaceAll("\\[.*?]", "").replaceAll("\\{.*?\\}", "").replaceAll("\\*.*?\\*", "").replaceAll("(https?://|www\\.)[^\\s/$.?#].\\S*", "").replaceAll("[\\uD83C-\\uDBFF\\uDC00-\\uDFFF\\u2600-\\u27BF\\uE000-\\uF8FF\\u2010-\\u2031\\u2300-\\u23FF\\u2B50\\u3299\\u3297\\u203C\\u2049\\u2122\\u2139\\u2194-\\u21AA\\u303D\\u3030]", "").trim();
        if (text.isEmpty()) return;
        //Повторно проверяем, не идет ли уже озвучка
        if (is_speaking) return;
        //Выбираем только если TTS доступен
        if (appInstance == null || !appInstance.isTtsReady()) return;
        TextToSpeech tts = appInstance.getTts();
        String engine = tts.getDefaultEngine();
        //Работаем только с Google TTS
        if (engine != null && engine.equals("com.google.android.tts")) {
            boolean is_ru = false;
            //Берем язык интерфейса
            Locale locale = ConfigurationCompat.getLocales(getResources().getConfiguration()).get(0);
            if (locale != null && locale.getLanguage().equalsIgnoreCase("ru")) {
                is_ru = true;
            }
            Locale target_locale;
            if (is_ru) {
                target_locale = new Locale("ru", "RU");
            } else {
                target_locale = Locale.US;
            }
            //Устанавливаем язык
            tts.setLanguage(target_locale);
            String selected_voice;
            if (is_ru) {
                //Голос по умолчанию зависит от языка
                selected_voice = "ru-ru-x-dfc-network";
            } else {
                selected_voice = "en-us-x-sfg-network";
            }
            // A voice name saved in settings overrides the language default.
            String saved_voice = settings.getString("girlfriend_voice_id", selected_voice);
            //Поиск голосов для девушки
            try {
                Set<Voice> voices = tts.getVoices();
                boolean voice_found = false;
                //Ищем точное совпадение
                for (Voice voice : voices) {
                    if (voice.getName().equalsIgnoreCase(saved_voice)) {
                        tts.setVoice(voice);
                        voice_found = true;
                        break;
                    }
                }
                //Если сохраненный голос не нашли, берем подходящий из списка
                if (!voice_found) {
                    for (Voice voice : tts.getVoices()) {
                        //Язык должен совпадать
                        if (!voice.getLocale().getLanguage().equals(target_locale.getLanguage())) continue;
                        String name = voice.getName().toLowerCase();
                        //Отфильтровываем только женские и локальные голоса
                        if (!name.replace("female", "").contains("male") && (name.contains("female") || name.contains("local"))) {
                            tts.setVoice(voice);
                            break;
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            //Тональность голоса (1.0 - обычная)
            tts.setPitch(1.0f);
            //Скорость речи (можно 0.9-0.95 для естественности)
            tts.setSpeechRate(0.95f);
            //Естественный ритм
            String ssml_text = text.replace("...", " <break time=\"900ms\"/> ")//Пауза на многоточие
                    .replace(".", " <break time=\"600ms\"/> ")//Пауза после точки
                    .replace(",", " <break time=\"300ms\"/> ")//Пауза после запятой
                    .replace("!", " ! <break time=\"700ms\"/> ")//Пауза после восклицания
                    .replace("?", " ? <break time=\"800ms\"/> ");//Пауза после вопроса
            // The ellipsis is replaced before the single dot so "..." gets one 900 ms break
            // instead of three 600 ms ones, and the break tags contain no dots, commas or marks,
            // so later replacements leave them alone. Example: "Hi, you?" becomes "Hi <break
            // time="300ms"/>  you ? <break time="800ms"/> " and is then wrapped in a speak
            // element.
            ssml_text = "<speak>" + ssml_text + "</speak>";
            //Громкость голоса
            Bundle params = new Bundle();
            params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f);
            params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC);
            // QUEUE_FLUSH drops anything still queued, the timestamp makes each utterance id
            // distinct, and is_speaking is set at once so further taps are ignored until the
            // progress listener clears it.
            tts.speak(ssml_text, TextToSpeech.QUEUE_FLUSH, params, "chat_girl_" + System.currentTimeMillis());
            is_speaking = true;
        }
    }

    private void start_online_offline() {
        // Clearing first keeps a single loop on this handler even when it is restarted from
        // several places.
        online_offline_handler.removeCallbacksAndMessages(null);
        online_offline_handler.post(new Runnable() {
            @Override
            public void run() {
                // random_number runs from 0 to 99: values 0 to 80 (81 of 100) show online for
                // 10000 to 19999 ms, values 81 to 99 show offline for 3000 to 6999 ms, and the
                // runnable then reposts itself until a handler clear stops it.
                int random_number = (int) (Math.random() * 100);
                int next_status_delay;
                if (random_number <= 80) {
                    // Примерно в 80% случаев онлайн
                    txt_online.setText(getString(R.string.online));
                    img_online.setImageResource(R.drawable.dot_green);
                    next_status_delay = (int) (Math.random() * 10000) + 10000; // Онлайн 10-20 секунд
                } else {
                    // Иначе оффлайн
                    txt_online.setText(getString(R.string.chat_offline));
                    img_online.setImageResource(R.drawable.dot_gray);
                    next_status_delay = (int) (Math.random() * 4000) + 3000;
                }
                online_offline_handler.postDelayed(this, next_status_delay);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //Если получено разрешение RECORD_AUDIO на голосовой ввод
        if (requestCode == 2) {
            // Recognition starts only when the first result is a grant; a denial or an empty
            // result array leaves the screen as it was.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    start_recognize_audio();
                } catch (Exception e) {
                    toggleVoiceUI(false);
                    //Показываем сообщение об ошибке
                    Toast.makeText(getApplicationContext(), getString(R.string.chat_dialog_speech_error), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Builds a fresh recognizer for every tap, since the previous one is destroyed first, then
     * starts listening with a listener that locks the input while speech is captured.
     */
    private void start_recognize_audio() {
        //Если был активный recognizer нужно его завершить
        if (recognizer != null) {
            try {
                recognizer.destroy();
            } catch (Exception ignored) {
            }
            recognizer = null;
        }
        //Для Huawei/Honor используем сервис распознавания Google
        try {
            // For the two manufacturers matched here the recognizer is bound to one named
            // recognition service component; on other devices, or if creating it throws, the
            // system default recognizer is used.
            String make = Build.MANUFACTURER.toLowerCase();
            if (make.contains("huawei") || make.contains("honor")) {
                recognizer = SpeechRecognizer.createSpeechRecognizer(this, new ComponentName("com.google.android.googlequicksearchbox", "com.google.android.voicesearch.service.SpeechRecognitionService"));
            } else {
                recognizer = SpeechRecognizer.createSpeechRecognizer(this);
            }
        } catch (Exception e) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(this);
        }
        // Free-form recognition in the language of the user_lang resource.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        //Локализованная версия
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, getString(R.string.user_lang));
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        // onReadyForSpeech locks the input and shows the gradient; results, errors and end of
        // speech each restore it, so toggleVoiceUI(false) may run twice for one utterance.
        recognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle params) {
                toggleVoiceUI(true);
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
            }

            // Only the first, best-ranked match is kept, and it replaces whatever text was already
            // in the field instead of being appended.
            @Override
            public void onResults(Bundle results) {
                //Получаем массив распознанных слов
                ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                //Если распознали хотя-бы одно слово
                if (matches != null && !matches.isEmpty()) {
                    //В контролер ввода выводим лучший вариант распознавания
                    edit_message.setText(matches.get(0));
                }
                //Возвращаем как было
                toggleVoiceUI(false);
            }

            @Override
            public void onError(int error) {
                toggleVoiceUI(false);
                Toast.makeText(getApplicationContext(), getString(R.string.chat_dialog_speech_error), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onEndOfSpeech() {
                toggleVoiceUI(false);
            }

            @Override
            public void onBeginningOfSpeech() {
            }

            @Override
            public void onRmsChanged(float rmsdB) {
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
            }

            @Override
            public void onEvent(int eventType, Bundle params) {
            }
        });
        try {
            // A SecurityException from startListening is reported as voice input being unavailable
            // and the controls are restored.
            recognizer.startListening(intent);
        } catch (SecurityException e) {
            toggleVoiceUI(false);
            Toast.makeText(getApplicationContext(), getString(R.string.chat_dialog_speech_unavailable), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Listening disables all input through active_input and shows the gradient and voice spinner;
     * not listening does the opposite, using INVISIBLE so the views keep their space in the
     * layout.
     */
    private void toggleVoiceUI(boolean isListening) {
        active_input(!isListening);
        int visibility = isListening ? View.VISIBLE : View.INVISIBLE;
        gradient.setVisibility(visibility);
        loader_voice.setVisibility(visibility);
    }

    private void start_dots_animation(boolean is_speaking_mode) {
        // Any running tick is removed first, so switching from typing to speaking never leaves two
        // loops posting the same runnable.
        animation_handler.removeCallbacks(dots_runnable);
        int dot_icon = is_speaking_mode ? R.drawable.dot_red : R.drawable.dot_orange;
        status_text = is_speaking_mode ? getString(R.string.chat_speaking) : getString(R.string.chat_typing);
        dots_count = 0;
        if (dots_runnable == null) {
            dots_runnable = new Runnable() {
                @Override
                public void run() {
                    // Each tick moves dots_count one step and appends that many dots, then reposts
                    // after the delay_time_500 resource. Example: ticks give "label.", "label..",
                    // "label...", "label", then start again.
                    dots_count = (dots_count + 1) % 4;
                    String dots = switch (dots_count) {
                        case 1 -> ".";
                        case 2 -> "..";
                        case 3 -> "...";
                        default -> "";
                    };
                    txt_online.setText(status_text + dots);
                    animation_handler.postDelayed(this, getResources().getInteger(R.integer.delay_time_500));
                }
            };
        }
        // The icon and plain label are set at once; the immediate post then shows the first dot.
        img_online.setImageResource(dot_icon);
        txt_online.setText(status_text);
        animation_handler.post(dots_runnable);
    }

    /**
     * Only stops the ticks; the callers reset the header text and icon themselves.
     */
    private void stop_dots_animation() {
        if (animation_handler != null && dots_runnable != null) {
            animation_handler.removeCallbacks(dots_runnable);
        }
    }

    /**
     * Appends one message to all five parallel lists and routes it by sender: a user message is
     * queued for sending, and any other sender is treated as a girlfriend reply. The row starts
     * with status 1, which handleUserMessage turns into 3 straight away.
     */
    private void send_message(String user_id, String message, String ask_photo_text, int type) {
        //Формируем дату отправки
        SimpleDateFormat date_format = new SimpleDateFormat("HH:mm", Locale.getDefault());
        String time = date_format.format(new Date());
        String date_stamp = getString(R.string.chat_stamp_today) + ", " + time;
        //Добавляем новое сообщение в список
        //ИД сообщения
        chat_dialog_id.add(String.valueOf(System.currentTimeMillis()));
        //ИД отправителя
        chat_dialog_sender.add(user_id);
        //Статус отправки
        chat_dialog_status.add("1");
        //Время отправки
        chat_dialog_date_stamp.add(date_stamp);
        //Содержание сообщения
        String display_message = (!ask_photo_text.trim().isEmpty() && type == 3) ? message + " (" + ask_photo_text + ")" : message;
        // For type 3 with a request text the row shows the message followed by that text in
        // parentheses, e.g. message "A" with text "B" shows "A (B)"; the request still receives
        // the two separately. A sender equal to this screen's user id, ignoring case, takes the
        // user path.
        chat_dialog_message.add(display_message);
        //Если отправитель юзер
        if (user_id.trim().equalsIgnoreCase(this.user_id)) handleUserMessage(message, ask_photo_text, type);
            //Иначе отправитель девушка
        else handleGirlfriendResponse(message, type);
        //Сообщаем адаптеру
        chat_dialog_adapter.notifyDataSetChanged();
        //Плавно перемещем к последнему сообщению
        scroll_chat_to_bottom();
    }

    /**
     * Only text messages (type 1) enter the question history. The field is cleared, the row goes
     * to waiting (3), which starts the typing dots, and input stays locked until a reply or
     * failure. The history is rebuilt inside the delayed action, so it reflects the lists when the
     * request is actually sent.
     */
    private void handleUserMessage(String message, String ask_photo_text, int type) {
        if (type == 1) old_questions.add(message);
        edit_message.setText("");
        change_last_mess_status(3);
        active_input(false);
        send_message_handler.postDelayed(() -> {
            if (type == 1) fill_answers_questions();
            REQ_SEND_MESSAGE(user_id, String.valueOf(girlfriend_id), message, ask_photo_text, type);
        }, rand_send_chat_delay());
    }

    /**
     * Only text replies (type 1) join the answer history and are saved under the chat_last_
     * settings keys together with this girlfriend's profile data; photo replies change neither.
     */
    private void handleGirlfriendResponse(String message, int type) {
        if (type == 1) {
            old_answers.add(message);
            //Сохраняем последнюю отправку сообщений в чате
            editor.putString("chat_last_girlfriend_id", String.valueOf(girlfriend_id))
                    .putString("chat_last_girlfriend_name", girlfriend_name)
                    .putString("chat_last_girlfriend_age", girlfriend_age)
                    .putString("chat_last_girlfriend_type", girlfriend_type)
                    .putString("chat_last_girlfriend_from", girlfriend_from)
                    .putString("chat_last_girlfriend_photo", girlfriend_photo)
                    .putString("chat_last_girlfriend_mess", message)
                    .apply();
        }
    }

    /**
     * The 300 ms delay lets the list take in the new row before the last position is selected.
     */
    private void scroll_chat_to_bottom() {
        listview_chat_dialog.postDelayed(() -> {
            if (!chat_dialog_adapter.isEmpty()) {
                listview_chat_dialog.setSelection(chat_dialog_adapter.getCount() - 1);
            }
        }, 300);
    }

    /**
     * Only the last row changes, since only the newest message can be waiting. Status 3 sets
     * is_speaking and swaps the online loop for typing dots; 1 or 2 re-enables input, clears
     * is_speaking, shows online at once and restarts the random loop after the delay_time_2000
     * resource. Any other number is stored as 3; an empty list changes nothing.
     */
    private void change_last_mess_status(int status) {
        //Если список статусов не пуст
        if (chat_dialog_status != null && !chat_dialog_status.isEmpty()) {
            String status_value = status == 1 ? "1" : status == 2 ? "2" : "3";
            //Изменяем последний элемент
            chat_dialog_status.set(chat_dialog_status.size() - 1, status_value);
            if (status == 3) {
                is_speaking = true;
                animation_handler.removeCallbacksAndMessages(null);
                online_offline_handler.removeCallbacksAndMessages(null);
                start_dots_animation(false);
            } else {
                //Включаем ввод и возвращаем статус онлайн
                active_input(true);
                is_speaking = false;
                txt_online.setText(getString(R.string.online));
                img_online.setImageResource(R.drawable.dot_green);
                animation_handler.removeCallbacksAndMessages(null);
                online_offline_handler.removeCallbacksAndMessages(null);
                online_offline_handler.postDelayed(ChatDialogActivity.this::start_online_offline, getResources().getInteger(R.integer.delay_time_2000));
            }
        }
    }

    //Показываем лоадер по-умолчанию
    private void show_loading() {
        //Список сообщений
        listview_chat_dialog.setVisibility(View.INVISIBLE);
        // Stops a fade still running from an earlier show_chat_dialog so the list really stays
        // hidden while loading.
        listview_chat_dialog.clearAnimation();
        //Показать еще сообщения
        show_more.setVisibility(View.INVISIBLE);
        //Нижняя панель управления
        bottom_control_panel.setVisibility(View.INVISIBLE);
        //Индикатор звонка
        progress_call.setVisibility(View.INVISIBLE);
        //Индикатор голосового ввода
        loader_voice.setVisibility(View.INVISIBLE);
        //Градиент голосового ввода
        gradient.setVisibility(View.INVISIBLE);
        //Кнопка позвонить
        img_call.setVisibility(View.INVISIBLE);
        //Меню диалога
        chat_dialog_menu.setVisibility(View.INVISIBLE);
        //Включаем лоадер
        loader.setVisibility(View.VISIBLE);
    }

    /**
     * Reverses show_loading; scroll set to true also jumps to the newest row once the list has
     * laid out the data.
     */
    private void show_chat_dialog(boolean scroll) {
        //Обновляем список сообщений.
        chat_dialog_adapter.notifyDataSetChanged();
        //Список сообщений
        listview_chat_dialog.setVisibility(View.VISIBLE);
        // The fade starts only when no animation is attached, so repeated calls don't restart it.
        if (listview_chat_dialog.getAnimation() == null) {
            listview_chat_dialog.startAnimation(fade);
        }
        bottom_control_panel.setVisibility(View.VISIBLE);
        //Градиент голосового ввода
        gradient.setVisibility(View.INVISIBLE);
        //Отключаем лоадер
        loader.setVisibility(View.INVISIBLE);
        //Индикатор голосового ввода
        loader_voice.setVisibility(View.INVISIBLE);
        //Индикатор звонка
        progress_call.setVisibility(View.VISIBLE);
        //Меню диалога
        chat_dialog_menu.setVisibility(View.VISIBLE);
        //Кнопка позвонить
        img_call.setVisibility(View.VISIBLE);
        // Posting defers the selection until after the layout pass triggered by
        // notifyDataSetChanged.
        if (scroll && !chat_dialog_adapter.isEmpty()) {
            listview_chat_dialog.post(() -> listview_chat_dialog.setSelection(chat_dialog_adapter.getCount() - 1));
        }
    }

    /**
     * Asks the server to summarize this chat; both response handlers are empty, so success and
     * failure look the same to the screen. It runs from onStop, once per stop, and is skipped
     * while offline.
     */
    private void REQ_DO_CHAT_SUMMARY() {
        //Если нет интернета
        if (no_internet_connection(this)) return;
        //Формируем ссылку запроса
        String site_url = getString(R.string.var_app_site) + getString(R.string.app_php_update_memory);
        //Выполняем запрос через библиотеку Volley
        StringRequest stringRequest = new StringRequest(Request.Method.POST, site_url, response -> {

        }, volleyError -> {

        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("action", "summarize_girlfriend_chat");
                params.put("girlfriend_id", String.valueOf(girlfriend_id));
                //Добавляем базу параметров
                put_base_req_params(params);
                return params;
            }
        };
        // One attempt with a 25 second timeout and no retries.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        _app.getInstance().addToRequestQueue(stringRequest, TAG_MEMORY_SUMMARY);
    }

    /**
     * Sends a user message or photo request: type 1 goes to the text endpoint with the 10 question
     * and answer pairs, other types to the photo endpoint. The girlfriend_id parameter here is a
     * String and hides the int field of the same name.
     */
    private void REQ_SEND_MESSAGE(String user_id, String girlfriend_id, String message, String ask_photo_text, int type) {
        //Сбрасываем текст ошибки отправки
        no_mess_tip = getString(R.string.chat_error_sent);
        //Формируем ссылку запроса
        String site_url = getString(R.string.var_app_site) + getString(type == 1 ? R.string.app_php_chat_send_mess : R.string.app_php_chat_send_photo);
        //Выполняем запрос через библиотеку Volley
        StringRequest stringRequest = new StringRequest(Request.Method.POST, site_url, response -> {
            //Если формы нет на месте (нужно дополнительно проверить)
            if (!isFinishing()) {
                //Убираем пробелы
                response = response.trim();
                // Markers are tested in order: the quoted block marker opens BlockActivity, the
                // VIP marker triggers the limit handling, and only then is a success reply
                // accepted; all three mark the message failed except a success.
                if (response.toLowerCase().contains("'user_in_block_status'")) {
                    handleErrorWithActivity(BlockActivity.class);
                } else if (response.toLowerCase().contains("need_activate_vip_status")) {
                    handleVipLimit();
                } else if (response.contains("success") && response.contains("_")) {
                    change_last_mess_status(1);
                    response = response.substring(response.indexOf("_") + 1);
                    send_message(String.valueOf(girlfriend_id), response, "", type);
                    // Replies are spoken only when the chat_speak_mess setting is on.
                    if (settings.getBoolean("chat_speak_mess", false)) {
                        speak_text(response);
                    }
                    // Once the user's message count read in onCreate reaches the
                    // active_user_mess_all resource, the rate dialog is offered a single time:
                    // girl_ask_rate_app is saved before the delayed dialog, so later replies skip
                    // it even if the dialog never appeared.
                    if (user_mess_all >= getResources().getInteger(R.integer.active_user_mess_all)) {
                        if (!settings.getBoolean("user_girl_rate_app", false) && !settings.getBoolean("girl_ask_rate_app", false)) {
                            //Показываем диалог с задержкой после пришедшего ответа
                            editor.putBoolean("girl_ask_rate_app", true);
                            editor.apply();
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                if (!isFinishing()) {
                                    //Показываем диалог с просьбой оценить приложение девушкой
                                    show_rate_girl_dialog(girlfriend_photo);
                                }
                            }, getResources().getInteger(R.integer.delay_time_12000));
                        }
                    }
                } else {
                    // A response with none of the known markers is treated as a failed send.
                    updateStatusError();
                }
            }
        }, error -> updateStatusError()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("action", "send_to_chat");
                params.put("sender", user_id);
                params.put("recipient", girlfriend_id);
                params.put("message", message);
                //Если это сообщение пользователь заказал запрос на фото
                if (!ask_photo_text.trim().isEmpty()) params.put("ask_photo_text", ask_photo_text);
                //Если запрос типа сообщение
                if (type == 1) {
                    //Передаем историю вопросов и ответов
                    for (int i = 0; i < 10; i++) {
                        // Pair 1 holds the question before the current one and the latest answer,
                        // pair 2 the ones before them, and so on; slots without history are sent
                        // as empty strings by fill_answers_questions.
                        params.put("old_question_" + (i + 1), questions[i]);
                        params.put("old_answer_" + (i + 1), answers[i]);
                    }
                }
                //Добавляем базу параметров
                put_base_req_params(params);
                return params;
            }
        };
        // One attempt with a 15 second timeout; the error handler marks the message failed.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        _app.getInstance().addToRequestQueue(stringRequest, TAG_SEND_MESSAGE);
    }


    /**
     * Marks the newest row failed (2), which also unlocks the input, and redraws the list so the
     * error icon and copy button appear.
     */
    private void updateStatusError() {
        change_last_mess_status(2);
        chat_dialog_adapter.notifyDataSetChanged();
    }

    /**
     * Marks the message failed, then opens the given screen unless the screen is finishing or
     * another screen is already being opened.
     */
    private void handleErrorWithActivity(Class<?> activity_class) {
        updateStatusError();
        if (!isFinishing() && !clicked) {
            clicked = true;
            startActivity(new Intent(this, activity_class));
        }
    }

    /**
     * After the failure is marked, the error icon's tip switches to the VIP text. Users without
     * the user_rate_app flag get the rate dialog first; the others go to SubsActivity.
     */
    private void handleVipLimit() {
        updateStatusError();
        no_mess_tip = getString(R.string.chat_error_sent_vip);
        if (!settings.getBoolean("user_rate_app", false)) {
            show_rate_limit_dialog();
        } else {
            handleErrorWithActivity(SubsActivity.class);
        }
    }

    public static boolean is_image_link(String link) {
        int count = 0;
        if (link.trim().toLowerCase().contains("http") && link.trim().toLowerCase().contains("://"))
            count++;
        if (link.trim().toLowerCase().contains(".jpg") || link.trim().toLowerCase().contains(".jpeg") || link.trim().toLowerCase().contains(".png") || link.trim().toLowerCase().contains(".gif"))
            count++;
        if (count >= 2) return true;
        return false;
    }

    //Включаем или отключаем элементы ввода
    public void active_input(boolean active) {
        //Блокируем или разблокируем елементы
        img_send.setEnabled(active);
        img_fire.setEnabled(active);
        img_audio.setEnabled(active);
        img_photo.setEnabled(active);
        img_call.setEnabled(active);
        //Контейнер ввода
        edit_message.setEnabled(active);
        //Меню чата
        chat_dialog_menu.setEnabled(active);
        //Заголовок - имя девушки
        txt_name.setEnabled(active);
        //Индикатор звонка
        progress_call.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Copies the latest history into the fixed 10-slot arrays, newest first. Questions skip the
     * last entry, the message being sent now. Example: questions [q1, q2, q3] and answers [a1, a2]
     * give questions q2, q1, "", … and answers a2, a1, "", …; older entries beyond 10 are left
     * out.
     */
    public void fill_answers_questions() {
        int questions_size = old_questions.size();
        int answers_size = old_answers.size();
        for (int i = 0; i < 10; i++) {
            //С конца массива, пропуская последний вопрос
            int index = (questions_size - (i + 2));
            if (index >= 0) {
                questions[i] = old_questions.get(index);
            } else {
                questions[i] = "";
            }
            //С конца массива
            index = (answers_size - (i + 1));
            if (index >= 0) {
                answers[i] = old_answers.get(index);
            } else {
                answers[i] = "";
            }
        }
    }

    //Запрашиваем данные из сайта
    private void REQ_LOAD_MY_DIALOG(int girlfriend_id, String girlfriend_name, boolean show) {
        //Формируем ссылку запроса
        String site_url = getString(R.string.var_app_site) + getString(R.string.app_php_chat_load_dialog);
        //Выполняем запрос через библиотеку Volley
        StringRequest stringRequest = new StringRequest(Request.Method.POST, site_url, response -> {
            //Если формы нет на месте (нужно дополнительно проверить)
            if (isFinishing()) return;
            // Volley delivers this on the main thread, so parsing updates the lists and views
            // directly; an exception other than a JSON error lands in the catch below.
            try {
                response = response.trim();
                //Главный метод загрузки данных
                parse_my_dialog(response.trim(), show);
            } catch (Exception e) {
                Toast.makeText(this, getString(R.string.chat_dialog_load_error), Toast.LENGTH_SHORT).show();
                // The chat and its menu come back, so the load can be retried from there.
                if (show) show_chat_dialog(false);
            }
        }, error -> {
            Toast.makeText(this, getString(R.string.chat_dialog_load_error), Toast.LENGTH_SHORT).show();
            if (show) show_chat_dialog(false);
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("action", "load_girlfriend_dialog");
                params.put("girlfriend_id", String.valueOf(girlfriend_id));
                params.put("girlfriend_name", girlfriend_name);
                // A full load sends last_id 0; a page load sends the id of the topmost, oldest
                // row. An id that is not a number or does not fit an int, such as a local
                // timestamp, also leaves 0.
                int last_item_id = 0;
                if (!show && !chat_dialog_id.isEmpty()) {
                    // Безопасное преобразование ID
                    try {
                        last_item_id = Integer.parseInt(chat_dialog_id.get(0));
                    } catch (NumberFormatException e) {
                    }
                }
                params.put("last_id", String.valueOf(last_item_id));
                //Добавляем базу параметров
                put_base_req_params(params);
                return params;
            }
        };
        // One attempt with a 25 second timeout; a failure shows the load error and, for a full
        // load, brings the chat back.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        _app.getInstance().addToRequestQueue(stringRequest, TAG_DIALOG_LOAD);
    }

    /**
     * Merges one JSON page into the lists: a full load (show true) replaces everything and scrolls
     * to the bottom, while a page load puts the older rows on top and keeps the reader's place. A
     * response that is not a JSON array closes the screen.
     */
    public void parse_my_dialog(String response, boolean show) {
        JSONArray myJson;
        int firstVisibleItem = 0;
        int topOffset = 0;
        try {
            myJson = new JSONArray(response);

            // Before inserting, the first visible position and its pixel offset below the list
            // padding are saved so the view can be put back over the same row.
            if (!show) {
                firstVisibleItem = listview_chat_dialog.getFirstVisiblePosition();
                View firstChild = listview_chat_dialog.getChildAt(0);
                topOffset = (firstChild == null)
                        ? 0
                        : firstChild.getTop() - listview_chat_dialog.getPaddingTop();
            }

            // A full load starts from empty lists and an empty history.
            if (show) {
                //Удаление информации перед обновлением
                clear_chat_dialog_arrays();

                //Очищаем старые сообщения
                old_questions.clear();
                old_answers.clear();
            }

            // An empty page ends paging; the chat is shown only when nothing at all is loaded,
            // since a page load already has a visible list.
            if (myJson.length() == 0) {
                if (chat_dialog_id.isEmpty()) {
                    show_chat_dialog(true);
                }
                no_more_messages = true;
                show_more.setVisibility(View.GONE);
                return;
            }

            // A page shorter than the mess_limit setting, 100 by default, is taken as the last
            // one. Example: 37 rows with a limit of 100 set no_more_messages, so show_more stays
            // hidden.
            int mess_limit = settings.getInt("mess_limit", 100);
            no_more_messages = (myJson.length() < mess_limit);

            // Each row is inserted at index 0, so the array's order is reversed in the list and an
            // older page ends up above the rows already shown. Entries that are not objects are
            // skipped, and missing fields become empty strings.
            for (int i = 0; i < myJson.length(); i++) {
                JSONObject jsonObject = myJson.optJSONObject(i);
                if (jsonObject == null) continue;

                String id = jsonObject.optString("id", "");
                String sender = jsonObject.optString("sender", "");
                String message = jsonObject.optString("message", "");
                String status = jsonObject.optString("status", "");
                String date_stamp = jsonObject.optString("date_stamp", "");

                chat_dialog_id.add(0, id);
                chat_dialog_sender.add(0, sender);
                chat_dialog_message.add(0, message);
                chat_dialog_status.add(0, status);
                chat_dialog_date_stamp.add(0, date_stamp);

                // Rows from the user go to the question history, every other sender to the answer
                // history, also inserted at the front to match the list.
                if (sender.equalsIgnoreCase(user_id)) {
                    old_questions.add(0, message);
                } else {
                    old_answers.add(0, message);
                }
            }

            show_more.setVisibility(no_more_messages ? View.GONE : View.VISIBLE);

        } catch (JSONException e) {
            finish();
            return;
        }

        // The saved position moves down by the number of inserted rows and keeps its offset.
        // Example: row 0 at offset 0 before a 50-row page becomes row 50 at offset 0, so the same
        // message stays on screen.
        if (!show) {
            int newFirstVisibleItem = firstVisibleItem + myJson.length();
            listview_chat_dialog.setSelectionFromTop(newFirstVisibleItem, topOffset);
            show_chat_dialog(false);
        } else {
            // A full load jumps to the newest row.
            listview_chat_dialog.setSelection(chat_dialog_adapter.getCount() - 1);
            show_chat_dialog(true);
        }
    }

    /**
     * Clears the five parallel lists together with the question and answer history.
     */
    private void clear_chat_dialog_arrays() {
        chat_dialog_id.clear();
        chat_dialog_sender.clear();
        chat_dialog_status.clear();
        chat_dialog_message.clear();
        chat_dialog_date_stamp.clear();
        old_questions.clear();
        old_answers.clear();
    }

    //Адаптер для списка сообщений
    private class chat_dialog_adapter extends BaseAdapter {
        //Объявляем переменную для времени последнего клика
        private long lastClickTime = 0L;

        @Override
        public int getCount() {
            // The id list sets the row count; the other four lists must have the same size.
            return chat_dialog_id.size();
        }

        @Override
        public Object getItem(int position) {
            return chat_dialog_id.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids shift when older rows are inserted at the
            // top.
            return position;
        }

        /**
         * Draws one row, reusing a recycled view through its ViewHolder. Rows whose sender equals
         * the girlfriend id as text are drawn on her side, as a photo when is_image_link accepts
         * the text, otherwise as text with a speak button; every other sender is drawn on the
         * user's side.
         */
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // A new row inflates the layout once and caches its views in a tag; recycled rows read
            // the cached holder back.
            if (view == null) {
                viewHolder = new ViewHolder();
                view = getLayoutInflater().inflate(R.layout.activity_chat_dialog_view, viewGroup, false);
                //Элементы с сообщением
                viewHolder.photo_sender = view.findViewById(R.id.img_chat_dialog_message_sender);
                viewHolder.message_sender = view.findViewById(R.id.txt_chat_dialog_message_sender);
                viewHolder.date_stamp_sender_txt = view.findViewById(R.id.txt_chat_dialog_date_stamp_sender);
                viewHolder.date_stamp_sender_img = view.findViewById(R.id.img_chat_dialog_date_stamp_sender);
                viewHolder.message_recipient = view.findViewById(R.id.txt_chat_dialog_message_recipient);
                viewHolder.date_stamp_recipient = view.findViewById(R.id.txt_chat_dialog_date_stamp_recipient);
                viewHolder.mess_status = view.findViewById(R.id.img_chat_dialog_status);
                viewHolder.copy = view.findViewById(R.id.img_chat_dialog_copy);
                viewHolder.progress_typing = view.findViewById(R.id.progress_chat_dialog_typing);
                viewHolder.speak = view.findViewById(R.id.img_chat_dialog_speak);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            //Если список заполнен
            if (!chat_dialog_id.isEmpty() && position < chat_dialog_id.size()) {
                // Recycled views keep the visibility of their previous row, so every optional part
                // is hidden first and only this row's parts are shown again.
                resetViewHolder(viewHolder);
                //Сообщение
                String message = chat_dialog_message.get(position);
                //Отправка
                String date_stamp = chat_dialog_date_stamp.get(position);
                //ИД отправителя
                String sender = chat_dialog_sender.get(position);
                //Статус сообщения
                String status = chat_dialog_status.get(position);
                //Если отправитель сообщения это девушка
                if (sender.equalsIgnoreCase(String.valueOf(girlfriend_id))) {
                    //Если в сообщении девушка послала ссылку фото
                    if (is_image_link(message)) {
                        //Дата отправки в формате изображения
                        viewHolder.date_stamp_sender_img.setVisibility(View.VISIBLE);
                        viewHolder.date_stamp_sender_img.setText(date_stamp);
                        viewHolder.photo_sender.setVisibility(View.VISIBLE);
                        //Загружаем фото в ImageView с помощью Glide
                        Glide.with(view.getContext())
                                .load(message.trim())
                                .centerCrop()
                                .placeholder(R.drawable.progress_animation)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(viewHolder.photo_sender);
                        //Обработчик нажатия на изображение
                        viewHolder.photo_sender.setOnClickListener(v -> {
                            // Получаем текущее время с момента загрузки устройства
                            long currentTime = SystemClock.elapsedRealtime();
                            // lastClickTime belongs to the adapter, so the 800 ms debounce covers
                            // all photo rows. Example: taps at 1000 ms and 1500 ms since boot open
                            // one preview, a third at 1900 ms opens another.
                            if (currentTime - lastClickTime < 800) {
                                // Если прошло менее 800 мс, игнорируем клик
                                return;
                            }
                            // Обновляем время последнего клика на текущее
                            lastClickTime = currentTime;
                            //Открываем просмотр фото из чата
                            Intent intent = new Intent(ChatDialogActivity.this, PhotoPreviewActivity.class);
                            //Сохраняем в интент ссылку фото
                            intent.putExtra("photo", message.trim());
                            //Отправляем был ли клик на фото в профиле пользователя
                            intent.putExtra("profile", false);
                            //Запускаем активность
                            startActivity(intent);
                        });
                    }
                    //Если в сообщении отправлен текст
                    else {
                        //Дата отправки в формате текста
                        viewHolder.message_sender.setVisibility(View.VISIBLE);
                        viewHolder.message_sender.setText(message);
                        viewHolder.date_stamp_sender_txt.setVisibility(View.VISIBLE);
                        viewHolder.date_stamp_sender_txt.setText(date_stamp);
                        //Кнопка прочитать сообщение голосом
                        viewHolder.speak.setVisibility(View.VISIBLE);
                        // Speaks this row's text through speak_text, which ignores the tap while
                        // another speech or reply is in progress.
                        viewHolder.speak.setOnClickListener(v -> speak_text(message));
                    }
                }
                //Если отправитель сообщения это пользователь
                else {
                    viewHolder.message_recipient.setVisibility(View.VISIBLE);
                    viewHolder.message_recipient.setText(message);
                    viewHolder.date_stamp_recipient.setVisibility(View.VISIBLE);
                    viewHolder.date_stamp_recipient.setText(date_stamp);
                    //Если ошибка отправки
                    if (status.equals("2")) {
                        // Status 2, a failed send, shows the error icon, whose tip reads the
                        // current no_mess_tip, and a button that copies the text for resending.
                        viewHolder.mess_status.setVisibility(View.VISIBLE);
                        viewHolder.copy.setVisibility(View.VISIBLE);
                        viewHolder.mess_status.setImageResource(R.drawable.status_error);
                        viewHolder.mess_status.setOnClickListener(v -> Toast.makeText(getApplicationContext(), no_mess_tip, Toast.LENGTH_SHORT).show());
                        viewHolder.copy.setImageResource(R.drawable.copy);
                        viewHolder.copy.setOnClickListener(v -> copyToClipboard(message));
                    }
                    if (status.equals("3")) {
                        // Status 3, still waiting for a reply, shows the typing spinner under the
                        // message.
                        viewHolder.progress_typing.setVisibility(View.VISIBLE);
                    }
                }
            }
            return view;
        }

        /**
         * Parts that change the row height are removed with GONE; icons and date stamps use
         * INVISIBLE so they keep their space.
         */
        private void resetViewHolder(ViewHolder viewHolder) {
            viewHolder.message_sender.setVisibility(View.GONE);
            viewHolder.photo_sender.setVisibility(View.GONE);
            viewHolder.message_recipient.setVisibility(View.GONE);
            viewHolder.progress_typing.setVisibility(View.GONE);
            viewHolder.mess_status.setVisibility(View.INVISIBLE);
            viewHolder.copy.setVisibility(View.INVISIBLE);
            viewHolder.speak.setVisibility(View.INVISIBLE);
            viewHolder.date_stamp_sender_txt.setVisibility(View.INVISIBLE);
            viewHolder.date_stamp_sender_img.setVisibility(View.INVISIBLE);
            viewHolder.date_stamp_recipient.setVisibility(View.INVISIBLE);
        }

        /**
         * Puts the text on the clipboard as plain text labelled "message" and confirms with a
         * toast; nothing happens when the service is unavailable.
         */
        private void copyToClipboard(String text) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText("message", text);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(ChatDialogActivity.this, getString(R.string.chat_copy_to_clip), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Cached views of one row, shared by the girlfriend's and the user's layouts inside the
         * same inflated view.
         */
        class ViewHolder {
            //Контроллеры сообщения для сообщения отправителя
            ImageView mess_status, copy, speak, photo_sender;
            SpinKitView progress_typing;
            TextView message_sender, message_recipient, date_stamp_sender_txt, date_stamp_sender_img, date_stamp_recipient;
        }
    }

    /**
     * Non-VIP users are sent to SubsActivity; VIP users start CallActivity with the girlfriend's
     * data and the call counter. The clicked guard stops a double tap from opening two screens.
     */
    private void show_call(int girlfriendId, String girlfriendName, String girlfriendPhoto) {
        //Убираем анимацию
        img_call.clearAnimation();
        //Если можно запустить активность
        if (!isFinishing() && !clicked) {
            Intent intent;
            //Не подписанного пользователя переадресуем на премиум
            if (!vip) {
                intent = new Intent(this, SubsActivity.class);
            }
            //Активного подписчика переадресуем на звонок
            else {
                //Читаем счетчик звонков
                int calls = settings.getInt("calls", 1);
                // The counter starts at 1 and grows after each call. Example: the first call
                // passes 1 and stores 2, the next passes 2.
                intent = new Intent(this, CallActivity.class);
                intent.putExtra("id", girlfriendId);
                intent.putExtra("name", girlfriendName);
                intent.putExtra("photo", girlfriendPhoto);
                intent.putExtra("calls", calls);
                //Увеличиваем счетчик звонков
                editor.putInt("calls", calls + 1).apply();
            }
            //Безопасно открываем активность
            clicked = true;
            startActivity(intent);
        }
    }

    /**
     * Bottom menu with report, delete and reload actions; each button closes the menu before
     * acting.
     */
    private void show_menu_dialog() {
        if (isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.theme_dialog);
        //Подключаем шаблон диалога
        LayoutInflater inflater = LayoutInflater.from(this);
        @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout._dialog_chat_dialog_menu, null);
        Button button_report = dialogView.findViewById(R.id.button_chat_dialog_menu_report);
        Button button_delete = dialogView.findViewById(R.id.button_chat_dialog_menu_delete_chat);
        Button button_update = dialogView.findViewById(R.id.button_chat_dialog_menu_update_chat);
        builder.setView(dialogView);
        builder.setCancelable(true);

        AlertDialog dialog = builder.create();
        //Репорт
        button_report.setOnClickListener(v -> {
            //Закрываем диалог
            dialog.dismiss();
            //Показываем диалог для ввода репорта
            show_report_dialog(getString(R.string.support_hint_smth_wrong));
        });
        //Удалить диалог
        button_delete.setOnClickListener(v -> {
            //Закрываем диалог
            dialog.dismiss();
            show_confirm_dialog(getString(R.string.chat_delete_dialog_info));
        });
        //Загрузить диалог заново
        button_update.setOnClickListener(v -> {
            //Закрываем диалог
            dialog.dismiss();
            if (no_internet_connection(this)) {
                Toast.makeText(this, R.string.error_internet_conn, Toast.LENGTH_SHORT).show();
                return;
            }
            // Reload is a full load: the list is hidden and replaced by the newest page.
            show_loading();
            REQ_LOAD_MY_DIALOG(girlfriend_id, girlfriend_name, true);
        });
        //Отображение диалогового окна
        Window window = dialog.getWindow();

        if (window != null) {
            // Устанавливаем нижнее позиционирование диалога
            window.setGravity(Gravity.BOTTOM);
            // Временно делаем окно нефокусируемым, чтобы не появлялась навигационная панель
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.show();
            // From Android 11 the window's insets controller hides the navigation bar; older
            // versions use the immersive sticky flags on the decor view.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsController controller = window.getInsetsController();
                if (controller != null) {
                    controller.hide(WindowInsets.Type.navigationBars());
                    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            } else {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY // Делает панель невидимой, пока вы не проведете по ней
                );
            }
            // Восстанавливаем фокусируемость окна, чтобы поля ввода работали корректно
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    /**
     * Asks before deleting the chat; the confirm button sends the delete request once and closes
     * the dialog.
     */
    private void show_confirm_dialog(String message) {
        if (isFinishing()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.theme_dialog);

        @SuppressLint("InflateParams")
        View dialogView = LayoutInflater.from(this).inflate(R.layout._dialog_confirm, null);
        TextView txt_dialog_confirm = dialogView.findViewById(R.id.txt_dialog_confirm);
        Button button_dialog_confirm = dialogView.findViewById(R.id.button_dialog_confirm);

        txt_dialog_confirm.setText(message);

        builder.setView(dialogView);
        builder.setCancelable(true);

        AlertDialog dialog = builder.create();

        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }

        dialog.show();

        if (window != null) {
            // The compat controller covers all API levels with one path, unlike the version branch
            // used by the other dialogs.
            WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());

            controller.hide(WindowInsetsCompat.Type.navigationBars());

            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);

            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }

        button_dialog_confirm.setOnClickListener(v -> {
            if (no_internet_connection(this)) {
                Toast.makeText(this, getString(R.string.error_internet_conn), Toast.LENGTH_SHORT).show();
                return;
            }
            // clicked blocks a second delete request. It is reset when the reply or a network error
            // arrives; on success the screen finishes.
            if (!clicked) {
                clicked = true;
                dialog.dismiss();
                REQ_DELETE_CHAT(girlfriend_id);
            }
        });

    }

    /**
     * Bottom menu for media, a photo request and an exclusive photo request.
     */
    private void show_menu_ex_dialog() {
        if (isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.theme_dialog);
        //Подключаем шаблон диалога
        LayoutInflater inflater = LayoutInflater.from(this);
        @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout._dialog_chat_dialog_ex_menu, null);
        Button button_ask_photo = dialogView.findViewById(R.id.button_chat_dialog_menu_ask_photo);
        Button button_ask_photo_ex = dialogView.findViewById(R.id.button_chat_dialog_menu_ask_photo_ex);
        Button button_media = dialogView.findViewById(R.id.button_chat_dialog_menu_media);
        builder.setView(dialogView);
        builder.setCancelable(true);

        AlertDialog dialog = builder.create();
        //Список медиа диалога
        button_media.setOnClickListener(v -> {
            //Закрываем диалог
            dialog.dismiss();
            if (no_internet_connection(this)) {
                Toast.makeText(this, R.string.error_internet_conn, Toast.LENGTH_SHORT).show();
                return;
            }
            //Если можно подключиться к активности
            if (!clicked) {
                clicked = true;
                // Non-VIP users are sent to SubsActivity instead of the media list for this
                // girlfriend.
                Intent intent;
                //Не подписанных редиректим на VIP подписку
                if (!vip) {
                    intent = new Intent(ChatDialogActivity.this, SubsActivity.class);
                } else {
                    intent = new Intent(ChatDialogActivity.this, ChatMediaActivity.class);
                    //Передаем ИД девушки
                    intent.putExtra("girlfriend_id", girlfriend_id);
                }
                startActivity(intent);
            }
        });
        //Попросить фото
        button_ask_photo.setOnClickListener(v -> {
            //Закрываем диалог
            dialog.dismiss();
            if (no_internet_connection(this)) {
                Toast.makeText(this, R.string.error_internet_conn, Toast.LENGTH_SHORT).show();
                return;
            }
            // A photo request is sent as type 2 with the fixed request text, so it goes to the
            // photo endpoint without history.
            send_message(user_id, getString(R.string.send_me_your_photo), "", 2);
        });
        //Попросить эксклюзивное фото
        button_ask_photo_ex.setOnClickListener(v -> {
            //Закрываем диалог
            dialog.dismiss();
            if (no_internet_connection(this)) {
                Toast.makeText(this, R.string.error_internet_conn, Toast.LENGTH_SHORT).show();
                return;
            }
            show_photo_ex_dialog(getString(R.string.chat_hint_ask_ex_photo), getString(R.string.ask));
        });
        //Отображение диалогового окна
        Window window = dialog.getWindow();

        if (window != null) {
            // Устанавливаем нижнее позиционирование диалога
            window.setGravity(Gravity.BOTTOM);
            // Временно делаем окно нефокусируемым, чтобы не появлялась навигационная панель
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.show();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsController controller = window.getInsetsController();
                if (controller != null) {
                    controller.hide(WindowInsets.Type.navigationBars());
                    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            } else {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY // Делает панель невидимой, пока вы не проведете по ней
                );
            }

            // Восстанавливаем фокусируемость окна, чтобы поля ввода работали корректно
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    /**
     * Deletes the chat on the server and closes the screen on success; failure leaves the screen
     * open and only releases the guard.
     */
    private void REQ_DELETE_CHAT(int girlfriend_id) {
        //Формируем ссылку запроса
        String site_url = getString(R.string.var_app_site) + getString(R.string.app_php_chat_menu);
        //Выполняем запрос через библиотеку Volley
        StringRequest stringRequest = new StringRequest(Request.Method.POST, site_url, response -> {
            //Если формы нет на месте (нужно дополнительно проверить)
            clicked = false;
            // Any reply containing "success", ignoring case, counts as done.
            if (!isFinishing() && response.trim().toLowerCase().contains("success")) {
                finish();
            }
        }, error -> {
            //При ошибке
            clicked = false;
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("action", "chat_girlfriend_delete");
                params.put("girlfriend_id", String.valueOf(girlfriend_id));
                //Добавляем базу параметров
                put_base_req_params(params);
                return params;
            }
        };
        // One attempt with a 10 second timeout.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        _app.getInstance().addToRequestQueue(stringRequest, TAG_DELETE_CHAT);
    }

    /**
     * Collects the text for an exclusive photo request and sends it as type 3.
     */
    private void show_photo_ex_dialog(String hint, String send_button_text) {
        if (isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.theme_dialog);
        //Подключаем шаблон диалога
        LayoutInflater inflater = LayoutInflater.from(this);
        @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout._dialog_ask_photo_ex, null);
        EditText editText_message = dialogView.findViewById(R.id.edit_dialog_send_text);
        Button button_message = dialogView.findViewById(R.id.button_dialog_send_text);
        editText_message.setHint(hint);
        // The field starts with the last text saved under ask_photo_text, so a repeated request
        // needs no retyping.
        editText_message.setText(settings.getString("ask_photo_text", ""));
        button_message.setText(send_button_text);
        builder.setView(dialogView);
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        button_message.setOnClickListener(v -> {
            //Если нет интернета
            if (no_internet_connection(this)) {
                Toast.makeText(this, R.string.error_internet_conn, Toast.LENGTH_SHORT).show();
                return;
            }
            //Получаем текст с контролера
            String text = editText_message.getText().toString().trim();
            // After trimming, the text must be at least 11 characters; shorter text shakes the
            // field and keeps the dialog open.
            if (text.length() <= 10) {
                if (editText_message.getAnimation() == null) {
                    editText_message.startAnimation(shake);
                }
                return;
            }
            dialog.dismiss();
            send_message(user_id, getString(R.string.send_me_your_photo), text, 3);
            // The text is saved only after the message is queued, to prefill the next request.
            editor.putString("ask_photo_text", text).apply();
        });
        //Отображение диалогового окна
        Window window = dialog.getWindow();
        if (window != null) {
            // Устанавливаем нижнее позиционирование диалога
            window.setGravity(Gravity.BOTTOM);
            // Временно делаем окно нефокусируемым, чтобы не появлялась навигационная панель
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.show();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsController controller = window.getInsetsController();
                if (controller != null) {
                    controller.hide(WindowInsets.Type.navigationBars());
                    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            } else {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY // Делает панель невидимой, пока вы не проведете по ней
                );
            }
            // Восстанавливаем фокусируемость окна, чтобы поля ввода работали корректно
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    private void show_report_dialog(String hint) {
        if (isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.theme_dialog);
        //Подключаем шаблон диалога
        LayoutInflater inflater = LayoutInflater.from(this);
        @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout._dialog_support, null);
        EditText editText_message = dialogView.findViewById(R.id.edit_dialog_support_text);
        EditText editText_email = dialogView.findViewById(R.id.edit_dialog_support_email);
        // The email field is filled from settings but hidden; the report request reads the email
        // from settings itself.
        Button button_message = dialogView.findViewById(R.id.button_dialog_support);
        //Устанавливаем текст подсказки
        editText_message.setHint(hint);
        //Устанавливаем email
        editText_email.setText(settings.getString("user_email", ""));
        //Скрываем ввод email
        editText_email.setVisibility(View.GONE);
        builder.setView(dialogView);
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        //Нажатие на кнопку отправить письмо в тех. поддержку
        button_message.setOnClickListener(v -> {
            if (no_internet_connection(this)) {
                Toast.makeText(this, R.string.error_internet_conn, Toast.LENGTH_SHORT).show();
                return;
            }
            //Получаем текст с контролера
            String text = editText_message.getText().toString().trim();
            if (text.length() <= 10) {
                if (editText_message.getAnimation() == null) editText_message.startAnimation(shake);
                return;
            }
            //Отправка из чата
            dialog.dismiss();
            // The report carries this girlfriend's id and name so it refers to this chat.
            REQ_SEND_REPORT(text, girlfriend_id, girlfriend_name);
        });
        //Отображение диалогового окна
        Window window = dialog.getWindow();

        if (window != null) {
            // Устанавливаем нижнее позиционирование диалога
            window.setGravity(Gravity.BOTTOM);
            // Временно делаем окно нефокусируемым, чтобы не появлялась навигационная панель
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.show();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsController controller = window.getInsetsController();
                if (controller != null) {
                    controller.hide(WindowInsets.Type.navigationBars());
                    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            } else {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY // Делает панель невидимой, пока вы не проведете по ней
                );
            }
            // Восстанавливаем фокусируемость окна, чтобы поля ввода работали корректно
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    private void REQ_SEND_REPORT(String text, int girlfriend_id, String girlfriend_name) {
        //Формируем ссылку запроса
        String site_url = getString(R.string.var_app_site) + getString(R.string.app_php_support);
        //Выполняем запрос через библиотеку Volley
        StringRequest stringRequest = new StringRequest(Request.Method.POST, site_url, response -> {
            //Если формы нет на месте (нужно дополнительно проверить)
            if (isFinishing()) return;
            // Any reply containing "success", ignoring case, is reported as sent; anything else,
            // or a network error, shows the failure toast.
            response = response.trim();
            if (response.toLowerCase().contains("success"))
                Toast.makeText(this, R.string.support_send_success, Toast.LENGTH_SHORT).show();
            else
                //Показывем Toast сообщение об ошибке
                Toast.makeText(this, R.string.support_send_error, Toast.LENGTH_SHORT).show();
        }, error -> {
            //При ошибке
            Toast.makeText(this, R.string.support_send_error, Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("action", "send_support");
                params.put("text", text);
                //Данные девушки из чата
                params.put("girlfriend_name", girlfriend_name);
                params.put("girlfriend_id", String.valueOf(girlfriend_id));
                // Email and name come from settings, not from the dialog.
                params.put("email", settings.getString("user_email", ""));
                params.put("name", settings.getString("user_name", ""));
                //Добавляем базу параметров
                put_base_req_params(params);
                return params;
            }
        };
        // One attempt with a 15 second timeout.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        _app.getInstance().addToRequestQueue(stringRequest, TAG_SEND_REPORT);
    }

    /**
     * Opens the girlfriend's profile with her id and photo link; an id of 0 does nothing.
     */
    private void show_girlfriend_profile(int id, String photo) {
        //Интент для открытия профиля девушки
        Intent intent;
        // Without a connection the chat itself is closed after the toast.
        if (no_internet_connection(getApplicationContext())) {
            //Показываем пользователь ошибку подключения Toast сообщением
            Toast.makeText(getApplicationContext(), getString(R.string.error_internet_conn), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        //Создаем интент для открытия профиля девушки
        intent = new Intent(getApplicationContext(), GirlfriendActivity.class);
        //Если ИД заведен
        if (id != 0) {
            //Передаем в интент ИД
            intent.putExtra("id", id);
            //Дополнительно передаем ссылку превью
            intent.putExtra("preview", photo);
            //Открываем профиль
            if (!isFinishing() && !clicked) {
                clicked = true;
                startActivity(intent);
            }
        }
    }

    /**
     * Shown when the VIP limit is reached for a user without the user_rate_app flag; the button
     * opens the store page and sets give_rate_bonus.
     */
    private void show_rate_limit_dialog() {
        if (isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.theme_dialog);
        //Подключаем шаблон диалога
        LayoutInflater inflater = LayoutInflater.from(this);
        @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout._dialog_rate_limit, null);
        Button button = dialogView.findViewById(R.id.button_dialog_rate_limit_rate);
        builder.setView(dialogView);
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        //Нажатие на кнопку
        button.setOnClickListener(v -> {
            if (no_internet_connection(this)) {
                Toast.makeText(this, R.string.error_internet_conn, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!clicked) {
                clicked = true;
                dialog.dismiss();
                // The package can be overridden by the app_package setting and defaults to this
                // app's own package.
                String app_package = settings.getString("app_package", getPackageName());
                // A store resource containing "google" opens the first store; any other value
                // opens the URL built from the var_app_rustore_url resource plus the package.
                String user_store = getString(R.string.var_user_store).toLowerCase();
                //Определяем откуда был скачан клиентом апк файл
                if (user_store.contains("google")) {
                    open_app_in_google_play(app_package);
                } else {
                    open_app_in_rustore(getString(R.string.var_app_rustore_url) + app_package);
                }
                //Выдаем пользователю бонус за обзор
                editor.putBoolean("give_rate_bonus", true).apply();
            }
        });
        //Отображение диалогового окна
        Window window = dialog.getWindow();

        if (window != null) {
            // Устанавливаем нижнее позиционирование диалога
            window.setGravity(Gravity.BOTTOM);
            // Временно делаем окно нефокусируемым, чтобы не появлялась навигационная панель
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.show();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsController controller = window.getInsetsController();
                if (controller != null) {
                    controller.hide(WindowInsets.Type.navigationBars());
                    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            } else {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY // Делает панель невидимой, пока вы не проведете по ней
                );
            }

            // Восстанавливаем фокусируемость окна, чтобы поля ввода работали корректно
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    /**
     * Rate request shown after a reply; the photo falls back to the app icon when it fails to
     * load, and the button stores user_girl_rate_app so the request is not made again.
     */
    private void show_rate_girl_dialog(String girlfriendPhoto) {
        if (isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.theme_dialog);
        // Подключаем шаблон диалога
        LayoutInflater inflater = LayoutInflater.from(this);
        @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout._dialog_rate_girl, null);
        // Объявляем переменные на кнопки и фото
        Button button = dialogView.findViewById(R.id.button_dialog_rate_girl_rate);
        CircleImageView circleImageView_photo = dialogView.findViewById(R.id.cimg_dialog_rate_girl);
        // Загружаем фото девушки с помощью Glide
        Glide.with(this)
                .load(girlfriendPhoto)
                .centerCrop()
                .placeholder(R.drawable.progress_animation)
                .error(R.drawable.app_icon) // Фото приложения при ошибке
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(circleImageView_photo);
        builder.setView(dialogView);
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        // Обработка нажатия на кнопку
        button.setOnClickListener(v -> {
            if (no_internet_connection(this)) {
                Toast.makeText(this, R.string.error_internet_conn, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!clicked) {
                clicked = true;
                dialog.dismiss();
                String app_package = settings.getString("app_package", getPackageName());
                String user_store = getString(R.string.var_user_store).toLowerCase();
                // Определяем откуда был скачан клиентом апк файл
                if (user_store.contains("google")) {
                    open_app_in_google_play(app_package);
                } else {
                    // Открываем RuStore
                    open_app_in_rustore(getString(R.string.var_app_rustore_url) + app_package);
                }
                // Запоминаем, что пользователь оценил приложение
                editor.putBoolean("user_girl_rate_app", true).apply();
            }
        });
        // Отображение диалогового окна
        Window window = dialog.getWindow();
        if (window != null) {
            // Устанавливаем нижнее позиционирование диалога
            window.setGravity(Gravity.BOTTOM);
            // Временно делаем окно нефокусируемым, чтобы не появлялась навигационная панель
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.show();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsController controller = window.getInsetsController();
                if (controller != null) {
                    controller.hide(WindowInsets.Type.navigationBars());
                    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            } else {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY // Делает панель невидимой, пока вы не проведете по ней
                );
            }
            // Восстанавливаем фокусируемость окна, чтобы поля ввода работали корректно
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    /**
     * Adds the fields shared by every request on this screen; values missing from settings are
     * sent as empty strings.
     */
    private void put_base_req_params(Map<String, String> params) {
        //Добавляем к запросу стандартные данные
        params.put("user_id", settings.getString("user_id", ""));
        params.put("user_appid", settings.getString("user_appid", ""));
        params.put("user_phonemodel", settings.getString("user_phonemodel", ""));
        params.put("user_osmodel", settings.getString("user_osmodel", ""));
        params.put("user_gmt", settings.getString("user_gmt", ""));
        // The locale comes from the current configuration, so a language change while the app runs
        // is reflected in the next request.
        params.put("user_locale", getResources().getConfiguration().getLocales().get(0).toString().trim());
        // Seconds since the Unix epoch, e.g. 1700000000000 ms gives "1700000000".
        params.put("user_unix_time", String.valueOf(System.currentTimeMillis() / 1000));
        params.put("user_token", settings.getString("user_token", ""));
        params.put("user_lang", getString(R.string.user_lang));
        params.put("user_store", getString(R.string.var_user_store));
        params.put("user_version", getString(R.string.var_user_version));
        //Добавляем случайный хэш к запросу
        params.put("user_hash", generate_random_hash());
    }

    /**
     * Builds a fresh 30-character string from ALLOWED_CHARS with a new Random on each call, so
     * every request carries a different user_hash.
     */
    private static String generate_random_hash() {
        Random rnd = new Random();
        StringBuilder hash = new StringBuilder(30);
        for (int i = 0; i < 30; i++) {
            hash.append(ALLOWED_CHARS.charAt(rnd.nextInt(ALLOWED_CHARS.length())));
        }
        return hash.toString();
    }

    /**
     * Tries the var_app_market_url link first and the var_app_gp_market_url link when no activity
     * can handle the first; if neither opens, nothing happens. An empty package or no connection
     * stops it early.
     */
    public void open_app_in_google_play(String app_package) {
        if (app_package == null || app_package.trim().isEmpty()) return;
        if (no_internet_connection(this)) {
            View rootView = findViewById(android.R.id.content);
            Snackbar.make(rootView, R.string.error_internet_conn, Snackbar.LENGTH_SHORT).show();
            return;
        }
        Intent intent_google = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.var_app_market_url) + app_package));
        try {
            startActivity(intent_google);
        } catch (ActivityNotFoundException anfe) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.var_app_gp_market_url) + app_package)));
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }

    /**
     * Opens the given URL in a new task; an empty URL, no connection or no activity able to open
     * it leave the screen as it is.
     */
    private void open_app_in_rustore(String appUrl) {
        if (appUrl == null || appUrl.trim().isEmpty()) return;
        if (no_internet_connection(this)) {
            View rootView = findViewById(android.R.id.content);
            Snackbar.make(rootView, R.string.error_internet_conn, Snackbar.LENGTH_SHORT).show();
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    /**
     * Returns the delay before a message is sent, in milliseconds, growing with the user's total
     * message count. The map's keys are counts and its values the top of the random range, and
     * floorEntry picks the largest key not above user_mess_all.
     */
    int rand_send_chat_delay() {
        NavigableMap<Integer, Integer> map = new TreeMap<>();
        map.put(40, 5);
        map.put(50, 6);
        map.put(60, 7);
        map.put(70, 8);
        map.put(80, 9);
        map.put(90, 10);
        map.put(100, 11);
        map.put(150, 12);
        map.put(200, 13);
        map.put(250, 14);
        map.put(300, 16);
        map.put(350, 18);
        map.put(400, 20);
        map.put(450, 21);
        map.put(500, 22);
        map.put(550, 23);
        map.put(600, 24);
        map.put(650, 25);
        map.put(700, 26);
        map.put(750, 27);
        map.put(800, 28);
        map.put(850, 29);
        map.put(900, 30);
        map.put(950, 32);
        map.put(1000, 34);
        map.put(1100, 36);
        map.put(1200, 38);
        map.put(1300, 40);
        map.put(1400, 42);
        map.put(1500, 44);
        map.put(1600, 46);
        map.put(1700, 48);
        map.put(1800, 50);
        map.put(1900, 52);
        map.put(2000, 54);
        map.put(2100, 56);
        map.put(2200, 58);
        map.put(2300, 60);
        map.put(2400, 62);
        map.put(2500, 64);
        map.put(2600, 66);
        map.put(2700, 68);
        map.put(2800, 70);
        map.put(2900, 72);
        map.put(3000, 74);
        map.put(3500, 76);
        map.put(4000, 78);
        map.put(4500, 80);
        map.put(5000, 82);
        map.put(6000, 84);
        map.put(7000, 86);
        map.put(8000, 88);
        map.put(9000, 90);

        // Counts below 40 have no entry and use 4. Example: 120 messages selects key 100, giving
        // 11.
        Map.Entry<Integer, Integer> entry = map.floorEntry(user_mess_all);
        int base_delay = (entry != null) ? entry.getValue() : 4;

        Random rand = new Random();
        // nextInt(base − 2) gives 0 to base − 3, and adding 3 gives 3 to base seconds. Example:
        // base 11 gives 3000 to 11000 ms; base 4 gives 3000 or 4000 ms.
        int random_add = rand.nextInt(base_delay - 2);

        return (random_add + 3) * 1000;
    }

    /**
     * Reports no connection when there is no connectivity service, no active network, no
     * capabilities for it, or a network using none of the Wi-Fi, cellular or Ethernet transports.
     */
    public static boolean no_internet_connection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) return true;

        Network network = cm.getActiveNetwork();
        if (network == null) return true;

        NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);

        // Only the transport type is checked, not whether the network has working internet access.
        return capabilities == null || (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }

    /**
     * Hides the navigation bar and lets a swipe show it for a moment; before Android 11 nothing is
     * changed here.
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
