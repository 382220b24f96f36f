/*
 * Application subclass that keeps one static reference to itself and measures how long the app's
 * activities stay in the foreground, to decide when a full-page ad dialog is due. Resume and pause
 * callbacks count resumed activities and add each foreground stretch to useTimeSumMs.
 * tryShowPageAdDuringActivity reads the running total; once it reaches
 * Tool.USE_TIME_SUM_FOR_PAGE_AD and the no-ad deadline has passed, it restarts the count and shows
 * the dialog. onDone runs after the dialog closes, or right away when none is shown.
 */
package com.jalratix.mygameone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

import com.jalratix.mygameone.model.DataAccess;
import com.jalratix.mygameone.model.Tool;

import tw.com.galberia.publib.PubTool;

//描述: Application 類 (manifest 指定), 並累計使用時間以決定何時顯示頁面廣告
public class App extends Application {

    /**
     * Set in onCreate; null until the Application has been created.
     */
    private static App app = null;

    //使用時間累計 (自上次頁面廣告起, 只算 app 畫面在前景的時間)
    private long useTimeSumMs = 0;
    private long foregroundStartMs = -1; //-1: 目前沒有畫面在前景
    /**
     * Number of activities between resume and pause; time is counted only while this is above
     * zero.
     */
    private int resumedActivityCount = 0;

    public static App getApp() {
        return app;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                //第一個畫面到前景, 開始計時
                if (resumedActivityCount++ == 0) {
                    // elapsedRealtime is monotonic and ignores wall-clock changes, so user clock
                    // edits cannot shorten or stretch the total.
                    foregroundStartMs = SystemClock.elapsedRealtime();
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                //最後一個畫面離開前景, 把這段時間加入累計
                if (--resumedActivityCount == 0) {
                    // For example, resumed at 10000 ms and paused at 70000 ms adds 60000 ms to the
                    // total.
                    useTimeSumMs += SystemClock.elapsedRealtime() - foregroundStartMs;
                    foregroundStartMs = -1;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

            @Override
            public void onActivityStarted(Activity activity) {}

            @Override
            public void onActivityStopped(Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {}
        });
    }

    //目前累計的使用時間 (含正在前景的這段)
    private long getUseTimeSumMs() {
        // Includes the live stretch when one is running, so the total grows while a screen is
        // shown without waiting for a pause.
        return useTimeSumMs + ((foregroundStartMs >= 0) ? SystemClock.elapsedRealtime() - foregroundStartMs : 0);
    }

    /**
     * 使用滿 Tool.USE_TIME_SUM_FOR_PAGE_AD 且免廣告期限已過時, 顯示頁面廣告, 並重新累計使用時間.
     *
     * @param activity 顯示廣告的畫面
     * @param onDone   廣告關閉後執行; 沒有顯示廣告時立即執行 (可為 null)
     */
    public void tryShowPageAdDuringActivity(Activity activity, Runnable onDone) {
        boolean adShown = false;
        try {
            if (getUseTimeSumMs() >= Tool.USE_TIME_SUM_FOR_PAGE_AD
                    && System.currentTimeMillis() > DataAccess.getNoAdDeadline(activity)) {
                //重新累計
                useTimeSumMs = 0;
                // Restarts the live stretch at now when a screen is resumed, so time already
                // counted toward this ad is not counted again.
                foregroundStartMs = (resumedActivityCount > 0) ? SystemClock.elapsedRealtime() : -1;

                //頁面廣告: 廣告服務的替身 (stand-in for the ad service's page ad), 一個由玩家關閉的佔位對話框
                AlertDialog dialogAd = new AlertDialog.Builder(activity)
                        .setTitle(R.string.game_page_ad_title)
                        .setMessage(R.string.game_page_ad_msg)
                        .setPositiveButton(R.string.game_page_ad_close, null)
                        .create();
                // onDone waits for any dismissal: the close button (a null listener still closes
                // the dialog), back, or a touch outside.
                dialogAd.setOnDismissListener(dialogInterface -> {
                    if (onDone != null) onDone.run();
                });
                dialogAd.show();
                adShown = true;
            }
        } catch (Exception e) {
            PubTool.handleException(Tool.DefaultLogTag, e);
        }

        // adShown stays false when the threshold is not met or an exception is thrown before show,
        // so onDone still runs exactly once.
        if (!adShown && onDone != null) {
            onDone.run();
        }
    }
}
