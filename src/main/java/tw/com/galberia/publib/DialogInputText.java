/*
 * Shows a dialog that collects one piece of text and hands it to OnTextInputDone. The constructors
 * store the settings; onCreate then builds the view in a fixed order: size, optional ad area,
 * title, input mode, preset text with the cursor at its end, and a delayed keyboard popup. The OK
 * button does not close the dialog by itself. It passes the current text to OnTextInputDone, whose
 * default body only dismisses, so a subclass that overrides it must still dismiss the dialog.
 */
package tw.com.galberia.publib;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * <p>the dialog layout must be exist in R, and contain ids</p>
 */
public class DialogInputText extends Dialog
{


    // intend data
    private Context context = null;
    /**
     * onCreate acts only on 0 and 1; any other value, including the default -1, keeps whatever
     * input type the layout's EditText declares.
     */
    private int inputMode = -1;                 //-1: default, 0: amount, 1: one-line string
    private String title = "";
    private String text = "";
    private boolean showCancelBtn = false;
    /**
     * The flag decides whether PubTool.setAD fills the ad container or the container is hidden;
     * noAdDeadlineTime is used only when this is true.
     */
    private boolean containsAD = false;
    private long noAdDeadlineTime = 0;


    // ui-related
    private ViewGroup sv = null;
    private TextView tvTitle = null;
    private EditText etText = null;
    private Button btnOk = null;
    private Button btnCancel = null;
    private ViewGroup flAd = null;


    public DialogInputText(Context context, int inputMode, String title, String text, boolean showCancelBtn, boolean containsAD, long noAdDeadlineTime)
    {
        super(context);
        this.context = context;
        this.inputMode = inputMode;
        // The title is trimmed, so a title of only spaces ends up empty and onCreate hides the
        // title view.
        this.title = PubTool.GetEmptyStrIfNullOrOri(title).trim();
        // Unlike the title, the preset text is not trimmed, so leading and trailing spaces reach
        // the EditText unchanged.
        this.text = PubTool.GetEmptyStrIfNullOrOri(text);
        this.showCancelBtn = showCancelBtn;
        this.containsAD = containsAD;
        this.noAdDeadlineTime = noAdDeadlineTime;
    }


    public DialogInputText(Context context, String text)
    {
        // Passing null for the title is fine here because the main constructor runs it through
        // PubTool.GetEmptyStrIfNullOrOri.
        this(context, -1, null, text, false, false, 0);
    }


    public DialogInputText(Context context, String title, String text)
    {
        this(context, -1, title, text, false, false, 0);
    }


    public DialogInputText(Context context, int inputMode, String title, String text)
    {
        this(context, inputMode, title, text, false, false, 0);
    }


    public DialogInputText(Context context, String title, String text, boolean showCancelButton, boolean containsAD, long noAdDeadlineTime)
    {
        this(context, -1, title, text, showCancelButton, containsAD, noAdDeadlineTime);
    }


    // --------------------------------------------------------------- Override ---------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before content is added, so this must
        // stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // init layout
        setContentView(R.layout.publib_dialog_input_text);

        // init UI references
        sv = findViewById(R.id.publib_dialog_input_text_sv);
        tvTitle = findViewById(R.id.publib_dialog_input_text_tv);
        etText = findViewById(R.id.publib_dialog_input_text_et);
        btnOk = findViewById(R.id.publib_dialog_input_text_btn_ok);
        btnCancel = findViewById(R.id.publib_dialog_input_text_btn_cancel);
        flAd = findViewById(R.id.publib_dialog_input_text_fl_adView);

        // make sure the dialog doesn't be full screen
        PubTool.setViewGroupSize(sv, 0.9f, -1);

        // AD
        if(containsAD){
            // The dialog's own context is used here, not the stored context field.
            PubTool.setAD(this.getContext(), flAd, noAdDeadlineTime, true);
        }else{
            flAd.setVisibility(View.GONE);
        }

        // title
        if(title == null || title.length() <= 0){
            tvTitle.setVisibility(View.GONE);
        }else{
            tvTitle.setText(title);
            tvTitle.setVisibility(View.VISIBLE);
        }

        // input mode
        if(inputMode == 0){
            // amount
            etText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // The key listener is set after the input type, so this listener decides which
            // characters the amount field accepts.
            etText.setKeyListener(PubTool.getDigitsKeyListener_num_locMinSign_locDecSep());
        }else if(inputMode == 1){
            // one-line string
            etText.setInputType(InputType.TYPE_CLASS_TEXT);
            // With a plain text class and no multi-line flag, the field stays single-line, and the
            // keyboard's action key shows Done.
            etText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }

        // text
        etText.setText(this.text);
        // This puts the cursor after the last character. It works because the same string was just
        // set, so its length is a valid index.
        etText.setSelection(this.text.length());
        startTryShowSoftKeyboard();

        // ok button
        btnOk.setOnClickListener((view)->{
            // This reads the text at click time, so any edits the user made are included.
            OnTextInputDone(etText.getText().toString());
        });

        // cancel button
        if(this.showCancelBtn){
            btnCancel.setVisibility(View.VISIBLE);
            btnCancel.setOnClickListener((view)->{
                // Cancel closes the dialog without calling OnTextInputDone, so the caller never
                // receives the typed text.
                dismiss();
            });
        }else{
            btnCancel.setVisibility(View.GONE);
        }
    }


    /**
     * just dismiss it!
     *
     * @param text  the finish text user input
     */
    protected void OnTextInputDone(String text)
    {
        // An override that does not call super or dismiss leaves the dialog open after OK; this
        // lets a subclass reject input and keep the dialog showing.
        dismiss();
    }

    // --------------------------------------------------------------- Override End ---------------------------------------------------------------

    public void startTryShowSoftKeyboard()
    {
        try {
            // Focus and the keyboard request run 200 ms later through the EditText's message
            // queue. Both the scheduling and the delayed run are wrapped, so a failure goes to
            // PubTool.handleException instead of crashing onCreate.
            this.etText.postDelayed(()->{
                try {
                    // pop keyboard up for user
                    if (this.isScreenPort()) {
                        // showSoftInput is only attempted when the EditText actually took focus.
                        if(this.etText.requestFocus()){
                            ((InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(this.etText, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                } catch (Exception e) {
                    PubTool.handleException(e);
                }
            }, 200);
        }catch (Exception e){
            PubTool.handleException(e);
        }
    }

    private boolean isScreenPort()
    {
        // This returns true only for ORIENTATION_PORTRAIT; square or undefined configurations
        // count as not portrait.
        return (this.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
    }

}
