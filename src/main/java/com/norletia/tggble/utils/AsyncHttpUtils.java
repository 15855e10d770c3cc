/*
 * Wraps the loopj AsyncHttpClient for JSON posts. Each postJson call builds a new client, sends
 * body as an application/json string entity, and maps the library's two outcomes onto the
 * listener. onStart runs synchronously before the request is queued. After that comes either
 * onSuccess with the UTF-8 body text, or onFailure with the message failureMsg picks. The Activity
 * is passed to the client as the request context.
 */
package com.norletia.tggble.utils;

import android.app.Activity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.norletia.tggble.MyApplication;
import com.norletia.tggble.R;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

/**
 * POSTs a JSON body to ServerKeys.SERVER_ADDRESS + path. HTTP 2xx is success (raw body); anything else is a failure
 * with the body's "Msg" when it has one. Callbacks come on the thread postJson was called on (the UI thread), and
 * hand back the path as given.
 */
public class AsyncHttpUtils {
    private Activity context;
    /**
     * Optional; when it is null the request still runs and its outcome is dropped.
     */
    private OnHttpRequestListener listener;

    public AsyncHttpUtils(Activity context, OnHttpRequestListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void postJson(final String path, JSONObject body) {
        if (listener != null) {
            listener.onStart(path);
        }
        // The body's string form becomes the request entity with the JSON content type, so body
        // must not be null.
        StringEntity entity = new StringEntity(body.toString(), ContentType.APPLICATION_JSON);
        // A new client is built for every call, so no client settings carry over between posts.
        new AsyncHttpClient().post(context, ServerKeys.SERVER_ADDRESS + path, entity, ContentType.APPLICATION_JSON.toString(),
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        if (listener != null) {
                            listener.onSuccess(path, text(responseBody));
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        if (listener != null) {
                            listener.onFailure(path, statusCode, failureMsg(statusCode, responseBody, error));
                        }
                    }
                });
    }

    /**
     * A null body reads as the empty string, so listeners always receive text.
     */
    private static String text(byte[] body) {
        return body == null ? "" : new String(body, StandardCharsets.UTF_8);
    }

    /**
     * Picks the message in this order: the body's Msg field when non-empty, then the no-network
     * text for status 0, and otherwise "HTTP" with the code and the error's message. For example,
     * a 500 with body {"Msg":"x"} gives x, and a 404 with an HTML body gives "HTTP 404: " followed
     * by the error message.
     */
    private static String failureMsg(int statusCode, byte[] body, Throwable error) {
        try {
            // optString returns "" for a missing key instead of throwing; a body that is not JSON
            // throws and falls through to the checks below.
            String msg = new JSONObject(text(body)).optString(ServerKeys.KEY_MSG);
            if (!Utils.isEmpty(msg)) {
                return msg;
            }
        } catch (Exception e) {
            // not JSON
        }
        // The library reports status 0 when no HTTP response arrived at all.
        if (statusCode == 0) {
            return MyApplication.getAppContext().getString(R.string.network_not_available);
        }
        return "HTTP " + statusCode + (error == null ? "" : ": " + error.getMessage());
    }

    public interface OnHttpRequestListener {
        void onStart(String url);

        void onFailure(String url, int statusCode, String msg);

        void onSuccess(String url, String response);
    }
}
