/*
 * Shows a web page from the URL_KEY intent extra in a WebView inside the app, with a toolbar whose
 * up arrow closes the screen. onCreate calls getLayoutResource, getReferences and setupToolbar in
 * that order, so an override of these must still assign webView and toolbar. The toolbar title is
 * fixed when TITLE_KEY is given and otherwise follows each page title reported through
 * ChromeClient. ChromeClient also lays fullscreen video over the whole window and restores the
 * earlier orientation and system UI when it ends. Back steps through web history before closing
 * the screen.
 */
package com.jalreren.heart.ui.activity;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jalreren.heart.R;

public class ForeignAccessActivity extends AppCompatActivity {

    private static final String TAG = "ForeignAccessActivity";
    /**
     * Callers put the page address under this key; without it nothing is loaded.
     */
    public static final String URL_KEY = "com.jalreren.activities.base.WebViewActivity.URL_KEY";
    public static final String TITLE_KEY = "com.jalreren.activities.ForeignAccessActivity.TITLE_KEY";

    protected WebView webView;

    protected Toolbar toolbar;
    /**
     * True when TITLE_KEY fixed the title, which stops page titles from replacing it.
     */
    private boolean hardTitle = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        setContentView(getLayoutResource());

        getReferences();

        // Force links to be opened inside WebView and not in Default Browser
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new ChromeClient());

        WebSettings webSettings = webView.getSettings();
        // JavaScript and DOM storage are on for the loaded pages; popups are refused, since
        // multiple windows are off and scripts cannot open windows unprompted.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        setupToolbar();

        if (getIntent().hasExtra(URL_KEY)) {
            webView.loadUrl(getIntent().getStringExtra(URL_KEY));
        }
    }

    protected void setupToolbar() {
        if (getIntent().hasExtra(TITLE_KEY)) {
            hardTitle = true;
            toolbar.setTitle(getIntent().getStringExtra(TITLE_KEY));
        } else {
            hardTitle = false;
        }
        // handle toolbar
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar just installed the
        // toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    protected void getReferences() {
        RelativeLayout loadingLayout = (RelativeLayout) findViewById(R.id.webview_loading_holder);
        ImageView heartImage = (ImageView) findViewById(R.id.webview_heart);
        // The loading overlay is hidden at once, and nothing in this class shows it again.
        loadingLayout.setVisibility(View.GONE);

        webView = (WebView) findViewById(R.id.webview_webview);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
    }

    protected String getTag() {
        return TAG;
    }


    protected void onReceivedTitle(WebView view, String title) {
        if(!hardTitle)
            toolbar.setTitle(title);
    }

    private class ChromeClient extends WebChromeClient {
        // Begin methods needed for full screen.
        private View mCustomView;
        private CustomViewCallback mCustomViewCallback;
        protected FrameLayout mFullscreenContainer;
        private int mOriginalOrientation;
        private int mOriginalSystemUiVisibility;


        @Override
        public Bitmap getDefaultVideoPoster() {
            // A poster is supplied only while a custom view is showing, null otherwise.
            if (mCustomView == null) {
                return null;
            }
            return BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.video_poster);
        }

        // Removes the custom video view and restores the previous window state
        public void onHideCustomView() {
            ((FrameLayout) getWindow().getDecorView()).removeView(this.mCustomView);
            this.mCustomView = null;
            // Expects onShowCustomView to have run: it restores the visibility and orientation
            // saved there, then notifies and drops the stored callback.
            getWindow().getDecorView().setSystemUiVisibility(this.mOriginalSystemUiVisibility);
            setRequestedOrientation(this.mOriginalOrientation);
            this.mCustomViewCallback.onCustomViewHidden();
            this.mCustomViewCallback = null;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            ForeignAccessActivity.this.onReceivedTitle(view, title);
        }

        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second show request while one view is up hides the current one instead of showing
            // the new one.
            if (this.mCustomView != null) {
                onHideCustomView();
                return;
            }
            this.mCustomView = view;
            // Saving UI visibility and orientation before changing anything lets onHideCustomView
            // put both back.
            this.mOriginalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            this.mOriginalOrientation = getRequestedOrientation();
            this.mCustomViewCallback = callback;
            ((FrameLayout) getWindow().getDecorView()).addView(this.mCustomView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // Immersive fullscreen hides the status and navigation bars while the video view
            // covers the window.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }
    // End methods needed for full screen



    @Override
    public boolean onSupportNavigateUp() {
        this.finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first, while the toolbar's up arrow finishes at once.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }


    protected int getLayoutResource() {
        return R.layout.activity_foreign_access;
    }

}
