/*
 * Robolectric tests of the profile edit screen against the Backend. Stored profile values fill the
 * four fields, a bad field shakes and blocks the save, and a good save reaches both the Backend
 * and the preferences. Offline shows a toast, and a save interrupted by leaving still completes on
 * return. fill() writes all four fields; shaken() taps save and reports the one field that carries
 * an animation. vk7 is signed in for every test.
 */
package com.app.myaigirlfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {

    /**
     * Reset through TestSupport.backend() in setUp, so vk7 starts each test with an empty name,
     * age, from and desc on the Backend.
     */
    private Backend backend;

    @Before
    public void setUp() {
        backend = TestSupport.backend();
        TestSupport.signIn("vk7");
    }

    private static UserInfoActivity open() {
        return Robolectric.buildActivity(UserInfoActivity.class).setup().get();
    }

    private static EditText field(UserInfoActivity activity, int id) {
        return activity.findViewById(id);
    }

    private static void fill(UserInfoActivity activity, String name, String age, String from, String desc) {
        field(activity, R.id.edit_user_info_name).setText(name);
        field(activity, R.id.edit_user_info_age).setText(age);
        field(activity, R.id.edit_user_info_from).setText(from);
        field(activity, R.id.edit_user_info_desc).setText(desc);
    }

    /** Taps save and returns the one field that shakes, clearing its shake. */
    private static int shaken(UserInfoActivity activity) {
        // A field's animation from an earlier tap would be mistaken for a new shake, which is why
        // the loop below clears each one it finds.
        activity.findViewById(R.id.button_user_info_save).performClick();
        int found = 0;
        for (int id : new int[]{R.id.edit_user_info_name, R.id.edit_user_info_age, R.id.edit_user_info_from, R.id.edit_user_info_desc}) {
            // A second shaking field fails the assertEquals(0, found) check, so at most one field
            // may shake. A return of 0 means none did.
            if (field(activity, id).getAnimation() != null) {
                assertEquals(0, found);
                found = id;
                field(activity, id).clearAnimation();
            }
        }
        return found;
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void shows_stored_values_and_saves_new_ones() {
        TestSupport.prefs().edit().putString("user_age", "25").putString("user_from", "Moscow").putString("user_desc", "I like long walks").commit();
        UserInfoActivity activity = open();
        // signIn stores the user id as user_name too, so the name field shows vk7.
        assertEquals("vk7", field(activity, R.id.edit_user_info_name).getText().toString());
        assertEquals("25", field(activity, R.id.edit_user_info_age).getText().toString());
        assertEquals("Moscow", field(activity, R.id.edit_user_info_from).getText().toString());
        assertEquals("I like long walks", field(activity, R.id.edit_user_info_desc).getText().toString());

        // the shortest values each check lets through
        fill(activity, " Anna ", "18", "Ufa", "Chess, tea");
        // " Anna " is saved trimmed to Anna. Each value here passes where a value in the next test
        // fails: Anna against Ann, 18 against 17, Ufa against Ka, and Chess, tea (10 characters)
        // against Chess tea (9).
        activity.findViewById(R.id.button_user_info_save).performClick();
        // The loader shows right after the tap, while the reply is still on its way.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_loader_user_info).getVisibility());
        TestSupport.waitFor(() -> string(R.string.user_info_save_success).equals(ShadowToast.getTextOfLatestToast()));
        Backend.User user = backend.user("vk7");
        assertEquals("Anna", user.name);
        assertEquals("18", user.age);
        assertEquals("Ufa", user.from);
        assertEquals("Chess, tea", user.desc);
        assertEquals("Anna", TestSupport.prefs().getString("user_name", ""));
        assertEquals("Chess, tea", TestSupport.prefs().getString("user_desc", ""));
        assertTrue(TestSupport.prefs().getBoolean("reload_user_info", false));
        // After the success toast the screen closes by itself.
        TestSupport.waitFor(activity::isFinishing);
    }

    @Test
    public void each_bad_field_shakes_and_nothing_is_sent() {
        UserInfoActivity activity = open();
        fill(activity, "Ann", "30", "Kazan", "I like chess and tea");
        // Ann (3 letters) shakes the name field, while Anna (4) passes above.
        assertEquals(R.id.edit_user_info_name, shaken(activity));
        fill(activity, "Anna", "30", "Ka", "I like chess and tea");
        assertEquals(R.id.edit_user_info_from, shaken(activity));
        fill(activity, "Anna", "", "Kazan", "I like chess and tea");
        assertEquals(R.id.edit_user_info_age, shaken(activity));
        fill(activity, "Anna", "9", "Kazan", "I like chess and tea");
        assertEquals(R.id.edit_user_info_age, shaken(activity));
        // A one-digit age shakes without any toast. 17 below also shows the too-young toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        fill(activity, "Anna", "17", "Kazan", "I like chess and tea");
        assertEquals(R.id.edit_user_info_age, shaken(activity));
        assertEquals(string(R.string.user_info_wrong_years_old), ShadowToast.getTextOfLatestToast());
        // A description of spaces only counts as bad.
        fill(activity, "Anna", "30", "Kazan", "  ");
        assertEquals(R.id.edit_user_info_desc, shaken(activity));
        fill(activity, "Anna", "30", "Kazan", "Chess tea");
        assertEquals(R.id.edit_user_info_desc, shaken(activity));

        // the age field takes two digits at most, so the code can parse it
        field(activity, R.id.edit_user_info_age).setText("123");
        assertEquals("12", field(activity, R.id.edit_user_info_age).getText().toString());

        // None of these taps sent anything: the loader stays hidden, save stays enabled and vk7's
        // desc on the Backend is still empty.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress_loader_user_info).getVisibility());
        assertTrue(activity.findViewById(R.id.button_user_info_save).isEnabled());
        assertEquals("", backend.user("vk7").desc);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void offline_says_so_and_back_closes() {
        UserInfoActivity activity = open();
        fill(activity, "Anna", "30", "Kazan", "I like chess and tea");
        TestSupport.offline();
        activity.findViewById(R.id.button_user_info_save).performClick();
        assertEquals(string(R.string.error_internet_conn), ShadowToast.getTextOfLatestToast());
        // The offline tap leaves the loader hidden and the Backend name unchanged.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress_loader_user_info).getVisibility());
        assertNotEquals("Anna", backend.user("vk7").name);

        activity.findViewById(R.id.img_user_info_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void a_save_cut_off_by_leaving_is_sent_again_on_return() {
        ActivityController<UserInfoActivity> c = Robolectric.buildActivity(UserInfoActivity.class).setup();
        fill(c.get(), "Anna", "30", "Kazan", "I like chess and tea");
        synchronized (backend) { // the backend holds its replies while its lock is taken
            c.get().findViewById(R.id.button_user_info_save).performClick();
            // 500 ms of looper time lets the save request go out, and the Backend thread then
            // waits on the lock held here.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // The screen is stopped while the reply is still held.
            c.pause().stop();
        }
        // Back in the foreground the save completes: the success toast shows, user_from holds
        // Kazan and the screen closes.
        c.restart().start().resume();
        TestSupport.waitFor(() -> string(R.string.user_info_save_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Kazan", TestSupport.prefs().getString("user_from", ""));
        TestSupport.waitFor(c.get()::isFinishing);
    }
}
