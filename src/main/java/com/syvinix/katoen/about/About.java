/*
 * Shows the stored HTML info text in a web view. When the view is built, it looks up the single
 * Content row whose type is "info" and, if one is found, loads its text as HTML with JavaScript
 * enabled; otherwise the inflated layout is returned with nothing loaded.
 */
package com.syvinix.katoen.about;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.activeandroid.query.Select;
import com.syvinix.katoen.R;
import com.syvinix.katoen.models.Content;

public class About extends Fragment {

    /**
     * Creates a fresh fragment with no arguments, because the content is read from the database
     * each time the view is built.
     */
    public static About getInstance() {
        return new About();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.about, container, false);
        Content content = new Select().from(Content.class).where("type = ?", "info").executeSingle();
        if (content != null) {
            WebView wbInfo = v.findViewById(R.id.info_wv);
            WebSettings settings = wbInfo.getSettings();
            settings.setJavaScriptEnabled(true);
            wbInfo.loadDataWithBaseURL("", content.getText(), "text/html", "UTF-8", "");
        }
        return v;
    }
}
