/*
 * Checks the blocked-user screen. Back doesn't close it, and exit sets user_logout and opens
 * sign-in; building that sign-in screen with the same intent then removes the flag.
 */
package com.app.myaigirlfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlockActivityTest {

    @Test
    public void exit_opens_sign_in_which_logs_the_user_out() {
        TestSupport.signIn("vk5");
        BlockActivity block = Robolectric.buildActivity(BlockActivity.class).setup().get();

        // The screen must survive back, so a blocked user can't return to the app.
        block.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(block.isFinishing());

        block.findViewById(R.id.button_block_exit).performClick();
        Intent next = shadowOf(block).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
        // The flag is written before sign-in opens, and sign-in reads it to log the user out.
        assertTrue(TestSupport.prefs().getBoolean("user_logout", false));

        // the sign-in screen signs out and drops the flag
        Robolectric.buildActivity(AuthActivity.class, next).setup();
        assertFalse(TestSupport.prefs().contains("user_logout"));
    }
}
