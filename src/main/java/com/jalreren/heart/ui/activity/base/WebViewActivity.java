/*
 * Hosts a WebView for pages served by a paired heart. While a page loads, a beating-heart overlay
 * shows; it fades out when the page finishes. Failed main-frame loads swap in a bundled not-found
 * page, and the failed URL is kept so it can be reloaded later. On an untrusted certificate whose
 * fingerprint matches the stored heart fingerprint, the page proceeds. That certificate, with the
 * system CAs, then becomes the process-wide default for HttpsURLConnection. Subclasses supply the
 * layout, URL interception and cookie setup, all used during onCreate.
 */
package com.jalreren.heart.ui.activity.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalreren.heart.R;
import com.jalreren.heart.model.Heart;
import com.jalreren.heart.ui.activity.MyHomeActivity;
import com.jalreren.heart.ui.activity.RemoteAccessActivity;
import com.jalreren.heart.utils.connection.SslHelper;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Abstract base; relies on the inherited heart, mAnimusPreferences and getTag() from
 * AnimusActivity for the SSL handling and logging.
 */
public abstract class WebViewActivity extends AnimusActivity {

    /**
     * Default hostname verifier as it was when this activity was created; the verifier installed
     * by addToTrustStore defers to it for non-heart sessions.
     */
    protected HostnameVerifier hv;
    protected WebView webView;
    /**
     * Set in onPageFinished for every finished URL except the not-found asset.
     */
    protected String lastSuccessfulURL;
    protected CookieManager cookieManager;
    /**
     * Set after a main-frame load error and cleared only when a page other than the not-found
     * asset finishes.
     */
    private boolean lastPageFailed = false;
    private String lastFailedURL;
    /**
     * Matched by exact string equality in isNotFoundURL.
     */
    private static final String PAGE_NOT_FOUND_ASSET = "file:///android_asset/not_found.html";

    private RelativeLayout mLoadingHolder;
    private ImageView mHeart;

    /**
     * The layout must contain the views looked up in getReferences, because setupWebView and
     * animateHeart use them right away.
     */
    protected abstract int getLayoutResource();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ChromeClient saves and later restores this requested orientation around fullscreen
        // custom views.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        CookieSyncManager.createInstance(this);
        // Fetched here so subclasses can use cookieManager inside manageCookies, which
        // setupWebView calls.
        cookieManager = CookieManager.getInstance();

        // Captured before setupWebView, so the fallback exists before any SSL callback can replace
        // the process default.
        this.hv = HttpsURLConnection.getDefaultHostnameVerifier();

        // Order matters: the layout must be inflated before getReferences finds views, and webView
        // must be found before setupWebView configures it.
        setContentView(getLayoutResource());
        getReferences();
        setupWebView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarted on every resume; onPageFinished stops it.
        animateHeart();
    }

    /**
     * Does nothing unless a main-frame error is still unresolved; reloads the URL that failed, not
     * the not-found page.
     */
    protected void refreshWebIfFailed() {
        if (lastPageFailed)
            webView.loadUrl(lastFailedURL);
    }

    protected boolean isLastPageFailed() {
        return lastPageFailed;
    }

    /**
     * Hook called by ChromeClient whenever the page title arrives; empty by default.
     */
    protected void onReceivedTitle(WebView view, String title) {
    }

    /**
     * Both shouldOverrideUrlLoading overloads delegate here; returning true keeps the WebView from
     * loading the URL itself.
     */
    protected abstract boolean shouldOverrideUrl(WebView view, String url);

    /**
     * Called after both clients are attached and before the WebSettings are applied.
     */
    protected abstract void manageCookies();

    protected void startLocalAccess() {
    }

    protected void setupWebView() {

        WebViewClient client = new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {

                try {
                    // Parsing only feeds the debug log; a URISyntaxException is caught so the rest
                    // of the finish handling still runs. getPort gives -1 when the URL has no
                    // port.
                    URI u = new URI(url);
                    String authority = u.getAuthority();
                    String fragment = u.getFragment();
                    String host = u.getHost();
                    String path = u.getPath();
                    int port = u.getPort();
                    String query = u.getQuery();
                    String scheme = u.getScheme();

                    Log.d(getTag(), "URL:" + url
                            + "\n\nAuthority:" + authority
                            + "\nFragment:" + fragment
                            + "\nHost:" + host
                            + "\nPath:" + path
                            + "\nPort:" + port
                            + "\nQuery:" + query
                            + "\nScheme:" + scheme
                            + "\n");

                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }

                stopAnimatingHeart();

                // When the not-found asset finishes, neither field is touched, so lastPageFailed
                // stays true and refreshWebIfFailed can retry the real URL.
                if (!isNotFoundURL(url)) {
                    lastPageFailed = false;
                    lastSuccessfulURL = url;
                }
                Log.d("WebView", "onPageFinished " + url);

                // Only the alpha changes over 800 ms; the overlay stays in the layout, fully
                // transparent.
                mLoadingHolder.animate().alpha(0f).setDuration(800).start();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

                // An untrusted certificate is accepted only if it matches the paired heart's fingerprint
                if (error.getPrimaryError() == SslError.SSL_UNTRUSTED) {

                    // Converts the WebView's certificate and fingerprints it; the fingerprint can
                    // be null, which the check below treats as a mismatch.
                    Certificate mX509Certificate = SslHelper.getX509Certificate(error.getCertificate());
                    String mFingerprint = SslHelper.getFingerprint(mX509Certificate);

                    Log.d(getTag(), "fingerprint:" + heart.getFingerprint() + " cert:" + mFingerprint);


                    // Compared ignoring letter case against the fingerprint stored for the heart.
                    if ((mFingerprint != null) && (mFingerprint.equalsIgnoreCase(heart.getFingerprint()))) {

                        try {
                            // A failure to build the trust store is only logged; the page still
                            // proceeds.
                            addToTrustStore(mX509Certificate);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The return skips the rejection path below.
                        handler.proceed();
                        return;
                    }

                }

                // Reached for any primary error other than SSL_UNTRUSTED, even when the
                // fingerprint would match, and for untrusted certificates that don't match. For
                // example, an expired heart certificate lands here.
                Log.d(getTag(), "SSL error code " + error.getPrimaryError());
                handler.cancel();

                // Rejection marks the heart as not locally reachable, clears it as latest heart
                // and saves it back to preferences.
                heart.setLocalReachable(false);
                mAnimusPreferences.setLatestHeart(null);
                mAnimusPreferences.addOrUpdateHeart(heart);

                // The only button returns to MyHomeActivity and finishes this activity.
                AlertDialog co = new AlertDialog.Builder(WebViewActivity.this).setTitle("Error").setMessage("Not allowed to open the source").setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        Intent intent = new Intent(WebViewActivity.this, MyHomeActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }).create();

                co.show();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Log.d(getTag(), "Failed to load: " + request.getUrl().toString());

                // Only main-frame failures change state; failed subresources are just logged.
                if (request.isForMainFrame()) {
                    lastFailedURL = request.getUrl().toString();
                    // Both loads run asynchronously. The flag set next is still true when the
                    // asset's onPageFinished runs, and that callback leaves it alone.
                    webView.loadUrl("about:blank");
                    webView.loadUrl(PAGE_NOT_FOUND_ASSET);
                    lastPageFailed = true;
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // HTTP error statuses are only logged, so an error page still counts as a
                // successful load in onPageFinished.
                Log.d(getTag(), "Received a HTTP error: " + errorResponse.getStatusCode());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Request-based overload used by newer platforms; the String overload below serves
                // older ones.
                return shouldOverrideUrl(view, request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return shouldOverrideUrl(view, url);
            }
        };

        // Handles titles, JavaScript alerts and fullscreen custom views.
        webView.setWebChromeClient(new ChromeClient());

        webView.setWebViewClient(client);

        manageCookies();

        //webview config
        WebSettings webSettings = webView.getSettings();
        // JavaScript and DOM storage are on for the heart's pages.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    }

    private void addToTrustStore(Certificate mX509Certificate) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, CertificateException, IOException {
        // A new context is built on every matching SSL error.
        SSLContext sslContext = SSLContext.getInstance("SSL");

        // Create a KeyStore containing our trusted CAs
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // Loading with null creates an empty in-memory store; each call starts fresh.
        keyStore.load(null, null);
        // The heart certificate goes under a fixed alias, so only the latest matched certificate
        // is kept.
        keyStore.setCertificateEntry("heart.local", mX509Certificate);

        // Create a TrustManager that trusts the CAs in our KeyStore
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();

        // adding decent certificates
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        // A null KeyStore gives the platform default trust managers. Their accepted issuers are
        // copied in so the new store trusts both system CAs and the heart certificate.
        tmf.init((KeyStore) null);

        for (TrustManager trustManager : tmf.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                X509TrustManager x509TrustManager = (X509TrustManager) trustManager;

                for (X509Certificate cert : x509TrustManager.getAcceptedIssuers()) {
                    // Entries are keyed by subject name, so two CAs with the same subject name
                    // keep only the later one.
                    keyStore.setCertificateEntry(cert.getSubjectDN().getName(), cert);
                }
            }
        }

        // A second factory is needed because the first was initialised from the system store, not
        // the combined one.
        tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(keyStore);

        // Create an SSLContext that uses our TrustManager
        sslContext.init(null, tmf.getTrustManagers(), null);

        SSLSocketFactory sf = sslContext.getSocketFactory();
        // A session is accepted for any hostname if its leaf certificate is the heart's. Otherwise
        // the check goes to the verifier captured in onCreate. An activity created after this runs
        // captures this verifier as its fallback instead.
        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {

                boolean verified;
                try {
                    // getPeerCertificates throws when the peer isn't verified; that counts as not
                    // the heart and falls back to hv.
                    verified = isLocalHeartSession(heart, session.getPeerCertificates());
                } catch (SSLPeerUnverifiedException e) {
                    e.printStackTrace();
                    verified = false;
                }
                if (verified)
                    return true;
                else {
                    return hv.verify(hostname, session);
                }
            }
        });
        // Applies to later HttpsURLConnection instances across the whole process, not only this
        // activity.
        HttpsURLConnection.setDefaultSSLSocketFactory(sf);
    }


    /**
     * True if the leaf certificate, the one whose key the peer holds, matches. Any other certificate
     * in the chain can be sent by anyone. A null or empty chain gives false.
     */
    private boolean isLocalHeartSession(Heart heart, Certificate[] peerCertificates) {

        // Index 0 is the peer's own certificate.
        if (peerCertificates != null && peerCertificates.length > 0) {
            String mFingerprint = SslHelper.getFingerprint(peerCertificates[0]);

            if ((mFingerprint != null) && (mFingerprint.equalsIgnoreCase(heart.getFingerprint()))) {
                return true;
            }
        }
        return false;
    }

    protected void sslError() {
        // Built on the WebView's context; OK returns to MyHomeActivity and finishes.
        new AlertDialog.Builder(webView.getContext())
                .setTitle("Certificate error!")
                .setMessage("The certificate of this connection is not trusted.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Intent intent = new Intent(WebViewActivity.this, MyHomeActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }).create().show();
    }

    private class ChromeClient extends WebChromeClient {

        /**
         * The four fields hold state saved in onShowCustomView and restored in onHideCustomView.
         */
        private int mOriginalSystemUiVisibility;
        private int mOriginalOrientation;
        private View mCustomView;
        private CustomViewCallback mCustomViewCallback;

        @Override
        public Bitmap getDefaultVideoPoster() {
            // A poster image is only given while a custom view is showing.
            if (mCustomView == null) {
                return null;
            }
            return BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.video_poster);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);

            WebViewActivity.this.onReceivedTitle(view, title);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

            // The OK button does nothing beyond dismissing. result.confirm runs right after show,
            // so the page's script continues without waiting for the user.
            AlertDialog alert = new AlertDialog.Builder(view.getContext())
                    .setTitle("Animus Home")
                    .setMessage(message)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).create();
            alert.show();
            result.confirm();
            return true;

        }

        /**
         * Reverses onShowCustomView: removes the view, restores the saved UI flags and
         * orientation, then tells the WebView via the saved callback.
         */
        public void onHideCustomView() {
            ((FrameLayout) getWindow().getDecorView()).removeView(this.mCustomView);
            this.mCustomView = null;
            getWindow().getDecorView().setSystemUiVisibility(this.mOriginalSystemUiVisibility);
            setRequestedOrientation(this.mOriginalOrientation);
            this.mCustomViewCallback.onCustomViewHidden();
            this.mCustomViewCallback = null;
        }

        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second show request while one is visible hides the current view; the new view and
            // its callback are not kept.
            if (this.mCustomView != null) {
                onHideCustomView();
                return;
            }
            this.mCustomView = view;
            // Saved before the fullscreen flags below overwrite them.
            this.mOriginalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            this.mOriginalOrientation = getRequestedOrientation();
            this.mCustomViewCallback = callback;
            ((FrameLayout) getWindow().getDecorView()).addView(this.mCustomView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // immersive fullscreen while the custom view is shown
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }

    }

    protected boolean isNotFoundURL(String url) {
        // Exact match only: the asset URL with a query or fragment added would not count.
        return url.equals(PAGE_NOT_FOUND_ASSET);
    }

    protected void getReferences() {
        mLoadingHolder = (RelativeLayout) findViewById(R.id.webview_loading_holder);
        mHeart = (ImageView) findViewById(R.id.webview_heart);
        webView = (WebView) findViewById(R.id.webview_webview);
    }


    /**
     * Loads a new animation instance on each call.
     */
    protected void animateHeart() {
        Animation heartBeat = AnimationUtils.loadAnimation(this, R.anim.heart_beat);
        mHeart.startAnimation(heartBeat);
    }

    /**
     * Clears only the heart animation; the overlay fade is in onPageFinished.
     */
    protected void stopAnimatingHeart() {
        mHeart.clearAnimation();
    }

    protected void startRemoteAccess(String url) {
        // Logs the WebView's current URL, which can differ from the url argument.
        Log.e("test", "started remote access activity " + webView.getUrl());
        Intent intent = new Intent(WebViewActivity.this, RemoteAccessActivity.class);
        // The given url goes to RemoteAccessActivity under the ORIGIN extra before this activity
        // finishes.
        intent.putExtra("ORIGIN", url);
        startActivity(intent);
        finish();
    }
}
