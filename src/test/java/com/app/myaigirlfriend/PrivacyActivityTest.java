/*
 * Opens PrivacyActivity with an int "id" extra that picks the page: 1 for terms of use and 2 for
 * privacy policy. It checks that the caption and the loaded text match that page and that the
 * progress bar is hidden once text arrives. It also checks that the screen closes itself without a
 * valid id or without a connection.
 */
package com.app.myaigirlfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {

    private static PrivacyActivity open(Intent intent) {
        return Robolectric.buildActivity(PrivacyActivity.class, intent).setup().get();
    }

    private static Intent page(int id) {
        return new Intent(RuntimeEnvironment.getApplication(), PrivacyActivity.class).putExtra("id", id);
    }

    @Test
    public void terms_and_policy_load_their_text_and_back_closes() {
        TestSupport.backend();
        // Each row holds a page's caption and its expected last line. Index id - 1 maps pages 1
        // and 2 to rows 0 and 1.
        String[][] pages = {{"Terms of use", "3. Be kind in chats.\n"}, {"Privacy policy", "2. We share nothing with third parties.\n"}};
        for (int id = 1; id <= 2; id++) {
            PrivacyActivity activity = open(page(id));
            TextView text = activity.findViewById(R.id.privacy_text);
            // The text arrives after setup, so the test waits for it before reading caption and
            // progress state.
            TestSupport.waitFor(() -> text.getText().length() > 0);
            assertEquals(pages[id - 1][0], ((TextView) activity.findViewById(R.id.txt_privacy_caption)).getText().toString());
            // The text begins with the caption, a blank line and the first numbered item.
            assertTrue(text.getText().toString().startsWith(pages[id - 1][0] + "\n\n1. "));
            assertTrue(text.getText().toString().endsWith(pages[id - 1][1]));
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress_privacy).getVisibility());

            activity.findViewById(R.id.img_privacy_back).performClick();
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void closes_without_a_page_or_a_connection() {
        // A missing extra and id 0 both close at once. Id 1 stays open, so the only difference in
        // the last case is going offline.
        assertTrue(open(new Intent(RuntimeEnvironment.getApplication(), PrivacyActivity.class)).isFinishing());
        assertTrue(open(page(0)).isFinishing());
        assertFalse(open(page(1)).isFinishing());
        TestSupport.offline();
        assertTrue(open(page(1)).isFinishing());
    }
}
