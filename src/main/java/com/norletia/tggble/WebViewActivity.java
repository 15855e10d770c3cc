/*
 * Shows the page named by the "url" intent extra with JavaScript on, and lets that page close the
 * screen by calling CloseWebViewFromJs.WebClose(). On destroy, the WebView is destroyed and the
 * activity is popped from MyApplication.
 */
package com.norletia.tggble;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.norletia.tggble.utils.PhoneMacUtil;

@SuppressLint("SetJavaScriptEnabled")
public class WebViewActivity extends BaseActivity
{
    private static final String TAG = PhoneMacUtil.class.getSimpleName();
    WebView webView;
    
    @JavascriptInterface
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().pushActivity(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_webview);
        initView();
        
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        webView = (WebView) findViewById(R.id.web_view);
        // The background resource set next replaces this transparent color.
        webView.setBackgroundColor(0); 
        webView.setBackgroundResource(R.color.blue);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        
        // Page scripts reach WebClose through this name.
        webView.addJavascriptInterface(new JavascriptCloseInterface(), "CloseWebViewFromJs");
    }

    @Override
    public void onResume ()
    {
        super.onResume();
    }

    @Override
    public void onDestroy ()
    {
        Log.d(TAG, "wv onDestroy ok");
        // Destroyed and cleared before super.onDestroy, releasing the page's resources.
        webView.destroy();
        webView = null;
        super.onDestroy();
        MyApplication.getInstance().popActivity(this);
    }

    private void initView ()
    {

    }
    
    /**
     * WebView calls its methods on a background thread; WebClose only logs and calls finish.
     */
    class JavascriptCloseInterface
    {
        @JavascriptInterface
        public void WebClose ()
        {
            Log.d(TAG, "wv WebCloseok");
            finish();
        }
    }
}
