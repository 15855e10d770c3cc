/*
 * Lists the app's own log files from external storage so the user can delete them or send the
 * newest ones by email. onResume rescans the log directory into mLogFiles, newest first.
 * LogAdapter keeps a reference to that same list, so a rescan clears and refills it in place and
 * then notifies the adapter. Clear and send each ask for confirmation in a dialog; clear deletes
 * the listed files and rescans. Send builds a multi-attachment share intent from at most the first
 * five entries.
 */
package com.norletia.tggble;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.norletia.tggble.utils.DialogUtils;
import com.norletia.tggble.utils.ToastHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FeedbackActivity extends Activity implements View.OnClickListener {
	private ListView mListView;
	private LogAdapter mAdapter;
	private List<File> mLogFiles = new ArrayList<File>();
	private Button mSendBtn;
	private TextView mClearBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		mClearBtn = (TextView) findViewById(R.id.txt_right);
		mClearBtn.setOnClickListener(this);

		findViewById(R.id.btn_title_left).setOnClickListener(this);
		mSendBtn = (Button) findViewById(R.id.btn_send);
		mSendBtn.setOnClickListener(this);
		mListView = (ListView) findViewById(R.id.listview);
		mListView.setEmptyView(findViewById(R.id.txt_empty));

		mAdapter = new LogAdapter(this, mLogFiles);
		mListView.setAdapter(mAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		listLogFiles();
	}

	/**
	 * When storage is not mounted, or listFiles returns null for a missing directory, the list
	 * stays empty. The directory is the app name folder followed by "/log" under external storage.
	 * Sorting happens before the name filter, so mLogFiles keeps newest-first order. For example,
	 * with app name A, "A_1.log" is kept, while "A_1.txt" and "1.log" are skipped.
	 */
	private void listLogFiles() {
		mLogFiles.clear();
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			String appName = getResources().getString(R.string.app_name);
			String prefix = appName + "_";
			String logDir = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/" + appName + "/log";
			File path = new File(logDir);
			File[] files = path.listFiles();
			if (files != null) {
				List<File> fileList = Arrays.asList(files);
				Collections.sort(fileList, new FileComparator());
				
				for (File file : fileList) {
					if (file.getName().startsWith(prefix) && file.getName().endsWith(".log")) {
						mLogFiles.add(file);
					}
				}
			}
		}

		// With no log files, both the clear and the send button are hidden, and the list falls
		// back to its empty view.
		mClearBtn.setVisibility(mLogFiles.isEmpty() ? View.GONE : View.VISIBLE);
		mSendBtn.setVisibility(mLogFiles.isEmpty() ? View.GONE : View.VISIBLE);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_title_left:
			onBackPressed();
			break;

		case R.id.btn_send:
			sendFeedbackEmail();
			break;

		case R.id.txt_right:
			clearLogFiles();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Only the left button deletes. After deleting, the list is rebuilt from the directory rather
	 * than just emptied, so files that failed to delete still appear.
	 */
	private void clearLogFiles() {
		DialogUtils.showDialog(this, R.string.tips, R.string.tips_clear_log_files, R.string.clear, R.string.cancel, new DialogUtils.OnDialogClickListener() {
			@Override
			public void onClick(boolean left) {
				if (left) {
					for (File file : mLogFiles) {
						file.delete();
					}
					listLogFiles();
					ToastHelper.showToast(R.string.clear_success);
				}
			}
		});
	}

	private void sendFeedbackEmail() {
		DialogUtils.showDialog(this, R.string.tips, R.string.tips_feedback, R.string.send_feedback, R.string.cancel, new DialogUtils.OnDialogClickListener() {
			@Override
			public void onClick(boolean left) {
				if (left) {
					try {
						Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
						String[] tos = new String[] { "feedback@mail.example" };
						intent.putExtra(Intent.EXTRA_EMAIL, tos);
						intent.putExtra(Intent.EXTRA_SUBJECT, "兔乖乖日志文件");
						intent.putExtra(Intent.EXTRA_TEXT, "兔乖乖BUG反馈");
						ArrayList<Uri> uris = new ArrayList<Uri>();
						int cnt = 0;
						// attach at most 5 log files
						for (File log : mLogFiles) {
							uris.add(Uri.parse("file://" + log.getAbsolutePath()));
							// The counter is incremented before the check, so the loop stops right
							// after the fifth file. With seven logs the two oldest are left out.
							if (++cnt >= 5) {
								break;
							}
						}
						intent.setType("application/octet-stream");
						intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
						startActivity(Intent.createChooser(intent, "请选择邮件发送软件"));
					} catch (Exception e) {
						e.printStackTrace();
						ToastHelper.showToast("您的设备尚未安装可以发送邮件的应用");
					}
				}
			}
		});
	}

	/**
	 * Reads the list passed to the constructor directly, not a copy, so changes made by
	 * listLogFiles show up after notifyDataSetChanged. Each row shows only the file name.
	 */
	public class LogAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<File> mLogList = new ArrayList<File>();

		public LogAdapter(Context context, List<File> logList) {
			mInflater = LayoutInflater.from(context);
			this.mLogList = logList;
		}

		@Override
		public int getCount() {
			return mLogList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_listview_log, null);
				holder = new ViewHolder();
				holder.mNameTxt = (TextView) convertView.findViewById(R.id.txt_content);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			File file = mLogList.get(position);
			holder.mNameTxt.setText(file.getName());

			return convertView;
		}

		class ViewHolder {
			TextView mNameTxt;
		}
	}
	
	// newest files first
	public class FileComparator implements Comparator<File>{
        @Override
        public int compare(File f1, File f2) {
            if (f1.lastModified() > f2.lastModified()) {
                return -1;
            } else if (f1.lastModified() < f2.lastModified()) {
                return 1;
            } else {
                return 0;
            }
        }

    }
}
