/*
 * Full-screen popup that collects a start date and time, an end date and time, and a reason.
 * Tapping a date or time field opens a picker dialog on the MainActivity's support fragment
 * manager, and the chosen value is written back into that same TextView. Tapping cancel closes the
 * popup. Confirm checks the text length of the four fields and that the reason is non-empty,
 * showing a toast at the first failure. Otherwise it passes the five strings to
 * OnSetApplyPermListener and then closes.
 */
package com.norletia.tggble.widget;

import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;
import com.norletia.tggble.MainActivity;
import com.norletia.tggble.R;
import com.norletia.tggble.utils.ToastHelper;

import java.util.Calendar;

/**
 * 使用权限
 */
public class ApplyPermissionPopView {
    public static final String DATEPICKER_TAG = "datepicker";
    public static final String TIMEPICKER_TAG = "timepicker";
    private PopupWindow mPopupMenu;
    /**
     * Typed as MainActivity rather than a plain Context because both pickers need its support
     * fragment manager.
     */
    private MainActivity context;

    private TextView mStartDateTxt;
    private TextView mStartTimeTxt;
    private TextView mEndDateTxt;
    private TextView mEndTimeTxt;
    private EditText mReasonTxt;
    private Button mConfirmBtn;

    public ApplyPermissionPopView(MainActivity ctx, final OnSetApplyPermListener listener) {
        context = ctx;

        // Inflated with a null parent, so the layout root's own layout params are dropped and the
        // PopupWindow's MATCH_PARENT size applies.
        View root = LayoutInflater.from(ctx).inflate(R.layout.layout_pop_set_apply,null);

        mPopupMenu = new PopupWindow(root, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mPopupMenu.setAnimationStyle(R.style.AnimationAlphaEnterAndExit);
        mPopupMenu.setTouchable(true);
        // 设置点击menu以外其它地方以及返回键退出
        mPopupMenu.setBackgroundDrawable(new ColorDrawable(0x66000000));
        mPopupMenu.setFocusable(true);
        mPopupMenu.setOutsideTouchable(true);

        root.findViewById(R.id.txt_cancel).setOnClickListener(textClickListener);
        mStartDateTxt = (TextView) root.findViewById(R.id.txt_start_date);
        mStartDateTxt.setOnClickListener(textClickListener);

        mStartTimeTxt = (TextView) root.findViewById(R.id.txt_start_time);
        mStartTimeTxt.setOnClickListener(textClickListener);

        mEndDateTxt = (TextView) root.findViewById(R.id.txt_end_date);
        mEndDateTxt.setOnClickListener(textClickListener);

        mEndTimeTxt = (TextView) root.findViewById(R.id.txt_end_time);
        mEndTimeTxt.setOnClickListener(textClickListener);

        mReasonTxt = (EditText) root.findViewById(R.id.et_reason);

        mConfirmBtn = (Button) root.findViewById(R.id.btn_confirm);
        // The checks run in field order and stop at the first failure, so each tap shows at most
        // one toast.
        mConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String startDate = mStartDateTxt.getText().toString();
                // Length 10 is what the date picker writes: four-digit year, dash, two-digit
                // month, dash, two-digit day makes 4+1+2+1+2. Any text of another length is
                // rejected.
                if(startDate.length() != 10){
                    ToastHelper.showToast(R.string.tip_pick_apply_time);
                    return;
                }

                String startTime = mStartTimeTxt.getText().toString();
                // Length 5 matches the %02d:%02d output; for example, hour 9 and minute 5 become
                // 09:05.
                if(startTime.length() != 5){
                    ToastHelper.showToast(R.string.tip_pick_apply_time);
                    return;
                }
                String endDate = mEndDateTxt.getText().toString();
                if(endDate.length() != 10){
                    ToastHelper.showToast(R.string.tip_pick_apply_time);
                    return;
                }

                String endTime = mEndTimeTxt.getText().toString();
                if(endTime.length() != 5){
                    ToastHelper.showToast(R.string.tip_pick_apply_time);
                    return;
                }

                String reason = mReasonTxt.getText().toString();
                if(reason.length() <= 0){
                    ToastHelper.showToast(R.string.hint_apply_reason);
                    return;
                }

                // The listener runs before the popup closes. It is dereferenced here without a
                // null check, so the constructor must be given one.
                listener.onSet(startDate,startTime,endDate,endTime,reason);

                mPopupMenu.dismiss();

            }
        });
    }

    /**
     * Field initialisers run before the constructor body, so textClickListener is already set when
     * the constructor attaches it to the views.
     */
    private View.OnClickListener textClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // One listener serves five views and branches on their ids. The casts hold because
            // only the four TextViews reach the picker branches.
            switch (view.getId()){
                case R.id.txt_start_date:
                case R.id.txt_end_date:
                    pickerDate((TextView) view);
                    break;
                case R.id.txt_start_time:
                case R.id.txt_end_time:
                    pickerTime((TextView) view);
                    break;
                case R.id.txt_cancel:
                    dismiss();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * The picker opens on today's date and offers years from the current one through ten years
     * ahead.
     */
    private void pickerDate(final TextView view){
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR); // 当前年
        int month = c.get(Calendar.MONTH); // 当前月
        int day = c.get(Calendar.DATE);
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                (new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {

                        // The picker is seeded with Calendar's zero-based month, so 1 is added
                        // back; monthOfYear 0 with day 7 writes -01-07 after the year.
                        view.setText(String.format("%d-%02d-%02d", year, monthOfYear + 1,dayOfMonth));

                    }
                }), year, month, day, true);
        datePickerDialog.setYearRange(year, year + 10);
        datePickerDialog.show(context.getSupportFragmentManager(), DATEPICKER_TAG);
    }

    /**
     * Opens at the current hour and minute; the callback overwrites whichever field was tapped.
     */
    private void pickerTime(final TextView view){
        Calendar calendar = Calendar.getInstance();
        int hour =  calendar.get(Calendar.HOUR_OF_DAY);
        int minute =  calendar.get(Calendar.MINUTE);
        TimePickerDialog timepickerdialog = TimePickerDialog.newInstance(
                (new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(RadialPickerLayout timePicker,
                                          int hourOfDay, int minute) {

                        view.setText(String.format("%02d:%02d",hourOfDay,minute));
                    }
                }), hour, minute, false, false);
        timepickerdialog.show(context.getSupportFragmentManager(), TIMEPICKER_TAG);
    }

    /**
     * Shows the popup centred over the parent's window, then update() refreshes the window's
     * state.
     */
    public void showPopup(View parent) {
        mPopupMenu.showAtLocation(parent, Gravity.CENTER, 0, 0);
        mPopupMenu.update();
    }

    /**
     * Does nothing when the popup is not showing, so repeated calls after cancel or confirm are
     * harmless.
     */
    public void dismiss() {
        if (mPopupMenu != null && mPopupMenu.isShowing()) {
            mPopupMenu.dismiss();
        }
    }

    /**
     * Receives the checked strings: dates as year-month-day with dashes, times as two-digit hour
     * and minute, and the reason text as typed.
     */
    public interface OnSetApplyPermListener{
        void onSet(String startDate, String startTime, String endDate, String endTime,String reason);
    }
}
