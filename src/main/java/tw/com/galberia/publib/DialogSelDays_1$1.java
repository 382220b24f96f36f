package tw.com.galberia.publib;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * The custom range dialog that DialogSelDays_1 opens from its custom button (btn_0):
 * two DatePickers (start, end) limited to customSelMin..customSelMax, weeks starting on weekStart.
 * OK hands the two dates, without their time, to owner.onBtnClick(owner, 0, dates, true) and closes;
 * cancel just closes.
 * <p>layout publib_dialog_seldays_1_custom</p>
 */
public class DialogSelDays_1$1 extends Dialog
{


    private DialogSelDays_1 owner = null;
    private Date customStart = null;
    private Date customEnd = null;
    private Date customSelMax = null;
    private Date customSelMin = null;
    private int weekStart = Calendar.SUNDAY;

    private DatePicker dpStart = null;
    private DatePicker dpEnd = null;
    private Button btnOk = null;
    private Button btnCancel = null;


    /**
     * @param owner         the DialogSelDays_1 that gets the chosen range
     * @param customStart   init display date of start (null: today)
     * @param customEnd     init display date of end (null: today)
     * @param customSelMax  the max date user can select (null: no limit)
     * @param customSelMin  the min date user can select (null: no limit)
     * @param weekStart     first day of week, e.g. Calendar.SUNDAY
     */
    public DialogSelDays_1$1(DialogSelDays_1 owner, Context context, Date customStart, Date customEnd, Date customSelMax, Date customSelMin, int weekStart)
    {
        super(context);
        this.owner = owner;
        this.customStart = customStart;
        this.customEnd = customEnd;
        this.customSelMax = customSelMax;
        this.customSelMin = customSelMin;
        this.weekStart = weekStart;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because requesting a window feature after the content
        // is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // init layout
        setContentView(R.layout.publib_dialog_seldays_1_custom);

        // init UI references
        this.dpStart = findViewById(R.id.publib_dialog_seldays_1_custom_dp_start);
        this.dpEnd = findViewById(R.id.publib_dialog_seldays_1_custom_dp_end);
        this.btnOk = findViewById(R.id.publib_dialog_seldays_1_custom_btn_ok);
        this.btnCancel = findViewById(R.id.publib_dialog_seldays_1_custom_btn_cancel);

        // Each picker starts on its given date or on today, and both get the same min and max
        // limits.
        initDatePicker(this.dpStart, this.customStart);
        initDatePicker(this.dpEnd, this.customEnd);

        // ok: hand the range (no time) to the owner, then close
        this.btnOk.setOnClickListener((v)->{
            // Index 0 holds the start picker's date and index 1 the end picker's.
            Date[] dates = new Date[]{getDate(this.dpStart), getDate(this.dpEnd)};
            this.owner.onBtnClick(this.owner, 0, dates, true);
            dismiss();
        });

        // cancel: just close
        this.btnCancel.setOnClickListener((v)->{
            dismiss();
        });
    }

    private void initDatePicker(DatePicker dp, Date initDate)
    {
        try {
            // weekStart only sets the calendar view's first column, e.g. Calendar.MONDAY puts
            // Monday first.
            dp.setFirstDayOfWeek(this.weekStart);
            // date first: setMinDate/setMaxDate then move it into the limits (the calendar picker's updateDate does not)
            int[] ymd = PubTool.getYearMonthDayUsePool(initDate != null ? initDate : PubTool.getTodayNoTimeUsePool());
            dp.updateDate(ymd[0], ymd[1], ymd[2]);
            if(this.customSelMin != null){
                // Midnight of the min day, so that whole day stays selectable.
                dp.setMinDate(PubTool.getNoTimeUsePool(this.customSelMin).getTime());
            }
            if(this.customSelMax != null){
                // The last second of the max day, so any time on that day falls within the limit.
                dp.setMaxDate(PubTool.getLastSecUsePool(this.customSelMax).getTime());
            }
        }catch (Exception e){
            // A failure is only logged, and the picker keeps whatever state it had reached.
            PubTool.handleException(e);
        }
    }

    private static Date getDate(DatePicker dp)
    {
        Calendar c = Calendar.getInstance();
        // clear() zeroes the time fields, so the result is local midnight of the picked day.
        // DatePicker months are 0-based, like Calendar's.
        c.clear();
        c.set(dp.getYear(), dp.getMonth(), dp.getDayOfMonth());
        return c.getTime();
    }

}
