/*
 * Robolectric tests of the sign-in screen. They cover VK login results (stored user fields and the
 * next screen), failed logins, the Google button without Play services, the terms and policy links
 * under the one-navigation-per-visit guard, and the offline toasts. Results are checked through
 * the shared preferences in TestSupport.prefs() and through the queue of started activities, which
 * the helpers read and clear.
 */
package com.app.myaigirlfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.vk.api.sdk.VK;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {

    /**
     * Reads strings through the application's resources, so the expected toasts follow the app's
     * own texts rather than copies kept in the test.
     */
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Taps the VK button and answers the login it asks for. */
    private static void vkLogin(ActivityController<AuthActivity> controller, int resultCode, Intent answer) {
        AuthActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the button comes back
        controller.pause().resume(); // clears the one-navigation guard
        activity.findViewById(R.id.button_auth_vk).performClick();
        // The click has to start VK's login activity for a result; the test feeds that same intent
        // back as the login answer.
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(VK.ACTION_LOGIN, login.getAction());
        // Clears the queue so that started() afterwards sees only what the screen opens after the
        // result arrives, not the login request.
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(activity).receiveResult(login, resultCode, answer);
    }

    /**
     * Takes the next started activity off the queue and returns its class name, or null when
     * nothing was started.
     */
    private static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void vk_login_stores_the_user_and_opens_welcome_then_main() {
        ActivityController<AuthActivity> controller = Robolectric.buildActivity(AuthActivity.class).setup();
        AuthActivity activity = controller.get();

        // An id of 123 becomes the user id vk123, the part of the e-mail before the @ becomes the
        // name, and with no photo the photo is stored as an empty string.
        vkLogin(controller, Activity.RESULT_OK, new Intent().putExtra(VK.EXTRA_USER_ID, 123L).putExtra(VK.EXTRA_EMAIL, "anna@mail.ru"));
        assertEquals("vk123", TestSupport.prefs().getString("user_id", null));
        assertEquals("anna", TestSupport.prefs().getString("user_name", null));
        assertEquals("anna@mail.ru", TestSupport.prefs().getString("user_email", null));
        assertEquals("", TestSupport.prefs().getString("user_photo", null));
        assertEquals(WelcomeActivity.class.getName(), started(activity));

        // back does nothing here
        activity.getOnBackPressedDispatcher().onBackPressed();
        // The screen must still be open after back, so back can't skip the sign-in.
        assertFalse(activity.isFinishing());

        // without an e-mail the name is made from the id; after the welcome, main opens
        TestSupport.prefs().edit().putBoolean("user_see_welcome", true).commit();
        // With no e-mail, id 7 gives the name user_7 and an empty stored e-mail; because
        // user_see_welcome is now set, main opens instead of welcome.
        vkLogin(controller, Activity.RESULT_OK, new Intent().putExtra(VK.EXTRA_USER_ID, 7L));
        assertEquals("vk7", TestSupport.prefs().getString("user_id", null));
        assertEquals("user_7", TestSupport.prefs().getString("user_name", null));
        assertEquals("", TestSupport.prefs().getString("user_email", null));
        assertEquals(MainActivity.class.getName(), started(activity));
    }

    @Test
    public void failed_vk_logins_show_their_toasts_and_store_nothing() {
        ActivityController<AuthActivity> controller = Robolectric.buildActivity(AuthActivity.class).setup();

        // A canceled login shows the canceled toast.
        vkLogin(controller, Activity.RESULT_CANCELED, new Intent());
        assertEquals("Login canceled", ShadowToast.getTextOfLatestToast());

        // An id of 0 is treated as a failed login even with an e-mail present, and shows the
        // generic auth error.
        vkLogin(controller, Activity.RESULT_OK, new Intent().putExtra(VK.EXTRA_USER_ID, 0L).putExtra(VK.EXTRA_EMAIL, "a@b.c"));
        assertEquals(text(R.string.auth_error), ShadowToast.getTextOfLatestToast());

        // Neither failure writes a user or opens a screen.
        assertFalse(TestSupport.prefs().contains("user_id"));
        assertNull(started(controller.get()));
    }

    @Test
    public void google_login_answers_that_play_services_are_missing() {
        // A client id is stored before the screen is built, so the click reaches the Play services
        // answer; the button must stay enabled afterwards so the user can try again.
        TestSupport.prefs().edit().putString("google_client_id", "client").commit();
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
        activity.findViewById(R.id.button_auth_google).performClick();
        assertEquals(text(R.string.error_auth_no_gp_services), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.button_auth_google).isEnabled());
        assertNull(started(activity));
    }

    @Test
    public void links_open_terms_and_policy() {
        ActivityController<AuthActivity> controller = Robolectric.buildActivity(AuthActivity.class).setup();
        AuthActivity activity = controller.get();

        activity.findViewById(R.id.txt_auth_terms).performClick();
        Intent terms = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), terms.getComponent().getClassName());
        // The terms link opens the privacy screen with id 1; the policy link uses id 2.
        assertEquals(1, terms.getIntExtra("id", 0));

        // one navigation per visit
        activity.findViewById(R.id.txt_auth_policy).performClick();
        assertNull(started(activity));

        // Pausing and resuming clears the guard, after which the policy link works.
        controller.pause().resume();
        activity.findViewById(R.id.txt_auth_policy).performClick();
        assertEquals(2, shadowOf(activity).getNextStartedActivity().getIntExtra("id", 0));
    }

    @Test
    public void offline_every_action_says_no_connection() {
        TestSupport.offline();
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
        // Each of the four actions is tapped in turn; the toast count rising by exactly one per
        // tap shows that every action answers offline with a single no-connection toast.
        int[] actions = {R.id.button_auth_vk, R.id.button_auth_google, R.id.txt_auth_terms, R.id.txt_auth_policy};
        for (int i = 0; i < actions.length; i++) {
            activity.findViewById(actions[i]).performClick();
            assertEquals(i + 1, ShadowToast.shownToastCount());
            assertEquals(text(R.string.error_internet_conn), ShadowToast.getTextOfLatestToast());
        }
        // Offline, no activity is started, neither for a result nor a plain one.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(started(activity));
    }
}
