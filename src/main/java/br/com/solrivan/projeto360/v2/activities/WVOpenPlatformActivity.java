/*
 * Opens the server's partner page, the server base plus "parceiros", in a full-screen WebView
 * through TourViewActivity.showPage, so the page picks up any change to that method.
 */
package br.com.solrivan.projeto360.v2.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import br.com.solrivan.projeto360.v2.utils.SystemConfiguration;

/**
 * The partner platform page.
 */
public class WVOpenPlatformActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TourViewActivity.showPage(this, SystemConfiguration.getOpenPlatformAddress());
    }
}
