/*
 * Drives ActivityMain through Robolectric as the launcher would, then checks each game job by
 * clicking views and reading back text, drawables, dialogs and the DataAccess settings. Each test
 * starts the activity through launch, either fresh or from a saved Bundle such as endedLevel
 * builds, and launch stores the controller and activity in fields that the small view helpers and
 * tearDown read. The hole and timer threads run on their own, so waitUntil keeps draining the main
 * looper and polling a condition instead of asserting at once. tearDown pauses any activity still
 * resumed so its threads stop before the next test.
 */
package com.jalratix.mygameone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import com.jalratix.mygameone.model.DataAccess;
import com.jalratix.mygameone.model.SubThreadHole;
import com.jalratix.mygameone.model.Tool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import tw.com.galberia.publib.ActivityVip;
import tw.com.galberia.publib.DialogCheckExit;

/** Jobs 2 to 15 through ActivityMain as the launcher starts it, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMainJobsTest {
    /**
     * The application context, used to seed settings through DataAccess before a launch and to
     * read them back afterwards.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Set by launch; tests that pause, resume or recreate the activity go through it, and tearDown
     * checks its lifecycle state.
     */
    private ActivityController<ActivityMain> controller;
    /**
     * The current activity; tests reassign it after recreate because the controller then hands
     * back a new instance.
     */
    private ActivityMain a;

    @Before
    public void setUp() {
        // Every MediaPlayer data source reports a 1000 ms duration and no preparation delay, so
        // background music can start without real media.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        // onPause stops the hole, timer and network threads so that none outlives the test.
        if (controller != null && controller.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            // Only a still-resumed activity is paused, so a test that already paused its
            // controller is not paused a second time.
            controller.pause();
        }
    }

    /**
     * A null Bundle starts fresh through setup(); a Bundle goes through setup(saved), so the
     * activity receives it as its saved instance state.
     */
    private ActivityMain launch(Bundle saved) {
        controller = Robolectric.buildActivity(ActivityMain.class);
        if (saved == null) controller.setup(); else controller.setup(saved);
        return a = controller.get();
    }

    /** Waits for the hole and timer threads: runs the main looper until cond holds (generous timeout). */
    static void waitUntil(BooleanSupplier cond) throws InterruptedException {
        // The deadline is checked only after a failed poll, so a condition that holds on the first
        // pass returns at once.
        long end = System.currentTimeMillis() + 25000;
        while (true) {
            // Runs the messages the threads posted to the main looper, so their view updates land
            // before cond reads the views.
            ShadowLooper.idleMainLooper();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            // The short sleep gives the hole and timer threads time to run between polls.
            Thread.sleep(10);
        }
    }

    private View v(int id) { return a.findViewById(id); }
    private void click(int id) { assertTrue(v(id).performClick()); ShadowLooper.idleMainLooper(); }
    private String text(int id) { return ((TextView) v(id)).getText().toString(); }
    /**
     * The resource id the ImageView's drawable was created from; a drawable built from a bitmap
     * has no positive id, which job10 relies on.
     */
    private int art(int id) { return shadowOf(((ImageView) v(id)).getDrawable()).getCreatedFromResId(); }
    /**
     * Looks the hole views up by name, activity_main_iv_hole_0 to _8, so loops can index holes by
     * number.
     */
    private int holeId(int i) { return a.getResources().getIdentifier("activity_main_iv_hole_" + i, "id", a.getPackageName()); }
    private int shownHoles() { int n = 0; for (SubThreadHole t : a.listHoleThreads) n += t.getIsShow() ? 1 : 0; return n; }
    private static AlertDialog latest() { return (AlertDialog) ShadowDialog.getLatestDialog(); }
    /**
     * Clicks the dialog button given by its DialogInterface constant and drains the looper, so the
     * button's handler has taken effect on return.
     */
    private static void press(Dialog d, int which) { ((AlertDialog) d).getButton(which).performClick(); ShadowLooper.idleMainLooper(); }

    /** The state ActivityMain saves, as a running level whose time is up, with the given score share. */
    private static Bundle endedLevel(int score, int maxScore) {
        // endTimeForTimePlaying is 1 ms in the past, so the restored level finds its time already
        // up and shows a result; for example, 18 of 20 is a 90 % share.
        Bundle b = new Bundle();
        b.putInt("score", score);
        b.putInt("maxScore", maxScore);
        b.putBoolean("isUserPlaying", true);
        b.putLong("endTimeForTimePlaying", System.currentTimeMillis() - 1);
        return b;
    }

    @Test
    public void job2_startShowsScoreAndTimeRaisesCharactersAndCountsDown() throws Exception {
        launch(null);
        click(R.id.activity_main_iv_start_stop);
        assertEquals(View.VISIBLE, v(R.id.activity_main_rl_score).getVisibility());
        assertEquals("0", text(R.id.activity_main_tv_score));
        assertEquals("30", text(R.id.activity_main_tv_time));
        int[] most = {0};
        waitUntil(() -> {
            most[0] = Math.max(most[0], shownHoles());
            // ic_role_0 is the art of an empty hole, so any other drawable means a character is
            // up.
            for (int i = 0; i <= 8; i++) if (art(holeId(i)) != R.drawable.ic_role_0) return true;
            return false;
        });
        waitUntil(() -> "29".equals(text(R.id.activity_main_tv_time)));
        // most holds the highest count of shown holes seen at any poll, so it is only checked at
        // the moments the looper was polled.
        assertTrue("level 1 raises one character at a time", most[0] <= 1);
    }

    @Test
    public void job3_hitScoresEachCharacterOnceAndEmptyHolesNothing() throws Exception {
        DataAccess.setConfig_CURRENT_LEVEL(ctx, 9); // nine characters at once: every kind shows soon
        launch(null);
        click(R.id.activity_main_iv_start_stop);
        click(holeId(0)); // nothing shows in the first second
        assertEquals("0", text(R.id.activity_main_tv_score));

        // Roles 0, 1 and 2 are worth 1, 2 and 3 points and role 100 costs one point; colours holds
        // the text colour expected on the add-score label for each role.
        Map<Integer, Integer> points = new HashMap<>();
        points.put(0, 1); points.put(1, 2); points.put(2, 3); points.put(100, -1);
        Map<Integer, Integer> colours = new HashMap<>();
        colours.put(0, Color.argb(255, 0, 168, 243)); colours.put(1, Color.argb(255, 63, 72, 204));
        colours.put(2, Color.argb(255, 0, 147, 147)); colours.put(100, Color.argb(255, 236, 28, 36));
        Map<Integer, Boolean> seen = new HashMap<>();
        // The loop clicks every shown hole and ends once each of the four roles has scored once.
        waitUntil(() -> {
            for (int i = 0; i <= 8; i++) {
                SubThreadHole hole = a.listHoleThreads.get(i);
                if (!hole.getIsShow()) continue;
                int role = hole.getRoleId();
                int before = Integer.parseInt(text(R.id.activity_main_tv_score));
                click(holeId(i));
                int gained = Integer.parseInt(text(R.id.activity_main_tv_score)) - before;
                if (gained == 0) continue; // this round was already hit
                assertEquals("points of role " + role, (int) points.get(role), gained);
                // A gain shows with a leading plus and a loss as the negative number, for example
                // "+3" or "-1".
                assertEquals((gained > 0 ? "+" : "") + gained, text(R.id.activity_main_tv_add_score));
                assertEquals((int) colours.get(role), ((TextView) v(R.id.activity_main_tv_add_score)).getCurrentTextColor());
                click(holeId(i)); // a second hit of the same round scores nothing
                assertEquals(before + gained, Integer.parseInt(text(R.id.activity_main_tv_score)));
                seen.put(role, true);
            }
            return seen.size() == 4;
        });
    }

    @Test
    public void job4_pauseFreezesTimeAndResumeRestoresIt_leavingPausesToo() throws Exception {
        launch(null);
        click(R.id.activity_main_iv_start_stop);
        click(R.id.activity_main_iv_pause_resume);
        assertEquals(View.VISIBLE, v(R.id.activity_main_tv_paused).getVisibility());
        assertEquals(R.drawable.ic_stop_game, art(R.id.activity_main_iv_start_stop));
        // A real 1.2 s passes while paused, and the time must still read 30 afterwards.
        Thread.sleep(1200);
        ShadowLooper.idleMainLooper();
        assertEquals("30", text(R.id.activity_main_tv_time));
        click(R.id.activity_main_iv_pause_resume);
        assertEquals(View.GONE, v(R.id.activity_main_tv_paused).getVisibility());
        assertEquals("30", text(R.id.activity_main_tv_time)); // the paused 1.2 s did not count

        // Leaving the screen and coming back leaves a running level paused, with the resume icon
        // on the pause button.
        controller.pause();
        controller.resume();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, v(R.id.activity_main_tv_paused).getVisibility());
        assertEquals(R.drawable.ic_resume_game, art(R.id.activity_main_iv_pause_resume));
    }

    @Test
    public void job5_stopEarlyResetsWithoutCountingOrResult() throws Exception {
        launch(null);
        click(R.id.activity_main_iv_start_stop);
        // Waits until a character is up, so the stop happens mid-level with a hole showing.
        waitUntil(() -> shownHoles() > 0);
        click(R.id.activity_main_iv_pause_resume);
        click(R.id.activity_main_iv_start_stop); // the stop button of the paused level
        // Stopping early hides every hole, counts no play and opens no result dialog.
        waitUntil(() -> shownHoles() == 0);
        assertEquals(R.drawable.ic_start_game, art(R.id.activity_main_iv_start_stop));
        assertEquals(View.GONE, v(R.id.activity_main_rl_score).getVisibility());
        assertEquals(0, DataAccess.getConfig_PLAY_COUNT_SUM(ctx));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void job6_levelEndCountsPlayUnlocksAndNextGoesOn() throws Exception {
        launch(endedLevel(18, 20)); // 90 %
        // onCreate restores a level whose time is up, so the pass dialog follows without any
        // click.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DialogPassLevel);
        assertEquals(1, DataAccess.getConfig_PLAY_COUNT_SUM(ctx));
        // Passing level 1 raises the unlocked maximum to 2.
        assertEquals(2, DataAccess.getConfig_UNLOCK_LEVEL_MAX(ctx));
        // The positive button moves the current level on to 2 and shows its label.
        press(latest(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, DataAccess.getConfig_CURRENT_LEVEL(ctx));
        assertEquals("Level 2", text(R.id.activity_main_tv_level));
        assertEquals(View.VISIBLE, v(R.id.activity_main_iv_start_stop).getVisibility());
    }

    @Test
    public void passShareMustExceed85PercentAndFailOffersContinue() throws Exception {
        // 17 of 20 is exactly 85 %, and it fails, so a pass needs a share strictly above 85 %.
        launch(endedLevel(17, 20)); // exactly 85 %
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DialogFailLevel);
        assertEquals(1, DataAccess.getConfig_UNLOCK_LEVEL_MAX(ctx));
        // The start button is hidden while the result shows; the positive button brings it back
        // and keeps level 1.
        assertEquals(View.GONE, v(R.id.activity_main_iv_start_stop).getVisibility()); // result showing
        press(latest(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, v(R.id.activity_main_iv_start_stop).getVisibility());
        assertEquals(1, DataAccess.getConfig_CURRENT_LEVEL(ctx));
    }

    @Test
    public void passingNeverLowersTheUnlockAndCapsItAt9() throws Exception {
        // At level 2 with 5 unlocked, a pass leaves the unlock at 5 rather than setting it to 3.
        DataAccess.setConfig_CURRENT_LEVEL(ctx, 2);
        DataAccess.setConfig_UNLOCK_LEVEL_MAX(ctx, 5);
        launch(endedLevel(20, 20));
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DialogPassLevel);
        assertEquals(5, DataAccess.getConfig_UNLOCK_LEVEL_MAX(ctx));
        Dialog first = latest();
        press(first, DialogInterface.BUTTON_NEGATIVE); // Stay
        assertEquals(2, DataAccess.getConfig_CURRENT_LEVEL(ctx));
        // Pauses the first activity so its threads stop before launch replaces the controller.
        controller.pause();

        DataAccess.setConfig_CURRENT_LEVEL(ctx, 9);
        DataAccess.setConfig_UNLOCK_LEVEL_MAX(ctx, 9);
        launch(endedLevel(20, 20));
        // latest() != first keeps the first activity's pass dialog from satisfying the wait.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DialogPassLevel && latest() != first);
        // At level 9, a pass keeps the unlock at 9, and Next leaves the label at Level 9.
        assertEquals(9, DataAccess.getConfig_UNLOCK_LEVEL_MAX(ctx));
        press(latest(), DialogInterface.BUTTON_POSITIVE); // Next
        assertEquals("Level 9", text(R.id.activity_main_tv_level));
    }

    @Test
    public void job7_levelArrowsStayBetween1AndTheUnlockedLevel() {
        // With 3 unlocked, level 1 hides the previous arrow; two next clicks reach level 3, where
        // the next arrow hides and the top background switches to level 3 art.
        DataAccess.setConfig_UNLOCK_LEVEL_MAX(ctx, 3);
        launch(null);
        assertEquals(View.INVISIBLE, v(R.id.activity_main_iv_previous_level).getVisibility());
        click(R.id.activity_main_iv_next_level);
        click(R.id.activity_main_iv_next_level);
        assertEquals("Level 3", text(R.id.activity_main_tv_level));
        assertEquals(R.drawable.pic_bg_top_lev3, art(R.id.activity_main_iv_bg_top));
        assertEquals(View.INVISIBLE, v(R.id.activity_main_iv_next_level).getVisibility());
        // Stepping back to level 2 saves it as the current level and shows both arrows.
        click(R.id.activity_main_iv_previous_level);
        assertEquals(2, DataAccess.getConfig_CURRENT_LEVEL(ctx));
        assertEquals(View.VISIBLE, v(R.id.activity_main_iv_next_level).getVisibility());
        assertEquals(View.VISIBLE, v(R.id.activity_main_iv_previous_level).getVisibility());
    }

    @Test
    public void job8_soundToggleChangesIconAndSetting() {
        launch(null);
        // Each click flips SOUND_IS_ON and swaps the icon to match.
        click(R.id.activity_main_iv_sound);
        assertFalse(DataAccess.getConfig_SOUND_IS_ON(ctx));
        assertEquals(R.drawable.ic_sound_off, art(R.id.activity_main_iv_sound));
        click(R.id.activity_main_iv_sound);
        assertEquals(R.drawable.ic_sound_on, art(R.id.activity_main_iv_sound));
    }

    @Test
    public void job9_modeToggleSurvivesRecreationAndHolesDrawByIt() {
        launch(null);
        // The first click sets MODE to 1; after recreate, the mode icon is read back from that
        // saved setting.
        click(R.id.activity_main_iv_mode);
        assertEquals(1, DataAccess.getConfig_MODE(ctx));
        controller.recreate(); // issue 4: a setting survives the activity being recreated
        a = controller.get();
        assertEquals(R.drawable.ic_minus_off, art(R.id.activity_main_iv_mode));
        for (int n = 0; n < 200; n++) { // mode 1 has no egg (100)
            // A SubThreadHole built directly with the activity's handler has a role right after
            // construction; in mode 1, all 200 draws must be 0 to 2.
            int role = new SubThreadHole(a, 0, a.handler, () -> true, () -> 0).getRoleId();
            assertTrue(role >= 0 && role <= 2);
        }
        click(R.id.activity_main_iv_mode);
        assertEquals(0, DataAccess.getConfig_MODE(ctx));
        boolean egg = false;
        // In mode 0, at least one of up to 200 draws must be role 100; the loop stops at the first
        // one.
        for (int n = 0; n < 200 && !egg; n++) egg = new SubThreadHole(a, 0, a.handler, () -> true, () -> 0).getRoleId() == 100;
        assertTrue("mode 0 draws the egg", egg);
    }

    @Test
    public void job10_chgSkinOpensAndHolesShowTheChosenPicture() throws Exception {
        // A blank 40 x 40 PNG is saved as the custom skin file of each role; the parent folder is
        // created first so the write can succeed.
        Bitmap pic = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        for (int role : new int[]{0, 1, 2, 100}) {
            File f = new File(Tool.getCustomSkinImgFilePath(ctx, role));
            f.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(f)) { pic.compress(Bitmap.CompressFormat.PNG, 100, out); }
        }
        // The skin cache is static, so it is reset before launch to load the new files and again
        // at the end to keep them out of later tests.
        Tool.resetCustomSkinImgCache();
        launch(null);
        click(R.id.activity_main_iv_chg_skin);
        // The change-skin button starts ActivityChgSkin.
        assertEquals(ActivityChgSkin.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        click(R.id.activity_main_iv_start_stop);
        waitUntil(() -> {
            for (int i = 0; i <= 8; i++) if (art(holeId(i)) <= 0) return true; // a bitmap, not a resource
            return false;
        });
        Tool.resetCustomSkinImgCache();
    }

    @Test
    public void job11_settingsMenu() {
        launch(null);
        click(R.id.activity_main_iv_setting);
        // Menu item 0 opens a sub-list in which item 1 turns keep-screen-on on; both the setting
        // and the window flag must change.
        shadowOf(latest()).clickOnItem(0);
        shadowOf(latest()).clickOnItem(1); // keep screen on
        assertTrue(DataAccess.getSettingScreenKeepOn(ctx));
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        click(R.id.activity_main_iv_setting);
        // Item 1, then item 3, selects music C, which sets both the music mode and the play id to
        // 3.
        shadowOf(latest()).clickOnItem(1);
        shadowOf(latest()).clickOnItem(3); // music C
        assertEquals(3, DataAccess.getConfig_BG_MUSIC_MODE(ctx));
        assertEquals(3, DataAccess.getConfig_BG_MUSIC_PLAY_ID(ctx));

        // With activity checking on, starting an intent that nothing resolves fails, so confirming
        // the store item shows the unable-to-process toast; checking is turned off again
        // afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no store answers
        click(R.id.activity_main_iv_setting);
        shadowOf(latest()).clickOnItem(2);
        press(latest(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.unable_to_process_request), ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        click(R.id.activity_main_iv_setting);
        // Item 4 opens the privacy policy as a view intent carrying its address.
        shadowOf(latest()).clickOnItem(4);
        assertEquals("https://policy.example/app-privacy-policy/", shadowOf(a).getNextStartedActivity().getDataString());

        click(R.id.activity_main_iv_setting);
        shadowOf(latest()).clickOnItem(0);
        shadowOf(latest()).clickOnItem(0); // back to system default: the screen restarts
        assertTrue(a.isFinishing());
        // Choosing the default language finishes the screen and restarts ActivityMain with
        // INTENT_PARAM_AUTO_SEEK_BGSOUNDPOS set.
        Intent restart = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.hasExtra(ActivityMain.INTENT_PARAM_AUTO_SEEK_BGSOUNDPOS));

        // For each locale qualifier, the screen is relaunched, and the policy address must end in
        // that language's suffix.
        for (String[] lang : new String[][]{{"zh-rTW", "tw"}, {"zh-rCN", "ch"}}) {
            // Pauses the previous activity before launching under the new locale.
            controller.pause();
            RuntimeEnvironment.setQualifiers(lang[0]);
            launch(null);
            click(R.id.activity_main_iv_setting);
            shadowOf(latest()).clickOnItem(4);
            assertEquals("https://policy.example/app-privacy-policy/" + lang[1], shadowOf(a).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void job12_backAsksToExitAndEveryThirdPressAsksForRating() {
        launch(null);
        // The first two back presses show DialogCheckExit, and its negative button keeps the
        // activity open.
        a.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogCheckExit);
        press(latest(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());
        a.onBackPressed();
        press(latest(), DialogInterface.BUTTON_NEGATIVE);
        a.onBackPressed(); // third
        assertFalse(ShadowDialog.getLatestDialog() instanceof DialogCheckExit);
        assertEquals(a.getString(R.string.before_exit), shadowOf(latest()).getTitle().toString());
        // The third press shows the before-exit rating dialog instead; its negative button
        // finishes the screen and turns the rating prompt off.
        press(latest(), DialogInterface.BUTTON_NEGATIVE); // never ask me again
        assertTrue(a.isFinishing());
        assertFalse(DataAccess.getSettingShowFeedBackBeforeExit(ctx));
        controller.pause();

        launch(null);
        // With the prompt off, back goes straight to the exit dialog, whose positive button
        // finishes the screen.
        a.onBackPressed();
        press(latest(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void job13_noNetworkDialogEndsTheScreenOnlyWhenClosed() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current network info so the test can go back online later.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the activity see no connection at launch.
        shadowOf(cm).setActiveNetworkInfo(null);
        launch(null);
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DialogNoNetwork && latest().isShowing());
        Dialog first = latest();

        shadowOf(cm).setActiveNetworkInfo(online);
        controller.pause();
        controller.resume(); // checks again at once
        // Once back online, the dialog closes and the screen stays open.
        waitUntil(() -> !first.isShowing());
        assertFalse(a.isFinishing());

        shadowOf(cm).setActiveNetworkInfo(null);
        controller.pause();
        controller.resume();
        waitUntil(() -> latest() != first && latest().isShowing());
        // Only the positive button of a new no-network dialog finishes the screen.
        press(latest(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    /**
     * Counts every shown AlertDialog, apart from DialogCheckExit, whose message is
     * game_page_ad_msg, so the total covers the whole test.
     */
    private int pageAds() {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && !(d instanceof DialogCheckExit)
                    && a.getString(R.string.game_page_ad_msg).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) n++;
        }
        return n;
    }

    /**
     * One start followed by one stop; each stop is the point at which a page ad may appear.
     */
    private void startAndStop() {
        click(R.id.activity_main_iv_start_stop);
        click(R.id.activity_main_iv_start_stop);
    }

    @Test
    public void job14_pageAdAfterTwoMinutesOfUseUnlessNoAdDeadlineAhead() {
        launch(null);
        // 119 s of use is under two minutes, so no ad; one more second reaches 120 s and one ad
        // shows.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(119));
        startAndStop();
        assertEquals(0, pageAds());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        startAndStop();
        assertEquals(1, pageAds());
        press(latest(), DialogInterface.BUTTON_POSITIVE);
        // Dismissing the ad resets the sum of use, so the next stop shows no ad.
        startAndStop(); // the sum starts again
        assertEquals(1, pageAds());

        controller.pause(); // time away from the screen does not count
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        controller.resume();
        startAndStop();
        assertEquals(1, pageAds());

        ActivityController<ActivityVip> vip = Robolectric.buildActivity(ActivityVip.class).setup();
        // ActivityVip sets a no-ad deadline one day ahead, so even 3 more minutes of use bring no
        // further ad.
        vip.get().setNoAdDeadlineTime(System.currentTimeMillis() + 24L * 3600 * 1000);
        vip.pause().stop().destroy();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
        startAndStop();
        assertEquals(1, pageAds());
    }

    @Test
    public void job15_levelStateSurvivesRecreation() throws Exception {
        // A started and paused level, once recreated, comes back paused with time 30 and score 0,
        // and resuming counts down again.
        launch(null);
        click(R.id.activity_main_iv_start_stop);
        click(R.id.activity_main_iv_pause_resume);
        controller.recreate();
        a = controller.get();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, v(R.id.activity_main_tv_paused).getVisibility());
        assertEquals("30", text(R.id.activity_main_tv_time));
        assertEquals("0", text(R.id.activity_main_tv_score));
        click(R.id.activity_main_iv_pause_resume);
        waitUntil(() -> "29".equals(text(R.id.activity_main_tv_time)));
    }
}
