package com.valvivik.xm.bb;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Shows the page named by the extra "dfurl". */
public class MyWebViewClient extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view is built in code with no layout, and the page comes only from the intent extra.
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // links open in this screen, not in a browser
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("dfurl"));
    }
}
