/*
 * Runs one hole of the game as its own thread. A loop wakes every 50 ms and steps the hole through
 * statuses 0 to 5, each step waiting for a deadline kept in nextStateTime, then goes back to
 * status 0 with a new random role. Taps arrive on other threads through hit(), which sets hitFlag
 * and scoreFlag under the object lock and plays a sound; a set hitFlag shortens the later steps.
 * Each change is reported by posting onUpdateUI, onOneRoundAppear or onOneRoundFinal to handlerUi,
 * and subclasses override these. Other threads end the loop with setCancelFlagTrue and ask for a
 * reset with sendResetToPrepareOnceFlagTrue.
 */
package com.jalratix.mygameone.model;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Handler;

import com.jalratix.mygameone.R;

import tw.com.galberia.publib.PubTool;

//描述: HG的子線程類
public class SubThreadHole extends Thread {
    //===== Object
    private Activity activity;
    /**
     * All three callbacks are posted to this handler, so they run on its thread and never on this
     * one.
     */
    private Handler handlerUi;
    /**
     * Asked on every tick and on every hit; true freezes the timers and makes hit() report an
     * invalid tap.
     */
    private PubTool.IMyOInterface<Boolean> iGetNeedPause;
    /**
     * Its result is compared with the current level to decide whether this hole may appear.
     */
    private PubTool.IMyOInterface<Integer> iGetAllAppearCount;

    //===== Class Const
    final private int holeId;//holeId, 在建構子輸入後不會再被更改
    /**
     * Set only by resetToPrepare, so it changes once per round; hit() picks its scoring sound by
     * whether the value is below 100.
     */
    private int roleId;//100:彩蛋

    //===== Class Variable
    private volatile boolean cancelFlag = false;
    private int holeStatus = 0;//狀態定義: 0:準備階段 1:剛出來階段 2:準備縮回去階段 3:待命階段 4:剛縮回去階段 5:剛縮準備再出來階段
    /**
     * Absolute deadline from System.currentTimeMillis; -1 means the current status has not set its
     * deadline yet, so the next tick sets one before any move.
     */
    private long nextStateTime = -1;
    /**
     * -1 means nothing is saved; only a positive remaining time is ever stored.
     */
    private long nextStateTimeIntervalBackup = -1;//暫停時保存的剩餘時間間隔, 恢復後用來重算nextStateTime
    /**
     * Set by any valid tap and kept until the round resets; it cuts each 100 ms step to 50 ms and
     * a long status-3 wait to 150 ms.
     */
    private boolean hitFlag = false;
    /**
     * Set only by the first valid tap of a round, so a round scores at most once.
     */
    private boolean scoreFlag = false;
    /**
     * Volatile because another thread sets it while run() clears it after doing the reset.
     */
    private volatile boolean resetToPrepareOnceFlag = false;// send call once from main thread

    //===== 音效
    private MediaPlayer mp = null;
    /**
     * Only one MediaPlayer is held per hole, so a new sound always stops and releases the previous
     * one first. Cancelling the hole releases the last one.
     */
    private void playSound(int resId) {
        try
        {
            stopSound();
            //===== 實際開始播放音效
            mp = MediaPlayer.create(activity, resId);
            // MediaPlayer.create returns null when the sound cannot be prepared, so only a real
            // player is started.
            if (mp != null) {
                // The volume follows the sound setting as it is at the time of each play.
                Tool.resetVolumeOnOff(activity, mp);
                mp.start();
            }
        } catch (Exception e) {
            PubTool.handleException(e);
        }
    }
    /**
     * Clearing the field after release makes a second call do nothing.
     */
    private void stopSound() {
        try
        {
            if (mp != null) {
                mp.stop();
                mp.release();
                mp = null;
            }
        } catch (Exception e) {
            PubTool.handleException(e);
        }
    }

    //callback function
    public void onUpdateUI(int holeId, int roleId, int holeStatus, boolean hitFlag) {}
    /**
     * Empty hooks for subclasses; this class only ever runs them through handlerUi.post.
     */
    public void onOneRoundAppear() {}
    public void onOneRoundFinal(boolean scoreFlag) {}

    //====== main job

    //建構子
    public SubThreadHole(Activity activity,
                         int holeId,
                         Handler handlerUi,
                         PubTool.IMyOInterface<Boolean> iGetNeedPause,
                         PubTool.IMyOInterface<Integer> iGetAllAppearCount) {
        this.activity = activity;
        this.holeId = holeId;//holeId, 在建構子輸入後不會再被更改
        this.handlerUi = handlerUi;
        this.iGetNeedPause = iGetNeedPause;
        this.iGetAllAppearCount = iGetAllAppearCount;
        // Activity is assigned first because getRandomRoleId reads the mode through it; the hole
        // is in status 0 before start() is called.
        this.resetToPrepare();
    }

    public int getRoleId() {
        return this.roleId;
    }

    /**
     * Locked so hit() on another thread never sees a half-reset round, such as a new roleId with
     * the old scoreFlag.
     */
    private synchronized void resetToPrepare() {
        this.roleId = getRandomRoleId();
        this.holeStatus = 0;
        this.nextStateTime = -1;
        this.nextStateTimeIntervalBackup = -1;
        this.hitFlag = false;
        this.scoreFlag = false;
    }

    public boolean getCancelFlag() {
        return this.cancelFlag;
    }

    /**
     * The loop sees the flag after its 50 ms sleep, so the thread ends within about one tick,
     * while the sound stops at once on the caller's thread.
     */
    public void setCancelFlagTrue() {
        this.cancelFlag = true;
        this.stopSound();
    }

    //是否正在顯示
    public boolean getIsShow() {
        // Statuses 1 to 5 all count as shown; only 0, waiting to appear, is hidden.
        return this.holeStatus > 0;
    }

    //被點到
    public synchronized HitResult hit() {
        //是否被點到為有效性
        boolean touchable = this.isAlive() && !(this.iGetNeedPause.runAndReturn()) && (this.holeStatus > 0);//是否被點到為有效性

        // A tap is valid only while the thread runs, the game is not paused and the hole is out;
        // an invalid tap changes no flag.
        if(touchable == false) {
            this.playSound(R.raw.sound_2);
            return new HitResult(this.roleId, false, false);
        } else {
            this.hitFlag = true;
            // Two valid taps in one round give hasScore true and then false.
            if(this.scoreFlag == true)
            {
                this.playSound(R.raw.sound_2);
                return new HitResult(this.roleId, true, false);
            }
            else
            {
                this.scoreFlag = true;
                //是否是彩蛋
                if(this.roleId < 100) {
                    this.playSound(R.raw.sound_1);
                } else {
                    this.playSound(R.raw.sound_4);
                }
                return new HitResult(this.roleId, true, true);
            }
        }
    }

    /**
     * While the thread runs, run() does the reset on its next tick; otherwise it is done here at
     * once so the request still takes effect.
     */
    public void sendResetToPrepareOnceFlagTrue()
    {
        this.resetToPrepareOnceFlag = true;

        if(!this.isAlive()) {
            this.resetToPrepareOnceFlag = false;
            this.resetToPrepare();
            this.callOnUpdateUIByPost();
        }
    }

    //執行緒進行內容
    @Override
    public void run() {
        super.run();

        try
        {
            long tmpNowTime;

            // Posts the starting state so the UI matches status 0 before the first tick.
            this.callOnUpdateUIByPost();
            while(!cancelFlag) {
                // Every deadline can be passed by up to one 50 ms tick before it is noticed.
                Thread.sleep(50);

                tmpNowTime = System.currentTimeMillis();

                if(this.iGetNeedPause.runAndReturn() == false) {
                    // First tick after a pause: with 700 ms saved and resume at time T, the new
                    // deadline is T + 700.
                    if(this.nextStateTimeIntervalBackup != -1) {
                        if(this.nextStateTimeIntervalBackup > 0)
                            this.nextStateTime = tmpNowTime + this.nextStateTimeIntervalBackup;
                        this.nextStateTimeIntervalBackup = -1;
                    }
                    //狀態定義: 0:準備階段 1:剛出來階段 2:準備縮回去階段 3:待命階段 4:剛縮回去階段 5:剛縮準備再出來階段
                    if(this.holeStatus == 0) {                                                                      //準備階段
                        // Waits 1000 to 3000 ms, plus 50 to 150 in mode 0; if the count check then
                        // refuses, the deadline stays passed and the check repeats every tick.
                        if(this.nextStateTime == -1) {
                            this.nextStateTime = tmpNowTime + getRandomWaitTimeMaxMs(true);
                        } else if(this.nextStateTime <= tmpNowTime) {
                            if(this.getCanShowByAllAppearCount()) {
                                this.nextStateTime = -1;
                                this.holeStatus = 1;
                                // Both posts go to the same handler, so onOneRoundAppear runs
                                // before the UI update.
                                this.callOnOneRoundAppear();
                                this.callOnUpdateUIByPost();
                            }
                        }
                    } else if(this.holeStatus == 1) {                                                               //剛出來階段
                        if(this.nextStateTime == -1) {
                            // Statuses 1, 2, 4 and 5 each last 100 ms, or 50 ms once hit, so these
                            // four take about 400 ms, or 200 ms when hit.
                            this.nextStateTime = tmpNowTime + (this.hitFlag ? 50 : 100);
                        } else if(this.nextStateTime <= tmpNowTime) {
                            this.nextStateTime = -1;
                            this.holeStatus = 2;
                            this.callOnUpdateUIByPost();
                        }
                    } else if(this.holeStatus == 2) {                                                               //準備縮回去階段
                        if(this.nextStateTime == -1) {
                            this.nextStateTime = tmpNowTime + (this.hitFlag ? 50 : 100);
                        } else if(this.nextStateTime <= tmpNowTime) {
                            this.nextStateTime = -1;
                            this.holeStatus = 3;
                            this.callOnUpdateUIByPost();
                        }
                    } else if(this.holeStatus == 3) {                                                               //待命階段
                        if(this.nextStateTime == -1) {
                            this.nextStateTime = tmpNowTime + getRandomWaitTimeMaxMs(false);
                        } else if(this.nextStateTime <= tmpNowTime) {
                            this.nextStateTime = -1;
                            this.holeStatus = 4;
                            this.callOnUpdateUIByPost();
                        } else if(this.hitFlag == true && this.nextStateTime-tmpNowTime > 150) {
                            this.nextStateTime = tmpNowTime + 150;
                            this.callOnUpdateUIByPost();
                        }
                    } else if(this.holeStatus == 4) {                                                               //剛縮回去階段
                        if(this.nextStateTime == -1) {
                            this.nextStateTime = tmpNowTime + (this.hitFlag ? 50 : 100);
                        } else if(this.nextStateTime <= tmpNowTime) {
                            this.nextStateTime = -1;
                            this.holeStatus = 5;
                            this.callOnUpdateUIByPost();
                        }
                    } else if(this.holeStatus == 5) {                                                               //剛縮準備再出來階段
                        if(this.nextStateTime == -1) {
                            this.nextStateTime = tmpNowTime + (this.hitFlag ? 50 : 100);
                        } else if(this.nextStateTime <= tmpNowTime) {
                            // This posts the final result before resetToPrepare clears scoreFlag.
                            // The value is passed by argument, so the reset cannot change it. The
                            // lock keeps a hit from landing between the two.
                            synchronized (this) {
                                this.callOnOneRoundFinal(this.scoreFlag);
                                this.resetToPrepare();
                            }
                            // Status is now 0 with a new roleId, so the UI shows the empty hole.
                            this.callOnUpdateUIByPost();
                        }
                    }
                } else {
                    // Saved once per pause; a deadline still at -1 or already passed gives
                    // timeLeft of zero or less, so nothing is saved.
                    if(this.nextStateTimeIntervalBackup == -1) {
                        long timeLeft = this.nextStateTime - tmpNowTime;
                        if(timeLeft > 0)
                            this.nextStateTimeIntervalBackup = timeLeft;
                    }
                }

                // Checked after the state step, so the reset overrides any move made in the same
                // tick.
                if(this.resetToPrepareOnceFlag)
                {
                    this.resetToPrepareOnceFlag = false;
                    this.resetToPrepare();
                    this.callOnUpdateUIByPost();
                }
            }
            if(this.resetToPrepareOnceFlag) // 在cancelFlag為true時, 可能會少reset到
            {
                this.resetToPrepareOnceFlag = false;
                this.resetToPrepare();
                this.callOnUpdateUIByPost();
            }
        }
        catch (Exception e) {
            // Any exception, including an interrupted sleep, ends the thread after it is handled.
            PubTool.handleException(Tool.DefaultLogTag, e);
        }
    }

    //取得隨機等待時間(ms): 出來前的等待, 或出來後幾ms會自動縮回去
    private int getRandomWaitTimeMaxMs(boolean isB4Appear) {
        int currentLevel = DataAccess.getConfig_CURRENT_LEVEL(this.activity);

        int extraTimeForAppear = 0;
        if(DataAccess.getConfig_MODE(this.activity) == 0) {
            extraTimeForAppear = getRandomNum(50, 150);
        }

        if(isB4Appear) { //尚未出來前
            return extraTimeForAppear +
                    getRandomNum(//let: 1000 <= a < 3000
                            1000,
                            3000
                    );
        } else { //已出來等待消失
            // The shown time shrinks with the level: level 1 gives 980 to 2780 ms, level 3 gives
            // 780 to 2180, and level 9 gives 180 to 380.
            return extraTimeForAppear +
                    getRandomNum(800 - (currentLevel - 1) * 100 + 180, 2780 - (currentLevel - 1) * 300);//let: A <= b < B
        }
    }

    /**
     * Returns from the smaller bound up to but not including the larger, so (3000, 1000) gives
     * 1000 to 2999; equal bounds return that bound.
     */
    private int getRandomNum(int A, int B) {
        int a = Math.min(A, B);
        int b = Math.max(A, B);

        return a + (int)(Math.random() * (b - a));
    }

    //取得是否可出現
    private boolean getCanShowByAllAppearCount() {
        int currentLevel = DataAccess.getConfig_CURRENT_LEVEL(this.activity);
        // At level 2 the hole may appear only when the callback returns 0 or 1.
        return this.iGetAllAppearCount.runAndReturn() < currentLevel;
    }

    //要求main UI調用onUpdateUI, 且其參數為當下屬性值
    private void callOnUpdateUIByPost()
    {
        // The lambda reads the fields when it runs on the handler's thread, not when it is posted,
        // so it passes the values of that later moment.
        this.handlerUi.post(
                () -> SubThreadHole.this.onUpdateUI(SubThreadHole.this.holeId, SubThreadHole.this.roleId, SubThreadHole.this.holeStatus, SubThreadHole.this.hitFlag)
        );
    }

    private void callOnOneRoundAppear()
    {
        this.handlerUi.post(
                () -> SubThreadHole.this.onOneRoundAppear()
        );
    }

    private void callOnOneRoundFinal(boolean scoreFlag)
    {
        this.handlerUi.post(
                () -> SubThreadHole.this.onOneRoundFinal(scoreFlag)
        );
    }

    //依據目前Mode取出現代碼
    private int getRandomRoleId() {
        //模式定義, 0:單／連統一連後消失, 1:一次多隻依序出現, 2:單／連統一連後不會消失, 3:單／其它統一，後者必為空白, 4:一隻隻依序出現，會一直都有（就是快速的記地鼠
        switch (DataAccess.getConfig_MODE(this.activity)) {
            // A first roll divisible by 10 gives 100, so 1 in 10; otherwise a second roll mod 6
            // gives 2 for 0, 1 for 1 or 2, and 0 for 3 to 5, about one sixth, two sixths and three
            // sixths.
            case 0://單／連統一連後消失
                if(((int) (Math.random() * (1000))) % 10 == 0) {
                    return 100; //彩蛋
                } else {
                    int tmpRandom = ((int) (Math.random() * (1000))) % 6;
                    if (tmpRandom <= 0) {            //HP
                        return 2;
                    } else if (tmpRandom <= 2) {     //正常地鼠
                        return 1;
                    } else {                         //炸彈
                        return 0;
                    }
                }

            // The same split as mode 0 but with no role 100.
            case 1://一次多隻依序出現
                int tmpRandom = ((int) (Math.random() * (1000))) % 6;
                if (tmpRandom <= 0) {            //補血
                    return 2;
                } else if (tmpRandom <= 2) {     //正常地鼠
                    return 1;
                } else {                        //炸彈
                    return 0;
                }

            // Every other mode always gives role 0.
            default: //其它狀況為單／連統一連後空白
                return 0;
        }
    }

    /**
     * 自定義類：身份識別結果
     */
    public class HitResult {
        /**
         * Filled in even for an invalid tap, with the role the hole had at tap time.
         */
        public int roleId;
        public boolean touched; // 是否是有效點擊
        /**
         * True only for the first valid tap of a round.
         */
        public boolean hasScore; // 是否有計分

        public HitResult(int roleId, boolean touched, boolean hasScore) {
            this.roleId = roleId;
            this.touched = touched;
            this.hasScore = hasScore;
        }
    }
}
