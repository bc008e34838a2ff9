package com.jalreren.heart;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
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
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
        signedIn();
        Heart known = loggedInHeart();
        heart.lite = true;
        known.setIsLITE(true);
        prefs().addOrUpdateHeart(known);
        prefs().setLatestHeart(known);
        CookieManager.getInstance().setCookie("http://" + HEART_IP, "auth_app_token=" + known.getLocalAuthToken());
        return known;
    }

    @Test
    public void installStartHasTheHeartBeginItsUpdate() throws Exception {
        liteHeart();
        InstallStartActivity screen = open(InstallStartActivity.class);
        click(screen.findViewById(R.id.button_start));
        waitForStart(InstallProcessActivity.class);
        assertTrue(heart.isUpdating());
        assertEquals("heart-1", prefs().getUpdatingHeart().getHeartId());
        assertFalse(prefs().getUpdateFromRemote());

        click(open(InstallStartActivity.class).findViewById(R.id.button_start));
        waitFor(() -> dialogText().contains("Failed starting"));
    }

    @Test
    public void installProgressFollowsTheHeartToSuccess() throws Exception {
        Heart updating = liteHeart();
        heart.startUpdate();
        prefs().setUpdatingHeart(updating, false);
        prefs().setLatestHeart(null);
        InstallProcessActivity screen = open(InstallProcessActivity.class);
        TextView state = screen.findViewById(R.id.state_txt);
        assertEquals(app().getString(R.string.downloading_latest), state.getText().toString());
        waitFor(() -> state.getText().toString().equals(app().getString(R.string.installing_latest)));
        waitFor(() -> state.getText().toString().equals("Finishing installation"));
        advance(Duration.ofSeconds(119));
        assertTrue(prefs().getLatestHeart() == null);
        advance(Duration.ofSeconds(1));
        assertEquals("heart-1", prefs().getLatestHeart().getHeartId());
        started(InstallSuccessActivity.class);
        assertFalse(heart.isUpdating());

        click(open(InstallSuccessActivity.class).findViewById(R.id.upd_finish_btn));
        started(OpenAHeartActivity.class);
        prefs().setUpdatingHeart(updating, true);
        click(open(InstallSuccessActivity.class).findViewById(R.id.upd_finish_btn));
        started(RemoteAccessActivity.class);
    }

    private static UpdateActivity updateScreen() {
        Intent intent = new Intent(app(), UpdateActivity.class);
        intent.putExtra(UpdateActivity.URL_KEY, "http://" + HEART_IP);
        return open(UpdateActivity.class, intent);
    }

    @Test
    public void updateScreenShowsSuccessAndReturnsTheDestination() throws Exception {
        liteHeart();
        heart.startUpdate();
        UpdateActivity screen = updateScreen();
        Button finish = screen.findViewById(R.id.upd_finish_btn);
        waitFor(() -> finish.getVisibility() == View.VISIBLE);
        assertEquals(app().getString(R.string.update_success), ((TextView) screen.findViewById(R.id.upd_status_header)).getText().toString());
        click(finish);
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
        assertEquals(app().getString(R.string.close), ((Button) screen.findViewById(R.id.upd_finish_btn)).getText().toString());
    }

    @Test
    public void heartsPageOpensTheInstallWhenTheHeartIsUpdating() throws Exception {
        liteHeart();
        heart.startUpdate();
        trustHeart();
        open(LocalAccessActivity.class);
        waitForStart(InstallProcessActivity.class);
    }
}
