/*
 * Drives PassActivity with a stored user id, pass code and hint. It checks that the screen shows
 * the hint, that a wrong code is refused with an animation and no navigation, that back does not
 * close it, and that the right code is accepted even with spaces around it. Where the right code
 * leads depends on the stored welcome flag: WelcomeActivity while it is absent, and MainActivity
 * once it is true.
 */
package com.app.myaigirlfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PassActivityTest {

    private PassActivity open() {
        // The values are committed before the activity is built, so its onCreate already sees code
        // 1234 and hint "year".
        TestSupport.prefs().edit().putString("user_id", "vk1").putString("user_pass_code", "1234").putString("user_pass_hint", "year").commit();
        return Robolectric.buildActivity(PassActivity.class).setup().get();
    }

    private static void enter(PassActivity activity, String code) {
        ((EditText) activity.findViewById(R.id.edit_pass)).setText(code);
        activity.findViewById(R.id.button_pass_ok).performClick();
    }

    @Test
    public void right_code_goes_on_and_wrong_one_is_refused() {
        PassActivity activity = open();
        assertTrue(((TextView) activity.findViewById(R.id.txt_pass_info)).getText().toString().contains("year"));

        enter(activity, "4321");
        assertNull(shadowOf(activity).getNextStartedActivity());
        // An animation set on the input field is the only sign of refusal that the test checks.
        assertNotNull(activity.findViewById(R.id.edit_pass).getAnimation());

        activity.getOnBackPressedDispatcher().onBackPressed();
        // Back on this screen must leave it running, so the user cannot skip the code.
        assertFalse(activity.isFinishing());

        // The spaces around 1234 show that the entered text is trimmed before it is compared.
        enter(activity, " 1234 ");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void after_the_welcome_the_code_opens_the_main_screen() {
        TestSupport.prefs().edit().putBoolean("user_see_welcome", true).commit();
        PassActivity activity = open();
        enter(activity, "1234");
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
