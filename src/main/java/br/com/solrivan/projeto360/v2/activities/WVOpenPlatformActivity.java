package br.com.solrivan.projeto360.v2.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import br.com.solrivan.projeto360.v2.utils.SystemConfiguration;

/**
 * The partner platform page.
 */
public class WVOpenPlatformActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(SystemConfiguration.getOpenPlatformAddress());
    }
}
