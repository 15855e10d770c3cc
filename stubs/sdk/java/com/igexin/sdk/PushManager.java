// Stand-in for GeTui's PushManager (com.igexin.sdk): makes the client id on this machine and hands pushes to the registered GTIntentService.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {
	private static final PushManager INSTANCE = new PushManager();
	private static final String KEY_CID = "client_id";

	private Class<? extends GTIntentService> service;
	private boolean initialized;

	public static PushManager getInstance() {
		return INSTANCE;
	}

	/** Makes the client id once (random hex, kept in the app's SharedPreferences). */
	public synchronized void initialize(Context context) {
		SharedPreferences sp = prefs(context);
		if (sp.getString(KEY_CID, null) == null) {
			sp.edit().putString(KEY_CID, UUID.randomUUID().toString().replace("-", "")).commit();
		}
		initialized = true;
		announce(context);
	}

	public synchronized void registerPushIntentService(Context context, Class<? extends GTIntentService> cls) {
		service = cls;
		announce(context);
	}

	/**
	 * Not null right after initialize here; GeTui's returns null until its server has issued the
	 * id.
	 */
	public String getClientid(Context context) {
		return prefs(context).getString(KEY_CID, null);
	}

	/** Hands a push payload to the registered service's onReceiveMessageData. */
	public void deliverMessage(Context context, byte[] payload) {
		start(context, new Intent().putExtra(GTIntentService.EXTRA_PAYLOAD, payload)
				.putExtra(GTIntentService.EXTRA_TASK_ID, UUID.randomUUID().toString())
				.putExtra(GTIntentService.EXTRA_MESSAGE_ID, UUID.randomUUID().toString()));
	}

	/** Reports a changed connection state to the registered service's onReceiveOnlineState. */
	public void setOnline(Context context, boolean online) {
		start(context, new Intent().putExtra(GTIntentService.EXTRA_ONLINE, online));
	}

	// Once both initialized and registered: the client id, then online.
	private void announce(Context context) {
		if (initialized && service != null) {
			start(context, new Intent().putExtra(GTIntentService.EXTRA_CLIENT_ID, getClientid(context))
					.putExtra(GTIntentService.EXTRA_ONLINE, true));
		}
	}

	private synchronized void start(Context context, Intent intent) {
		if (service != null) context.startService(intent.setClass(context, service));
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("getui_push", Context.MODE_PRIVATE);
	}
}
