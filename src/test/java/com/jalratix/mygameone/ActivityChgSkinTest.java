package com.jalratix.mygameone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.jalratix.mygameone.model.Tool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

// Robolectric's default (legacy) graphics decodes and compresses real pixels, but a Canvas only
// records what it draws (in the bitmap's description).
@RunWith(RobolectricTestRunner.class)
public class ActivityChgSkinTest {

    private ActivityChgSkin activity;

    @Before
    public void setUp() {
        Tool.resetCustomSkinImgCache(); // the cache is static and outlives other tests' activities
        // setup() runs create, start and resume, so the pick buttons and image views exist before
        // the first click.
        activity = Robolectric.buildActivity(ActivityChgSkin.class).setup().get();
    }

    // Clicks a character's pick button, checks the picture-choosing intent and hands back uri.
    private void pick(int btnPickId, int resultCode, Uri uri) {
        activity.findViewById(btnPickId).performClick();
        // This takes the request the click started; receiveResult must get that same intent so the
        // activity's result callback matches it.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
        assertEquals("image/*", started.intent.getType());
        // A null data intent stands for a cancelled choice; only RESULT_OK with a uri gives the
        // activity content to read.
        shadowOf(activity).receiveResult(started.intent, resultCode, uri == null ? null : new Intent().setData(uri));
    }

    @Test
    public void chosenPictureIsTheHoleArtCutToTheStateShape_defaultBringsTheDefaultArtBack() throws Exception {
        // The egg (skin id 100): a red 40 x 60 picture as the chosen content.
        Bitmap picture = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        File png = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream fos = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        ImageView iv = activity.findViewById(R.id.activity_chg_skin_iv_k);
        assertEquals(R.drawable.ic_role_1k, shadowOf(iv.getDrawable()).getCreatedFromResId());
        assertNull(Tool.getCustomSkinImgCacheFirst(activity, 100, 3, false)); // a hole drew the default: cached
        // The path is taken before the pick so that the same file can be checked for removal after
        // the default button.
        String saved = Tool.getCustomSkinImgFilePath(activity, 100);

        pick(R.id.activity_chg_skin_btn_pick_k, Activity.RESULT_OK, Uri.fromFile(png));

        // Saved as the egg's JPEG, and shown.
        Bitmap savedBmp = BitmapFactory.decodeFile(saved);
        assertEquals(40, savedBmp.getWidth());
        assertEquals(60, savedBmp.getHeight());
        // The saved file is a JPEG, which is lossy, so the centre pixel is checked within margins
        // and not against exact Color.RED.
        assertTrue(Color.red(savedBmp.getPixel(20, 30)) > 240 && Color.green(savedBmp.getPixel(20, 30)) < 16);
        assertEquals(40, ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth());

        // A hole of the egg in state 3 (the round cut): the hole background, then the saved picture
        // in the circle's box, 65 % of the fitted size (78 x 52) centred in the 120 x 120 hole.
        Bitmap hole = Tool.getCustomSkinImgCacheFirst(activity, 100, 3, false);
        assertEquals(120, hole.getWidth());
        String drawn = shadowOf(hole).getDescription();
        // 40 x 60 fitted to the 120 hole gives 80 x 120; 65 % of that is 52 x 78; the offsets are
        // (120 - 52) / 2 = 34 and (120 - 78) / 2 = 21.
        assertTrue(drawn, drawn.contains("Bitmap for resource:com.jalratix.mygameone:drawable/ic_role_0\n"
                + "Bitmap for file:" + saved + " at (34.0,21.0) with height=78.0 and width=52.0"));
        // Other characters keep the default.
        assertNull(Tool.getCustomSkinImgCacheFirst(activity, 0, 3, false));

        activity.findViewById(R.id.activity_chg_skin_btn_default_k).performClick();

        assertFalse(new File(saved).exists());
        assertNull(Tool.getCustomSkinImgCacheFirst(activity, 100, 3, false)); // ActivityMain draws ic_role_*k
        assertEquals(R.drawable.ic_role_1k, shadowOf(iv.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void cancelledChoiceOrContentThatIsNoPicture_savesNothing() throws Exception {
        // Without this, Robolectric's decoder makes a bitmap from any bytes, and the text file
        // would be saved as a picture.
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no picture, no bitmap
        File text = new File(activity.getCacheDir(), "picked.txt");
        try (FileOutputStream fos = new FileOutputStream(text)) {
            fos.write("not a picture".getBytes("UTF-8"));
        }

        pick(R.id.activity_chg_skin_btn_pick_0, Activity.RESULT_CANCELED, null);
        pick(R.id.activity_chg_skin_btn_pick_0, Activity.RESULT_OK, Uri.fromFile(text));

        // Only the latest toast is read, so this checks the message for the unreadable content.
        assertEquals(activity.getString(R.string.unable_to_process_request), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(Tool.getCustomSkinImgFilePath(activity, 0)).exists());
        ImageView iv = activity.findViewById(R.id.activity_chg_skin_iv_0);
        assertEquals(R.drawable.ic_role_1, shadowOf(iv.getDrawable()).getCreatedFromResId());
    }
}
