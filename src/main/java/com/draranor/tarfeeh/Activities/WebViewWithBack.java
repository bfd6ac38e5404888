/*
 * Displays one web page in a WebView under a toolbar. The page address and the title come from the
 * starting intent, and the back key steps through the WebView's history before leaving.
 */
package com.draranor.tarfeeh.Activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.draranor.tarfeeh.R;

/**
 * Shows the page of extra "url" under the title of extra "Title", with a back.
 */
public class WebViewWithBack extends AppCompatActivity {

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getIntent().getCharSequenceExtra("Title"));
        toolbar.setNavigationOnClickListener(v -> finish());
        webView = findViewById(R.id.webview);
        // Links open inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        // Back first returns to earlier pages inside the WebView and closes the screen only when
        // there is no earlier page.
        if (webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }
}
