/*
 * Opens DialogChooseTime at 7:30 on a Robolectric activity and records each time handed to
 * `OnTimeChoosed`. The first test runs once with `forceToSpinner` true and once false, checking
 * which TimePicker is visible, setting a new time and pressing OK. The second presses Cancel and
 * expects nothing to be reported.
 */
package tw.com.galberia.publib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogChooseTimeTest
{
    /**
     * Each entry is "hour:min" with no zero padding, so 21 and 5 give "21:5".
     */
    private final List<String> chosen = new ArrayList<>();

    private DialogChooseTime open(boolean forceToSpinner)
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DialogChooseTime dlg = new DialogChooseTime(activity, "Alarm", 7, 30, forceToSpinner, "", "", true)
        {
            @Override
            protected void OnTimeChoosed(int hour, int min)
            {
                chosen.add(hour + ":" + min);
            }
        };
        dlg.show();
        return dlg;
    }

    @Test
    public void showsGivenTimeAndOkReportsTheChosenOne_inBothPickers()
    {
        // Row i holds the picker that should be visible, then the one that should be hidden.
        // Forcing the spinner (i == 0) shows `tp`, otherwise `tp_1` shows.
        int[][] ids = {{R.id.publib_dialog_choose_time_tp, R.id.publib_dialog_choose_time_tp_1},
                {R.id.publib_dialog_choose_time_tp_1, R.id.publib_dialog_choose_time_tp}};
        for(int i = 0; i < 2; i++){
            DialogChooseTime dlg = open(i == 0);
            TimePicker tp = dlg.findViewById(ids[i][0]);
            assertEquals(View.VISIBLE, tp.getVisibility());
            assertEquals(View.GONE, dlg.findViewById(ids[i][1]).getVisibility());
            assertEquals(7, tp.getHour());
            assertEquals(30, tp.getMinute());
            tp.setHour(21);
            // The minutes differ between passes, 5 then 6, so each pass's report can be told
            // apart.
            tp.setMinute(5 + i);
            dlg.findViewById(R.id.publib_dialog_choose_time_btn_ok).performClick();
            // OK closes the dialog as well as reporting the time.
            assertFalse(dlg.isShowing());
        }
        assertEquals(List.of("21:5", "21:6"), chosen);
    }

    @Test
    public void cancelClosesWithoutReporting()
    {
        DialogChooseTime dlg = open(true);
        dlg.findViewById(R.id.publib_dialog_choose_time_btn_cancel).performClick();
        assertFalse(dlg.isShowing());
        assertEquals(0, chosen.size());
    }
}
