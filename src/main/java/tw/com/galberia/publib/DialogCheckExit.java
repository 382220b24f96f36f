/*
 * Exit confirmation dialog with the given icon, a title, a message and OK and cancel buttons. Each
 * button calls an overridable hook that by default only dismisses, so a subclass puts the actual
 * exit in OnOkClick.
 */
package tw.com.galberia.publib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Asks whether to exit, with the given icon. OK calls OnOkClick(), Cancel calls OnCancelClick().
 */
public class DialogCheckExit extends AlertDialog
{
    public DialogCheckExit(Context context, int iconResId)
    {
        super(context);
        // iconResId must be a drawable resource id.
        setIcon(iconResId);
        setTitle(context.getString(R.string.exit));
        setMessage(context.getString(R.string.publib_dialog_check_exit));
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.publib_dialog_ok), (dialogInterface, which) -> OnOkClick());
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), (dialogInterface, which) -> OnCancelClick());
    }

    protected void OnOkClick()
    {
        dismiss();
    }

    protected void OnCancelClick()
    {
        dismiss();
    }
}
