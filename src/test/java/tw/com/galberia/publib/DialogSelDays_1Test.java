/*
 * Opens DialogSelDays_1 on a Robolectric activity with the same custom start and end and Monday as
 * the first weekday, but varying limits. It records each `onBtnClick` before the dialog's own
 * handling runs. Button 0 opens a separate custom range dialog, and buttons 1 to 10 report preset
 * ranges and close. The last test calls the static `getSelResult` directly, checking labels, dates
 * and which inputs throw. Month arguments are zero-based as in GregorianCalendar.
 */
package tw.com.galberia.publib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.DatePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogSelDays_1Test
{
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Each entry is {dialog, range id, dates, custom flag}, in click order.
     */
    private final List<Object[]> clicks = new ArrayList<>();
    /**
     * The index in this array is the range id the button reports.
     */
    private static final int[] BTN_IDS = {R.id.publib_dialog_seldays_1_btn_0, R.id.publib_dialog_seldays_1_btn_1, R.id.publib_dialog_seldays_1_btn_2,
            R.id.publib_dialog_seldays_1_btn_3, R.id.publib_dialog_seldays_1_btn_4, R.id.publib_dialog_seldays_1_btn_5,
            R.id.publib_dialog_seldays_1_btn_6, R.id.publib_dialog_seldays_1_btn_7, R.id.publib_dialog_seldays_1_btn_8,
            R.id.publib_dialog_seldays_1_btn_9, R.id.publib_dialog_seldays_1_btn_10};

    /**
     * Minutes are always 0. Hours are set so tests can see whether the dialog drops them.
     */
    private static Date date(int y, int m, int d, int h)
    {
        return new GregorianCalendar(y, m, d, h, 0).getTime();
    }

    /**
     * Returns midnight today moved by `amount` in `field`. For example, (MONTH, -3) is midnight
     * three months back.
     */
    private static Date todayPlus(int field, int amount)
    {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(field, amount);
        return c.getTime();
    }

    /**
     * `selMax` and `selMin` may be null. The second half of the custom test opens the dialog that
     * way.
     */
    private DialogSelDays_1 open(Date selMax, Date selMin)
    {
        DialogSelDays_1 dlg = new DialogSelDays_1(activity, date(2024, 2, 5, 15), date(2024, 2, 9, 15), selMax, selMin, Calendar.MONDAY)
        {
            @Override
            protected void onBtnClick(DialogSelDays_1 d, int rangeId, Date[] dates, boolean isCustomRange)
            {
                clicks.add(new Object[]{d, rangeId, dates, isCustomRange});
                super.onBtnClick(d, rangeId, dates, isCustomRange);
            }
        };
        dlg.show();
        return dlg;
    }

    @Test
    public void eachPresetButtonReportsItsDatesAndCloses()
    {
        int D = Calendar.DAY_OF_MONTH, M = Calendar.MONTH, Y = Calendar.YEAR;
        // One row per id from 1 to 9: {field, start offset, end offset}. For example, id 4 is {D,
        // -7, 7}, from a week before to a week after midnight today.
        int[][] expected = {{D, 0, 0}, {D, -1, -1}, {D, 1, 1}, {D, -7, 7}, {D, -14, 14},
                {M, -1, 1}, {M, -3, 3}, {M, -6, 6}, {Y, -1, 1}};
        Date today;
        do{ // again if midnight passed during the clicks
            // Clicks from a pass that crossed midnight are thrown away with that pass.
            clicks.clear();
            today = todayPlus(D, 0);
            for(int id = 1; id <= 10; id++){
                DialogSelDays_1 dlg = open(date(2030, 0, 2, 18), date(2020, 6, 1, 9));
                dlg.findViewById(BTN_IDS[id]).performClick();
                assertFalse(dlg.isShowing());
            }
        }while(!today.equals(todayPlus(D, 0)));
        for(int id = 1; id <= 10; id++){
            Object[] click = clicks.get(id - 1);
            assertEquals(id, click[1]);
            assertEquals(false, click[3]);
            // Id 10 expects the given min and max with their hours cut to 0. The other ids expect
            // dates built from their row in `expected`.
            Date[] want = (id == 10) ? new Date[]{date(2020, 6, 1, 0), date(2030, 0, 2, 0)}
                    : new Date[]{todayPlus(expected[id - 1][0], expected[id - 1][1]), todayPlus(expected[id - 1][0], expected[id - 1][2])};
            assertArrayEquals("id " + id, want, (Date[])click[2]);
        }
    }

    @Test
    public void customButtonOpensRangeDialog_okHandsDatesWithoutTime_cancelJustCloses()
    {
        DialogSelDays_1 dlg = open(date(2024, 11, 31, 18), date(2024, 2, 7, 9));
        dlg.findViewById(BTN_IDS[0]).performClick();
        DialogSelDays_1$1 custom = (DialogSelDays_1$1)ShadowDialog.getLatestDialog();
        // The main dialog stays open while the custom one is shown.
        assertTrue(dlg.isShowing());
        DatePicker dpStart = custom.findViewById(R.id.publib_dialog_seldays_1_custom_dp_start);
        DatePicker dpEnd = custom.findViewById(R.id.publib_dialog_seldays_1_custom_dp_end);
        // opens on customStart/customEnd, the start held at the min
        assertEquals("2024-2-7 2024-2-9", dpStart.getYear() + "-" + dpStart.getMonth() + "-" + dpStart.getDayOfMonth()
                + " " + dpEnd.getYear() + "-" + dpEnd.getMonth() + "-" + dpEnd.getDayOfMonth());
        // The end picker cannot go before the custom start, taken at midnight.
        assertEquals(date(2024, 2, 7, 0).getTime(), dpEnd.getMinDate());
        assertEquals(Calendar.MONDAY, dpEnd.getFirstDayOfWeek());
        // Month 6 is the seventh month, since months are zero-based.
        dpEnd.updateDate(2024, 6, 20);
        custom.findViewById(R.id.publib_dialog_seldays_1_custom_btn_ok).performClick();
        assertFalse(custom.isShowing());
        // OK closes both dialogs and reports once, with id 0, the custom flag set, and both dates
        // at midnight.
        assertFalse(dlg.isShowing());
        assertEquals(1, clicks.size());
        assertEquals(dlg, clicks.get(0)[0]);
        assertEquals(0, clicks.get(0)[1]);
        assertEquals(true, clicks.get(0)[3]);
        assertArrayEquals(new Date[]{date(2024, 2, 7, 0), date(2024, 6, 20, 0)}, (Date[])clicks.get(0)[2]);

        // With no limits the custom dialog still opens, and each click builds a new one.
        DialogSelDays_1 dlg2 = open(null, null);
        dlg2.findViewById(BTN_IDS[0]).performClick();
        DialogSelDays_1$1 custom2 = (DialogSelDays_1$1)ShadowDialog.getLatestDialog();
        assertNotSame(custom, custom2);
        custom2.findViewById(R.id.publib_dialog_seldays_1_custom_btn_cancel).performClick();
        assertFalse(custom2.isShowing());
        // Cancel closes only the custom dialog, and no click is reported.
        assertTrue(dlg2.isShowing());
        assertEquals(1, clicks.size());
    }

    @Test
    public void getSelResultRebuildsLabelsAndDates_andThrowsOnUnknownIdOrMissingDates()
    {
        int[] labels = {R.string.today, R.string.yesterday, R.string.tomorrow, R.string.one_week_before_and_after,
                R.string.two_weeks_before_and_after, R.string.one_month_before_and_after, R.string.three_months_before_and_after,
                R.string.six_months_before_and_after, R.string.one_year_before_and_after, R.string.all_time};
        for(int id = 1; id <= 10; id++){
            // Preset ids ignore the custom dates, so null is allowed for them.
            DialogSelDays_1.SelResult r = DialogSelDays_1.getSelResult(activity, id, null, null, date(2020, 6, 1, 9), date(2030, 0, 2, 18));
            assertEquals(activity.getString(labels[id - 1]), r.rangeString);
            assertEquals(id, r.id);
            // Only id 10 is flagged as the full time range.
            assertEquals(id == 10, r.isMaxTimeRange);
            assertFalse(r.isCustomRange);
        }
        DialogSelDays_1.SelResult all = DialogSelDays_1.getSelResult(activity, 10, null, null, date(2020, 6, 1, 9), date(2030, 0, 2, 18));
        // The full range cuts the hours of the min and max to 0.
        assertEquals(date(2020, 6, 1, 0), all.dateStart);
        assertEquals(date(2030, 0, 2, 0), all.dateEnd);

        // For id 0, the label is both short dates joined by "~". The end keeps its hour, unlike
        // the full range.
        DialogSelDays_1.SelResult custom = DialogSelDays_1.getSelResult(activity, 0, date(2024, 2, 5, 8), date(2024, 2, 9, 20), null, null);
        assertTrue(custom.isCustomRange);
        assertEquals("3/5/24~3/9/24", custom.rangeString);
        assertEquals(date(2024, 2, 9, 20), custom.dateEnd);
        // A start and end on the same day give a single date as the label.
        assertEquals("3/5/24", DialogSelDays_1.getSelResult(activity, 0, date(2024, 2, 5, 8), date(2024, 2, 5, 22), null, null).rangeString);
        // same day of the year in another year is not the same date
        assertEquals("1/10/23~1/10/24", DialogSelDays_1.getSelResult(activity, 0, date(2023, 0, 10, 8), date(2024, 0, 10, 8), null, null).rangeString);

        // Id 11 is not a known range, so it throws.
        assertThrows(RuntimeException.class, () -> DialogSelDays_1.getSelResult(activity, 11, date(2024, 2, 5, 8), date(2024, 2, 9, 8), date(2020, 0, 1, 0), date(2030, 0, 1, 0)));
        // Id 10 needs both limits and throws when the max is null.
        assertThrows(RuntimeException.class, () -> DialogSelDays_1.getSelResult(activity, 10, null, null, date(2020, 0, 1, 0), null));
        // Id 0 needs both custom dates and throws when the end is null.
        assertThrows(RuntimeException.class, () -> DialogSelDays_1.getSelResult(activity, 0, date(2024, 2, 5, 8), null, null, null));
    }
}
