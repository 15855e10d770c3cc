/*
 * Handles callbacks from the GeTui push SDK and stores the client id in SharedPreferences. It
 * parses transmitted payloads as JSON: a "movecar" action opens CarMoveMsgActivity with its check
 * code. Any other payload, including text that is not JSON, is re-broadcast app-wide under
 * ACTION_RECEIVED_PUSH_MESSAGE with the raw text in KEY_MESSAGE. Changes in online state are
 * wrapped in a small JSON object and sent through the same broadcast. That happens only when the
 * new state differs from the one SessionManager holds.
 */
package com.norletia.tggble.service;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.norletia.tggble.CarMoveMsgActivity;
import com.norletia.tggble.MyApplication;
import com.norletia.tggble.model.SessionManager;
import com.norletia.tggble.utils.SPUtils;
import com.norletia.tggble.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class GeTuiMsgService extends GTIntentService {
    private static final String TAG = GeTuiMsgService.class.getSimpleName();

    /**
     * Receivers filter on this action, and both pushed text and online-state JSON arrive under
     * KEY_MESSAGE.
     */
    public static final String ACTION_RECEIVED_PUSH_MESSAGE = "com.norletia.tgg.ACTION_RECEIVED_PUSH_MESSAGE";
    public static final String KEY_EXTRAS = "extras_push_msg";
    public static final String KEY_MESSAGE = "push_message";
    public static final String KEY_TITLE = "push_title";

    @Override
    public void onReceiveServicePid(Context context, int pid) {
        Log.d(TAG, "--Pid--" + pid);
    }

    @Override
    public void onReceiveClientId(Context context, String clientid) {
        Log.d(TAG, "--ClientId--" + clientid);
        // An empty id from the callback falls back to asking PushManager for the current id, so
        // the stored preference is written in both cases.
        if (!TextUtils.isEmpty(clientid)) {
            SPUtils.put(this, "ge_tui_push_client_id", clientid);
        } else {
            SPUtils.put(this, "ge_tui_push_client_id", PushManager.getInstance().getClientid(context));
        }
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        String taskid = msg.getTaskId();
        String messageid = msg.getMessageId();
        byte[] payload = msg.getPayload();
        if (payload != null) {
            // Bytes are decoded with the platform default charset.
            String data = new String(payload);
            if (!Utils.isEmpty(data)) {

                try {
                    JSONObject object = new JSONObject(data);
                    // getString throws when "Action" is missing; the catch then lets the text fall
                    // through to handlePushMsg as an ordinary message. For example,
                    // {"Action":"MoveCar","Check_Code":42} matches case-insensitively and starts
                    // the activity with 42, and a missing Check_Code gives 0 through optInt.
                    String act = object.getString("Action");
                    if (act.equalsIgnoreCase("movecar")) {
                        CarMoveMsgActivity.startAct(this, object.optInt("Check_Code"));
                        // Returning here keeps a movecar payload from also being broadcast, and it
                        // also skips the task/message id log below.
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Reached for text that is not JSON, JSON without "Action", and every action other
                // than movecar.
                handlePushMsg(data);
            }
        }

        Log.d(TAG, "--MessageData--" + taskid + "--" + messageid);
    }

    @Override
    public void onReceiveOnlineState(Context context, boolean online) {
        Log.e(TAG, "GeTui Online State: " + (online));
        JSONObject object = new JSONObject();
        try {
            object.put("Action", "GeTuiPushStateChanged");
            object.put("IsOnLine", online);
            // Compared against the cached state so repeated reports do not repeat the broadcast;
            // two "true" callbacks in a row send only the first.
            if (SessionManager.getInstance().isGeTuiOnline() != online) {
                SessionManager.getInstance().setGeTuiOnline(online);
                pushMsgToMainActivity(object.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
        Log.d(TAG, "--MessageData--" + cmdMessage.getAction());
    }

    @Override
    public void onNotificationMessageArrived(Context context, GTNotificationMessage gtNotificationMessage) {

    }

    @Override
    public void onNotificationMessageClicked(Context context, GTNotificationMessage gtNotificationMessage) {

    }

    private void handlePushMsg(String msg) {
        Log.e(TAG, "GeTui Receive Msg: " + msg);
        //发送消息给主界面显示
        pushMsgToMainActivity(msg);
    }

    /**
     * Every broadcast this service sends goes through here, sent from the application context with
     * the text under KEY_MESSAGE.
     */
    private void pushMsgToMainActivity(String msg){
        Intent pushMsgIntent = new Intent(ACTION_RECEIVED_PUSH_MESSAGE);
        pushMsgIntent.putExtra(KEY_MESSAGE, msg);
        MyApplication.getAppContext().sendBroadcast(pushMsgIntent);
    }

}
