package com.draranor.tarfeeh.Activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.draranor.tarfeeh.R;

/**
 * Shows the terms page (extra target "terms", R.string.termswebview) or the FAQ page (target
 * "faq", the address the dashboard stored as "program_128" contactus_faq) with a title and a back.
 */
public class TermsAboutPP extends AppCompatActivity {

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        webView = findViewById(R.id.webview);
        // Links open inside this WebView.
        webView.setWebViewClient(new WebViewClient());

        String url;
        if ("faq".equalsIgnoreCase(getIntent().getStringExtra("target"))) {
            toolbar.setTitle(R.string.faqTitle);
            url = getSharedPreferences("program_128", MODE_PRIVATE).getString("contactus_faq", "");
        } else {
            toolbar.setTitle(R.string.Terms);
            url = getString(R.string.termswebview);
        }
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }
}
