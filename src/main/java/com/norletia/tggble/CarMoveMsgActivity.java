/*
 * Prompt opened from a Service with a check code, asking the user to confirm or ignore it. Either
 * button posts a JSON body with the answer and the code to /api/QRCode_answer through
 * AsyncHttpUtils. The screen finishes only when that request reports success; onStart and
 * onFailure do nothing.
 */
package com.norletia.tggble;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.norletia.tggble.utils.AsyncHttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CarMoveMsgActivity extends Activity implements View.OnClickListener {
    private int code;

    public static void startAct(Service service,int Check_Code) {
        Intent intent = new Intent(service, CarMoveMsgActivity.class);
        intent.putExtra("code",Check_Code);
        // A Service context has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        service.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Falls back to -1 when the extra is missing, and that value is then sent as the string
        // "-1".
        code = getIntent().getIntExtra("code",-1);

        setContentView(R.layout.activity_car_move_msg);

        findViewById(R.id.tv_confirm).setOnClickListener(this);
        findViewById(R.id.tv_ignore).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_confirm: // 确定
                recallback(1);
                break;
            case R.id.tv_ignore: // 忽略
                recallback(0);
                break;
        }
    }

    /**
     * AnswerCode is 1 for confirm and 0 for ignore. The check code goes out as a string, so code
     * 42 produces {"AnswerCode":1,"Check_Code":"42"}.
     */
    private void recallback(int AnswerCode){
        AsyncHttpUtils asyncHttpUtils = new AsyncHttpUtils(this, new AsyncHttpUtils.OnHttpRequestListener() {
            @Override
            public void onStart(String url) {

            }

            @Override
            public void onSuccess(String url, String result) {
                Log.e("TAG","==recallback==="+result);
                finish();
            }

            @Override
            public void onFailure(String url, int errorNo, String strMsg) {

            }
        });

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("AnswerCode",AnswerCode);
            jsonObject.put("Check_Code",String.valueOf(code));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The request runs asynchronously. The activity stays open until onSuccess calls finish().
        asyncHttpUtils.postJson("/api/QRCode_answer",jsonObject);
    }
}
