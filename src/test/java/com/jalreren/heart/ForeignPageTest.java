/*
 * Opens the in-app screen for a page outside the Heart and checks its toolbar and navigation. The
 * page() helper always loads the privacy policy URL and adds a title extra only when one is given.
 * The tests then play the WebView's title callback and history through Robolectric's shadow, to
 * see whether the toolbar takes the page's title or keeps the given one, and whether back steps
 * through history before the screen finishes.
 */
package com.jalreren.heart;

import android.content.Intent;
import android.graphics.Color;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.jalreren.heart.ui.activity.ForeignAccessActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The foreign page job: a page outside the Heart, in its own screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ForeignPageTest extends RunningHosts {

    /**
     * A null title leaves TITLE_KEY out of the intent, the case in which the page's own title is
     * shown.
     */
    private static ForeignAccessActivity page(String title) {
        Intent intent = new Intent(app(), ForeignAccessActivity.class);
        intent.putExtra(ForeignAccessActivity.URL_KEY, Configs.URL_PRIVACY_POLICY);
        if (title != null) intent.putExtra(ForeignAccessActivity.TITLE_KEY, title);
        return open(ForeignAccessActivity.class, intent);
    }

    @Test
    public void foreignPageLoadsWithItsTitleGoesBackThenCloses() {
        ForeignAccessActivity screen = page(null);
        WebView web = screen.findViewById(R.id.webview_webview);
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertEquals(Configs.URL_PRIVACY_POLICY, shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Privacy");
        assertEquals("Privacy", toolbar.getTitle().toString());
        // The toolbar's title is found as its TextView child; if there are several, the last one
        // is kept.
        TextView title = null;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof TextView) title = (TextView) toolbar.getChildAt(i);
        }
        // A luminance above 0.8 means a near-white text colour.
        assertTrue(Color.luminance(title.getCurrentTextColor()) > 0.8f); // light on the dark bar

        shadowOf(web).pushEntryToHistory(Configs.URL_PRIVACY_POLICY);
        shadowOf(web).pushEntryToHistory(Configs.URL_TERM_OF_SERVICE); // the user followed a link
        // With two history entries the WebView can go back once: the first back press goes back
        // without finishing, and the second finishes the screen.
        screen.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void foreignPageKeepsAGivenTitleAndUpCloses() {
        ForeignAccessActivity screen = page("Our privacy");
        WebView web = screen.findViewById(R.id.webview_webview);
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Privacy");
        // A given title wins over the one the page reports.
        assertEquals("Our privacy", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        screen.onSupportNavigateUp();
        assertTrue(screen.isFinishing());
    }
}
