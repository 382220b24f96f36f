/*
 * Offers preset date ranges (today, yesterday, tomorrow, symmetric spans around today, all time)
 * plus a button that opens a custom range picker. Each preset button computes its start and end
 * dates through getSelExistDateRange and passes them to onBtnClick, whose default only dismisses;
 * a subclass overrides it to receive the range id and dates. getSelResult is a static companion:
 * given a stored range id and dates, it rebuilds the dates, the flags and a display label, so a
 * caller can show a saved choice without opening the dialog. Range ids 0 to 10 match btn0 to
 * btn10, with 0 meaning a custom range.
 */
package tw.com.galberia.publib;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;

import java.util.Calendar;
import java.util.Date;

/**
 * <p>the dialog layout must be exist in R, and contain ids</p>
 * <li>publib_dialog_seldays_1_btn_0                //custom range tag
 * <li>publib_dialog_seldays_1_btn_1                //today tag
 * <li>publib_dialog_seldays_1_btn_2                //yesterday tag
 * <li>publib_dialog_seldays_1_btn_3                //tomorrow tag
 * <li>publib_dialog_seldays_1_btn_4                //1W before and after
 * <li>publib_dialog_seldays_1_btn_5                //2W before and after
 * <li>publib_dialog_seldays_1_btn_6                //1M before and after
 * <li>publib_dialog_seldays_1_btn_7                //3M before and after
 * <li>publib_dialog_seldays_1_btn_8                //6M before and after
 * <li>publib_dialog_seldays_1_btn_9                //1Y before and after
 * <li>publib_dialog_seldays_1_btn_10               //all time
 */
public class DialogSelDays_1 extends Dialog
{


    /**
     * Custom start and end are only forwarded to the custom picker as its initial display; the
     * preset buttons never read them.
     */
    private Date customStart = null;
    private Date customEnd = null;
    /**
     * The bounds are forwarded to the custom picker, and they also serve as the start and end of
     * the all-time range (id 10).
     */
    private Date customSelMin = null;
    private Date customSelMax = null;
    /**
     * This value is only passed on to the custom picker and is not used anywhere else in this
     * class.
     */
    private int weekStart = Calendar.SUNDAY;
    private Button btn0 = null;
    private Button btn1 = null;
    private Button btn2 = null;
    private Button btn3 = null;
    private Button btn4 = null;
    private Button btn5 = null;
    private Button btn6 = null;
    private Button btn7 = null;
    private Button btn8 = null;
    private Button btn9 = null;
    private Button btn10 = null;


    /**
     * will dismiss self on each built-in range btn-click
     *
     * @param context
     * @param customStart   init display time as start of custom
     * @param customEnd     init display time as end of custom
     * @param customSelMax  the max date user can select in DialogSelDate
     * @param customSelMin  the min date user can select in DialogSelDate
     * @param weekStart
     */
    public DialogSelDays_1(Context context, Date customStart, Date customEnd, Date customSelMax, Date customSelMin, int weekStart)
    {
        super(context);
        this.customStart = customStart;
        this.customEnd = customEnd;
        // The constructor takes the maximum before the minimum; callers must keep this order or
        // the all-time range comes out reversed.
        this.customSelMax = customSelMax;
        this.customSelMin = customSelMin;
        this.weekStart = weekStart;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // init layout
        setContentView(R.layout.publib_dialog_seldates_1);

        // init UI references
        this.btn0 = findViewById(R.id.publib_dialog_seldays_1_btn_0);
        this.btn1 = findViewById(R.id.publib_dialog_seldays_1_btn_1);
        this.btn2 = findViewById(R.id.publib_dialog_seldays_1_btn_2);
        this.btn3 = findViewById(R.id.publib_dialog_seldays_1_btn_3);
        this.btn4 = findViewById(R.id.publib_dialog_seldays_1_btn_4);
        this.btn5 = findViewById(R.id.publib_dialog_seldays_1_btn_5);
        this.btn6 = findViewById(R.id.publib_dialog_seldays_1_btn_6);
        this.btn7 = findViewById(R.id.publib_dialog_seldays_1_btn_7);
        this.btn8 = findViewById(R.id.publib_dialog_seldays_1_btn_8);
        this.btn9 = findViewById(R.id.publib_dialog_seldays_1_btn_9);
        this.btn10 = findViewById(R.id.publib_dialog_seldays_1_btn_10);

        // Every preset listener follows one pattern: compute the range for its own id and report
        // it with isCustomRange false. The dates are worked out on each click, so "today" is taken
        // from the moment of the click, not from when the dialog was built.
        this.btn1.setOnClickListener((v)->{
            onBtnClick(this, 1, getSelExistDateRange(1, this.customSelMin, this.customSelMax), false);
        });
        this.btn2.setOnClickListener((v)->{
            onBtnClick(this, 2, getSelExistDateRange(2, this.customSelMin, this.customSelMax), false);
        });
        this.btn3.setOnClickListener((v)->{
            onBtnClick(this, 3, getSelExistDateRange(3, this.customSelMin, this.customSelMax), false);
        });
        this.btn4.setOnClickListener((v)->{
            onBtnClick(this, 4, getSelExistDateRange(4, this.customSelMin, this.customSelMax), false);
        });
        this.btn5.setOnClickListener((v)->{
            onBtnClick(this, 5, getSelExistDateRange(5, this.customSelMin, this.customSelMax), false);
        });
        this.btn6.setOnClickListener((v)->{
            onBtnClick(this, 6, getSelExistDateRange(6, this.customSelMin, this.customSelMax), false);
        });
        this.btn7.setOnClickListener((v)->{
            onBtnClick(this, 7, getSelExistDateRange(7, this.customSelMin, this.customSelMax), false);
        });
        this.btn8.setOnClickListener((v)->{
            onBtnClick(this, 8, getSelExistDateRange(8, this.customSelMin, this.customSelMax), false);
        });
        this.btn9.setOnClickListener((v)->{
            onBtnClick(this, 9, getSelExistDateRange(9, this.customSelMin, this.customSelMax), false);
        });
        this.btn10.setOnClickListener((v)->{
            // The all-time button passes the stored bounds without the null check that
            // getSelResult makes for id 10.
            onBtnClick(this, 10, getSelExistDateRange(10, this.customSelMin, this.customSelMax), false);
        });
        // The custom picker is shown on top of this dialog, and this dialog is not dismissed here.
        this.btn0.setOnClickListener((v)->{
            // open custom selector
            new DialogSelDays_1$1(this, this.getContext(), this.customStart, this.customEnd, this.customSelMax, this.customSelMin, this.weekStart).show();
        });
    }

    @Override
    protected void onStart()
    {
        // This only defers to the base class and adds no behavior.
        super.onStart();
    }

    /**
     * This is the override hook for all preset buttons; the first argument is the dialog itself,
     * so an override can reach its state.
     */
    protected void onBtnClick(DialogSelDays_1 dialogSelDays_1, int rangeId, Date[] dates, boolean isCustomRange)
    {
        this.dismiss();
    }


    /**
     * For ids 1 to 9, the stored custom dates and bounds are ignored, and the range is worked out
     * again from today's date. For example, id 4 saved some time ago yields one week either side
     * of the current day, not of the saved day. An id outside 0 to 10 throws.
     */
    public static SelResult getSelResult(Context context, int nowRangeId, Date nowCustomStart, Date nowCustomEnd, Date everMinSel, Date everMaxSel)
    {
        SelResult result = new SelResult();
        Date[] selDates = null;
        if(nowRangeId == 1){
            selDates = getSelExistDateRange(nowRangeId, everMinSel, everMaxSel);
            result.isCustomRange = false;
            result.isMaxTimeRange = false;
            result.rangeString = context.getString(R.string.today);
        }else if(nowRangeId == 2){
            selDates = getSelExistDateRange(nowRangeId, everMinSel, everMaxSel);
            result.isCustomRange = false;
            result.isMaxTimeRange = false;
            result.rangeString = context.getString(R.string.yesterday);
        }else if(nowRangeId == 3){
            selDates = getSelExistDateRange(nowRangeId, everMinSel, everMaxSel);
            result.isCustomRange = false;
            result.isMaxTimeRange = false;
            result.rangeString = context.getString(R.string.tomorrow);
        }else if(nowRangeId == 4){
            selDates = getSelExistDateRange(nowRangeId, everMinSel, everMaxSel);
            result.isCustomRange = false;
            result.isMaxTimeRange = false;
            result.rangeString = context.getString(R.string.one_week_before_and_after);
        }else if(nowRangeId == 5){
            selDates = getSelExistDateRange(nowRangeId, everMinSel, everMaxSel);
            result.isCustomRange = false;
            result.isMaxTimeRange = false;
            result.rangeString = context.getString(R.string.two_weeks_before_and_after);
        }else if(nowRangeId == 6){
            selDates = getSelExistDateRange(nowRangeId, everMinSel, everMaxSel);
            result.isCustomRange = false;
            result.isMaxTimeRange = false;
            result.rangeString = context.getString(R.string.one_month_before_and_after);
        }else if(nowRangeId == 7){
            selDates = getSelExistDateRange(nowRangeId, everMinSel, everMaxSel);
            result.isCustomRange = false;
            result.isMaxTimeRange = false;
            result.rangeString = context.getString(R.string.three_months_before_and_after);
        }else if(nowRangeId == 8){
            selDates = getSelExistDateRange(nowRangeId, everMinSel, everMaxSel);
            result.isCustomRange = false;
            result.isMaxTimeRange = false;
            result.rangeString = context.getString(R.string.six_months_before_and_after);
        }else if(nowRangeId == 9){
            selDates = getSelExistDateRange(nowRangeId, everMinSel, everMaxSel);
            result.isCustomRange = false;
            result.isMaxTimeRange = false;
            result.rangeString = context.getString(R.string.one_year_before_and_after);
        }else if(nowRangeId == 10){
            // All time has no dates of its own, so both bounds are required; a null bound fails
            // early with a clear message.
            if(everMinSel == null || everMaxSel == null){
                throw new RuntimeException("the id is max-time id, should provide default dates");
            }
            selDates = getSelExistDateRange(nowRangeId, everMinSel, everMaxSel);
            result.isCustomRange = false;
            result.isMaxTimeRange = true;
            result.rangeString = context.getString(R.string.all_time);
        }else if(nowRangeId == 0){
            if(nowCustomStart == null || nowCustomEnd == null){
                throw new RuntimeException("the id is custom id, should provide default dates");
            }
            // Any exception raised while building the label is rethrown with a fixed message, and
            // the original cause is not kept.
            try{
                selDates = new Date[]{nowCustomStart, nowCustomEnd};
                result.isCustomRange = true;
                result.isMaxTimeRange = false;
                // A one-day custom range shows a single date, while a longer one shows
                // "start~end", using the same format code, 20, for both ends.
                if(PubTool.isSameDateUsePool(nowCustomStart, nowCustomEnd)){
                    result.rangeString = PubTool.getDateTimeString(context, nowCustomStart, 20);
                }else{
                    result.rangeString = PubTool.getDateTimeString(context, nowCustomStart, 20) + "~" + PubTool.getDateTimeString(context, nowCustomEnd, 20);
                }
            }catch (Exception e){
                throw new RuntimeException("Custom id (=0) error");
            }
        }else{
            // Ids outside 0 to 10 end here, so the array access below only ever sees a filled
            // two-element array.
            throw new RuntimeException("no such case");
        }

        // For id 0 the caller's Date objects are stored as given, while the other ids receive
        // values from PubTool's date-only helpers.
        result.dateStart = selDates[0];
        result.dateEnd = selDates[1];
        result.id = nowRangeId;
        return result;
    }

    public static class SelResult
    {
        /**
         * The id holds the same range id that was passed to getSelResult.
         */
        public int id = 0;
        public Date dateStart = null;
        public Date dateEnd = null;
        public boolean isCustomRange = false;       //true means is custom range, false means built-in range
        public boolean isMaxTimeRange = false;      //true means is all time, false means not-all-time
        /**
         * The label is taken from string resources for the preset ids, and is formatted from the
         * dates for a custom range.
         */
        public String rangeString = null;
    }

    /**
     * Returns a two-element array {start, end}; both ends come from PubTool.getNoTimeUsePool. The
     * bounds are only read for id 10, and an unknown id throws.
     */
    private static Date[] getSelExistDateRange(int rangeId, Date minSel, Date maxSel)
    {
        Date dateStart = null;
        Date dateEnd = null;

        if(rangeId == 1){
            // today
            dateStart = PubTool.getTodayNoTimeUsePool();
            dateEnd = PubTool.getTodayNoTimeUsePool();

        }else if(rangeId == 2){
            // yesterday
            dateStart = PubTool.getYesterdayNoTimeUsePool();
            dateEnd = PubTool.getYesterdayNoTimeUsePool();

        }else if(rangeId == 3){
            // tomorrow
            dateStart = PubTool.addDaysUsePool(PubTool.getTodayNoTimeUsePool(), 1);
            dateEnd = PubTool.addDaysUsePool(PubTool.getTodayNoTimeUsePool(), 1);

        }else if(rangeId == 4){
            // 1W
            dateStart = PubTool.addWeeksUsePool(PubTool.getTodayNoTimeUsePool(), -1);
            dateEnd = PubTool.addWeeksUsePool(PubTool.getTodayNoTimeUsePool(), 1);

        }else if(rangeId == 5){
            // 2W
            dateStart = PubTool.addWeeksUsePool(PubTool.getTodayNoTimeUsePool(), -2);
            dateEnd = PubTool.addWeeksUsePool(PubTool.getTodayNoTimeUsePool(), 2);

        }else if(rangeId == 6){
            // 1M
            dateStart = PubTool.addMonthsUsePool(PubTool.getTodayNoTimeUsePool(), -1);
            dateEnd = PubTool.addMonthsUsePool(PubTool.getTodayNoTimeUsePool(), 1);

        }else if(rangeId == 7){
            // 3M
            dateStart = PubTool.addMonthsUsePool(PubTool.getTodayNoTimeUsePool(), -3);
            dateEnd = PubTool.addMonthsUsePool(PubTool.getTodayNoTimeUsePool(), 3);

        }else if(rangeId == 8){
            // 6M
            dateStart = PubTool.addMonthsUsePool(PubTool.getTodayNoTimeUsePool(), -6);
            dateEnd = PubTool.addMonthsUsePool(PubTool.getTodayNoTimeUsePool(), 6);

        }else if(rangeId == 9){
            // 1Y
            dateStart = PubTool.addYearsUsePool(PubTool.getTodayNoTimeUsePool(), -1);
            dateEnd = PubTool.addYearsUsePool(PubTool.getTodayNoTimeUsePool(), 1);

        }else if(rangeId == 10){
            // all time
            dateStart = minSel;
            dateEnd = maxSel;

        }else{
            throw new RuntimeException("invalid id");
        }

        // Every branch ends here, so the time-stripping is applied to both ends of every range.
        return new Date[]{PubTool.getNoTimeUsePool(dateStart), PubTool.getNoTimeUsePool(dateEnd)};
    }



    /**
     * This equals the id for the one-week-before-and-after range.
     */
    public static final int DefaultNonCustomId = 4;

}
