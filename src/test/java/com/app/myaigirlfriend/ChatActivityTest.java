/*
 * Robolectric tests of the chat list. A fresh test backend and a signed-in user are set up before
 * each test, and follow() marks girlfriends as followed both on the backend and in the app's saved
 * ids. The tests cover row texts and colours, navigation to a chat or a profile, the empty states,
 * the notification permission flow, claiming the rate bonus, and the menu's mark-read, delete-all
 * and unfollow-all actions, including when the backend refuses or the network is gone.
 */
package com.app.myaigirlfriend;

import static com.app.myaigirlfriend.R.id.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    private static final String UID = "u1";
    /**
     * A new backend for each test, returned by TestSupport.backend().
     */
    private Backend b;

    @Before
    public void setUp() {
        b = TestSupport.backend();
        TestSupport.signIn(UID);
    }

    /** Follows the girlfriends both on the backend and in the app's saved ids. */
    private void follow(int... ids) {
        Set<String> set = new HashSet<>();
        for (int id : ids) {
            b.follow(UID, id);
            set.add("" + id);
        }
        TestSupport.prefs().edit().putStringSet(RuntimeEnvironment.getApplication().getString(R.string.app_girlfriends_ids), set).commit();
    }

    /**
     * The first load ends when the progress view stops being visible; tests read the list only
     * after that.
     */
    private static ChatActivity open() {
        ChatActivity a = Robolectric.buildActivity(ChatActivity.class).setup().get();
        TestSupport.waitFor(() -> a.findViewById(progress_chat).getVisibility() != View.VISIBLE);
        return a;
    }

    /**
     * Builds a new row view from the adapter for that position rather than reading the one on
     * screen, so it reflects the adapter's current data.
     */
    private static TextView in(ChatActivity a, int position, int id) {
        ListView list = a.findViewById(listview_chat);
        return list.getAdapter().getView(position, null, list).findViewById(id);
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private static void tapInLatestDialog(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.findViewById(id).performClick();
    }

    @Test
    public void lists_the_chats_and_opens_a_chat_or_her_profile() {
        follow(1, 2);
        Backend.Girlfriend anna = b.girlfriends.get(1);
        // The fourth argument is the read flag; this message is unread, so its row text is white.
        b.addMessage(b.chat(UID, 1), "1", "I waited for you the whole day, where were you?", false);
        // The second girlfriend's message is an image URL marked read, so the list shows the photo
        // label in grey; being added last, it is the newest and comes first.
        b.addMessage(b.chat(UID, 2), "2", Backend.imageUrl("p1"), true);
        TestSupport.prefs().edit().putString("tip_text", "Tip: write to her first!").commit();
        ChatActivity a = open();

        assertEquals(View.VISIBLE, a.findViewById(img_chat_main_menu).getVisibility());
        assertEquals("Tip: write to her first!", ((TextView) a.findViewById(txt_chat_tip)).getText().toString());
        assertEquals(2, ((ListView) a.findViewById(listview_chat)).getAdapter().getCount());

        // Newest first: Maria's photo (read: grey), then Anna's long unread message, cut to 30 characters.
        assertEquals("Maria", in(a, 0, txt_chat_name).getText().toString());
        assertEquals(a.getString(R.string.photo_), in(a, 0, txt_chat_message).getText().toString());
        assertEquals(ContextCompat.getColor(a, R.color.color_grey), in(a, 0, txt_chat_message).getCurrentTextColor());
        // The first 30 characters end at the word day, and three dots are added after them.
        assertEquals("I waited for you the whole day...", in(a, 1, txt_chat_message).getText().toString());
        assertEquals(ContextCompat.getColor(a, R.color.color_white), in(a, 1, txt_chat_message).getCurrentTextColor());

        in(a, 1, txt_chat_message).performClick();
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatDialogActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(1, chat.getIntExtra("girlfriend_id", 0));
        assertEquals("Anna", chat.getStringExtra("girlfriend_name"));
        // Age and origin reach the chat as strings; for girlfriend 1 they are 23 and Moscow.
        assertEquals("23", chat.getStringExtra("girlfriend_age"));
        assertEquals(anna.type, chat.getStringExtra("girlfriend_type"));
        assertEquals("Moscow", chat.getStringExtra("girlfriend_from"));
        assertEquals(anna.photo, chat.getStringExtra("girlfriend_photo"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        ListView list = a.findViewById(listview_chat);
        list.getAdapter().getView(1, null, list).findViewById(img_chat_icon).performClick();
        Intent profile = shadowOf(a).getNextStartedActivity();
        assertEquals(GirlfriendActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(1, profile.getIntExtra("id", 0));
        assertEquals(anna.photo, profile.getStringExtra("preview"));

        // The back icon finishes the screen.
        a.findViewById(img_chat_back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void empty_states_and_no_user() {
        // Nothing followed: the empty state at once, and no permission prompt.
        ChatActivity a = Robolectric.buildActivity(ChatActivity.class).setup().get();
        // With no followed girlfriends the empty text shows and the menu is hidden, and no
        // permission is requested.
        assertEquals(View.VISIBLE, a.findViewById(txt_chat_nothing).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(img_chat_main_menu).getVisibility());
        assertNull(shadowOf(a).getLastRequestedPermission());

        // Followed, but no messages yet: the backend sends [] and the empty state shows.
        follow(3);
        a = open();
        assertEquals(View.VISIBLE, a.findViewById(txt_chat_nothing).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(listview_chat).getVisibility());

        // Without a user id the screen finishes during create.
        TestSupport.prefs().edit().remove("user_id").commit();
        assertTrue(Robolectric.buildActivity(ChatActivity.class).create().get().isFinishing());
    }

    @Test
    public void notification_permission_refusal_leads_to_settings_or_a_hint() {
        follow(1);
        ChatActivity a = open();
        String[] perms = {Manifest.permission.POST_NOTIFICATIONS};
        // A followed girlfriend makes the screen ask for notifications with request code 1;
        // Robolectric records the request as a started activity with the request-permissions
        // action.
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals(perms[0], shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(a).getNextStartedActivity().getAction());

        // A denial without a rationale shows a dialog whose positive button opens this app's
        // details page in Settings, addressed with a package: URI.
        a.onRequestPermissionsResult(1, perms, new int[]{PackageManager.PERMISSION_DENIED});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the button click posted to the main looper before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:" + a.getPackageName(), intent.getDataString());

        // With a rationale due, the same denial shows the allow-push toast instead of the dialog.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(perms[0], true);
        a.onRequestPermissionsResult(1, perms, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(a.getString(R.string.chat_allow_push), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void a_pending_rate_bonus_is_claimed_on_resume() {
        follow(1);
        // A pending bonus is claimed once the screen resumes: the flag is removed, user_rate_app
        // is set and the backend marks the user as rated.
        TestSupport.prefs().edit().putBoolean("give_rate_bonus", true).commit();
        open();
        TestSupport.waitFor(() -> !TestSupport.prefs().contains("give_rate_bonus"));
        assertTrue(TestSupport.prefs().getBoolean("user_rate_app", false));
        assertTrue(b.user(UID).rated);
    }

    @Test
    public void menu_marks_all_read_and_after_a_confirm_deletes_or_unfollows_all() {
        follow(1, 2);
        b.addMessage(b.chat(UID, 1), "1", "Are you there?", false);
        b.addMessage(b.chat(UID, 2), "2", "Good night!", false);
        ChatActivity a = open();

        a.findViewById(img_chat_main_menu).performClick();
        // Mark all read marks every message on the backend as read, shows a toast, and turns the
        // row text grey after the reload.
        tapInLatestDialog(button_chat_menu_mark_all_read);
        TestSupport.waitFor(() -> a.getString(R.string.chat_all_read_now).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(b.chats.values().stream().allMatch(c -> c.messages.stream().allMatch(m -> m.read)));
        int grey = ContextCompat.getColor(a, R.color.color_grey);
        TestSupport.waitFor(() -> in(a, 0, txt_chat_message).getCurrentTextColor() == grey);

        a.findViewById(img_chat_main_menu).performClick();
        // Delete all asks for confirmation first. It removes every chat whose key starts with the
        // user id and #, but both follows stay.
        tapInLatestDialog(button_chat_menu_delete_all);
        assertEquals(a.getString(R.string.chat_delete_all_info), dialogText(txt_dialog_confirm));
        tapInLatestDialog(button_dialog_confirm);
        TestSupport.waitFor(() -> a.findViewById(txt_chat_nothing).getVisibility() == View.VISIBLE);
        assertTrue(b.chats.keySet().stream().noneMatch(k -> k.startsWith(UID + "#")));
        assertEquals(2, b.followed(UID).size());

        b.addMessage(b.chat(UID, 1), "1", "I am back", false);
        ChatActivity again = open();
        again.findViewById(img_chat_main_menu).performClick();
        // Unfollow all, once confirmed, empties the backend follows and sets reload_girlfriends so
        // other screens reload their lists.
        tapInLatestDialog(button_chat_menu_unfollow_all);
        assertEquals(again.getString(R.string.chat_unfollow_all_info), dialogText(txt_dialog_confirm));
        tapInLatestDialog(button_dialog_confirm);
        TestSupport.waitFor(() -> again.findViewById(txt_chat_nothing).getVisibility() == View.VISIBLE);
        assertTrue(b.followed(UID).isEmpty());
        assertTrue(TestSupport.prefs().getBoolean("reload_girlfriends", false));

        // Offline the confirm refuses and stays open.
        again.findViewById(img_chat_main_menu).performClick();
        tapInLatestDialog(button_chat_menu_delete_all);
        TestSupport.offline();
        // Offline, the confirm button shows the no-connection toast and leaves the dialog open, so
        // nothing is sent.
        tapInLatestDialog(button_dialog_confirm);
        assertEquals(again.getString(R.string.error_internet_conn), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void a_first_load_cut_off_by_leaving_or_a_refused_menu_action_leaves_the_chats_usable() {
        follow(1);
        b.addMessage(b.chat(UID, 1), "1", "Are you there?", false);
        ActivityController<ChatActivity> c;
        // The screen is set up, paused and stopped while the backend lock is held, so its first
        // answer arrives only after the stop; after the restart the list must still appear.
        synchronized (b) { // the backend answers only once the screen has stopped
            c = Robolectric.buildActivity(ChatActivity.class).setup().pause().stop();
        }
        c.restart().start().resume();
        ChatActivity a = c.get();
        TestSupport.waitFor(() -> a.findViewById(listview_chat).getVisibility() == View.VISIBLE);

        // Without the user id the backend refuses every action.
        TestSupport.prefs().edit().remove("user_id").commit();
        a.findViewById(img_chat_main_menu).performClick();
        tapInLatestDialog(button_chat_menu_mark_all_read);
        TestSupport.waitFor(() -> {
            in(a, 0, txt_chat_message).performClick();
            return shadowOf(a).getNextStartedActivity() != null;
        });
        // Lets 1.1 s of main-looper time pass after the row tap before the menu is used again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));

        a.findViewById(img_chat_main_menu).performClick();
        tapInLatestDialog(button_chat_menu_delete_all);
        tapInLatestDialog(button_dialog_confirm);
        // A refused delete shows the request error and leaves both the backend chat and the row;
        // the row still opens the chat.
        TestSupport.waitFor(() -> a.getString(R.string.error_req_exec).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(b.chats.containsKey(UID + "#1"));
        in(a, 0, txt_chat_message).performClick();
        assertNotNull(shadowOf(a).getNextStartedActivity());
    }
}
