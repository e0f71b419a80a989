/*
 * Robolectric tests of the subscription screen against the Backend. They cover plan labels from
 * the launch reply, the girlfriends list, the dialogs for payments off, a missing store app, help
 * and success, and VIP after a paid or restored purchase. The tests set PurchasesUseCase's static
 * nextPaymentResult for a purchase and its static heldPurchases for a restore. setUp and tearDown
 * clear both, since static values would otherwise carry over into the next test. dialogText reads
 * the newest info dialog, while waitFor and settle run the main looper as Backend replies come in
 * on other threads.
 */
package com.app.myaigirlfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import ru.rustore.sdk.billingclient.model.product.ProductType;
import ru.rustore.sdk.billingclient.model.purchase.PaymentResult;
import ru.rustore.sdk.billingclient.model.purchase.Purchase;
import ru.rustore.sdk.billingclient.model.purchase.PurchaseState;
import ru.rustore.sdk.billingclient.usecase.PurchasesUseCase;

@RunWith(RobolectricTestRunner.class)
public class SubsActivityTest {

    /**
     * The Backend singleton, reset in setUp so that users, follows and rules start from the seeds
     * in every test.
     */
    private Backend backend;

    @Before
    public void setUp() {
        backend = TestSupport.backend();
        PurchasesUseCase.nextPaymentResult = null;
        PurchasesUseCase.heldPurchases.clear();
        // vk5 is the signed-in user whose VIP flag the tests read back from the Backend.
        TestSupport.signIn("vk5");
    }

    @After
    public void tearDown() {
        PurchasesUseCase.nextPaymentResult = null;
        PurchasesUseCase.heldPurchases.clear();
    }

    private static SubsActivity open() {
        return Robolectric.buildActivity(SubsActivity.class).setup().get();
    }

    private static void installRuStore() {
        // Registers a package named ru.vk.store. Without it a plan tap only brings up the
        // not-installed dialog, as the second test shows.
        PackageInfo store = new PackageInfo();
        store.packageName = "ru.vk.store";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null means no dialog or a dismissed one, so assertNull(dialogText()) checks that no info
        // dialog is up.
        return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(R.id.txt_dialog_info)).getText().toString();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    // lets replies that should not come have the time to come
    private static void settle() throws InterruptedException {
        // Ten rounds of 100 ms looper time plus a 50 ms real sleep give about one second of screen
        // time and half a second for Backend threads.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    @Test
    public void shows_plans_from_launch_and_scrolling_girlfriends_and_says_payments_are_off() {
        // Set before the splash starts, so its launch reply carries pays_active 0.
        backend.paysActive = 0;
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Once button_life_en is in the preferences, the splash has stored the launch reply. The
        // year button then shows the same Year: 999 RUB text that the reply sends under that key.
        TestSupport.waitFor(() -> TestSupport.prefs().contains("button_life_en"));
        splash.pause().stop().destroy();

        SubsActivity activity = open();
        Button year = activity.findViewById(R.id.button_sub_year);
        assertEquals("Year: 999 RUB", year.getText().toString());
        assertEquals("Month: 199 RUB", ((Button) activity.findViewById(R.id.button_sub_mounth)).getText().toString());

        RecyclerView list = activity.findViewById(R.id.recyclerview_sub_girlfriends);
        TestSupport.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0);
        // Six items: the six public seeded girlfriends, which load_sub_girlfriends returns sorted
        // by follower count.
        assertEquals(6, list.getAdapter().getItemCount());
        String shown = ((TextView) list.getChildAt(0).findViewById(R.id.txt_my_girlfriend_name)).getText().toString();
        assertFalse(shown.isEmpty());
        // The shown name only has to begin some girlfriend's name, so a shortened name also
        // passes.
        assertTrue(backend.girlfriends.values().stream().anyMatch(g -> g.name.startsWith(shown)));
        // Girlfriend 1 has the most followers in the seeds (three, one from each demo user), and
        // her photo must appear in the list kept in the preferences.
        assertTrue(TestSupport.prefs().getString("sub_girlfriends", "").contains(backend.girlfriends.get(1).photo));

        installRuStore();
        year.performClick();
        // With payments off, the year tap brings up the no-active dialog even though the store app
        // is present.
        assertEquals(string(R.string.subs_no_active), dialogText());
    }

    @Test
    public void without_rustore_or_network_nothing_is_bought_and_help_and_back_work() {
        SubsActivity activity = open();
        activity.findViewById(R.id.button_sub_mounth).performClick();
        assertEquals(string(R.string.subs_rustore_not_installed), dialogText());
        // The dialog's button dismisses it but leaves the screen open.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_dialog_info).performClick();
        assertNull(dialogText());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.txt_sub_howtopay).performClick();
        assertEquals(string(R.string.subs_pay_help), dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.button_dialog_info).performClick();

        TestSupport.offline();
        installRuStore();
        activity.findViewById(R.id.button_sub_year).performClick();
        // Offline with the store app present, the tap gives only the internet toast and no dialog.
        assertEquals(string(R.string.error_internet_conn), ShadowToast.getTextOfLatestToast());
        assertNull(dialogText());

        activity.findViewById(R.id.img_subs_back).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(backend.user("vk5").vip);
    }

    @Test
    public void unpaid_purchase_is_refused_and_the_error_shows() {
        installRuStore();
        SubsActivity activity = open();
        activity.findViewById(R.id.button_sub_mounth).performClick();
        // With no payment result set, the tap ends in the activation error toast. The user stays
        // non-VIP, the screen stays open and no dialog appears.
        TestSupport.waitFor(() -> string(R.string.subs_vip_act_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(backend.user("vk5").vip);
        assertFalse(activity.isFinishing());
        assertNull(dialogText());
    }

    @Test
    public void paid_purchase_makes_vip_and_the_success_dialog_closes_the_screen() {
        installRuStore();
        // A successful payment. On the Backend side, pay_vip_activate accepts only the statuses
        // SUCCESS and CONFIRMED.
        PurchasesUseCase.nextPaymentResult = new PaymentResult.Success("pur1", "ord1", "inv1");
        SubsActivity activity = open();
        activity.findViewById(R.id.button_sub_year).performClick();
        TestSupport.waitFor(() -> string(R.string.subs_vip_act_success).equals(dialogText()));
        assertTrue(backend.user("vk5").vip);
        assertTrue(TestSupport.prefs().getBoolean("reload_user_info", false));
        assertFalse(activity.isFinishing());
        // Dismissing the success dialog is what finishes the screen; until then it stays open.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_dialog_info).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void restoring_a_confirmed_subscription_makes_vip_silently_and_nothing_else_does() throws InterruptedException {
        // Each of the first four purchases differs from p5 in one respect: cancelled state, paid
        // but not confirmed, a non-subscription type, or no order id. Even all four together,
        // given settle's time, leave the user without VIP.
        PurchasesUseCase.heldPurchases.add(new Purchase("p1", "vip_year", "o1", "i1", ProductType.SUBSCRIPTION, PurchaseState.CANCELLED, new Date()));
        PurchasesUseCase.heldPurchases.add(new Purchase("p2", "vip_month", "o2", "i2", ProductType.SUBSCRIPTION, PurchaseState.PAID, new Date()));
        PurchasesUseCase.heldPurchases.add(new Purchase("p3", "vip_year", "o3", "i3", ProductType.NON_CONSUMABLE, PurchaseState.CONFIRMED, new Date()));
        PurchasesUseCase.heldPurchases.add(new Purchase("p4", "vip_year", null, "i4", ProductType.SUBSCRIPTION, PurchaseState.CONFIRMED, new Date()));
        SubsActivity first = open();
        settle();
        assertFalse(first.isFinishing());
        assertFalse(backend.user("vk5").vip);

        // p5 is a confirmed subscription with an order id. With it the screen turns on VIP, sets
        // reload_user_info and closes without showing any dialog.
        PurchasesUseCase.heldPurchases.add(new Purchase("p5", "vip_month", "o5", "i5", ProductType.SUBSCRIPTION, PurchaseState.CONFIRMED, new Date()));
        SubsActivity activity = open();
        TestSupport.waitFor(activity::isFinishing);
        assertTrue(backend.user("vk5").vip);
        assertTrue(TestSupport.prefs().getBoolean("reload_user_info", false));
        assertNull(dialogText());
    }
}
