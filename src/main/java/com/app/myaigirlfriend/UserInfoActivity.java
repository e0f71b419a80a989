package com.app.myaigirlfriend;

import android.content.Context;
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
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.StringRequest;
import com.github.ybq.android.spinkit.SpinKitView;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Form for the user's name, age, origin and description. It is prefilled from prefs and checked
 * locally, then sent to the server with Volley. Prefs are updated only when the server reports
 * success, and the screen closes after any reply.
 */
public class UserInfoActivity extends AppCompatActivity {

    // Variables
    private SharedPreferences settings;
    private SharedPreferences.Editor editor;
    private Button gradient, save;
    private SpinKitView loader;
    private Animation shake;

    // Для запроса в БД
    private static final String TAG_SAVE_INFO = "tag_save_info";

    /**
     * 36 symbols, all digits and lowercase letters, used as the alphabet for user_hash.
     */
    private static final String ALLOWED_CHARS = "0123456789abcdefghijklmnopqrstuvwxyz";

    /**
     * Characters refused in the name and "from" fields. The description set leaves out ; : , . ? !
     * so normal sentences can be typed there.
     */
    private static final String BLOCK_NAME_CHARS = "\";:,./\\=?~#^|$%&*!@№(){}[]<>+_₽";
    private static final String BLOCK_DESC_CHARS = "\"/\\=~#^|$%&*@№(){}[]<>+_₽";

    /**
     * Returning "" drops the whole inserted chunk if any one of its characters is blocked, so
     * pasting "Anna!" adds nothing rather than "Anna". Returning null keeps the input as typed.
     */
    private static final InputFilter filter_name = (source, start, end, dest, dstart, dend) -> {
        for (int i = start; i < end; i++) {
            String c = String.valueOf(source.charAt(i));
            if (BLOCK_NAME_CHARS.contains(c)) {
                return "";
            }
        }
        return null;
    };

    private static final InputFilter filter_desc = (source, start, end, dest, dstart, dend) -> {
        for (int i = start; i < end; i++) {
            String c = String.valueOf(source.charAt(i));
            if (BLOCK_DESC_CHARS.contains(c)) {
                return "";
            }
        }
        return null;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Растягиваем активити на весь экран
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_userinfo);

        // Цвет иконки статус бара
        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());

        // Светлая иконка или нет в статус баре
        insetsController.setAppearanceLightStatusBars(false);

        // Цвет статус бара сверху
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        // ЦВЕТ NAV БАРА СНИЗУ
        getWindow().setNavigationBarColor(ContextCompat.getColor(UserInfoActivity.this, R.color.color_black));

        // Запрещаем поворот экрана
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Прячем nav bar
        hide_system_navigations();

        // Встраиваемся в корень экрана
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.userinfo_root), (v, windowInsets) -> {

            // Получаем размеры системных баров
            Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime());

            // Поднимаем корень вьюхи над клавиатурой и nav баром
            int bottomInset = Math.max(systemBars.bottom, ime.bottom);
            // Bottom padding is the larger of the nav bar and the keyboard. With a 48px nav bar
            // and a 900px keyboard it is 900, which keeps the form above the keyboard.
            v.setPadding(
                    0,                  // Left
                    systemBars.top,     // Top
                    0,        // Right
                    bottomInset);       // Bottom

            // CONSUMED stops the insets from reaching child views, so they don't pad a second
            // time.
            return WindowInsetsCompat.CONSUMED;
        });

        // SharedPreferences
        settings = getSharedPreferences(getString(R.string.app_settings), MODE_PRIVATE);

        // Редактор для SharedPreferences
        editor = settings.edit();

        // Анимация тряски полей ввода
        shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);

        // Заголовок и описание
        TextView caption = findViewById(R.id.txt_user_info_cap);
        TextView description = findViewById(R.id.txt_user_info_desc);

        // Кнопка назад
        ImageView back = findViewById(R.id.img_user_info_back);
        back.setOnClickListener(view -> getOnBackPressedDispatcher().onBackPressed());

        // Страничка лоадер
        loader = findViewById(R.id.progress_loader_user_info);
        loader.setVisibility(View.INVISIBLE);

        // Затеняющая кнопка
        gradient = findViewById(R.id.btn_user_info_gradient);
        gradient.setVisibility(View.INVISIBLE);

        // Поле ввода имени
        EditText name = findViewById(R.id.edit_user_info_name);
        name.setText(settings.getString("user_name", ""));
        // Blocked characters are checked first, then the text is capped at 35 characters.
        name.setFilters(new InputFilter[]{filter_name, new InputFilter.LengthFilter(35)});

        // Поле ввода возраста
        EditText age = findViewById(R.id.edit_user_info_age);
        age.setText(settings.getString("user_age", ""));

        // Поле ввода откуда ты
        EditText from = findViewById(R.id.edit_user_info_from);
        from.setText(settings.getString("user_from", ""));
        from.setFilters(new InputFilter[]{filter_name, new InputFilter.LengthFilter(35)});

        // Поле описания себя
        EditText desc = findViewById(R.id.edit_user_info_desc);
        desc.setText(settings.getString("user_desc", ""));
        desc.setFilters(new InputFilter[]{filter_desc, new InputFilter.LengthFilter(350)});

        // Если маленький экран делаем текст мельче
        int deviceHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
        // This is the height of the whole display in pixels, not of this window.
        if (deviceHeight < getResources().getInteger(R.integer.screen_min_height)) {

            caption.setTextSize(20);
            description.setTextSize(16);
        }

        // Кнопка сохранения
        save = findViewById(R.id.button_user_info_save);

        // Событие клика на кнопку save
        save.setOnClickListener(view -> {

            // Если отсутствует соединение с интернетом
            if (no_internet_connection(UserInfoActivity.this)) {

                // No validation or request is done while offline.
                Toast.makeText(getApplicationContext(), R.string.error_internet_conn, Toast.LENGTH_SHORT).show();
                return;
            }

            // Получаем все данные
            String edit_name = name.getText().toString().trim();
            String edit_age = age.getText().toString().trim();
            String edit_from = from.getText().toString().trim();
            String edit_desc = desc.getText().toString().trim();

            // Пишем имя
            if (edit_name.trim().isEmpty()) {

                // Если имя пустое
                if (name.getAnimation() == null) {

                    // Fields are checked in the order name, from, age, description, and only the
                    // first failing one shakes. A shake starts only when the field has no
                    // animation attached, so repeated taps don't restart one that is running.
                    name.startAnimation(shake);
                }

            } else if (edit_name.length() <= 3) {

                // Если имя короткое
                if (name.getAnimation() == null) {

                    // The name needs at least 4 characters after trimming.
                    name.startAnimation(shake);
                }

            } else if (edit_from.trim().isEmpty()) {

                // Если поле ввода откуда ты пустое
                if (from.getAnimation() == null) {

                    from.startAnimation(shake);
                }

            } else if (edit_from.length() <= 2) {

                // Если поле ввода откуда ты короткое
                if (from.getAnimation() == null) {

                    // "From" needs at least 3 characters.
                    from.startAnimation(shake);
                }

            } else if (edit_age.trim().isEmpty()) {

                // Возраст
                if (age.getAnimation() == null) {

                    age.startAnimation(shake);
                }

            } else if (edit_age.length() <= 1) {

                // Возраст
                if (age.getAnimation() == null) {

                    // Age needs at least two characters. Any single digit is below the minimum of
                    // 18 anyway.
                    age.startAnimation(shake);
                }

            } else if (Integer.parseInt(age.getText().toString().trim()) < 18) {

                // Возраст должен быть 18 и больше
                Toast.makeText(getApplicationContext(), getString(R.string.user_info_wrong_years_old), Toast.LENGTH_SHORT).show();

                // Возраст
                if (age.getAnimation() == null) {

                    // Ages of 18 and up pass this check.
                    age.startAnimation(shake);
                }

            } else if (edit_desc.trim().isEmpty()) {

                // Если описание пустое
                if (desc.getAnimation() == null) {

                    desc.startAnimation(shake);
                }

            } else if (edit_desc.length() >= 10) {

                // Делаем видимыми затеняющую кнопку и лоадер
                gradient.setVisibility(View.VISIBLE);
                // The overlay and loader appear before the delay, so the form looks busy while the
                // request waits to be sent.
                loader.setVisibility(View.VISIBLE);

                // Делаем не активными кнопку, поля ввода
                save.setEnabled(false);
                // Fields are disabled here. REQ_SAVE_USER_INFO re-enables only the save button, so
                // the fields stay locked until the screen closes.
                name.setEnabled(false);
                age.setEnabled(false);
                desc.setEnabled(false);
                from.setEnabled(false);

                // Показываем страничку с лоадером
                new Handler(Looper.getMainLooper()).postDelayed(() -> {

                    // Отправляем данные на сервер
                    REQ_SAVE_USER_INFO(edit_name, edit_age, edit_from, edit_desc);

                }, getResources().getInteger(R.integer.delay_time_500));

            } else {

                // Если описание меньшой длинны
                if (desc.getAnimation() == null) {

                    // This branch is a non-empty description of 1 to 9 characters.
                    desc.startAnimation(shake);
                }
            }
        });
    }



    // Секция методов активити


    // Сохраняем данные о пользователе на сервере
    private void REQ_SAVE_USER_INFO(String name, String age, String from, String desc) {

        // Делаем видимыми затеняющую кнопку и лоадер
        gradient.setVisibility(View.VISIBLE);
        // Repeats the busy state already set by the click handler.
        loader.setVisibility(View.VISIBLE);

        // Делаем не активными кнопку, поля ввода
        save.setEnabled(false);

        // Составляем URL адрес для запросов
        String REQUEST_URL = getString(R.string.var_app_site) + getString(R.string.app_php_support);

        // Отправляем на сервер запрос для сохранения данных
        StringRequest request = new StringRequest(Request.Method.POST, REQUEST_URL,

                // СЛУШАЕМ ВЕРНУЛИ ЛИ НАМ РЕЗУЛЬТАТ ИЗ БД
                response -> {

                    // Nothing below runs once the activity is finishing. Success is a
                    // case-insensitive substring match on the body, not an exact value, and prefs
                    // are written only in that case.
                    if (isFinishing()) return;

                    // Если в ответе есть строка "success"
                    if (response.toLowerCase().trim().contains("success")) {

                        // Значит данные успешно сохранены

                        // Сохраняем данные в shared prefs
                        editor.putString("user_name", name)
                                .putString("user_age", age)
                                .putString("user_from", from)
                                .putString("user_desc", desc)
                                .putBoolean("reload_user_info", true)
                                .apply();

                        // Показываем сообщение
                        Toast.makeText(getApplicationContext(), R.string.user_info_save_success, Toast.LENGTH_SHORT).show();

                    } else {

                        // Ошибка либо что-то пошло не так
                        Toast.makeText(getApplicationContext(), R.string.user_info_save_error, Toast.LENGTH_SHORT).show();
                    }

                    // Скрываем лоадер
                    gradient.setVisibility(View.INVISIBLE);
                    // This runs after both the success and the failure branch.
                    loader.setVisibility(View.INVISIBLE);

                    // Включаем кнопку
                    save.setEnabled(true);

                    // Закрываем activity
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        // The screen closes 500 ms after any reply, whether the save succeeded or
                        // not.
                        UserInfoActivity.this.finish();
                    }, getResources().getInteger(R.integer.delay_time_500));

                }, error -> {

            // Ошибка либо что-то пошло не так
            Toast.makeText(getApplicationContext(), R.string.user_info_save_error, Toast.LENGTH_SHORT).show();

            // Скрываем лоадер
            gradient.setVisibility(View.INVISIBLE);
            loader.setVisibility(View.INVISIBLE);

            // Включаем кнопку
            save.setEnabled(true);

            // Закрываем activity
            new Handler(Looper.getMainLooper()).postDelayed(() -> {

                // Same close path as the success listener, so a failed save or a timeout also
                // leaves the screen without saving prefs.
                UserInfoActivity.this.finish();

            }, getResources().getInteger(R.integer.delay_time_500));
        }
        ) {

            // Volley form-encodes this map as the POST body. The base params are added after the
            // user fields.
            @Override
            protected Map<String, String> getParams() {

                // ПАРАМЕТРЫ ДЛЯ POST ЗАПРОСА
                Map<String, String> params = new HashMap<>();
                params.put("action", "save_user_info");
                params.put("user_name", name);
                params.put("user_age", age);
                params.put("user_from", from);
                params.put("user_desc", desc);

                // Основные данные, которые отправляются на сервер
                put_base_req_params(params);
                return params;
            }
        };

        // ЗАДАЕТЕ ВРЕМЯ ОЖИДАНИЯ ЗАПРОСА В МИЛИСЕКУНДАХ
        int socketTimeout = 10000; // 10 seconds
        // Без повторных попыток
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        // A 10 s timeout with 0 retries means exactly one attempt. A timeout goes to the error
        // listener.
        request.setRetryPolicy(policy);

        // Add your Requests to the RequestQueue to execute
        _app.getInstance().addToRequestQueue(request, TAG_SAVE_INFO);
    }

    @Override
    protected void onStop() {

        // The nav bar is hidden again whenever the screen stops.
        super.onStop();

        // Прячем nav bar
        hide_system_navigations();

        // ОСТАНАВЛИВАЕМ ЗАПРОСЫ В НЕТ SAVE INFO
        if (_app.getInstance().getRequestQueue() != null) {

            // Cancelled requests reach neither listener. Leaving mid-save therefore skips the
            // prefs update and the delayed finish until onRestart sends the save again.
            _app.getInstance().getRequestQueue().cancelAll(TAG_SAVE_INFO);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // A save cancelled in onStop leaves the loader up, so the form is sent again.
        if (loader.getVisibility() == View.VISIBLE) {
            save.callOnClick();
        }
    }

    // Секция с дополнительными методами


    // Метод для добавления в Map параметры запроса
    private void put_base_req_params(Map<String, String> params) {

        // ПАРАМЕТРЫ ДЛЯ POST ЗАПРОСА

        // ПУБЛИЧНЫЕ ДАННЫЕ
        params.put("user_id", settings.getString("user_id", ""));
        // Any value missing from prefs is sent as an empty string.
        params.put("user_appid", settings.getString("user_appid", ""));
        params.put("user_phonemodel", settings.getString("user_phonemodel", ""));
        params.put("user_osmodel", settings.getString("user_osmodel", ""));
        params.put("user_gmt", settings.getString("user_gmt", ""));
        params.put("user_locale", getResources().getConfiguration().getLocales().get(0).toString().trim());
        // Seconds rather than milliseconds: 1700000000123 ms becomes 1700000000.
        params.put("user_unix_time", String.valueOf(System.currentTimeMillis() / 1000L));
        params.put("user_token", settings.getString("user_token", ""));
        params.put("user_lang", getString(R.string.user_lang));
        params.put("user_store", getString(R.string.var_user_store));
        params.put("user_version", getString(R.string.var_user_version));
        // A new random string is made for every request.
        params.put("user_hash", generate_random_hash());
    }

    // Генерация рандомной строки
    private static String generate_random_hash() {

        // Для рандомных цифр и букв (для хеша)
        Random random = new Random();
        // 30 characters, each picked independently from the 36 in ALLOWED_CHARS.
        StringBuilder stringBuilder = new StringBuilder(30);

        for (int i = 0; i < 30; i++) {

            stringBuilder.append(ALLOWED_CHARS.charAt(random.nextInt(ALLOWED_CHARS.length())));
        }

        // The builder already holds only lowercase letters and digits, so trimming and lowercasing
        // leave it unchanged.
        return stringBuilder.toString().trim().toLowerCase().trim();
    }

    // Если нет подключения к сети.
    public static boolean no_internet_connection(Context context) {

        // Нужны разрешения на интернет и что такое состояние сети
        // <uses-permission android:name="android.permission.INTERNET" />
        // <uses-permission android:name="android.permission.ACCESS_NETWORK_STATE" />

        // Объект менеджера подключений
        final ConnectivityManager connectivityManager = ((ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE));

        // Если каких либо объекта подключения к интернету нет (вайфай или мобильное подключение)
        if (connectivityManager == null) {

            // Нет подключения к сети
            return true;
        }

        // Объект активной сети
        Network activeNetwork = connectivityManager.getActiveNetwork();

        // Если активной нет
        if (activeNetwork == null) {

            // Нет подключения к сети
            return true;
        }

        // Получаем возможности активной сети
        NetworkCapabilities activeNetworkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);

        // Возможностей никаких нет
        if (activeNetworkCapabilities == null) {

            // Нет подключения к сети
            return true;

        } else {

            // Если активная сеть вайфай
            if (activeNetworkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return false;

            // Если активная мобильная сеть
            else if (activeNetworkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return false;

            // Если Ethernet
            else if (activeNetworkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return false;

            // Есть подключение неизвестно к чему
            else return true;
        }
    }

    // Прятать навбар
    private void hide_system_navigations() {

        // The nav bar is hidden only on API 30 and above; older devices keep it visible. A swipe
        // shows it for a short time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            WindowInsetsController insetsController = getWindow().getInsetsController();

            if (insetsController != null) {

                insetsController.hide(WindowInsets.Type.navigationBars());
                insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
    }
}
