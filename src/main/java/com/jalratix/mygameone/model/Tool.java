/*
 * Holds static helpers shared across the app: volume from the sound setting, a background checker
 * that shows or closes a no-network dialog, and custom skin bitmaps. The checker posts
 * refreshUiForChkNetwork to the UI thread right away and then every 10 seconds until cancelled;
 * startCheckNetworkTimer replaces any running checker and stopCheckNetworkTimer ends it. Skin
 * bitmaps are built by clipping a stored image into an oval or arc on a role background, then
 * cached by skin, status and hit state. The checker, the dialog and the bitmap cache are single
 * static instances for the process, and resetCustomSkinImgCache is how a changed skin file gets
 * picked up.
 */
package com.jalratix.mygameone.model;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;

import com.jalratix.mygameone.DialogNoNetwork;
import com.jalratix.mygameone.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import tw.com.galberia.publib.PubTool;

//描述:公用工具類
public class Tool {

    public static final String DefaultLogTag = "JalraTix";
    public static final int LEVEL_MAX = 9;//最大關卡上限
    /**
     * 2 * 60 * 1000 = 120000 ms; the L suffixes keep the product a long.
     */
    public static final long USE_TIME_SUM_FOR_PAGE_AD = 2L * 60L * 1000L;//兩分鐘

    /**
     * Only one checker is kept; starting a new one cancels the old.
     */
    private static SubThreadChkNetwork subThreadChkNetwork;
    /**
     * Each checker holds this lock for its whole loop, so a new checker starts its checks only
     * after the cancelled one has left its loop.
     */
    private static final Object lockObjForSubThreadChkNetwork = new Object();
    /**
     * The dialog now shown, if any; written only by refreshUiForChkNetwork.
     */
    private static DialogNoNetwork dialogNoNetwork;
    /**
     * Values may be null, which records a miss so it is not rebuilt.
     */
    private static final Map<Long, Bitmap> mapCustomSkin = new HashMap<>();

    //調整音量是否靜音
    public static void resetVolumeOnOff(Context context
            , MediaPlayer mediaPlayer) {
        // A null player is ignored; the volume is either full or muted, with nothing in between.
        if(mediaPlayer != null)
        {
            if(DataAccess.getConfig_SOUND_IS_ON(context))
                mediaPlayer.setVolume(1, 1);
            else
                mediaPlayer.setVolume(0, 0);
        }
    }

    //開始檢查網路狀態計時器
    public static void startCheckNetworkTimer(final Activity activity) {
        try
        {
            // The old checker notices the cancel within about one second.
            if(subThreadChkNetwork != null) {
                subThreadChkNetwork.cancel();
            }

            subThreadChkNetwork = new SubThreadChkNetwork() {
                @Override
                public void run() {
                    super.run();

                    synchronized (lockObjForSubThreadChkNetwork)
                    {
                        // Each pass checks right away, then sleeps ten one-second steps testing
                        // the cancel flag after each, so checks come every 10 seconds while a
                        // cancel takes effect within about a second.
                        while(!this.getCanceled())
                        {
                            try
                            {
                                //===== 檢查網路狀態
                                activity.runOnUiThread(
                                        () -> refreshUiForChkNetwork(activity)
                                );

                                //===== 計時器
                                for(int i = 0; i < 10; i++)
                                {
                                    sleep(1000);
                                    if(this.getCanceled())
                                        break;
                                }
                            } catch (Exception e) {
                                // An interrupted sleep lands here and the loop keeps going until
                                // cancelled.
                                PubTool.handleException(Tool.DefaultLogTag, e);
                            }
                        }
                    }
                }
            };
            // A daemon thread does not keep the JVM running.
            subThreadChkNetwork.setDaemon(true);
            subThreadChkNetwork.start();
        } catch (Exception e) {
            PubTool.handleException(Tool.DefaultLogTag, e);
        }
    }

    //停止檢查網路狀態計時器
    public static void stopCheckNetworkTimer() {
        try
        {
            if(subThreadChkNetwork != null)
            {
                subThreadChkNetwork.cancel();
                // Clearing the field makes a later stop do nothing.
                subThreadChkNetwork = null;
            }
        } catch (Exception e) {
            PubTool.handleException(Tool.DefaultLogTag, e);
        }
    }

    public static void refreshUiForChkNetwork(Activity activityOwner) {
        try {
            // Offline: any earlier dialog gets its finish flag set false and is closed, then a new
            // one is shown with the flag true, so every check while offline replaces the dialog.
            if (PubTool.checkNetworkTurnOn(activityOwner) == false) {
                if (dialogNoNetwork != null) {
                    dialogNoNetwork.setFinishOwnerActivityFlag(false);
                    // Dismiss is skipped when the owner activity is destroyed or finishing, but
                    // the reference is cleared either way.
                    if (!dialogNoNetwork.getOwnerActivity().isDestroyed() && !dialogNoNetwork.getOwnerActivity().isFinishing())
                        dialogNoNetwork.dismiss();

                    dialogNoNetwork = null;
                }
                dialogNoNetwork = new DialogNoNetwork(activityOwner);
                dialogNoNetwork.setFinishOwnerActivityFlag(true);
                dialogNoNetwork.show();
            } else {
                // Online again: an open dialog is closed the same way and none is shown.
                if (dialogNoNetwork != null) {
                    dialogNoNetwork.setFinishOwnerActivityFlag(false);
                    if (!dialogNoNetwork.getOwnerActivity().isDestroyed() && !dialogNoNetwork.getOwnerActivity().isFinishing())
                        dialogNoNetwork.dismiss();

                    dialogNoNetwork = null;
                }
            }
        } catch (Exception e) {
            PubTool.handleException(Tool.DefaultLogTag, e);
        }
    }

    public static Bitmap getCustomSkinImgCacheFirst(Context context, int skinId, int holeStatus, boolean hitMe) {
        // The key packs skin, hole status and hit state. For skin 3, status 2 and a hit it is
        // 3002001. This stays unique only while holeStatus is below 1000.
        long key = skinId * 1000000L + holeStatus * 1000 + (hitMe ? 1 : 0);
        Bitmap ret = null;
        try
        {
            // containsKey rather than a null check, so a cached null is returned as is, not
            // rebuilt.
            if(mapCustomSkin.containsKey(key)) {
                ret = mapCustomSkin.get(key);
            } else {
                String filename = Tool.getCustomSkinImgFilePath(context, skinId);

                if(new File(filename).exists()) {
                    Bitmap bitmapCustom = BitmapFactory.decodeFile(filename);

                    // Statuses 1, 2, 4 and 5 share one hit background and status 3 has another;
                    // the unhit background is the same for all, and any other status leaves ret
                    // null.
                    if(holeStatus == 1 || holeStatus == 2 || holeStatus == 4 || holeStatus == 5) {
                        ret = makeCustomImg(
                                BitmapFactory.decodeResource(context.getResources(), hitMe ? R.drawable.ic_role_c_1245hit : R.drawable.ic_role_0)
                                , bitmapCustom
                                , holeStatus
                        );
                    } else if(holeStatus == 3) {
                        ret = makeCustomImg(
                                BitmapFactory.decodeResource(context.getResources(), hitMe ? R.drawable.ic_role_c_3hit : R.drawable.ic_role_0)
                                , bitmapCustom
                                , holeStatus
                        );
                    }

                    // The decoded source can be recycled here because makeCustomImg has already
                    // drawn it into a new bitmap.
                    bitmapCustom.recycle();
                }

                // Misses are cached too, including a missing file or another hole status, stored as
                // a null value. Until resetCustomSkinImgCache is called, a file added later is not
                // seen for that key.
                mapCustomSkin.put(key, ret);
            }
        } catch (Exception e) {
            PubTool.handleException(e);
        }

        return ret;
    }

    public static void resetCustomSkinImgCache() {
        mapCustomSkin.clear();
    }

    public static String getCustomSkinImgFilePath(Context context, int skinId) {
        // The file sits in the app's database directory, named by the app_name_const string and
        // the skin id.
        return context.getDatabasePath(context.getString(R.string.app_name_const) + "_chg_custom_skin_id_" + skinId + ".jpg").getAbsolutePath();
    }

    public static Bitmap makeCustomImg(Bitmap bitmapBkg,
                                       Bitmap bitmapDraw,
                                       int holeStatus) {

        int bkgW = bitmapBkg.getWidth();
        int bkgH = bitmapBkg.getHeight();
        int drawW = bitmapDraw.getWidth();
        int drawH = bitmapDraw.getHeight();

        //防溢出比例, 為貼合背景一邊後尺寸的65%
        double scaleTmp = ((float)bkgW/bkgH > (float)drawW/drawH) ? (float)bkgH/drawH : (float)bkgW/drawW;//可讓繪圖強制符合一邊的比例尺寸
        // Fits the drawing to the background's tighter side, then takes 65% of it: a 200x100
        // background and a 100x100 drawing give scaleTmp 1.0 and a 65x65 drawing.
        float scaleOverFlowPreventRate = (float) (0.65 * scaleTmp);

        // The background fills the result uncut; only the drawing is clipped.
        Bitmap bitmapRet = Bitmap.createBitmap(bkgW, bkgH, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmapRet);

        canvas.drawBitmap(bitmapBkg, 0, 0, null);

        Path path = new Path();
        RectF rect;
        // States 2 and 4 keep the top half-circle, from 180 to 360 degrees, with the oval moved
        // down by half its height.
        if (holeStatus == 2 || holeStatus == 4) //上面剪裁
        {
            // With the 200x100 and 65x65 example the oval moves down 32.5 to y 50 to 115, and the
            // 180-to-360 arc, closed by its chord, keeps its upper half, y 50 to 82.5.
            rect = new RectF(
                    (bkgW - drawW * scaleOverFlowPreventRate)/2.0f,
                    ((bkgH - drawH * scaleOverFlowPreventRate)/2.0f + (float) (drawH * scaleOverFlowPreventRate * 0.5)),
                    (bkgW + drawW * scaleOverFlowPreventRate)/2.0f,
                    ((bkgH + drawH * scaleOverFlowPreventRate)/2.0f + (float) (drawH * scaleOverFlowPreventRate * 0.5))
            );
            path.addArc(rect, 180f, 180f);
        } else if (holeStatus == 1 || holeStatus == 5) //上面剪裁, 再往下
        {
            // Moved down by three quarters of its height, and the 220-to-320 arc closed by its
            // chord keeps only a cap near the top, so less of the drawing shows than in statuses 2
            // and 4.
            rect = new RectF(
                    (bkgW - drawW * scaleOverFlowPreventRate)/2.0f,
                    ((bkgH - drawH * scaleOverFlowPreventRate)/2.0f + (float) (drawH * scaleOverFlowPreventRate * 0.75)),
                    (bkgW + drawW * scaleOverFlowPreventRate)/2.0f,
                    ((bkgH + drawH * scaleOverFlowPreventRate)/2.0f + (float) (drawH * scaleOverFlowPreventRate * 0.75))
            );
            path.addArc(rect, 220f, 100f);
        } else { //圓形
            // Status 3 and any other value use the full centred oval.
            rect = new RectF(
                    (bkgW - drawW * scaleOverFlowPreventRate)/2.0f,
                    (bkgH - drawH * scaleOverFlowPreventRate)/2.0f,
                    (bkgW + drawW * scaleOverFlowPreventRate)/2.0f,
                    (bkgH + drawH * scaleOverFlowPreventRate)/2.0f
            );
            path.addArc(rect, 0f, 360f);
        }

        canvas.clipPath(path);
        // The whole drawing is scaled into rect, so in the shifted cases the image moves down with
        // the oval and only the part inside the clip shows.
        canvas.drawBitmap(
                bitmapDraw
                , new Rect(0, 0, drawW, drawH)
                , rect
                , null
        );

        return bitmapRet;
    }

    private static class SubThreadChkNetwork extends Thread {
        /**
         * Written by cancel() from another thread, so it is volatile for the checker to see it.
         */
        private volatile boolean keepRun;

        /**
         * Starts true so a started checker loops until cancel() is called.
         */
        SubThreadChkNetwork() {
            this.keepRun = true;
        }

        boolean getCanceled() {
            return !this.keepRun;
        }

        void cancel() {
            this.keepRun = false;
        }
    }
}
