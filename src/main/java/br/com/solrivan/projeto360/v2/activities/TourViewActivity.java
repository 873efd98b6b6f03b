/*
 * Shows the selected project's tour in a WebView that fills the screen. The address is read from
 * SystemConfiguration when onCreate runs, so setTourWebAddress must be called before this activity
 * starts; otherwise the address is null. showPage is also used by the other page activities, so a
 * change to it affects all three screens.
 */
package br.com.solrivan.projeto360.v2.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import br.com.solrivan.projeto360.v2.utils.SystemConfiguration;

/**
 * The tour of the selected project, at the address CheckForTourAsyncTask stored.
 */
public class TourViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view is built and the page loaded after super.onCreate, which must run first
        // for the activity to be in a valid state.
        showPage(this, SystemConfiguration.getTourWebAddress());
    }

    /**
     * Fills the activity with a WebView that opens the address and keeps its links in the app.
     */
    static void showPage(AppCompatActivity activity, String address) {
        WebView webView = new WebView(activity);
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        activity.setContentView(webView);
        webView.loadUrl(address);
    }
}
