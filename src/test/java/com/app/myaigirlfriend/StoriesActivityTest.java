/*
 * Robolectric tests drive the stories screen against the local HTTPS Backend. They check which
 * story link reaches the VideoView, how the progress bar and taps move from one story to the next,
 * the demo shown to non-VIP users, and when the screen closes by itself. Robolectric's VideoView
 * plays nothing, so play() builds a shadow MediaPlayer for the current link and feeds its prepared
 * and info events into the listeners the activity put on the VideoView. Story time moves only as
 * idle() or TestSupport.waitFor advance the paused main looper. source() must come before play()
 * because the link arrives on a Backend thread.
 */
package com.app.myaigirlfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class StoriesActivityTest {

    /**
     * The MediaPlayer from the latest play() call. A second call releases it before making a new
     * one, so a test never keeps two players open.
     */
    private MediaPlayer player;

    private static ActivityController<StoriesActivity> start(int girlfriendId) {
        Intent intent = new Intent();
        // Zero leaves the extra out. The tests use 0 for the followed girlfriends' stories and 1
        // or 2 for the stories of that one girlfriend.
        if (girlfriendId != 0) intent.putExtra("girlfriend_id", girlfriendId);
        // setup() takes the activity through create, start and resume, so it is resumed when the
        // controller comes back.
        return Robolectric.buildActivity(StoriesActivity.class, intent).setup();
    }

    private static VideoView video(StoriesActivity a) {
        return a.findViewById(R.id.story_view);
    }

    /** Waits for the screen to hand a story to its VideoView and returns the link. */
    private static String source(StoriesActivity a) {
        // Loops the main looper until the shadow VideoView holds a URI, because the story list
        // comes back on a Backend thread.
        TestSupport.waitFor(() -> shadowOf(video(a)).getVideoURIString() != null);
        return shadowOf(video(a)).getVideoURIString();
    }

    /**
     * The host's part: Robolectric's VideoView has no player of its own, so the story's link is
     * played by Robolectric's media player, as long as given, which renders its first frame after 1 ms.
     */
    private void play(StoriesActivity a, int ms) throws Exception {
        String link = source(a);
        // The story lasts ms milliseconds and has no preparation delay. The progress checks below
        // depend on this length, for example 3000 ms.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(ms, 0);
        // Rendering start is scheduled 1 ms into playback. The activity's info listener only gets
        // it once idle(1) below moves the clock.
        info.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        // ShadowMediaPlayer looks this info up by data source when setDataSource below is given
        // the same link.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(link), info);
        if (player != null) player.release();
        player = new MediaPlayer();
        player.setDataSource(link);
        // Reads the VideoView's own info listener by reflection and sets it on this player, so the
        // rendering-start event reaches the activity as it would from a real VideoView.
        player.setOnInfoListener(ReflectionHelpers.getField(video(a), "mOnInfoListener"));
        player.prepare();
        // Calls the activity's prepared listener as VideoView would once its player is ready.
        // prepare() has to run first so the player is in the prepared state.
        shadowOf(video(a)).getOnPreparedListener().onPrepared(player);
        player.start();
        // One millisecond fires the rendering-start event scheduled at offset 1.
        idle(1);
    }

    private static String text(StoriesActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void idle(int ms) {
        // Robolectric's main looper is paused, so delayed posts, such as those that move the
        // progress bar or close a silent screen, run only as this clock moves on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void followed_stories_play_one_after_another_and_close_after_the_last() throws Exception {
        Backend b = TestSupport.backend();
        TestSupport.signIn("u1");
        // VIP makes the Backend send the real links rather than the demo. Girlfriends 1 and 2 are
        // the seeded Anna and Maria, and each has a story because the seeds give one to ids up to
        // 4.
        b.user("u1").vip = true;
        b.follow("u1", 1);
        b.follow("u1", 2);
        StoriesActivity a = start(0).get();
        LinearProgressIndicator bar = a.findViewById(R.id.progress_story_indicator);

        String first = source(a);
        play(a, 3000);
        assertEquals("Anna", text(a, R.id.txt_story_name));
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.progress_story).getVisibility());
        assertEquals(a.getString(R.string.story_swipe_to_next), text(a, R.id.txt_story_tip_demo));
        assertEquals(View.GONE, a.findViewById(R.id.txt_story_activate_vip).getVisibility());
        // The next-story tip is marked as seen in the preferences, and the second launch at the
        // end of this test checks that flag.
        assertTrue(TestSupport.prefs().getBoolean("tip_story_next", false));

        idle(1500);
        // 1500 ms into a 3000 ms story is about half way, so the bar should read near 50.
        assertTrue(bar.getProgress() > 30 && bar.getProgress() < 70);
        // A tap in the middle of a story leaves the same link on the VideoView.
        video(a).performClick();
        assertEquals(first, shadowOf(video(a)).getVideoURIString());

        // 1500 + 1600 = 3100 ms passes the 3000 ms length. The bar reaches 100, and the next tap
        // moves to Maria's story with the bar back at 0.
        idle(1600);
        assertEquals(100, bar.getProgress());
        video(a).performClick();
        String second = source(a);
        assertNotEquals(first, second);
        assertEquals(0, bar.getProgress());
        play(a, 2000);
        assertEquals("Maria", text(a, R.id.txt_story_name));

        // 2100 ms runs past Maria's 2000 ms, and a tap after the last story finishes the screen.
        idle(2100);
        video(a).performClick();
        assertTrue(a.isFinishing());

        // The tip shows once.
        StoriesActivity again = start(0).get();
        // Same preferences as the first launch, so tip_story_next is already true and the tip
        // stays hidden.
        play(again, 3000);
        assertEquals(View.INVISIBLE, again.findViewById(R.id.txt_story_tip_demo).getVisibility());
    }

    @Test
    public void a_free_user_sees_the_demo_with_the_vip_tip_and_her_profile() throws Exception {
        Backend b = TestSupport.backend();
        TestSupport.signIn("u1");
        // Without VIP, Backend.stories swaps the list for a single story whose link ends in
        // demo.mp4. That story keeps girlfriend 2's id, name and icon.
        ActivityController<StoriesActivity> c = start(2);
        StoriesActivity a = c.get();
        assertTrue(source(a).contains("demo"));
        play(a, 3000);
        assertEquals(a.getString(R.string.story_demo_tip), text(a, R.id.txt_story_tip_demo));
        assertEquals(View.VISIBLE, a.findViewById(R.id.lay_story_gradiend_bottom).getVisibility());
        a.findViewById(R.id.txt_story_activate_vip).performClick();
        assertEquals(SubsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // Sends the screen to the background and back, as returning from the subscription screen
        // would, before the icon tap is checked.
        c.pause().resume();
        a.findViewById(R.id.img_story_icon).performClick();
        Intent profile = shadowOf(a).getNextStartedActivity();
        assertEquals(GirlfriendActivity.class.getName(), profile.getComponent().getClassName());
        // The profile intent carries id 2 and, as preview, the same photo link the Backend holds
        // for girlfriend 2.
        assertEquals(2, profile.getIntExtra("id", 0));
        assertEquals(b.girlfriends.get(2).photo, profile.getStringExtra("preview"));

        a.findViewById(R.id.img_story_back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void closes_without_stories_on_a_player_error_or_when_nothing_plays() throws Exception {
        TestSupport.backend();
        TestSupport.signIn("u1");
        // No follows yet, so the followed-stories list is empty and the screen closes by itself.
        StoriesActivity none = start(0).get();
        TestSupport.waitFor(none::isFinishing);

        StoriesActivity broken = start(1).get();
        source(broken);
        // An error reported through the VideoView's error listener finishes the screen at once.
        shadowOf(video(broken)).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertTrue(broken.isFinishing());

        StoriesActivity silent = start(1).get();
        source(silent);
        // The link is set but play() never runs. The screen is still open at 11000 ms and has
        // closed by 12100 ms, so its wait for playback ends between the two.
        idle(11000);
        assertFalse(silent.isFinishing());
        idle(1100);
        assertTrue(silent.isFinishing());

        TestSupport.offline();
        // Offline, the screen is already finishing when setup() returns, and it shows the internet
        // toast.
        assertTrue(start(1).get().isFinishing());
        assertEquals(silent.getString(R.string.error_internet_conn), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void taps_while_loading_and_a_short_leave_lose_no_story() throws Exception {
        Backend b = TestSupport.backend();
        TestSupport.signIn("u1");
        b.user("u1").vip = true;
        b.follow("u1", 1);
        b.follow("u1", 2);
        ActivityController<StoriesActivity> c;
        synchronized (b) { // the backend holds its replies while its lock is taken
            c = start(0);
            // A tap while the story list is still held back must not close the screen.
            video(c.get()).performClick();
            assertFalse(c.get().isFinishing());
            // Stops the screen while the reply is held, so the reply can only arrive after the
            // lock below is released.
            c.pause().stop();
        }
        // Back in the foreground, the first followed story still loads, a tap before playback
        // keeps its link, and play() shows Anna.
        c.restart().start().resume();
        StoriesActivity a = c.get();
        String first = source(a);
        video(a).performClick();
        assertEquals(first, shadowOf(video(a)).getVideoURIString());
        play(a, 3000);
        assertEquals("Anna", text(a, R.id.txt_story_name));
    }
}
