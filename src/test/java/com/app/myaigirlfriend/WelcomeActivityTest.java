/*
 * Robolectric test of the welcome screen. The start button needs the agreement box ticked and the
 * right answer to a sum question. Only then does it mark the welcome as seen and open the main
 * screen as a new task. A missing step shakes either the box or the answer field.
 */
package com.app.myaigirlfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void agreement_and_the_right_sum_open_the_main_screen() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        CheckBox agree = activity.findViewById(R.id.checkbox_welcome_agree);
        EditText answer = activity.findViewById(R.id.edit_welcome_answer);
        // Splits the question on spaces and adds tokens 0 and 2, so a question beginning "3 + 4"
        // gives 7.
        String[] question = ((TextView) activity.findViewById(R.id.txt_welcome_question)).getText().toString().split(" ");
        int sum = Integer.parseInt(question[0]) + Integer.parseInt(question[2]);

        // Back does not close this screen.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(activity.isFinishing());

        // not ticked: the box shakes, even with the right answer
        answer.setText(String.valueOf(sum));
        activity.findViewById(R.id.button_welcome_start).performClick();
        assertNotNull(agree.getAnimation());
        assertNull(answer.getAnimation());

        // ticked: an empty, one-digit or wrong answer shakes the field
        agree.setChecked(true);
        for (String wrong : new String[] {"", " ", "5", String.valueOf(sum + 1)}) {
            answer.clearAnimation();
            answer.setText(wrong);
            activity.findViewById(R.id.button_welcome_start).performClick();
            assertNotNull(wrong, answer.getAnimation());
        }
        // After all the wrong tries no screen has been started and user_see_welcome is not stored
        // yet.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(TestSupport.prefs().contains("user_see_welcome"));

        answer.setText(String.valueOf(sum));
        activity.findViewById(R.id.button_welcome_start).performClick();
        assertTrue(TestSupport.prefs().getBoolean("user_see_welcome", false));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Masks the flags so only NEW_TASK and CLEAR_TASK are compared. Both must be set, and any
        // other flags are ignored.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertTrue(activity.isFinishing());
    }
}
