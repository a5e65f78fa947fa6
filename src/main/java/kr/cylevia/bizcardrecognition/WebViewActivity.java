/*
 * Shows a fixed information page in a WebView with JavaScript enabled. The back key steps back
 * through the page history while there is any; after that, back opens the main list screen and
 * closes this activity.
 */
package kr.cylevia.bizcardrecognition;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class WebViewActivity extends AppCompatActivity {
    public WebView webView;
    /**
     * Loaded once in onCreate.
     */
    public String url = "https://www.vendor.example/b2b/info_new_apk.html";

    @Override
    public void onBackPressed() {
        // Starts MainListActivity explicitly and finishes this activity rather than returning to
        // the previous screen.
        Intent intent = new Intent(this, MainListActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_layout);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(R.drawable.ic_person_add_white_24dp);
        }

        setTitle(" " + getString(R.string.title_main));

        this.webView = this.findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webView.loadUrl(url);
        webView.setWebChromeClient(new WebChromeClient());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes back only while the WebView has history; otherwise default key handling
        // applies.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
