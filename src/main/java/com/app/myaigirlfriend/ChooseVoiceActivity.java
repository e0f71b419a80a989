/*
 * Lets the user preview five text-to-speech voices and save one as the girlfriend voice in the app
 * settings preferences. onCreate loads the saved caption and voice id and wires five play buttons,
 * each of which disables all controls, shows its spinner and calls speak_text with an index from 0
 * to 4. speak_text checks the network, the busy flag, TTS readiness and the default engine, then
 * picks a voice and speaks a random sample sentence wrapped in SSML. The utterance listener
 * installed in onResume clears is_speaking and re-enables the controls when speech ends. onStop
 * stops speech and removes that listener, so callbacks reach this activity only between onResume
 * and onStop.
 */
package com.app.myaigirlfriend;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.os.ConfigurationCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.github.ybq.android.spinkit.SpinKitView;

import java.util.Locale;
import java.util.Random;

public class ChooseVoiceActivity extends AppCompatActivity {

    private ImageView play_1, play_2, play_3, play_4, play_5;
    private SpinKitView progress_1, progress_2, progress_3, progress_4, progress_5;
    private Button choose;
    private TextView txt_choose_voice_res;
    /**
     * Shared editor for the settings file; both speak_text and the choose button write the voice
     * id and caption through it.
     */
    private SharedPreferences.Editor editor;
    private _app appInstance;
    private MediaPlayer mediaPlayer;

    /**
     * Written by the TTS progress callbacks off the UI thread and read on the UI thread; while
     * true, speak_text ignores new requests.
     */
    private boolean is_speaking = false;
    private boolean isRussian = false;
    /**
     * These defaults only apply until onCreate overwrites them with the stored preference values.
     */
    private String chosen_voice_cap = "Голос 1";
    private String chosen_voice_id = "ru-ru-x-rue-network";

    /**
     * Sample lines for previews; speak_text picks one at random from this array when the device
     * language is Russian, otherwise from the English one.
     */
    private static final String[] ex_speech_ru = {
        "Какие планы на вечер?",
        "Я тебе всегда очень рада.",
        "Кажется что ты меня обманываешь.",
        "Я очень сильно соскучилась по тебе.",
        "Привет, как твои дела?",
        "Хочу провести с тобой всю ночь.",
        "Как прошел твой день?",
        "Очень заманчивое предложение.",
        "Это будет стоить тебе очень дорого.",
        "Люблю просыпаться с тобою рядом.",
        "Обещай, что мы всегда будем вместе!",
        "Я не верю пустым обещаниям.",
        "Твоя улыбка сегодня сводит меня с ума.",
        "Пожалуйста, обними меня крепко.",
        "У меня есть для тебя сюрприз."
    };

    private static final String[] ex_speech_en = {
        "Hi, what are your plans for tonight?",
        "You know I'm always glad to see you.",
        "I think you're lying to me.",
        "I missed you so much.",
        "I didn't expect this from you.",
        "I want to spend the whole night with you.",
        "Tell me how your day was?",
        "That's a very tempting offer.",
        "It will cost you a lot.",
        "I love watching sunrises and sunsets with you.",
        "Promise me that we'll always be together.",
        "I go crazy when I start thinking about you.",
        "Your smile drives me crazy.",
        "Tell me that you love me very much.",
        "I have a surprise for you"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Content draws behind the system bars; the insets listener below adds matching padding
        // back.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        setContentView(R.layout.activity_choose_voice);

        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        insetsController.setAppearanceLightStatusBars(false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.color_black));
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        hide_system_navigations();

        View chooseRoot = findViewById(R.id.choose_voice_root);
        // Pads the root by the status and navigation bar heights and returns CONSUMED, so child
        // views do not apply the same insets a second time.
        ViewCompat.setOnApplyWindowInsetsListener(chooseRoot, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, systemBars.top, 0, systemBars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        SharedPreferences sett = getSharedPreferences(getString(R.string.app_settings), Context.MODE_PRIVATE);
        editor = sett.edit();
        appInstance = (_app) getApplication();

        TextView choose_voice_cap = findViewById(R.id.txt_choose_voice_cap);
        TextView choose_voice_desc = findViewById(R.id.txt_choose_voice_desc);
        ImageView backImage = findViewById(R.id.img_choose_voice_back);

        backImage.setOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());

        TextView txt_choose_voice_text_1 = findViewById(R.id.txt_choose_voice_text_1);
        TextView txt_choose_voice_text_2 = findViewById(R.id.txt_choose_voice_text_2);
        TextView txt_choose_voice_text_3 = findViewById(R.id.txt_choose_voice_text_3);
        TextView txt_choose_voice_text_4 = findViewById(R.id.txt_choose_voice_text_4);
        TextView txt_choose_voice_text_5 = findViewById(R.id.txt_choose_voice_text_5);
        TextView txt_choose_voice_res_cap = findViewById(R.id.txt_choose_voice_res_cap);
        txt_choose_voice_res = findViewById(R.id.txt_choose_voice_res);

        Locale currentLocale = ConfigurationCompat.getLocales(getResources().getConfiguration()).get(0);
        // Chooses the Russian captions, samples and voice ids only when the first configured
        // locale's language is ru, in any letter case.
        isRussian = currentLocale != null && currentLocale.getLanguage().equalsIgnoreCase("ru");

        String defaultVoiceCap = isRussian ? "Голос 1" : "Voice 1";
        chosen_voice_cap = sett.getString("girlfriend_voice_cap", defaultVoiceCap);
        chosen_voice_id = sett.getString("girlfriend_voice_id", chosen_voice_id);
        // A stored blank caption such as "  " falls back to the default, so the result label is
        // never empty.
        if (chosen_voice_cap.trim().isEmpty())
            chosen_voice_cap = defaultVoiceCap;

        txt_choose_voice_res.setText(chosen_voice_cap);

        play_1 = findViewById(R.id.img_choose_voice_play_1);
        play_2 = findViewById(R.id.img_choose_voice_play_2);
        play_3 = findViewById(R.id.img_choose_voice_play_3);
        play_4 = findViewById(R.id.img_choose_voice_play_4);
        play_5 = findViewById(R.id.img_choose_voice_play_5);

        progress_1 = findViewById(R.id.progress_choose_voice_play_1);
        progress_2 = findViewById(R.id.progress_choose_voice_play_2);
        progress_3 = findViewById(R.id.progress_choose_voice_play_3);
        progress_4 = findViewById(R.id.progress_choose_voice_play_4);
        progress_5 = findViewById(R.id.progress_choose_voice_play_5);

        // Compares the physical display height, not the window height, with a resource threshold;
        // below it the heading and labels get smaller text.
        if (Resources.getSystem().getDisplayMetrics().heightPixels < getResources().getInteger(R.integer.screen_min_height)) {
            choose_voice_cap.setTextSize(20);
            choose_voice_desc.setTextSize(16);
            txt_choose_voice_text_1.setTextSize(16);
            txt_choose_voice_text_2.setTextSize(16);
            txt_choose_voice_text_3.setTextSize(16);
            txt_choose_voice_text_4.setTextSize(16);
            txt_choose_voice_text_5.setTextSize(16);
            txt_choose_voice_res_cap.setTextSize(16);
            txt_choose_voice_res.setTextSize(16);
        }

        // Each play button follows the same order: disable everything, swap its own icon for its
        // spinner, then request speech. The spinner is cleared by updateVoiceUI(true) on failure
        // or when the utterance ends.
        play_1.setOnClickListener(v -> {
            updateVoiceUI(false);
            progress_1.setVisibility(View.VISIBLE);
            play_1.setVisibility(View.INVISIBLE);
            speak_text(0);
        });

        play_2.setOnClickListener(v -> {
            updateVoiceUI(false);
            progress_2.setVisibility(View.VISIBLE);
            play_2.setVisibility(View.INVISIBLE);
            speak_text(1);
        });

        play_3.setOnClickListener(v -> {
            updateVoiceUI(false);
            progress_3.setVisibility(View.VISIBLE);
            play_3.setVisibility(View.INVISIBLE);
            speak_text(2);
        });

        play_4.setOnClickListener(v -> {
            updateVoiceUI(false);
            progress_4.setVisibility(View.VISIBLE);
            play_4.setVisibility(View.INVISIBLE);
            speak_text(3);
        });

        play_5.setOnClickListener(v -> {
            updateVoiceUI(false);
            progress_5.setVisibility(View.VISIBLE);
            play_5.setVisibility(View.INVISIBLE);
            speak_text(4);
        });

        choose = findViewById(R.id.button_choose_voice_choose);
        // Saves the current selection, which may be the stored one if nothing was previewed, and
        // closes the screen.
        choose.setOnClickListener(v -> {
            Toast.makeText(getApplicationContext(), getString(R.string.voice_res) + " " + chosen_voice_cap, Toast.LENGTH_SHORT).show();
            editor.putString("girlfriend_voice_id", chosen_voice_id);
            editor.putString("girlfriend_voice_cap", chosen_voice_cap);
            editor.apply();
            finish();
        });

        // Runs after choose is assigned so the button also starts enabled with all spinners
        // hidden.
        updateVoiceUI(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        hide_system_navigations();
        // onStop leaves the controls disabled; re-enable them when coming back
        if (!is_speaking) {
            updateVoiceUI(true);
        }
        // The listener is attached only if TTS is ready at resume time; onDone and onError arrive
        // on a TTS thread, so UI updates are posted with runOnUiThread.
        if (appInstance != null && appInstance.isTtsReady()) {
            appInstance.getTts().setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                    is_speaking = true;
                }

                @Override
                public void onDone(String utteranceId) {
                    is_speaking = false;
                    runOnUiThread(() -> updateVoiceUI(true));
                }

                @Override
                @SuppressWarnings("deprecation")
                public void onError(String utteranceId) {
                    is_speaking = false;
                    runOnUiThread(() -> updateVoiceUI(true));
                }
            });
        }
    }

    @Override
    protected void onStop() {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) mediaPlayer.stop();
                mediaPlayer.release();
            } catch (Exception ignored) {
            }
            mediaPlayer = null;
        }

        // Removing the listener stops a late onDone from updating this stopped activity's views.
        if (appInstance != null && appInstance.isTtsReady()) {
            try {
                appInstance.getTts().stop();
                appInstance.getTts().setOnUtteranceProgressListener(null);
            } catch (Exception ignored) {
            }
        }

        // Resetting the flag lets onResume re-enable the controls even if an utterance was cut off
        // before onDone.
        is_speaking = false;
        updateVoiceUI(false);
        super.onStop();
    }

    private void speak_text(int n) {
        // Checked before the busy flag, so with no network the controls are re-enabled even while
        // speech is running.
        if (no_internet_connection(ChooseVoiceActivity.this)) {
            updateVoiceUI(true);
            return;
        }

        if (is_speaking) return;

        if (appInstance == null || !appInstance.isTtsReady()) {
            is_speaking = false;
            updateVoiceUI(true);
            return;
        }

        TextToSpeech tts = appInstance.getTts();
        String defEngine = tts.getDefaultEngine();

        // Only the engine with package com.google.android.tts is accepted; any other default
        // engine, or none, re-enables the controls and shows a dialog pointing to the TTS
        // settings.
        if (defEngine == null || !defEngine.equals("com.google.android.tts")) {
            updateVoiceUI(true);
            is_speaking = false;
            show_google_tts_dialog();
            return;
        }

        String[] speech_array;

        Locale loc;
        if (isRussian) {
            loc = new Locale("ru", "RU");
        } else {
            loc = Locale.US;
        }

        tts.setLanguage(loc);

        // Maps the button index to a voice name for the current language, e.g. n = 3 in English
        // gives "en-gb-x-gbd-local"; an index outside 0 to 4 keeps the previous id.
        try {
            if (n == 0) {
                chosen_voice_id = isRussian ? "ru-ru-x-rue-network" : "en-GB-language";
            }

            if (n == 1) {
                chosen_voice_id = isRussian ? "ru-ru-x-ruc-network" : "en-gb-x-gbc-local";
            }

            if (n == 2) {
                chosen_voice_id = isRussian ? "ru-ru-x-dfc-network" : "en-gb-x-gbb-local";
            }

            if (n == 3) {
                chosen_voice_id = isRussian ? "ru-ru-x-ruc-local" : "en-gb-x-gbd-local";
            }

            if (n == 4) {
                chosen_voice_id = isRussian ? "uk-UA-language" : "en-gb-x-gbg-local";
            }
        } catch (Exception ignored) {
        }

        if (chosen_voice_id != null) {
            try {
                boolean voiceSet = false;

                // First pass: exact, case-insensitive name match against the engine's installed
                // voices.
                for (Voice voice : tts.getVoices()) {
                    if (voice.getName().equalsIgnoreCase(chosen_voice_id)) {
                        tts.setVoice(voice);
                        voiceSet = true;
                        break;
                    }
                }

                // Fallback: the first voice of the same language whose lower-cased name, after
                // removing "female", has no "male" and contains "female" or "local". For example
                // "en-us-female" passes, while "en-us-male" is rejected. Any exception during the
                // lookup is swallowed and the engine keeps its current voice.
                if (!voiceSet) {
                    for (Voice voice : tts.getVoices()) {
                        if (voice.getLocale().getLanguage().equals(loc.getLanguage())) {
                            String voiceName = voice.getName().toLowerCase();

                            if (!voiceName.replace("female", "").contains("male") &&
                                (voiceName.contains("female") || voiceName.contains("local"))) {
                                tts.setVoice(voice);
                                break;
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }

        tts.setPitch(1f);
        tts.setSpeechRate(0.95f);

        // Caption is 1-based, e.g. n = 2 gives "Voice 3" or "Голос 3".
        chosen_voice_cap = isRussian ? "Голос " + (n + 1) : "Voice " + (n + 1);
        txt_choose_voice_res.setText(chosen_voice_cap);

        // Saved on every preview, so the last voice played is stored even if the user leaves
        // without pressing choose.
        if (editor != null) {
            editor.putString("girlfriend_voice_id", chosen_voice_id);
            editor.putString("girlfriend_voice_cap", chosen_voice_cap);
            editor.apply();
        }

        speech_array = isRussian ? ex_speech_ru : ex_speech_en;

        if (speech_array != null && speech_array.length != 0) {
            int index = new Random().nextInt(speech_array.length);
            String text = speech_array[index];

            Bundle params = new Bundle();
            params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f);
            params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC);

            // The millisecond timestamp gives each request its own utterance id for the progress
            // callbacks.
            String uid = "demo_girl_" + System.currentTimeMillis();

            // "..." is replaced first so an ellipsis becomes one 900 ms pause rather than three
            // 600 ms ones, and the inserted tags contain none of the later characters. For example
            // "Hi, what are your plans for tonight?" becomes "Hi <break time=\"300ms\"/>  what are
            // your plans for tonight ? <break time=\"800ms\"/> ".
            String ssml = text
                    .replace("...", " <break time=\"900ms\"/> ")
                    .replace(".", " <break time=\"600ms\"/> ")
                    .replace(",", " <break time=\"300ms\"/> ")
                    .replace("!", " ! <break time=\"700ms\"/> ")
                    .replace("?", " ? <break time=\"800ms\"/> ");

            String ssml_text = "<speak>" + ssml + "</speak>";

            // QUEUE_FLUSH drops anything still queued or playing. The flag is set at once, not
            // only in onStart, so a second tap before the engine starts is ignored.
            tts.speak(ssml_text, TextToSpeech.QUEUE_FLUSH, params, uid);
            is_speaking = true;
        }
    }

    /**
     * Disabling only blocks input and leaves icon and spinner visibility as the caller set it.
     * Enabling also hides every spinner and shows every play icon.
     */
    public void updateVoiceUI(boolean enabled) {
        play_1.setEnabled(enabled);
        play_2.setEnabled(enabled);
        play_3.setEnabled(enabled);
        play_4.setEnabled(enabled);
        play_5.setEnabled(enabled);

        // Guards calls made before choose is looked up in onCreate.
        if (choose != null) {
            choose.setEnabled(enabled);
        }

        if (enabled) {
            progress_1.setVisibility(View.INVISIBLE);
            progress_2.setVisibility(View.INVISIBLE);
            progress_3.setVisibility(View.INVISIBLE);
            progress_4.setVisibility(View.INVISIBLE);
            progress_5.setVisibility(View.INVISIBLE);

            play_1.setVisibility(View.VISIBLE);
            play_2.setVisibility(View.VISIBLE);
            play_3.setVisibility(View.VISIBLE);
            play_4.setVisibility(View.VISIBLE);
            play_5.setVisibility(View.VISIBLE);
        }
    }

    private void show_google_tts_dialog() {
        // Avoids showing a dialog for an activity that is already closing.
        if (isFinishing()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.theme_dialog);
        View layoutView = LayoutInflater.from(this).inflate(R.layout._dialog_info_sett, null);

        TextView txt_dialog_info_sett = layoutView.findViewById(R.id.txt_dialog_info_sett);
        Button button_dialog_info_sett = layoutView.findViewById(R.id.button_dialog_info_sett);
        Button button_dialog_info_sett_ok = layoutView.findViewById(R.id.button_dialog_info_sett_ok);

        txt_dialog_info_sett.setText(getString(R.string.voice_huawei_help));

        builder.setView(layoutView);
        builder.setCancelable(true);

        AlertDialog dialog_info_sett = builder.create();
        Window window = dialog_info_sett.getWindow();

        // The dialog is shown and its buttons wired only when a window exists; otherwise nothing
        // appears.
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            // The window is non-focusable while it is shown and its navigation bar hidden, then
            // made focusable again so its buttons take input.
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog_info_sett.show();

            WindowCompat.setDecorFitsSystemWindows(window, false);
            WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, window.getDecorView());
            controller.hide(WindowInsetsCompat.Type.navigationBars());
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

            // Opens the TTS settings screen, falls back to the general settings screen, and does
            // nothing if both launches throw.
            button_dialog_info_sett.setOnClickListener(v -> {
                dialog_info_sett.dismiss();
                try {
                    Intent intent = new Intent();
                    intent.setAction("com.android.settings.TTS_SETTINGS");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    try {
                        startActivity(new Intent(Settings.ACTION_SETTINGS));
                    } catch (Exception ignored) {
                    }
                }
            });

            button_dialog_info_sett_ok.setOnClickListener(v -> dialog_info_sett.dismiss());
        }
    }

    /**
     * Returns true when there is no connectivity service, no active network, no capabilities, or
     * none of Wi-Fi, cellular or Ethernet transport. For example, a network with only a Bluetooth
     * transport counts as no connection.
     */
    public static boolean no_internet_connection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return true;
        }

        Network net = cm.getActiveNetwork();
        if (net == null) {
            return true;
        }

        NetworkCapabilities cap = cm.getNetworkCapabilities(net);
        return  cap == null ||
                !( cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)     ||
                   cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                   cap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) );
    }

    private void hide_system_navigations() {
        // Only on API 30 and above; on older versions the navigation bar is left as is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowInsetsController controller = getWindow().getInsetsController();

            if (controller != null) {
                controller.hide(WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
    }
}
