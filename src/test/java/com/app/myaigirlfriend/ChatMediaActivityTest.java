/*
 * Robolectric tests that drive ChatMediaActivity against the TestSupport backend, whose per-chat
 * media maps are keyed by photo id. Each test seeds those maps, signs a user in and opens the
 * screen with a "girlfriend_id" extra. It then waits for the grid to fill and acts through the
 * menu dialog that a photo tap opens. The tests cover opening a preview, deleting after a confirm
 * dialog while the screen shows a busy state, stopping and restarting the screen mid-request, the
 * empty state, and finishing when there is no user, no valid id or no connection.
 */
package com.app.myaigirlfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ChatMediaActivityTest {

    /**
     * setup() runs create, start and resume, so the returned activity is already on screen; it may
     * also already be finishing, which the last test relies on.
     */
    private static ChatMediaActivity open(int girlfriendId) {
        Intent intent = new Intent().putExtra("girlfriend_id", girlfriendId);
        return Robolectric.buildActivity(ChatMediaActivity.class, intent).setup().get();
    }

    private static GridView grid(ChatMediaActivity activity) {
        return activity.findViewById(R.id.gridview_chat_media);
    }

    /**
     * Only View.VISIBLE counts as shown, so both INVISIBLE and GONE read as hidden.
     */
    private static boolean shown(ChatMediaActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Taps the photo of a cell and presses a button of its menu. */
    private static void menu(ChatMediaActivity activity, int cell, int button) {
        // The cell index is a child position in the grid, not a photo id, and children exist only
        // once the adapter has laid them out, so callers wait on the child count first.
        grid(activity).getChildAt(cell).findViewById(R.id.img_chat_media_photo).performClick();
        // The tap must open the menu synchronously, or the latest dialog would be an older one.
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(button).performClick();
        // Every menu button is expected to dismiss the menu it came from.
        assertFalse(menu.isShowing());
    }

    @Test
    public void shows_the_chat_photos_and_opens_one() {
        Backend b = TestSupport.backend();
        TestSupport.signIn("u1");
        b.chat("u1", 1).media.put(101, Backend.imageUrl("101"));
        b.chat("u1", 1).media.put(102, Backend.imageUrl("102"));
        // Photo 103 belongs to chat 2, so the grid for chat 1 must show exactly two cells.
        b.chat("u1", 2).media.put(103, Backend.imageUrl("103"));
        ChatMediaActivity activity = open(1);
        TestSupport.waitFor(() -> shown(activity, R.id.gridview_chat_media) && grid(activity).getChildCount() == 2);

        // The test expects cell 1 to hold photo 102, so cells follow the seeded order 101, 102.
        menu(activity, 1, R.id.button_chat_media_dialog_menu_watch);
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(Backend.imageUrl("102"), preview.getStringExtra("photo"));
        // The default is true, so this passes only when the extra is present and false.
        assertFalse(preview.getBooleanExtra("profile", true));

        activity.findViewById(R.id.img_chat_media_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deletes_a_photo_after_the_confirm_and_then_shows_the_empty_state() {
        Backend b = TestSupport.backend();
        TestSupport.signIn("u1");
        b.chat("u1", 1).media.put(101, Backend.imageUrl("101"));
        b.chat("u1", 1).media.put(102, Backend.imageUrl("102"));
        ChatMediaActivity activity = open(1);
        TestSupport.waitFor(() -> grid(activity).getChildCount() == 2);

        menu(activity, 0, R.id.button_chat_media_dialog_menu_delete);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.button_dialog_confirm).performClick();
        // Right after the confirm, before any wait, the gradient overlay is up and back is
        // disabled while the delete runs.
        assertTrue(shown(activity, R.id.button_chat_media_gradient));
        assertFalse(activity.findViewById(R.id.img_chat_media_back).isEnabled());
        TestSupport.waitFor(() -> grid(activity).getChildCount() == 1);
        assertEquals(1, b.chat("u1", 1).media.size());
        // Cell 0 held 101, so 102 is the photo left on the server.
        assertTrue(b.chat("u1", 1).media.containsKey(102));
        assertFalse(shown(activity, R.id.button_chat_media_gradient));
        assertTrue(activity.findViewById(R.id.img_chat_media_back).isEnabled());

        // The server no longer has the photo: the error is told and the grid keeps it.
        b.chat("u1", 1).media.clear();
        menu(activity, 0, R.id.button_chat_media_dialog_menu_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_dialog_confirm).performClick();
        // The overlay going away marks the end of the failed request.
        TestSupport.waitFor(() -> !shown(activity, R.id.button_chat_media_gradient));
        assertEquals(activity.getString(R.string.chat_media_delete_error), ShadowToast.getTextOfLatestToast());
        // The adapter count checks the data itself, not just the drawn cells, after the failed
        // delete.
        assertEquals(1, grid(activity).getAdapter().getCount());

        // Photo 102 is restored so the third delete succeeds and removes the last photo, which
        // brings up the empty state.
        b.chat("u1", 1).media.put(102, Backend.imageUrl("102"));
        menu(activity, 0, R.id.button_chat_media_dialog_menu_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_dialog_confirm).performClick();
        TestSupport.waitFor(() -> shown(activity, R.id.txt_chat_media_nothing));
        assertTrue(shown(activity, R.id.img_chat_media_nothing));
        assertTrue(b.chat("u1", 1).media.isEmpty());
    }

    @Test
    public void leaving_while_the_photos_load_or_one_is_deleted_leaves_the_grid_usable_on_return() {
        Backend b = TestSupport.backend();
        TestSupport.signIn("u1");
        b.chat("u1", 1).media.put(101, Backend.imageUrl("101"));
        b.chat("u1", 1).media.put(102, Backend.imageUrl("102"));
        // The controller is kept so the lifecycle can be driven step by step.
        ActivityController<ChatMediaActivity> c;
        synchronized (b) { // the backend answers only once the screen has stopped
            c = Robolectric.buildActivity(ChatMediaActivity.class, new Intent().putExtra("girlfriend_id", 1)).setup().pause().stop();
        }
        ChatMediaActivity activity = c.get();
        // The load answer arrives while the screen is stopped, and the grid must still fill after
        // the restart.
        c.restart().start().resume();
        TestSupport.waitFor(() -> grid(activity).getChildCount() == 2);

        menu(activity, 0, R.id.button_chat_media_dialog_menu_delete);
        // The confirm and the stop happen under the same lock, so the delete answer can only
        // arrive after the screen has stopped.
        synchronized (b) {
            ShadowDialog.getLatestDialog().findViewById(R.id.button_dialog_confirm).performClick();
            c.pause().stop();
        }
        c.restart().start().resume();
        assertFalse(shown(activity, R.id.button_chat_media_gradient));
        assertTrue(activity.findViewById(R.id.img_chat_media_back).isEnabled());
    }

    @Test
    public void a_chat_without_photos_shows_the_empty_state() {
        // No media is seeded, so chat 3 has no photos.
        TestSupport.backend();
        TestSupport.signIn("u1");
        ChatMediaActivity activity = open(3);
        TestSupport.waitFor(() -> shown(activity, R.id.txt_chat_media_nothing));
        assertFalse(shown(activity, R.id.gridview_chat_media));
        assertFalse(shown(activity, R.id.progress_chat_media));
    }

    @Test
    public void closes_without_a_user_a_girlfriend_or_a_connection() {
        TestSupport.backend();
        // No user is signed in yet.
        assertTrue(open(1).isFinishing());
        TestSupport.signIn("u1");
        // Id 0 is treated as no girlfriend.
        assertTrue(open(0).isFinishing());
        TestSupport.offline();
        ChatMediaActivity offline = open(1);
        assertTrue(offline.isFinishing());
    }
}
