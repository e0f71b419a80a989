/*
 * Tests the step-by-step creation screen under Robolectric against the in-process Backend, from
 * the per-step previews and stored choices through validation, generation, saving and the refusal
 * panels. Each test signs in its own user id, opens the screen with open(), which also keeps its
 * controller for lifecycle calls, and walks the steps with the click, toNameAge and finish
 * helpers. Previews are compared as drawable resource ids looked up by name. Backend replies
 * arrive later, so results that depend on them are awaited with TestSupport.waitFor, while purely
 * local checks are asserted right after the tap.
 */
package com.app.myaigirlfriend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class CreateActivityTest {

    /**
     * GROUPS and KEYS are parallel arrays: index s is the radio group of step s+1 and the
     * preference key that stores the position chosen there, and the loop in the first test relies
     * on both following the same step order.
     */
    private static final int[] GROUPS = {R.id.rg_create_type, R.id.rg_create_appearance, R.id.rg_create_figure, R.id.rg_create_eyes,
            R.id.rg_create_hair_color, R.id.rg_create_hair_length, R.id.rg_create_breast, R.id.rg_create_tattoo, R.id.rg_create_glasses};
    /**
     * The stored positions are 1-based: choosing the last of a group's buttons stores the group's
     * child count, as the first test checks after every step.
     */
    private static final String[] KEYS = {"girlfriend_type_pos", "girlfriend_appearance_pos", "girlfriend_figure_pos", "girlfriend_eyes_pos",
            "girlfriend_hair_color_pos", "girlfriend_hair_length_pos", "girlfriend_breast_pos", "girlfriend_tattoo_pos", "girlfriend_glasses_pos"};

    /**
     * Refers to the activity opened most recently; it is replaced on every open(), so lifecycle
     * calls always act on the latest screen.
     */
    private ActivityController<CreateActivity> controller;

    private CreateActivity open() {
        // setup() runs create, start and resume and makes the activity visible, so its views can
        // be clicked at once.
        controller = Robolectric.buildActivity(CreateActivity.class).setup();
        return controller.get();
    }

    private static void click(CreateActivity a, int id) {
        a.findViewById(id).performClick();
    }

    private static int preview(CreateActivity a) {
        // Reads back which drawable resource the preview's current drawable was built from, so it
        // can be compared with drawable(name).
        return shadowOf(((ImageView) a.findViewById(R.id.img_create_background)).getDrawable()).getCreatedFromResId();
    }

    private static int drawable(CreateActivity a, String name) {
        // Looks the drawable up by name so tests can build names such as "aigirl_3_2" from a step
        // and a choice number; getIdentifier returns 0 when no drawable has that name.
        return a.getResources().getIdentifier(name, "drawable", a.getPackageName());
    }

    private static String text(CreateActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean shown(CreateActivity a, int id) {
        // Only VISIBLE counts, so INVISIBLE and GONE both read as hidden; unlike View.isShown, the
        // parents are not checked.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Steps 1 to 9 as they stand, art as the interest: the name and age step. */
    private static void toNameAge(CreateActivity a) {
        // Nine Next taps accept the current choice on steps 1 to 9; art is then chosen because the
        // interests step refuses to go on with none, and the last tap lands on the name and age
        // step.
        for (int i = 0; i < 9; i++) click(a, R.id.button_create_next);
        click(a, R.id.rb_create_interests_art);
        click(a, R.id.button_create_next);
    }

    private static void finish(CreateActivity a, String name, String age) {
        ((EditText) a.findViewById(R.id.edit_create_name)).setText(name);
        ((EditText) a.findViewById(R.id.edit_create_age)).setText(age);
        // On the name and age step this button reads Finish and submits both fields.
        click(a, R.id.button_create_next);
    }

    private static void waitForText(CreateActivity a, int id, int string) {
        // Polls until the view's text equals the string resource, because these texts are set from
        // backend replies.
        TestSupport.waitFor(() -> text(a, id).equals(a.getString(string)));
    }

    @Test
    public void each_choice_shows_its_preview_is_stored_and_comes_back() {
        SharedPreferences prefs = TestSupport.prefs();
        // With nobody signed in, the screen finishes as soon as it opens.
        assertTrue(open().isFinishing());

        TestSupport.signIn("u1");
        CreateActivity a = open();
        // With nothing stored, step 1 previews its first choice.
        assertEquals(drawable(a, "aigirl_1_1"), preview(a));
        for (int s = 0; s < 9; s++) {
            RadioGroup group = a.findViewById(GROUPS[s]);
            assertTrue(((View) group.getParent()).isShown());
            // c runs from 1 to match the drawable names: in step 3, the third button must show
            // aigirl_3_3.
            for (int c = 1; c <= group.getChildCount(); c++) {
                group.getChildAt(c - 1).performClick();
                assertEquals("step " + (s + 1), drawable(a, "aigirl_" + (s + 1) + "_" + c), preview(a));
            }
            click(a, R.id.button_create_next);
            // The last button was clicked last, so its position, the child count, is what Next
            // stores.
            assertEquals(group.getChildCount(), prefs.getInt(KEYS[s], 0));
        }
        assertEquals("Pessimistic", prefs.getString("girlfriend_type", ""));
        assertTrue(shown(a, R.id.scroll_create_interests));
        assertEquals(drawable(a, "aigirl_10_1"), preview(a));

        // Back from interests returns to glasses with the stored choice previewed; aigirl_9_3
        // means the glasses group has three buttons.
        click(a, R.id.img_create_back);
        assertTrue(shown(a, R.id.scroll_create_glasses));
        assertEquals(drawable(a, "aigirl_9_3"), preview(a));
        // Eight more Back taps reach step 1, where the Back icon is INVISIBLE.
        for (int i = 0; i < 8; i++) click(a, R.id.img_create_back);
        assertTrue(shown(a, R.id.scroll_create_type));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.img_create_back).getVisibility());
        click(a, R.id.img_create_close);
        assertTrue(a.isFinishing());

        // A new screen restores the stored choices, such as the sixth type, Pessimistic
        // (aigirl_1_6), and the sixth appearance (aigirl_2_6).
        CreateActivity again = open();
        assertTrue(((RadioButton) again.findViewById(R.id.rb_create_type_pessimistic)).isChecked());
        assertEquals(drawable(again, "aigirl_1_6"), preview(again));
        click(again, R.id.button_create_next);
        assertTrue(((RadioButton) again.findViewById(R.id.rb_create_app_arab)).isChecked());
        assertEquals(drawable(again, "aigirl_2_6"), preview(again));
    }

    @Test
    public void interests_need_one_and_are_chosen_and_unchosen() {
        SharedPreferences prefs = TestSupport.prefs();
        TestSupport.signIn("u2");
        CreateActivity a = open();
        // Nine Next taps reach interests with nothing chosen there yet.
        for (int i = 0; i < 9; i++) click(a, R.id.button_create_next);
        TextView cap = a.findViewById(R.id.txt_create_caption);
        cap.clearAnimation(); // the step's fade has ended
        // With no interest chosen, Next shakes the caption with a TranslateAnimation and stays on
        // the step; clearing the fade first makes that the only animation left.
        click(a, R.id.button_create_next);
        assertTrue(cap.getAnimation() instanceof TranslateAnimation);
        assertTrue(shown(a, R.id.scroll_create_interests));

        // These RadioButtons act as toggles: the second tap on music clears it while art and
        // cooking stay chosen.
        click(a, R.id.rb_create_interests_art);
        click(a, R.id.rb_create_interests_music);
        click(a, R.id.rb_create_interests_cooking);
        click(a, R.id.rb_create_interests_music);
        assertFalse(((RadioButton) a.findViewById(R.id.rb_create_interests_music)).isChecked());
        click(a, R.id.button_create_next);
        // Positions and names are both stored as comma-joined lists, in the forms asserted here.
        assertEquals("a,b", prefs.getString("girlfriend_interests_pos", ""));
        assertEquals("art, cooking", prefs.getString("girlfriend_interests", ""));
        assertTrue(shown(a, R.id.scroll_create_nameage));

        // Reopened, the stored interests come back and one tap unchooses a restored one.
        CreateActivity again = open();
        // The restored interests are checked as soon as the step is reached.
        for (int i = 0; i < 9; i++) click(again, R.id.button_create_next);
        RadioButton art = again.findViewById(R.id.rb_create_interests_art);
        assertTrue(art.isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.rb_create_interests_cooking)).isChecked());
        art.performClick();
        assertFalse(art.isChecked());
        art.performClick();
        assertTrue(art.isChecked());
    }

    @Test
    public void name_and_age_are_checked_and_offline_says_so() {
        TestSupport.signIn("u3");
        CreateActivity a = open();
        toNameAge(a);
        assertEquals(a.getString(R.string.finish), text(a, R.id.button_create_next));
        EditText name = a.findViewById(R.id.edit_create_name), age = a.findViewById(R.id.edit_create_age);
        // An empty name, a two-letter one and a 31-letter one are each refused by shaking the name
        // field.
        for (String bad : new String[]{"", "Al", "Abcdefghijklmnopqrstuvwxyzabcde"}) {
            name.clearAnimation();
            finish(a, bad, "25");
            assertTrue(bad, name.getAnimation() instanceof TranslateAnimation);
        }
        // An empty age and "7" shake the age field instead, and no toast is shown for any of
        // these.
        for (String bad : new String[]{"", "7"}) {
            age.clearAnimation();
            finish(a, "Anna", bad);
            assertTrue(bad, age.getAnimation() instanceof TranslateAnimation);
        }
        assertNull(ShadowToast.getTextOfLatestToast());
        // 17 passes the field check but gets the under-age toast, and the name is not stored.
        finish(a, "Anna", "17");
        assertEquals(a.getString(R.string.create_wrong_years_old), ShadowToast.getTextOfLatestToast());
        assertFalse(TestSupport.prefs().contains("girlfriend_name"));

        // Offline, the submit shows the connection toast and stays on the step, yet the age has
        // already been stored.
        TestSupport.offline();
        finish(a, "Anna", "25");
        assertEquals(a.getString(R.string.error_internet_conn), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(a, R.id.scroll_create_nameage));
        assertEquals(25, TestSupport.prefs().getInt("girlfriend_age", 0));
    }

    @Test
    public void generation_shows_her_and_save_creates_her_and_opens_the_main_screen() {
        Backend b = TestSupport.backend();
        TestSupport.signIn("u4");
        Backend.User user = b.user("u4");
        // A generation stamped just now with a 60 s interval makes the first request come back as
        // too soon.
        user.lastGenerate = System.currentTimeMillis();
        b.intervalMs = 60000;
        CreateActivity a = open();
        // Shy is the third type, which is why the choices sent read 3 followed by eight 1s.
        click(a, R.id.rb_create_type_shy);
        toNameAge(a);
        finish(a, "Anna Lee", "25");
        assertTrue(shown(a, R.id.progress_create));
        assertEquals(a.getString(R.string.create_progress), text(a, R.id.txt_progress_create));

        // Too soon: the fail panel; try again generates again.
        waitForText(a, R.id.txt_create_desc, R.string.create_fail_interval);
        assertTrue(shown(a, R.id.img_create_fail));
        b.intervalMs = 0;
        click(a, R.id.button_create_result_tryagain);
        waitForText(a, R.id.txt_create_caption, R.string.create_cap_success);
        assertTrue(shown(a, R.id.button_create_result_create));
        assertFalse(shown(a, R.id.button_create_result_tryagain));
        SharedPreferences prefs = TestSupport.prefs();
        String photo = prefs.getString("girlfriend_photo", "");
        assertEquals(user.lastImage, photo);
        assertTrue(photo.startsWith("https://"));
        assertTrue(prefs.getString("girlfriend_prompt", "").contains("shy"));
        assertTrue(prefs.getInt("girlfriend_seed", 0) > 0);
        // The backend receives 1-based positions; steps left untouched send 1.
        assertArrayEquals(new int[]{3, 1, 1, 1, 1, 1, 1, 1, 1}, user.lastChoices);
        // The background image is set once the generated photo has loaded.
        TestSupport.waitFor(() -> ((ImageView) a.findViewById(R.id.img_create_background)).getDrawable() != null);

        // A failed save; try again saves again.
        user.lastImage = "";
        click(a, R.id.button_create_result_create);
        waitForText(a, R.id.txt_create_desc, R.string.create_fail_main);
        user.lastImage = photo;
        click(a, R.id.button_create_result_tryagain);
        // A successful save finishes the screen and opens MainActivity.
        TestSupport.waitFor(a::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        Backend.Girlfriend her = null;
        // Picks u4's girlfriend; if there were several, the last one met would win, and none
        // leaves her null.
        for (Backend.Girlfriend g : b.girlfriends.values()) if (g.owner.equals("u4")) her = g;
        assertEquals("Anna Lee", her.name);
        assertEquals(25, her.age);
        assertEquals("Shy", her.type);
        assertEquals("art", her.interests);
        assertEquals(photo, her.photo);
        // Saving also follows her for her creator, counts the creation, clears the stored step
        // choices and sets the reload flag.
        assertTrue(b.followed("u4").contains(her.id));
        assertEquals(1, user.creations);
        assertFalse(prefs.contains("girlfriend_type_pos"));
        assertTrue(prefs.getBoolean("reload_girlfriends", false));
    }

    @Test
    public void refusals_show_their_text_and_vip_and_block_open_their_screens() {
        Backend b = TestSupport.backend();
        b.intervalMs = 0;
        TestSupport.signIn("u5");
        Backend.User user = b.user("u5");
        CreateActivity a = open();
        toNameAge(a);
        // A name with a non-breaking space is refused by the backend; the panel offers try again
        // but not create.
        finish(a, "Ann\u00a0Lee", "30");
        waitForText(a, R.id.txt_create_desc, R.string.create_fail_name);
        assertTrue(shown(a, R.id.button_create_result_tryagain));
        assertFalse(shown(a, R.id.button_create_result_create));

        // Recreate: step 1 again, the choices kept.
        click(a, R.id.txt_create_result_recreate);
        assertTrue(shown(a, R.id.scroll_create_type));
        for (int i = 0; i < 10; i++) click(a, R.id.button_create_next);
        assertEquals("Ann\u00a0Lee", text(a, R.id.edit_create_name));
        // At the generation limit the refusal text changes.
        user.generations = b.maxGenerations;
        finish(a, "Ann Lee", "30");
        waitForText(a, R.id.txt_create_desc, R.string.create_fail_many_generation);

        // A VIP at the creation maximum is refused for too many creations.
        user.generations = 0;
        user.vip = true;
        user.creations = b.maxCreations;
        click(a, R.id.button_create_result_tryagain);
        waitForText(a, R.id.txt_create_desc, R.string.create_fail_many_creations);

        // A non-VIP at the free creation count is asked for VIP: SubsActivity opens while this
        // screen stays.
        user.vip = false;
        user.creations = b.freeCreations;
        click(a, R.id.button_create_result_tryagain);
        waitForText(a, R.id.txt_create_desc, R.string.create_fail_need_vip);
        assertEquals(SubsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertFalse(a.isFinishing());

        // The screen goes through stop and restart before the blocked user's try, which finishes
        // it and opens BlockActivity.
        controller.pause().stop().restart().start().resume();
        user.blocked = true;
        click(a, R.id.button_create_result_tryagain);
        TestSupport.waitFor(a::isFinishing);
        assertEquals(BlockActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void a_generation_cut_off_by_leaving_is_sent_again_on_return() {
        Backend b = TestSupport.backend();
        b.intervalMs = 0;
        TestSupport.signIn("u6");
        CreateActivity a = open();
        toNameAge(a);
        synchronized (b) { // the backend holds its replies while its lock is taken
            finish(a, "Anna", "25");
            // The request is already out and six seconds of main-looper time pass with no reply
            // before the screen is stopped.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
            controller.pause().stop();
        }
        // On return the cut-off generation is sent again and now succeeds.
        controller.restart().start().resume();
        waitForText(a, R.id.txt_create_caption, R.string.create_cap_success);
    }
}
