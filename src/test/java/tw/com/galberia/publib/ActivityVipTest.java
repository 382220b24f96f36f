/*
 * Starts ActivityVip through Robolectric and checks what it shows and stores: the status line,
 * offer cards, end dates, the reward day, purchases, purchase history, a hidden function-code
 * dialog, the back-press tip, sign-in failure and the sync record encoding.
 * `BillingClient.setForTest` fills the static lists the billing client answers from. Clearing them
 * before and after each test keeps one test's products or purchases from carrying into the next.
 * The page works on its own threads and posts back to the main looper, so `waitFor` idles that
 * looper until the views reach a given state. Times taken just before and just after an action
 * bound any value the page derives from "now".
 */
package tw.com.galberia.publib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;
import com.jalratix.mygameone.model.DataAccess;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 16: the VIP page as Robolectric starts it, with the billing stand-in (unpaid unless a test gives it a purchase). */
@RunWith(RobolectricTestRunner.class)
public class ActivityVipTest
{
    /**
     * Null in a test that never calls `start`, which is why `closePage` checks it.
     */
    private ActivityController<ActivityVip> controller;
    private ActivityVip page;

    @Before
    public void clearStandIn()
    {
        // Starts each test with no products, no purchases and no purchase history.
        BillingClient.setForTest(null, null, null);
    }

    @After
    public void closePage()
    {
        //onPause cancels the page's update thread
        if (controller != null)
            controller.pause().stop().destroy();
        // Clears the static lists again so they do not leak into other test classes.
        BillingClient.setForTest(null, null, null);
    }

    private ActivityVip start()
    {
        // `setup()` creates, starts, resumes and shows the page, so it begins its own update at
        // once.
        controller = Robolectric.buildActivity(ActivityVip.class).setup();
        return page = controller.get();
    }

    /** Runs the main looper until the page's own threads have brought it to the condition (10 s at most). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // The deadline is 10 s from the first call. `assertTrue` fails with "timed out" once the
        // loop passes it.
        long end = System.currentTimeMillis() + 10000;
        while (true)
        {
            // Runs whatever the page's threads have posted, so its views change before the
            // condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Gives the page's background threads time to progress between passes.
            Thread.sleep(10);
        }
    }

    /** The page has done its first update: the stand-in's answers are shown and the reward offer is loaded. */
    private void waitForUpdate() throws InterruptedException
    {
        waitFor(() -> page.findViewById(R.id.publib_activity_vip_pb).getVisibility() == View.GONE
                && page.findViewById(R.id.publib_activity_vip_cv_1d).getVisibility() == View.VISIBLE);
    }

    private String text(int id)
    {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private String endText(int labelId, Date end)
    {
        // Builds the exact text shown under an offer: its label, a line break, then the end date
        // in parentheses, formatted by `PubTool.getDateTimeString` with format 3.
        return page.getString(labelId) + "\n(End: " + PubTool.getDateTimeString(page, end, 3) + ")";
    }

    @Test
    public void showsUnpaidStatusTheOffersEndDatesAndTheRewardOffer() throws Exception
    {
        // `before` and `after` bracket the moment the page takes as "now". The expected end dates
        // are computed from both.
        long before = System.currentTimeMillis();
        start();
        waitForUpdate();
        long after = System.currentTimeMillis();

        // With no purchases and no history, the status reports that ads are shown.
        assertEquals("• Ads are shown", text(R.id.publib_activity_vip_tv_status_content));
        //no product details: only the 3-year card shows, without a price and not buyable
        assertEquals(View.GONE, page.findViewById(R.id.publib_activity_vip_cv_1y).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.publib_activity_vip_cv_3y).getVisibility());
        assertEquals("$ - ", text(R.id.publib_activity_vip_tv_3y_amount));
        assertFalse(page.findViewById(R.id.publib_activity_vip_btn_3y).isEnabled());
        // The error button stays hidden because the connection answers OK.
        assertEquals(View.GONE, page.findViewById(R.id.publib_activity_vip_btn_error).getVisibility());
        //end dates from now (taken before and after, in case midnight passed)
        for (int[] offer : new int[][]{{R.id.publib_activity_vip_tv_1y, R.string.no_ads_for_one_year, 1},
                {R.id.publib_activity_vip_tv_2y, R.string.no_ads_for_two_years, 2}, {R.id.publib_activity_vip_tv_3y, R.string.no_ads_for_three_years, 3}})
        {
            String shown = text(offer[0]);
            assertTrue(shown, shown.equals(endText(offer[1], PubTool.addYearsUsePool(new Date(before), offer[2])))
                    || shown.equals(endText(offer[1], PubTool.addYearsUsePool(new Date(after), offer[2]))));
        }
        // The reward offer ends one day from now, checked against both bracketing times.
        String reward = text(R.id.publib_activity_vip_tv_1d);
        assertTrue(reward, reward.equals(endText(R.string.no_ads_for_one_day, PubTool.addDaysUsePool(new Date(before), 1)))
                || reward.equals(endText(R.string.no_ads_for_one_day, PubTool.addDaysUsePool(new Date(after), 1))));
        assertTrue(page.findViewById(R.id.publib_activity_vip_btn_1d).isEnabled());
    }

    @Test
    public void givenProductShowsItsPriceAndBuyingShowsTheBillingError() throws Exception
    {
        // Only product ids that the page asks for are returned, so both details are offered but
        // only the ones it queries reach it.
        BillingClient.setForTest(Arrays.asList(new SkuDetails("no_ad_1_year", "$1.99"), new SkuDetails("specific_features_1_year", "$2.99")), null, null);
        start();
        waitForUpdate();

        assertEquals(View.VISIBLE, page.findViewById(R.id.publib_activity_vip_cv_1y).getVisibility());
        assertEquals("$1.99", text(R.id.publib_activity_vip_tv_1y_amount));
        // No details were given for the 2-year item, so its card hides.
        assertEquals(View.GONE, page.findViewById(R.id.publib_activity_vip_cv_2y).getVisibility());
        //specific features are not enabled in this app: their item stays hidden
        assertEquals(View.GONE, page.findViewById(R.id.publib_activity_vip_cv_sf_1y).getVisibility());
        Button buy = page.findViewById(R.id.publib_activity_vip_btn_1y);
        assertTrue(buy.isEnabled());
        // `launchBillingFlow` answers ITEM_UNAVAILABLE, code 4, so the toast starts with that
        // number.
        buy.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Error (#4):"));
        // A failed purchase leaves the stored deadline at 0.
        assertEquals(0L, DataAccess.getNoAdDeadline(page));
    }

    /**
     * The deadline a watched reward should give: `PubTool.getLastSecUsePool` applied to `now` plus
     * one day.
     */
    private static long endOfTomorrow(long now)
    {
        return PubTool.getLastSecUsePool(PubTool.addDaysUsePool(new Date(now), 1)).getTime();
    }

    @Test
    public void watchedRewardAddsADayOfNoAdsThatTheGameReads() throws Exception
    {
        start();
        waitForUpdate();
        assertEquals(0L, DataAccess.getNoAdDeadline(page));

        long before = System.currentTimeMillis();
        // The reward is applied during the click itself, so `before` and `after` bracket its
        // "now".
        page.findViewById(R.id.publib_activity_vip_btn_1d).performClick();
        long after = System.currentTimeMillis();

        long deadline = DataAccess.getNoAdDeadline(page);
        // The deadline must match the value computed from one of the two bracketing times.
        assertTrue(deadline == endOfTomorrow(before) || deadline == endOfTomorrow(after));
    }

    @Test
    public void consumedPurchaseMovesTheDeadlineByTheItemsYears() throws Exception
    {
        long before = System.currentTimeMillis();
        // The purchase is PURCHASED and not acknowledged, made a minute earlier. When the page
        // consumes it, `consumeAsync` also removes it from the billing list.
        BillingClient.setForTest(null, Collections.singletonList(
                new Purchase("no_ad_2_year", before - 60000, "token-2y", Purchase.PurchaseState.PURCHASED, false)), null);
        start();
        waitForUpdate();
        long after = System.currentTimeMillis();

        long deadline = DataAccess.getNoAdDeadline(page);
        // The purchase moves the deadline two years from the moment the page handled it, so it
        // falls between the two-year points from `before` and from `after`.
        assertTrue(deadline >= PubTool.addYearsUsePool(new Date(before), 2).getTime());
        assertTrue(deadline <= PubTool.addYearsUsePool(new Date(after), 2).getTime());
        assertTrue(text(R.id.publib_activity_vip_tv_status_content).startsWith("• No ads (End: "));
        // With no pending purchase, the warning button stays hidden.
        assertEquals(View.GONE, page.findViewById(R.id.publib_activity_vip_btn_warm).getVisibility());
    }

    @Test
    public void pendingPurchaseShowsTheWarningAndMovesNothing() throws Exception
    {
        // A PENDING purchase is not granted.
        BillingClient.setForTest(null, Collections.singletonList(
                new Purchase("no_ad_1_year", System.currentTimeMillis(), "token-p", Purchase.PurchaseState.PENDING, false)), null);
        start();
        waitForUpdate();

        // The warning button appears, and neither the deadline nor the status changes.
        assertEquals(View.VISIBLE, page.findViewById(R.id.publib_activity_vip_btn_warm).getVisibility());
        assertEquals(0L, DataAccess.getNoAdDeadline(page));
        assertEquals("• Ads are shown", text(R.id.publib_activity_vip_tv_status_content));
    }

    @Test
    public void purchaseHistoryRestoresTheDeadlineFromAcknowledgedRecordsOnly() throws Exception
    {
        // A fixed local time is used, so the expected deadline below can be written as an exact
        // calendar value.
        long bought = new GregorianCalendar(2026, Calendar.JUNE, 1, 10, 30).getTimeInMillis();
        // One history record is acknowledged and one is not. Only the acknowledged 2-year record
        // is expected to count.
        BillingClient.setForTest(null, null, Arrays.asList(new PurchaseHistoryRecord("no_ad_2_year", bought, true),
                new PurchaseHistoryRecord("no_ad_3_year", bought, false)));
        start();
        waitForUpdate();

        //the 2-year item from its purchase date to that date's last second; the unacknowledged 3-year record moves nothing
        assertEquals(new GregorianCalendar(2028, Calendar.JUNE, 1, 23, 59, 59).getTimeInMillis(), DataAccess.getNoAdDeadline(page));
        assertEquals("• No ads (End: Jun 1, 2028)", text(R.id.publib_activity_vip_tv_status_content));
    }

    /**
     * Seven taps on the status label open the text input dialog. The `instanceof` check makes sure
     * the newest dialog is that one before the code is typed and OK is pressed.
     */
    private void enterFunctionCode(String code)
    {
        for (int i = 0; i < 7; i++)
            page.findViewById(R.id.publib_activity_vip_tv_status).performClick();
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg instanceof DialogInputText);
        ((EditText) dlg.findViewById(R.id.publib_dialog_input_text_et)).setText(code);
        dlg.findViewById(R.id.publib_dialog_input_text_btn_ok).performClick();
    }

    @Test
    public void functionCodeAfterSevenTaps_wrongCodeSaysInputError_nonNumberSaysInvalidInput() throws Exception
    {
        start();
        waitForUpdate();

        enterFunctionCode("1-2-3-4");
        assertEquals("Input error", ShadowToast.getTextOfLatestToast());
        enterFunctionCode("abc");
        assertEquals("Invalid input", ShadowToast.getTextOfLatestToast());
        // Neither input moves the no-ads deadline.
        assertEquals(0L, DataAccess.getNoAdDeadline(page));
    }

    @Test
    public void backWithAnActiveDeadlineAndNoSyncShowsTheTip() throws Exception
    {
        start();
        waitForUpdate();
        // The reward gives an active deadline while sync is still off, which is the case that
        // brings up the tip.
        page.findViewById(R.id.publib_activity_vip_btn_1d).performClick();//a day of no ads

        // Back does not finish the page yet: an alert with the tip text shows instead.
        page.onBackPressed();
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg instanceof AlertDialog && dlg.isShowing());
        assertEquals(page.getString(R.string.vip_info_1____), ((TextView) dlg.findViewById(android.R.id.message)).getText().toString());
        assertFalse(page.isFinishing());
        ((AlertDialog) dlg).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();//exit
        // Runs the work the button click posted before the finishing check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
    }

    @Test
    public void failedSignInTurnsSyncOff() throws Exception
    {
        start();
        // Turning sync on checks the box, then starts sign-in asynchronously, so the test waits
        // for the activity-for-result request.
        page.findViewById(R.id.publib_activity_vip_btn_auto_sync).performClick();//sync on
        assertTrue(((CheckBox) page.findViewById(R.id.publib_activity_vip_cb_auto_sync)).isChecked());
        ShadowActivity shadow = shadowOf(page);
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);

        ShadowActivity.IntentForResult signIn = shadow.getNextStartedActivityForResult();
        // Sign-in is requested with request code 0, targeting the sign-in hub activity.
        assertEquals(0, signIn.requestCode);
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", signIn.intent.getComponent().getClassName());
        // A cancelled sign-in result turns sync back off.
        shadow.receiveResult(signIn.intent, Activity.RESULT_CANCELED, new Intent());
        assertFalse(page.getAutoSyncWithGDrive());
    }

    @Test
    public void syncRecordKeepsBothDeadlinesAndOtherFieldsThroughEncoding()
    {
        // The first two `|` fields are replaced by the two deadlines, and the rest are kept.
        // Tracing "1|2|extra||" gives "1700000000000|1800000000000|extra|", and an empty input
        // gives "5|6|".
        String desc = ActivityVip.test_putIntoDesc("1|2|extra||", 1700000000000L, 1800000000000L);
        assertEquals("1700000000000|1800000000000|extra|", desc);
        assertEquals("5|6|", ActivityVip.test_putIntoDesc("", 5, 6));

        String accountId = "1234567890";
        // Encoding and then decoding with the same account id must give back both deadlines. A
        // split limit of -1 keeps empty trailing fields.
        String decoded = PubTool.StringXORer.decode(PubTool.StringXORer.encode(desc, accountId), accountId);
        assertEquals(1700000000000L, Long.parseLong(decoded.split("\\|", -1)[0]));
        assertEquals(1800000000000L, Long.parseLong(decoded.split("\\|", -1)[1]));
    }
}
