package tw.com.galberia.publib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.method.DigitsKeyListener;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The shared helpers of publib: the members this project's files call.
 * The ad members (setAD, setAD_Reward_init, setAD_Reward_show) stand in for the ad service: no ad
 * network is used, they show a placeholder banner and report a reward as watched.
 */
public class PubTool
{

    private static final String DefaultLogTag = "PubLog";


    // --------------------------------------------------------------- exception ---------------------------------------------------------------

    /**
     * log the exception with the given tag, never throws
     */
    public static void handleException(String tag, Exception e)
    {
        try {
            // A null tag falls back to DefaultLogTag. The catch keeps logging itself from throwing
            // into the caller.
            Log.e(tag == null ? DefaultLogTag : tag, String.valueOf(e), e);
        }catch (Exception ignored){
        }
    }

    public static void handleException(Exception e)
    {
        handleException(DefaultLogTag, e);
    }

    /**
     * @param mayLoss   true: a real fault (logged as error); false: an expected case such as a user cancel (logged as warning)
     */
    public static void handleException(Exception e, boolean mayLoss)
    {
        try {
            if(mayLoss){
                Log.e(DefaultLogTag, String.valueOf(e), e);
            }else{
                Log.w(DefaultLogTag, String.valueOf(e), e);
            }
        }catch (Exception ignored){
        }
    }


    // --------------------------------------------------------------- interfaces ---------------------------------------------------------------

    public interface IMyOInterface<T>
    {
        T runAndReturn();
    }


    // --------------------------------------------------------------- network / ui ---------------------------------------------------------------

    /**
     * true when the device has a connected network
     */
    public static boolean checkNetworkTurnOn(Context context)
    {
        try {
            // Any exception, such as a null ConnectivityManager, is logged and gives false.
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null && ni.isConnected();
        }catch (Exception e){
            handleException(e);
            return false;
        }
    }

    /**
     * shrinks the touched view to sx/sy while pressed, restores it on release or cancel;
     * returns false so the view's click listener still runs
     */
    public static View.OnTouchListener createScaleAnimationTouchListener(float sx, float sy)
    {
        return (v, event) -> {
            // With getActionMasked a second finger reports ACTION_POINTER_DOWN/UP, so only the
            // first finger's events scale or restore.
            switch(event.getActionMasked()){
                case MotionEvent.ACTION_DOWN:
                    v.setScaleX(sx);
                    v.setScaleY(sy);
                    break;
                case MotionEvent.ACTION_UP:
                // ACTION_CANCEL also restores the size, e.g. when a scrolling parent takes over
                // the gesture and no ACTION_UP arrives.
                case MotionEvent.ACTION_CANCEL:
                    v.setScaleX(1f);
                    v.setScaleY(1f);
                    break;
            }
            return false;
        };
    }

    public static String GetEmptyStrIfNullOrOri(String str)
    {
        // A non-null string is returned as it is.
        return str == null ? "" : str;
    }

    /**
     * sizes the view group to that share of the screen; -1 leaves that side as it is
     */
    public static void setViewGroupSize(ViewGroup vg, float widthRatio, float heightRatio)
    {
        try {
            DisplayMetrics dm = vg.getContext().getResources().getDisplayMetrics();
            ViewGroup.LayoutParams lp = vg.getLayoutParams();
            if(lp == null){
                // A view not yet in a parent may have no params, so new ones start as WRAP_CONTENT
                // on both sides.
                lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            if(widthRatio >= 0){
                // The cast truncates: 0.8 of a 1080 px wide screen gives 864, and 0.333 of 1080
                // gives 359.
                lp.width = (int)(dm.widthPixels * widthRatio);
            }
            if(heightRatio >= 0){
                lp.height = (int)(dm.heightPixels * heightRatio);
            }
            vg.setLayoutParams(lp);
        }catch (Exception e){
            handleException(e);
        }
    }

    /**
     * digits, the locale's minus sign and its decimal separator
     */
    public static DigitsKeyListener getDigitsKeyListener_num_locMinSign_locDecSep()
    {
        DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();
        // Only the set of characters is limited, not their order, so input such as "1-2" is
        // accepted.
        return DigitsKeyListener.getInstance("0123456789" + dfs.getMinusSign() + dfs.getDecimalSeparator());
    }


    // --------------------------------------------------------------- dates ---------------------------------------------------------------
    // The "UsePool" members take a fresh Calendar on each call (no shared pool), so they are thread-safe.

    public static Date getTodayNoTimeUsePool()
    {
        // Today is taken in the default time zone, and each call builds its own Calendar.
        return getNoTimeUsePool(new Date());
    }

    public static Date getYesterdayNoTimeUsePool()
    {
        return getDateNoTimeUsePool(-1);
    }

    /**
     * today plus that many days, at midnight
     */
    public static Date getDateNoTimeUsePool(int days)
    {
        return addDaysUsePool(getTodayNoTimeUsePool(), days);
    }

    /**
     * midnight of that day
     */
    public static Date getNoTimeUsePool(Date date)
    {
        return atTimeOfDay(date, 0, 0, 0);
    }

    /**
     * the last second of that day (23:59:59.000)
     */
    public static Date getLastSecUsePool(Date date)
    {
        // Milliseconds are zeroed, so times within the final second after 23:59:59.000 compare as
        // later than the result.
        return atTimeOfDay(date, 23, 59, 59);
    }

    private static Date atTimeOfDay(Date date, int hour, int minute, int second)
    {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, second);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static Date addDaysUsePool(Date date, int days)
    {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addWeeksUsePool(Date date, int weeks)
    {
        return add(date, Calendar.WEEK_OF_YEAR, weeks);
    }

    public static Date addMonthsUsePool(Date date, int months)
    {
        // Calendar.add carries into larger fields. A day missing from the target month becomes
        // that month's last day, e.g. day 31 plus one month in a 30-day month gives day 30.
        return add(date, Calendar.MONTH, months);
    }

    public static Date addYearsUsePool(Date date, int years)
    {
        return add(date, Calendar.YEAR, years);
    }

    private static Date add(Date date, int field, int amount)
    {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(field, amount);
        return c.getTime();
    }

    public static boolean isSameDateUsePool(Date d1, Date d2)
    {
        Calendar c1 = Calendar.getInstance();
        c1.setTime(d1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(d2);
        // Compares calendar days in the default time zone, ignoring the time of day.
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * {year, month (0-11), day of month}
     */
    public static int[] getYearMonthDayUsePool(Date date)
    {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // The month is 0-based (0 is January), matching DatePicker.updateDate.
        return new int[]{c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)};
    }

    /**
     * @param format    3: medium date (e.g. "Aug 1, 2026"); 20: short date (e.g. "8/1/26"); others: medium date and time
     */
    @SuppressWarnings("deprecation")
    public static String getDateTimeString(Context context, Date date, int format)
    {
        // Uses the app's configured locale, the first in the list from Android N on. This can
        // differ from the Locale.getDefault used by getColon.
        Locale locale = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
                ? context.getResources().getConfiguration().getLocales().get(0)
                : context.getResources().getConfiguration().locale;
        DateFormat df;
        if(format == 3){
            df = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
        }else if(format == 20){
            df = DateFormat.getDateInstance(DateFormat.SHORT, locale);
        }else{
            df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
        }
        return df.format(date);
    }

    /**
     * the colon between a label and its value: full-width for Chinese/Japanese, ": " otherwise
     */
    public static String getColon()
    {
        String lang = Locale.getDefault().getLanguage();
        // The full-width colon carries no trailing space.
        return ("zh".equals(lang) || "ja".equals(lang)) ? "：" : ": ";
    }


    // --------------------------------------------------------------- XOR ---------------------------------------------------------------

    /**
     * XOR of the text (UTF-8) with the key, carried as Base64 text; decode(encode(s, k), k) == s
     */
    public static class StringXORer
    {
        public static String encode(String text, String key)
        {
            // NO_WRAP adds no line breaks, so the result stays on one line.
            return Base64.encodeToString(xor(text.getBytes(StandardCharsets.UTF_8), key.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        }

        public static String decode(String text, String key)
        {
            // Text that is not valid Base64 makes Base64.decode throw IllegalArgumentException.
            return new String(xor(Base64.decode(text, Base64.NO_WRAP), key.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        }

        private static byte[] xor(byte[] a, byte[] key)
        {
            byte[] out = new byte[a.length];
            for(int i = 0; i < a.length; i++){
                // The key repeats: with a 3-byte key, input byte 4 uses key byte 1. For any
                // non-empty text the key must hold at least one byte, since i % 0 throws.
                out[i] = (byte)(a[i] ^ key[i % key.length]);
            }
            return out;
        }
    }


    // --------------------------------------------------------------- ads (stand-in for the ad service) ---------------------------------------------------------------

    /**
     * Stand-in for the ad service's banner: hides the container while noAdDeadline lies ahead,
     * otherwise shows a placeholder banner (a TextView "Ad" on a coloured background) in it.
     * adSizeType and the boolean are the ad service's options; the stand-in does not use them.
     */
    public static void setAD(Activity activity, float adSizeType, ViewGroup container, long noAdDeadline, boolean flag)
    {
        setAD((Context)activity, container, noAdDeadline, flag);
    }

    /**
     * Stand-in for the ad service's banner; see setAD(Activity, float, ViewGroup, long, boolean).
     */
    public static void setAD(Context context, ViewGroup container, long noAdDeadline, boolean flag)
    {
        try {
            if(container == null){
                return;
            }
            // Cleared first, so repeated calls never stack more than one banner in the container.
            container.removeAllViews();
            // noAdDeadline is a wall-clock time in milliseconds, and the banner shows again from
            // that exact instant on.
            if(System.currentTimeMillis() < noAdDeadline){
                container.setVisibility(View.GONE);
            }else{
                TextView tv = new TextView(context);
                tv.setText("Ad");
                tv.setGravity(Gravity.CENTER);
                tv.setTextColor(Color.WHITE);
                tv.setBackgroundColor(Color.rgb(0x60, 0x7D, 0x8B));
                container.addView(tv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                container.setVisibility(View.VISIBLE);
            }
        }catch (Exception e){
            handleException(e);
        }
    }

    /**
     * called with the loaded reward ad object
     */
    public interface IAdRewardLoaded
    {
        void onLoaded(Object loadedAdObject);
    }

    /**
     * Stand-in for the ad service's reward-ad loading: hands the callback a placeholder loaded reward at once.
     */
    public static void setAD_Reward_init(Activity activity, IAdRewardLoaded onLoaded)
    {
        // The callback runs on the caller's thread before this method returns.
        onLoaded.onLoaded(new Object());
    }

    /**
     * Stand-in for the ad service's reward-ad showing: reports onDone at once, as if the ad was watched.
     */
    public static void setAD_Reward_show(Activity activity, Object rewardObj, Runnable onDone, Runnable onClosed, Runnable onFailed)
    {
        // Only onDone runs, and it runs synchronously. onClosed and onFailed are never called, and
        // rewardObj and activity are not read.
        onDone.run();
    }

}
