/*
 * Robolectric tests of the voice-call screen. They check which raw sound plays for a given call
 * count, how long each phase lasts, what the status text says, and when the screen closes. Every
 * MediaPlayer the app creates is recorded through a create listener, and state() looks up a player
 * by its raw data source, so the test can check each sound's player state as main-looper time
 * advances.
 */
package com.app.myaigirlfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {

    /**
     * An https image URL from the test backend; the screen starts ringing only once this photo has
     * loaded.
     */
    private static final String PHOTO = Backend.imageUrl("1");
    /**
     * Collects every player created during a test, in creation order.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    /**
     * Builds the android.resource URI for a raw sound; state() matches players against it.
     */
    private static DataSource raw(int id) {
        return DataSource.toDataSource("android.resource://com.app.myaigirlfriend/" + id);
    }

    /** The sounds of raw/ as Robolectric's media player knows them, each 20 s long. */
    @Before
    public void sounds() {
        // Registers each sound with a 20000 ms duration and no preparation delay, so Robolectric's
        // player can prepare and play these sources.
        for (int id : new int[] {R.raw.start, R.raw.hello, R.raw.busy, R.raw.unavaliable})
            ShadowMediaPlayer.addMediaInfo(raw(id), new ShadowMediaPlayer.MediaInfo(20000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /**
     * Returns the state of the first recorded player using that sound, and fails the test when no
     * player was made for it.
     */
    private State state(int id) {
        for (MediaPlayer p : players)
            if (raw(id).equals(shadowOf(p).getDataSource())) return shadowOf(p).getState();
        throw new AssertionError("no player for " + id);
    }

    /**
     * Builds the screen with girlfriend id 1, a name, the photo and the number of calls; calls
     * picks which sound follows the start tone.
     */
    private static CallActivity call(int calls, String photo) {
        Intent intent = new Intent().putExtra("id", 1).putExtra("name", "Anna").putExtra("photo", photo).putExtra("calls", calls);
        return Robolectric.buildActivity(CallActivity.class, intent).setup().get();
    }

    private static String info(CallActivity activity) {
        return ((TextView) activity.findViewById(R.id.txt_call_info)).getText().toString();
    }

    /** Opens the call and waits for her photo: the start sound plays then. */
    private CallActivity ringing(int calls) {
        CallActivity activity = call(calls, PHOTO);
        // The info text switches to the start text once the photo has loaded; at that point the
        // start sound must be playing.
        TestSupport.waitFor(() -> info(activity).equals(activity.getString(R.string.call_start)));
        assertEquals(State.STARTED, state(R.raw.start));
        return activity;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void first_call_plays_the_start_then_hello_and_closes() {
        TestSupport.backend();
        CallActivity activity = ringing(1);
        assertEquals("Anna", ((TextView) activity.findViewById(R.id.txt_call_name)).getText().toString());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(activity.isFinishing());

        // After 8 s the start sound has ended, hello plays and the info text is empty; the screen
        // closes after 6 s more, at 14 s in total.
        idle(8000);
        assertEquals(State.END, state(R.raw.start));
        assertEquals(State.STARTED, state(R.raw.hello));
        assertEquals("", info(activity));
        assertFalse(activity.isFinishing());

        idle(6000);
        assertTrue(activity.isFinishing());
        assertEquals(State.END, state(R.raw.hello));
    }

    @Test
    public void later_calls_get_the_number_busy_then_the_girl_busy() {
        TestSupport.backend();
        // With 4 calls the unavailable sound and the number-busy text follow the start sound, and
        // the screen closes 6 s later.
        CallActivity second = ringing(4);
        idle(8000);
        assertEquals(State.STARTED, state(R.raw.unavaliable));
        assertEquals(second.getString(R.string.call_number_busy), info(second));
        idle(6000);
        assertTrue(second.isFinishing());

        // Forgets the previous call's players, so state() finds this call's players rather than
        // the earlier ones using the same sounds.
        players.clear();
        CallActivity fifth = ringing(5);
        idle(8000);
        assertEquals(State.STARTED, state(R.raw.busy));
        // With 5 calls the busy sound plays instead; the unavailable player is prepared but never
        // started.
        assertEquals(State.PREPARED, state(R.raw.unavaliable));
        assertEquals(fifth.getString(R.string.call_girl_busy), info(fifth));
    }

    @Test
    public void cancel_ends_the_call_at_once() {
        TestSupport.backend();
        CallActivity activity = ringing(1);
        // Cancel finishes at once and leaves every one of the four players in END, including the
        // ones that never played.
        activity.findViewById(R.id.cimg_call_cancel).performClick();
        assertTrue(activity.isFinishing());
        for (int id : new int[] {R.raw.start, R.raw.hello, R.raw.busy, R.raw.unavaliable})
            assertEquals(State.END, state(id));
    }

    @Test
    public void closes_without_her_or_an_https_photo_or_a_connection() {
        TestSupport.backend();
        // A photo URL the backend doesn't have makes the screen close after the load fails, and
        // the start sound is never started.
        CallActivity failing = call(1, Backend.SITE + "missing.png");
        TestSupport.waitFor(failing::isFinishing);
        assertEquals(State.PREPARED, state(R.raw.start));

        // A plain-http photo, a missing id, no extras at all, or no connection each close the
        // screen during setup.
        assertTrue(call(1, "http://127.0.0.1:18443/img/1.png").isFinishing());
        assertTrue(Robolectric.buildActivity(CallActivity.class, new Intent().putExtra("name", "Anna").putExtra("photo", PHOTO))
                .setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(CallActivity.class).setup().get().isFinishing());
        TestSupport.offline();
        assertTrue(call(1, PHOTO).isFinishing());
    }
}
