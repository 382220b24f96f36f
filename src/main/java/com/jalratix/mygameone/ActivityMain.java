/*
 * Runs a nine-hole tap game: each hole has its own SubThreadHole, which reports image changes and
 * role appearances back through this class, while a tap on a hole asks that thread for a hit
 * result and adds the role's points. A one-second timer thread posts ticks to the UI handler and
 * ends the round once the wall clock passes the stored end time. At the end, the score as a share
 * of the reachable maxScore decides between a pass dialog, which unlocks the next level, and a
 * fail dialog. Round state sits in fields shared by the click listeners, the posted ticks and the
 * hole-thread callbacks, and update() redraws every widget from those fields plus the level and
 * settings kept in DataAccess. onResume rebuilds the hole threads and the timer, and onPause
 * cancels them after freezing a running round as paused. Background music either cycles through
 * four raw tracks or loops one of them.
 */
package com.jalratix.mygameone;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jalratix.mygameone.model.DataAccess;
import com.jalratix.mygameone.model.SubThreadHole;
import com.jalratix.mygameone.model.Tool;

import java.util.ArrayList;
import java.util.List;

import tw.com.galberia.publib.DialogCheckExit;
import tw.com.galberia.publib.PubTool;

/**
 * Holds the nine hole views, the per-hole threads in listHoleThreads, the timer thread and two
 * MediaPlayers; the threads are created in onResume and signalled to stop in onPause.
 */
public class ActivityMain extends AppCompatActivity {
    //----
    // static consts
    //

    public static final double PASS_PERCENT = 0.85D; //達到85%算過關
    /**
     * Round length in seconds; the start button puts the end time LEVEL_TOTAL_SECS + 1 seconds
     * minus 1 ms ahead, and update() divides the remaining seconds by it to fill the time bar.
     */
    public static final int LEVEL_TOTAL_SECS = 30; //每個關卡有多少秒
    /**
     * Extra key carrying a background-music position in milliseconds into a relaunched instance;
     * onCreate reads it with default -1, which resumeLoopSound treats as no seek.
     */
    public static final String INTENT_PARAM_AUTO_SEEK_BGSOUNDPOS = "INTENT_PARAM_AUTO_SEEK_BGSOUNDPOS"; //預設-1不動作; 否則跳到 (數字) MiliSec

    //----
    // var
    //

    private ImageView ivBgTop, ivHole_0, ivHole_1, ivHole_2, ivHole_3,
            ivHole_4, ivHole_5, ivHole_6, ivHole_7, ivHole_8;
    /**
     * Both bars are driven by update() on a 0 to 100 scale and reset to 0 on the idle screen.
     */
    private ProgressBar pbTime, pbPass;
    private TextView tvScore, tvTime, tvLevel, tvPaused;
    /**
     * vgOuter carries the per-level background; vgScore and vgTime are shown only during a round
     * or on the result screen.
     */
    private ViewGroup vgOuter, vgScore, vgTime;
    private ImageView ivSetting, ivSound, ivMode, ivChgSkin, ivStartStop, ivPauseResume, ivPreLevel, ivNextLevel;
    /**
     * Floating text for the points of the latest hit; it starts GONE, and the hit animation's end
     * listener hides and resets it again.
     */
    TextView tvAddScore;
    /**
     * Created in onCreate on the UI thread, so runnables posted by the timer thread run on the UI
     * thread.
     */
    Handler handler;  //主執行緒.

    //遊戲運行相關
    private int maxScore = 0; //此關卡目前可得的最高分數
    /**
     * Sum of points from successful hits; it can drop, because role 100 scores -1.
     */
    private int score = 0; //目前得分
    /**
     * Incremented in onOneRoundAppear and zeroed together with the other counters when a round
     * starts.
     */
    private int totalCount = 0; //目前出現次數
    private int passCount = 0; //已打中次數
    /**
     * -1 means no running clock: set that way while paused, after a stop and after a time-out.
     */
    long endTimeForTimePlaying = -1; //開始遊戲那一刻起, 計時結束的毫秒
    /**
     * Only meaningful while paused; update() shows it as the remaining seconds, and resuming adds
     * it back to the current time.
     */
    long endTimeMsLeaveForPause = -1; //暫停時剩餘的毫秒數; 恢復時再加回目前時間
    boolean isUserPlaying = false; //是否遊戲進行中
    boolean isUserPausing; //是否有啟始遊戲下的暫停動作
    /**
     * Filled by pauseLoopSound, by the relaunch extra and by state restore, then used by
     * resumeLoopSound to seek.
     */
    private int bgSoundPos = -1; //背景音樂目前正播放到多少毫秒 (未播放前=-1)
    /**
     * True between onResume and onPause; the end check handed to each hole thread returns true
     * whenever this is false.
     */
    private boolean isResuming = false;
    /**
     * Set when a round ends on time, so update() keeps the score and time panels up and hides the
     * controls until a result-dialog button clears it.
     */
    boolean resultIsShowing = false; //是否顯示結算畫面中
    /**
     * Index equals hole position, because resetHoleThreads adds threads for holes 0 to 8 in order;
     * the hole click listeners look up their thread by that index.
     */
    List<SubThreadHole> listHoleThreads = new ArrayList<SubThreadHole>();  //各洞的動畫執行緒

    /**
     * 計時執行緒
     */
    private ActivityMain.SubThreadTime threadTime = null;

    //----
    // func
    //

    private ImageView getHole(int holePos) {
        // Maps positions 0 to 8 to their hole views; any other value gives null, so callers stay
        // within that range.
        if (holePos == 0) return ivHole_0;
        else if (holePos == 1) return ivHole_1;
        else if (holePos == 2) return ivHole_2;
        else if (holePos == 3) return ivHole_3;
        else if (holePos == 4) return ivHole_4;
        else if (holePos == 5) return ivHole_5;
        else if (holePos == 6) return ivHole_6;
        else if (holePos == 7) return ivHole_7;
        else if (holePos == 8) return ivHole_8;
        else return null;
    }

    /**
     * 執行緒
     */
    class SubThreadTime extends Thread {

        /**
         * volatile because cancel() is called on the UI thread while run() reads the flag on the
         * timer thread.
         */
        private volatile boolean keepRun = true;

        boolean getCanceled() {
            return !keepRun;
        }

        /**
         * Only stops future posts; a tick already queued on the handler checks getCanceled() again
         * before touching state.
         */
        void cancel() {
            keepRun = false;
        }
    }

    /**
     * Builds and starts the ticking thread: once a second it posts a runnable to handler, so every
     * state change, redraw and dialog runs on the UI thread while the worker only sleeps.
     */
    private SubThreadTime createSubThreadTime() {
        SubThreadTime result = new SubThreadTime() {
            @Override
            public void run() {
                super.run();
                try {
                    while (!getCanceled()) {
                        handler.post(() -> {
                            try {
                                // A tick posted just before cancel() can still run afterwards,
                                // which is why the runnable checks the flag a second time.
                                if (!getCanceled()) {
                                    // Ticks do nothing while idle or paused; pausing sets
                                    // endTimeForTimePlaying to -1, so without this guard the check
                                    // -1 <= now would end a paused round.
                                    if (isUserPlaying && !isUserPausing) {
                                        // 更新UI

                                        // 計時 - 結束時間到了
                                        if (endTimeForTimePlaying <= System.currentTimeMillis()) {
                                            //紀錄總共玩過幾次 (統計用)
                                            DataAccess.setConfig_PLAY_COUNT_SUM(ActivityMain.this, DataAccess.getConfig_PLAY_COUNT_SUM(ActivityMain.this) + 1);

                                            //時間到, 不再玩 ; 暫停播放時間清掉
                                            endTimeForTimePlaying = -1;
                                            endTimeMsLeaveForPause = -1;
                                            // With isUserPlaying false, later ticks fail the outer
                                            // check, so the play count, the result dialog and the
                                            // sound happen once per round.
                                            isUserPlaying = false;

                                            //停止全部動畫
                                            for (SubThreadHole thread : listHoleThreads) {
                                                // Asks every hole thread to reset, the same call the
                                                // stop button makes, so no role stays up behind the
                                                // dialog.
                                                thread.sendResetToPrepareOnceFlagTrue();
                                            }

                                            //得分超過 (每關百分比) % 通關
                                            if (getCurrentPassScorePercent() > PASS_PERCENT) {
                                                //過關, 顯示過關dialog

                                                //通關時, 開啟的關卡取 原本已開啟的關卡 與 目前關卡+1 兩者最大
                                                if (DataAccess.getConfig_UNLOCK_LEVEL_MAX(ActivityMain.this) < Tool.LEVEL_MAX) { //沒超過9才需要再開
                                                    // Unlocks current + 1 unless a higher level is
                                                    // already open: with current 3 and unlocked 3 it
                                                    // stores 4, with unlocked 6 it keeps 6. The outer
                                                    // check skips the write once Tool.LEVEL_MAX is
                                                    // unlocked.
                                                    DataAccess.setConfig_UNLOCK_LEVEL_MAX(ActivityMain.this, Math.max(DataAccess.getConfig_UNLOCK_LEVEL_MAX(ActivityMain.this), DataAccess.getConfig_CURRENT_LEVEL(ActivityMain.this) + 1));
                                                }

                                                // Reached only when score/maxScore is strictly above
                                                // PASS_PERCENT: 18 of 20 (0.9) passes, while 17 of
                                                // 20 (0.85) goes to the fail dialog.
                                                DialogPassLevel dialog = new DialogPassLevel(ActivityMain.this) {
                                                    @Override
                                                    protected void onNextClick(DialogPassLevel dialogPassLevel) {
                                                        // Moves the stored level up by one, capped at
                                                        // Tool.LEVEL_MAX, before the redraw shows the new
                                                        // level's art.
                                                        super.onNextClick(dialogPassLevel);
                                                        //前往下一關
                                                        DataAccess.setConfig_CURRENT_LEVEL(ActivityMain.this, Math.min(Tool.LEVEL_MAX, DataAccess.getConfig_CURRENT_LEVEL(ActivityMain.this) + 1));
                                                        // Clearing resultIsShowing before update() returns
                                                        // the screen to the idle layout with the level
                                                        // arrows; no tick would redraw it, because
                                                        // isUserPlaying is already false.
                                                        resultIsShowing = false;
                                                        update();

                                                        //嘗試廣告
                                                        App.getApp().tryShowPageAdDuringActivity(ActivityMain.this, null);
                                                    }

                                                    @Override
                                                    protected void onStayClick(DialogPassLevel dialogPassLevel) {
                                                        // Leaves the stored level unchanged and returns to
                                                        // the idle layout.
                                                        super.onStayClick(dialogPassLevel);
                                                        //停留在目前關卡 (會看到紀錄還在)
                                                        resultIsShowing = false;
                                                        update();

                                                        //嘗試廣告
                                                        App.getApp().tryShowPageAdDuringActivity(ActivityMain.this, null);
                                                    }
                                                };
                                                // Because the dialog can't be cancelled, one of its
                                                // buttons is the only path that clears
                                                // resultIsShowing.
                                                dialog.setCancelable(false); //點背景不會消失, 逼使其點選事項
                                                dialog.show();

                                                //玩音效
                                                playOnceSound(R.raw.sound_3);
                                            }
                                            //得分未超過85% 不通關
                                            else {
                                                //未過關, 顯示未過關dialog
                                                DialogFailLevel dialog = new DialogFailLevel(ActivityMain.this) {
                                                    @Override
                                                    protected void onContinueClick(DialogFailLevel dialogFailLevel) {
                                                        // The fail dialog's only button ends the result
                                                        // screen and keeps the current level.
                                                        super.onContinueClick(dialogFailLevel);
                                                        resultIsShowing = false;
                                                        update();

                                                        //嘗試廣告
                                                        App.getApp().tryShowPageAdDuringActivity(ActivityMain.this, null);
                                                    }
                                                };
                                                dialog.setCancelable(false); //點背景不會消失, 逼使其點選事項
                                                dialog.show();

                                                //玩音效
                                                playOnceSound(R.raw.sound_4);
                                            }

                                            //顯示結算畫面
                                            resultIsShowing = true;
                                        }

                                        // Runs on every tick during play to refresh the countdown
                                        // and bars, and right after the end-of-round branch to
                                        // draw the result layout.
                                        update();
                                    }
                                }
                            } catch (Exception e) {
                                // An exception in one tick is logged and the loop carries on with
                                // the next post.
                                PubTool.handleException("GameApp", e);
                            }
                        });
                        // One-second spacing; the displayed seconds come from the wall clock, so
                        // late ticks don't stretch the round.
                        Thread.sleep(1000);
                    }
                } catch (Exception e) {
                    // Reached when the sleep is interrupted or another failure escapes the loop,
                    // which ends the thread.
                    PubTool.handleException("GameApp", e);
                }
            }
        };
        // A daemon thread doesn't keep the VM alive; stopping it still relies on cancel().
        result.setDaemon(true);
        // Started here, so callers receive a running thread and cancel the old one before
        // replacing it, as onResume does.
        result.start();
        return result;
    }

    //----
    // override
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        //如果設定為保持螢幕亮, 則開啟此設定
        if (DataAccess.getSettingScreenKeepOn(this)) {
            // Applied before the layout appears; the settings dialog can add the flag later but
            // turns it off only by relaunching the activity.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        //背景音樂位置 (未播放時=-1, 播放後=(數字) MiliSec)
        bgSoundPos = getIntent().getIntExtra(INTENT_PARAM_AUTO_SEEK_BGSOUNDPOS, -1);

        // Every view is looked up once here; update() and the listeners use these fields without
        // null checks.
        ivBgTop = findViewById(R.id.activity_main_iv_bg_top);
        ivHole_0 = findViewById(R.id.activity_main_iv_hole_0);
        ivHole_1 = findViewById(R.id.activity_main_iv_hole_1);
        ivHole_2 = findViewById(R.id.activity_main_iv_hole_2);
        ivHole_3 = findViewById(R.id.activity_main_iv_hole_3);
        ivHole_4 = findViewById(R.id.activity_main_iv_hole_4);
        ivHole_5 = findViewById(R.id.activity_main_iv_hole_5);
        ivHole_6 = findViewById(R.id.activity_main_iv_hole_6);
        ivHole_7 = findViewById(R.id.activity_main_iv_hole_7);
        ivHole_8 = findViewById(R.id.activity_main_iv_hole_8);
        ivPreLevel = findViewById(R.id.activity_main_iv_previous_level);
        ivNextLevel = findViewById(R.id.activity_main_iv_next_level);
        ivSound = findViewById(R.id.activity_main_iv_sound);
        ivMode = findViewById(R.id.activity_main_iv_mode);
        ivChgSkin = findViewById(R.id.activity_main_iv_chg_skin);
        ivStartStop = findViewById(R.id.activity_main_iv_start_stop);
        ivPauseResume = findViewById(R.id.activity_main_iv_pause_resume);
        ivSetting = findViewById(R.id.activity_main_iv_setting);
        pbTime = findViewById(R.id.activity_main_pb_time);
        pbPass = findViewById(R.id.activity_main_pb_pass);
        vgOuter = findViewById(R.id.activity_main_fl_outer);
        vgScore = findViewById(R.id.activity_main_rl_score);
        tvScore = findViewById(R.id.activity_main_tv_score);
        vgTime = findViewById(R.id.activity_main_rl_time);
        tvTime = findViewById(R.id.activity_main_tv_time);
        tvLevel = findViewById(R.id.activity_main_tv_level);
        tvPaused = findViewById(R.id.activity_main_tv_paused);
        tvAddScore = findViewById(R.id.activity_main_tv_add_score);

        // The no-argument Handler binds to the looper of the thread that creates it, which here is
        // the main looper.
        handler = new Handler();

        //初始顯示
        tvAddScore.setVisibility(View.GONE);

        //##
        //收到打洞的動作
        //加分動畫結束後, 還原加分文字
        AnimatorListenerAdapter addScoreAnimatorListener = new AnimatorListenerAdapter() {
            // Restores the floating text to hidden, full size and zero offset after each hit
            // animation, so the next hit starts from the same spot.
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                tvAddScore.setVisibility(View.GONE);
                tvAddScore.setScaleX(1F);
                tvAddScore.setScaleY(1F);
                tvAddScore.setTranslationY(0F);
            }
        };
        // One listener per hole; holePos is copied into a final local so each lambda keeps its own
        // index.
        for (int i = 0; i <= 8; i++) {
            final int holePos = i;
            getHole(holePos).setOnClickListener(v -> {
                // The hole thread decides whether the tap counts; a result with hasScore false
                // leaves score and counters unchanged.
                SubThreadHole.HitResult thisResult = listHoleThreads.get(holePos).hit();
                if (thisResult.hasScore) {
                    //有成功打到
                    passCount++;
                    //打到後得分
                    int addScore = getScoreByRoleId(thisResult.roleId);
                    // Adds the role's points: 1, 2 or 3 for roles 0 to 2 and -1 for role 100, so
                    // hitting role 100 still raises passCount but lowers score.
                    score += addScore;

                    //加分畫面
                    tvAddScore.setVisibility(View.VISIBLE);
                    // Sign and magnitude are built separately: addScore -1 shows "-1", 3 shows
                    // "+3", and 0 would show "+0".
                    tvAddScore.setText((addScore >= 0 ? "+" : "-") + Integer.toString(Math.abs(addScore)));
                    tvAddScore.setTextColor(getAddScoreColorByRoleId(thisResult.roleId));
                    // Moves the text up by half its height while shrinking it to half size over
                    // 200 ms; the shared listener then resets it.
                    tvAddScore.animate()
                            .translationY(-(tvAddScore.getHeight() / 2))
                            .scaleY(0.5F)
                            .scaleX(0.5F)
                            .setDuration(200)
                            .setListener(addScoreAnimatorListener);
                    //畫面更新
                    update();
                }
            });
        }

        //開始或停止遊戲
        ivStartStop.setOnClickListener(v -> {
            // One button both starts and stops; update() shows it only on the idle screen or while
            // paused.
            isUserPlaying = !isUserPlaying;
            if (isUserPlaying) {
                // A fresh start always clears any pause left over from the previous round.
                isUserPausing = false;

                //歸零, 準備玩成績、次數等
                totalCount = passCount = maxScore = score = 0;

                //結束運行時間
                endTimeForTimePlaying = System.currentTimeMillis() + (1000 * (LEVEL_TOTAL_SECS + 1) - 1);
                // The end time set above is now + 30999 ms: the first tick shows 30, because 30999
                // / 1000 truncates to 30, and the round ends at the first tick after the wall
                // clock passes that mark.
                endTimeMsLeaveForPause = -1; //暫停秒數歸零
            } else {
                //結束本次遊戲

                //停止全部動畫
                for (SubThreadHole thread : listHoleThreads) {
                    thread.sendResetToPrepareOnceFlagTrue(); //重置 (含動畫與畫面)
                }

                //結束清掉
                endTimeForTimePlaying = -1;
                // Stopping by hand skips the play-count update and the result dialogs; only a
                // time-out runs them.
                endTimeMsLeaveForPause = -1;

                //嘗試廣告
                App.getApp().tryShowPageAdDuringActivity(this, null);
            }

            // Redraws once here; during play, later redraws come from the timer ticks.
            update();
        });

        //暫停或繼續遊戲
        ivPauseResume.setOnClickListener(v -> {
            // The button is visible only during a round, so this toggle flips between a live end
            // time and a stored remainder.
            isUserPausing = !isUserPausing;

            // Pausing stores the remainder and clears the end time, and resuming reverses it.
            // Example: pausing with 12,400 ms left stores 12400; resuming at time T sets the end
            // to T + 12400, so the paused interval is not counted.
            if (isUserPausing) {
                //剛有去暫停
                //將剩餘毫秒數存起來; 下次回來玩, 則把這個毫秒數加回
                endTimeMsLeaveForPause = Math.abs(System.currentTimeMillis() - endTimeForTimePlaying);
                endTimeForTimePlaying = -1; //重置, 讓時間暫停
            } else {
                //剛才回復遊戲

                //把剩餘時間灌回去
                endTimeForTimePlaying = System.currentTimeMillis() + endTimeMsLeaveForPause;

                endTimeMsLeaveForPause = -1; //重置, 讓時間開始跑動
            }

            // While paused, update() reads endTimeMsLeaveForPause, so the countdown shows the
            // stored remainder instead of a live value.
            update();
        });

        //前一關
        ivPreLevel.setOnClickListener(v -> {
            // Refuses to go below level 1; going down needs no unlock check.
            if (DataAccess.getConfig_CURRENT_LEVEL(this) > 1) {
                //只有level>1才可減
                DataAccess.setConfig_CURRENT_LEVEL(this, DataAccess.getConfig_CURRENT_LEVEL(this) - 1);
                update();

                //嘗試廣告
                App.getApp().tryShowPageAdDuringActivity(this, null);
            }
        });

        //後一關
        ivNextLevel.setOnClickListener(v -> {
            // This check only caps at Tool.LEVEL_MAX; update() shows the arrow only when the next
            // level is already unlocked.
            if (DataAccess.getConfig_CURRENT_LEVEL(this) < Tool.LEVEL_MAX) {
                //只有level<9 才可加
                DataAccess.setConfig_CURRENT_LEVEL(this, DataAccess.getConfig_CURRENT_LEVEL(this) + 1);
                update();

                //嘗試廣告
                App.getApp().tryShowPageAdDuringActivity(this, null);
            }
        });

        //設定
        ivSetting.setOnTouchListener(PubTool.createScaleAnimationTouchListener(0.9F, 0.9F));
        // Opens a five-item settings list; the order of cseqSetting must match the whichItem
        // branches below.
        ivSetting.setOnClickListener((v) -> {
            AlertDialog.Builder ab = new AlertDialog.Builder(ActivityMain.this);
            ab.setIcon(R.drawable.publib_ic_setting);
            ab.setTitle(" ");

            CharSequence[] cseqSetting = new CharSequence[5];
            //0
            cseqSetting[0] = getString(R.string.my_game_one_screen_settings);
            //1
            cseqSetting[1] = getString(R.string.my_game_one_music_settings);
            //2
            cseqSetting[2] = (getString(R.string.feedback));
            //3
            cseqSetting[3] = (getString(R.string.more_apps___));
            //4
            cseqSetting[4] = (getString(R.string.privacy_policy));

            //設定功能
            ab.setItems(cseqSetting, (dialog, whichItem) -> {
                // Item 0 is the screen choice, preselected from the saved setting: row 1 means
                // keep on, row 0 the system default.
                if (whichItem == 0) {
                    //螢幕設定 [ic_screen]
                    AlertDialog.Builder abScreen = new AlertDialog.Builder(this);
                    abScreen.setIcon(R.drawable.ic_screen);
                    abScreen.setTitle(R.string.my_game_one_screen_settings);
                    //設定常亮
                    CharSequence[] cseqScreenKeepOn = new CharSequence[2];
                    //0
                    cseqScreenKeepOn[0] = getString(R.string.system_default);
                    //1
                    cseqScreenKeepOn[1] = getString(R.string.keep_screen_on);

                    abScreen.setSingleChoiceItems(cseqScreenKeepOn, DataAccess.getSettingScreenKeepOn(this) ? 1 : 0, (dialogChooseScreenKeepOn, whichChooseScreenKeepOn) -> {
                        //定義要存檔的設定..
                        boolean keepOn = (whichChooseScreenKeepOn == 1);

                        // Nothing is saved or restarted when the chosen row equals the stored
                        // setting.
                        if (DataAccess.getSettingScreenKeepOn(ActivityMain.this) != keepOn) {
                            DataAccess.setSettingScreenKeepOn(ActivityMain.this, keepOn);

                            //設定選項立即生效
                            if (keepOn) {
                                // Turning keep-on on takes effect at once through the window flag.
                                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            } else {
                                // Turning it off relaunches with the activity's own intent
                                // carrying the music position; the new onCreate reads it into
                                // bgSoundPos, and its onResume seeks there through
                                // resumeLoopSound. With no player, -1 is passed, which means no
                                // seek.
                                Intent newActivity = getIntent();
                                //取得現在mp已經到哪個currentposition
                                newActivity.putExtra(INTENT_PARAM_AUTO_SEEK_BGSOUNDPOS, (mp != null) ? mp.getCurrentPosition() : -1);
                                // The new instance's onCreate sees the setting as off and doesn't
                                // add the flag, so its window starts without keep-on.
                                finish();
                                startActivity(newActivity);
                            }
                        }
                        dialogChooseScreenKeepOn.dismiss();
                    });
                    abScreen.show();
                } else if (whichItem == 1) {
                    //聲音設定 [ic_music]
                    AlertDialog.Builder bgm = new AlertDialog.Builder(this);
                    bgm.setIcon(R.drawable.ic_music);
                    bgm.setTitle(R.string.my_game_one_music_settings);
                    //設定
                    CharSequence[] cseq = new CharSequence[5];
                    //0
                    cseq[0] = getString(R.string.my_game_one_loop_default_);
                    //1 ~4
                    cseq[1] = "A";
                    cseq[2] = "B";
                    cseq[3] = "C";
                    cseq[4] = "D";

                    // The checked row is the stored mode: 0 cycles through all tracks, and 1 to 4
                    // (labelled A to D) loop a single track. Picking a row saves it and restarts
                    // playback through rePlayLoopSound.
                    bgm.setSingleChoiceItems(cseq, DataAccess.getConfig_BG_MUSIC_MODE(this), (dialogBgm, whichBgm) -> {
                        DataAccess.setConfig_BG_MUSIC_MODE(this, whichBgm);
                        dialogBgm.dismiss();

                        //設定重新生效
                        rePlayLoopSound();
                    });
                    bgm.show();
                } else if (whichItem == 2) {
                    //評價
                    AlertDialog.Builder abRate = new AlertDialog.Builder(this);
                    abRate.setIcon(R.drawable.publib_ic_star);
                    abRate.setTitle(R.string.feedback);
                    abRate.setMessage(R.string.feedback_msg_game);
                    //
                    abRate.setPositiveButton(R.string.continue_, (dialogInterface, whichInt) -> {
                        try {
                            // Opens this app's store listing through the market scheme with its
                            // package name.
                            Uri uri = Uri.parse("market://details?id=" + getPackageName());
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (android.content.ActivityNotFoundException ex) {
                            // ActivityNotFoundException means no installed app handles the link; a
                            // short toast reports it and the exception is logged.
                            Toast.makeText(this, getString(R.string.unable_to_process_request), Toast.LENGTH_SHORT).show();
                            PubTool.handleException(ex);
                        } catch (Exception ex) {
                            Toast.makeText(this, getString(R.string.error) + " : " + ex.toString(), Toast.LENGTH_SHORT).show();
                            PubTool.handleException(ex);
                        }
                    });
                    // Only closes the dialog.
                    abRate.setNegativeButton(R.string.cancel, (dialogInterface, whichInt) -> {
                        dialogInterface.dismiss();
                    });
                    abRate.show();
                } else if (whichItem == 3) {
                    //更多程式
                    try {
                        // Item 3 opens a fixed web page, with the same error handling as the
                        // feedback button.
                        Uri uri = Uri.parse("https://play.google.com/store/apps/dev?id=0000000000000000000");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (android.content.ActivityNotFoundException ex) {
                        Toast.makeText(this, getString(R.string.unable_to_process_request), Toast.LENGTH_SHORT).show();
                        PubTool.handleException(ex);
                    } catch (Exception ex) {
                        Toast.makeText(this, getString(R.string.error) + " : " + ex.toString(), Toast.LENGTH_SHORT).show();
                        PubTool.handleException(ex);
                    }
                } else if (whichItem == 4) {
                    //隱私權
                    try {

                        // 語言別
                        String url = "https://policy.example/app-privacy-policy/";
                        // Chooses the policy page from the R.string.lang value: "zh" and "zh-rTW"
                        // each get their own page, and every other value uses the default page.
                        if (getString(R.string.lang).equals("zh")) {
                            url = "https://policy.example/app-privacy-policy/ch";
                        } else if (getString(R.string.lang).equals("zh-rTW")) {
                            url = "https://policy.example/app-privacy-policy/tw";
                        } else {
                            url = "https://policy.example/app-privacy-policy/";
                        }

                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    } catch (android.content.ActivityNotFoundException ex) {
                        Toast.makeText(this, getString(R.string.unable_to_process_request), Toast.LENGTH_SHORT).show();
                        PubTool.handleException(ex);
                    }
                }
            });
            ab.show();
        });

        //設定聲音
        ivSound.setOnClickListener(v -> {
            // Flips the stored sound switch and applies it to the background player at once; the
            // one-shot player gets it when playOnceSound next calls resetVolumeOnOff.
            DataAccess.setConfig_SOUND_IS_ON(this, !DataAccess.getConfig_SOUND_IS_ON(this));
            //影響背景音樂
            Tool.resetVolumeOnOff(this, mp);

            update();
        });

        //設定模式
        ivMode.setOnClickListener(v -> {
            // Flips the mode between 0 and 1 and leaves any other stored value unchanged; update()
            // shows ic_minus_on for mode 0.
            if (DataAccess.getConfig_MODE(this) == 0) {
                DataAccess.setConfig_MODE(this, 1);
            } else if (DataAccess.getConfig_MODE(this) == 1) {
                DataAccess.setConfig_MODE(this, 0);
            }
            update();
        });

        //更換桌面
        ivChgSkin.setOnTouchListener(PubTool.createScaleAnimationTouchListener(0.9F, 0.9F));
        ivChgSkin.setOnClickListener(v -> {
            // Opens the skin screen; this screen's onPause cancels the threads, and onResume
            // rebuilds them on return.
            startActivity(new Intent(ActivityMain.this, ActivityChgSkin.class));
        });





        //播放背景音樂
        rePlayLoopSound();
    }

    //保存遊戲狀態
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the counters, clock values, play flags and music position under keys that match
        // the field names; onRestoreInstanceState reads the same keys.
        super.onSaveInstanceState(outState);
        outState.putInt("maxScore", maxScore);
        outState.putInt("score", score);
        outState.putInt("totalCount", totalCount);
        outState.putInt("passCount", passCount);
        outState.putLong("endTimeForTimePlaying", endTimeForTimePlaying);
        outState.putLong("endTimeMsLeaveForPause", endTimeMsLeaveForPause);
        outState.putBoolean("isUserPlaying", isUserPlaying);
        outState.putBoolean("isUserPausing", isUserPausing);
        outState.putInt("bgSoundPos", bgSoundPos);
    }

    //還原遊戲狀態
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate and before onResume, so the rebuilt hole threads and the first
        // update() see the restored round; each read falls back to the current field value when
        // its key is missing.
        maxScore = savedInstanceState.getInt("maxScore", maxScore);
        score = savedInstanceState.getInt("score", score);
        totalCount = savedInstanceState.getInt("totalCount", totalCount);
        passCount = savedInstanceState.getInt("passCount", passCount);
        endTimeForTimePlaying = savedInstanceState.getLong("endTimeForTimePlaying", endTimeForTimePlaying);
        endTimeMsLeaveForPause = savedInstanceState.getLong("endTimeMsLeaveForPause", endTimeMsLeaveForPause);
        isUserPlaying = savedInstanceState.getBoolean("isUserPlaying", isUserPlaying);
        isUserPausing = savedInstanceState.getBoolean("isUserPausing", isUserPausing);
        bgSoundPos = savedInstanceState.getInt("bgSoundPos", bgSoundPos);
    }

    @Override
    protected void onDestroy() {
        // Releases both players; the threads are signalled separately in onPause.
        super.onDestroy();

        //停止音效
        stopOnceSound();

        //停止背景
        stopLoopSound();
    }

    /**
     * 建立並啟動某洞的遊戲循環執行緒
     *
     * @return 已啟動的執行緒
     */
    private SubThreadHole createHoleThread(int holePos) {
        //透過執行緒建立各洞遊戲循環
        SubThreadHole result = new SubThreadHole(
                this, // context
                holePos, //viewPos,
                handler, // mainHandler,
                () -> {
                    // End check handed to the hole thread: true whenever the screen is not
                    // resumed, no round is running or the round is paused.
                    return (!isResuming) || (!isUserPlaying) || (isUserPausing);
                }, // timeEnd
                () -> { //countShow
                    // Number of holes whose thread reports getIsShow(), summed over the list; an
                    // exception during the walk is logged and the count reached so far is
                    // returned.
                    int count = 0;
                    try {
                        for (SubThreadHole thread : listHoleThreads) {
                            count += (thread.getIsShow()) ? 1 : 0;
                        }
                    } catch (Exception e) {
                        PubTool.handleException("GameApp", e);
                    }
                    return count;
                }) {
            @Override
            public void onUpdateUI(int holePos, int roleId, int holeStatus, boolean hitMe) {
                super.onUpdateUI(holePos, roleId, holeStatus, hitMe);
                try {
                    ImageView ivWhichHole = getHole(holePos);


                    //從custom skin抓取 (cache first)
                    Bitmap bmpCustomSkin = Tool.getCustomSkinImgCacheFirst(ActivityMain.this, roleId, holeStatus, hitMe);
                    // A custom-skin bitmap for this role, status and hit flag takes priority; the
                    // built-in drawables are used only when none exists.
                    if (bmpCustomSkin != null) {
                        ivWhichHole.setImageBitmap(bmpCustomSkin);
                    }
                    //從default來(res/drawable)
                    else {
                        // Status 0 uses one image for every role; statuses 1 to 5 pick by role,
                        // with 4 reusing the status-2 images and 5 the status-1 images. Role ids
                        // other than 0, 1, 2 and 100 leave the current image in place.
                        if (holeStatus == 0) {
                            ivWhichHole.setImageResource(R.drawable.ic_role_0);
                        }
                        else if (holeStatus == 1) {
                            if (roleId == 0) {
                                ivWhichHole.setImageResource(hitMe ? R.drawable.ic_role_1_hit : R.drawable.ic_role_1);
                            } else if (roleId == 1) {
                                ivWhichHole.setImageResource(hitMe ? R.drawable.ic_role_1a_hit : R.drawable.ic_role_1a);
                            } else if (roleId == 2) {
                                ivWhichHole.setImageResource(hitMe ? R.drawable.ic_role_1b_hit : R.drawable.ic_role_1b);
                            } else if (roleId == 100) {
                                ivWhichHole.setImageResource(hitMe ? R.drawable.ic_role_1k_hit : R.drawable.ic_role_1k);
                            }
                        }
                        else if (holeStatus == 2) {
                            if (roleId == 0) {
                                ivWhichHole.setImageResource(hitMe ? R.drawable.ic_role_2_hit : R.drawable.ic_role_2);
                            } else if (roleId == 1) {
                                ivWhichHole.setImageResource(hitMe ? R.drawable.ic_role_2a_hit : R.drawable.ic_role_2a);
                            } else if (roleId == 2) {
                                ivWhichHole.setImageResource(hitMe ? R.drawable.ic_role_2b_hit : R.drawable.ic_role_2b);
                            } else if (roleId == 100) {
                                ivWhichHole.setImageResource(hitMe ? R.drawable.ic_role_2k_hit : R.drawable.ic_role_2k);
                            }
                        }
                        else if (holeStatus == 3) {
                            if (roleId == 0) {
                                ivWhichHole.setImageResource(hitMe ? R.drawable.ic_role_3_hit : R.drawable.ic_role_3);
                            } else if (roleId == 1) {
                                ivWhichHole.setImageResource(hitMe ? R.drawable.ic_role_3a_hit : R.drawable.ic_role_3a);
                            } else if (roleId == 2) {
                                ivWhichHole.setImageResource(hitMe ? R.drawable.ic_role_3b_hit : R.drawable.ic_role_3b);
                            } else if (roleId == 100) {
                                ivWhichHole.setImageResource(hitMe ? R.drawable.ic_role_3k_hit : R.drawable.ic_role_3k);
                            }
                        }
                        else if (holeStatus == 4) {
                            if (roleId == 0) {
                                ivWhichHole.setImageResource(hitMe ? R.drawable.ic_role_2_hit : R.drawable.ic_role_2);
                            } else if (roleId == 1) {
                                ivWhichHole.setImageResource(hitMe ? R.drawable.ic_role_2a_hit : R.drawable.ic_role_2a);
                            } else if (roleId == 2) {
                                ivWhichHole.setImageResource(hitMe ? R.drawable.ic_role_2b_hit : R.drawable.ic_role_2b);
                            } else if (roleId == 100) {
                                ivWhichHole.setImageResource(hitMe ? R.drawable.ic_role_2k_hit : R.drawable.ic_role_2k);
                            }
                        }
                        else if (holeStatus == 5) {
                            if (roleId == 0) {
                                ivWhichHole.setImageResource(hitMe ? R.drawable.ic_role_1_hit : R.drawable.ic_role_1);
                            } else if (roleId == 1) {
                                ivWhichHole.setImageResource(hitMe ? R.drawable.ic_role_1a_hit : R.drawable.ic_role_1a);
                            } else if (roleId == 2) {
                                ivWhichHole.setImageResource(hitMe ? R.drawable.ic_role_1b_hit : R.drawable.ic_role_1b);
                            } else if (roleId == 100) {
                                ivWhichHole.setImageResource(hitMe ? R.drawable.ic_role_1k_hit : R.drawable.ic_role_1k);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Drawing failures are logged and not rethrown.
                    PubTool.handleException("GameApp", e);
                }
            }

            @Override
            public void onOneRoundAppear() {
                super.onOneRoundAppear();
                //目前出現次數
                totalCount++;

                //產生角色確認
                int appearRoleId = getRoleId();

                //得到各自分數
                int thisScore = getScoreByRoleId(appearRoleId);

                //大於0分, 則為可得分者, 加入最大總值
                if (thisScore > 0) {
                    // Only roles with positive points raise the reachable total: roles 0, 1 and 2
                    // add 1, 2 and 3, and role 100 adds nothing. Rounds of roles 0, 2 and 100 give
                    // maxScore 4, and hitting all three scores 1 + 3 - 1 = 3, a ratio of 0.75,
                    // which fails.
                    maxScore = maxScore + thisScore;
                }
            }

            @Override
            public void onOneRoundFinal(boolean isHit) {
                // Adds nothing at the end of a round; hits are already scored in the click
                // listener.
                super.onOneRoundFinal(isHit);
            }
        };
        // A daemon thread started at once, like the timer; it is stopped through setCancelFlagTrue
        // in cancelHoleThreads.
        result.setDaemon(true);
        result.start();
        return result;
    }

    /**
     * Signals the old threads, then replaces them with nine new ones in hole order, so the list
     * index stays equal to the hole position.
     */
    private void resetHoleThreads() {
        //將當前的全部cancel
        cancelHoleThreads();
        //初始化重建
        listHoleThreads.clear();
        //滿9洞
        for (int i = 0; i <= 8; i++) {
            listHoleThreads.add(createHoleThread(i));
        }
    }

    /**
     * Only sets each thread's cancel flag; the threads stay in the list until resetHoleThreads
     * clears it.
     */
    private void cancelHoleThreads() {
        //將當前的全部cancel
        for (SubThreadHole tarThread : listHoleThreads) {
            tarThread.setCancelFlagTrue();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before the threads are rebuilt, so their end check doesn't report the game as ended
        // for that reason.
        isResuming = true;

        //AD
        PubTool.setAD(
                this,
                3F,
                findViewById(R.id.activity_main_fl_ad),
                DataAccess.getNoAdDeadline(this),
                true);

        //重置各洞
        resetHoleThreads();

        //新啟時間
        if (threadTime != null) threadTime.cancel();
        // Any earlier timer is cancelled before the new one starts, so only one thread keeps
        // posting ticks.
        threadTime = createSubThreadTime();

        update();
        // Draws the current or restored state, then continues the music from bgSoundPos.
        resumeLoopSound();

        Tool.startCheckNetworkTimer(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared first, so the hole threads' end check reports true while the screen is away.
        isResuming = false;

        //將遊戲暫停
        if (isUserPlaying && !(isUserPausing)) {
            // A running round is frozen the same way the pause button freezes it, so on return it
            // shows as paused with its remainder until resume is pressed.
            isUserPausing = true;
            endTimeMsLeaveForPause = Math.abs(System.currentTimeMillis() - endTimeForTimePlaying);
            //重置, 讓時間暫停
            endTimeForTimePlaying = -1;
        }

        //停止各洞
        cancelHoleThreads();
        // onResume builds new threads, so the cancelled ones are never restarted.
        if (threadTime != null) threadTime.cancel();

        // Saves the music position in bgSoundPos before pausing the player.
        pauseLoopSound();

        Tool.stopCheckNetworkTimer();
    }

    //依目前狀態更新全部畫面
    final void update() {
        // Draws the whole screen from the fields and stored settings; it is called after each
        // state change and on each tick during play.
        int currentLevel = DataAccess.getConfig_CURRENT_LEVEL(this);
        // Levels at or below 1 use the level-1 art and any level above 8 the level-9 art; each
        // level picks a landscape or portrait top image.
        if (currentLevel <= 1) {
            vgOuter.setBackgroundResource(R.drawable.pic_bg_lev1);
            ivBgTop.setImageResource(isScreenLand() ? R.drawable.pic_bg_top_land_lev1 : R.drawable.pic_bg_top_lev1);
        } else if (currentLevel <= 2) {
            vgOuter.setBackgroundResource(R.drawable.pic_bg_lev2);
            ivBgTop.setImageResource(isScreenLand() ? R.drawable.pic_bg_top_land_lev2 : R.drawable.pic_bg_top_lev2);
        } else if (currentLevel <= 3) {
            vgOuter.setBackgroundResource(R.drawable.pic_bg_lev3);
            ivBgTop.setImageResource(isScreenLand() ? R.drawable.pic_bg_top_land_lev3 : R.drawable.pic_bg_top_lev3);
        } else if (currentLevel <= 4) {
            vgOuter.setBackgroundResource(R.drawable.pic_bg_lev4);
            ivBgTop.setImageResource(isScreenLand() ? R.drawable.pic_bg_top_land_lev4 : R.drawable.pic_bg_top_lev4);
        } else if (currentLevel <= 5) {
            vgOuter.setBackgroundResource(R.drawable.pic_bg_lev5);
            ivBgTop.setImageResource(isScreenLand() ? R.drawable.pic_bg_top_land_lev5 : R.drawable.pic_bg_top_lev5);
        } else if (currentLevel <= 6) {
            vgOuter.setBackgroundResource(R.drawable.pic_bg_lev6);
            ivBgTop.setImageResource(isScreenLand() ? R.drawable.pic_bg_top_land_lev6 : R.drawable.pic_bg_top_lev6);
        } else if (currentLevel <= 7) {
            vgOuter.setBackgroundResource(R.drawable.pic_bg_lev7);
            ivBgTop.setImageResource(isScreenLand() ? R.drawable.pic_bg_top_land_lev7 : R.drawable.pic_bg_top_lev7);
        } else if (currentLevel <= 8) {
            vgOuter.setBackgroundResource(R.drawable.pic_bg_lev8);
            ivBgTop.setImageResource(isScreenLand() ? R.drawable.pic_bg_top_land_lev8 : R.drawable.pic_bg_top_lev8);
        } else {
            vgOuter.setBackgroundResource(R.drawable.pic_bg_lev9);
            ivBgTop.setImageResource(isScreenLand() ? R.drawable.pic_bg_top_land_lev9 : R.drawable.pic_bg_top_lev9);
        }
        // Replaces "#" in the string resource with the current level number.
        tvLevel.setText(getString(R.string.my_game_one_level_n_).replace("#", Integer.toString(DataAccess.getConfig_CURRENT_LEVEL(this))));

        ivSound.setImageResource(DataAccess.getConfig_SOUND_IS_ON(this) ? R.drawable.ic_sound_on : R.drawable.ic_sound_off);
        ivMode.setImageResource(DataAccess.getConfig_MODE(this) == 0 ? R.drawable.ic_minus_on : R.drawable.ic_minus_off);

        // Three layouts: a running round with score, time and pause controls; the result screen
        // after a time-out; and the idle screen with settings and level arrows.
        if (isUserPlaying) {
            //進行中的遊戲
            ivSetting.setVisibility(View.GONE);
            ivMode.setVisibility(View.GONE);
            ivChgSkin.setVisibility(View.GONE);
            // Stop is offered only while paused, so a running round can't be ended without pausing
            // it first.
            if (isUserPausing) {
                //顯示stop鍵
                ivStartStop.setVisibility(View.VISIBLE);
                ivStartStop.setImageResource(R.drawable.ic_stop_game);
                tvPaused.setVisibility(View.VISIBLE); //顯示暫停字眼
            } else {
                ivStartStop.setVisibility(View.GONE);
                tvPaused.setVisibility(View.GONE);
            }
            ivPauseResume.setVisibility(View.VISIBLE);
            if (isUserPausing) {
                ivPauseResume.setImageResource(R.drawable.ic_resume_game);
            } else {
                ivPauseResume.setImageResource(R.drawable.ic_pause_game);
            }
            vgScore.setVisibility(View.VISIBLE); //score視窗
            tvScore.setText(Integer.toString(score));
            vgTime.setVisibility(View.VISIBLE); //time視窗
            // Remaining whole seconds, taken from the stored remainder while paused and from the
            // live end time otherwise; 12,400 ms left shows 12.
            int leaveSec = 0;
            if (isUserPausing) {
                //遊戲暫停了, 顯示暫停時存下的剩餘秒數
                leaveSec = Math.max(0, (int) (Math.abs(endTimeMsLeaveForPause) / 1000));
            } else {
                //遊戲運行中, 要顯示剩餘秒數
                leaveSec = Math.max(0, (int) (Math.abs(System.currentTimeMillis() - endTimeForTimePlaying) / 1000));
            }
            tvTime.setText(Integer.toString(leaveSec));
            //
            int progress = (int) ((1 - ((double) leaveSec) / LEVEL_TOTAL_SECS) * 100); //剩餘0秒時會是100% 30秒時會是0%
            // The time bar fills as seconds run out: 12 seconds left gives (1 - 12/30) * 100 = 60.
            pbTime.setVisibility(View.VISIBLE); //time進度條
            pbTime.setProgress(progress);
            //
            progress = (int) Math.min(100, Math.max(0, progress * (getCurrentPassScorePercent() / PASS_PERCENT))); //限定在0~100之間
            // The pass bar scales the time bar by the score ratio over PASS_PERCENT and is clamped
            // to 0 to 100: a time bar of 60 with ratio 0.6 gives 60 * 0.6 / 0.85 = 42, and at a
            // ratio of exactly 0.85 it equals the time bar.
            pbPass.setVisibility(View.VISIBLE); //level達成率
            pbPass.setProgress(progress);
            //
            ivPreLevel.setVisibility(View.GONE);
            ivNextLevel.setVisibility(View.GONE);
        } else {
            //非進行中
            ivStartStop.setImageResource(R.drawable.ic_start_game);
            tvPaused.setVisibility(View.GONE);
            ivPauseResume.setVisibility(View.GONE);
            // Keeps the last round's score, time and bars on screen behind the result dialog.
            if (resultIsShowing) {
                //顯示結算畫面, 隱藏其他
                ivSetting.setVisibility(View.GONE);
                ivMode.setVisibility(View.GONE);
                ivChgSkin.setVisibility(View.GONE);
                ivStartStop.setVisibility(View.GONE);
                vgScore.setVisibility(View.VISIBLE); //score視窗
                vgTime.setVisibility(View.VISIBLE); //time視窗
                pbPass.setVisibility(View.VISIBLE); //level達成率
                pbTime.setVisibility(View.VISIBLE); //time進度條
                ivPreLevel.setVisibility(View.GONE);
                ivNextLevel.setVisibility(View.GONE);
            } else {
                //一般顯示畫面

                //顯示
                ivSetting.setVisibility(View.VISIBLE);
                ivMode.setVisibility(View.VISIBLE);
                ivChgSkin.setVisibility(View.VISIBLE);
                ivStartStop.setVisibility(View.VISIBLE); //(播放/停止)
                //隱藏
                vgScore.setVisibility(View.GONE); //score視窗
                vgTime.setVisibility(View.GONE); //time視窗
                pbPass.setVisibility(View.GONE); //level達成率
                // Both bars are reset to 0 so the next round starts empty.
                pbPass.setProgress(0);
                pbTime.setVisibility(View.GONE); //time進度條
                pbTime.setProgress(0);
                //re-layout
                ivPreLevel.setVisibility(currentLevel > 1 ? View.VISIBLE : View.INVISIBLE);
                ivNextLevel.setVisibility(currentLevel < Math.min(Tool.LEVEL_MAX, DataAccess.getConfig_UNLOCK_LEVEL_MAX(this)) ? View.VISIBLE : View.INVISIBLE);
            }
        }

    }

    private boolean isScreenLand() {
        // Read on every update(), so the top image follows the current orientation.
        return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    //------
    // music

    private MediaPlayer mp = null;
    /**
     * mpOnce plays one result sound at a time; mp, declared above, plays the background track.
     */
    private MediaPlayer mpOnce = null;

    /**
     * Stops any previous one-shot sound before creating a new player; MediaPlayer.create returns
     * null when the resource can't be opened, and then nothing plays.
     */
    final void playOnceSound(int soundId) {
        try {
            stopOnceSound();

            mpOnce = MediaPlayer.create(this, soundId); // raw/xxx.mp3
            if (mpOnce != null) {
                mpOnce.setLooping(false);

                // Applies the sound on/off setting before start, so a muted game stays silent.
                Tool.resetVolumeOnOff(this, mpOnce);

                mpOnce.start();
            }
        } catch (Exception e) {
            PubTool.handleException(e);
        }
    }

    /**
     * Stops and releases the one-shot player; exceptions are logged, not thrown.
     */
    private void stopOnceSound() {
        try {
            if (mpOnce != null) {
                mpOnce.stop();
                mpOnce.release();
            }
        } catch (Exception e) {
            PubTool.handleException(e);
        }
    }

    /**
     * Replaces the background player. bgMode 0 keeps the stored play id and chains the tracks on
     * completion; bgMode 1 to 4 stores itself as the play id and loops that one track.
     */
    private void rePlayLoopSound() {
        try {
            stopLoopSound();
            //
            int bgMode = DataAccess.getConfig_BG_MUSIC_MODE(this);
            // Play ids 1 to 4 index this array at id - 1, so id 1 is sound_bg and id 4 is
            // sound_bg_3.
            int raws[] = new int[]{
                    R.raw.sound_bg,
                    R.raw.sound_bg_1,
                    R.raw.sound_bg_2,
                    R.raw.sound_bg_3
            };
            //
            if (bgMode == 0) {
                //循環播放模式, 播放位置沿用目前值
            } else if (bgMode >= 1) {
                //指定播放, 把設定值寫入當前播放位置
                DataAccess.setConfig_BG_MUSIC_PLAY_ID(this, bgMode);
            }
            // A stored play id outside 1 to 4 would index past the array; the exception is caught
            // below and no music plays.
            mp = MediaPlayer.create(this, raws[DataAccess.getConfig_BG_MUSIC_PLAY_ID(this) - 1]);
            if (mp != null) {
                //bgMode 0=循環連播,  >0時 = 單曲循環的id為何

                if (bgMode == 0) {
                    //0號, 循環連播
                    mp.setLooping(false);
                    // In cycle mode looping is off, so the completion callback fires; 100 ms later
                    // it stores the next id, and rePlayLoopSound builds a new player, releasing
                    // the finished one.
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mpOnCompletion) {
                            //等待0.1秒時間
                            Handler mainHandlerAction = new Handler(getMainLooper());
                            // Wraps around the track list: id 4 gives (3 + 1) % 4 = 0, stored as
                            // 1, and id 2 gives 3.
                            mainHandlerAction.postDelayed(() -> {

                                //1~4變0~3
                                int next = DataAccess.getConfig_BG_MUSIC_PLAY_ID(ActivityMain.this) - 1;
                                //取餘數
                                next = (next + 1) % raws.length;
                                //寫回去
                                DataAccess.setConfig_BG_MUSIC_PLAY_ID(ActivityMain.this, next + 1);

                                //換下首音樂
                                rePlayLoopSound();

                            }, 100); //毫秒
                        }
                    });
                } else {
                    //其他1~4號 是重複單曲播放(loop)
                    mp.setLooping(true);
                }

                //是否開啟音量
                Tool.resetVolumeOnOff(this, mp);

                mp.start();
            }
        } catch (Exception e) {
            PubTool.handleException("GameApp", e);
        }
    }

    /**
     * Stops and releases the background player; mp is reassigned by the next rePlayLoopSound.
     */
    private void stopLoopSound() {
        try {
            if (mp != null) {
                mp.stop();
                mp.release();
            }
        } catch (Exception e) {
            PubTool.handleException(e);
        }
    }

    /**
     * Records the position in ms before pausing, so both resumeLoopSound and onSaveInstanceState
     * have it.
     */
    private void pauseLoopSound() {
        try {
            if (mp != null) {
                bgSoundPos = mp.getCurrentPosition(); //得到毫秒數
                mp.pause();
            }
        } catch (Exception e) {
            PubTool.handleException(e);
        }
    }

    /**
     * Reapplies the volume setting, seeks to bgSoundPos when it is 0 or more, then starts; a
     * failed seek is logged and playback starts from the player's current position.
     */
    private void resumeLoopSound() {
        try {
            if (mp != null) {
                Tool.resetVolumeOnOff(this, mp);

                if (bgSoundPos >= 0) {
                    try {
                        mp.seekTo(bgSoundPos); //MiliSec
                    } catch (Exception e) {
                        PubTool.handleException("GameApp", e);
                    }
                }

                mp.start();
            }
        } catch (Exception e) {
            PubTool.handleException("GameApp", e);
        }
    }

    /**
     * Score as a fraction of the reachable total. It is 0 when nothing scorable has appeared, so a
     * round with maxScore 0 never passes, and a negative score gives a negative ratio.
     */
    final double getCurrentPassScorePercent() {
        return (maxScore > 0) ? (((double) score) / maxScore) : 0D;
    }

    /**
     * Points per role: role 0 gives 1, role 1 gives 2, role 2 gives 3, role 100 gives -1 and any
     * other role 0; the same values decide which roles count toward maxScore.
     */
    private static int getScoreByRoleId(int thisRoleId) {
        if (thisRoleId == 0) {
            return 1;
        } else if (thisRoleId == 1) {
            return 2;
        } else if (thisRoleId == 2) {
            return 3;
        } else if (thisRoleId == 100) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Colour of the floating score text per role; unknown roles share role 0's colour.
     */
    private static int getAddScoreColorByRoleId(int thisRoleId) {
        if (thisRoleId == 0) {
            return Color.argb(255, 0, 168, 243);
        } else if (thisRoleId == 1) {
            return Color.argb(255, 63, 72, 204);
        } else if (thisRoleId == 2) {
            return Color.argb(255, 0, 147, 147);
        } else if (thisRoleId == 100) {
            return Color.argb(255, 236, 28, 36);
        } else {
            return Color.argb(255, 0, 168, 243);
        }
    }

    @Override
    public void onBackPressed() {
        // While the feedback prompt is enabled, each back press raises the stored counter, and
        // every third press (3, 6, 9 and so on) shows the rate dialog instead of the exit check.
        boolean showCheckExit = true;
        if (DataAccess.getSettingShowFeedBackBeforeExit(this)) {
            DataAccess.setSettingBackPressedCount(this, DataAccess.getSettingBackPressedCount(this) + 1);
            if (DataAccess.getSettingBackPressedCount(this) % 3 == 0) {
                //每3次顯示1次評分

                showCheckExit = false;

                //評價
                AlertDialog.Builder abRate = new AlertDialog.Builder(this);
                abRate.setIcon(R.drawable.publib_ic_star);
                abRate.setTitle(R.string.before_exit);
                abRate.setMessage(R.string.feedback_msg_game);
                //
                abRate.setPositiveButton(R.string.continue_, (dialogInterface, whichInt) -> {
                    try {
                        Uri uri = Uri.parse("market://details?id=" + getPackageName());
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (android.content.ActivityNotFoundException ex) {
                        Toast.makeText(this, getString(R.string.unable_to_process_request), Toast.LENGTH_SHORT).show();
                        PubTool.handleException(ex);
                    } catch (Exception ex) {
                        Toast.makeText(this, getString(R.string.error) + " : " + ex.toString(), Toast.LENGTH_SHORT).show();
                        PubTool.handleException(ex);
                    }
                    //此狀態就會離開
                    super.onBackPressed();
                });
                // Like the other two buttons, this one ends with super.onBackPressed(); it alone
                // also turns the prompt off for later back presses.
                abRate.setNegativeButton(R.string.never_ask_me_again, (dialogInterface, whichInt) -> {
                    //起始存入不再顯示
                    DataAccess.setSettingShowFeedBackBeforeExit(this, false);
                    //此狀態就會離開
                    super.onBackPressed();
                });
                abRate.setNeutralButton(R.string.remind_me_later, (dialogInterface, whichInt) -> {
                    //此狀態就會離開
                    super.onBackPressed();
                });
                abRate.show();
            }
        }
        //
        if (showCheckExit) {
            //確認是否離開
            new DialogCheckExit(this, R.mipmap.ic_launcher) {
                @Override
                protected void OnOkClick() {
                    super.OnOkClick();
                    // ActivityMain.super reaches the activity's own back handling from inside the
                    // anonymous dialog class, which leaves the screen.
                    ActivityMain.super.onBackPressed();
                }

                @Override
                protected void OnCancelClick() {
                    // Cancel only closes the exit dialog and keeps the screen open.
                    super.OnCancelClick();
                }
            }.show();
        }
    }
}
