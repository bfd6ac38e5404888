package com.draranor.tarfeeh.Fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.draranor.tarfeeh.R;

/**
 * One menu tab of OurBrandsDetails: the brand's PDF menu file, served by the API host under
 * "menus/", shown in a WebView.
 */
public class OurMenu extends Fragment {

    public OurMenu() {
    }

    public OurMenu(Activity activity, String menuFile) {
        // Kept as an argument so a re-created tab still knows its file.
        Bundle bundle = new Bundle();
        bundle.putString("menuFile", menuFile);
        setArguments(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ourmenu_fragment_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        WebView webView = view.findViewById(R.id.menuWebView);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebViewClient(new WebViewClient());

        String menuFile = getArguments() != null ? getArguments().getString("menuFile", "default.pdf") : "default.pdf";
        webView.loadUrl(getString(R.string.api_base) + "menus/" + menuFile);
    }
}
