// Stand-in for GeTui's GTIntentService (com.igexin.sdk): turns the Intents PushManager starts it with into the app's callbacks.
package com.igexin.sdk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

/**
 * Turns extras into callbacks: a client id extra gives the process id and then the id, and a
 * payload extra gives a GTTransmitMessage; the command and notification callbacks are never called
 * here.
 */
public abstract class GTIntentService extends IntentService {
	static final String EXTRA_CLIENT_ID = "gt_client_id";
	static final String EXTRA_ONLINE = "gt_online";
	static final String EXTRA_PAYLOAD = "gt_payload";
	static final String EXTRA_TASK_ID = "gt_task_id";
	static final String EXTRA_MESSAGE_ID = "gt_message_id";

	public GTIntentService() {
		super("GTIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		if (intent.hasExtra(EXTRA_CLIENT_ID)) {
			onReceiveServicePid(this, Process.myPid());
			onReceiveClientId(this, intent.getStringExtra(EXTRA_CLIENT_ID));
		}
		if (intent.hasExtra(EXTRA_ONLINE)) onReceiveOnlineState(this, intent.getBooleanExtra(EXTRA_ONLINE, false));
		if (intent.hasExtra(EXTRA_PAYLOAD)) {
			onReceiveMessageData(this, new GTTransmitMessage(intent.getStringExtra(EXTRA_TASK_ID),
					intent.getStringExtra(EXTRA_MESSAGE_ID), intent.getByteArrayExtra(EXTRA_PAYLOAD)));
		}
	}

	public abstract void onReceiveServicePid(Context context, int pid);

	public abstract void onReceiveClientId(Context context, String clientid);

	public abstract void onReceiveMessageData(Context context, GTTransmitMessage msg);

	public abstract void onReceiveOnlineState(Context context, boolean online);

	public abstract void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage);

	public abstract void onNotificationMessageArrived(Context context, GTNotificationMessage msg);

	public abstract void onNotificationMessageClicked(Context context, GTNotificationMessage msg);
}
