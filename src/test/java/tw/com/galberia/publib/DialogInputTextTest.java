/*
 * Opens DialogInputText with an input mode and starting text, and records each string handed to
 * `OnTextInputDone` before passing it on to the dialog's own handling. One test checks that OK
 * hands over the edited text and Cancel hands over nothing. The other types keys one at a time in
 * mode 0 and checks which characters are kept.
 */
package tw.com.galberia.publib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogInputTextTest
{
    /**
     * Every text received by `OnTextInputDone`, in order, across all dialogs opened in a test.
     */
    private final List<String> done = new ArrayList<>();

    private DialogInputText open(int inputMode, String text)
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DialogInputText dlg = new DialogInputText(activity, inputMode, "Title", text, true, false, 0)
        {
            @Override
            protected void OnTextInputDone(String text)
            {
                done.add(text);
                // The dialog's own `OnTextInputDone` still runs, so only recording is added.
                super.OnTextInputDone(text);
            }
        };
        dlg.show();
        return dlg;
    }

    @Test
    public void okHandsTheTypedTextToOnTextInputDone_cancelHandsNothing()
    {
        DialogInputText dlg = open(1, "abc");
        EditText et = dlg.findViewById(R.id.publib_dialog_input_text_et);
        // Appends to the starting text, so "abc" becomes "abc d".
        et.append(" d");
        dlg.findViewById(R.id.publib_dialog_input_text_btn_ok).performClick();
        assertEquals(List.of("abc d"), done);
        assertFalse(dlg.isShowing());

        DialogInputText dlg2 = open(1, "x");
        dlg2.findViewById(R.id.publib_dialog_input_text_btn_cancel).performClick();
        assertFalse(dlg2.isShowing());
        // Still one entry: Cancel closed the second dialog without a report.
        assertEquals(1, done.size());
    }

    @Test
    public void amountModeTakesSignedDecimalKeysOnly()
    {
        DialogInputText dlg = open(0, "");
        EditText et = dlg.findViewById(R.id.publib_dialog_input_text_et);
        // The field must hold focus so the dispatched key events reach it.
        assertTrue(et.requestFocus());
        // Typing minus, 1, A, 2, period, 5 in mode 0 keeps everything except A, so the result is
        // "-12.5".
        for(int code : new int[]{KeyEvent.KEYCODE_MINUS, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_A,
                KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_PERIOD, KeyEvent.KEYCODE_5}){
            // Each key is sent as a press followed by a release.
            et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        dlg.findViewById(R.id.publib_dialog_input_text_btn_ok).performClick();
        assertEquals(List.of("-12.5"), done);
    }
}
