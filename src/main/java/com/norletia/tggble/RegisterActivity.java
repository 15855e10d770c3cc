/*
 * Registers an account by phone or email. A popup picks the type, the form is checked field by
 * field, and the account is posted as JSON. The popup's buttons and the screen's own views all
 * report to the single onClick, which sends them to setRegisterType, sendCode or checkRegister.
 * registerType is shared state: it decides which fields are checked and which JSON keys are sent.
 */
package com.norletia.tggble;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.norletia.tggble.model.api.SendCodeAPI;
import com.norletia.tggble.utils.AnimUtils;
import com.norletia.tggble.utils.AsyncHttpUtils;
import com.norletia.tggble.utils.ServerKeys;
import com.norletia.tggble.utils.ToastHelper;
import com.norletia.tggble.utils.Utils;
import com.norletia.tggble.widget.RegisterPopView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册: the popup picks phone (with an SMS code) or email, then the account is posted to /api/register.
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    /**
     * These values are sent unchanged as "RegisterType", so phone is 0 and email is 1.
     */
    private static final int REGISTER_TYPE_PHONE = 0;
    private static final int REGISTER_TYPE_EMAIL = 1;
    /**
     * Passed to SendCodeAPI.send as the purpose of the code.
     */
    private static final int SMS_TYPE_REGISTER = 1;

    private EditText mNameTxt;
    private EditText mCodeTxt;
    private EditText mPwdTxt;
    private EditText mConfirmPwdTxt;
    private TextView mSendCodeTxt;
    /**
     * Built with this activity as its click listener, which is why onClick handles the popup's
     * phone, email and cancel button ids.
     */
    private RegisterPopView popView;
    /**
     * Stays phone unless the popup picks email; checkRegister and register both branch on it.
     */
    private int registerType = REGISTER_TYPE_PHONE;

    public static void startAct(Activity activity) {
        activity.startActivity(new Intent(activity, RegisterActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_register);
        initView();
    }

    private void initView() {
        findViewById(R.id.btn_title_left).setOnClickListener(this);
        findViewById(R.id.btn_register).setOnClickListener(this);
        mNameTxt = (EditText) findViewById(R.id.txt_username);
        mCodeTxt = (EditText) findViewById(R.id.et_code);
        mPwdTxt = (EditText) findViewById(R.id.txt_pwd);
        mConfirmPwdTxt = (EditText) findViewById(R.id.txt_confirm_pwd);
        mSendCodeTxt = (TextView) findViewById(R.id.tv_send_code);
        mSendCodeTxt.setOnClickListener(this);

        // The popup needs an attached window, so it opens once the views are laid out.
        popView = new RegisterPopView(this, this);
        // Posting to the view's queue defers showPopup until the view has been attached and laid
        // out.
        mNameTxt.post(new Runnable() {
            @Override
            public void run() {
                popView.showPopup(mNameTxt);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_title_left:
                onBackPressed();
                break;
            case R.id.btn_register_phone:
                setRegisterType(REGISTER_TYPE_PHONE);
                break;
            case R.id.btn_register_email:
                setRegisterType(REGISTER_TYPE_EMAIL);
                break;
            case R.id.btn_cancel:
                popView.dismiss();
                // Cancel in the popup leaves registration altogether, not just the popup.
                finish();
                break;
            case R.id.tv_send_code:
                sendCode();
                break;
            case R.id.btn_register:
                checkRegister();
                break;
        }
    }

    /**
     * An email account needs no SMS code, so the code row is hidden for it.
     */
    private void setRegisterType(int type) {
        // Closes the popup before the form changes, so the form is reachable as soon as a type is
        // picked.
        popView.dismiss();
        registerType = type;
        boolean phone = type == REGISTER_TYPE_PHONE;
        mNameTxt.setHint(phone ? R.string.user_phone : R.string.enter_email);
        // Switches the soft keyboard to match the account type.
        mNameTxt.setInputType(phone ? InputType.TYPE_CLASS_PHONE
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        ((View) mCodeTxt.getParent()).setVisibility(phone ? View.VISIBLE : View.GONE);
    }

    private void sendCode() {
        String phone = mNameTxt.getText().toString().trim();
        // Only emptiness is checked here, after trimming; the number's format is left to the
        // server.
        if (Utils.isEmpty(phone)) {
            mNameTxt.requestFocus();
            AnimUtils.sharkEditText(this, mNameTxt);
            return;
        }
        SendCodeAPI api = new SendCodeAPI(this);
        api.setHttpCallBack(new SendCodeAPI.SendCodeCallBack() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFailure(int statusCode, String statusMsg) {
                ToastHelper.showToast(statusMsg);
            }

            @Override
            public void onSuccess(String msg) {
                ToastHelper.showToast(msg);
            }
        });
        api.send(phone, SMS_TYPE_REGISTER);
    }

    /**
     * Checks in a fixed order: account, email format (email only), code (phone only), password,
     * then confirmation. The first failure focuses and shakes that field and stops, so only one
     * problem is reported at a time.
     */
    private void checkRegister() {
        String account = mNameTxt.getText().toString().trim();
        if (Utils.isEmpty(account)) {
            mNameTxt.requestFocus();
            AnimUtils.sharkEditText(this, mNameTxt);
            return;
        }
        if (registerType == REGISTER_TYPE_EMAIL && !Patterns.EMAIL_ADDRESS.matcher(account).matches()) {
            mNameTxt.requestFocus();
            AnimUtils.sharkEditText(this, mNameTxt);
            ToastHelper.showToast(R.string.invaild_email);
            return;
        }
        String code = mCodeTxt.getText().toString().trim();
        // In email mode the code row is hidden, so its content is ignored.
        if (registerType == REGISTER_TYPE_PHONE && Utils.isEmpty(code)) {
            mCodeTxt.requestFocus();
            AnimUtils.sharkEditText(this, mCodeTxt);
            return;
        }
        // Unlike the account and code, the password is not trimmed, so spaces are part of it.
        String pwd = mPwdTxt.getText().toString();
        if (Utils.isEmpty(pwd)) {
            mPwdTxt.requestFocus();
            AnimUtils.sharkEditText(this, mPwdTxt);
            return;
        }
        // The comparison is exact: "abc " against "abc" fails and shows the mismatch toast.
        if (!pwd.equals(mConfirmPwdTxt.getText().toString())) {
            mConfirmPwdTxt.requestFocus();
            AnimUtils.sharkEditText(this, mConfirmPwdTxt);
            ToastHelper.showToast(R.string.invaild_confirm_pwd);
            return;
        }
        register(account, code, pwd);
    }

    private void register(String account, String code, String pwd) {
        // The progress dialog from onStart is closed on both failure and success; success also
        // closes the screen.
        AsyncHttpUtils httpUtils = new AsyncHttpUtils(this, new AsyncHttpUtils.OnHttpRequestListener() {
            @Override
            public void onStart(String url) {
                showProgressDialog(R.string.registion);
            }

            @Override
            public void onFailure(String url, int statusCode, String msg) {
                dismissDialog();
                ToastHelper.showToast(msg);
            }

            @Override
            public void onSuccess(String url, String response) {
                dismissDialog();
                ToastHelper.showToast(R.string.register_success);
                finish();
            }
        });
        JSONObject params = new JSONObject();
        try {
            // Phone accounts send "Phone" and "Code"; email accounts send only "Email", with no
            // code.
            if (registerType == REGISTER_TYPE_PHONE) {
                params.put("Phone", account);
                params.put("Code", code);
            } else {
                params.put("Email", account);
            }
            params.put("PassWord", pwd);
            params.put("RegisterType", registerType);
            params.put("AppSource", 2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        httpUtils.postJson(ServerKeys.URL_API_REGISTER, params);
    }
}
