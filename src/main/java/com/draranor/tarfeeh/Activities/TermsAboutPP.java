package com.draranor.tarfeeh.Activities;

import android.os.Bundle;

import com.draranor.tarfeeh.R;

/**
 * Shows the terms page (extra target "terms", R.string.termswebview) or the FAQ page (target
 * "faq", the address the dashboard stored as "program_128" contactus_faq) with a title and a back.
 */
public class TermsAboutPP extends WebViewWithBack {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if ("faq".equalsIgnoreCase(getIntent().getStringExtra("target"))) {
            getIntent().putExtra("Title", getText(R.string.faqTitle))
                    .putExtra("url", getSharedPreferences("program_128", MODE_PRIVATE).getString("contactus_faq", ""));
        } else {
            getIntent().putExtra("Title", getText(R.string.Terms)).putExtra("url", getString(R.string.termswebview));
        }
        super.onCreate(savedInstanceState);
    }
}
