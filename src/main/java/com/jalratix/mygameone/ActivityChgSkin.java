/*
 * Lets the player replace each of four role images with a picture chosen on the device, or restore
 * the built-in image. onCreate wires one image view, one pick button and one restore button for
 * each entry of SKIN_IDS. Pick opens a content chooser, and onActivityResult saves the chosen
 * image as a JPEG at Tool.getCustomSkinImgFilePath. Restore deletes that file. Both paths then
 * call Tool.resetCustomSkinImgCache and refreshSkinImg, which shows the saved file when it exists
 * and the default drawable otherwise.
 */
package com.jalratix.mygameone;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jalratix.mygameone.model.Tool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import tw.com.galberia.publib.PubTool;

//描述:更換角色造型 (玩家自選圖片; 可還原預設圖)
public class ActivityChgSkin extends AppCompatActivity {
    //----
    // static consts
    //

    private static final int REQUEST_CODE_PICK_IMG = 1000; //選圖 requestCode = 1000 + 角色id

    //角色id (洞傳給 Tool.getCustomSkinImgCacheFirst 的 skinId): 0, 1, 2, 彩蛋 100
    private static final int[] SKIN_IDS = {0, 1, 2, 100};

    //各角色預設圖 (狀態1)
    private static final int[] DEFAULT_IMG_RES_IDS = {
            R.drawable.ic_role_1, R.drawable.ic_role_1a, R.drawable.ic_role_1b, R.drawable.ic_role_1k};

    //----
    // var
    //

    private final ImageView[] ivSkins = new ImageView[SKIN_IDS.length];

    //----
    // func
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chg_skin);

        // These three id arrays follow the order of SKIN_IDS, so index i is the same role in each;
        // adding a role means extending all of them plus DEFAULT_IMG_RES_IDS.
        int[] ivIds = {R.id.activity_chg_skin_iv_0, R.id.activity_chg_skin_iv_1,
                R.id.activity_chg_skin_iv_2, R.id.activity_chg_skin_iv_k};
        int[] btnPickIds = {R.id.activity_chg_skin_btn_pick_0, R.id.activity_chg_skin_btn_pick_1,
                R.id.activity_chg_skin_btn_pick_2, R.id.activity_chg_skin_btn_pick_k};
        int[] btnDefaultIds = {R.id.activity_chg_skin_btn_default_0, R.id.activity_chg_skin_btn_default_1,
                R.id.activity_chg_skin_btn_default_2, R.id.activity_chg_skin_btn_default_k};

        for (int i = 0; i < SKIN_IDS.length; i++) {
            // Copied to a final local so each listener keeps its own index instead of the loop
            // variable.
            final int index = i;
            ivSkins[i] = findViewById(ivIds[i]);
            Button btnPick = findViewById(btnPickIds[i]);
            Button btnDefault = findViewById(btnDefaultIds[i]);

            //選擇圖片
            btnPick.setOnClickListener(v -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    // The request code is 1000 plus the skin id (for example 1100 for the role at
                    // index 3), so onActivityResult can tell which role the picked image belongs
                    // to.
                    startActivityForResult(intent, REQUEST_CODE_PICK_IMG + SKIN_IDS[index]);
                } catch (ActivityNotFoundException ex) {
                    // Thrown when no app on the device handles ACTION_GET_CONTENT for images.
                    Toast.makeText(this, getString(R.string.unable_to_process_request), Toast.LENGTH_SHORT).show();
                    PubTool.handleException(ex);
                } catch (Exception ex) {
                    Toast.makeText(this, getString(R.string.error) + " : " + ex.toString(), Toast.LENGTH_SHORT).show();
                    PubTool.handleException(ex);
                }
            });

            //還原預設圖 (刪除自選圖檔)
            btnDefault.setOnClickListener(v -> {
                try {
                    // Deleting the saved file is what makes refreshSkinImg fall back to the
                    // default drawable.
                    new File(Tool.getCustomSkinImgFilePath(this, SKIN_IDS[index])).delete();
                } catch (Exception ex) {
                    Toast.makeText(this, getString(R.string.error) + " : " + ex.toString(), Toast.LENGTH_SHORT).show();
                    PubTool.handleException(ex);
                }
                // Runs after the catch too, so the cache is cleared even when deletion failed and
                // the view shows whatever is on disk.
                Tool.resetCustomSkinImgCache();
                refreshSkinImg(index);
            });

            refreshSkinImg(i);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Matches the request code against each skin id; index stays -1 for codes this activity
        // did not issue.
        int index = -1;
        for (int i = 0; i < SKIN_IDS.length; i++) {
            if (requestCode == REQUEST_CODE_PICK_IMG + SKIN_IDS[i])
                index = i;
        }
        // Foreign request codes, a cancelled chooser or a result without a URI leave the saved
        // image and the views untouched.
        if (index < 0 || resultCode != RESULT_OK || data == null || data.getData() == null)
            return;

        try {
            Uri uri = data.getData();
            Bitmap bitmap;
            try (InputStream is = getContentResolver().openInputStream(uri)) {
                // decodeStream returns null when the content is not a decodable image, which is
                // handled just below.
                bitmap = BitmapFactory.decodeStream(is);
            }

            //不是圖片: 保留原造型
            if (bitmap == null) {
                Toast.makeText(this, getString(R.string.unable_to_process_request), Toast.LENGTH_SHORT).show();
                return;
            }

            //存成該角色的 JPEG (資料夾可能尚未建立)
            File file = new File(Tool.getCustomSkinImgFilePath(this, SKIN_IDS[index]));
            // The folder is created first because FileOutputStream fails when the parent directory
            // does not exist.
            file.getParentFile().mkdirs();
            try (FileOutputStream fos = new FileOutputStream(file)) {
                // Saved as JPEG at quality 100 whatever format was picked, overwriting any earlier
                // image for this role.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            }
            bitmap.recycle();
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.error) + " : " + e.toString(), Toast.LENGTH_SHORT).show();
            PubTool.handleException(e);
        }

        //讓各洞重新讀取造型
        Tool.resetCustomSkinImgCache();
        // Also reached after a caught exception (but not after the null-bitmap return), so the
        // view reflects the file as it now is.
        refreshSkinImg(index);
    }

    //顯示角色目前造型 (有自選圖用自選圖, 否則用預設圖)
    private void refreshSkinImg(int index) {
        try {
            String filename = Tool.getCustomSkinImgFilePath(this, SKIN_IDS[index]);
            if (new File(filename).exists()) {
                // The whole file is decoded again on every refresh.
                ivSkins[index].setImageBitmap(BitmapFactory.decodeFile(filename));
            } else {
                ivSkins[index].setImageResource(DEFAULT_IMG_RES_IDS[index]);
            }
        } catch (Exception e) {
            // On failure the view keeps its previous image and the error is only logged.
            PubTool.handleException(e);
        }
    }
}
