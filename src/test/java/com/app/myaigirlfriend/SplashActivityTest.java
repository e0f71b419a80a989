/*
 * Checks SplashActivity's two jobs: cycling placeholder images from _app.aigirls on a timer, and
 * routing to the next screen from stored user state and the backend's reply. route() builds a
 * fresh splash and waits until it starts an activity, so each call replays the full launch against
 * the current preferences and backend. Other tests check that launch settings from the backend are
 * written to preferences, that a user with a followed girlfriend gets one new post, and that a
 * launch held past its timeout is sent again.
 */
package com.app.myaigirlfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ImageView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private static int shown(ImageView view) {
        // The resource id the drawable was created from lets two shown images be compared as ints.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Runs the splash until it opens the next screen; gives that screen's class name. */
    private static String route() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent[] next = new Intent[1];
        // The one-element array carries the intent out of the lambda, which can only capture
        // effectively final locals. The assignment inside also ends the wait.
        TestSupport.waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        // For an activity in the app's package the short name is like ".AuthActivity", so removing
        // dots leaves "AuthActivity".
        return next[0].getComponent().getShortClassName().replace(".", "");
    }

    @Test
    public void cycles_placeholder_girls() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        ImageView slider = controller.get().findViewById(R.id.img_splash_background);
        int first = shown(slider);
        assertTrue(Arrays.stream(_app.aigirls).anyMatch(id -> id == first));
        // Advances 2600 ms of main-looper time so the slider's timer has moved to another image.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        assertNotEquals(first, shown(slider));
        controller.pause().stop().destroy();
    }

    @Test
    public void routes_by_the_users_state() {
        Backend backend = TestSupport.backend();
        SharedPreferences prefs = TestSupport.prefs();
        // Routing order traced below: no user goes to Auth, a user with a pass code to Pass, no
        // code and welcome unseen to Welcome, welcome seen to Main, and a blocked user to Block.
        assertEquals("AuthActivity", route());

        prefs.edit().putString("user_id", "vk5").putString("user_pass_code", "12").commit();
        assertEquals("PassActivity", route());

        prefs.edit().remove("user_pass_code").commit();
        assertEquals("WelcomeActivity", route());

        prefs.edit().putBoolean("user_see_welcome", true).commit();
        assertEquals("MainActivity", route());

        // The block is set on the backend's record for vk5, so it reaches the app only through the
        // launch reply, which also stores user_block.
        backend.user("vk5").blocked = true;
        assertEquals("BlockActivity", route());
        assertTrue(prefs.getBoolean("user_block", false));
    }

    @Test
    public void launch_settings_land_in_the_preferences() {
        Backend backend = TestSupport.backend();
        // Only these three values are set here. The others checked below are whatever the backend
        // replies by default.
        backend.postsLimit = 7;
        backend.paysActive = 0;
        backend.latestVersion = "1.2.0";
        route();
        SharedPreferences prefs = TestSupport.prefs();
        assertEquals(7, prefs.getInt("posts_limit", 0));
        assertEquals(100, prefs.getInt("mess_limit", 0));
        assertEquals(false, prefs.getBoolean("pays_active", true));
        assertEquals("Tip: write to her first!", prefs.getString("tip_text", ""));
        assertEquals("Year: 999 RUB", prefs.getString("button_life_en", ""));
        assertEquals("1.2.0", prefs.getString("app_version", ""));
        assertEquals(1, prefs.getInt("feed_index", 0));
        // Only the length of the generated app id is fixed, not its content.
        assertEquals(20, prefs.getString("user_appid", "").length());
    }

    @Test
    public void a_user_with_girlfriends_gets_a_new_post() {
        Backend backend = TestSupport.backend();
        TestSupport.signIn("vk6");
        backend.follow("vk6", 2);
        // The followed girlfriend id is stored as the text "2" under the key named by the string
        // resource.
        TestSupport.prefs().edit().putStringSet(RuntimeEnvironment.getApplication().getString(R.string.app_girlfriends_ids), Set.of("2")).commit();
        int before = backend.posts.size();
        route();
        // The new post is created after routing, so the test waits for the backend's post count to
        // grow by one.
        TestSupport.waitFor(() -> backend.posts.size() == before + 1);
        assertEquals("vk6", backend.posts.get(backend.posts.size() - 1).forUser);
        assertEquals(2, backend.posts.get(backend.posts.size() - 1).girlfriendId);
    }

    @Test
    public void a_launch_that_times_out_is_sent_again() throws InterruptedException {
        Backend backend = TestSupport.backend();
        SplashActivity splash;
        synchronized (backend) { // the backend holds its replies while its lock is taken
            splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // While replies are held, the splash runs 5.1 s of looper time and the thread sleeps
            // 11 s of real time. Once the lock is released, the request sent again gets its reply,
            // and with no user stored the splash routes to AuthActivity.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
            Thread.sleep(11000); // past the launch request's 10 s timeout
        }
        Intent[] next = new Intent[1];
        TestSupport.waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertEquals(AuthActivity.class.getName(), next[0].getComponent().getClassName());
    }
}
