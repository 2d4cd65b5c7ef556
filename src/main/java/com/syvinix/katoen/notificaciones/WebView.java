package com.syvinix.katoen.notificaciones;

import android.os.Bundle;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.syvinix.katoen.utils.Constants;

import java.util.ArrayList;

/**
 * Shows the Twitter page of a #hashtag (EXTRAS ["1", tag]) or of an @user (EXTRAS ["2", user]).
 */
public class WebView extends AppCompatActivity {

    private static final String TWITTER = "https://twitter.com/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        android.webkit.WebView webView = new android.webkit.WebView(this);
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        ArrayList<String> extras = getIntent().getStringArrayListExtra("EXTRAS");
        String name = extras.get(1);
        webView.loadUrl(Constants.HASHTAG.equals(extras.get(0)) ? TWITTER + "hashtag/" + name : TWITTER + name);
    }
}
