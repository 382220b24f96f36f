/*
 * Starts whichever activity the manifest's launch intent names and checks the main screen it
 * opens: the level 1 label and art, the visible controls, the hidden arrows, the empty holes, the
 * ad area and the first music track. A MediaPlayer provider records every data source requested,
 * so the first track played can be compared.
 */
package com.jalratix.mygameone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** Job 1: the game started as the launcher starts it, from the manifest's launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMainLaunchTest {

    /** Starts the manifest's launcher activity, as the README's start command does. */
    static ActivityController<?> launch() throws Exception {
        // getLaunchIntentForPackage returns null when no activity is declared as the launcher,
        // which the assert reports.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.jalratix.mygameone");
        assertNotNull("the manifest names a launcher activity", intent);
        // The class is loaded by the name in the intent's component, and asSubclass fails if it is
        // not an Activity.
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        // The launch intent is passed in, so the activity receives what the launcher would send
        // it.
        return Robolectric.buildActivity(cls.asSubclass(android.app.Activity.class), intent).setup();
    }

    @Test
    public void launcherOpensTheMainScreen() throws Exception {
        List<DataSource> played = new ArrayList<>();
        // Records each data source in request order and reports a 2000 ms duration.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
        ActivityMain a = (ActivityMain) launch().get();
        // Drains the main looper so start-up work posted there, music included, has run.
        ShadowLooper.idleMainLooper();

        assertEquals("Level 1", ((TextView) a.findViewById(R.id.activity_main_tv_level)).getText().toString());
        // Level 1 uses pic_bg_lev1 as the outer background and pic_bg_top_lev1 as the top art.
        assertEquals(R.drawable.pic_bg_lev1, shadowOf(a.findViewById(R.id.activity_main_fl_outer).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.pic_bg_top_lev1, shadowOf(((ImageView) a.findViewById(R.id.activity_main_iv_bg_top)).getDrawable()).getCreatedFromResId());
        for (int id : new int[]{R.id.activity_main_iv_sound, R.id.activity_main_iv_mode, R.id.activity_main_iv_chg_skin,
                R.id.activity_main_iv_setting, R.id.activity_main_iv_start_stop}) {
            assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
        }
        // Level 1 of 1 unlocked: neither arrow.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.activity_main_iv_previous_level).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.activity_main_iv_next_level).getVisibility());
        // All nine holes start empty, showing ic_role_0.
        int[] holes = {R.id.activity_main_iv_hole_0, R.id.activity_main_iv_hole_1, R.id.activity_main_iv_hole_2,
                R.id.activity_main_iv_hole_3, R.id.activity_main_iv_hole_4, R.id.activity_main_iv_hole_5,
                R.id.activity_main_iv_hole_6, R.id.activity_main_iv_hole_7, R.id.activity_main_iv_hole_8};
        for (int id : holes) {
            assertEquals(R.drawable.ic_role_0, shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId());
        }
        // No no-ad deadline ahead: the banner stand-in shows.
        ViewGroup ad = a.findViewById(R.id.activity_main_fl_ad);
        assertEquals(View.VISIBLE, ad.getVisibility());
        // The ad container must be visible and hold at least one child view.
        assertTrue(ad.getChildCount() > 0);
        // Music mode 0 plays the first track.
        assertEquals(DataSource.toDataSource(a, android.net.Uri.parse("android.resource://" + a.getPackageName() + "/" + R.raw.sound_bg)), played.get(0));
    }
}
