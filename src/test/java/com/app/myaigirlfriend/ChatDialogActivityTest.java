package com.app.myaigirlfriend;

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
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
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

    private Intent chatWith(Backend.Girlfriend g) {
        return new Intent(RuntimeEnvironment.getApplication(), ChatDialogActivity.class).putExtra("girlfriend_id", g.id)
                .putExtra("girlfriend_name", g.name).putExtra("girlfriend_age", "" + g.age).putExtra("girlfriend_type", g.type)
                .putExtra("girlfriend_from", g.from).putExtra("girlfriend_photo", g.photo);
    }

    private void open() {
        controller = Robolectric.buildActivity(ChatDialogActivity.class, chatWith(anna)).setup();
        a = controller.get();
        TestSupport.waitFor(() -> a.findViewById(R.id.listview_chat_dialog).getVisibility() == View.VISIBLE);
    }

    private int count() {
        return ((ListView) a.findViewById(R.id.listview_chat_dialog)).getAdapter().getCount();
    }

    private View row(int position) {
        ListView list = a.findViewById(R.id.listview_chat_dialog);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void send(String message) {
        ((EditText) a.findViewById(R.id.edit_chat_dialog_message)).setText(message);
        a.findViewById(R.id.img_chat_dialog_send).performClick();
    }

    private static Dialog tapInLatestDialog(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.findViewById(id).performClick();
        return d;
    }

    private String started() {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent() == null ? i.getAction() : i.getComponent().getClassName();
    }

    private String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void opens_with_her_header_and_history_and_shows_more_pages_back() {
        b.messLimit = 3;
        TestSupport.prefs().edit().putInt("mess_limit", 3).commit();
        Backend.Chat chat = b.chat(UID, 1);
        for (int i = 1; i <= 5; i++) b.addMessage(chat, i % 2 == 1 ? UID : "1", "m" + i, true);
        open();

        assertEquals("Anna", text(a.findViewById(R.id.chat_dialog_root), R.id.txt_chat_dialog_name));
        assertEquals(View.VISIBLE, a.findViewById(R.id.bottom_chat_panel).getVisibility());
        assertEquals(3, count());
        assertEquals("m3", text(row(0), R.id.txt_chat_dialog_message_recipient));
        assertEquals("m4", text(row(1), R.id.txt_chat_dialog_message_sender));
        assertEquals(View.GONE, row(1).findViewById(R.id.txt_chat_dialog_message_recipient).getVisibility());
        assertEquals("m5", text(row(2), R.id.txt_chat_dialog_message_recipient));

        assertEquals(View.VISIBLE, a.findViewById(R.id.txt_chat_dialog_show_more).getVisibility());
        a.findViewById(R.id.txt_chat_dialog_show_more).performClick();
        TestSupport.waitFor(() -> count() == 5);
        assertEquals("m1", text(row(0), R.id.txt_chat_dialog_message_recipient));
        assertEquals("m2", text(row(1), R.id.txt_chat_dialog_message_sender));
        assertEquals("m3", text(row(2), R.id.txt_chat_dialog_message_recipient));
        assertEquals(View.GONE, a.findViewById(R.id.txt_chat_dialog_show_more).getVisibility());

        // A chat opened without her full data, or offline, closes at once.
        Intent noPhoto = chatWith(anna).putExtra("girlfriend_photo", "");
        assertTrue(Robolectric.buildActivity(ChatDialogActivity.class, noPhoto).create().get().isFinishing());
        TestSupport.offline();
        assertTrue(Robolectric.buildActivity(ChatDialogActivity.class, chatWith(anna)).create().get().isFinishing());
    }

    @Test
    public void a_message_shows_typing_then_her_reply_built_from_it_and_the_history() {
        open();
        assertEquals(0, count());

        send("   ");
        assertNotNull(a.findViewById(R.id.edit_chat_dialog_message).getAnimation());
        assertEquals(0, count());

        send("Hello, I walked in the park today");
        assertEquals(1, count());
        assertEquals("Hello, I walked in the park today", text(row(0), R.id.txt_chat_dialog_message_recipient));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.progress_chat_dialog_typing).getVisibility());
        assertTrue(text(a.findViewById(R.id.chat_dialog_root), R.id.txt_chat_dialog_online).startsWith(a.getString(R.string.chat_typing)));
        assertFalse(a.findViewById(R.id.img_chat_dialog_send).isEnabled());
        assertEquals("", text(a.findViewById(R.id.chat_dialog_root), R.id.edit_chat_dialog_message));

        TestSupport.waitFor(() -> count() == 2);
        List<Backend.Message> stored = b.chat(UID, 1).messages;
        String reply = stored.get(stored.size() - 1).text;
        assertEquals(reply, text(row(1), R.id.txt_chat_dialog_message_sender));
        assertTrue(reply, reply.contains("Anna") && reply.contains("walked"));
        assertEquals(View.GONE, row(0).findViewById(R.id.progress_chat_dialog_typing).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.img_chat_dialog_speak).getVisibility());
        assertTrue(a.findViewById(R.id.img_chat_dialog_send).isEnabled());
        assertEquals(reply, TestSupport.prefs().getString("chat_last_girlfriend_mess", ""));

        // The second message carries the first as history, and her reply refers to it.
        send("What is your favourite place?");
        TestSupport.waitFor(() -> count() == 4);
        assertTrue(text(row(3), R.id.txt_chat_dialog_message_sender).contains("Before that you wrote \"Hello, I walked in the park today\""));
    }

    @Test
    public void failed_sends_mark_the_row_and_blocked_or_offline_users_are_stopped() {
        open();
        anna.isPublic = false;
        send("Are you there?");
        TestSupport.waitFor(() -> row(0).findViewById(R.id.img_chat_dialog_status).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, row(0).findViewById(R.id.progress_chat_dialog_typing).getVisibility());
        assertTrue(a.findViewById(R.id.img_chat_dialog_send).isEnabled());
        row(0).findViewById(R.id.img_chat_dialog_status).performClick();
        assertEquals(a.getString(R.string.chat_error_sent), lastToast());
        row(0).findViewById(R.id.img_chat_dialog_copy).performClick();
        assertEquals(a.getString(R.string.chat_copy_to_clip), lastToast());
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Are you there?", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        anna.isPublic = true;
        b.user(UID).blocked = true;
        send("Hello?");
        TestSupport.waitFor(() -> row(1).findViewById(R.id.img_chat_dialog_status).getVisibility() == View.VISIBLE);
        assertEquals(BlockActivity.class.getName(), started());

        TestSupport.offline();
        send("Hello again");
        assertEquals(a.getString(R.string.error_internet_conn), lastToast());
        assertEquals(2, count());
    }

    @Test
    public void photo_and_exclusive_photo_show_in_the_chat_and_open_the_preview() {
        b.user(UID).vip = true;
        open();
        a.findViewById(R.id.img_chat_dialog_fire).performClick();
        tapInLatestDialog(R.id.button_chat_dialog_menu_ask_photo);
        assertEquals(a.getString(R.string.send_me_your_photo), text(row(0), R.id.txt_chat_dialog_message_recipient));
        TestSupport.waitFor(() -> count() == 2);
        View photoRow = row(1);
        assertEquals(View.VISIBLE, photoRow.findViewById(R.id.img_chat_dialog_message_sender).getVisibility());
        assertEquals(View.GONE, photoRow.findViewById(R.id.txt_chat_dialog_message_sender).getVisibility());
        assertFalse(text(photoRow, R.id.img_chat_dialog_date_stamp_sender).isEmpty());
        photoRow.findViewById(R.id.img_chat_dialog_message_sender).performClick();
        Intent preview = shadowOf(a).getNextStartedActivity();
        assertEquals(PhotoPreviewActivity.class.getName(), preview.getComponent().getClassName());
        String photo = preview.getStringExtra("photo");
        assertTrue(photo, photo.startsWith("https://") && b.chat(UID, 1).media.containsValue(photo));
        assertFalse(preview.getBooleanExtra("profile", true));

        a.findViewById(R.id.img_chat_dialog_fire).performClick();
        tapInLatestDialog(R.id.button_chat_dialog_menu_ask_photo_ex);
        Dialog ask = ShadowDialog.getLatestDialog();
        EditText askText = ask.findViewById(R.id.edit_dialog_send_text);
        assertEquals(a.getString(R.string.chat_hint_ask_ex_photo), askText.getHint().toString());
        askText.setText("  in a hat ");
        tapInLatestDialog(R.id.button_dialog_send_text);
        assertTrue(ask.isShowing());
        assertNotNull(askText.getAnimation());
        askText.setText("in a red dress by the sea");
        tapInLatestDialog(R.id.button_dialog_send_text);
        assertFalse(ask.isShowing());
        assertEquals(a.getString(R.string.send_me_your_photo) + " (in a red dress by the sea)", text(row(2), R.id.txt_chat_dialog_message_recipient));
        TestSupport.waitFor(() -> count() == 4);
        assertEquals(View.VISIBLE, row(3).findViewById(R.id.img_chat_dialog_message_sender).getVisibility());
        assertEquals(2, b.chat(UID, 1).media.size());
        assertEquals("in a red dress by the sea", TestSupport.prefs().getString("ask_photo_text", ""));
        // Photo replies are not her last words for the active mode.
        assertFalse(TestSupport.prefs().contains("chat_last_girlfriend_mess"));
    }

    @Test
    public void media_and_call_need_vip_and_past_the_free_messages_come_the_rate_dialog_or_subs() {
        open();
        a.findViewById(R.id.img_chat_dialog_fire).performClick();
        tapInLatestDialog(R.id.button_chat_dialog_menu_media);
        assertEquals(SubsActivity.class.getName(), started());
        controller.pause().resume();
        a.findViewById(R.id.img_chat_dialog_call).performClick();
        assertEquals(SubsActivity.class.getName(), started());

        // Past the free messages: the rate dialog first, which sends to the store and marks the bonus.
        controller.pause().resume();
        b.user(UID).messagesSent = b.freeMessages;
        send("One more message");
        TestSupport.waitFor(() -> row(0).findViewById(R.id.img_chat_dialog_status).getVisibility() == View.VISIBLE);
        row(0).findViewById(R.id.img_chat_dialog_status).performClick();
        assertEquals(a.getString(R.string.chat_error_sent_vip), lastToast());
        tapInLatestDialog(R.id.button_dialog_rate_limit_rate);
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(a.getString(R.string.var_app_rustore_url) + a.getPackageName(), store.getDataString());
        assertTrue(TestSupport.prefs().getBoolean("give_rate_bonus", false));
        // Once rated, the limit leads to the subscription screen.
        controller.pause().resume();
        TestSupport.prefs().edit().putBoolean("user_rate_app", true).commit();
        send("And another one");
        TestSupport.waitFor(() -> row(1).findViewById(R.id.img_chat_dialog_status).getVisibility() == View.VISIBLE);
        assertEquals(SubsActivity.class.getName(), started());

        TestSupport.prefs().edit().putBoolean("user_vip", true).commit();
        open();
        a.findViewById(R.id.img_chat_dialog_fire).performClick();
        tapInLatestDialog(R.id.button_chat_dialog_menu_media);
        Intent media = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatMediaActivity.class.getName(), media.getComponent().getClassName());
        assertEquals(1, media.getIntExtra("girlfriend_id", 0));
        controller.pause().resume();
        a.findViewById(R.id.img_chat_dialog_call).performClick();
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(1, call.getIntExtra("id", 0));
        assertEquals("Anna", call.getStringExtra("name"));
        assertEquals(anna.photo, call.getStringExtra("photo"));
        assertEquals(1, call.getIntExtra("calls", 0));
        assertEquals(2, TestSupport.prefs().getInt("calls", 0));
    }

    @Test
    public void a_reply_past_the_active_count_asks_to_rate_her_once() {
        TestSupport.prefs().edit().putInt("user_mess_all", 20).commit();
        open();
        send("Good morning");
        TestSupport.waitFor(() -> count() == 2);
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.cimg_dialog_rate_girl));
        tapInLatestDialog(R.id.button_dialog_rate_girl_rate);
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
        assertTrue(TestSupport.prefs().getBoolean("user_girl_rate_app", false));
        assertTrue(TestSupport.prefs().getBoolean("girl_ask_rate_app", false));
    }

    /** Ready TTS with Google's engine installed and chosen as the default, as the app's speak_text requires. */
    private static TextToSpeech readyTts() {
        ComponentName engine = new ComponentName("com.google.android.tts", "com.google.android.tts.Service");
        IntentFilter filter = new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addServiceIfNotPresent(engine);
        pm.addIntentFilterForService(engine, filter);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.TTS_DEFAULT_SYNTH, engine.getPackageName());
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        TextToSpeech tts = _app.getInstance().getTts();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    @Test
    public void her_messages_are_read_aloud_on_tap_or_at_once() {
        TextToSpeech tts = readyTts();
        b.addMessage(b.chat(UID, 1), "1", "I love the sea (smiles)", true);
        open();
        row(0).findViewById(R.id.img_chat_dialog_speak).performClick();
        String spoken = shadowOf(tts).getLastSpokenText();
        assertTrue(spoken, spoken.startsWith("<speak>I love the sea") && !spoken.contains("smiles"));

        TestSupport.prefs().edit().putBoolean("chat_speak_mess", true).commit();
        send("Tell me about Moscow");
        TestSupport.waitFor(() -> count() == 3);
        TestSupport.waitFor(() -> shadowOf(tts).getLastSpokenText().contains("now I keep thinking about it"));
    }

    @Test
    public void voice_input_asks_for_the_microphone_and_fills_the_message() {
        open();
        a.findViewById(R.id.img_chat_dialog_audio).performClick();
        assertEquals(2, shadowOf(a).getLastRequestedPermission().requestCode);
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        a.onRequestPermissionsResult(2, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(recognizer).getLastRecognizerIntent().getAction());
        TestSupport.waitFor(() -> true);
        shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
        assertEquals(View.VISIBLE, a.findViewById(R.id.button_chat_dialog_gradient).getVisibility());
        assertFalse(a.findViewById(R.id.edit_chat_dialog_message).isEnabled());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("how are you today", "how are you to day")));
        shadowOf(recognizer).triggerOnResults(results);
        assertEquals("how are you today", text(a.findViewById(R.id.chat_dialog_root), R.id.edit_chat_dialog_message));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.button_chat_dialog_gradient).getVisibility());
        assertTrue(a.findViewById(R.id.edit_chat_dialog_message).isEnabled());

        // With the permission held, a tap listens at once; an error says so.
        a.findViewById(R.id.img_chat_dialog_audio).performClick();
        SpeechRecognizer second = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        TestSupport.waitFor(() -> true);
        shadowOf(second).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals(a.getString(R.string.chat_dialog_speech_error), lastToast());
    }

    @Test
    public void menu_reports_reloads_deletes_and_leaving_summarizes_the_chat() {
        Backend.Chat chat = b.chat(UID, 1);
        b.addMessage(chat, UID, "I adore painting landscapes", true);
        b.addMessage(chat, "1", "How lovely!", true);
        TestSupport.prefs().edit().putString("user_email", "u1@mail.ru").commit();
        open();

        a.findViewById(R.id.img_chat_dialog_menu).performClick();
        tapInLatestDialog(R.id.button_chat_dialog_menu_report);
        Dialog report = ShadowDialog.getLatestDialog();
        EditText reportText = report.findViewById(R.id.edit_dialog_support_text);
        assertEquals(a.getString(R.string.support_hint_smth_wrong), reportText.getHint().toString());
        assertEquals(View.GONE, report.findViewById(R.id.edit_dialog_support_email).getVisibility());
        reportText.setText("bad");
        tapInLatestDialog(R.id.button_dialog_support);
        assertTrue(report.isShowing());
        reportText.setText("She repeats the same thing");
        tapInLatestDialog(R.id.button_dialog_support);
        TestSupport.waitFor(() -> a.getString(R.string.support_send_success).equals(lastToast()));
        assertEquals("She repeats the same thing", b.support.get(0).get("text"));
        assertEquals("1", b.support.get(0).get("girlfriend_id"));
        assertEquals("Anna", b.support.get(0).get("girlfriend_name"));
        assertEquals("u1@mail.ru", b.support.get(0).get("email"));

        b.addMessage(chat, "1", "Are you still there?", true);
        a.findViewById(R.id.img_chat_dialog_menu).performClick();
        tapInLatestDialog(R.id.button_chat_dialog_menu_update_chat);
        TestSupport.waitFor(() -> count() == 3);
        assertEquals("Are you still there?", text(row(2), R.id.txt_chat_dialog_message_sender));

        a.findViewById(R.id.txt_chat_dialog_name).performClick();
        Intent profile = shadowOf(a).getNextStartedActivity();
        assertEquals(GirlfriendActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(1, profile.getIntExtra("id", 0));
        assertEquals(anna.photo, profile.getStringExtra("preview"));

        controller.pause().stop();
        TestSupport.waitFor(() -> !chat.summary.isEmpty());
        assertTrue(chat.summary, chat.summary.contains("landscapes"));
        controller.restart().resume();

        a.findViewById(R.id.img_chat_dialog_menu).performClick();
        tapInLatestDialog(R.id.button_chat_dialog_menu_delete_chat);
        assertEquals(a.getString(R.string.chat_delete_dialog_info), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_dialog_confirm)).getText().toString());
        tapInLatestDialog(R.id.button_dialog_confirm);
        TestSupport.waitFor(() -> a.isFinishing());
        assertFalse(b.chats.containsKey(UID + "#1"));
    }
}
