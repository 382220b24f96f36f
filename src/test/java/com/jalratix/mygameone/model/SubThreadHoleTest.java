/*
 * Runs a SubThreadHole on its own thread and checks it from the test thread. The hole reads
 * `paused` and `othersShown` through two suppliers, so a test can freeze it or change how many
 * other characters count as up while it runs. An anonymous subclass records each status,
 * appearance and round end in fields that the assertions read. The hole reports through a
 * main-looper Handler, so `waitUntil` idles that looper in a loop until a condition holds.
 * `tearDown` sets the cancel flag after each test.
 */
package com.jalratix.mygameone.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The hole thread's rules: its states, the level's limit, pause and reset. */
@RunWith(RobolectricTestRunner.class)
public class SubThreadHoleTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).create().get();
    /**
     * Volatile because the hole's thread reads it through the supplier lambda while the test
     * thread writes it.
     */
    private volatile boolean paused = false;
    /**
     * Volatile for the same reason as `paused`. A test sets it to 1 so the hole sees one other
     * character already up.
     */
    private volatile int othersShown = 0;
    /**
     * Holds statuses in the order `onUpdateUI` receives them. The second test reads the last entry
     * to see where a reset left the hole.
     */
    private final List<Integer> statuses = new ArrayList<>();
    private final List<Boolean> finals = new ArrayList<>();
    private int appears = 0;
    /**
     * Overrides the three callbacks only to record them. Everything else is the real SubThreadHole
     * behaviour.
     */
    private final SubThreadHole hole = new SubThreadHole(activity, 4, new Handler(Looper.getMainLooper()),
            () -> paused, () -> othersShown) {
        @Override public void onUpdateUI(int holeId, int roleId, int holeStatus, boolean hitFlag) { statuses.add(holeStatus); }
        @Override public void onOneRoundAppear() { appears++; }
        @Override public void onOneRoundFinal(boolean scoreFlag) { finals.add(scoreFlag); }
    };

    @After
    public void tearDown() {
        // Runs after every test, including one that stopped mid-round.
        hole.setCancelFlagTrue();
    }

    /**
     * Each pass idles the main looper so posted callbacks run, then tests the condition. It fails
     * after 20 s and otherwise sleeps 10 ms so the hole's thread can move on.
     */
    private static void waitUntil(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(10);
        }
    }

    @Test
    public void roundStepsThroughStatesScoresOnceAndFreezesWhilePaused() throws Exception {
        // Before `start`, `hit` reports that nothing was touched.
        assertFalse("not started: a tap does not count", hole.hit().touched);
        hole.start();
        waitUntil(hole::getIsShow);
        // Exactly one appearance by the time the hole first shows.
        assertEquals(1, appears);
        SubThreadHole.HitResult first = hole.hit();
        assertTrue(first.touched && first.hasScore);
        assertEquals(hole.getRoleId(), first.roleId);
        // A second hit on the same round still touches but gives no score, so a round scores at
        // most once.
        SubThreadHole.HitResult second = hole.hit();
        assertTrue(second.touched && !second.hasScore);

        // While paused, hits are not taken and the round does not advance.
        paused = true;
        assertFalse(hole.hit().touched);
        Thread.sleep(700); // a hit round would end within about 400 ms if it ran
        ShadowLooper.idleMainLooper();
        assertTrue("frozen while paused", hole.getIsShow());
        assertTrue(finals.isEmpty());

        paused = false;
        // Unpausing lets the frozen round finish: it hides and reports exactly one scored end.
        waitUntil(() -> !finals.isEmpty() && !hole.getIsShow());
        assertEquals(List.of(true), finals);
        assertTrue(statuses.contains(3));
    }

    @Test
    public void levelLimitsHowManyShowAndResetEndsTheRoundUnscored() throws Exception {
        othersShown = 1; // level 1 with one character already up
        hole.start();
        Thread.sleep(3500); // longer than the longest wait before showing
        ShadowLooper.idleMainLooper();
        // With one other character up, the hole never shows during the wait.
        assertFalse(hole.getIsShow());

        // Dropping the count to zero lets it show.
        othersShown = 0;
        waitUntil(hole::getIsShow);
        hole.sendResetToPrepareOnceFlagTrue();
        // After the reset request the hole hides and its last reported status is 0.
        waitUntil(() -> !hole.getIsShow() && statuses.get(statuses.size() - 1) == 0);
        assertTrue("a reset round is not scored", finals.isEmpty());
    }
}
