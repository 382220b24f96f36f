/*
 * Alert dialog for a passed level with a next-level button and a stay button. Each calls its own
 * overridable hook that by default only dismisses, so a subclass decides what moving on or staying
 * does.
 */
package com.jalratix.mygameone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

//描述: 過關 dialog (訊息 + 下一關 / 停留 按鈕)
public class DialogPassLevel extends AlertDialog {

    public DialogPassLevel(Activity activity) {
        super(activity);
        setMessage(activity.getString(R.string.game_dialog_level_passed));
        setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.game_dialog_next), (dialogInterface, which) -> onNextClick(this));
        setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.stay_here), (dialogInterface, which) -> onStayClick(this));
    }

    //前往下一關
    protected void onNextClick(DialogPassLevel dialogPassLevel) {
        dismiss();
    }

    //停留在目前關卡
    protected void onStayClick(DialogPassLevel dialogPassLevel) {
        dismiss();
    }
}
