package tw.com.galberia.publib;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

/**
 * Time picker dialog. Values entered by the caller are shown at open and reported through
 * OnTimeChoosed when OK is pressed.
 */
public class DialogChooseTime extends Dialog
{


    // init with data
    private Context context = null;
    private String title = "";
    private int hour = 0;
    private int min = 0;
    private boolean forceToSpinner = true;
    private String overrideOkText = "";
    private String overrideCancelText = "";
    private boolean showCancelButton = true;


    // UI references
    private TextView tvTitle = null;
    private Button btnOk = null;
    private Button btnCancel = null;
    private TimePicker tp = null;


    /**
     * <p>provide a dialog for user choose time</p>
     *
     * @param context           super's param 1
     * @param title             dialog title
     * @param hourDefaultVal    0-23
     * @param minDefaultVal     0-59
     * @param forceToSpinner    if true force to spinner mode
     * @param overrideOkText    if not empty use custom ok button text
     * @param overrideCancelText    if not empty use custom cancel button text
     * @param showCancelButton  if true display cancel button
     */
    public DialogChooseTime(Context context, String title, int hourDefaultVal, int minDefaultVal, boolean forceToSpinner, String overrideOkText, String overrideCancelText, boolean showCancelButton)
    {
        super(context);
        // Null arguments become empty strings, so onCreate can test length without null checks.
        this.title = PubTool.GetEmptyStrIfNullOrOri(title).trim();
        this.context = context;
        this.hour = hourDefaultVal;
        this.min = minDefaultVal;
        this.forceToSpinner = forceToSpinner;
        this.overrideOkText = PubTool.GetEmptyStrIfNullOrOri(overrideOkText).trim();
        this.overrideCancelText = PubTool.GetEmptyStrIfNullOrOri(overrideCancelText).trim();
        this.showCancelButton = showCancelButton;
    }


    /**
     * <p>provide a dialog for user choose time</p>
     *
     * @param context           super's param 1
     * @param hourDefaultVal    0-23
     * @param minDefaultVal     0-59
     * @param forceToSpinner    if true force to spinner mode
     */
    public DialogChooseTime(Context context, int hourDefaultVal, int minDefaultVal, boolean forceToSpinner)
    {
        this(context, "", hourDefaultVal, minDefaultVal, forceToSpinner, "", "", true);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // init layout
        setContentView(R.layout.publib_dialog_choose_time);

        // init UI references
        this.tvTitle = findViewById(R.id.publib_dialog_choose_time_tv_title);
        this.btnOk = findViewById(R.id.publib_dialog_choose_time_btn_ok);
        this.btnCancel = findViewById(R.id.publib_dialog_choose_time_btn_cancel);

        // title
        if(PubTool.GetEmptyStrIfNullOrOri(this.title).trim().length() > 0){
            this.tvTitle.setText(this.title);
            this.tvTitle.setVisibility(View.VISIBLE);
        }else{
            this.tvTitle.setVisibility(View.GONE);
        }

        // timepicker
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && this.forceToSpinner == false){
            // on 21+ use the second picker unless forced to spinner
            this.tp = this.findViewById(R.id.publib_dialog_choose_time_tp_1);
            this.tp.setVisibility(View.VISIBLE);
            this.findViewById(R.id.publib_dialog_choose_time_tp).setVisibility(View.GONE);
        }else{
            this.tp = this.findViewById(R.id.publib_dialog_choose_time_tp);
            this.tp.setVisibility(View.VISIBLE);
            this.findViewById(R.id.publib_dialog_choose_time_tp_1).setVisibility(View.GONE);
            this.tp.setIs24HourView(true);
        }
        // Runs after tp is chosen; calling it earlier would hit a null tp.
        this.updateTimePicker();

        // cancel btn
        this.btnCancel.setVisibility(this.showCancelButton == true ? View.VISIBLE : View.INVISIBLE);

        // btn text
        if(PubTool.GetEmptyStrIfNullOrOri( this.overrideCancelText ).trim().length() > 0){
            this.btnCancel.setText( PubTool.GetEmptyStrIfNullOrOri( this.overrideCancelText ).trim() );
        }
        if(PubTool.GetEmptyStrIfNullOrOri( this.overrideOkText ).trim().length() > 0){
            this.btnOk.setText( PubTool.GetEmptyStrIfNullOrOri( this.overrideOkText ).trim() );
        }

        // set listeners
        this.btnOk.setOnClickListener(view -> onClick(view));
        this.btnCancel.setOnClickListener(view -> onClick(view));
    }

    private void updateTimePicker()
    {
        // setHour/setMinute exist only from API 23; older releases need the deprecated
        // setCurrentHour/setCurrentMinute, so the version check must stay.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
            this.tp.setHour(hour);
            this.tp.setMinute(min);
        }else{
            this.tp.setCurrentHour(hour);
            this.tp.setCurrentMinute(min);
        }
    }

    private void onClick(View v)
    {
        // Only the OK button reports a time; cancel skips the callback but still dismisses below.
        if(v.getId() == R.id.publib_dialog_choose_time_btn_ok){
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
                OnTimeChoosed( tp.getHour(), tp.getMinute() );
            }else{
                OnTimeChoosed( tp.getCurrentHour(), tp.getCurrentMinute() );
            }
        }

        // Both buttons close the dialog, after OnTimeChoosed has run for OK.
        dismiss();
    }

    /**
     * Hook for subclasses; receives hour 0-23 and minute 0-59 as read from the picker. Does
     * nothing by default.
     */
    protected void OnTimeChoosed(int hour, int min)
    {

    }

}
