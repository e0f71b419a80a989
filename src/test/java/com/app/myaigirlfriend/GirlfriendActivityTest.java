/*
 * Tests the girlfriend profile screen, opened with an id and a preview URL, against the in-process
 * Backend. It covers her info and photo grid, closing when she is unknown, hidden or no reply
 * comes, follow and unfollow through confirm dialogs, the owner's rename and privacy switch,
 * favourites from the menu, and the overlay after leaving mid-request. start only builds the
 * activity, while open also waits for the info and the grid. Replies are asynchronous, so results
 * that need one are awaited with TestSupport.waitFor; a held Backend lock keeps replies back to
 * test watchdogs and interrupted requests.
 */
package com.app.myaigirlfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class GirlfriendActivityTest {

    private static ActivityController<GirlfriendActivity> start(int id) {
        // The preview extra is a Backend image URL.
        Intent intent = new Intent().putExtra("id", id).putExtra("preview", Backend.imageUrl("p"));
        return Robolectric.buildActivity(GirlfriendActivity.class, intent).setup();
    }

    /** Opens the profile and waits for its info and photos. */
    private static GirlfriendActivity open(int id) {
        GirlfriendActivity a = start(id).get();
        GridView grid = a.findViewById(R.id.gridview_girlfriend_photos);
        // Waits for both the info panel and at least one grid cell, since they fill from separate
        // parts of the reply.
        TestSupport.waitFor(() -> a.findViewById(R.id.scroll_girlfriend_info).getVisibility() == View.VISIBLE && grid.getChildCount() > 0);
        return a;
    }

    private static String text(GirlfriendActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Dialog menu(GirlfriendActivity a) {
        a.findViewById(R.id.img_girlfriend_main_menu).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** Taps OK on the confirm dialog now showing and waits for the next started activity. */
    private static Intent confirm(GirlfriendActivity a) {
        ShadowDialog.getLatestDialog().findViewById(R.id.button_dialog_confirm).performClick();
        // A one-slot array lets the lambda keep the intent: getNextStartedActivity removes it from
        // the queue, so it must be kept the first time it is non-null.
        Intent[] next = new Intent[1];
        TestSupport.waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    private static void waitForToast(String part) {
        // Uses contains because some toasts put a name before the string resource.
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains(part));
    }

    @Test
    public void profile_shows_her_and_opens_photo_stories_and_back() {
        Backend b = TestSupport.backend();
        TestSupport.signIn("u1");
        ActivityController<GirlfriendActivity> c = start(1);
        GirlfriendActivity a = c.get();
        GridView grid = a.findViewById(R.id.gridview_girlfriend_photos);
        // Only the grid is awaited here, and the info is asserted once it has cells.
        TestSupport.waitFor(() -> grid.getChildCount() > 0);

        assertEquals("Anna", text(a, R.id.txt_girlfriend_name));
        assertEquals("(23)", text(a, R.id.txt_girlfriend_age));
        assertEquals("Moscow", text(a, R.id.txt_girlfriend_from));
        assertEquals("Flirty", text(a, R.id.txt_girlfriend_type));
        assertEquals("3", text(a, R.id.txt_girlfriend_followers));
        assertEquals("Public", text(a, R.id.txt_girlfriend_status));
        assertTrue(text(a, R.id.txt_girlfriend_interests).endsWith("music, dancing, movies"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.button_girlfriend_follow).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.button_girlfriend_unfollow).getVisibility());
        // The preview image is hidden once the profile has loaded.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.img_girlfriend_preview).getVisibility());
        // The grid holds one cell more than her posts; the first one opens her profile photo, as
        // the tap below shows.
        assertEquals(grid.getAdapter().getCount(), 1 + b.posts.stream().filter(p -> p.girlfriendId == 1).count());

        a.findViewById(R.id.img_girlfriend_story_round).performClick();
        Intent stories = shadowOf(a).getNextStartedActivity();
        assertEquals(StoriesActivity.class.getName(), stories.getComponent().getClassName());
        assertEquals(1, stories.getIntExtra("girlfriend_id", 0));

        // The screen is paused and resumed before the grid tap, which must still work afterwards.
        c.pause().resume();
        grid.getChildAt(0).performClick();
        Intent photo = shadowOf(a).getNextStartedActivity();
        assertEquals(PhotoPreviewActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals(b.girlfriends.get(1).photo, photo.getStringExtra("photo"));

        a.findViewById(R.id.img_girlfriend_back).performClick();
        assertTrue(a.isFinishing());

        // Without stories there is no ring, and the avatar goes back.
        GirlfriendActivity lena = open(6);
        assertEquals(View.INVISIBLE, lena.findViewById(R.id.img_girlfriend_story_round).getVisibility());
        lena.findViewById(R.id.img_girlfriend_icon).performClick();
        assertTrue(lena.isFinishing());
    }

    @Test
    public void closes_when_she_is_unknown_hidden_or_nothing_comes() {
        Backend b = TestSupport.backend();
        TestSupport.signIn("u1");
        GirlfriendActivity unknown = start(999).get();
        // An id the Backend does not know makes the screen finish.
        TestSupport.waitFor(unknown::isFinishing);

        // Someone else's private girlfriend also closes the screen.
        Backend.Girlfriend hidden = b.addGirlfriend("u2", "Hidden", 30, "Shy", "Oslo", "art", false);
        GirlfriendActivity other = start(hidden.id).get();
        TestSupport.waitFor(other::isFinishing);

        // The backend holds every reply while its lock is taken: the watchdog closes the screen.
        GirlfriendActivity waiting;
        synchronized (b) {
            waiting = start(1).get();
            // At 7.9 s of looper time with no reply the screen is still open; 0.2 s more makes it
            // finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7900));
            assertFalse(waiting.isFinishing());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            assertTrue(waiting.isFinishing());
        }

        // Without a stored user id the screen finishes as soon as it opens, and likewise when
        // offline.
        TestSupport.prefs().edit().remove("user_id").commit();
        assertTrue(start(1).get().isFinishing());
        TestSupport.signIn("u1");
        TestSupport.offline();
        assertTrue(start(1).get().isFinishing());
    }

    @Test
    public void follow_and_unfollow_after_a_confirm_go_back_to_main() {
        Backend b = TestSupport.backend();
        TestSupport.signIn("u1");
        GirlfriendActivity a = open(2);
        a.findViewById(R.id.button_girlfriend_follow).performClick();
        // The confirm dialog shows the follow text; OK opens MainActivity and finishes this
        // screen.
        assertEquals(a.getString(R.string.girlfriend_follow_desc),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_dialog_confirm)).getText().toString());
        assertEquals(MainActivity.class.getName(), confirm(a).getComponent().getClassName());
        assertTrue(a.isFinishing());
        // The follow reaches the Backend, sets the reload flag and selects tab 1.
        assertTrue(b.followed("u1").contains(2));
        assertTrue(TestSupport.prefs().getBoolean("reload_girlfriends", false));
        assertEquals(1, TestSupport.prefs().getInt("active_tab", 0));

        // The stored followed ids mark her as followed, so the unfollow button shows in place of
        // follow.
        TestSupport.prefs().edit().putStringSet(a.getString(R.string.app_girlfriends_ids), Set.of("2")).commit();
        GirlfriendActivity again = open(2);
        assertEquals(View.INVISIBLE, again.findViewById(R.id.button_girlfriend_follow).getVisibility());
        again.findViewById(R.id.button_girlfriend_unfollow).performClick();
        assertEquals(MainActivity.class.getName(), confirm(again).getComponent().getClassName());
        assertFalse(b.followed("u1").contains(2));
    }

    @Test
    public void follow_past_the_free_count_asks_for_vip_and_a_hidden_one_cannot_be_followed() {
        Backend b = TestSupport.backend();
        TestSupport.signIn("u1");
        // Following ids 1 to freeFollows uses up the free count, so following one more asks for
        // VIP via SubsActivity and changes nothing.
        for (int id = 1; id <= b.freeFollows; id++) b.follow("u1", id);
        GirlfriendActivity a = open(4);
        a.findViewById(R.id.button_girlfriend_follow).performClick();
        assertEquals(SubsActivity.class.getName(), confirm(a).getComponent().getClassName());
        assertFalse(a.isFinishing());
        assertFalse(b.followed("u1").contains(4));

        b.followed("u1").clear();
        GirlfriendActivity gone = open(5);
        // She turns private after the profile has loaded; the follow is refused with a toast,
        // opens nothing and re-enables the button.
        b.girlfriends.get(5).isPublic = false;
        gone.findViewById(R.id.button_girlfriend_follow).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_dialog_confirm).performClick();
        waitForToast(gone.getString(R.string.girlfriend_cannot_follow));
        assertNull(shadowOf(gone).getNextStartedActivity());
        assertTrue(gone.findViewById(R.id.button_girlfriend_follow).isEnabled());
    }

    @Test
    public void owner_renames_her_and_makes_her_private() {
        Backend b = TestSupport.backend();
        TestSupport.signIn("u1");
        Backend.Girlfriend mine = b.addGirlfriend("u1", "Kira", 22, "Shy", "Oslo", "art", true);
        GirlfriendActivity a = open(mine.id);

        menu(a).findViewById(R.id.button_girlfriend_menu_rename).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        EditText edit = rename.findViewById(R.id.edit_dialog_change);
        assertEquals("Kira", edit.getText().toString());
        // " Jo " is refused before anything is sent: the dialog stays open and the field gets an
        // animation.
        edit.setText(" Jo ");
        rename.findViewById(R.id.button_dialog_change).performClick();
        assertTrue(rename.isShowing());
        assertTrue(edit.getAnimation() != null);

        // "Kira2" is refused with the incorrect-name toast, and the Backend name is unchanged.
        edit.setText("Kira2");
        rename.findViewById(R.id.button_dialog_change).performClick();
        waitForToast(a.getString(R.string.girlfriend_name_ch_incorr));
        assertEquals("Kira", b.girlfriends.get(mine.id).name);

        menu(a).findViewById(R.id.button_girlfriend_menu_rename).performClick();
        rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edit_dialog_change)).setText("Mila Rose");
        // A valid name updates both the label and the Backend.
        rename.findViewById(R.id.button_dialog_change).performClick();
        waitForToast(a.getString(R.string.girlfriend_name_ch_success));
        assertEquals("Mila Rose", text(a, R.id.txt_girlfriend_name));
        assertEquals("Mila Rose", b.girlfriends.get(mine.id).name);

        TextView status = menu(a).findViewById(R.id.button_girlfriend_menu_status);
        assertEquals(a.getString(R.string.girlfriend_make_private), status.getText().toString());
        // After the confirm the status reads Private and the menu entry switches to the
        // make-public text.
        status.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_dialog_confirm).performClick();
        waitForToast(a.getString(R.string.girlfriend_private_success));
        assertEquals("Private", text(a, R.id.txt_girlfriend_status));
        assertFalse(b.girlfriends.get(mine.id).isPublic);
        assertEquals(a.getString(R.string.girlfriend_make_public),
                ((TextView) menu(a).findViewById(R.id.button_girlfriend_menu_status)).getText().toString());

        // Someone else's girlfriend offers neither.
        Dialog other = menu(open(1));
        assertEquals(View.GONE, other.findViewById(R.id.button_girlfriend_menu_rename).getVisibility());
        assertEquals(View.GONE, other.findViewById(R.id.button_girlfriend_menu_status).getVisibility());
    }

    @Test
    public void favourites_are_added_once_and_shown() {
        Backend b = TestSupport.backend();
        TestSupport.signIn("u1");
        GirlfriendActivity a = open(3);
        menu(a).findViewById(R.id.button_girlfriend_menu_add_favorites).performClick();
        waitForToast("Sofia " + a.getString(R.string.favorites_added));
        assertTrue(b.favourites.get("u1").contains(3));

        // Resetting the toasts makes sure the assertion below sees a new one, and the
        // already-exists toast appears at once, without waiting for a reply.
        ShadowToast.reset();
        menu(a).findViewById(R.id.button_girlfriend_menu_add_favorites).performClick();
        assertEquals(a.getString(R.string.favorites_exist), ShadowToast.getTextOfLatestToast());

        // Show favourites opens FavoritesActivity.
        menu(a).findViewById(R.id.button_girlfriend_menu_show_favorites).performClick();
        assertEquals(FavoritesActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leaving_during_a_follow_lifts_the_overlay_on_return() {
        Backend b = TestSupport.backend();
        TestSupport.signIn("u1");
        ActivityController<GirlfriendActivity> c = start(2);
        GirlfriendActivity a = c.get();
        GridView grid = a.findViewById(R.id.gridview_girlfriend_photos);
        TestSupport.waitFor(() -> grid.getChildCount() > 0);
        synchronized (b) { // the backend holds its replies while its lock is taken
            // The follow is sent and the screen stopped before the reply can arrive.
            a.findViewById(R.id.button_girlfriend_follow).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.button_dialog_confirm).performClick();
            c.pause().stop();
        }
        // On return the overlay is hidden, the follow button is enabled again and the screen stays
        // open.
        c.restart().start().resume();
        assertEquals(View.INVISIBLE, a.findViewById(R.id.button_girlfriend_gradient).getVisibility());
        assertTrue(a.findViewById(R.id.button_girlfriend_follow).isEnabled());
        assertFalse(a.isFinishing());
    }
}
