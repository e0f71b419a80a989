/*
 * Checks MainActivity's profile tab: the user fields and markers it shows, the dialogs for email,
 * pass code, logout, help and support, the chat settings it stores, and the screens and links it
 * opens. Tests reuse MainActivityTest's open() and view helpers; profile() waits for the user
 * info, then switches to the profile tab. splash() runs SplashActivity on its own to see which
 * screen it would start, so tests can confirm what the profile stored changes at the next launch.
 * settle() covers requests whose replies change nothing visible by sleeping in real time before
 * draining the main looper.
 */
package com.app.myaigirlfriend;

import static com.app.myaigirlfriend.MainActivityTest.click;
import static com.app.myaigirlfriend.MainActivityTest.dialogView;
import static com.app.myaigirlfriend.MainActivityTest.iconOf;
import static com.app.myaigirlfriend.MainActivityTest.idle;
import static com.app.myaigirlfriend.MainActivityTest.image;
import static com.app.myaigirlfriend.MainActivityTest.open;
import static com.app.myaigirlfriend.MainActivityTest.screen;
import static com.app.myaigirlfriend.MainActivityTest.shown;
import static com.app.myaigirlfriend.MainActivityTest.started;
import static com.app.myaigirlfriend.MainActivityTest.tab;
import static com.app.myaigirlfriend.MainActivityTest.tapDialog;
import static com.app.myaigirlfriend.MainActivityTest.text;
import static com.app.myaigirlfriend.TestSupport.backend;
import static com.app.myaigirlfriend.TestSupport.offline;
import static com.app.myaigirlfriend.TestSupport.prefs;
import static com.app.myaigirlfriend.TestSupport.signIn;
import static com.app.myaigirlfriend.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** The profile tab of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainProfileTest {

    /** Runs the splash screen against the backend's launch reply and returns the screen it starts. */
    private static Intent splash() {
        ActivityController<SplashActivity> s = Robolectric.buildActivity(SplashActivity.class).setup();
        // Waits with peek, which leaves the intent in place; the following get then takes it.
        waitFor(() -> shadowOf(s.get()).peekNextStartedActivity() != null);
        Intent next = shadowOf(s.get()).getNextStartedActivity();
        // The splash activity is destroyed so it doesn't linger into the rest of the test.
        s.pause().stop().destroy();
        return next;
    }

    /** Gives a request whose reply changes nothing observable the (real) time to come back. */
    private static void settle() {
        try {
            // Replies arrive in real time, which idle() does not advance, so the thread sleeps
            // first and then runs what they posted.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            // An interrupt turns into a test failure instead of being swallowed.
            throw new AssertionError(e);
        }
        idle(100);
    }

    /** Opens the main screen on its profile tab once the user's info came back. */
    private static ActivityController<MainActivity> profile(String userId) {
        ActivityController<MainActivity> c = open(userId);
        // The account line equal to the user id signals that the user info has come back.
        waitFor(() -> text(c.get(), R.id.txt_main_profile_user_account).equals(userId));
        tab(c.get(), R.id.menu_profile);
        assertTrue(shown(c.get(), R.id.scroll_main_profile));
        return c;
    }

    @Test
    public void profile_shows_the_user_and_marks() {
        Backend b = backend();
        // A backend version above the app's 1.0.0 makes the profile show an update alert naming
        // 1.0.1.
        b.latestVersion = "1.0.1";
        Backend.User u = b.user("u1");
        u.name = "Kate";
        u.email = "Kate@Mail.ru";
        signIn("u1");
        prefs().edit().putString("girlfriend_voice_cap", "Voice 3").commit();
        Intent next = splash();
        assertEquals("MainActivity", screen(next));
        // The main screen is started with the intent the splash screen produced, not through
        // open().
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity a = c.get();
        waitFor(() -> text(a, R.id.txt_main_profile_user_name).equals("Kate"));
        tab(a, R.id.menu_profile);
        assertTrue(shown(a, R.id.scroll_main_profile));
        assertEquals("u1", text(a, R.id.txt_main_profile_user_account));
        // The email is shown lower-cased.
        assertEquals("kate@mail.ru", text(a, R.id.txt_main_profile_user_email));
        assertEquals(a.getString(R.string.profile_vip_inactive), text(a, R.id.txt_main_profile_user_vip));
        assertEquals(R.drawable.icon_vip_inactive, image(a.findViewById(R.id.img_main_profile_user_vip)));
        assertEquals(a.getString(R.string.profile_user_pass_off), text(a, R.id.txt_main_profile_user_pass));
        assertEquals("Voice 3", text(a, R.id.txt_main_profile_chat_voice));
        assertEquals("1.0.0", text(a, R.id.txt_main_profile_about_version));
        assertTrue(text(a, R.id.txt_main_profile_about_version_alert).contains("1.0.1"));
        assertTrue(shown(a, R.id.img_main_profile_about_version_update));
        // The red name marker and red profile icon show while age, origin and description are
        // missing.
        assertTrue(shown(a, R.id.img_main_profile_user_name_action_red));
        assertEquals(R.drawable.icon_profile_red, iconOf(a, R.id.menu_profile));
        prefs().edit().putString("user_age", "25").putString("user_from", "Oslo").putString("user_desc", "Hi")
                .putString("app_version", "1.0.0").commit();
        // After those preferences are set, the resume refreshes the tab and both markers and the
        // update icon go away.
        c.pause().resume();
        assertFalse(shown(a, R.id.img_main_profile_user_name_action_red));
        assertFalse(shown(a, R.id.img_main_profile_about_version_update));
        assertEquals(a.getString(R.string.updates_no), text(a, R.id.txt_main_profile_about_version_alert));
        assertEquals(R.drawable.icon_profile, iconOf(a, R.id.menu_profile));
    }

    @Test
    public void name_and_voice_open_their_screens() {
        backend();
        ActivityController<MainActivity> c = profile("u1");
        click(c.get(), R.id.img_main_profile_user_name_action);
        assertEquals("UserInfoActivity", screen(started(c)));
        click(c.get(), R.id.img_main_profile_chat_voice);
        assertEquals("ChooseVoiceActivity", screen(started(c)));
    }

    @Test
    public void email_change_needs_at_and_dot_and_is_stored() {
        Backend b = backend();
        b.user("u1").email = "old@mail.ru";
        MainActivity a = profile("u1").get();
        click(a, R.id.img_main_profile_user_email_action);
        EditText edit = (EditText) dialogView(R.id.edit_dialog_change);
        assertEquals("old@mail.ru", edit.getText().toString());
        edit.setText("new#mail");
        // Text containing '#' is refused by the field, leaving it empty.
        assertEquals("", edit.getText().toString());
        edit.setText("new@mailru");
        tapDialog(R.id.button_dialog_change);
        // An address without a dot makes the field animate and keeps the dialog open.
        assertNotNull(edit.getAnimation());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        edit.setText("new@mail.ru");
        tapDialog(R.id.button_dialog_change);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A valid address closes the dialog, and the new value reaches the backend, the
        // preferences and the screen.
        waitFor(() -> text(a, R.id.txt_main_profile_user_email).equals("new@mail.ru"));
        assertEquals("new@mail.ru", b.user("u1").email);
        assertEquals("new@mail.ru", prefs().getString("user_email", ""));
        assertEquals(a.getString(R.string.profile_user_update_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pass_code_is_set_used_at_the_next_start_and_cleared() {
        backend();
        MainActivity a = profile("u1").get();
        click(a, R.id.img_main_profile_user_pass_action);
        EditText code = (EditText) dialogView(R.id.edit_dialog_pass_code);
        // A single digit padded with spaces is refused: the field animates and the pass stays off.
        code.setText(" 1 ");
        tapDialog(R.id.button_dialog_pass);
        assertNotNull(code.getAnimation());
        assertEquals(a.getString(R.string.profile_user_pass_off), text(a, R.id.txt_main_profile_user_pass));
        code.setText("12");
        ((EditText) dialogView(R.id.edit_dialog_pass_hint)).setText("my year");
        tapDialog(R.id.button_dialog_pass);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(a.getString(R.string.profile_user_pass_on), text(a, R.id.txt_main_profile_user_pass));
        assertEquals(a.getString(R.string.pass_success_set_on), ShadowToast.getTextOfLatestToast());
        assertEquals("12", prefs().getString("user_pass_code", ""));
        assertEquals("my year", prefs().getString("user_pass_hint", ""));
        // With a code stored, the splash screen routes to PassActivity.
        assertEquals("PassActivity", screen(splash()));

        click(a, R.id.img_main_profile_user_pass_action);
        assertEquals("12", text(dialogView(R.id.edit_dialog_pass_code)));
        // The clear icon turns the pass off and stores an empty code; the "x" default proves the
        // key is present, not removed.
        tapDialog(R.id.img_pass_clear);
        assertEquals(a.getString(R.string.profile_user_pass_off), text(a, R.id.txt_main_profile_user_pass));
        assertEquals(a.getString(R.string.pass_success_set_off), ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs().getString("user_pass_code", "x"));
        assertEquals("MainActivity", screen(splash()));
    }

    @Test
    public void log_out_clears_preferences_and_restarts() {
        backend();
        MainActivity a = profile("u1").get();
        click(a, R.id.img_main_profile_user_account_action);
        assertEquals(a.getString(R.string.profile_user_logout), text(dialogView(R.id.txt_dialog_confirm)));
        tapDialog(R.id.button_dialog_confirm);
        // Logging out leaves user_logout as the only preference.
        assertEquals(1, prefs().getAll().size());
        assertTrue(prefs().getBoolean("user_logout", false));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals("SplashActivity", screen(next));
        // The exact flags start the splash screen in a fresh task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertTrue(a.isFinishing());
    }

    @Test
    public void vip_row_tells_a_vip_once_and_sends_others_to_subscribe() {
        Backend b = backend();
        ActivityController<MainActivity> c = profile("u1");
        click(c.get(), R.id.txt_main_profile_user_vip);
        assertEquals("SubsActivity", screen(started(c)));

        b.user("u2").vip = true;
        ActivityController<MainActivity> vip = profile("u2");
        MainActivity a = vip.get();
        assertEquals(a.getString(R.string.profile_vip_active), text(a, R.id.txt_main_profile_user_vip));
        int toasts = ShadowToast.shownToastCount();
        click(a, R.id.img_main_profile_user_vip_back);
        click(a, R.id.img_main_profile_user_vip);
        // Two clicks on the VIP row give only one toast and start nothing.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(a.getString(R.string.subs_you_have_vip), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        vip.pause().resume();
        // After a pause and resume the row toasts again, making the count two above the start.
        click(a, R.id.txt_main_profile_user_vip_cap);
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
    }

    @Test
    public void chat_settings_store_their_state_and_switch_active_mode() {
        Backend b = backend();
        MainActivity a = profile("u1").get();
        CheckBox preview = a.findViewById(R.id.chbox_main_profile_chat_preview);
        CheckBox speak = a.findViewById(R.id.chbox_main_profile_chat_speak_mess);
        CheckBox active = a.findViewById(R.id.chbox_main_profile_chat_active_mode);
        preview.performClick();
        speak.performClick();
        assertTrue(prefs().getBoolean("chat_preview", false));
        assertTrue(prefs().getBoolean("chat_speak_mess", false));
        speak.performClick();
        assertFalse(prefs().getBoolean("chat_speak_mess", true));

        // a last chat on record lacking its last message: nothing is asked
        prefs().edit().putString("chat_last_girlfriend_id", "1").putString("chat_last_girlfriend_name", "Anna")
                .putString("chat_last_girlfriend_age", "23").putString("chat_last_girlfriend_type", "Flirty")
                .putString("chat_last_girlfriend_from", "Moscow").putString("chat_last_girlfriend_photo", Backend.imageUrl("1")).commit();
        b.user("u1").activeGirlfriend = 7;
        active.performClick();
        settle();
        assertEquals(7, b.user("u1").activeGirlfriend);
        assertFalse(prefs().getBoolean("chat_active_mode", false));
        active.performClick();
        // The next click turns it off, which sets the backend's active girlfriend to 0.
        waitFor(() -> b.user("u1").activeGirlfriend == 0);

        // the backend refuses an unknown girlfriend: the state isn't stored
        prefs().edit().putString("chat_last_girlfriend_id", "99").putString("chat_last_girlfriend_mess", "See you").commit();
        active.performClick();
        settle();
        assertFalse(prefs().getBoolean("chat_active_mode", false));
        active.performClick();
        settle();
        // With a known girlfriend and a last message, turning it on stores true and sets
        // girlfriend 1 on the backend, and turning it off returns it to 0.
        prefs().edit().putString("chat_last_girlfriend_id", "1").commit();
        active.performClick();
        waitFor(() -> prefs().getBoolean("chat_active_mode", false));
        assertEquals(1, b.user("u1").activeGirlfriend);
        active.performClick();
        waitFor(() -> !prefs().getBoolean("chat_active_mode", true));
        assertEquals(0, b.user("u1").activeGirlfriend);

        // Each pair maps a help icon to the text its info dialog must show.
        int[][] help = {{R.id.img_main_profile_chat_preview_help, R.string.chat_preview_help},
                {R.id.img_main_profile_chat_speak_mess_help, R.string.chat_speak_mess_help},
                {R.id.img_main_profile_chat_active_mode_help, R.string.chat_active_mode_help}};
        for (int[] h : help) {
            a.findViewById(h[0]).performClick();
            assertEquals(a.getString(h[1]), text(dialogView(R.id.txt_dialog_info)));
            tapDialog(R.id.button_dialog_info);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void rate_update_share_and_vk_open_their_links() {
        backend();
        prefs().edit().putString("app_package", "com.app.myaigirlfriend").commit();
        ActivityController<MainActivity> c = profile("u1");
        MainActivity a = c.get();
        // The store link is the configured URL prefix followed by the app_package preference.
        String store = a.getString(R.string.var_app_rustore_url) + "com.app.myaigirlfriend";
        click(a, R.id.txt_main_profile_like_app_rate);
        Intent rate = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(store, rate.getDataString());

        // The app version is changed and time passes before the resume so the profile rebuilds the
        // update row.
        prefs().edit().putString("app_version", "1.0.1").commit();
        idle(2100);
        c.pause().resume();
        click(a, R.id.img_main_profile_about_version_update);
        assertEquals(store, shadowOf(a).getNextStartedActivity().getDataString());

        click(a, R.id.img_main_profile_like_app_share_back);
        Intent share = shadowOf(a).getNextStartedActivity();
        // Sharing wraps a SEND intent in a chooser; its text is share_desc, a space, then the
        // store link.
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent inner = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, inner.getAction());
        assertEquals(a.getString(R.string.share_desc) + " " + store, inner.getStringExtra(Intent.EXTRA_TEXT));

        click(a, R.id.txt_main_profile_we_in_vk);
        Intent vk = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, vk.getAction());
        // The community link comes from the vk_link preference that open() seeds.
        assertEquals("https://vk.com/", vk.getDataString());
    }

    @Test
    public void support_needs_text_and_email_then_sends() {
        Backend b = backend();
        b.user("u1").email = "u1@mail.ru";
        MainActivity a = profile("u1").get();
        click(a, R.id.txt_main_profile_contactus_suggestions);
        EditText text = (EditText) dialogView(R.id.edit_dialog_support_text);
        EditText email = (EditText) dialogView(R.id.edit_dialog_support_email);
        assertEquals(a.getString(R.string.support_hint_suggestions), text.getHint().toString());
        // The email field starts filled with the user's stored email.
        assertEquals("u1@mail.ru", email.getText().toString());
        text.setText("  too short  ");
        tapDialog(R.id.button_dialog_support);
        // Text that is too short after trimming makes the field animate and blocks sending.
        assertNotNull(text.getAnimation());
        text.setText("Please add more girls");
        email.setText("u1@mail");
        tapDialog(R.id.button_dialog_support);
        // An email without a dot animates the email field and keeps the dialog open.
        assertNotNull(email.getAnimation());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        email.setText("u1@mail.ru");
        tapDialog(R.id.button_dialog_support);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> a.getString(R.string.support_send_success).equals(ShadowToast.getTextOfLatestToast()));
        // A valid send closes the dialog, shows the success toast and leaves exactly one entry on
        // the backend.
        assertEquals(1, b.support.size());
        assertEquals("Please add more girls", b.support.get(0).get("text"));
        assertEquals("u1@mail.ru", b.support.get(0).get("email"));

        click(a, R.id.img_main_profile_contactus_support_back);
        // The support entry point uses its own hint in the same dialog.
        assertEquals(a.getString(R.string.support_hint_support), ((EditText) dialogView(R.id.edit_dialog_support_text)).getHint().toString());
        ((EditText) dialogView(R.id.edit_dialog_support_text)).setText("The chat does not open");
        offline();
        tapDialog(R.id.button_dialog_support);
        assertEquals(a.getString(R.string.error_internet_conn), ShadowToast.getTextOfLatestToast());
        // Sending offline shows the connection toast and adds nothing to the backend.
        assertEquals(1, b.support.size());
    }

    @Test
    public void terms_and_privacy_open_the_texts_or_say_offline() {
        backend();
        ActivityController<MainActivity> c = profile("u1");
        MainActivity a = c.get();
        // Terms open PrivacyActivity with id 1 and privacy with id 2.
        int[][] links = {{R.id.txt_main_profile_about_terms, 1}, {R.id.img_main_profile_about_privacy_back, 2}};
        for (int[] l : links) {
            a.findViewById(l[0]).performClick();
            Intent next = started(c);
            assertEquals("PrivacyActivity", screen(next));
            assertEquals(l[1], next.getIntExtra("id", 0));
        }
        offline();
        click(a, R.id.txt_main_profile_about_privacy);
        // Offline, the privacy link starts nothing and shows the connection toast.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(a.getString(R.string.error_internet_conn), ShadowToast.getTextOfLatestToast());
    }
}
