/*
 * Starts the push SDK and supplies its client id. initGeTui is static and needs no instance; it
 * initializes the SDK and registers GeTuiMsgService for its intents. getClientId goes through the
 * single INSTANCE and reads the value SPUtils holds under ge_tui_push_client_id. It falls back to
 * asking the SDK when that saved value is empty.
 */
package com.norletia.tggble.utils;

import android.content.Context;

import com.igexin.sdk.PushManager;
import com.norletia.tggble.service.GeTuiMsgService;

/**
 * 个推初始化及ClientId
 */
public class GeTuiUtils {
    private static GeTuiUtils INSTANCE = new GeTuiUtils();

    public static GeTuiUtils getInstance() {
        return INSTANCE;
    }

    public static void initGeTui(Context context) {
        PushManager.getInstance().initialize(context);
        PushManager.getInstance().registerPushIntentService(context, GeTuiMsgService.class);
    }

    /**
     * The id GeTuiMsgService stored, else the one the SDK holds (null before it has one).
     */
    public String getClientId(Context context) {
        String clientId = (String) SPUtils.get(context, "ge_tui_push_client_id", "");
        return Utils.isEmpty(clientId) ? PushManager.getInstance().getClientid(context) : clientId;
    }
}
