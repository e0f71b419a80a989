/*
 * Shows a welcome screen that the user leaves only by ticking the agreement checkbox and correctly
 * answering a random two-number addition question. On success it stores "user_see_welcome" in the
 * app settings prefs and starts MainActivity in a cleared task. Back presses are swallowed, so the
 * check cannot be skipped. The window is drawn edge to edge, the root is padded for the system
 * bars and keyboard, and the navigation bar is hidden again on every resume. The clicked flag
 * stops a second MainActivity launch and is reset in onResume.
 */
package com.app.myaigirlfriend;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.Random;

public class WelcomeActivity extends AppCompatActivity {

    private SharedPreferences.Editor editor;
    /**
     * Set on the first correct answer so that extra taps before the activity finishes do not start
     * MainActivity again.
     */
    private boolean clicked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Растягиваем активити на весь экран
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_welcome);

        // Цвет иконки статус бара
        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());

        // Светлая иконка или нет в статус баре
        insetsController.setAppearanceLightStatusBars(false);

        // Цвет статус бара сверху
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        // ЦВЕТ NAV БАРА СНИЗУ
        getWindow().setNavigationBarColor(ContextCompat.getColor(WelcomeActivity.this, R.color.color_black));

        // Запрещаем поворот экрана
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Прячем nav bar
        hide_system_navigations();

        // Обработчик кнопки назад (блокирует возврат)
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {

            // Left empty on purpose: while this enabled callback is registered, every back press
            // is consumed and does nothing.
            @Override
            public void handleOnBackPressed() {

            }
        });

        // Встраиваемся в корень экрана
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.welcome_root), (v, windowInsets) -> {

            // Получаем размеры системных баров
            Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime());

            // Поднимаем корень вьюхи над клавиатурой и nav баром
            int bottomInset = Math.max(systemBars.bottom, ime.bottom);
            // The bottom padding takes the larger of the nav bar and keyboard heights. For
            // example, a 48 px nav bar and an 800 px keyboard give 800, which keeps the form above
            // the open keyboard.
            v.setPadding(
                    0,                  // Left
                    systemBars.top,     // Top
                    0,        // Right
                    bottomInset);       // Bottom

            // Consuming the insets stops child views from padding themselves for the same bars
            // again.
            return WindowInsetsCompat.CONSUMED;
        });

        editor = getSharedPreferences(getString(R.string.app_settings), MODE_PRIVATE).edit();
        Animation fade = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade);
        Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);

        // Прокрутчик
        ScrollView scroll = findViewById(R.id.scroll_welcome);
        // The fade only starts if no animation is attached yet, so a running one is never
        // restarted.
        if (scroll.getAnimation() == null) {

            scroll.startAnimation(fade);
        }

        // Кнопка продолжить
        Button play = findViewById(R.id.button_welcome_start);

        // Тексты
        TextView cap = findViewById(R.id.txt_welcome_caption);
        TextView desc1 = findViewById(R.id.txt_welcome_desc_main);
        TextView desc2 = findViewById(R.id.txt_welcome_desc_extra);

        // Чекбокс
        CheckBox agree = findViewById(R.id.checkbox_welcome_agree);

        // Вопрос и ответ
        TextView question = findViewById(R.id.txt_welcome_question);
        TextView answer = findViewById(R.id.edit_welcome_answer);

        // Делаем числа для вопроса
        int num1 = new Random().nextInt(90) + 10;
        // nextInt(90) returns 0..89, so each number is in 10..99 and the sum is in 20..198. A
        // correct answer therefore always has two or three digits, which is why answers of one
        // character or more than three are rejected below without parsing.
        int num2 = new Random().nextInt(90) + 10;

        // Задаем вопрос
        question.setText(num1 + " + " + num2 + " = ");

        // Если маленький экран делаем текст мельче
        int deviceHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
        // The raw screen height in pixels is compared with the configured minimum. Smaller screens
        // get smaller fixed text sizes so the whole form fits.
        if (deviceHeight < getResources().getInteger(R.integer.screen_min_height)) {

            cap.setTextSize(22);
            desc1.setTextSize(16);
            desc2.setTextSize(16);
            agree.setTextSize(15);
            question.setTextSize(15);
            answer.setTextSize(15);
        }

        // Событие клика
        play.setOnClickListener(view -> {

            // Если чекбокс отмечен
            if (agree.isChecked()) {

                // Берем ответ и чистим
                String number = answer.getText().toString().trim();

                // Если ответ пустой
                if (number.equalsIgnoreCase("")) {

                    if (answer.getAnimation() == null) {
                        answer.startAnimation(shake);
                    }

                } else if (number.length() <= 1) {
                    // Если ответ короткий

                    if (answer.getAnimation() == null) {
                        answer.startAnimation(shake);
                    }

                } else if (number.length() > 3) {
                    // Если ответ ДЛИННОЙ

                    if (answer.getAnimation() == null) {
                        // An answer of four or more characters cannot be a valid sum, so it only
                        // triggers the shake.
                        answer.startAnimation(shake);
                    }

                } else if (Integer.parseInt(number) == (num1 + num2)) {
                    // Если ВСЕ ОК

                    if (!isFinishing() && !clicked) {

                        // The flag is raised before the prefs write and the launch, so a repeated
                        // tap that arrives before finish() is ignored.
                        clicked = true;

                        // Запишем что welcome был показан
                        editor.putBoolean("user_see_welcome", true);
                        editor.apply();

                        // Запускаем основное активити
                        Intent intent = new Intent(this, MainActivity.class);
                        // CLEAR_TASK with NEW_TASK removes this screen from the back stack, so
                        // back from MainActivity cannot return here.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }

                } else {
                    // Если ошибка...

                    if (answer.getAnimation() == null) {
                        answer.startAnimation(shake);
                    }
                }


            } else {

                // Если чекбокс не отмечен
                if (agree.getAnimation() == null) {

                    // With the box unticked the answer is not checked at all; only the checkbox
                    // shakes.
                    agree.startAnimation(shake);
                }
            }
        });
    }

    @Override
    public void onResume() {

        super.onResume();

        // Clearing the flag lets the button work again if the user comes back to this screen
        // without it having finished.
        clicked = false;

        // Прячем nav bar
        hide_system_navigations();
    }

    // Секция с дополнительными методами


    // Прятать навбар
    private void hide_system_navigations() {

        // The nav bar is hidden only on API 30 and above; on older versions it stays visible. The
        // transient behaviour lets a swipe bring the bars back briefly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            WindowInsetsController insetsController = getWindow().getInsetsController();

            if (insetsController != null) {

                insetsController.hide(WindowInsets.Type.navigationBars());
                insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
    }
}
