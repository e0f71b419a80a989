/*
 * Robolectric tests for ChooseVoiceActivity and the app-wide TextToSpeech held by _app. engine()
 * registers a fake TTS service as the default engine, marks the default locale available and fires
 * the init callback by hand, and voice() adds voices to the shadow engine. Tapping a numbered play
 * button speaks an SSML sample with that slot's voice, stores the voice id and caption in prefs,
 * and disables choose until queued main-looper work runs. Other tests check the fallback when a
 * slot's voice is absent, the settings dialog shown for a non-Google engine, and that nothing is
 * spoken before init or while offline.
 */
package com.app.myaigirlfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.widget.TextView;

import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChooseVoiceActivityTest {

    /**
     * The engine package the tests use as the supported one; the settings-dialog test uses another
     * package.
     */
    private static final String GOOGLE = "com.google.android.tts";

    /**
     * The activity speaks through this shared application instance, so shadowOf on it sees what
     * was spoken.
     */
    private static TextToSpeech tts() {
        return ((_app) RuntimeEnvironment.getApplication()).getTts();
    }

    /** Installs a TTS engine as the default one and lets the app's engine start. */
    private static void engine(String pkg) {
        // The service gets the TTS service action and the default category so the package manager
        // lists it as a TTS engine.
        ComponentName service = new ComponentName(pkg, pkg + ".TtsService");
        IntentFilter filter = new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForService(service, filter);
        // The secure setting picks which installed engine the app treats as default.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.TTS_DEFAULT_SYNTH, pkg);
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        // The shadow does not start the engine, so the init listener is called with SUCCESS
        // directly, and readiness is asserted right after.
        shadowOf(tts()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(((_app) RuntimeEnvironment.getApplication()).isTtsReady());
    }

    private static void voice(String name, Locale locale) {
        // Voices have normal quality and latency, need no network and list no features.
        ShadowTextToSpeech.addVoice(new Voice(name, locale, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, Collections.emptySet()));
    }

    private static ChooseVoiceActivity open() {
        return Robolectric.buildActivity(ChooseVoiceActivity.class).setup().get();
    }

    private static String chosen(ChooseVoiceActivity activity) {
        return ((TextView) activity.findViewById(R.id.txt_choose_voice_res)).getText().toString();
    }

    private static void idle() {
        // Running queued main-looper tasks lets the end-of-playback work restore the play button,
        // the progress view and choose.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void plays_a_voice_sample_stores_it_and_choose_returns() {
        engine(GOOGLE);
        voice("en-gb-x-gbb-local", Locale.UK);
        voice("en-gb-x-gbc-local", Locale.UK);
        ChooseVoiceActivity activity = open();
        // With nothing stored in prefs, the caption starts at "Voice 1".
        assertEquals("Voice 1", chosen(activity));

        activity.findViewById(R.id.img_choose_voice_play_2).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_choose_voice_play_2).getVisibility());
        // During playback the slot's progress view replaces its play button and choose is
        // disabled.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.img_choose_voice_play_2).getVisibility());
        assertFalse(activity.findViewById(R.id.button_choose_voice_choose).isEnabled());
        String spoken = shadowOf(tts()).getLastSpokenText();
        // The sample is sent as SSML wrapped in speak tags.
        assertTrue(spoken, spoken.startsWith("<speak>") && spoken.endsWith("</speak>"));
        assertEquals("en-gb-x-gbc-local", shadowOf(tts()).getCurrentVoice().getName());
        assertEquals("Voice 2", chosen(activity));
        // Id and caption are stored on play, before choose is pressed.
        assertEquals("en-gb-x-gbc-local", TestSupport.prefs().getString("girlfriend_voice_id", ""));
        assertEquals("Voice 2", TestSupport.prefs().getString("girlfriend_voice_cap", ""));

        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_choose_voice_play_2).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress_choose_voice_play_2).getVisibility());
        assertTrue(activity.findViewById(R.id.button_choose_voice_choose).isEnabled());

        activity.findViewById(R.id.button_choose_voice_choose).performClick();
        // The toast joins the voice_res string, a space and the caption.
        assertEquals(activity.getString(R.string.voice_res) + " Voice 2", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals("en-gb-x-gbc-local", TestSupport.prefs().getString("girlfriend_voice_id", ""));
    }

    @Test
    public void a_missing_voice_falls_back_to_a_female_or_local_one_and_a_reopened_screen_keeps_the_choice() {
        engine(GOOGLE);
        voice("en-us-x-iom#male_1-local", Locale.US);
        voice("en-us-x-sfg#female_1-network", Locale.US);
        ChooseVoiceActivity activity = open();
        activity.findViewById(R.id.img_choose_voice_play_1).performClick();
        // Neither US voice matches slot 1, and the engine takes the female network one over the
        // male local one.
        assertEquals("en-us-x-sfg#female_1-network", shadowOf(tts()).getCurrentVoice().getName());
        // Prefs keep slot 1's own id, not the name of the fallback voice.
        assertEquals("en-GB-language", TestSupport.prefs().getString("girlfriend_voice_id", ""));
        idle();

        activity.findViewById(R.id.img_choose_voice_play_4).performClick();
        idle();
        activity.findViewById(R.id.img_choose_voice_back).performClick();
        assertTrue(activity.isFinishing());

        ChooseVoiceActivity again = open();
        // The reopened screen reads the stored choice even though the first screen left through
        // back, not choose.
        assertEquals("Voice 4", chosen(again));
        again.findViewById(R.id.button_choose_voice_choose).performClick();
        // Slot 4's id is stored although no voice with that name was added.
        assertEquals("en-gb-x-gbd-local", TestSupport.prefs().getString("girlfriend_voice_id", ""));
        assertEquals("Voice 4", TestSupport.prefs().getString("girlfriend_voice_cap", ""));
    }

    @Test
    public void another_engine_opens_the_settings_dialog() {
        engine("com.huawei.hiai");
        ChooseVoiceActivity activity = open();
        activity.findViewById(R.id.img_choose_voice_play_3).performClick();
        // For a non-Google engine nothing is spoken, choose stays enabled and no voice id is
        // stored.
        assertNull(shadowOf(tts()).getLastSpokenText());
        assertTrue(activity.findViewById(R.id.button_choose_voice_choose).isEnabled());
        assertFalse(TestSupport.prefs().contains("girlfriend_voice_id"));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.voice_huawei_help),
                ((TextView) dialog.findViewById(R.id.txt_dialog_info_sett)).getText().toString());
        dialog.findViewById(R.id.button_dialog_info_sett).performClick();
        assertFalse(dialog.isShowing());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The dialog button opens the system TTS settings, with FLAG_ACTIVITY_NEW_TASK set.
        assertEquals("com.android.settings.TTS_SETTINGS", settings.getAction());
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void speaks_nothing_before_the_engine_is_ready_or_offline() {
        // engine() has not run yet, so the init callback has not fired: the tap speaks nothing and
        // shows no dialog.
        ChooseVoiceActivity activity = open();
        activity.findViewById(R.id.img_choose_voice_play_1).performClick();
        assertNull(shadowOf(tts()).getLastSpokenText());
        assertTrue(activity.findViewById(R.id.img_choose_voice_play_1).isEnabled());
        assertNull(ShadowDialog.getLatestDialog());

        engine(GOOGLE);
        // The engine is ready, but with no connection the tap still speaks nothing and stores no
        // caption.
        TestSupport.offline();
        activity.findViewById(R.id.img_choose_voice_play_5).performClick();
        assertNull(shadowOf(tts()).getLastSpokenText());
        assertTrue(activity.findViewById(R.id.button_choose_voice_choose).isEnabled());
        assertFalse(TestSupport.prefs().contains("girlfriend_voice_cap"));
    }
}
