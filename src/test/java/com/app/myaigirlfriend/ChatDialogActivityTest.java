/*
 * Robolectric tests of the one-to-one chat with girlfriend 1. Before each test a fresh backend, a
 * signed-in user and a follow on both the backend and the saved ids are set up. open() builds the
 * screen and waits for the message list, and the helpers read adapter rows, tap views and dialogs,
 * and take started intents off the queue. The tests cover paging, replies and typing state, failed
 * sends and blocks, loads cut off by leaving the screen, photo requests, the VIP and free-message
 * limits, rating prompts, text-to-speech, voice input and the menu actions. The controller is kept
 * so tests can drive the screen's lifecycle directly.
 */
package com.app.myaigirlfriend;

import static com.app.myaigirlfriend.R.id.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ChatDialogActivityTest {
    private static final String UID = "u1";
    private Backend b;
    private Backend.Girlfriend anna;
    private ActivityController<ChatDialogActivity> controller;
    private ChatDialogActivity a;

    @Before
    public void setUp() {
        b = TestSupport.backend();
        TestSupport.signIn(UID);
        anna = b.girlfriends.get(1);
        b.follow(UID, 1);
        TestSupport.prefs().edit().putStringSet(RuntimeEnvironment.getApplication().getString(R.string.app_girlfriends_ids), Set.of("1")).commit();
    }

    /**
     * Builds the intent with every girlfriend extra the chat reads; the age travels as a string.
     */
    private Intent chatWith(Backend.Girlfriend g) {
        return new Intent(RuntimeEnvironment.getApplication(), ChatDialogActivity.class).putExtra("girlfriend_id", g.id)
                .putExtra("girlfriend_name", g.name).putExtra("girlfriend_age", "" + g.age).putExtra("girlfriend_type", g.type)
                .putExtra("girlfriend_from", g.from).putExtra("girlfriend_photo", g.photo);
    }

    /**
     * Waits until the list view becomes visible, which marks the end of the first load.
     */
    private void open() {
        controller = Robolectric.buildActivity(ChatDialogActivity.class, chatWith(anna)).setup();
        a = controller.get();
        TestSupport.waitFor(() -> a.findViewById(listview_chat_dialog).getVisibility() == View.VISIBLE);
    }

    private int count() {
        return ((ListView) a.findViewById(listview_chat_dialog)).getAdapter().getCount();
    }

    /** A view of the message row at the position. */
    private View in(int position, int id) {
        ListView list = a.findViewById(listview_chat_dialog);
        return list.getAdapter().getView(position, null, list).findViewById(id);
    }

    private String text(int position, int id) {
        return ((TextView) in(position, id)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Sets the text and taps send, going through the same path as the user.
     */
    private void send(String message) {
        ((EditText) a.findViewById(edit_chat_dialog_message)).setText(message);
        tap(img_chat_dialog_send);
    }

    /**
     * Returns the dialog, so the caller can check whether it stayed open.
     */
    private static Dialog tapInLatestDialog(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.findViewById(id).performClick();
        return d;
    }

    /**
     * Takes the next started activity off the queue, so each check sees a new navigation.
     */
    private Intent next() {
        return shadowOf(a).getNextStartedActivity();
    }

    private String started() {
        return next().getComponent().getClassName();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void opens_with_her_header_and_history_and_shows_more_pages_back() {
        // The page size is 3 on both the backend and in the prefs. Of five messages, odd ones are
        // the user's and even ones hers, so the first page holds m3, m4 and m5, with the user's
        // messages in the recipient view and hers in the sender view.
        b.messLimit = 3;
        TestSupport.prefs().edit().putInt("mess_limit", 3).commit();
        Backend.Chat chat = b.chat(UID, 1);
        for (int i = 1; i <= 5; i++) b.addMessage(chat, i % 2 == 1 ? UID : "1", "m" + i, true);
        open();

        assertEquals("Anna", text(txt_chat_dialog_name));
        assertEquals(3, count());
        assertEquals("m3", text(0, txt_chat_dialog_message_recipient));
        assertEquals("m4", text(1, txt_chat_dialog_message_sender));

        assertEquals(View.VISIBLE, a.findViewById(txt_chat_dialog_show_more).getVisibility());
        // Show more loads the two older messages, puts m1 at the top and hides the link, since
        // nothing older is left.
        tap(txt_chat_dialog_show_more);
        TestSupport.waitFor(() -> count() == 5);
        assertEquals("m1", text(0, txt_chat_dialog_message_recipient));
        assertEquals("m3", text(2, txt_chat_dialog_message_recipient));
        assertEquals(View.GONE, a.findViewById(txt_chat_dialog_show_more).getVisibility());

        // Without her full data, or offline, the chat closes at once.
        Intent noPhoto = chatWith(anna).putExtra("girlfriend_photo", "");
        assertTrue(Robolectric.buildActivity(ChatDialogActivity.class, noPhoto).create().get().isFinishing());
        TestSupport.offline();
        assertTrue(Robolectric.buildActivity(ChatDialogActivity.class, chatWith(anna)).create().get().isFinishing());
    }

    @Test
    public void a_message_shows_typing_then_her_reply_built_from_it_and_the_history() {
        b.user(UID).name = "park_walker";
        open();
        // A blank message shakes the field and adds no row.
        send("   ");
        assertNotNull(a.findViewById(edit_chat_dialog_message).getAnimation());
        assertEquals(0, count());

        // The user's message appears at once with a typing indicator, the online label starts with
        // the typing text, and send stays disabled until the reply arrives.
        send("Hello, I walked in the park today");
        assertEquals("Hello, I walked in the park today", text(0, txt_chat_dialog_message_recipient));
        assertEquals(View.VISIBLE, in(0, progress_chat_dialog_typing).getVisibility());
        assertTrue(text(txt_chat_dialog_online).startsWith(a.getString(R.string.chat_typing)));
        assertFalse(a.findViewById(img_chat_dialog_send).isEnabled());

        TestSupport.waitFor(() -> count() == 2);
        List<Backend.Message> stored = b.chat(UID, 1).messages;
        String reply = stored.get(stored.size() - 1).text;
        assertEquals(reply, text(1, txt_chat_dialog_message_sender));
        // The backend's reply greets the user by name, introduces her and picks up a word from the
        // message; the screen also stores it as her last message.
        assertTrue(reply, reply.contains("Hi park_walker! I am Anna") && reply.contains("walked"));
        assertEquals(View.GONE, in(0, progress_chat_dialog_typing).getVisibility());
        assertTrue(a.findViewById(img_chat_dialog_send).isEnabled());
        assertEquals(reply, TestSupport.prefs().getString("chat_last_girlfriend_mess", ""));

        // The next message carries the first one as history, and her reply refers to it.
        send("What is your favourite place?");
        // Two sends and two replies give four rows.
        TestSupport.waitFor(() -> count() == 4);
        assertTrue(text(3, txt_chat_dialog_message_sender).contains("Before that you wrote \"Hello, I walked in the park today\""));
    }

    @Test
    public void failed_sends_mark_the_row_and_blocked_or_offline_users_are_stopped() {
        open();
        // A non-public girlfriend makes the send fail. The row gets a status icon, send is enabled
        // again, tapping the icon explains the failure, and copy puts the message text on the
        // clipboard.
        anna.isPublic = false;
        send("Are you there?");
        TestSupport.waitFor(() -> in(0, img_chat_dialog_status).getVisibility() == View.VISIBLE);
        assertTrue(a.findViewById(img_chat_dialog_send).isEnabled());
        in(0, img_chat_dialog_status).performClick();
        assertEquals(a.getString(R.string.chat_error_sent), toast());
        in(0, img_chat_dialog_copy).performClick();
        assertEquals(a.getString(R.string.chat_copy_to_clip), toast());
        assertEquals("Are you there?", a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());

        anna.isPublic = true;
        // A blocked user's send fails on the second row and opens the block screen.
        b.user(UID).blocked = true;
        send("Hello?");
        TestSupport.waitFor(() -> in(1, img_chat_dialog_status).getVisibility() == View.VISIBLE);
        assertEquals(BlockActivity.class.getName(), started());

        // Offline, send shows the no-connection toast and adds no row, so the count stays at 2.
        TestSupport.offline();
        send("Hello again");
        assertEquals(a.getString(R.string.error_internet_conn), toast());
        assertEquals(2, count());
    }

    @Test
    public void a_failed_load_or_leaving_mid_load_or_mid_send_leaves_the_chat_usable() {
        // A null entry in the stored history makes the first load fail with the load-error toast,
        // while the menu stays usable; after the history is replaced, update chat loads the one
        // message.
        b.chat(UID, 1).messages.add(null);
        controller = Robolectric.buildActivity(ChatDialogActivity.class, chatWith(anna)).setup();
        a = controller.get();
        TestSupport.waitFor(() -> a.getString(R.string.chat_dialog_load_error).equals(toast()));
        assertEquals(View.VISIBLE, a.findViewById(img_chat_dialog_menu).getVisibility());
        b.chat(UID, 1).messages.clear();
        b.addMessage(b.chat(UID, 1), "1", "Sorry, I was away", true);
        tap(img_chat_dialog_menu);
        tapInLatestDialog(button_chat_dialog_menu_update_chat);
        TestSupport.waitFor(() -> count() == 1);

        // Leaving during the first load or the send delay: the load is sent again, the message is marked failed.
        synchronized (b) { // the backend answers only once the screen has stopped
            controller = Robolectric.buildActivity(ChatDialogActivity.class, chatWith(anna)).setup().pause().stop();
        }
        a = controller.get();
        controller.restart().start().resume();
        TestSupport.waitFor(() -> a.findViewById(listview_chat_dialog).getVisibility() == View.VISIBLE);
        send("Wait for me");
        // Leaving and returning during the send delay re-enables send and marks the user's new
        // message, row 1, as failed.
        controller.pause().stop().restart().start().resume();
        assertTrue(a.findViewById(img_chat_dialog_send).isEnabled());
        assertEquals(View.VISIBLE, in(1, img_chat_dialog_status).getVisibility());
    }

    @Test
    public void photo_and_exclusive_photo_show_in_the_chat_and_open_the_preview() {
        // As a VIP, asking for a photo adds the user's request and then her reply as an image with
        // a date stamp; tapping the image opens the preview with an https URL stored in the chat's
        // media and profile set to false.
        b.user(UID).vip = true;
        open();
        tap(img_chat_dialog_fire);
        tapInLatestDialog(button_chat_dialog_menu_ask_photo);
        assertEquals(a.getString(R.string.send_me_your_photo), text(0, txt_chat_dialog_message_recipient));
        TestSupport.waitFor(() -> count() == 2);
        assertEquals(View.VISIBLE, in(1, img_chat_dialog_message_sender).getVisibility());
        assertFalse(text(1, img_chat_dialog_date_stamp_sender).isEmpty());
        in(1, img_chat_dialog_message_sender).performClick();
        Intent preview = next();
        assertEquals(PhotoPreviewActivity.class.getName(), preview.getComponent().getClassName());
        String photo = preview.getStringExtra("photo");
        assertTrue(photo, photo.startsWith("https://") && b.chat(UID, 1).media.containsValue(photo));
        assertFalse(preview.getBooleanExtra("profile", true));

        tap(img_chat_dialog_fire);
        tapInLatestDialog(button_chat_dialog_menu_ask_photo_ex);
        Dialog ask = ShadowDialog.getLatestDialog();
        EditText askText = ask.findViewById(edit_dialog_send_text);
        // The first description is refused, leaving the dialog open and shaking the field; the
        // longer one is accepted, added to the request in parentheses and saved as ask_photo_text.
        askText.setText("  in a hat ");
        tapInLatestDialog(button_dialog_send_text);
        assertTrue(ask.isShowing());
        assertNotNull(askText.getAnimation());
        askText.setText("in a red dress by the sea");
        tapInLatestDialog(button_dialog_send_text);
        assertFalse(ask.isShowing());
        assertEquals(a.getString(R.string.send_me_your_photo) + " (in a red dress by the sea)", text(2, txt_chat_dialog_message_recipient));
        TestSupport.waitFor(() -> count() == 4);
        assertEquals(View.VISIBLE, in(3, img_chat_dialog_message_sender).getVisibility());
        // Two photo replies leave two media entries.
        assertEquals(2, b.chat(UID, 1).media.size());
        assertEquals("in a red dress by the sea", TestSupport.prefs().getString("ask_photo_text", ""));
        // Photo replies are not kept as her last words for the active mode.
        assertFalse(TestSupport.prefs().contains("chat_last_girlfriend_mess"));
    }

    @Test
    public void media_and_call_need_vip_and_past_the_free_messages_come_the_rate_dialog_or_subs() {
        // Without VIP, both media and call open the subscription screen; pausing and resuming
        // between taps clears the one-navigation guard.
        open();
        tap(img_chat_dialog_fire);
        tapInLatestDialog(button_chat_dialog_menu_media);
        assertEquals(SubsActivity.class.getName(), started());
        controller.pause().resume();
        tap(img_chat_dialog_call);
        assertEquals(SubsActivity.class.getName(), started());

        // Past the free messages: first the rate dialog, which opens the store and marks the bonus.
        controller.pause().resume();
        // With the sent count at the free limit, the next send fails with the VIP error. The rate
        // dialog then opens the store page, built from var_app_rustore_url and the package name,
        // and sets give_rate_bonus.
        b.user(UID).messagesSent = b.freeMessages;
        send("One more message");
        TestSupport.waitFor(() -> in(0, img_chat_dialog_status).getVisibility() == View.VISIBLE);
        in(0, img_chat_dialog_status).performClick();
        assertEquals(a.getString(R.string.chat_error_sent_vip), toast());
        tapInLatestDialog(button_dialog_rate_limit_rate);
        Intent store = next();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(a.getString(R.string.var_app_rustore_url) + a.getPackageName(), store.getDataString());
        assertTrue(TestSupport.prefs().getBoolean("give_rate_bonus", false));
        // Once rated, the limit leads to the subscription screen.
        controller.pause().resume();
        // Once user_rate_app is set, the same limit leads to the subscription screen instead of
        // the rate dialog.
        TestSupport.prefs().edit().putBoolean("user_rate_app", true).commit();
        send("And another one");
        TestSupport.waitFor(() -> in(1, img_chat_dialog_status).getVisibility() == View.VISIBLE);
        assertEquals(SubsActivity.class.getName(), started());

        // A newly built screen with user_vip set opens the media screen for girlfriend 1 and
        // starts a call; the call intent carries 1 while the stored calls value reads 2
        // afterwards.
        TestSupport.prefs().edit().putBoolean("user_vip", true).commit();
        open();
        tap(img_chat_dialog_fire);
        tapInLatestDialog(button_chat_dialog_menu_media);
        Intent media = next();
        assertEquals(ChatMediaActivity.class.getName(), media.getComponent().getClassName());
        assertEquals(1, media.getIntExtra("girlfriend_id", 0));
        controller.pause().resume();
        tap(img_chat_dialog_call);
        Intent call = next();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(anna.photo, call.getStringExtra("photo"));
        assertEquals(1, call.getIntExtra("calls", 0));
        assertEquals(2, TestSupport.prefs().getInt("calls", 0));
    }

    @Test
    public void a_reply_past_the_active_count_asks_to_rate_her() {
        // With user_mess_all at 20, her reply to the next message is followed by the rate-her
        // dialog; rating opens a view intent and sets user_girl_rate_app.
        TestSupport.prefs().edit().putInt("user_mess_all", 20).commit();
        open();
        send("Good morning");
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, count());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(cimg_dialog_rate_girl));
        tapInLatestDialog(button_dialog_rate_girl_rate);
        assertEquals(Intent.ACTION_VIEW, next().getAction());
        assertTrue(TestSupport.prefs().getBoolean("user_girl_rate_app", false));
    }

    /** Ready TTS with Google's engine installed and chosen as the default, as the app's speak_text requires. */
    private static TextToSpeech readyTts() {
        // Registers the engine's service with the TTS service intent filter and makes it the
        // default synthesizer, so the app finds an installed default engine.
        ComponentName engine = new ComponentName("com.google.android.tts", "com.google.android.tts.Service");
        IntentFilter filter = new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addServiceIfNotPresent(engine);
        pm.addIntentFilterForService(engine, filter);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.TTS_DEFAULT_SYNTH, engine.getPackageName());
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        TextToSpeech tts = _app.getInstance().getTts();
        // Calls the init listener by hand with SUCCESS, so the app treats the engine as ready.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    @Test
    public void her_messages_are_read_aloud_on_tap_or_at_once() {
        TextToSpeech tts = readyTts();
        // One male and one female voice are offered; with no stored voice the app must pick the
        // female one.
        for (String voice : List.of("en-us-x-iom#male_1-local", "en-us-x-tpf#female_2-network"))
            ShadowTextToSpeech.addVoice(new Voice(voice, Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, Set.of()));
        b.addMessage(b.chat(UID, 1), "1", "I love the sea (smiles)", true);
        open();
        in(0, img_chat_dialog_speak).performClick();
        String spoken = shadowOf(tts).getLastSpokenText();
        // The spoken text is wrapped in speak markup, and the parenthesised stage direction is
        // left out.
        assertTrue(spoken, spoken.startsWith("<speak>I love the sea") && !spoken.contains("smiles"));
        // without the stored or default voice she takes a female one
        assertEquals("en-us-x-tpf#female_2-network", shadowOf(tts).getCurrentVoice().getName());

        // With chat_speak_mess set, her reply is spoken without a tap; three rows mean the stored
        // message plus the new exchange.
        TestSupport.prefs().edit().putBoolean("chat_speak_mess", true).commit();
        send("Tell me about Moscow");
        TestSupport.waitFor(() -> count() == 3);
        TestSupport.waitFor(() -> shadowOf(tts).getLastSpokenText().contains("now I keep thinking about it"));
    }

    @Test
    public void voice_input_asks_for_the_microphone_and_fills_the_message() {
        open();
        // Without the microphone permission, a tap requests it with code 2 and creates no
        // recognizer.
        tap(img_chat_dialog_audio);
        assertEquals(2, shadowOf(a).getLastRequestedPermission().requestCode);
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        a.onRequestPermissionsResult(2, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // the recognizer hands its listener over on the main looper
        shadowOf(Looper.getMainLooper()).idle();
        // While listening, the gradient shows and the field is disabled; the first recognition
        // result fills the field and restores both.
        shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
        assertEquals(View.VISIBLE, a.findViewById(button_chat_dialog_gradient).getVisibility());
        assertFalse(a.findViewById(edit_chat_dialog_message).isEnabled());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("how are you today")));
        shadowOf(recognizer).triggerOnResults(results);
        assertEquals("how are you today", text(edit_chat_dialog_message));
        assertEquals(View.INVISIBLE, a.findViewById(button_chat_dialog_gradient).getVisibility());
        assertTrue(a.findViewById(edit_chat_dialog_message).isEnabled());

        // With the permission held a tap listens at once; an error says so.
        tap(img_chat_dialog_audio);
        SpeechRecognizer second = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        shadowOf(Looper.getMainLooper()).idle();
        // A recognition error shows the speech-error toast.
        shadowOf(second).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals(a.getString(R.string.chat_dialog_speech_error), toast());
    }

    @Test
    public void menu_reports_reloads_deletes_and_leaving_summarizes_the_chat() {
        Backend.Chat chat = b.chat(UID, 1);
        b.addMessage(chat, UID, "I adore painting landscapes", true);
        b.addMessage(chat, "1", "How lovely!", true);
        open();

        tap(img_chat_dialog_menu);
        tapInLatestDialog(button_chat_dialog_menu_report);
        Dialog report = ShadowDialog.getLatestDialog();
        EditText reportText = report.findViewById(edit_dialog_support_text);
        // The report dialog hides the e-mail field. A short text is refused and the dialog stays
        // open; the longer one is sent with the girlfriend id as the string 1.
        assertEquals(View.GONE, report.findViewById(edit_dialog_support_email).getVisibility());
        reportText.setText("bad");
        tapInLatestDialog(button_dialog_support);
        assertTrue(report.isShowing());
        reportText.setText("She repeats the same thing");
        tapInLatestDialog(button_dialog_support);
        TestSupport.waitFor(() -> a.getString(R.string.support_send_success).equals(toast()));
        assertEquals("She repeats the same thing", b.support.get(0).get("text"));
        assertEquals("1", b.support.get(0).get("girlfriend_id"));

        b.addMessage(chat, "1", "Are you still there?", true);
        tap(img_chat_dialog_menu);
        // Update chat reloads the history, so a message added on the backend appears as the third
        // row.
        tapInLatestDialog(button_chat_dialog_menu_update_chat);
        TestSupport.waitFor(() -> count() == 3);
        assertEquals("Are you still there?", text(2, txt_chat_dialog_message_sender));

        // Tapping her name opens her profile with id 1.
        tap(txt_chat_dialog_name);
        Intent profile = next();
        assertEquals(GirlfriendActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(1, profile.getIntExtra("id", 0));

        // Stopping the screen makes it send a summary of the chat to the backend, built from what
        // the user wrote.
        controller.pause().stop();
        TestSupport.waitFor(() -> !chat.summary.isEmpty());
        assertTrue(chat.summary, chat.summary.contains("landscapes"));
        controller.restart().resume();

        tap(img_chat_dialog_menu);
        // Delete, after the confirm, removes the chat on the backend and closes the screen.
        tapInLatestDialog(button_chat_dialog_menu_delete_chat);
        assertEquals(a.getString(R.string.chat_delete_dialog_info), ((TextView) ShadowDialog.getLatestDialog().findViewById(txt_dialog_confirm)).getText().toString());
        tapInLatestDialog(button_dialog_confirm);
        TestSupport.waitFor(() -> a.isFinishing());
        assertFalse(b.chats.containsKey(UID + "#1"));
    }
}
