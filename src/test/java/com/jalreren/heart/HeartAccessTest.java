/*
 * Drives the Heart access screens under Robolectric against the running Heart and cloud from
 * RunningHosts, covering PIN entry, the local web page with its cookie, back navigation, foreign
 * links and retries, remote access through the cloud, and granting remote access from the page.
 * Each test signs in and stores a latest Heart through latest(), because the screens under test
 * act on the latest Heart kept in the preferences. enterPin, touch and fromPage turn screens into
 * user actions. The screens answer from background work, so results are awaited with waitFor, and
 * advance moves the clock past their delays.
 */
package com.jalreren.heart;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalreren.heart.model.Heart;
import com.jalreren.heart.model.UserSessions;
import com.jalreren.heart.ui.activity.ForeignAccessActivity;
import com.jalreren.heart.ui.activity.InstallProcessActivity;
import com.jalreren.heart.ui.activity.LocalAccessActivity;
import com.jalreren.heart.ui.activity.MyHomeActivity;
import com.jalreren.heart.ui.activity.PinAuthActivity;
import com.jalreren.heart.ui.activity.RemoteAccessActivity;
import com.jalreren.heart.utils.helper.Helper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;

import stubs.CloudStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Heart access jobs: PIN, local access, remote access and granting remote access.
 */
@RunWith(RobolectricTestRunner.class)
public class HeartAccessTest extends RunningHosts {

    /** The latest Heart, with an account on the running Heart stand-in (and a token when given). */
    private Heart latest(boolean withToken) throws Exception {
        // Starts from the base's logged-in Heart record; clearing its token leaves only the
        // account, the state in which the app must ask for a PIN.
        Heart known = loggedInHeart();
        if (!withToken) known.setLocalAuthToken(null);
        // Stored both in the hearts list and as the latest Heart, since tests read it back through
        // getHearts().get(0) as well as getLatestHeart().
        prefs().addOrUpdateHeart(known);
        prefs().setLatestHeart(known);
        return known;
    }

    /**
     * Types into the code field and presses submit, so an empty string goes through the screen's
     * empty-code check like a user's input.
     */
    private static void enterPin(PinAuthActivity screen, String pin) {
        ((EditText) screen.findViewById(R.id.edt_code)).setText(pin);
        click(screen.findViewById(R.id.btn_submit));
    }

    @Test
    public void pinFromTheAdminUnlocksTheHeart() throws Exception {
        signedIn();
        Heart known = latest(false);
        // With no fingerprint stored, the final assert shows that the PIN flow saves the Heart's
        // own fingerprint.
        known.setFingerprint(null);
        prefs().setLatestHeart(known);
        PinAuthActivity screen = open(PinAuthActivity.class);
        TextView email = screen.findViewById(R.id.masked_email);
        // The masked email shows once the screen has had the Heart send the PIN; each outbox entry
        // holds the recipient at [0] and the PIN at [1], and the PIN is used below.
        waitFor(() -> email.getText().toString().equals("admin@home.example"));
        assertEquals("admin@home.example", heart.outbox().get(0)[0]);

        enterPin(screen, "");
        assertEquals(app().getString(R.string.code_cannot_empty), ((EditText) screen.findViewById(R.id.edt_code)).getError().toString());
        // A wrong code ("0") is sent to the Heart and refused with a dialog, which must be
        // dismissed before the next try.
        enterPin(screen, "0");
        waitFor(() -> dialogText().contains("The PIN code you entered was incorrect"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        // The real PIN from the outbox yields a local token and opens local access.
        enterPin(screen, heart.outbox().get(0)[1]);
        waitForStart(LocalAccessActivity.class);
        assertTrue(prefs().getLatestHeart().getLocalAuthToken() != null);
        assertEquals(heart.fingerprint, prefs().getLatestHeart().getFingerprint());

        // A fresh PIN screen is opened only to check its back button, which leads to the homes
        // list.
        Button back = open(PinAuthActivity.class).findViewById(R.id.btn_back);
        assertEquals(app().getString(R.string.back), back.getText().toString());
        click(back);
        started(MyHomeActivity.class);
    }

    @Test
    public void localAccessOpensTheHeartsPageWithItsCookieAndSendsThePhone() throws Exception {
        signedIn();
        latest(true);
        LocalAccessActivity screen = open(LocalAccessActivity.class);
        WebView page = screen.findViewById(R.id.webview_webview);
        // The page loads over https at the Heart's address, with the local token set as the
        // auth_app_token cookie for that origin.
        assertEquals("https://" + HEART_IP, shadowOf(page).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie("https://" + HEART_IP).contains("auth_app_token"));
        // The phone is registered with the Heart under Helper.id in the background, hence the
        // wait.
        waitFor(() -> heart.phones().containsKey(Helper.id(app())));
    }

    @Test
    public void localAccessSendsAnUnknownPhoneToThePin() throws Exception {
        signedIn();
        Heart known = latest(false);
        // A token the Heart doesn't know ("forgotten") makes local access send the user to the PIN
        // screen.
        known.setLocalAuthToken("forgotten");
        prefs().setLatestHeart(known);
        open(LocalAccessActivity.class);
        waitForStart(PinAuthActivity.class);
    }

    /** The user touches the page, which focuses it (Robolectric's WebView can't take focus itself). */
    private static void touch(WebView page) throws Exception {
        // handleFocusGainInternal is View's private focus path; invoking it marks the WebView
        // focused, the state the first back press below runs in.
        Method gainFocus = View.class.getDeclaredMethod("handleFocusGainInternal", int.class, Rect.class);
        gainFocus.setAccessible(true);
        gainFocus.invoke(page, View.FOCUS_DOWN, null);
    }

    @Test
    public void localAccessPageBridgeBackAndForeignLinks() throws Exception {
        signedIn();
        latest(true);
        LocalAccessActivity screen = open(LocalAccessActivity.class);
        WebView page = screen.findViewById(R.id.webview_webview);

        // From an app page under /applications/happs/, back goes up to /applications/ rather than
        // to the previous URL.
        page.loadUrl("https://" + HEART_IP + "/applications/happs/quiz");
        touch(page);
        screen.onBackPressed();
        assertEquals("https://" + HEART_IP + "/applications/", shadowOf(page).getLastLoadedUrl());
        // From the terminal page, back goes to the Heart's root.
        page.loadUrl("https://" + HEART_IP + "/heart/system/terminal/index.html");
        screen.onBackPressed();
        assertEquals("https://" + HEART_IP + "/", shadowOf(page).getLastLoadedUrl());

        // A link off the Heart's address is taken out of the WebView (true) and opened in
        // ForeignAccessActivity with the URL as extra; a Heart link stays in the page (false).
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://elsewhere.example/help"));
        assertEquals("https://elsewhere.example/help", started(ForeignAccessActivity.class).getStringExtra(ForeignAccessActivity.URL_KEY));
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://" + HEART_IP + "/devices"));

        // idle() runs what showUpdate left on the main looper before the install screen is
        // checked; the updating Heart recorded is this one.
        screen.showUpdate();
        idle();
        started(InstallProcessActivity.class);
        assertEquals(HEART_IP, prefs().getUpdatingHeart().getHeartIp());

        // selectHome clears the latest Heart and returns to the homes list.
        open(LocalAccessActivity.class).selectHome();
        assertNull(prefs().getLatestHeart());
        started(MyHomeActivity.class);
    }

    @Test
    public void localAccessRetriesAFailedPageWhenTheHeartAnswersAfterANetworkChange() throws Exception {
        signedIn();
        latest(true);
        WebView page = open(LocalAccessActivity.class).findViewById(R.id.webview_webview);
        String devices = "https://" + HEART_IP + "/devices";
        page.loadUrl(devices);
        // A WebResourceRequest proxy: getUrl gives the devices URL, and every other method answers
        // whether it is isForMainFrame, so the error counts as a main-frame failure.
        WebResourceRequest failed = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (request, method, args) -> method.getName().equals("getUrl") ? Uri.parse(devices) : method.getName().equals("isForMainFrame"));
        // A main-frame error swaps in the bundled not_found page, so the failed URL is no longer
        // the last loaded one.
        shadowOf(page).getWebViewClient().onReceivedError(page, failed, null);
        assertEquals("file:///android_asset/not_found.html", shadowOf(page).getLastLoadedUrl());
        // A connectivity change plus 5 seconds of clock lets the screen recheck the Heart and
        // reload the failed URL.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        advance(Duration.ofSeconds(5));
        waitFor(() -> devices.equals(shadowOf(page).getLastLoadedUrl()));
    }

    @Test
    public void localAccessSaysOfflineWhenTheHeartIsGoneAfterANetworkChange() throws Exception {
        signedIn();
        latest(true);
        open(LocalAccessActivity.class);
        // With the Heart stopped, the same recheck fails: the stored Heart is marked not locally
        // reachable and the dialog offers remote access.
        heart.stop();
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        advance(Duration.ofSeconds(5));
        waitFor(() -> dialogText().contains("Heart can't be reached locally"));
        assertFalse(prefs().getHearts().get(0).isLocalReachable());
        assertEquals("OK", dialogButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Try remote", dialogButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        started(RemoteAccessActivity.class);
    }

    @Test
    public void remoteAccessGoesThroughTheCloudAndLoadsTheHub() throws Exception {
        // The signed-in account gets a cloud-linked Heart, and remote access loads the secure
        // remote URL once the cloud has answered.
        cloudHeart(signedIn());
        RemoteAccessActivity screen = open(RemoteAccessActivity.class);
        WebView page = screen.findViewById(R.id.webview_webview);
        waitFor(() -> RemoteAccessActivity.REMOTE_ACCESS_URL_SECURE.equals(shadowOf(page).getLastLoadedUrl()));
        assertTrue(heart.phones().containsKey(Helper.id(app())));
        assertTrue(prefs().getHearts().get(0).isOnline());
        String cookies = CookieManager.getInstance().getCookie(RemoteAccessActivity.REMOTE_ACCESS_URL_SECURE);
        // The cookies carry the user's ras token (animusrask) and the Heart's cloud id
        // (animusrash); the cookie string is the failure message.
        assertTrue(cookies, cookies.contains("animusrask") && cookies.contains(prefs().getUserSessions().getRasToken()));
        assertTrue(cookies, cookies.contains("animusrash") && cookies.contains(String.valueOf(heart.cloudId)));

        // Once on wifi, a network change makes the remote screen offer to switch to the Heart
        // locally.
        onWifi();
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        advance(Duration.ofSeconds(5));
        waitFor(() -> dialogText().contains(app().getString(R.string.heart_available_switch_question)));
    }

    @Test
    public void remoteAccessToAHeartThatIsDownOrWithABadTokenSaysSo() throws Exception {
        cloudHeart(signedIn());
        // A stopped Heart fails remote access; confirming returns to the homes list and clears the
        // latest Heart.
        heart.stop();
        open(RemoteAccessActivity.class);
        waitFor(() -> dialogText().contains("Could not connect to this Heart remotely"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        started(MyHomeActivity.class);
        assertNull(prefs().getLatestHeart());

        // Restoring the latest Heart and revoking the ras token gives the cloud-authentication
        // error instead.
        prefs().setLatestHeart(prefs().getHearts().get(0));
        UserSessions session = prefs().getUserSessions();
        session.setRasToken("revoked");
        prefs().setSessions(session);
        open(RemoteAccessActivity.class);
        waitFor(() -> dialogText().contains("You are not authenticated to cloud"));
    }

    /** The page's script calls the bridge on a thread of the WebView's own, not the main one. */
    private static void fromPage(Runnable bridgeCall) throws InterruptedException {
        // join waits for the bridge call to finish, and idle then runs what it posted to the main
        // thread, such as the confirm dialog.
        Thread bridge = new Thread(bridgeCall);
        bridge.start();
        bridge.join();
        idle();
    }

    @Test
    public void grantRemoteAccessFromTheHeartsPage() throws Exception {
        CloudStub.Account account = signedIn();
        Heart known = latest(true);
        LocalAccessActivity screen = open(LocalAccessActivity.class);
        // addRemoteUser asks for confirmation; after it, the Heart lists the account id as its
        // only remote user.
        fromPage(screen::addRemoteUser);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> dialogText().contains("Success"));
        assertEquals(java.util.List.of(account.id), heart.remoteUsers());

        // the user's homes now list the Heart from the cloud, and remote access opens it
        open(MyHomeActivity.class);
        // Opening the homes list fetches the user's Hearts from the cloud, which fills in the
        // cloud id needed for remote access.
        waitFor(() -> prefs().getHearts().get(0).getCloudId() != null);
        prefs().setLatestHeart(prefs().getHearts().get(0));
        WebView page = open(RemoteAccessActivity.class).findViewById(R.id.webview_webview);
        waitFor(() -> RemoteAccessActivity.REMOTE_ACCESS_URL_SECURE.equals(shadowOf(page).getLastLoadedUrl()));

        // With a local token the Heart doesn't know, the same grant is refused and the dialog
        // reports failure.
        known.setLocalAuthToken("forgotten");
        prefs().setLatestHeart(known);
        LocalAccessActivity refused = open(LocalAccessActivity.class);
        fromPage(refused::addRemoteUser);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> dialogText().contains("Failed"));
    }
}
