/*
 * Tests the favourites list screen against the in-process Backend: loading the list and storing it
 * for the next opening, the empty state, deleting one row or clearing all after a confirm dialog,
 * and redoing requests cut off by leaving. withFavourites signs in u1 and replaces u1's favourites
 * with the given ids in order. shown waits until the list is visible with an exact row count,
 * since the rows come from an asynchronous reply. Lock-held sections on the Backend keep replies
 * back so the tests can leave the screen mid-request.
 */
package com.app.myaigirlfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.LinkedHashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class FavoritesActivityTest {

    private static FavoritesActivity open() {
        return Robolectric.buildActivity(FavoritesActivity.class).setup().get();
    }

    /**
     * LinkedHashSet keeps the ids in the order given, which is the order the rows are expected in;
     * List.of refuses null ids.
     */
    private static Backend withFavourites(Integer... ids) {
        Backend b = TestSupport.backend();
        TestSupport.signIn("u1");
        b.favourites.put("u1", new LinkedHashSet<>(List.of(ids)));
        return b;
    }

    private static ListView shown(FavoritesActivity a, int rows) {
        ListView list = a.findViewById(R.id.listview_favorites);
        // Both the visibility and the exact number of child rows must match, so a list that is
        // only partly laid out keeps the wait going.
        TestSupport.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == rows);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void confirm() {
        // Taps OK on whichever dialog was shown most recently.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_dialog_confirm).performClick();
    }

    @Test
    public void list_comes_from_the_backend_and_a_row_opens_her_profile() {
        Backend b = withFavourites(1, 3);
        FavoritesActivity a = open();
        ListView list = shown(a, 2);
        // The second row is id 3, Sofia: it shows the number 2 and the name followed by the age in
        // brackets.
        View row = list.getChildAt(1);
        assertEquals("2", text(row, R.id.txt_favorites_pos));
        assertEquals("Sofia (21)", text(row, R.id.txt_favorites_name));
        assertEquals("Optimistic", text(row, R.id.txt_favorites_type));
        assertEquals(View.VISIBLE, a.findViewById(R.id.img_favorites_menu).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.txt_favorites_nothing).getVisibility());

        // Tapping the name opens her profile with her id and her photo passed as the preview.
        row.findViewById(R.id.txt_favorites_name).performClick();
        Intent profile = shadowOf(a).getNextStartedActivity();
        assertEquals(GirlfriendActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(3, profile.getIntExtra("id", 0));
        assertEquals(b.girlfriends.get(3).photo, profile.getStringExtra("preview"));

        a.findViewById(R.id.img_favorites_back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void a_loaded_list_is_stored_for_the_next_opening() {
        withFavourites(1, 3);
        shown(open(), 2);
        // Ids and names are stored as JSON-style string arrays in favourites order.
        assertEquals("[\"1\",\"3\"]", TestSupport.prefs().getString("girlfriend_favorites_id", ""));
        assertEquals("[\"Anna\",\"Sofia\"]", TestSupport.prefs().getString("girlfriend_favorites_name", ""));
    }

    @Test
    public void no_favourites_show_the_empty_state() {
        // With no ids, the empty image and text show while the list, menu and progress stay
        // INVISIBLE.
        withFavourites();
        FavoritesActivity a = open();
        TestSupport.waitFor(() -> a.findViewById(R.id.txt_favorites_nothing).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.img_favorites_nothing).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.listview_favorites).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.img_favorites_menu).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.progress_favorites).getVisibility());
    }

    @Test
    public void one_is_deleted_and_then_all_are_cleared_after_a_confirm() {
        Backend b = withFavourites(1, 3, 4);
        FavoritesActivity a = open();
        ListView list = shown(a, 3);
        // Deleting the second row first asks for a confirm whose text puts her name between two
        // strings.
        list.getChildAt(1).findViewById(R.id.txt_favorites_delete).performClick();
        assertEquals(a.getString(R.string.favorites_confirm_1) + " Sofia " + a.getString(R.string.favorites_confirm_2),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_dialog_confirm)).getText().toString());
        confirm();
        shown(a, 2);
        // The remaining ids keep their order, so Yuki, id 4, moves up to the second row and the
        // stored ids become 1 and 4.
        assertEquals(List.of(1, 4), List.copyOf(b.favourites.get("u1")));
        assertEquals("Yuki (24)", text(list.getChildAt(1), R.id.txt_favorites_name));
        assertEquals("[\"1\",\"4\"]", TestSupport.prefs().getString("girlfriend_favorites_id", ""));

        // A second visit reads the saved list.
        b.favourites.get("u1").add(5);
        FavoritesActivity again = open();
        shown(again, 2);

        // Clear all sits in the menu dialog and needs its own confirm; afterwards the backend set
        // is empty or gone, the stored ids read "[]" and the overlay is hidden.
        again.findViewById(R.id.img_favorites_menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_favorites_clear_all).performClick();
        assertEquals(again.getString(R.string.favorites_confirm_clear),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_dialog_confirm)).getText().toString());
        confirm();
        TestSupport.waitFor(() -> again.findViewById(R.id.txt_favorites_nothing).getVisibility() == View.VISIBLE);
        assertTrue(b.favourites.getOrDefault("u1", new LinkedHashSet<>()).isEmpty());
        assertEquals("[]", TestSupport.prefs().getString("girlfriend_favorites_id", ""));
        assertEquals(View.INVISIBLE, again.findViewById(R.id.button_favorites_gradient).getVisibility());
    }

    @Test
    public void a_load_or_delete_cut_off_by_leaving_is_redone_on_return() {
        Backend b = withFavourites(1, 3);
        ActivityController<FavoritesActivity> c;
        synchronized (b) { // the backend holds its replies while its lock is taken
            // The load is sent while the lock is held and the screen is stopped before any reply.
            c = Robolectric.buildActivity(FavoritesActivity.class).setup();
            c.pause().stop();
        }
        // On return the load is sent again, and two rows show.
        c.restart().start().resume();
        FavoritesActivity a = c.get();
        ListView list = shown(a, 2);

        synchronized (b) {
            list.getChildAt(0).findViewById(R.id.txt_favorites_delete).performClick();
            confirm();
            // the delete has reached the backend, which waits for its lock
            TestSupport.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> t.getName().equals("backend") && t.getState() == Thread.State.BLOCKED));
            c.pause().stop();
        }
        c.restart().start().resume();
        // After returning, the list has one row, Sofia, and neither the overlay nor the progress
        // is left showing.
        assertEquals("Sofia (21)", text(shown(a, 1).getChildAt(0), R.id.txt_favorites_name));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.button_favorites_gradient).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.progress_favorites).getVisibility());
    }

    @Test
    public void a_cancelled_clear_leaves_the_rows_working() {
        withFavourites(1, 3);
        FavoritesActivity a = open();
        ListView list = shown(a, 2);
        a.findViewById(R.id.img_favorites_menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_favorites_clear_all).performClick();
        // Cancelling instead of confirming, then idling the looper to run what the cancel posted,
        // must leave the row taps working.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(0).findViewById(R.id.txt_favorites_name).performClick();
        assertEquals(GirlfriendActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
