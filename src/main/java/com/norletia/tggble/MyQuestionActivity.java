/*
 * Resets a password through a security question. It shows the question text and the account passed
 * in by LoginActivity. It requires a non-empty answer and a new password, then posts the account,
 * answer, new password and question id through QuestionAnswerPostAPI. Success shows a toast and
 * leaves the screen open; failure shows the server's error text.
 */
package com.norletia.tggble;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norletia.tggble.model.SessionManager;
import com.norletia.tggble.model.api.QuestionAnswerPostAPI;
import com.norletia.tggble.utils.AnimUtils;
import com.norletia.tggble.utils.ToastHelper;
import com.norletia.tggble.utils.Utils;

public class MyQuestionActivity extends BaseActivity {
	private static final String TAG = MyQuestionActivity.class.getSimpleName();
	private ImageButton btn_title_left;
	private TextView commit;
	
	private EditText et_answer;
	private EditText et_password;
	private TextView et_question;
	private TextView et_phone;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_myquestion);
		initView();
	}

	private void initView() {
		et_phone = (TextView) findViewById(R.id.et_phone);
		et_answer = (EditText) findViewById(R.id.et_answer);
		et_password = (EditText) findViewById(R.id.et_new_password);
		et_question = (TextView) findViewById(R.id.tv_questions);
		// Both texts come from intent extras; nothing on this screen reloads them from the server.
		et_question.setText(getIntent().getStringExtra("xx"));
		et_phone.setText(getIntent().getStringExtra("pphone"));
		commit = (TextView) findViewById(R.id.btn_title_right);
		commit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				commitAll();
			}
		});
		btn_title_left = (ImageButton) findViewById(R.id.btn_title_left);
		btn_title_left.setOnClickListener(new View.OnClickListener()
  	  	{			
  		  @Override
  		  public void onClick(View v) 
  		  {
  			onBackPressed();	
  		  }
    	});
	}
	private void commitAll() {
		// The account is taken from the displayed field, which was filled from the intent, and is
		// not checked for emptiness here.
		String phone = et_phone.getText().toString();
		String answer = et_answer.getText().toString();
		if (Utils.isEmpty(answer)) {
			AnimUtils.sharkEditText(this, et_answer);
			return;
		}
		String password = et_password.getText().toString();
		if (Utils.isEmpty(password)) {
			AnimUtils.sharkEditText(this, et_password);
			return;
		}
		// The question id is read as a String extra when the answer is submitted.
		String questionId = getIntent().getStringExtra("pId");
		resetpsw(phone,answer,password,questionId);
	}
	
	/**
	 * The request uses the current session user, and its listener is set before update() is
	 * called.
	 */
	private void resetpsw(String phone,String answer,String newPassword,String questionId) {
		QuestionAnswerPostAPI api = new QuestionAnswerPostAPI(this,SessionManager.getInstance().getUserInfo());
		api.setOnQuestionAnswerPostListener(new QuestionAnswerPostAPI.OnQuestionAnswerPostListener() {
			@Override
			public void onStart() {
				
			}
			@Override
			public void onSuccess() {
				ToastHelper.showToast("修改成功");
			}
			@Override
			public void onFailure(int code, String error) {
				ToastHelper.showToast(error);
			}
		});
		api.update(phone, answer, newPassword, questionId);
	}
}
