/*
 * Runs the login screen. It fills in the account last stored on the device, and logs in through
 * UserLoginAPI once the name, the password and the push client id are all non-empty. A successful
 * login leaves through onBackPressed, the same path as the back icon. The forgotten-password link
 * looks up the security question for the typed account and opens MyQuestionActivity with it. When
 * started with EXTRA_ACTION set to ACTION_RELOGIN, it first shows a dialog saying the account has
 * logged in from another place.
 */
package com.norletia.tggble;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norletia.tggble.db.UserInfoKeeper;
import com.norletia.tggble.model.QuestionInfo;
import com.norletia.tggble.model.SessionManager;
import com.norletia.tggble.model.UserInfo;
import com.norletia.tggble.model.api.MyQuestionAPI;
import com.norletia.tggble.model.api.UserLoginAPI;
import com.norletia.tggble.utils.AnimUtils;
import com.norletia.tggble.utils.DialogUtils;
import com.norletia.tggble.utils.GeTuiUtils;
import com.norletia.tggble.utils.InputMethodUtils;
import com.norletia.tggble.utils.ToastHelper;
import com.norletia.tggble.utils.Utils;
import com.norletia.tggble.widget.RegisterPopView;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
  /**
   * Callers put this value under EXTRA_ACTION to request the relogin dialog; it cannot clash with
   * a plain launch, which reads as 0.
   */
  public static final int ACTION_RELOGIN = -1;
  public static final String EXTRA_ACTION = "login_msg";
  
  private EditText mNameTxt;
  private EditText mPwdTxt;
  private TextView mRegisterTxt;
  private Button mLoginBtn;
  private RegisterPopView popView;
  private TextView txt_forget_passW;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_login);
    
    initView();
    // Defaults to 0 when the extra is absent, so only an explicit ACTION_RELOGIN shows the dialog.
    int action = getIntent().getIntExtra(EXTRA_ACTION, 0);
    Log.e("lloo", "action :" + action);
    if(action == ACTION_RELOGIN){
        DialogUtils.showDialog(this, R.string.tips, R.string.account_login_other_place, R.string.ok, -1, null);
        
        UserInfoKeeper.lastest();
    }
  }
 
  @Override
  public void onResume() {
    super.onResume();

  }

  private void initView() {
      txt_forget_passW = (TextView) findViewById(R.id.txt_forget_secret);
      txt_forget_passW.setOnClickListener(this);
      
      findViewById(R.id.iv_back).setOnClickListener(this);
      
    mNameTxt = (EditText) findViewById(R.id.txt_name);
    mPwdTxt = (EditText) findViewById(R.id.txt_pwd);
    mRegisterTxt = (TextView) findViewById(R.id.txt_register);
    mRegisterTxt.setOnClickListener(this);
    mRegisterTxt.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
    mRegisterTxt.getPaint().setAntiAlias(true);

    mLoginBtn = (Button) findViewById(R.id.btn_login);
    mLoginBtn.setOnClickListener(this);
    
    // 初始化帐号
    UserInfo lastest = UserInfoKeeper.lastest();
    if (null != lastest) {
      // A register type of 0 fills in the stored phone; any other value fills in the stored email.
      mNameTxt.setText(lastest.getRegisterType() == 0 ? lastest.getPhone() : lastest.getEmail());
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.iv_back:
    	  // The back icon uses the same path as system back, so it also opens MainActivity and
    	  // restarts BLE auto reconnect.
    	  gotoMainActivity();
    	  break;
      case R.id.txt_forget_secret:         //忘记密码
    	  forget();
    	  break;
      case R.id.txt_register:
        selectRegisterMethod(v);
        break;
      case R.id.btn_login:
        checkLogin();
        break;
        
    }
  }
  
  private void selectRegisterMethod(View v)
  {
        InputMethodUtils.hideKeyboard(this);
        RegisterActivity.startAct(this);
  }

  private void gotoMainActivity() {
	  onBackPressed();
  }
  
  /**
   * Back never returns to the previous screen. It always starts MainActivity, asks the shared
   * BLEService to start auto reconnect, then finishes this screen. The service comes from the
   * static field in MyApplication, so it must already be bound.
   */
  @Override
  public void onBackPressed() {
	  Intent intent = new Intent(this, MainActivity.class);
	  startActivity(intent);	  
	  
	  // Auto Reconnect device
	  MyApplication.getBLEService().startAutoReconnect();
	  finish();
  }
  
  /**
   * Passes the question text, the question id and the typed account under the keys that
   * MyQuestionActivity reads back.
   */
  private void gotoMyQuestionActivity(QuestionInfo info) {
	  String phone = mNameTxt.getText().toString();
	  Intent intent = new Intent(this, MyQuestionActivity.class);
         intent.putExtra("xx", info.getQuestion());
         intent.putExtra("pId", info.getId());
         intent.putExtra("pphone", phone);
	  startActivity(intent);	  
  }

  /**
   * Only checks that the account field is non-empty; an empty field is focused and shaken, and no
   * lookup is sent.
   */
  private void forget() {
	  String phone = mNameTxt.getText().toString();
	  if (Utils.isEmpty(phone)) {
		  mNameTxt.requestFocus();
		  AnimUtils.sharkEditText(this, mNameTxt);
		  return;
	  }
	  forgetpws(phone);
  } 
 

  /**
   * Checks run in order: name, then password, then push client id. The first one that is empty
   * stops the method, so a login request is sent only when all three have values.
   */
  private void checkLogin() {
    String name = mNameTxt.getText().toString();
    if (Utils.isEmpty(name)) {
      mNameTxt.requestFocus();
      AnimUtils.sharkEditText(this, mNameTxt);
      return;
    }

    String pwd = mPwdTxt.getText().toString();
    if (Utils.isEmpty(pwd)) {
      mPwdTxt.requestFocus();
      AnimUtils.sharkEditText(this, mPwdTxt);
      return;
    }

    
    // The push client id is sent with the login request; if it is still empty, a dialog is shown
    // instead of logging in.
    String clientid = GeTuiUtils.getInstance().getClientId(this);
    if(Utils.isEmpty(clientid)) {
      DialogUtils.showDialog(this, R.string.tips, R.string.tips_empty_push_token, R.string.ok, -1, null);
      return;
    }

    doLogin(name, pwd, clientid);
  }
  
  /**
   * The listener is set before login() is called so that onStart, onSuccess and onFailure all
   * reach it.
   */
  private void doLogin(String account, String password, String clientid) {
    UserLoginAPI api = new UserLoginAPI(this);
    api.setOnLoginListener(new UserLoginAPI.OnLoginListener() {

      @Override
      public void onStart() {
        showProgressDialog(R.string.logining);
      }

      @Override
      public void onSuccess(UserInfo info) {
        // Closes the progress dialog opened in onStart; the failure path does the same before
        // showing the server's error text.
        dismissDialog();
        ToastHelper.showToast(R.string.login_success);
        gotoMainActivity();
      }

      @Override
      public void onFailure(int code, String error) {
    	  dismissDialog();
        ToastHelper.showToast(error);
      }
    });
    
    api.login(account, password, clientid);
  }

  /**
   * Builds the lookup with the current session user and the typed account. Unlike login, no
   * progress dialog is shown while it runs.
   */
  private void forgetpws(String phone) {
	  MyQuestionAPI api = new MyQuestionAPI(this, SessionManager.getInstance().getUserInfo());
	  api.setOnMyQuestionListener(new MyQuestionAPI.OnMyQuestionListener() {
		@Override
		public void onStart() {
			
		}
		@Override
		public void onSuccess(QuestionInfo questions) {
			// Each successful lookup opens a new MyQuestionActivity.
			gotoMyQuestionActivity(questions);
			Log.e("lloo", questions.getId() + questions.getQuestion());
		}
		@Override
		public void onFailure(int code, String error) {
			ToastHelper.showToast(error);
		}
	});
	 api.update(phone);
  }
}
