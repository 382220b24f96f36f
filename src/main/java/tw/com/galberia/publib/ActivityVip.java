/*
 * Runs the membership page: ad-free and feature deadlines are kept in SharedPreferences,
 * optionally merged with an encoded description on a Google Drive file, extended by consuming
 * Google Play in-app purchases and raised from purchase history, and the purchasable products are
 * listed with prices. Every refresh goes through update(), which the SubThread started in onResume
 * runs on the UI thread whenever doUpdateInTimerFlag is set, at most once per 3000 ms. update()
 * chains async steps: network check, Drive merge, billing connection, owned purchases,
 * consumption, history, a second Drive merge, then prices. Each step returns to the UI thread, and
 * failures show btnError over btnBlock.
 */
package tw.com.galberia.publib;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * 升級會員頁
 */
public class ActivityVip extends AppCompatActivity implements PurchasesUpdatedListener {
	/**
	 * Signed-in Google account. onActivityResult sets it from the sign-in result and requestLogin
	 * clears it. Its account builds the Drive credential and its id is the key for encoding the
	 * Drive description, so Drive steps need it non-null while sync is on.
	 */
	private GoogleSignInAccount account;
	/**
	 * Rebuilt around a fresh Drive service on every saveCompareToGDrive call, then used for the
	 * file query and for the rewrite that may follow it.
	 */
	private DriveServiceHelper driveServiceHelper;
	/**
	 * Ad container filled by PubTool.setAD; kept so each refresh can call setAD again with the
	 * latest no-ad deadline.
	 */
	private ViewGroup vgAd;
	/**
	 * Created lazily in update after the first successful Drive or local merge, with this activity
	 * as purchase listener. It is ended and nulled in onDestroy. doBuyClick and the consume step
	 * use it after that point.
	 */
	private BillingClient billingClient;
	private ProgressBar pb;
	private CheckBox cbSync;
	private Button btn1d, btn1, btn2, btn3,btn_sf_1;
	private Button btnSync;
	private Button btnError;//出現連接或處理錯誤
    /**
     * Shown when the last purchase scan found a pending purchase; the timer thread checks its
     * visibility once a minute to force another refresh.
     */
    private Button btnPendingWarm;
    /**
     * Blocker shown while a refresh runs and left visible on failures; only the success paths hide
     * it.
     */
    private Button btnBlock;
    private CardView cv1d, cv1, cv2, cv3,cv_sf_1;
	private TextView tvStatus, tvStatusContent,tvStatusContent_sf;
	private TextView tv1d_desc,tv_sf_1_desc;
	private TextView tv1d, tv1d_a, tv1, tv1_a, tv2, tv2_a, tv3, tv3_a,tv_sf_1, tv_sf_1_a;
	private TextView tvInfo;
	/**
	 * Product details filled by the price query in update. Each stays null until its product is
	 * returned, and doBuyClick does nothing for a null one.
	 */
	private SkuDetails skuDetails1;
	private SkuDetails skuDetails2;
	private SkuDetails skuDetails3;
	private SkuDetails skuDetails_sf_1;

	/**
	 * Timer thread started in onResume and cancelled in onPause or by the next onResume.
	 */
	private SubThread currentSubThread = null;
	/**
	 * Held by the timer thread for its whole run, so a new thread waits here until a cancelled
	 * predecessor notices the cancel and exits.
	 */
	private Object lockObj = new Object();
	/**
	 * True between onStart and onStop. Error and cancel toasts are shown only then, while logging
	 * happens regardless.
	 */
	private boolean isBetweenStartStop = false;

	/**
	 * Number of status-area clicks, each within 3000 ms of the one before, plus the time of the
	 * last click. Seven in a row open the function-code dialog.
	 */
	private int statusContinuousClickCount = 0;
	private long statusLastClickTime = 0;

	//選項id
	private final static String NO_AD_1_YEAR = "no_ad_1_year";
	private final static String NO_AD_2_YEAR = "no_ad_2_year";
	private final static String NO_AD_3_YEAR = "no_ad_3_year";
	private final static String SPECIFIC_FEATURES_1_YEAR = "specific_features_1_year";

	/**
	 * Refresh request flag. Actions and callbacks set it, and only the timer thread clears it,
	 * with compareAndSet right before update. Many requests made between two polls therefore
	 * collapse into one refresh.
	 */
	final AtomicBoolean doUpdateInTimerFlag = new AtomicBoolean(false);
	/**
	 * Time the timer last started a refresh; keeps refreshes at least 3000 ms apart.
	 */
	private long comsumeUpdateTime=0;

	/**
	 * Rewarded-ad object delivered by PubTool.setAD_Reward_init. Non-null means the one-day button
	 * can play it. Every show outcome resets it to null, so startSetReward asks for a new one on
	 * the next successful refresh.
	 */
	private Object rewardObj=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publib_activity_vip);

		//add code
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Applies ads from the stored no-ad deadline before any network step. The assignment
        // inside the call keeps the container in vgAd for later refreshes.
        PubTool.setAD(this, 3, vgAd = findViewById(R.id.publib_activity_vip_fl_adView), getNoAdDeadlineTime(), true);

		//findViewById
		cv1d = findViewById(R.id.publib_activity_vip_cv_1d);
		cv1 = findViewById(R.id.publib_activity_vip_cv_1y);
		cv2 = findViewById(R.id.publib_activity_vip_cv_2y);
		cv3 = findViewById(R.id.publib_activity_vip_cv_3y);
		cv_sf_1 = findViewById(R.id.publib_activity_vip_cv_sf_1y);
		tv1d = findViewById(R.id.publib_activity_vip_tv_1d);
		tv1d_a = findViewById(R.id.publib_activity_vip_tv_1d_amount);
        tv1d_desc = findViewById(R.id.publib_activity_vip_tv_1d_desc);
		tv1 = findViewById(R.id.publib_activity_vip_tv_1y);
		tv1_a = findViewById(R.id.publib_activity_vip_tv_1y_amount);
		tv2 = findViewById(R.id.publib_activity_vip_tv_2y);
		tv2_a = findViewById(R.id.publib_activity_vip_tv_2y_amount);
		tv3 = findViewById(R.id.publib_activity_vip_tv_3y);
		tv3_a = findViewById(R.id.publib_activity_vip_tv_3y_amount);
		tv_sf_1 = findViewById(R.id.publib_activity_vip_tv_sf_1y);
		tv_sf_1_a = findViewById(R.id.publib_activity_vip_tv_sf_1y_amount);
		tv_sf_1_desc = findViewById(R.id.publib_activity_vip_tv_sf_1y_desc);
		tvStatus = findViewById(R.id.publib_activity_vip_tv_status);
		tvStatusContent = findViewById(R.id.publib_activity_vip_tv_status_content);
		tvStatusContent_sf = findViewById(R.id.publib_activity_vip_tv_status_sf_content);
		tvInfo = findViewById(R.id.publib_activity_vip_tv_info);
		cbSync = findViewById(R.id.publib_activity_vip_cb_auto_sync);
		btnSync = findViewById(R.id.publib_activity_vip_btn_auto_sync);
		btnError = findViewById(R.id.publib_activity_vip_btn_error);
        btnPendingWarm = findViewById(R.id.publib_activity_vip_btn_warm);
		btn1d = findViewById(R.id.publib_activity_vip_btn_1d);
		btn1 = findViewById(R.id.publib_activity_vip_btn_1y);
		btn2 = findViewById(R.id.publib_activity_vip_btn_2y);
		btn3 = findViewById(R.id.publib_activity_vip_btn_3y);
		btn_sf_1 = findViewById(R.id.publib_activity_vip_btn_sf_1y);
		btnBlock = findViewById(R.id.publib_activity_vip_btn_block_view);
		pb = findViewById(R.id.publib_activity_vip_pb);

		// Passes the text views and buttons to the enlargement hook, which is empty in this class.
		onRequireEnlargeTextWhenInit(tvStatus, tvStatusContent,tvStatusContent_sf, cbSync, tv1d, tv1d_a, tv1d_desc, tv1, tv1_a, tv2, tv2_a, tv3, tv3_a,tv_sf_1, tv_sf_1_a,tv_sf_1_desc, tvInfo, btn1d, btn1, btn2, btn3);//Enlarge

		//setText
        tv_sf_1_desc.setText(getSpecificFeaturesDesc());
		// Placeholder status text until a refresh writes the real deadlines.
		tvStatusContent.setText(" - ");
        tvStatusContent_sf.setText(" - ");
        // The feature status line shows only when getSpecificFeaturesEnabled is true, and that
        // method returns false in this class.
        tvStatusContent_sf.setVisibility(getSpecificFeaturesEnabled()? View.VISIBLE:View.GONE);
		// Error text joins two string resources; the button stays hidden until a refresh step
		// fails.
		btnError.setText(getString(R.string.connection_or_service_exception)/*"連接或處理問題"*/ + " (" + getString(R.string.please_check_your_internet_connection)/*"請檢查您的網路連接!"*/ + ")");

		//setVisibility
		btnError.setVisibility(View.GONE);
		btnPendingWarm.setVisibility(View.GONE);
		// Product cards start hidden except the three-year one. The price query shows each card
		// once its product is returned, and update resets them to this layout before every query.
		cv1d.setVisibility(View.GONE);
		cv1.setVisibility(View.GONE);
		cv2.setVisibility(View.GONE);
		cv3.setVisibility(View.VISIBLE);
		cv_sf_1.setVisibility(View.GONE);

		// One-day ad-free button: plays the loaded rewarded ad if one is held. Otherwise it asks
		// the user to wait and requests a refresh, which loads an ad through startSetReward.
		btn1d.setOnClickListener(p ->
		{
            if (rewardObj!=null)//如果有使用激勵影片
            {
                PubTool.setAD_Reward_show(this, rewardObj, () ->
                {
                    //激勵影片播放完成
                    this.rewardObj=null;
                    // Adds one day to the later of now and the stored deadline with
                    // addDaysUsePool, then passes the result through getLastSecUsePool. An expired
                    // deadline is extended from the current time; one three days ahead is extended
                    // from that deadline. No refresh is requested, so status text and ads change
                    // on the next refresh.
                    setNoAdDeadlineTime(PubTool.getLastSecUsePool(PubTool.addDaysUsePool(getMaxWithNowTime(new Date(getNoAdDeadlineTime())),1)).getTime());
                }, () ->
                {
                    //激勵影片播放給關閉了
                    this.rewardObj=null;
                }, () ->
                {
                    //激勵影片播放失敗
                    this.rewardObj=null;
                });
            }
            else
            {
                // No rewarded ad is held yet; the refresh requested here runs startSetReward again
                // once prices load.
                Toast.makeText(this, R.string.please_try_again_later,Toast.LENGTH_SHORT).show();
                doUpdateInTimerFlag.set(true);
            }
        });
		// Paid products launch the billing flow with the details from the last price query.
		btn1.setOnClickListener(p -> doBuyClick(skuDetails1));
		btn2.setOnClickListener(p -> doBuyClick(skuDetails2));
		btn3.setOnClickListener(p -> doBuyClick(skuDetails3));
		btn_sf_1.setOnClickListener(p -> doBuyClick(skuDetails_sf_1));

		// Listener shared by the three status views. It counts quick successive clicks and, from
		// the seventh on, opens a dialog asking for a function code.
		View.OnClickListener onClickListener_statusContent=v->
        {
            try
            {
                // A gap over 3000 ms restarts the streak at 1. Example: clicks at 0, 2.5 s and 4 s
                // count 1, 2, 3, and a click at 8 s starts again at 1.
                long clickTime = System.currentTimeMillis();
                //例：3秒內每次點擊
                if ((clickTime - statusLastClickTime) > 3000)
                    statusContinuousClickCount = 1;
                else
                    statusContinuousClickCount += 1;
                statusLastClickTime=clickTime;
                //例：連續每次此點擊
                if (statusContinuousClickCount >= 7)//每次間隔3秒內，連續點7下
                {
                    // The streak is not reset after the dialog opens, so every further click
                    // within 3000 ms opens another dialog.
                    DialogInputText dlg = new DialogInputText(ActivityVip.this, InputType.TYPE_CLASS_TEXT, getString(R.string.please_enter_the_function_code)/*"請輸入功能代碼："*/, "")
                        {
                            @Override
                            protected void OnTextInputDone(String input)
                            {
                                super.OnTextInputDone(input);
                                try
                                {
                                    // Builds a number from two fields of today's date, so the
                                    // values that pass the check below change from day to day.
                                    int[] vs = PubTool.getYearMonthDayUsePool(PubTool.getTodayNoTimeUsePool());
                                    long today = vs[1] + 1 + vs[2] * 100;
                                    // Splits on every non-digit character and keeps empty fields.
                                    // Fewer than four fields, or an empty field, makes a parse
                                    // throw, which the catch below reports as invalid input.
                                    String[] arr = input.split("\\D", -1);
                                    // Each of the first three fields is XORed with the day value.
                                    // A match on any one of them is enough, and the fourth field
                                    // then selects the action.
                                    long i0 = today ^ Long.parseLong(arr[0]);
                                    long i1 = today ^ Long.parseLong(arr[1]);
                                    long i2 = today ^ Long.parseLong(arr[2]);
                                    long code = Long.parseLong(arr[3]);
                                    if (i0 == 8270 || i1 == 8270 || i2 == 8270)
                                    {
                                        if (code == 2878)//一年會員
                                        {
                                            // Each accepted code replaces the stored deadline with
                                            // a fixed number of years added to
                                            // PubTool.getDateNoTimeUsePool(1). Unlike a purchase,
                                            // it does not extend from the current deadline.
                                            long deadline = PubTool.addYearsUsePool(PubTool.getDateNoTimeUsePool(1), 1).getTime();
                                            setNoAdDeadlineTime(deadline);
                                            Toast.makeText(ActivityVip.this, getString(R.string.done), Toast.LENGTH_SHORT).show();
                                            doUpdateInTimerFlag.set(true);
                                        } else if (code == 1566)//二年會員
                                        {
                                            long deadline = PubTool.addYearsUsePool(PubTool.getDateNoTimeUsePool(1), 2).getTime();
                                            setNoAdDeadlineTime(deadline);
                                            Toast.makeText(ActivityVip.this, getString(R.string.done), Toast.LENGTH_SHORT).show();
                                            doUpdateInTimerFlag.set(true);
                                        } else if (code == 4185)//三年會員
                                        {
                                            long deadline = PubTool.addYearsUsePool(PubTool.getDateNoTimeUsePool(1), 3).getTime();
                                            setNoAdDeadlineTime(deadline);
                                            Toast.makeText(ActivityVip.this, getString(R.string.done), Toast.LENGTH_SHORT).show();
                                            doUpdateInTimerFlag.set(true);
                                        } else if (code == 2927)//十年會員
                                        {
                                            long deadline = PubTool.addYearsUsePool(PubTool.getDateNoTimeUsePool(1), 10).getTime();
                                            setNoAdDeadlineTime(deadline);
                                            Toast.makeText(ActivityVip.this, getString(R.string.done), Toast.LENGTH_SHORT).show();
                                            doUpdateInTimerFlag.set(true);
                                        }
                                        else if (code == 7946)//特色選單1年會員
                                        {
                                            long deadline = PubTool.addYearsUsePool(PubTool.getDateNoTimeUsePool(1), 1).getTime();
                                            // These two codes set the feature deadline instead of
                                            // the no-ad one.
                                            setSpecificFeaturesDeadlineTime(deadline);
                                            Toast.makeText(ActivityVip.this, getString(R.string.done), Toast.LENGTH_SHORT).show();
                                            doUpdateInTimerFlag.set(true);
                                        }
                                        else if (code == 7003)//特色選單3年會員
                                        {
                                            long deadline = PubTool.addYearsUsePool(PubTool.getDateNoTimeUsePool(1), 3).getTime();
                                            setSpecificFeaturesDeadlineTime(deadline);
                                            Toast.makeText(ActivityVip.this, getString(R.string.done), Toast.LENGTH_SHORT).show();
                                            doUpdateInTimerFlag.set(true);
                                        }
                                        else
                                        {
                                            // The day check passed, but the fourth field matches
                                            // none of the codes.
                                            Toast.makeText(ActivityVip.this, R.string.input_error, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    else
                                    {
                                        Toast.makeText(ActivityVip.this, R.string.input_error, Toast.LENGTH_SHORT).show();
                                    }
                                }
                                catch (Exception ex)
                                {
                                    // Parse failures end here: the exception is reported and the
                                    // user sees an invalid-input toast.
                                    PubTool.handleException(ex);
                                    Toast.makeText(ActivityVip.this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                                }

                            }
                        };
                    dlg.show();
                }
            }
            catch (Exception ex)
            {
                PubTool.handleException(ex);
            }
        };
		// All three status views share one listener, so clicks on any of them add to the same
		// streak.
		tvStatus.setOnClickListener(onClickListener_statusContent);
        tvStatusContent.setOnClickListener(onClickListener_statusContent);
        tvStatusContent_sf.setOnClickListener(onClickListener_statusContent);

		btnSync.setOnClickListener(v ->
		{
			// Flips the checkbox state, stores it, then requests a refresh. Turning sync on while
			// signed out makes that refresh start sign-in.
			boolean flag=!cbSync.isChecked();
			setAutoSyncWithGDrive(flag);
			cbSync.setChecked(flag);
			doUpdateInTimerFlag.set(true);
		});
		// Inserts the new-format sync file name into the info text.
		tvInfo.setText(getString(R.string.vip_info_____).replace("###", getSyncFileName(this, true)));
	}

	/**
	 * Name of the Drive sync file. forNew selects the v2 name, which is written with both
	 * deadlines. The other name is only read, and only for the no-ad deadline.
	 */
	private static String getSyncFileName(Context context,boolean forNew)
	{
		return (forNew? context.getString(R.string.app_name_const) + "_VIP_DATA_v2.bin" : context.getString(R.string.app_name_const) + "_VIP_DATA.bin");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.publib_menu_2, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Home goes through onBackPressed so the sync reminder can appear. The refresh item only
		// sets the flag, so the timer runs it within about a second, subject to the 3000 ms
		// spacing.
		int id = item.getItemId();
		if(id == android.R.id.home)
		{
			onBackPressed();
			return true;
		}
		else if(id == R.id.publib_menu_2_refresh)
		{
			doUpdateInTimerFlag.set(true);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	//next
	private void doBuyClick(SkuDetails skuDetails)
	{
		// Null until the price query returns that product; a click on a button without details
		// does nothing.
		if(skuDetails != null)
		{
			BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
			// Only a failure to launch is reported here; the purchase outcome arrives later in
			// onPurchasesUpdated.
			BillingResult responseCode = billingClient.launchBillingFlow(ActivityVip.this, billingFlowParams);
			if(responseCode.getResponseCode() != BillingClient.BillingResponseCode.OK)
			{
				Toast.makeText(ActivityVip.this, /*"錯誤"*/getString(R.string.error) + " (#" + responseCode.getResponseCode() + "):" + responseCode.getDebugMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		try
        {
            // Requests an immediate refresh for the new thread to pick up.
            doUpdateInTimerFlag.set(true);
            // Cancels a thread left from an earlier resume. The old thread exits at its next
            // cancel check, and the new one waits on lockObj until then.
            if (currentSubThread != null && !currentSubThread.getCanceled())
            {
                currentSubThread.cancel();
                Log.d("PubLog", "取消當前執行緒," + currentSubThread.getId());
            }
            (currentSubThread = new SubThread()
            {
                @Override
                public void run()
                {
                    super.run();
                    try
                    {
                        // Blocks until a cancelled predecessor, which held the lock for its whole
                        // loop, has returned.
                        synchronized (lockObj)
                        {
                            // Runs until cancelled. Each pass polls the flag once per second for
                            // 60 seconds, then does the once-a-minute pending check.
                            while(true)
                            {
                                for (int i = 0; i < 60; i++)
                                {
                                    if (getCanceled())
                                        break;

                                    // Only schedules a UI task; the time check, the flag clear and
                                    // update all run together on the UI thread.
                                    if (doUpdateInTimerFlag.get())
                                    {
                                        runOnUiThread(() ->
                                        {
                                            try
                                            {
                                                // Checked again because the task may run after
                                                // onPause has cancelled this thread.
                                                if (getCanceled())
                                                    return;
                                                long nowTime = System.currentTimeMillis();
                                                // Example: with the last refresh at 10 000 ms, a
                                                // flag seen at 12 000 ms or 13 000 ms stays set
                                                // (2000 and 3000 are not over 3000), and the poll at
                                                // about 14 000 ms runs update.
                                                if ((nowTime - comsumeUpdateTime) > 3000)//這是控制更新頻率，至少需間隔X毫秒做下次更新
                                                {
                                                    // Clearing and deciding in one step means a second
                                                    // queued task finds the flag false and skips update,
                                                    // while a flag set again after this point is kept
                                                    // for a later poll.
                                                    if (doUpdateInTimerFlag.compareAndSet(true, false))
                                                    {
                                                        comsumeUpdateTime = nowTime;
                                                        update();
                                                    }
                                                }
                                            }
                                            catch (Exception ex)
                                            {
                                                PubTool.handleException(ex);
                                            }
                                        });
                                    }
                                    // cancel does not interrupt this sleep, so a cancelled thread
                                    // can take up to a second to notice.
                                    Thread.sleep(1000);//睡1秒
                                }
                                if (getCanceled())
                                    return;
                                runOnUiThread(() ->
                                {
                                    try
                                    {
                                        //每一分鐘檢查一次
                                        if (getCanceled())
                                            return;
                                        // While the pending notice is visible, a refresh is
                                        // requested every minute so a purchase that completes
                                        // later is picked up without a callback.
                                        if (btnPendingWarm.getVisibility() == View.VISIBLE)//如果有待處理就重新整理,，，用來處理未等到交易回復
                                            doUpdateInTimerFlag.set(true);
                                    }
                                    catch (Exception ex)
                                    {
                                        PubTool.handleException(ex);
                                    }
                                });
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        PubTool.handleException(ex);
                    }
                }
            }).start();
        }
		catch (Exception ex)
		{
			PubTool.handleException(ex);
		}


	}

	@Override
	protected void onPause()
	{
		// Stops the timer when leaving the foreground; onResume starts a new one.
		super.onPause();
		//如果執行緒沒有關閉就加以關閉掉
		if(currentSubThread != null && !currentSubThread.getCanceled())
		{
			currentSubThread.cancel();
			Log.d("PubLog", "取消當前執行緒," + currentSubThread.getId());
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Marks the page as visible so callbacks may show toasts.
		isBetweenStartStop = true;
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Later callbacks still update views and storage but show no toasts.
		isBetweenStartStop = false;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Releases the billing connection; update builds a new client only while this field is
		// null.
		if(billingClient != null)
		{
			billingClient.endConnection();
			billingClient = null;
		}
	}

	@Override
	public void onPurchasesUpdated(BillingResult responseCode, List<Purchase> purchase)
	{
		try
		{
			// Purchases are not granted here. The refresh requested here re-queries owned
			// purchases and consumes them in billingClientStartConn, so this method only reports
			// the outcome.
			doUpdateInTimerFlag.set(true);
			if(responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK && purchase != null)
			{
				Log.d("PubLog", "onPurchasesUpdated():OK");
			}
			else if(responseCode.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)
			{
				// Cancel and error toasts appear only while the page is visible.
				if(isBetweenStartStop)
					Toast.makeText(ActivityVip.this, /*"交易取消"*/getString(R.string.cancelled), Toast.LENGTH_SHORT).show();
				Log.d("PubLog", "onPurchasesUpdated():USER_CANCELED");
			}
			else
			{
				if(isBetweenStartStop)
					Toast.makeText(ActivityVip.this, /*"錯誤"*/getString(R.string.error) + " (#" + responseCode.getResponseCode() + ") " + responseCode.getDebugMessage(), Toast.LENGTH_SHORT).show();
				Log.d("PubLog", "onPurchasesUpdated():OTHER ERROR," + responseCode.getResponseCode() + "," + responseCode.getDebugMessage());
			}
		}
		catch(Exception ex)
		{
			PubTool.handleException(ex);
		}
	}

	/**
	 * One full refresh. After the sign-in and network checks it merges local deadlines with Drive,
	 * then connects billing, which consumes purchases, reads history and merges with Drive again.
	 * It then loads prices. With sync on and no account it only starts sign-in. The progress bar
	 * and blocker stay up until the sign-in result requests another refresh.
	 */
	private void update()//關鍵
	{
		try
		{
			Log.d("PubLog", "update()...");
			// Reapplies ads with the stored deadline at the start, and again wherever a later step
			// changes it.
			PubTool.setAD(this, 3, vgAd, getNoAdDeadlineTime(), true);// UI 有更新時重新 setAD
			pb.setVisibility(View.VISIBLE);
			btnBlock.setVisibility(View.VISIBLE);
			btnError.setVisibility(View.GONE);
			// Syncs the checkbox with the stored setting, which a failed sign-in may have turned
			// off.
			cbSync.setChecked(getAutoSyncWithGDrive());

			//如果要求自動同步，但沒有登入
			if(getAutoSyncWithGDrive() && account == null)
			{
				// Ends this refresh; onActivityResult requests the next one.
				requestLogin();
				Log.d("PubLog", "要求登入");
			}
			else
			{
				// The network check runs off the UI thread; its callback arrives on the UI thread.
				isInternetWorking((success, message, arg) ->
				{
					if(!success)
					{
						pb.setVisibility(View.GONE);
						btnBlock.setVisibility(View.VISIBLE);
						btnError.setVisibility(View.VISIBLE);
					}
					else
					{
						// First Drive merge. With sync off it returns the local values unchanged.
						// With sync on it returns the later of the local and cloud value for each
						// deadline, writing to Drive when needed.
						saveCompareToGDrive(getNoAdDeadlineTime(), getSpecificFeaturesDeadlineTime(),(isSuccess, msg, deadLineOne, deadLineTwo)->
						{
							try
							{
								runOnUiThread(() ->
								{
									try
									{
										if(isSuccess)
										{
											// Stores the merged deadlines before the consume and
											// history steps read them from storage.
											setNoAdDeadlineTime(deadLineOne);
                                            PubTool.setAD(this, 3, vgAd, getNoAdDeadlineTime(), true);// UI 有更新時重新 setAD
                                            setSpecificFeaturesDeadlineTime(deadLineTwo);

                                            // The client is created once and reused, but
                                            // startConnection runs on every refresh.
                                            if(billingClient == null)
                                                billingClient = BillingClient.newBuilder(ActivityVip.this).enablePendingPurchases().setListener(ActivityVip.this).build();
                                            // The price query runs only if the whole purchase
                                            // chain succeeds; a failure inside shows the error
                                            // state and stops there.
                                            billingClientStartConn(() ->
                                            {
                                                try
                                                {
                                                    runOnUiThread(() ->
                                                    {
                                                        try
                                                        {
                                                            //先給個初步設定「無廣告到期時間、tvStatusContent」
                                                            Date deadLine = new Date(getNoAdDeadlineTime());
                                                            // A deadline in the past, or the default 0, means
                                                            // ads are on.
                                                            if (deadLine.getTime() < System.currentTimeMillis())
                                                            {
                                                                tvStatusContent.setText("• " + getString(R.string.ad_is_working)/*"廣告正常中"*/);
                                                                tvStatusContent.setTextColor(Color.BLACK);
                                                            } else
                                                            {
                                                                tvStatusContent.setText("• " + getString(R.string.no_ads)/*"無廣告"*/ + " (" + getString(R.string.end)/*"結束"*/ + PubTool.getColon()/*"："*/ + PubTool.getDateTimeString(this, PubTool.getNoTimeUsePool(deadLine), 3) + ")");
                                                                tvStatusContent.setTextColor(Color.BLUE);
                                                            }
                                                            //再設定「特色功能到期時間、tvStatusContent_sf」
                                                            Date deadLine_sf = new Date(getSpecificFeaturesDeadlineTime());
                                                            if (deadLine_sf.getTime() < System.currentTimeMillis())
                                                            {
                                                                tvStatusContent_sf.setText("• " + getString(R.string.specific_features_disabled));
                                                                tvStatusContent_sf.setTextColor(Color.BLACK);
                                                            } else
                                                            {
                                                                tvStatusContent_sf.setText("• " + getString(R.string.specific_features_enabled)+ " (" + getString(R.string.end)/*"結束"*/ + PubTool.getColon()/*"："*/ + PubTool.getDateTimeString(this, PubTool.getNoTimeUsePool(deadLine_sf), 3) + ")");
                                                                tvStatusContent_sf.setTextColor(Color.BLUE);
                                                            }

                                                            //再給各個購買的項目文字設定
                                                            Date startDate = getMaxWithNowTime(deadLine);
                                                            // Card end dates count from the later of now and the
                                                            // current deadline, the same base a consumed
                                                            // purchase extends from. Example: with a deadline
                                                            // two months ahead, the one-year card shows that
                                                            // deadline plus one year.
                                                            Date startDate_sf_1 = getMaxWithNowTime(deadLine_sf);
                                                            tv1.setText(getString(R.string.no_ads_for_one_year)/*"無廣告 一年"*/ + "\n(" + getString(R.string.end)/*"結束"*/ + PubTool.getColon()/*"："*/ + PubTool.getDateTimeString(this, PubTool.addYearsUsePool(startDate, 1), 3) + ")");
                                                            tv2.setText(getString(R.string.no_ads_for_two_years)/*"無廣告 兩年"*/ + "\n(" + getString(R.string.end)/*"結束"*/ + PubTool.getColon()/*"："*/ + PubTool.getDateTimeString(this, PubTool.addYearsUsePool(startDate, 2), 3) + ")");
                                                            tv3.setText(getString(R.string.no_ads_for_three_years)/*"無廣告 三年"*/ + "\n(" + getString(R.string.end)/*"結束"*/ + PubTool.getColon()/*"："*/ + PubTool.getDateTimeString(this, PubTool.addYearsUsePool(startDate, 3), 3) + ")");
                                                            tv_sf_1.setText(getString(R.string.specific_features_for_one_year) + "\n(" + getString(R.string.end)/*"結束"*/ + PubTool.getColon()/*"："*/ + PubTool.getDateTimeString(this, PubTool.addYearsUsePool(startDate_sf_1, 1), 3) + ")");


                                                            // Asks for all four in-app products in one request.
                                                            List<String> skuList = new ArrayList<>();
                                                            skuList.add(NO_AD_1_YEAR);
                                                            skuList.add(NO_AD_2_YEAR);
                                                            skuList.add(NO_AD_3_YEAR);
                                                            skuList.add(SPECIFIC_FEATURES_1_YEAR);
                                                            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                                                            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                                                            // Resets prices and buttons before the query, so a
                                                            // product missing from the answer keeps a disabled
                                                            // button and no price.
                                                            pb.setVisibility(View.VISIBLE);
                                                            btnBlock.setVisibility(View.VISIBLE);
                                                            btnError.setVisibility(View.GONE);
                                                            tv1_a.setText("$ - ");
                                                            btn1.setEnabled(false);
                                                            cv1.setVisibility(View.GONE);
                                                            tv2_a.setText("$ - ");
                                                            btn2.setEnabled(false);
                                                            cv2.setVisibility(View.GONE);
                                                            tv3_a.setText("$ - ");
                                                            btn3.setEnabled(false);
                                                            cv3.setVisibility(View.VISIBLE);
                                                            tv_sf_1_a.setText("$ - ");
                                                            btn_sf_1.setEnabled(false);
                                                            cv_sf_1.setVisibility(View.GONE);
                                                            // The result can arrive off the UI thread, so views
                                                            // are updated inside runOnUiThread.
                                                            billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) ->
                                                            {
                                                                try
                                                                {
                                                                    runOnUiThread(() ->
                                                                    {
                                                                        try
                                                                        {
                                                                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                                                                            {
                                                                                // An OK result with no products leaves only the
                                                                                // three-year card visible, still with a disabled
                                                                                // button.
                                                                                if (skuDetailsList != null && skuDetailsList.size() > 0)
                                                                                {
                                                                                    for (SkuDetails skuDetails : skuDetailsList)
                                                                                    {
                                                                                        String sku = skuDetails.getSku();
                                                                                        String price = skuDetails.getPrice();

                                                                                       if (NO_AD_1_YEAR.equals(sku))
                                                                                        {
                                                                                            skuDetails1 = skuDetails;
                                                                                            tv1_a.setText(price);
                                                                                            btn1.setEnabled(true);
                                                                                            cv1.setVisibility(View.VISIBLE);
                                                                                        } else if (NO_AD_2_YEAR.equals(sku))
                                                                                        {
                                                                                            skuDetails2 = skuDetails;
                                                                                            tv2_a.setText(price);
                                                                                            btn2.setEnabled(true);
                                                                                            cv2.setVisibility(View.VISIBLE);
                                                                                        }
                                                                                        else if (NO_AD_3_YEAR.equals(sku))
                                                                                        {
                                                                                            skuDetails3 = skuDetails;
                                                                                            tv3_a.setText(price);
                                                                                            btn3.setEnabled(true);
                                                                                            cv3.setVisibility(View.VISIBLE);
                                                                                        }
                                                                                        else if (SPECIFIC_FEATURES_1_YEAR.equals(sku)&&getSpecificFeaturesEnabled())
                                                                                        {
                                                                                            // The feature product is used only when features are
                                                                                            // enabled, and getSpecificFeaturesEnabled returns
                                                                                            // false in this class.
                                                                                            skuDetails_sf_1 = skuDetails;
                                                                                            tv_sf_1_a.setText(price);
                                                                                            btn_sf_1.setEnabled(true);
                                                                                            cv_sf_1.setVisibility(View.VISIBLE);
                                                                                        }

                                                                                    }
                                                                                }
                                                                                // A successful price load clears the busy and error
                                                                                // views, then prepares the one-day rewarded option.
                                                                                pb.setVisibility(View.GONE);
                                                                                btnBlock.setVisibility(View.GONE);
                                                                                btnError.setVisibility(View.GONE);
                                                                                //
                                                                                startSetReward();

                                                                            } else
                                                                            {
                                                                                // A failed price query leaves the blocker up with
                                                                                // the error button.
                                                                                pb.setVisibility(View.GONE);
                                                                                btnBlock.setVisibility(View.VISIBLE);
                                                                                btnError.setVisibility(View.VISIBLE);
                                                                            }
                                                                        }
                                                                        catch (Exception ex)
                                                                        {
                                                                            PubTool.handleException(ex);
                                                                        }

                                                                    });
                                                                }
                                                                catch (Exception ex)
                                                                {
                                                                    PubTool.handleException(ex);
                                                                }
                                                            });
                                                        }
                                                        catch (Exception ex)
                                                        {
                                                            PubTool.handleException(ex);
                                                        }
                                                    });
                                                }
                                                catch (Exception ex)
                                                {
                                                    PubTool.handleException(ex);
                                                }
                                            });
										}
										else
										{
											// The Drive merge failed, so billing is not contacted
											// and the deadlines stay as stored.
											pb.setVisibility(View.GONE);
											btnBlock.setVisibility(View.VISIBLE);
											btnError.setVisibility(View.VISIBLE);
											if(isBetweenStartStop)
												Toast.makeText(this, /*"錯誤:"*/getString(R.string.error_) + msg, Toast.LENGTH_LONG).show();
											Log.d("PubLog", "update().saveCompareToServer().error:" + msg);
										}
									}
									catch (Exception ex)
									{
										PubTool.handleException(ex);
									}
								});

							}
							catch (Exception ex)
							{
								PubTool.handleException(ex);
							}
						});
					}
				});
			}
		}
		catch (Exception ex)
		{
			PubTool.handleException(ex);
		}
	}
	/**
	 * Connects billing and, once ready, runs the purchase chain. Unacknowledged purchases are
	 * consumed to extend deadlines, purchase history raises them further, and the result is merged
	 * with Drive again before iDoNextIfOK runs. A failed step shows the error state instead of
	 * continuing.
	 */
	private void billingClientStartConn(IDoNext iDoNextIfOK)//關鍵
	{
		try
		{
			// Setup and query callbacks can arrive off the UI thread, so each one re-posts its
			// work with runOnUiThread.
			billingClient.startConnection(new BillingClientStateListener ()
			{
				@Override
				public void onBillingSetupFinished(BillingResult billingResult)
				{
					try
					{
						runOnUiThread(() ->
						{
							try
							{
								// Queries run only after setup succeeds; a failed setup skips the
								// whole chain.
								if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
								{
									//a.查詢目前已登記完成的產品
									billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult2, purchases) ->
									{
										try
										{
											runOnUiThread(() ->
											{
												try
												{
													// Owned purchases come first, so consumed ones raise
													// the stored deadline before the history step reads
													// it.
													if(billingResult2.getResponseCode() == BillingClient.BillingResponseCode.OK)
													{
														//b.再處理需要確認的交易，這是補強無回復交易碼
														handlePurchaseList(purchases, (success, message, extra_hasAnyPending) ->
														{
                                                            try
                                                            {
                                                                runOnUiThread(() ->
                                                                {
                                                                    try
                                                                    {
                                                                        // The pending notice is updated only when every
                                                                        // purchase was handled. A failed consume stops the
                                                                        // chain before history and the Drive merge.
                                                                        if (success)
                                                                        {
                                                                            // extra is the Boolean hasAnyPending value passed by
                                                                            // handlePurchaseList.
                                                                            btnPendingWarm.setVisibility(((boolean) extra_hasAnyPending) ? View.VISIBLE : View.GONE);

                                                                            //c.再根據購買史，更新到期日
                                                                            billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, (billingResult3, purchaseHistoryRecords) ->
                                                                            {
                                                                                try
                                                                                {
                                                                                    runOnUiThread(() ->
                                                                                    {
                                                                                        try
                                                                                        {
                                                                                            if (billingResult3.getResponseCode() == BillingClient.BillingResponseCode.OK)
                                                                                            {
                                                                                                // With no history records, the stored deadlines go
                                                                                                // straight to the Drive merge.
                                                                                                if (purchaseHistoryRecords != null && purchaseHistoryRecords.size() > 0)
                                                                                                {
                                                                                                    // Starts from the stored deadlines and raises them
                                                                                                    // only through Math.max, so history can extend a
                                                                                                    // deadline but never shorten it.
                                                                                                    long noAdDeadline = getNoAdDeadlineTime();
                                                                                                    long specificFeaturesDeadline = getSpecificFeaturesDeadlineTime();

                                                                                                    for (PurchaseHistoryRecord phr : purchaseHistoryRecords)
                                                                                                    {
                                                                                                        Log.d("PubLog", "PurchaseHistoryRecord for each current :" + phr.toString());
                                                                                                        // Only the first matching product of each record
                                                                                                        // counts; the payload deadline is applied before the
                                                                                                        // one computed from the purchase time.
                                                                                                        if (phr.getSkus().contains(NO_AD_1_YEAR))
                                                                                                        {
                                                                                                            noAdDeadline = Math.max(noAdDeadline, getDeadlineTimeFromPayload(phr, noAdDeadline));//先處理「開發人員資料」
                                                                                                            noAdDeadline = Math.max(noAdDeadline, getDeadlineTimeFromJSON(phr, 1, noAdDeadline));//最後才處理「購買狀態：已確認」
                                                                                                        } else if (phr.getSkus().contains(NO_AD_2_YEAR))
                                                                                                        {
                                                                                                            noAdDeadline = Math.max(noAdDeadline, getDeadlineTimeFromPayload(phr, noAdDeadline));//先處理「開發人員資料」
                                                                                                            noAdDeadline = Math.max(noAdDeadline, getDeadlineTimeFromJSON(phr, 2, noAdDeadline));//最後才處理「購買狀態：已確認」
                                                                                                        } else if (phr.getSkus().contains(NO_AD_3_YEAR))
                                                                                                        {
                                                                                                            noAdDeadline = Math.max(noAdDeadline, getDeadlineTimeFromPayload(phr, noAdDeadline));//先處理「開發人員資料」
                                                                                                            noAdDeadline = Math.max(noAdDeadline, getDeadlineTimeFromJSON(phr, 3, noAdDeadline));//最後才處理「購買狀態：已確認」
                                                                                                        }
                                                                                                        else if (phr.getSkus().contains(SPECIFIC_FEATURES_1_YEAR))
                                                                                                        {
                                                                                                            specificFeaturesDeadline = Math.max(specificFeaturesDeadline, getDeadlineTimeFromPayload(phr, specificFeaturesDeadline));//先處理「開發人員資料」
                                                                                                            specificFeaturesDeadline = Math.max(specificFeaturesDeadline, getDeadlineTimeFromJSON(phr, 1, specificFeaturesDeadline));//最後才處理「購買狀態：已確認」
                                                                                                        }

                                                                                                        // Records with no products are reported but
                                                                                                        // otherwise skipped.
                                                                                                        if (phr.getSkus().size() == 0)
                                                                                                            PubTool.handleException(new RuntimeException("PurchaseHistoryRecord.getSkus().size() is 0"));
                                                                                                    }
                                                                                                    // Writes both deadlines once after the loop, then
                                                                                                    // reapplies ads.
                                                                                                    setNoAdDeadlineTime(noAdDeadline);
                                                                                                    setSpecificFeaturesDeadlineTime(specificFeaturesDeadline);
                                                                                                    PubTool.setAD(ActivityVip.this, 3, vgAd, getNoAdDeadlineTime(), true);// UI 有更新時重新 setAD
                                                                                                }
                                                                                                //*********************d.再備份到雲端
                                                                                                //這個要放到lastTime確定以後資料才可以上傳，把 c這個步驟插入
                                                                                                saveCompareToGDrive(getNoAdDeadlineTime(), getSpecificFeaturesDeadlineTime(),(isSuccess, msg, deadLineOne, deadLineTwo)->
                                                                                                {
                                                                                                    try
                                                                                                    {
                                                                                                        runOnUiThread(() ->
                                                                                                        {
                                                                                                            try
                                                                                                            {
                                                                                                                // The second Drive merge stores the final deadlines
                                                                                                                // and clears the busy state before handing control
                                                                                                                // to the caller for the price query.
                                                                                                                if (isSuccess)
                                                                                                                {
                                                                                                                    setNoAdDeadlineTime(deadLineOne);
                                                                                                                    PubTool.setAD(ActivityVip.this, 3, vgAd, getNoAdDeadlineTime(), true);// UI 有更新時重新 setAD
                                                                                                                    setSpecificFeaturesDeadlineTime(deadLineTwo);
                                                                                                                    pb.setVisibility(View.GONE);
                                                                                                                    btnBlock.setVisibility(View.GONE);
                                                                                                                    btnError.setVisibility(View.GONE);
                                                                                                                    if(iDoNextIfOK!=null)
                                                                                                                        iDoNextIfOK.work();
                                                                                                                }
                                                                                                                else
                                                                                                                {
                                                                                                                    pb.setVisibility(View.GONE);
                                                                                                                    btnBlock.setVisibility(View.VISIBLE);
                                                                                                                    btnError.setVisibility(View.VISIBLE);
                                                                                                                    if(isBetweenStartStop)
                                                                                                                        Toast.makeText(ActivityVip.this, getString(R.string.error_) + msg, Toast.LENGTH_LONG).show();
                                                                                                                    Log.d("PubLog", "update().saveCompareToServer().error:" + msg);
                                                                                                                }
                                                                                                            }
                                                                                                            catch (Exception ex)
                                                                                                            {
                                                                                                                PubTool.handleException(ex);
                                                                                                            }
                                                                                                        });
                                                                                                    }
                                                                                                    catch (Exception ex)
                                                                                                    {
                                                                                                        PubTool.handleException(ex);
                                                                                                    }
                                                                                                });
                                                                                            }
                                                                                            else
                                                                                            {
                                                                                                // History query failed. Deadlines raised by
                                                                                                // consumption stay stored, but no Drive merge or
                                                                                                // price query follows.
                                                                                                pb.setVisibility(View.GONE);
                                                                                                btnBlock.setVisibility(View.VISIBLE);
                                                                                                btnError.setVisibility(View.VISIBLE);
                                                                                                if(isBetweenStartStop)
                                                                                                    Toast.makeText(ActivityVip.this, getString(R.string.error) + " (#" + billingResult3.getResponseCode() + ") " + billingResult3.getDebugMessage(), Toast.LENGTH_LONG).show();
                                                                                                Log.d("PubLog", "billingClient.queryPurchaseHistoryAsync():回應失敗,code=" + billingResult3.getResponseCode());
                                                                                            }
                                                                                        }
                                                                                        catch (Exception ex)
                                                                                        {
                                                                                            PubTool.handleException(ex);
                                                                                        }
                                                                                    });
                                                                                }
                                                                                catch (Exception ex)
                                                                                {
                                                                                    PubTool.handleException(ex);
                                                                                }
                                                                            });

                                                                        } else
                                                                        {
                                                                            // message joins the response code and debug text of
                                                                            // each failed consume, each followed by a semicolon.
                                                                            if (isBetweenStartStop)
                                                                                Toast.makeText(ActivityVip.this, getString(R.string.error_) + message, Toast.LENGTH_SHORT).show();
                                                                            Log.d("PubLog", getString(R.string.error_) + message);

                                                                            pb.setVisibility(View.GONE);
                                                                            btnBlock.setVisibility(View.VISIBLE);
                                                                            btnError.setVisibility(View.VISIBLE);
                                                                        }
                                                                    }
                                                                    catch (Exception ex)
                                                                    {
                                                                        PubTool.handleException(ex);
                                                                    }
                                                                });
                                                            }
                                                            catch (Exception ex)
                                                            {
                                                                PubTool.handleException(ex);
                                                            }
														});

													}
													else
													{
														// The owned-purchase query failed, so nothing is
														// consumed this round.
														if(isBetweenStartStop)
															Toast.makeText(ActivityVip.this, getString(R.string.error) + " (#" + billingResult2.getResponseCode() + ") " + billingResult2.getDebugMessage(), Toast.LENGTH_SHORT).show();
														pb.setVisibility(View.GONE);
														btnBlock.setVisibility(View.VISIBLE);
														btnError.setVisibility(View.VISIBLE);
													}
												}
												catch (Exception ex)
												{
													PubTool.handleException(ex);
												}
											});
										}
										catch (Exception ex)
										{
											PubTool.handleException(ex);
										}
									});
								}
								else
								{
									// Setup failed, so the refresh ends in the error state.
									if(isBetweenStartStop)
										Toast.makeText(ActivityVip.this, getString(R.string.error) + " (#" + billingResult.getResponseCode() + ") " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
									pb.setVisibility(View.GONE);
									btnBlock.setVisibility(View.VISIBLE);
									btnError.setVisibility(View.VISIBLE);
								}
							}
							catch (Exception ex)
							{
								PubTool.handleException(ex);
							}
						});
					}
					catch (Exception ex)
					{
						PubTool.handleException(ex);
					}
				}

				@Override
				public void onBillingServiceDisconnected()
				{
					try
					{
						// Requests a refresh; the next update calls startConnection again on the
						// same client.
						runOnUiThread(() ->
						{
							try
							{
							 // "在收到此方法的呼叫後，應透過呼叫 startConnection() 來重新啟動此用戶端。
							 // 所有未完成的請求都將會失敗，對每個請求回報唯一的 BillingResponseCode.SERVICE_DISCONNECTED。"
								doUpdateInTimerFlag.set(true);
							}
							catch (Exception ex)
							{
								PubTool.handleException(ex);
							}
						});
					}
					catch (Exception ex)
					{
						PubTool.handleException(ex);
					}
				}
			});
		}
		catch (Exception ex)
		{
			PubTool.handleException(ex);
		}
	}
	/**
	 * Continuation without a result; carries the price query to run after the purchase chain.
	 */
	private interface IDoNext
	{
		void work();
	}
	/**
	 * Hands each purchase to handlePurchase and calls idoNext once after all of them have
	 * reported, with the results combined. A null or empty list reports success with no pending
	 * purchase right away.
	 */
	private void handlePurchaseList(List<Purchase> purchaseList, IDoNextWithResult idoNext)
	{
		try
		{
			if(purchaseList != null && purchaseList.size() > 0)
			{
				IDoNextWithResult allDone = new IDoNextWithResult()
				{
					// Starts at the list size and counts down once per report, so the final report
					// fires whatever order consumes finish in. Example: three purchases where the
					// second consume fails give one call with success false and a single
					// semicolon-terminated message.
					private final AtomicInteger count=new AtomicInteger(purchaseList.size());//這是要處理多少個交易的意思
					private boolean isAllOk = true;
					private String allInfo = "";
					boolean hasAnyPending = false;

					@Override
					public void work(boolean success, String message, Object extra_hasPending)
					{
						try
						{
							if(!success)
							{
								isAllOk = false;
								allInfo += message + ";";
							}
							count.getAndDecrement();
							// The cast relies on every handlePurchase report passing a Boolean.
							if((boolean)extra_hasPending)//只要有一筆 Pending 就記下
								hasAnyPending=true;

							// Only the report that brings the count to zero forwards the combined
							// result.
							if(count.get() == 0)
							{
								if(idoNext != null)
									idoNext.work(isAllOk, allInfo, hasAnyPending);
							}
						}
						catch (Exception ex)
						{
							PubTool.handleException(ex);
						}
					}
				};
				// Consumes run asynchronously, so reports may arrive after this loop ends and in
				// any order.
				for(Purchase purchase : purchaseList)
				{
					handlePurchase(purchase, allDone);
				}
			}
			else
			{
				if(idoNext != null)
					idoNext.work(true, "", false);
			}
		}
		catch (Exception ex)
		{
			PubTool.handleException(ex);
		}
	}
	/**
	 * True when the purchase includes any of the four products of this page. An empty product list
	 * is reported and counts as no match.
	 */
	private boolean isSkuMatch(Purchase purchase)
	{
		if (purchase.getSkus().size() == 0)
            PubTool.handleException(new RuntimeException("Purchase.getSkus().size() is 0"));
        if (purchase.getSkus().contains(NO_AD_1_YEAR))
            return true;
        else if (purchase.getSkus().contains(NO_AD_2_YEAR))
            return true;
        else if (purchase.getSkus().contains(NO_AD_3_YEAR))
            return true;
        else if (purchase.getSkus().contains(SPECIFIC_FEATURES_1_YEAR))
            return true;
		return false;
	}
	/**
	 * Each path reports one result through idoNext. Other products, acknowledged and pending
	 * purchases report at once. Purchased, unacknowledged ones are consumed first and report from
	 * the consume callback, after the matching deadline is extended.
	 */
	private void handlePurchase(Purchase purchase, IDoNextWithResult idoNext)
	{
		try
		{
			if(isSkuMatch(purchase))
			{
				boolean callIdoNext = true;//改由 consumeAsync 的回應呼叫時設為 false
				boolean hasPending = false;
				// Purchased and unacknowledged is the only case that grants time. Acknowledged
				// purchases and other states report success without change.
				if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
				{
					if(!purchase.isAcknowledged())//COMSUME ASYNC
					{
						callIdoNext = false;

						// Base is the later of now and the stored deadline.
						long nowDeadline = getMaxWithNowTime(new Date(getNoAdDeadlineTime())).getTime();
						long nowDeadline_sf = getMaxWithNowTime(new Date(getSpecificFeaturesDeadlineTime())).getTime();

						// Example: a deadline two months ahead with a one-year product gives that
						// deadline plus one year. An expired deadline gives the later of now and
						// the purchase time, plus one year.
						long newDeadline = Math.max(nowDeadline, purchase.getPurchaseTime());//會員日沒過期，就以會員日為準，過期以購買日為準
                        long newDeadline_sf = Math.max(nowDeadline_sf, purchase.getPurchaseTime());//會員日沒過期，就以會員日為準，過期以購買日為準
                        long nowMillis=System.currentTimeMillis();
                        boolean isForNoAd=true;
                        if (purchase.getSkus().size() == 0)
                            PubTool.handleException(new RuntimeException("Purchase.getSkus().size() is 0"));
                        // The first matching product decides the years; isSkuMatch ensures one of
                        // these branches applies.
                        if (purchase.getSkus().contains(NO_AD_1_YEAR))
                            newDeadline=PubTool.addYearsUsePool(new Date(newDeadline), 1).getTime();
                        else if (purchase.getSkus().contains(NO_AD_2_YEAR))
                            newDeadline=PubTool.addYearsUsePool(new Date(newDeadline), 2).getTime();
                        else if (purchase.getSkus().contains(NO_AD_3_YEAR))
                            newDeadline=PubTool.addYearsUsePool(new Date(newDeadline), 3).getTime();
                        else if (purchase.getSkus().contains(SPECIFIC_FEATURES_1_YEAR))
                        {
                            isForNoAd=false;
                            newDeadline_sf=PubTool.addYearsUsePool(new Date(newDeadline_sf), 1).getTime();
                        }

                        // Final copies for use inside the consume callback.
                        final boolean isForNoAdFinal=isForNoAd;
                        final long newDeadlineForNoAd=newDeadline;
                        final long newDeadlineForSpecial=newDeadline_sf;

                        // The new deadline is stored only after the consume succeeds; consuming
                        // lets the same product be bought again.
                        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                        Log.d("PubLog", "呼叫:billingClient.consumeAsync()..." + purchase.getSkus());
                        billingClient.consumeAsync(consumeParams, (billingResult2, s) ->
                        {
                            try
                            {
                                runOnUiThread(() ->
                                {
                                    try
                                    {
                                        // A failed consume leaves the deadline unchanged, and the
                                        // purchase is found again by the next owned-purchase
                                        // query.
                                        if (billingResult2.getResponseCode() == BillingClient.BillingResponseCode.OK)
                                        {
                                            Log.d("PubLog", purchase.getSkus() + " ConsumeAsync:OK");

                                            if (isForNoAdFinal)
                                            {
                                                setNoAdDeadlineTime(newDeadlineForNoAd);//就算是退款的可能會員日已加一，，，也暫不處理
                                            }
                                            else
                                            {
                                                setSpecificFeaturesDeadlineTime(newDeadlineForSpecial);//就算是退款的可能會員日已加一，，，也暫不處理
                                            }

                                            //回應成功，
                                            if (idoNext != null)
                                                idoNext.work(true, "", false);
                                        }
                                        else
                                        {
                                            //回應失敗，就根據狀況，由使用者手動決定是否重做
                                            if (idoNext != null)
                                                idoNext.work(false, "(#" + billingResult2.getResponseCode() + ") " + billingResult2.getDebugMessage(), false);
                                        }
                                    }
                                    catch (Exception ex)
                                    {
                                        PubTool.handleException(ex);
                                    }
                                });
                            }
                            catch (Exception ex)
                            {
                                PubTool.handleException(ex);
                            }
                        });
					}
				}
				else if(purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)
				{
					// A pending purchase grants nothing yet. The flag turns on the pending notice
					// and the minute-by-minute refresh.
					hasPending = true;
					Log.d("PubLog", purchase.getSkus() + ":PENDING..." + purchase.getOriginalJson());
				}

				// Reports here for each branch that did not hand off to consumeAsync.
				if(idoNext != null && callIdoNext)
					idoNext.work(true, "", hasPending);
			}
			else
			{
				// Other products are left alone and count as handled.
				if(idoNext != null)
					idoNext.work(true, "", false);
			}
		}
		catch (Exception ex)
		{
			PubTool.handleException(ex);
		}
	}
	/**
	 * Example: an expired deadline becomes now, and a future one is returned unchanged.
	 */
	private Date getMaxWithNowTime(Date date)
	{
		return new Date(Math.max(System.currentTimeMillis(), date.getTime())); //取現在與指定日期中較晚者
	}
	/**
	 * Reads a deadline from a developer payload of the form "<millis>;...". It returns lastTime
	 * when there is no semicolon or the first field is not a number. The result can be below
	 * lastTime, so callers take the maximum. Example: payload "5000;x" returns 5000.
	 */
	private long getDeadlineTimeFromPayload(PurchaseHistoryRecord purchaseHistoryRecord, long lastTime)
	{
		try
		{
			String payLoad_uniCode = purchaseHistoryRecord.getDeveloperPayload();
			if(payLoad_uniCode != null && payLoad_uniCode.contains(";"))
			{
				String[] arr = payLoad_uniCode.split(";", -1);
				String time = arr[0];
				lastTime = Long.parseLong(time);
			}
			return lastTime;
		}
		catch (Exception ex)
		{
			PubTool.handleException(ex);
			return lastTime;
		}
	}
	/**
	 * Computes a deadline from the purchase JSON. Only acknowledged purchases count: their
	 * purchase time plus the given years, passed through PubTool.getLastSecUsePool. Otherwise
	 * lastTime is returned.
	 */
	private long getDeadlineTimeFromJSON(PurchaseHistoryRecord purchaseHistoryRecord, int years,long lastTime)
	{
		try
		{
			String json=purchaseHistoryRecord.getOriginalJson();
			JSONObject json_day = new JSONObject(json);
			// A missing key reads as false and leaves lastTime.
			boolean isACK= json_day.optBoolean("acknowledged", false);
			if (isACK)//如果有確認才請求
			{
				long purchaseTime = json_day.getLong("purchaseTime");
				Date startDate = new Date(purchaseTime);
				Date deadLine = PubTool.getLastSecUsePool(PubTool.addYearsUsePool(startDate, years));// 從購買當下開始算
				Log.d("PubLog", "getDeadlineTimeFromJSON:" + purchaseHistoryRecord.getSkus() + " , " + startDate + " , " + deadLine);
				lastTime = deadLine.getTime();
			}
		}
		catch (Exception ex)
		{
			// Malformed JSON or a missing purchaseTime keeps lastTime.
			PubTool.handleException("PubLog", ex);//找不到資料而已
		}
		return lastTime;
	}
	/**
	 * Runs PubTool.checkNetworkTurnOn on a new thread and reports the result on the UI thread with
	 * a null extra. An exception in the check reports false.
	 */
	public void isInternetWorking(IDoNextWithResult iDoNextWithResult)
	{
		try
		{
			AtomicBoolean ab = new AtomicBoolean(false);
			Thread thread = new Thread(() ->
			{
				try
				{
					try
					{
						ab.set(PubTool.checkNetworkTurnOn(ActivityVip.this));
					}
					catch (Exception ex)
					{
						PubTool.handleException(ex);
					}
					finally
					{
						// finally makes the callback run even when the check throws.
						runOnUiThread(() ->
						{
							try
							{
								if(iDoNextWithResult != null)
									iDoNextWithResult.work(ab.get(), ab.get() ? "" : "No connection!", null);
							}
							catch (Exception ex)
							{
								PubTool.handleException(ex);
							}
						});
					}
				}
				catch (Exception ex)
				{
					PubTool.handleException(ex);
				}
			});
			thread.start();
		}
		catch (Exception ex)
		{
			PubTool.handleException(ex);
		}
	}
    /**
     * Result of a Drive merge: the deadlines to use, which are the local ones when sync is off or
     * the query failed.
     */
    public interface IDoNextWithResult_1
	{
		void work(boolean success, String message, long deadLineOne,long deadLineTwo);
	}
    /**
     * Generic result callback. extra carries a Boolean pending flag from purchase handling and
     * null from the network check.
     */
    public interface IDoNextWithResult
	{
		void work(boolean success, String message, Object extra);
	}

	/**
	 * Merges local deadlines with those stored on Drive and reports the larger of each. With sync
	 * off it reports the local values unchanged. It writes a new-format file only when the cloud
	 * is behind on either deadline or only the old-format file exists. Drive results arrive on the
	 * UI thread because the listeners are bound to this activity.
	 */
	private void saveCompareToGDrive(long deadLineLocalOne, long deadLineLocalTwo,IDoNextWithResult_1 idoNext)
	{
		try
		{
			// account must be set here; update reaches this point with sync on only after sign-in
			// has set it.
			if(getAutoSyncWithGDrive())
			{
				// The credential is limited to the DRIVE_FILE scope requested at sign-in.
				GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(ActivityVip.this, Collections.singleton(DriveScopes.DRIVE_FILE));
				credential.setSelectedAccount(account.getAccount());
				Drive googleDriveService = new Drive.Builder(new com.google.api.client.http.javanet.NetHttpTransport(), new com.google.api.client.json.gson.GsonFactory(), credential).setApplicationName(getPackageName()).build();
				driveServiceHelper = new DriveServiceHelper(googleDriveService);
				driveServiceHelper.queryFiles().addOnCompleteListener(ActivityVip.this, task ->
				{
					if(task.isSuccessful())
					{
						FileList fileList = task.getResult();

						// Reads the no-ad deadline from both files and the feature deadline from
						// the new-format file.
						ResultGetGDriveDeadLine resultGetGDriveDeadLine_noAd=getGDriveDeadLine(fileList,true);
						ResultGetGDriveDeadLine resultGetGDriveDeadLine_sf=getGDriveDeadLine(fileList,false);
						// AtomicLong holders so the callbacks below can read the merged values.
						AtomicLong deadLineOne=new AtomicLong(Math.max(deadLineLocalOne, resultGetGDriveDeadLine_noAd.deadline));
						AtomicLong deadLineTwo=new AtomicLong(Math.max(deadLineLocalTwo, resultGetGDriveDeadLine_sf.deadline));//這次有寫，下次才能讀到，所以只要讀 file_new

						// Example: local 100 and cloud 200 merge to 200 with no write; local 300
						// and cloud 200 merge to 300 and trigger a rewrite. A lone old-format file
						// also forces a write, which puts the data into the new file.
						if(((resultGetGDriveDeadLine_noAd.deadline >= deadLineOne.get()) && (resultGetGDriveDeadLine_sf.deadline>=deadLineTwo.get())) && (resultGetGDriveDeadLine_noAd.fileOldFound == null || resultGetGDriveDeadLine_noAd.fileNewFound != null))//如果雲端中的期限都不比本機短，且沒有只存在舊檔的情況，就不更新
						{
							idoNext.work(true, "", deadLineOne.get(),deadLineTwo.get());
						}
						else
						{
							// Keeps any extra fields of the existing new-format description and
							// replaces only the first two.
							String newDesc = putIntoDescAndGetEncode(getDescIfNullRetEmpStr(resultGetGDriveDeadLine_noAd.fileNewFound), account.getId(),deadLineOne.get(),deadLineTwo.get());//可能有別的資料也放這個
							// On success the merged values are reported. On failure they are still
							// passed along with success false, and the callers then leave storage
							// unchanged.
							driveServiceHelper.delAndCreateFile(getSyncFileName(this, true), newDesc).addOnCompleteListener(ActivityVip.this, task2->
							{
								if(task2.isSuccessful())
								{
									idoNext.work(true, "", deadLineOne.get(),deadLineTwo.get());
								}
								else
								{
									idoNext.work(false, "ERROR:" + (task2.getException() == null?"":task2.getException().toString()), deadLineOne.get(),deadLineTwo.get());
								}
							});
						}
					}
					else
					{
						// The query failed, so the local values are reported with success false.
						idoNext.work(false, "ERROR:" + (task.getException() == null?"":task.getException().toString()), deadLineLocalOne,deadLineLocalTwo);
					}
				});
			}
			else
				idoNext.work(true, "", deadLineLocalOne,deadLineLocalTwo);
		}
		catch (Exception ex)
		{
			// Setup errors, such as a null account, report the local values with success false.
			PubTool.handleException(ex);
			idoNext.work(false, "ERROR:" + ex.toString(), deadLineLocalOne,deadLineLocalTwo);
		}
	}
	/**
	 * Starts Google sign-in with email and the DRIVE_FILE scope under request code 0, and clears
	 * account until the result comes back.
	 */
	private void requestLogin()
	{
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestScopes(new Scope(DriveScopes.DRIVE_FILE)).build();
		GoogleSignInClient client = GoogleSignIn.getClient(ActivityVip.this, gso);
		startActivityForResult(client.getSignInIntent(), 0);
		account = null;//不管怎樣，設為登出
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
	{
		super.onActivityResult(requestCode, resultCode, resultData);
		// Request code 0 is the sign-in started by requestLogin.
		if(requestCode == 0)//如果是登入回應
		{
			Task<GoogleSignInAccount> getAccountTask = GoogleSignIn.getSignedInAccountFromIntent(resultData);
			try
			{
				// Success keeps sync on and requests a refresh that can now reach Drive.
				account = getAccountTask.getResult(ApiException.class);
				doUpdateInTimerFlag.set(true);//重新更新
			}
			catch (ApiException e)
			{
				//12501、7、16 這幾種狀況不需回報
				boolean mayLoss = e.getStatusCode() != 12501 && e.getStatusCode() != 7 && e.getStatusCode() != 16;
				// Status codes 12501, 7 and 16 are passed with mayLoss false; all others are
				// passed with true.
				PubTool.handleException(new Exception("signInResult:failed code=" + e.getStatusCode(), e), mayLoss);
				// Sign-in failed, so sync is turned off. The next refresh uses local deadlines
				// only and shows the checkbox unchecked.
				setAutoSyncWithGDrive(false);//取消
                doUpdateInTimerFlag.set(true);//重新更新
            }
		}
	}

    //會員資料存在本機（SharedPreferences）
    private final static String PREFS_NAME = "publib_vip";
    /**
     * Deadlines are stored as epoch milliseconds; a missing key reads as 0, which counts as
     * expired.
     */
    private final static String KEY_NO_AD_DEADLINE_TIME = "no_ad_deadline_time";
    private final static String KEY_SPECIFIC_FEATURES_DEADLINE_TIME = "specific_features_deadline_time";
    private final static String KEY_AUTO_SYNC_WITH_GDRIVE = "auto_sync_with_gdrive";

    public boolean getAutoSyncWithGDrive()
    {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getBoolean(KEY_AUTO_SYNC_WITH_GDRIVE, false);
    }

    public void setAutoSyncWithGDrive(boolean b) {
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putBoolean(KEY_AUTO_SYNC_WITH_GDRIVE, b).apply();
    }

    public long getNoAdDeadlineTime()
    {
        return getNoAdDeadlineTime(this);
    }

    /**
     * 無廣告到期時間（遊戲的廣告也依此值）
     */
    public static long getNoAdDeadlineTime(Context context)
    {
        // Static, so other code can read the no-ad deadline without this activity.
        return context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getLong(KEY_NO_AD_DEADLINE_TIME, 0L);
    }

    /**
     * apply() writes to disk asynchronously, but later reads in this process see the new value at
     * once.
     */
    public void setNoAdDeadlineTime(long n)
    {
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putLong(KEY_NO_AD_DEADLINE_TIME, n).apply();
    }

    /**
     * One deadline read from the Drive file list, 0 when absent or unreadable, plus the newest
     * untrashed file of each format.
     */
    private class ResultGetGDriveDeadLine
    {
        long deadline=0L;
        File fileNewFound=null;
        File fileOldFound=null;
    }
    /**
     * Sorts files newest first by creation time, picks the first untrashed file with each sync
     * name, and decodes its description with the account id. forNoAd reads field 0 of both files
     * and keeps the larger; otherwise only field 1 of the new file is read. Example: decoded
     * new-file text "500|900|" gives 500 for no-ad and 900 for features.
     */
    private ResultGetGDriveDeadLine getGDriveDeadLine(FileList fileList,boolean forNoAd)
    {
        ResultGetGDriveDeadLine result=new ResultGetGDriveDeadLine();
        if (fileList != null)
        {
            try
            {
                if (fileList.getFiles() != null && fileList.getFiles().size() > 0)
                {
                    // Sorts the list in place; a file without a creation time throws, and the
                    // outer catch returns an empty result.
                    Collections.sort(fileList.getFiles(), (f1, f2) -> -Long.compare(f1.getCreatedTime().getValue(), f2.getCreatedTime().getValue()));// 最新一個會在最前面

                    // Names are compared exactly and trashed copies are skipped, so the newest
                    // untrashed match wins.
                    for (File f : fileList.getFiles())
                    {
                        if (!f.getTrashed() && f.getName().equals(getSyncFileName(this, false)))
                        {
                            result.fileOldFound=f;
                            break;
                        }
                    }
                    for (File f : fileList.getFiles())
                    {
                        if (!f.getTrashed() && f.getName().equals(getSyncFileName(this, true))) {
                            result.fileNewFound=f;
                            break;
                        }
                    }
                    if (forNoAd)
                    {
                        //無廣告：取舊檔與新檔第1欄中較晚者
                        long deadLineCloudTmpOne =0;
                        long deadLineCloudTmpTwo =0;
                        if (result.fileOldFound != null)
                            try
                            {
                                // An unreadable description falls back to 0 for this file only,
                                // leaving the other file's value in play.
                                String decodePed = PubTool.StringXORer.decode(result.fileOldFound.getDescription(), account.getId());
                                String deadLineStr = decodePed.split("\\|", -1)[0];
                                deadLineCloudTmpOne = Long.parseLong(deadLineStr);
                            } catch (Exception ex)
                            {
                                PubTool.handleException(ex);
                                deadLineCloudTmpOne = 0L;//初始值
                            }
                        if (result.fileNewFound != null)
                            try
                            {
                                String decodePed = PubTool.StringXORer.decode(result.fileNewFound.getDescription(), account.getId());
                                String deadLineStr = decodePed.split("\\|", -1)[0];
                                deadLineCloudTmpTwo = Long.parseLong(deadLineStr);
                            } catch (Exception ex)
                            {
                                PubTool.handleException(ex);
                                deadLineCloudTmpTwo = 0L;//初始值
                            }
                        // Both sources default to 0, so the outer max with 0 only removes negative
                        // values.
                        result.deadline=Math.max(0L, Math.max(deadLineCloudTmpOne,deadLineCloudTmpTwo));
                    }
                    else
                    {
                        //特色功能：只存在新檔的第2欄
                        long deadLineCloudTmp =0;
                        if (result.fileNewFound != null)
                            try
                            {
                                String decodePed = PubTool.StringXORer.decode(result.fileNewFound.getDescription(), account.getId());
                                // Old-format files are never read for this field.
                                String deadLineStr = decodePed.split("\\|", -1)[1];
                                deadLineCloudTmp = Long.parseLong(deadLineStr);
                            } catch (Exception ex)
                            {
                                PubTool.handleException(ex);
                                deadLineCloudTmp = 0L;//初始值
                            }
                        result.deadline=Math.max(0L, deadLineCloudTmp);
                    }
                }
            } catch (Exception ex)
            {
                // Any failure clears the whole result, so the caller treats the cloud as empty.
                PubTool.handleException(ex);
                result.deadline=0L;
                result.fileOldFound=null;
                result.fileNewFound=null;
            }
        }
        return result;
    }

    /**
     * Decodes an existing description with the key, replaces its first two fields through
     * putIntoDesc and encodes the result. A blank description starts from empty.
     */
    private static String putIntoDescAndGetEncode(String desc, String keyForEncode, long deadlineOne, long deadlineTwo)
    {
        if (desc != null && desc.trim().length() > 0)
        {
            desc = PubTool.StringXORer.decode(desc, keyForEncode);
        }
        else
        {
            desc = "";
        }
        desc = putIntoDesc(desc, deadlineOne,deadlineTwo); //設定內容後再編碼
        desc = PubTool.StringXORer.encode(desc, keyForEncode);
        return desc;
    }

    /**
     * Gives putIntoDescAndGetEncode an empty string when there is no new-format file or it has no
     * description.
     */
    private String getDescIfNullRetEmpStr(File f)
    {
        return (f != null && f.getDescription() != null) ? f.getDescription() : "";
    }

    /**
     * Rebuilds a "|"-separated description with the two deadlines in fields 0 and 1. Later fields
     * are kept, trailing blank fields are dropped, and every field ends with "|". Example:
     * "a|b|c|" becomes "D1|D2|c|", and an empty description becomes "D1|D2|".
     */
    private static String putIntoDesc(String desc, long deadlineOne,long deadlineTwo)
    {
        // 前2碼是一起檢查時間的

        String[] arr = new String[]{};
        List<String> newArr = new ArrayList<>();
        String connector = "|";
        // Limit -1 keeps trailing empty fields so the loop below can trim them.
        if (desc != null && desc.trim().length() > 0)
			arr = desc.split("\\" + connector, -1);

        //arr放到newArr
        for (String s : arr)
			newArr.add(s);

        //去掉結尾的空白欄位，再補到長度大於等於2
        while (newArr.size() > 0)
        {
            // Strips blank fields from the end, including the one left after the final separator.
            if (newArr.get(newArr.size() - 1).trim().length() == 0)
                newArr.remove(newArr.size() - 1);
            else
                break;
        }

        // Pads to two fields so both deadlines get a slot.
        while (newArr.size() < 2)
            newArr.add("");

        //
        desc = "";
        // Fields 0 and 1 are overwritten whatever they held before.
        for (int i = 0; i < newArr.size(); i++)
        {
            if (i == 0)
                desc += deadlineOne;
            else if (i == 1)
                desc += deadlineTwo;
            else
                desc += newArr.get(i);

            desc += "|";//連接符號
        }
        return desc;
    }

    /**
     * Feature deadline in epoch milliseconds; the status line, the history merge and the Drive
     * sync all use it.
     */
    public void setSpecificFeaturesDeadlineTime(long n)
    {
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putLong(KEY_SPECIFIC_FEATURES_DEADLINE_TIME, n).apply();
    }
    public long getSpecificFeaturesDeadlineTime()
    {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getLong(KEY_SPECIFIC_FEATURES_DEADLINE_TIME, 0L);
    }

    /**
     * Returns false in this class. That hides the feature status line and card and leaves the
     * feature deadline out of the back-press reminder.
     */
    public boolean getSpecificFeaturesEnabled()
    {
        return false;
    }
    /**
     * Returns an empty description in this class.
     */
    public String getSpecificFeaturesDesc()
    {
        return "";
    }

    /**
     * Empty hook called from onCreate with the views to enlarge.
     */
    public void onRequireEnlargeTextWhenInit(TextView... textViews)
    {
    }
    /**
     * Shows the one-day card once a rewarded ad is loaded. With no ad held it hides the card and
     * asks PubTool.setAD_Reward_init for one; the callback stores the ad and shows the card. With
     * an ad already held it shows the card at once. In both cases the card text shows the deadline
     * that watching would give.
     */
    private void startSetReward()
    {
        Runnable runnable=()->
        {
            // Same computation as the reward callback in onCreate, so the shown date matches what
            // watching grants.
            Date deadLine_with1d = PubTool.getLastSecUsePool(PubTool.addDaysUsePool(getMaxWithNowTime(new Date(getNoAdDeadlineTime())),1));
            tv1d.setText(getString(R.string.no_ads_for_one_day)/*"無廣告 一天"*/ + "\n(" + getString(R.string.end)/*"結束"*/ + PubTool.getColon()/*"："*/ + PubTool.getDateTimeString(this, deadLine_with1d, 3) + ")");


        };

        // rewardObj returns to null after every show attempt, so the next successful refresh loads
        // a new ad here.
        if (rewardObj==null)//第1次才設定一次就好
        {
            cv1d.setVisibility(View.GONE);
            cv1d.setEnabled(false);
            PubTool.setAD_Reward_init(this, loadedAdObject ->
            {
                this.rewardObj = loadedAdObject;
                cv1d.setVisibility(View.VISIBLE);
                cv1d.setEnabled(true);
                runnable.run();
            });
        }
        else//
        {
            cv1d.setVisibility(View.VISIBLE);
            cv1d.setEnabled(true);
            runnable.run();
        }
    }
    /**
     * Public access to putIntoDesc for tests.
     */
    public static String test_putIntoDesc(String desc, long deadlineOne,long deadlineTwo)
    {
        return putIntoDesc(desc, deadlineOne,deadlineTwo);
    }

	@Override
	public void onBackPressed()
	{
        // The reminder applies only while the no-ad deadline, or the feature deadline when
        // features are enabled, is still ahead.
        boolean showTips=(System.currentTimeMillis() <= this.getNoAdDeadlineTime())||(getSpecificFeaturesEnabled()&&System.currentTimeMillis() <= this.getSpecificFeaturesDeadlineTime());
		// Without Drive sync the deadlines exist only in local storage, so the dialog asks before
		// leaving.
		if(showTips && !getAutoSyncWithGDrive())
		{
            new AlertDialog.Builder(this)
                    .setTitle(R.string.information)
                    .setIcon(R.drawable.publib_ic_info)
                    .setMessage(R.string.vip_info_1____)
                    .setCancelable(false)
                    .setPositiveButton(R.string.stay_here, (dialog, which) -> dialog.dismiss())
                    .setNegativeButton(R.string.exit, (dialog, which) ->
                    {
                        dialog.dismiss();
                        // Calls the superclass method directly to leave without showing the dialog
                        // again.
                        ActivityVip.super.onBackPressed();
                    }).show();
		}
		else
			super.onBackPressed();
	}
	/**
	 * Thread with a cooperative stop flag; cancel does not interrupt it, so its loop has to check
	 * getCanceled.
	 */
	private class SubThread extends Thread
	{
		/**
		 * volatile so the running loop sees a cancel made on the UI thread.
		 */
		private volatile boolean keepRun = true;
		boolean getCanceled()
		{
			return !keepRun;
		}
		void cancel()
		{
			keepRun = false;
		}
	}


}
