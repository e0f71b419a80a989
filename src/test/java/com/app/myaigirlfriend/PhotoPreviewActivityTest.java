/*
 * Exercises PhotoPreviewActivity in its two modes: a plain photo, opened with empty profile fields
 * and profile false, and a girlfriend profile with an int id, name, age and type. Each test signs
 * a user in, opens the screen with the matching intent and waits until the share label becomes
 * visible as the sign that the image has loaded. The tests then check that a tap closes the screen
 * and that sharing uses a FileProvider content URI. They also cover reporting through the support
 * dialog, with its length rule and its offline behaviour, opening GirlfriendActivity from a
 * profile, and the cases where the screen closes itself.
 */
package com.app.myaigirlfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class PhotoPreviewActivityTest {

    /**
     * A Backend image URL for id "7". The first test shows it loads into a non-null drawable.
     */
    private static final String PHOTO = Backend.imageUrl("7");

    /** As the chat and feed open it. */
    private static Intent photo(String url) {
        // Every profile extra is an empty string here and profile is false, which keeps the
        // profile panel GONE.
        return new Intent().putExtra("id", "").putExtra("name", "").putExtra("age", "").putExtra("type", "")
                .putExtra("photo", url).putExtra("profile", false);
    }

    /** As the generated tab opens it: a profile. */
    private static Intent profile(String age) {
        // Here "id" is put as an int, unlike the empty string in photo(). The profile test reads
        // it back with getIntExtra and expects 3.
        return new Intent().putExtra("id", 3).putExtra("name", "Sofia").putExtra("age", age).putExtra("type", "Optimistic")
                .putExtra("photo", PHOTO).putExtra("profile", true);
    }

    private static PhotoPreviewActivity open(Intent intent) {
        return Robolectric.buildActivity(PhotoPreviewActivity.class, intent).setup().get();
    }

    private static PhotoPreviewActivity loaded(Intent intent) {
        PhotoPreviewActivity activity = open(intent);
        // The share label stands in for "image loaded": the failing-photo test shows it stays
        // INVISIBLE when the load fails.
        TestSupport.waitFor(() -> activity.findViewById(R.id.txt_photo_full_share).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static void report(PhotoPreviewActivity activity, String text) {
        // Takes the latest dialog shown, so this works only after the report label has opened the
        // support dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_dialog_support_text)).setText(text);
        dialog.findViewById(R.id.button_dialog_support).performClick();
    }

    @Test
    public void shows_the_photo_and_a_tap_goes_back() {
        TestSupport.backend();
        TestSupport.signIn("u1");
        PhotoPreviewActivity activity = loaded(photo(PHOTO));
        assertNotNull(((ImageView) activity.findViewById(R.id.img_photo_preview)).getDrawable());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_photo_full_report).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.scroll_photo_preview).getVisibility());

        activity.findViewById(R.id.img_photo_preview).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shares_the_photo_through_the_file_provider_with_the_store_link() {
        TestSupport.backend();
        TestSupport.signIn("u1");
        PhotoPreviewActivity activity = loaded(photo(PHOTO));
        activity.findViewById(R.id.txt_photo_full_share).performClick();

        // The share tap starts a chooser that wraps the actual ACTION_SEND intent, which is read
        // back from EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        // The text is the share caption, a space, then the store URL string with the package name
        // appended directly.
        assertEquals(activity.getString(R.string.share_look_my_girlfriend) + " "
                + activity.getString(R.string.var_app_rustore_url) + activity.getPackageName(), send.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.app.myaigirlfriend.fileprovider/images/shared_image.jpg", uri.toString());
        // Without the read grant on the send intent, the receiving app could not open the content
        // URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // A non-empty file in the cache's images folder shows the bitmap was written there before
        // sharing.
        assertTrue(new File(activity.getCacheDir(), "images/shared_image.jpg").length() > 0);
    }

    @Test
    public void reports_the_photo_with_a_text_of_more_than_ten_characters() {
        Backend b = TestSupport.backend();
        TestSupport.signIn("u1");
        PhotoPreviewActivity activity = loaded(photo(PHOTO));
        activity.findViewById(R.id.txt_photo_full_report).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();

        // "  too short " is 12 characters with its spaces but 9 once trimmed, so its refusal shows
        // the length rule counts the trimmed text.
        report(activity, "  too short ");
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.edit_dialog_support_text).getAnimation());

        report(activity, "the photo is broken");
        assertFalse(dialog.isShowing());
        // The success toast comes only after the send completes in the background, so the test
        // waits for it.
        TestSupport.waitFor(() -> activity.getString(R.string.support_send_success).equals(ShadowToast.getTextOfLatestToast()));
        // One recorded entry holds the trimmed text, the photo URL and the signed-in user id.
        assertEquals(1, b.support.size());
        Map<String, String> sent = b.support.get(0);
        assertEquals("the photo is broken", sent.get("text"));
        assertEquals(PHOTO, sent.get("photo"));
        assertEquals("u1", sent.get("user_id"));

        // Offline: the dialog stays with its text and nothing is sent.
        activity.findViewById(R.id.txt_photo_full_report).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        // Going offline after the dialog is open makes the failure happen at send time. The dialog
        // stays open, an error toast shows and the count stays at 1.
        TestSupport.offline();
        report(activity, "the photo is broken again");
        assertTrue(again.isShowing());
        assertEquals(activity.getString(R.string.error_internet_conn), ShadowToast.getTextOfLatestToast());
        assertEquals(1, b.support.size());
    }

    @Test
    public void as_a_profile_shows_her_and_opens_her_page() {
        TestSupport.backend();
        TestSupport.signIn("u1");
        PhotoPreviewActivity activity = loaded(profile("21"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scroll_photo_preview).getVisibility());
        assertEquals("Sofia", ((TextView) activity.findViewById(R.id.txt_photo_preview_cap)).getText().toString());
        String desc = ((TextView) activity.findViewById(R.id.txt_photo_preview_desc)).getText().toString();
        // Only the ends of the description are fixed: the type first, then the age followed by the
        // localized years-old word.
        assertTrue(desc, desc.startsWith("Optimistic ") && desc.endsWith(" 21 " + activity.getString(R.string.girlfriend_yearsold)));

        activity.findViewById(R.id.button_photo_preview).performClick();
        Intent girl = shadowOf(activity).getNextStartedActivity();
        assertEquals(GirlfriendActivity.class.getName(), girl.getComponent().getClassName());
        assertEquals(3, girl.getIntExtra("id", 0));
        // The photo URL is passed on under "preview", alongside the int id.
        assertEquals(PHOTO, girl.getStringExtra("preview"));
        // A second tap before this screen pauses opens nothing more.
        activity.findViewById(R.id.txt_photo_preview_cap).performClick();
        // The caption would also open her page. A null here shows that a repeat start before the
        // screen pauses is suppressed.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // Without her age the profile part stays hidden.
        PhotoPreviewActivity noAge = loaded(profile(""));
        assertEquals(View.GONE, noAge.findViewById(R.id.scroll_photo_preview).getVisibility());
    }

    @Test
    public void closes_on_a_photo_that_fails_or_is_not_https_and_without_a_user() {
        TestSupport.backend();
        TestSupport.signIn("u1");
        // A missing image: the screen is still open right after setup and finishes only once the
        // load fails.
        PhotoPreviewActivity failing = open(photo(Backend.SITE + "missing.png"));
        assertFalse(failing.isFinishing());
        TestSupport.waitFor(failing::isFinishing);
        assertEquals(View.INVISIBLE, failing.findViewById(R.id.txt_photo_full_share).getVisibility());

        // These cases close already during setup: an http URL, a blank URL, an intent with no
        // extras, and a photo with no stored user_id.
        assertTrue(open(photo("http://127.0.0.1:18443/img/7.png")).isFinishing());
        assertTrue(open(photo(" ")).isFinishing());
        assertTrue(open(new Intent()).isFinishing());
        TestSupport.prefs().edit().remove("user_id").commit();
        assertTrue(open(photo(PHOTO)).isFinishing());
    }
}
