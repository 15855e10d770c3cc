/*
 * Lets the user pick a start and end date and time for a phone number's access to one device, then
 * sends either an add request or an update request for that range. Tapping any of the four time
 * fields opens a date or time picker that writes formatted text back into that same field. Both
 * action buttons share one listener that reads those fields back, checks their lengths, the phone
 * entry and the order of start and end, and only then dispatches. Each request shows a progress
 * dialog while running and finishes the activity once the success dialog is dismissed.
 */
package com.norletia.tggble;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;
import com.norletia.tggble.model.SessionManager;
import com.norletia.tggble.model.api.AddUserPermAPI;
import com.norletia.tggble.model.api.UpdateUserPermAPI;
import com.norletia.tggble.utils.ToastHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class UpdateUserPermActivity extends BaseActivity {
	private final static String TAG = UpdateUserPermActivity.class.getSimpleName();
	
	private TextView mStartDateTxt;
	private TextView mEndDateTxt;
	private TextView mStartTimeTxt;
	private TextView mEndTimeTxt;
	private EditText mPhoneTxt;
	private Button mAddPermBtn;
	private Button mCancelPermBtn;
	
	/**
	 * Device MAC from the "DeviceMac" intent extra; null if the starting intent lacks it, and
	 * passed unchanged to both requests.
	 */
	private String mac;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().pushActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The view IDs looked up in initView must exist in this add-user layout.
		setContentView(R.layout.activity_add_user);
		mac = getIntent().getStringExtra("DeviceMac");
		initView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private void initView() {
		findViewById(R.id.btn_title_left).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		mStartDateTxt = (TextView) findViewById(R.id.txt_start_date);
		mStartDateTxt.setOnClickListener(listener);
		mStartTimeTxt = (TextView) findViewById(R.id.txt_start_time);
		mStartTimeTxt.setOnClickListener(listener);
		mEndDateTxt = (TextView) findViewById(R.id.txt_end_date);
		mEndDateTxt.setOnClickListener(listener);
		mEndTimeTxt = (TextView) findViewById(R.id.txt_end_time);
		mEndTimeTxt.setOnClickListener(listener);
		mPhoneTxt = (EditText) findViewById(R.id.et_user_phone);
		mAddPermBtn = (Button) findViewById(R.id.btn_add_perm);
		mAddPermBtn.setOnClickListener(permListener);
		mCancelPermBtn = (Button) findViewById(R.id.btn_cancel_perm);
		mCancelPermBtn.setOnClickListener(permListener);
	}
	
	/**
	 * Serves all four time fields: date fields open the date picker, time fields open the time
	 * picker, and the clicked view itself receives the picked value.
	 */
	private OnClickListener listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.txt_start_date:
			case R.id.txt_end_date:
				pickerDate((TextView) v);
				break;
			case R.id.txt_start_time:
			case R.id.txt_end_time:
				pickerTime((TextView) v);
				break;
			}
		}
	};
	
	/**
	 * Serves both buttons; validation is identical and only the final call differs by button ID.
	 */
	private OnClickListener permListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
		    String startDate = mStartDateTxt.getText().toString();
            // Lengths match what the pickers write: yyyy-MM-dd is 10 characters for a four-digit
            // year and HH:mm is 5, so an empty field or any text of another length is rejected.
            if (startDate.length()!=10) {
                ToastHelper.showToast(R.string.tip_pick_apply_time);
                return;
            }
            
            String startTime = mStartTimeTxt.getText().toString();
            if (startTime.length()!=5) {
                ToastHelper.showToast(R.string.tip_pick_apply_time);
                return;
            }
			
            String endDate = mEndDateTxt.getText().toString();
            if (endDate.length()!=10) {
                ToastHelper.showToast(R.string.tip_pick_apply_time);
                return;
            }
            
            String endTime = mEndTimeTxt.getText().toString();
            if (endTime.length()!=5) {
                ToastHelper.showToast(R.string.tip_pick_apply_time);
                return;
            }
            
            String phone = mPhoneTxt.getText().toString();
            // Only emptiness is checked; the number's format is not validated here.
            if (phone.length() <= 0)
                {
                ToastHelper.showToast(R.string.tip_input_phone);
                return;
                }
            
            // Joined as "yyyy-MM-dd HH:mm", the exact pattern compare_date parses.
            String startDateTime = startDate + " " + startTime;
            String endDateTime = endDate + " " + endTime;
            // A result of 1 means the start is at or after the end, so equal times are rejected
            // too; start and end both at 09:30 on the same day give 1.
            if (compare_date(startDateTime, endDateTime) == 1)
            {
                Toast.makeText(UpdateUserPermActivity.this, "开始时间不可大于等于结束时间", Toast.LENGTH_LONG).show();
            }
            else
            {
                if (v.getId() == R.id.btn_add_perm)
                {
                    // The add button sends permission code 3; the cancel button sends code 5
                    // through the update request, with the same phone, MAC and range.
                    addUserPermission(phone, mac, 3, startDateTime, endDateTime);
                }
                else
                {
                    cancelUserPermission(phone, mac, 5, startDateTime, endDateTime);
                }
            }
		}
	};
	   
    /**
     * Returns 1 when DATE1 is not earlier than DATE2 and 0 otherwise; if either string fails to
     * parse, the stack trace is printed and 0 is returned, so the caller goes on to send the
     * request.
     */
    public int compare_date(String DATE1, String DATE2) {
  
        // Both strings are parsed with the same default-locale, default-time-zone format, so their
        // millisecond values are directly comparable.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
           Date dt1 = df.parse(DATE1);
           Date dt2 = df.parse(DATE2);
           if (dt1.getTime() >= dt2.getTime()) {
               return 1;
           }
           
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return 0;
  
    }
	
	private void pickerDate(final TextView view) {
		// Opens on today's date; selectable years run from the current year to ten years ahead.
		Calendar calendar = Calendar.getInstance();
		int initYear = calendar.get(Calendar.YEAR);
		int initMonth = calendar.get(Calendar.MONTH);
		int initDay = calendar.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog datePicker = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
				// monthOfYear is zero-based, hence +1; monthOfYear 0 with dayOfMonth 5 gives
				// "-01-05", keeping the 10-character length the button listener checks.
				view.setText(String.format("%d-%02d-%02d", year, monthOfYear + 1, dayOfMonth));
			}
		}, initYear, initMonth, initDay, true);
		datePicker.setYearRange(initYear, initYear + 10);
		datePicker.show(getSupportFragmentManager(), "datepicker");
	}
	
	private void pickerTime(final TextView view) {
		// Opens at the current hour and minute; output is zero-padded 24-hour text, so hour 9,
		// minute 5 gives "09:05", always 5 characters.
		Calendar calendar = Calendar.getInstance();
		int initHour = calendar.get(Calendar.HOUR_OF_DAY);
		int initMinute = calendar.get(Calendar.MINUTE);
		TimePickerDialog timePicker = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(RadialPickerLayout view1, int hourOfDay, int minute) {
				view.setText(String.format("%02d:%02d", hourOfDay, minute));
			}
		}, initHour, initMinute, false, false);
		timePicker.show(getSupportFragmentManager(), "timepicker");
	}
	
	/**
	 * onStart shows the progress dialog; on success it is replaced by a status dialog whose
	 * dismissal finishes the activity, while on failure the returned message is toasted and the
	 * screen stays open for another try.
	 */
	private void addUserPermission(String phone, String mac, int permission, String startTime, String endTime) {
		AddUserPermAPI addUserPermAPI = new AddUserPermAPI(this, SessionManager.getInstance().getUserInfo());
		addUserPermAPI.setOnAddUserPermissionListener(new AddUserPermAPI.OnAddUserPermissionListener() {
			@Override
			public void onSuccess() {
				dismissDialog();
				{
					showStatusDialog(R.string.add_success, true, new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
				}
				
			}
			@Override
			public void onFailure(int errorCode, String message) {
				dismissDialog();
				ToastHelper.showToast(message);
			}
			@Override
			public void onStart() {
				showProgressDialog(R.string.operating);
			}
		});
		addUserPermAPI.add(phone, mac, permission, startTime, endTime);
		
		Log.e("lloo", "phone :" + phone + ", mac :" + mac + ", perm :" + permission+ ",startTime :" + startTime + ",endTime :" + endTime);
	}
	
    /**
     * Same callback flow as addUserPermission, but through the update request and with the generic
     * success message.
     */
    private void cancelUserPermission(String phone, String mac, int permission, String startTime, String endTime) {
        UpdateUserPermAPI updatePermAPI = new UpdateUserPermAPI(this, SessionManager.getInstance().getUserInfo());
        updatePermAPI.setOnUpdateUserPermissionListener(new UpdateUserPermAPI.OnUpdateUserPermissionListener() {
            @Override
            public void onSuccess() {
                dismissDialog();
                {
                    showStatusDialog(R.string.operation_success, true, new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
                }
            }
            @Override
            public void onFailure(int errorCode, String message) {
                dismissDialog();
                ToastHelper.showToast(message);
            }
            @Override
            public void onStart() {
                showProgressDialog(R.string.operating);
            }
        });
        
        updatePermAPI.update(phone, mac, permission, startTime, endTime);
    }
    
}
