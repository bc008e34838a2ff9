/*
 * Robolectric tests of the install and update screens, each run against the CloudStub and
 * HeartStub that RunningHosts starts and stops around every test. The private helpers store a
 * Heart in the app's preferences as the latest one and set the running HeartStub to LITE. Each
 * test then starts an update on the HeartStub, opens a screen, and polls with waitFor until a
 * text, a visibility or a started activity changes, because the Heart's answers arrive on other
 * threads. advance moves the main looper's clock forward, so delayed steps run without real
 * waiting.
 */
package com.jalreren.heart;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.jalreren.heart.model.Heart;
import com.jalreren.heart.ui.activity.InstallProcessActivity;
import com.jalreren.heart.ui.activity.InstallStartActivity;
import com.jalreren.heart.ui.activity.InstallSuccessActivity;
import com.jalreren.heart.ui.activity.LocalAccessActivity;
import com.jalreren.heart.ui.activity.OpenAHeartActivity;
import com.jalreren.heart.ui.activity.RemoteAccessActivity;
import com.jalreren.heart.ui.activity.UpdateActivity;
import com.jalreren.heart.ui.activity.base.ControlActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The update jobs: starting a Heart's install, following its progress, the update screen, and the
 * check when the Heart's page comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends RunningHosts {

    /** A LITE Heart the phone is logged in to, latest, with the page's auth cookie. */
    private Heart liteHeart() throws Exception {
        // signedIn stores a cloud session and user first; loggedInHeart then starts the HeartStub
        // and gives the stored Heart a local secret and token for account "1".
        signedIn();
        Heart known = latestLite(loggedInHeart());
        // Puts the Heart's local token into the shared CookieManager as the auth_app_token cookie
        // for the Heart's http origin, the same address that updateScreen passes in.
        CookieManager.getInstance().setCookie("http://" + HEART_IP, "auth_app_token=" + known.getLocalAuthToken());
        return known;
    }

    /** A LITE Heart found on the network, latest: it has no login for the phone yet. */
    private Heart newLiteHeart() throws Exception {
        // Unlike liteHeart, no local secret or token is set, so the stored Heart has no login.
        return latestLite(found(startHeart()));
    }

    /** The running Heart made LITE, and stored as such as the latest. */
    private Heart latestLite(Heart known) {
        // Both sides are set: heart.lite changes what the running stub reports, and setIsLITE
        // changes what the app stores; the two prefs calls then make it both known and the latest
        // Heart.
        heart.lite = true;
        known.setIsLITE(true);
        prefs().addOrUpdateHeart(known);
        prefs().setLatestHeart(known);
        return known;
    }

    private static TextView installState() {
        // Opens a new InstallProcessActivity on every call and returns its status text, which
        // callers then poll.
        return open(InstallProcessActivity.class).findViewById(R.id.state_txt);
    }

    private static void waitForState(TextView state, String text) {
        // Thirty seconds, twice the waitFor default, because each state comes from repeated
        // progress requests to the Heart.
        waitFor(() -> state.getText().toString().equals(text), Duration.ofSeconds(30));
    }

    @Test
    public void liteHeartsFullInstallRunsFromStartToSuccess() throws Exception {
        newLiteHeart();
        click(open(InstallStartActivity.class).findViewById(R.id.button_start));
        // The start button must start the update on the Heart and store it as the updating Heart,
        // with the remote flag false.
        waitForStart(InstallProcessActivity.class);
        assertTrue(heart.isUpdating());
        assertEquals("heart-1", prefs().getUpdatingHeart().getHeartId());
        assertFalse(prefs().getUpdateFromRemote());
        // The latest Heart is cleared here, so the later checks show when the install screen
        // stores it again.
        prefs().setLatestHeart(null);

        TextView state = installState();
        // The text starts at downloading_latest, then passes installing_latest and the literal
        // "Finishing installation".
        assertEquals(app().getString(R.string.downloading_latest), state.getText().toString());
        waitForState(state, app().getString(R.string.installing_latest));
        waitForState(state, "Finishing installation");
        // After finishing, the stub is neither updating nor LITE.
        assertFalse(heart.isUpdating() || heart.lite);
        // This traces a 120-second delay: after 119 s of looper time nothing is stored yet, and
        // after one more second the Heart is latest again and InstallSuccessActivity has been
        // started.
        advance(Duration.ofSeconds(119));
        assertTrue(prefs().getLatestHeart() == null);
        advance(Duration.ofSeconds(1));
        assertEquals("heart-1", prefs().getLatestHeart().getHeartId());
        started(InstallSuccessActivity.class);

        // The finish button leads to OpenAHeartActivity for a local update, and to
        // RemoteAccessActivity once the updating Heart is stored with the remote flag true.
        click(open(InstallSuccessActivity.class).findViewById(R.id.upd_finish_btn));
        started(OpenAHeartActivity.class);
        prefs().setUpdatingHeart(prefs().getLatestHeart(), true);
        click(open(InstallSuccessActivity.class).findViewById(R.id.upd_finish_btn));
        started(RemoteAccessActivity.class);

        // A second start on the same Heart, now updated, must end in a dialog containing "Failed
        // starting".
        click(open(InstallStartActivity.class).findViewById(R.id.button_start));
        waitFor(() -> dialogText().contains("Failed starting"));
    }

    @Test
    public void aFailedInstallNeverReachesTheSuccessScreen() throws Exception {
        // The updating Heart is stored and its update is started directly on the stub, so the
        // install screen is built without going through the start screen.
        prefs().setUpdatingHeart(newLiteHeart(), false);
        heart.updateFails = true;
        heart.startUpdate();
        ActivityController<InstallProcessActivity> screen = Robolectric.buildActivity(InstallProcessActivity.class).setup();
        // downloading, then failed, and failed again at the polls after
        waitFor(() -> heart.requests().stream().filter(r -> r.endsWith("/updater/progress")).count() >= 4, Duration.ofSeconds(30));
        // Three minutes of looper time run any delayed step, yet the text stays at
        // downloading_latest and no activity is started.
        advance(Duration.ofMinutes(3));
        assertEquals(app().getString(R.string.downloading_latest),
                ((TextView) screen.get().findViewById(R.id.state_txt)).getText().toString());
        assertNull(shadowOf(app()).getNextStartedActivity());
        screen.pause(); // the user leaves, and the polling stops
    }

    @Test
    public void updateStartedFromTheRemotePageFollowsTheHeartThroughTheCloud() throws Exception {
        // cloudHeart links the running Heart to the signed-in account and stores it, with its
        // cloud id, as the latest.
        cloudHeart(signedIn());
        ActivityController<RemoteAccessActivity> remote = Robolectric.buildActivity(RemoteAccessActivity.class).setup();
        WebView page = remote.get().findViewById(R.id.webview_webview);
        // The remote page must have loaded before the Heart starts updating.
        waitFor(() -> RemoteAccessActivity.REMOTE_ACCESS_URL_SECURE.equals(shadowOf(page).getLastLoadedUrl()));
        heart.lite = true;
        heart.startUpdate();
        // The check made on resume goes over https to the remote-access server, whose certificate
        // is in cloud.keyStore.
        trust(cloud.keyStore);
        remote.pause().resume(); // the user comes back to the page: its update check asks the hub
        waitForStart(InstallProcessActivity.class);
        // Because the install began through the cloud, the remote flag is stored as true.
        assertTrue(prefs().getUpdateFromRemote());

        TextView state = installState();
        waitForState(state, app().getString(R.string.installing_latest));
        waitForState(state, "Finishing installation");
        assertFalse(heart.isUpdating());
        // Two minutes cover the 120-second delay traced in the local test before
        // InstallSuccessActivity starts.
        advance(Duration.ofMinutes(2));
        started(InstallSuccessActivity.class);
    }

    private static UpdateActivity updateScreen() {
        Intent intent = new Intent(app(), UpdateActivity.class);
        // The Heart's http address goes in as URL_KEY and is expected back as UPDATE_DEST_KEY in
        // the result.
        intent.putExtra(UpdateActivity.URL_KEY, "http://" + HEART_IP);
        return open(UpdateActivity.class, intent);
    }

    @Test
    public void updateScreenShowsSuccessAndReturnsTheDestination() throws Exception {
        liteHeart();
        heart.startUpdate();
        UpdateActivity screen = updateScreen();
        Button finish = screen.findViewById(R.id.upd_finish_btn);
        // Waiting for the finish button to become visible waits out the update.
        waitFor(() -> finish.getVisibility() == View.VISIBLE);
        assertEquals(app().getString(R.string.update_success), ((TextView) screen.findViewById(R.id.upd_status_header)).getText().toString());
        click(finish);
        // Finishing returns RESULT_OK, with the address the screen was opened with as the
        // destination.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("http://" + HEART_IP, shadowOf(screen).getResultIntent().getStringExtra(ControlActivity.UPDATE_DEST_KEY));
    }

    @Test
    public void updateScreenShowsAFailure() throws Exception {
        liteHeart();
        heart.updateFails = true;
        heart.startUpdate();
        UpdateActivity screen = updateScreen();
        TextView failure = screen.findViewById(R.id.upd_fail_msg);
        waitFor(() -> failure.getVisibility() == View.VISIBLE);
        assertEquals(app().getString(R.string.update_failed), ((TextView) screen.findViewById(R.id.upd_status_header)).getText().toString());
        // On failure, the finish button reads close.
        assertEquals(app().getString(R.string.close), ((Button) screen.findViewById(R.id.upd_finish_btn)).getText().toString());
    }

    @Test
    public void heartsPageOpensTheInstallWhenTheHeartIsUpdating() throws Exception {
        liteHeart();
        heart.startUpdate();
        // The phone must trust the certificate in heart.keyStore for its https calls to the Heart.
        trust(heart.keyStore);
        open(LocalAccessActivity.class);
        // The page's update check finds the Heart updating and opens the install screen.
        waitForStart(InstallProcessActivity.class);
    }
}
