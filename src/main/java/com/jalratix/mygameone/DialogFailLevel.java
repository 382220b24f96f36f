/*
 * Alert dialog for a failed level with a single continue button whose click goes to
 * onContinueClick, which by default only dismisses; a subclass overrides it to act on the player's
 * choice.
 */
package com.jalratix.mygameone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

//描述: 未過關 dialog (訊息 + 繼續 按鈕)
public class DialogFailLevel extends AlertDialog {

    public DialogFailLevel(Activity activity) {
        super(activity);
        setMessage(activity.getString(R.string.game_dialog_level_failed));
        setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.continue_), (dialogInterface, which) -> onContinueClick(this));
    }

    //繼續
    protected void onContinueClick(DialogFailLevel dialogFailLevel) {
        dismiss();
    }
}
