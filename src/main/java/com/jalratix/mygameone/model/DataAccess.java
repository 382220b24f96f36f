/*
 * Static getters and setters for the game's settings, all kept in one private SharedPreferences
 * file. Each public pair maps to one key and supplies its own default for the first read. The
 * private helpers do the actual reads and writes, log any exception and return the default instead
 * of throwing. The no-ad deadline is not stored here but read from ActivityVip.
 */
package com.jalratix.mygameone.model;

import android.content.Context;
import android.content.SharedPreferences;

import tw.com.galberia.publib.ActivityVip;
import tw.com.galberia.publib.PubTool;

//描述: 遊戲設定存取 (SharedPreferences)
public class DataAccess {

    /**
     * Renaming this file name or any key below makes existing saved values unreachable, and reads
     * fall back to their defaults.
     */
    private static final String PREF_NAME = "mygameone_settings";

    private static final String CONFIG_CURRENT_LEVEL = "CONFIG_CURRENT_LEVEL"; //目前關卡 (1 ~ Tool.LEVEL_MAX)
    private static final String CONFIG_UNLOCK_LEVEL_MAX = "CONFIG_UNLOCK_LEVEL_MAX"; //已開啟的最大關卡
    private static final String CONFIG_MODE = "CONFIG_MODE"; //模式 0/1
    private static final String CONFIG_SOUND_IS_ON = "CONFIG_SOUND_IS_ON"; //聲音開關
    private static final String CONFIG_PLAY_COUNT_SUM = "CONFIG_PLAY_COUNT_SUM"; //總共玩過幾次 (統計用)
    private static final String CONFIG_BG_MUSIC_MODE = "CONFIG_BG_MUSIC_MODE"; //0:循環連播, 1~4:單曲循環
    private static final String CONFIG_BG_MUSIC_PLAY_ID = "CONFIG_BG_MUSIC_PLAY_ID"; //目前播放的曲目 (從1起算)
    private static final String SETTING_SCREEN_KEEP_ON = "SETTING_SCREEN_KEEP_ON"; //螢幕常亮
    private static final String SETTING_SHOW_FEEDBACK_BEFORE_EXIT = "SETTING_SHOW_FEEDBACK_BEFORE_EXIT"; //離開前顯示評分
    private static final String SETTING_BACK_PRESSED_COUNT = "SETTING_BACK_PRESSED_COUNT"; //按返回鍵次數

    private static SharedPreferences getPref(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private static int getInt(Context context, String key, int defaultValue) {
        try {
            // getInt throws ClassCastException when the key holds another type; that is caught and
            // the default is returned.
            return getPref(context).getInt(key, defaultValue);
        } catch (Exception e) {
            PubTool.handleException(Tool.DefaultLogTag, e);
            return defaultValue;
        }
    }

    private static void setInt(Context context, String key, int value) {
        try {
            // apply writes to disk in the background and reports no failure, but later reads see
            // the new value at once.
            getPref(context).edit().putInt(key, value).apply();
        } catch (Exception e) {
            PubTool.handleException(Tool.DefaultLogTag, e);
        }
    }

    private static boolean getBoolean(Context context, String key, boolean defaultValue) {
        try {
            return getPref(context).getBoolean(key, defaultValue);
        } catch (Exception e) {
            PubTool.handleException(Tool.DefaultLogTag, e);
            return defaultValue;
        }
    }

    private static void setBoolean(Context context, String key, boolean value) {
        try {
            getPref(context).edit().putBoolean(key, value).apply();
        } catch (Exception e) {
            PubTool.handleException(Tool.DefaultLogTag, e);
        }
    }

    //===== 關卡
    public static int getConfig_CURRENT_LEVEL(Context context) {
        // Default 1, so a fresh install starts on the first level.
        return getInt(context, CONFIG_CURRENT_LEVEL, 1);
    }

    public static void setConfig_CURRENT_LEVEL(Context context, int level) {
        // Stored as given; nothing here checks the range 1 ~ Tool.LEVEL_MAX.
        setInt(context, CONFIG_CURRENT_LEVEL, level);
    }

    public static int getConfig_UNLOCK_LEVEL_MAX(Context context) {
        // Default 1 means only the first level is open on a fresh install.
        return getInt(context, CONFIG_UNLOCK_LEVEL_MAX, 1);
    }

    public static void setConfig_UNLOCK_LEVEL_MAX(Context context, int level) {
        setInt(context, CONFIG_UNLOCK_LEVEL_MAX, level);
    }

    //===== 模式
    public static int getConfig_MODE(Context context) {
        // Mode 0 until the player changes it.
        return getInt(context, CONFIG_MODE, 0);
    }

    public static void setConfig_MODE(Context context, int mode) {
        setInt(context, CONFIG_MODE, mode);
    }

    //===== 聲音
    public static boolean getConfig_SOUND_IS_ON(Context context) {
        // Sound is on until the player turns it off.
        return getBoolean(context, CONFIG_SOUND_IS_ON, true);
    }

    public static void setConfig_SOUND_IS_ON(Context context, boolean isOn) {
        setBoolean(context, CONFIG_SOUND_IS_ON, isOn);
    }

    //===== 統計
    public static int getConfig_PLAY_COUNT_SUM(Context context) {
        return getInt(context, CONFIG_PLAY_COUNT_SUM, 0);
    }

    public static void setConfig_PLAY_COUNT_SUM(Context context, int count) {
        // There is no atomic increment; callers read the count, add one and write it back.
        setInt(context, CONFIG_PLAY_COUNT_SUM, count);
    }

    //===== 背景音樂
    public static int getConfig_BG_MUSIC_MODE(Context context) {
        return getInt(context, CONFIG_BG_MUSIC_MODE, 0);
    }

    public static void setConfig_BG_MUSIC_MODE(Context context, int mode) {
        setInt(context, CONFIG_BG_MUSIC_MODE, mode);
    }

    public static int getConfig_BG_MUSIC_PLAY_ID(Context context) {
        // Default 1 because track numbers start at 1.
        return getInt(context, CONFIG_BG_MUSIC_PLAY_ID, 1);
    }

    public static void setConfig_BG_MUSIC_PLAY_ID(Context context, int playId) {
        setInt(context, CONFIG_BG_MUSIC_PLAY_ID, playId);
    }

    //===== 設定
    public static boolean getSettingScreenKeepOn(Context context) {
        // The screen may sleep unless the player enables keep-on.
        return getBoolean(context, SETTING_SCREEN_KEEP_ON, false);
    }

    public static void setSettingScreenKeepOn(Context context, boolean keepOn) {
        setBoolean(context, SETTING_SCREEN_KEEP_ON, keepOn);
    }

    public static boolean getSettingShowFeedBackBeforeExit(Context context) {
        // The feedback prompt is shown on exit until the player turns it off.
        return getBoolean(context, SETTING_SHOW_FEEDBACK_BEFORE_EXIT, true);
    }

    public static void setSettingShowFeedBackBeforeExit(Context context, boolean show) {
        setBoolean(context, SETTING_SHOW_FEEDBACK_BEFORE_EXIT, show);
    }

    public static int getSettingBackPressedCount(Context context) {
        return getInt(context, SETTING_BACK_PRESSED_COUNT, 0);
    }

    public static void setSettingBackPressedCount(Context context, int count) {
        setInt(context, SETTING_BACK_PRESSED_COUNT, count);
    }

    //===== 免廣告期限: 與 VIP 頁 (ActivityVip) 保存的是同一個值
    public static long getNoAdDeadline(Context context) {
        // Returns epoch milliseconds, compared with System.currentTimeMillis in
        // App.tryShowPageAdDuringActivity.
        return ActivityVip.getNoAdDeadlineTime(context);
    }
}
