/*
 * Sets up process-wide services when the app starts: it forces dark mode, initializes Firebase,
 * creates the RuStore billing client only for a RuStore build, starts text-to-speech, registers
 * the notification channel and installs the crash screen. Other code reaches these through the
 * static getInstance and provideRuStorebillingClient accessors, which return null until onCreate
 * has set them. The Volley queue is built on first use and shared by every request, and tags let
 * callers cancel groups of requests. TTS readiness is set later by the engine callback, so
 * isTtsReady() can still be false just after startup.
 */
package com.app.myaigirlfriend;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.speech.tts.TextToSpeech;

import androidx.appcompat.app.AppCompatDelegate;

import cat.ereza.customactivityoncrash.config.CaocConfig;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.firebase.FirebaseApp;

import java.util.Locale;

import ru.rustore.sdk.billingclient.RuStoreBillingClient;
import ru.rustore.sdk.billingclient.RuStoreBillingClientFactory;
import ru.rustore.sdk.billingclient.presentation.BillingClientTheme;
import ru.rustore.sdk.billingclient.provider.BillingClientThemeProvider;

public class _app extends Application
{
    /**
     * Drawable ids in resource-name order, 39 in all; groups have different sizes (six for group
     * 1, one each for groups 10 and 11), so an index cannot be computed as group times a fixed
     * count.
     */
    public static final int[] aigirls = { R.drawable.aigirl_1_1, R.drawable.aigirl_1_2, R.drawable.aigirl_1_3, R.drawable.aigirl_1_4, R.drawable.aigirl_1_5, R.drawable.aigirl_1_6, R.drawable.aigirl_2_1, R.drawable.aigirl_2_2,
                                            R.drawable.aigirl_2_3, R.drawable.aigirl_2_4, R.drawable.aigirl_2_5, R.drawable.aigirl_2_6, R.drawable.aigirl_3_1, R.drawable.aigirl_3_2, R.drawable.aigirl_3_3, R.drawable.aigirl_3_4,
                                            R.drawable.aigirl_4_1, R.drawable.aigirl_4_2, R.drawable.aigirl_4_3, R.drawable.aigirl_4_4, R.drawable.aigirl_4_5,
                                            R.drawable.aigirl_5_1, R.drawable.aigirl_5_2, R.drawable.aigirl_5_3, R.drawable.aigirl_5_4, R.drawable.aigirl_5_5, R.drawable.aigirl_5_6,
                                            R.drawable.aigirl_6_1, R.drawable.aigirl_6_2,
                                            R.drawable.aigirl_7_1, R.drawable.aigirl_7_2, R.drawable.aigirl_7_3,
                                            R.drawable.aigirl_8_1, R.drawable.aigirl_8_2,
                                            R.drawable.aigirl_9_1, R.drawable.aigirl_9_2, R.drawable.aigirl_9_3,
                                            R.drawable.aigirl_10_1,
                                            R.drawable.aigirl_11_1
                                            };

    /**
     * Handed to the billing factory, which calls provide() on it to pick the theme of its screens.
     */
    final BillingClientThemeProvider theme_provider_dark = new BillingClientThemeProviderImpl();

    private RequestQueue request_queue;
    /**
     * Static default is null, so getInstance returns null until onCreate has run.
     */
    private static _app instance;

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Assigned before the other setup steps so that anything they trigger can already reach
        // getInstance.
        instance = this;

        // Dark mode is applied to the whole app whatever the system setting is.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);

        FirebaseApp.initializeApp(getApplicationContext());


        // The string is trimmed, lowercased and substring-matched, so " RuStore " and
        // "rustore_release" both enable billing; for any other store the static client stays null.
        if(getString(R.string.var_user_store).trim().toLowerCase().contains("rustore"))
            rustore_billing_install(this);

        initLocalTts();
        // Registered at startup so that later notifications on API 26+ find this channel with the
        // settings chosen below.
        create_notification_channel(getString(R.string.default_notification_channel_id));


        // On an uncaught crash the library shows CrashActivity, even when the app is in the
        // background, and uses SplashActivity when the app restarts.
        CaocConfig.Builder.create()
            .backgroundMode(CaocConfig.BACKGROUND_MODE_SHOW_CUSTOM)
            .restartActivity(SplashActivity.class)
            .errorActivity(CrashActivity.class)
            .apply();

    }

    /**
     * synchronized only guards this read; it does not wait for onCreate.
     */
    public static synchronized _app getInstance()
    {
        return instance;
    }

    /**
     * Built with the application context, so the shared queue does not hold on to any activity.
     */
    public RequestQueue getRequestQueue ()
    {
        if (request_queue == null)
            request_queue = Volley.newRequestQueue(getApplicationContext());

        return request_queue;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag)
    {
        // The tag must be set before the request is queued so that cancelPendingRequests(tag) can
        // match it.
        request.setTag(tag);
        getRequestQueue().add(request);
    }

    public void cancelPendingRequests(Object tag)
    {
        // If no queue has been built yet, nothing can be pending, and the method returns without
        // creating one.
        if (request_queue != null)
            request_queue.cancelAll(tag);
    }

    //region rustore_billing
    private static RuStoreBillingClient ruStoreBillingClient;

    //dark theme for the RuStore billing screens
    public static class BillingClientThemeProviderImpl implements BillingClientThemeProvider
    {
        @Override public BillingClientTheme provide()
        {
            return BillingClientTheme.Dark;
        }
    }

    public void rustore_billing_install(Application application)
    {
        // The console id and deeplink scheme come from string resources, and the dark theme
        // provider above styles the billing screens.
        ruStoreBillingClient = RuStoreBillingClientFactory.INSTANCE.create(
            application,
            getString(R.string.var_app_rustore_console_id),
            getString(R.string.var_app_deeplink_scheme),
            theme_provider_dark,
            null
        );
    }

    public static RuStoreBillingClient provideRuStorebillingClient()
    {
        return ruStoreBillingClient;
    }
    //endregion

    private void create_notification_channel(String channel_id)
    {
        // Channels exist only from API 26; on older versions nothing is created and each
        // notification carries its own sound and priority.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager manager = getSystemService(NotificationManager.class);
            NotificationChannel channel = manager.getNotificationChannel(channel_id);

            // An existing channel with this id, from an earlier launch or from the push service,
            // is kept as it is, so the settings below take effect only when the channel is first
            // created.
            if (channel == null)
            {
                channel = new NotificationChannel(
                        channel_id,
                        getString(R.string.app_name),
                        NotificationManager.IMPORTANCE_HIGH);

                channel.setDescription(getString(R.string.notification));

                channel.setLightColor(getColor(R.color.color_blue));
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                channel.setShowBadge(true);
                channel.enableLights(true);
                channel.enableVibration(true);

                Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                channel.setSound(sound, new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());

                manager.createNotificationChannel(channel);
            }
        }
    }

    //region tts
    private TextToSpeech localTts;
    /**
     * Written by the engine's init callback; callers should use isTtsReady(), which also checks
     * that the engine exists.
     */
    public boolean isTtsReady = false;

    private void initLocalTts()
    {
        // The listener runs once the engine has finished binding; until then the flag keeps its
        // false default.
        localTts = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS)
            {
                Locale locale = Locale.getDefault();

                // Every result except LANG_NOT_SUPPORTED counts as ready, so a default locale
                // reported as LANG_MISSING_DATA still sets the flag to true.
                isTtsReady = localTts.isLanguageAvailable(locale) != TextToSpeech.LANG_NOT_SUPPORTED;
            }
            else
            {
                isTtsReady = false;
            }
        });
    }

    public TextToSpeech getTts()
    {
        return localTts;
    }

    public boolean isTtsReady()
    {
        return isTtsReady && localTts != null;
    }

    @Override
    public void onTerminate()
    {
        if (localTts != null) {
            // stop ends any speech in progress, then shutdown releases the engine.
            localTts.stop();
            localTts.shutdown();
        }

        super.onTerminate();
    }
    //endregion
}
