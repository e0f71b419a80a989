/*
 * Drives MainActivity under Robolectric against the in-process Backend and checks what its feed,
 * girlfriends strip, generated grid and tab bar show and which screens they start. Each test seeds
 * the backend, opens the screen through open(), which writes the preferences the splash screen
 * leaves behind, then waits with waitFor or idle until asynchronous replies reach the views. The
 * remaining static helpers read views, the latest dialog and started intents, and MainProfileTest
 * imports them too. Requests and their replies run off the main looper, so checks that follow a
 * load wait on a condition instead of asserting at once.
 */
package com.app.myaigirlfriend;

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

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.time.Duration;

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
public class MainActivityTest {

    /**
     * The feed list's view id is used by most helpers and tests.
     */
    private static final int FEED = R.id.recyclerview_main_feed;

    /** The main screen as the splash screen leaves it after the launch reply (reload_girlfriends, feed tab). */
    static ActivityController<MainActivity> open(String userId) {
        // The sign-in is written before the preferences and the activity so the screen starts with
        // a user id; posts_limit 10 is the page size that show_more_loads_pages_until_a_short_one
        // relies on.
        signIn(userId);
        prefs().edit().putBoolean("reload_girlfriends", true).putInt("active_tab", 1).putInt("feed_index", 1)
                .putInt("posts_limit", 10).putString("app_version", "1.0.0").putString("vk_link", "https://vk.com/").commit();
        // setup() runs the activity through create, start and resume, so loads triggered on
        // opening are already under way when the controller is returned.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static void idle(long ms) {
        // Advances the looper's clock, which runs delayed main-thread work such as the tab bar's
        // 200 ms wait; it does not move the wall clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static RecyclerView feed(MainActivity a) {
        return a.findViewById(FEED);
    }

    private static int posts(MainActivity a) {
        // Throws if the feed has no adapter yet, so call it only once the screen has built its
        // list.
        return feed(a).getAdapter().getItemCount();
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static String text(MainActivity a, int id) {
        return text(a.findViewById(id));
    }

    static int image(View view) {
        // Gives the drawable resource the image was inflated from, letting tests compare against
        // R.drawable ids instead of bitmaps.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }
    static int iconOf(MainActivity a, int item) {
        BottomNavigationView nav = a.findViewById(R.id.navview_main_menu);
        // Reads the icon on a bottom-bar item, which the screen swaps for a red variant to mark
        // something new.
        return shadowOf(nav.getMenu().findItem(item).getIcon()).getCreatedFromResId();
    }

    private static View row(MainActivity a, int id, int position) {
        RecyclerView list = a.findViewById(id);
        // The row must be scrolled into view and laid out before a holder exists for it, hence the
        // scroll and the 100 ms idle before the lookup.
        list.scrollToPosition(position);
        idle(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Moves a tab's last load update_*_time + 1 s back: the screen reads the wall clock, which the looper's clock doesn't move. */
    private static void stale(MainActivity a, String field) {
        try {
            // Reflection writes the field whatever its access modifier; a missing field or a wrong
            // type fails the test through the AssertionError below.
            java.lang.reflect.Field f = MainActivity.class.getDeclaredField(field);
            f.setAccessible(true);
            // The stored value is moved 301 units into the past, so the next tab switch sees the
            // last load as older than the reload interval.
            f.setLong(a, f.getLong(a) - 301);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static GridView grid(MainActivity a) {
        return a.findViewById(R.id.gridview_main_generated);
    }

    static boolean shown(MainActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The next screen started (after the 200 ms the tab bar waits); the controller then comes back, clearing the click guard. */
    static Intent started(ActivityController<MainActivity> c) {
        // 250 ms clears the tab bar's 200 ms delay with margin before the started intent is read.
        idle(250);
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        // The pause and resume cycle lets the next click in the same test start another screen.
        c.pause().resume();
        return next;
    }

    static String screen(Intent intent) {
        // Strips the app package so assertions compare short class names such as "ChatActivity".
        return intent.getComponent().getClassName().replace("com.app.myaigirlfriend.", "");
    }

    static View dialogView(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails here if the latest dialog was already closed, so a lookup never reads a dismissed
        // dialog's views.
        assertTrue(d.isShowing());
        return d.findViewById(id);
    }

    static void click(MainActivity a, int id) {
        a.findViewById(id).performClick();
    }

    static void tapDialog(int id) {
        dialogView(id).performClick();
    }

    static void tab(MainActivity a, int item) {
        ((BottomNavigationView) a.findViewById(R.id.navview_main_menu)).setSelectedItemId(item);
    }

    private static Backend.Post latestPost(Backend b, int girlfriendId) {
        Backend.Post last = null;
        // Keeps the last match in list order, which is the post the feed shows in row 0; null when
        // the girlfriend has none.
        for (Backend.Post p : b.posts) if (p.girlfriendId == girlfriendId) last = p;
        return last;
    }

    @Test
    public void opening_loads_info_girlfriends_and_feed() {
        Backend b = backend();
        b.follow("u1", 1);
        b.follow("u1", 2);
        b.user("u1").email = "u1@mail.ru";
        b.addMessage(b.chat("u1", 1), "1", "hi", false);
        MainActivity a = open("u1").get();
        waitFor(() -> feed(a).getVisibility() == View.VISIBLE && posts(a) > 0);
        // The strip holds one leading tile plus one per followed girlfriend, so two follows give
        // 3.
        assertEquals(3, ((RecyclerView) a.findViewById(R.id.recyclerview_main_my_girlfriends)).getAdapter().getItemCount());
        // One followed girlfriend yields 3 posts in the other tests, so two give 6.
        assertEquals(6, posts(a));
        assertEquals("u1@mail.ru", text(a, R.id.txt_main_profile_user_email));
        // The unread message added above turns the chat tab icon red.
        assertEquals(R.drawable.icon_chat_red, iconOf(a, R.id.menu_chat));
    }

    @Test
    public void opening_blocked_or_without_girlfriends() {
        Backend b = backend();
        b.user("u2").blocked = true;
        ActivityController<MainActivity> blocked = open("u2");
        // A blocked user makes the screen finish and start BlockActivity instead of showing the
        // feed.
        waitFor(() -> blocked.get().isFinishing());
        assertEquals("BlockActivity", screen(shadowOf(blocked.get()).getNextStartedActivity()));
        assertTrue(prefs().getBoolean("user_block", false));

        // u3 follows nobody, so the empty-feed layout replaces the feed.
        MainActivity a = open("u3").get();
        waitFor(() -> shown(a, R.id.lay_main_nothing_feed));
        assertFalse(shown(a, FEED));
        assertTrue(prefs().getBoolean("no_girlfriends", false));
        click(a, R.id.txt_main_feed_nothing_cap);
        // The empty-feed caption leads to the generated tab, which shows 6 girlfriends and is
        // stored as active_tab 4.
        waitFor(() -> shown(a, R.id.lay_main_generated) && grid(a).getCount() == 6);
        assertFalse(shown(a, R.id.lay_main_nothing_feed));
        assertEquals(4, prefs().getInt("active_tab", 0));
    }

    @Test
    public void liking_and_unliking_a_post() {
        Backend b = backend();
        b.follow("u1", 1);
        Backend.Post post = latestPost(b, 1);
        // One like from someone else makes the count start at 1, so liking gives 2 and unliking
        // returns to 1.
        post.likes.add("someone");
        MainActivity a = open("u1").get();
        waitFor(() -> posts(a) == 3);
        String likesIds = a.getString(R.string.app_likes_ids);

        View r = row(a, FEED, 0);
        assertEquals("1", text(r.findViewById(R.id.txt_main_feed_likes)));
        r.findViewById(R.id.img_main_feed_like).performClick();
        ImageView effect = a.findViewById(R.id.img_main_like_effect);
        // The heart effect overlay is shown and animated right on the click, before the backend
        // replies.
        assertEquals(View.VISIBLE, effect.getVisibility());
        assertNotNull(effect.getAnimation());
        assertEquals(R.drawable.heart_effect, shadowOf(effect.getDrawable()).getCreatedFromResId());
        // The row is fetched again after the reply because the list rebinds it with the new count.
        waitFor(() -> post.likes.contains("u1"));
        r = row(a, FEED, 0);
        assertEquals("2", text(r.findViewById(R.id.txt_main_feed_likes)));
        assertEquals(R.drawable.heart_fill, image(r.findViewById(R.id.img_main_feed_like)));
        // The liked post id is also kept in a preference string set under app_likes_ids and
        // removed on unlike.
        assertTrue(prefs().getStringSet(likesIds, null).contains("" + post.id));

        r.findViewById(R.id.img_main_feed_like).performClick();
        waitFor(() -> !post.likes.contains("u1"));
        r = row(a, FEED, 0);
        assertEquals("1", text(r.findViewById(R.id.txt_main_feed_likes)));
        assertFalse(prefs().getStringSet(likesIds, null).contains("" + post.id));
    }

    @Test
    public void a_post_opens_her_profile_photo_and_chats() {
        Backend b = backend();
        b.follow("u1", 2);
        Backend.Post post = latestPost(b, 2);
        ActivityController<MainActivity> c = open("u1");
        MainActivity a = c.get();
        waitFor(() -> posts(a) == 3);
        // Three parts of one row each start a different screen: the type label opens the profile,
        // the photo opens a preview and the comments icon opens chats.
        row(a, FEED, 0).findViewById(R.id.txt_main_feed_type).performClick();
        Intent profile = started(c);
        assertEquals("GirlfriendActivity", screen(profile));
        assertEquals(2, profile.getIntExtra("id", 0));
        row(a, FEED, 0).findViewById(R.id.img_main_girlfriends_photo).performClick();
        Intent preview = started(c);
        assertEquals("PhotoPreviewActivity", screen(preview));
        assertEquals(post.photo, preview.getStringExtra("photo"));
        // A feed photo preview is sent with profile false, unlike the grid's preview later, which
        // sends true.
        assertFalse(preview.getBooleanExtra("profile", true));
        row(a, FEED, 0).findViewById(R.id.img_main_feed_comments).performClick();
        assertEquals("ChatActivity", screen(started(c)));
    }

    @Test
    public void show_more_loads_pages_until_a_short_one() {
        Backend b = backend();
        for (int id = 1; id <= 6; id++) b.follow("u1", id);
        int total = 0;
        for (Backend.Post p : b.posts) if (p.girlfriendId <= 6) total++;
        // Between 11 and 19 posts means exactly two loads: a full page of 10, then a short page
        // that ends paging.
        assertTrue(total > 10 && total < 20);
        int all = total;
        MainActivity a = open("u1").get();
        waitFor(() -> posts(a) == 10);
        // Only the last row of a full page carries the show-more button.
        assertEquals(View.GONE, row(a, FEED, 0).findViewById(R.id.button_main_feed_show_more).getVisibility());
        View more = row(a, FEED, 9).findViewById(R.id.button_main_feed_show_more);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        waitFor(() -> posts(a) == all);
        // feed_index starts at 1 and reads 3 after the first page and the one more page.
        assertEquals(3, prefs().getInt("feed_index", 0));
        // The short second page leaves no show-more button on its last row.
        assertEquals(View.GONE, row(a, FEED, all - 1).findViewById(R.id.button_main_feed_show_more).getVisibility());
    }

    @Test
    public void girlfriends_strip_stories_dialog_and_plus() {
        Backend b = backend();
        b.follow("u1", 1);
        ActivityController<MainActivity> c = open("u1");
        MainActivity a = c.get();
        waitFor(() -> shown(a, FEED));
        row(a, R.id.recyclerview_main_my_girlfriends, 0).findViewById(R.id.img_my_girlfriend_icon).performClick();
        // Tile 0 is the leading tile and opens stories; followed girlfriends start at tile 1.
        assertEquals("StoriesActivity", screen(started(c)));

        View tile = row(a, R.id.recyclerview_main_my_girlfriends, 1);
        assertEquals("Anna", text(tile.findViewById(R.id.txt_my_girlfriend_name)));
        tile.findViewById(R.id.img_my_girlfriend_icon).performClick();
        // Tapping the icon opens a dialog whose two buttons lead to a chat with her or to her
        // profile.
        tapDialog(R.id.button_mess_profile_wr);
        Intent chat = started(c);
        assertEquals("ChatDialogActivity", screen(chat));
        assertEquals(1, chat.getIntExtra("girlfriend_id", 0));
        assertEquals("Anna", chat.getStringExtra("girlfriend_name"));
        assertEquals(b.girlfriends.get(1).photo, chat.getStringExtra("girlfriend_photo"));
        tile.findViewById(R.id.txt_my_girlfriend_name).performClick();
        tapDialog(R.id.button_mess_profile_pr);
        assertEquals(1, started(c).getIntExtra("id", 0));

        assertTrue(shown(a, R.id.img_main_girlfriends_plus));
        click(a, R.id.img_main_girlfriends_plus);
        assertEquals("SubsActivity", screen(started(c)));
        b.user("u1").vip = true;
        // reload_user_info makes the next resume fetch the user again, picking up the VIP flag set
        // on the backend.
        prefs().edit().putBoolean("reload_user_info", true).commit();
        c.pause().resume();
        TextView vip = a.findViewById(R.id.txt_main_profile_user_vip);
        waitFor(() -> vip.getText().toString().equals(a.getString(R.string.profile_vip_active)));
        idle(300);
        click(a, R.id.img_main_girlfriends_plus);
        // For a VIP user the plus icon opens the generated tab instead of the subscription screen,
        // so nothing is started.
        waitFor(() -> shown(a, R.id.lay_main_generated) && grid(a).getCount() == 6);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void tabs_switch_and_reload_only_when_stale() {
        Backend b = backend();
        b.follow("u1", 1);
        ActivityController<MainActivity> c = open("u1");
        MainActivity a = c.get();
        waitFor(() -> shown(a, FEED));
        tab(a, R.id.menu_generated);
        // The grid loads on first visit to the generated tab, and the feed is hidden meanwhile.
        waitFor(() -> shown(a, R.id.lay_main_generated) && grid(a).getCount() == 6);
        assertFalse(shown(a, FEED));
        // New data added on the backend stays out of view until a tab's last load grows stale.
        b.addGirlfriend("", "Nina", 30, "Shy", "Oslo", "music", true);
        b.addPost(b.girlfriends.get(1), "new post", null);
        tab(a, R.id.menu_profile);
        assertTrue(shown(a, R.id.scroll_main_profile));
        assertFalse(shown(a, R.id.lay_main_generated));
        tab(a, R.id.menu_generated);
        // A switch back within the reload interval reuses the loaded data, showing no loader and
        // the old counts of 6 and 3.
        assertFalse(shown(a, R.id.progress_main_loader));
        idle(2000);
        assertTrue(shown(a, R.id.lay_main_generated));
        assertEquals(6, grid(a).getCount());
        tab(a, R.id.menu_feed);
        assertFalse(shown(a, R.id.progress_main_loader));
        idle(2000);
        assertTrue(shown(a, FEED));
        assertEquals(3, posts(a));

        stale(a, "time_load_generated_success");
        stale(a, "time_load_feed_success");
        // Once both load times are stale, each tab reloads and picks up the added girlfriend and
        // post, 7 and 4.
        tab(a, R.id.menu_generated);
        assertTrue(shown(a, R.id.progress_main_loader));
        waitFor(() -> grid(a).getCount() == 7 && shown(a, R.id.lay_main_generated));
        tab(a, R.id.menu_feed);
        waitFor(() -> posts(a) == 4 && shown(a, FEED));

        tab(a, R.id.menu_chat);
        assertEquals("ChatActivity", screen(started(c)));
        tab(a, R.id.menu_create_girlfriend);
        assertEquals("CreateActivity", screen(started(c)));
        // Chat and create items start screens but leave the feed item selected.
        assertEquals(R.id.menu_feed, ((BottomNavigationView) a.findViewById(R.id.navview_main_menu)).getSelectedItemId());
    }

    @Test
    public void generated_grid_preview_menu_filter_and_favourites() {
        backend();
        ActivityController<MainActivity> c = open("u1");
        MainActivity a = c.get();
        waitFor(() -> shown(a, R.id.lay_main_nothing_feed));
        // u1 follows nobody here, so the empty-feed image leads to the generated tab.
        click(a, R.id.img_main_feed_nothing);
        waitFor(() -> shown(a, R.id.lay_main_generated) && grid(a).getChildCount() > 0);
        grid(a).getChildAt(0).performClick();
        Intent preview = started(c);
        assertEquals("PhotoPreviewActivity", screen(preview));
        assertEquals(1, preview.getIntExtra("id", 0));
        assertEquals("Anna", preview.getStringExtra("name"));
        assertTrue(preview.getBooleanExtra("profile", false));

        click(a, R.id.cimg_main_generated_menu);
        tapDialog(R.id.button_generated_dialog_menu_newby);
        // The newest-first order puts girlfriend "6" first and the popular order puts "1" first.
        waitFor(() -> grid(a).getAdapter().getItem(0).equals("6"));
        click(a, R.id.cimg_main_generated_menu);
        tapDialog(R.id.button_generated_dialog_menu_popular);
        waitFor(() -> grid(a).getAdapter().getItem(0).equals("1"));

        click(a, R.id.cimg_main_generated_menu);
        tapDialog(R.id.button_generated_dialog_menu_filter);
        ((EditText) dialogView(R.id.edit_generated_filter_name)).setText("a");
        ((Spinner) dialogView(R.id.spinner_generated_filter_hair)).setSelection(2);
        tapDialog(R.id.button_generated_filter_apply);
        assertTrue(shown(a, R.id.progress_main_loader));
        // Name "a" with hair choice 2 keeps only girlfriends "2" and "5", and the hair choice is
        // stored in filter_generated_hair.
        waitFor(() -> grid(a).getCount() == 2 && shown(a, R.id.lay_main_generated));
        assertEquals("2", grid(a).getAdapter().getItem(0));
        assertEquals("5", grid(a).getAdapter().getItem(1));
        assertEquals(2, prefs().getInt("filter_generated_hair", 0));

        click(a, R.id.cimg_main_generated_menu);
        tapDialog(R.id.button_generated_dialog_menu_filter);
        EditText name = (EditText) dialogView(R.id.edit_generated_filter_name);
        Spinner hair = (Spinner) dialogView(R.id.spinner_generated_filter_hair);
        // Reopening the filter dialog shows the last applied values, and the clear icon resets
        // both before the unfiltered grid of 6 is loaded again.
        assertEquals("a", name.getText().toString());
        assertEquals(2, hair.getSelectedItemPosition());
        tapDialog(R.id.img_generated_filter_clear);
        assertEquals("", name.getText().toString());
        assertEquals(0, hair.getSelectedItemPosition());
        tapDialog(R.id.button_generated_filter_apply);
        waitFor(() -> grid(a).getCount() == 6 && shown(a, R.id.lay_main_generated));

        click(a, R.id.cimg_main_generated_menu);
        tapDialog(R.id.button_generated_dialog_menu_favorites);
        assertEquals("FavoritesActivity", screen(started(c)));
    }

    @Test
    public void offline_the_screen_waits_says_so_and_retries() {
        Backend b = backend();
        b.follow("u1", 1);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved before going offline so it can be restored later.
        NetworkInfo network = cm.getActiveNetworkInfo();
        offline();
        assertTrue(MainActivity.no_internet_connection(RuntimeEnvironment.getApplication()));
        MainActivity a = open("u1").get();
        // After 7 s offline the loader still shows and nothing has loaded, not even the user's
        // name.
        idle(7000);
        assertTrue(shown(a, R.id.progress_main_loader));
        assertEquals(0, posts(a));
        assertEquals("", text(a, R.id.txt_main_profile_user_name));

        click(a, R.id.cimg_main_generated_menu);
        tapDialog(R.id.button_generated_dialog_menu_filter);
        tapDialog(R.id.button_generated_filter_apply);
        // Applying a filter offline shows the connection toast and leaves the dialog open.
        assertEquals(a.getString(R.string.error_internet_conn), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        shadowOf(cm).setDefaultNetworkActive(true);
        shadowOf(cm).setActiveNetworkInfo(network);
        // Once a network is back, the screen loads the feed and profile by itself, with no user
        // action.
        waitFor(() -> posts(a) == 3 && shown(a, FEED));
        assertEquals("u1", text(a, R.id.txt_main_profile_user_name));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void a_row_reused_for_a_post_without_a_photo_hides_the_photo() {
        Backend b = backend();
        b.follow("u1", 1);
        // The latest post is bound at position 0, so clearing its photo gives one row without a
        // photo.
        latestPost(b, 1).photo = "";
        MainActivity a = open("u1").get();
        waitFor(() -> posts(a) == 3);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) feed(a).getAdapter();
        // A fresh holder is bound first to a row with a photo and then to the one without,
        // checking the photo view is hidden again on reuse.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(feed(a), 0);
        adapter.bindViewHolder(holder, 1);
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.img_main_girlfriends_photo).getVisibility());
        adapter.bindViewHolder(holder, 0);
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.img_main_girlfriends_photo).getVisibility());
    }

    @Test
    public void a_failed_next_page_brings_show_more_back() {
        Backend b = backend();
        for (int id = 1; id <= 6; id++) b.follow("u1", id);
        MainActivity a = open("u1").get();
        waitFor(() -> posts(a) == 10);
        View more = row(a, FEED, 9).findViewById(R.id.button_main_feed_show_more);
        prefs().edit().remove("user_id").commit(); // the backend answers no_user, not a page
        more.performClick();
        // The button hides as soon as the next page is requested, and comes back when the reply is
        // not a page.
        assertEquals(View.GONE, more.getVisibility());
        waitFor(() -> row(a, FEED, 9).findViewById(R.id.button_main_feed_show_more).getVisibility() == View.VISIBLE);
        assertEquals(10, posts(a));
    }

    @Test
    public void a_load_cut_off_by_leaving_is_started_again_on_return() {
        Backend b = backend();
        b.follow("u1", 1);
        ActivityController<MainActivity> c;
        // Holding the backend's lock keeps the first load from getting a reply until the screen
        // has been stopped.
        synchronized (b) { // the backend holds its replies while its lock is taken
            c = open("u1");
            c.pause().stop();
        }
        // On return the screen loads again and shows the one girlfriend's 3 posts.
        c.restart().start().resume();
        MainActivity a = c.get();
        waitFor(() -> posts(a) == 3 && shown(a, FEED));
    }
}
