/*
 * Binds three checkboxes to stored settings and applies each change at once. Auto pairing goes to
 * SessionManager and to SP "config". Quick unlock writes its usage key and starts or stops
 * QuickUnlockService. Remote start only writes its usage key.
 */
package com.norletia.tggble;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.norletia.tggble.db.UsageInfoKeeper;
import com.norletia.tggble.model.SessionManager;
import com.norletia.tggble.service.QuickUnlockService;
import com.norletia.tggble.utils.PhoneMacUtil;

/**
 * Usage settings: auto pairing (SessionManager, kept in SP "config"), quick unlock with the volume
 * keys (QuickUnlockService, usage key "quick") and remote start (usage key "remote_start").
 * Started for a result by the menu; RESULT_OK would make the menu finish mParenntActivity.
 */
public class SettingsActivity extends Activity implements CompoundButton.OnCheckedChangeListener {
	/**
	 * Public and static so other screens can set it; nothing in this class reads it.
	 */
	public static Activity mParenntActivity;

	/**
	 * Kept so the change handler can uncheck the box again when the trial is over.
	 */
	private CheckBox mQuickUnlockCb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		findViewById(R.id.btn_title_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		findViewById(R.id.ll_que).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingsActivity.this, PasswordAnswerActivity.class));
			}
		});

		initCheckBox(R.id.cb_auto_pair, SessionManager.getInstance().isAutoBond());
		mQuickUnlockCb = initCheckBox(R.id.cb_quickunlock,
				UsageInfoKeeper.readUsageInfo(this, UsageInfoKeeper.KEY_USAGE_BLE_QUICK, false));
		initCheckBox(R.id.cb_remote_start,
				UsageInfoKeeper.readUsageInfo(this, UsageInfoKeeper.KEY_USAGE_REMOTE_START, false));
	}

	private CheckBox initCheckBox(int id, boolean checked) {
		CheckBox cb = (CheckBox) findViewById(id);
		// The initial state is set before the listener is attached, so opening the screen triggers
		// no change handling.
		cb.setChecked(checked);
		cb.setOnCheckedChangeListener(this);
		return cb;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.cb_auto_pair:
			SessionManager.getInstance().setAutoBond(isChecked);
			// commit() writes synchronously, so the value is on disk before the handler returns.
			getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("AutoBond", isChecked).commit();
			break;
		case R.id.cb_quickunlock:
			// PhoneMacUtil sets "quickKeyEnable" to 0 when the trial of this function is over.
			if (isChecked && UsageInfoKeeper.readUsageInfo(this, "quickKeyEnable", 1) == 0) {
				PhoneMacUtil.ShowReminder();
				// This re-enters onCheckedChanged with false. That call stores false and stops the
				// service, then this call returns without writing anything more.
				mQuickUnlockCb.setChecked(false);
				return;
			}
			UsageInfoKeeper.writeUsageInfo(this, UsageInfoKeeper.KEY_USAGE_BLE_QUICK, isChecked);
			Intent quickIntent = new Intent(this, QuickUnlockService.class);
			if (isChecked) {
				startService(quickIntent);
			} else {
				stopService(quickIntent);
			}
			break;
		case R.id.cb_remote_start:
			UsageInfoKeeper.writeUsageInfo(this, UsageInfoKeeper.KEY_USAGE_REMOTE_START, isChecked);
			break;
		}
	}
}
