/*
 * Lets a logged-in user pick a security question and submit an answer for it. loadQuestions
 * fetches the question list from the server into questionList, which the spinner's
 * PswAnswerAdapter displays. Choosing a spinner item copies that question's id into the shared
 * answerInfo object. Tapping the title-bar commit button validates the typed answer, puts it into
 * answerInfo and hands it to PasswordAnswerAPI. The result is reported to the user through a
 * toast.
 */
package com.norletia.tggble;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import com.norletia.tggble.adapter.PswAnswerAdapter;
import com.norletia.tggble.model.QuestionInfo;
import com.norletia.tggble.model.SessionManager;
import com.norletia.tggble.model.api.PasswordAnswerAPI;
import com.norletia.tggble.utils.AnimUtils;
import com.norletia.tggble.utils.ToastHelper;
import com.norletia.tggble.utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PasswordAnswerActivity extends BaseActivity {
    private static final String TAG = PasswordAnswerActivity.class.getSimpleName();
    /**
     * Shared by reference with mAdapter, so appending to this list and then calling
     * notifyDataSetChanged is how fetched questions reach the spinner.
     */
    private List<QuestionInfo> questionList =new ArrayList<>();
    private EditText et_answer;
    private Spinner spinner;
    /**
     * One object reused for every submission: the spinner listener writes its id and action writes
     * the typed text into its question field.
     */
    private QuestionInfo answerInfo = new QuestionInfo();
    private TextView commit;
    private PswAnswerAdapter mAdapter;
    private ImageButton btn_title_left;
    private AsyncHttpClient httpClient;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passwordanswer);
        // The question request starts before initView creates mAdapter, but its callback runs
        // later, after onCreate has returned, so mAdapter is set by the time the response handler
        // calls notifyDataSetChanged.
        loadQuestions();
        initView();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Binds the spinner to the shared questionList and wires the title-bar buttons: the right one
     * submits and the left one goes back.
     */
    private void initView(){
        et_answer = (EditText) findViewById(R.id.txt_answer);
        spinner= (Spinner) findViewById(R.id.spinner);
        mAdapter = new PswAnswerAdapter(this,questionList);
        spinner.setAdapter(mAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The id sent is the id field of the loaded item at that position.
                answerInfo.setId(questionList.get(position).getId());
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        commit= (TextView) findViewById(R.id.btn_title_right);
        commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                action();
            }
        });
        btn_title_left= (ImageButton) findViewById(R.id.btn_title_left) ;
        btn_title_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PasswordAnswerActivity.this.onBackPressed();
            }
        });
    }

    /**
     * An empty answer only shakes the input field and sends nothing; a non-empty answer is sent
     * only when SessionManager reports a logged-in session, otherwise a short toast is shown.
     */
    private void action() {
        String answer = et_answer.getText().toString();
        if (Utils.isEmpty(answer)) {
            AnimUtils.sharkEditText(this,et_answer);
            return;
        }
        // The answer text goes into the question field, so the object sent carries the selected
        // question id plus the typed answer.
        answerInfo.setQuestion(answer);
        if (SessionManager.getInstance().isLogin()) {
            commit(answerInfo);
        } else {
            Toast.makeText(this, "请先登录账户", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Builds a PasswordAnswerAPI bound to the current session's user info, so it is only reached
     * after the login check in action.
     */
    private void commit( QuestionInfo answerInfo) {
        PasswordAnswerAPI passwordAnswerAPI = new PasswordAnswerAPI(PasswordAnswerActivity.this, SessionManager.getInstance().getUserInfo());
        passwordAnswerAPI.setOnPasswordAnswerListener(new PasswordAnswerAPI.OnPasswordAnswerListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess() {
                ToastHelper.showToast("提交成功");
            }

            @Override
            public void onFailure(int code, String msg) {
                ToastHelper.showToast(msg);
            }
        });
        // The listener must be registered before update is called so the outcome callbacks have
        // somewhere to go.
        passwordAnswerAPI.update(answerInfo);
    }
    /**
     * Sends a GET to the server address joined with the password-question endpoint and expects a
     * JSON array of objects that each carry string fields id and question.
     */
    private void loadQuestions (){
        httpClient = new AsyncHttpClient();
        String url=com.norletia.tggble.utils.ServerKeys.SERVER_ADDRESS + com.norletia.tggble.utils.ServerKeys.END_POST_URL_PASSWORD_QUESTION;
        httpClient.get(url, null, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                //根据返回json格式的数据创建json对象
                String str=new String(response);
                Log.e("lloo",str);
                try {
                    JSONArray jsonArray=new JSONArray(str);
                    for (int i=0;i<jsonArray.length();i++){
                        JSONObject jsonObj = (JSONObject) jsonArray.get(i);
                        QuestionInfo question =new QuestionInfo();
                        question.setId(jsonObj.getString("id"));
                        question.setQuestion(jsonObj.getString("question"));
                        // Entries are appended, so each successful fetch adds to whatever the list
                        // already holds.
                        questionList.add(question);
                    }
                } catch (JSONException e) {
                    // A parse error stops the loop, but items added before the bad element stay in
                    // the list and are still shown.
                    e.printStackTrace();
                }
                // Runs whether or not parsing succeeded, so the spinner always reflects what was
                // actually parsed.
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // HTTP failures leave the list untouched and only show a toast.
                ToastHelper.showToast("获取问题失败");
            }
        });
    }
}
