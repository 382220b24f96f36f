/*
 * Alert dialog telling the player there is no network, with an OK button that closes it. If
 * setFinishOwnerActivityFlag(true) was called before it closes, dismiss also finishes the activity
 * given to the constructor.
 */
package com.jalratix.mygameone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

//描述: 無網路 dialog; 設定 finishOwnerActivityFlag 時, 關閉後結束其所屬 activity
public class DialogNoNetwork extends AlertDialog {

    private boolean finishOwnerActivityFlag = false;

    public DialogNoNetwork(Activity activity) {
        super(activity);
        // Stored so dismiss can find the activity to finish.
        setOwnerActivity(activity);
        setTitle(activity.getString(R.string.game_dialog_no_network));
        setMessage(activity.getString(R.string.please_check_your_internet_connection));
        setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.publib_dialog_ok), (DialogInterface.OnClickListener) null); //按鈕會關閉 dialog
    }

    public void setFinishOwnerActivityFlag(boolean finishOwnerActivityFlag) {
        this.finishOwnerActivityFlag = finishOwnerActivityFlag;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        //關閉時若有設定, 則結束所屬 activity
        if (finishOwnerActivityFlag && getOwnerActivity() != null) {
            // Runs after super.dismiss, so the dialog is already closed when its activity
            // finishes.
            getOwnerActivity().finish();
        }
    }
}
