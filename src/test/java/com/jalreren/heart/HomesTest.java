/*
 * Checks the homes list and the screen that opens a Heart, using Hearts stored on the phone,
 * Hearts linked in the cloud and a running Heart. rows() forces a measure and layout of the
 * RecyclerView so its rows exist, and tests then read names and the resource ids of icons and
 * backgrounds. opening() stores a latest Heart and opens OpenAHeartActivity, whose destination the
 * tests steer through the address, wifi, online flag, local account and token, and the Heart's
 * lite and firmware state.
 */
package com.jalreren.heart;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalreren.heart.model.Heart;
import com.jalreren.heart.model.UserSessions;
import com.jalreren.heart.ui.activity.InstallStartActivity;
import com.jalreren.heart.ui.activity.LocalAccessActivity;
import com.jalreren.heart.ui.activity.MyHomeActivity;
import com.jalreren.heart.ui.activity.OpenAHeartActivity;
import com.jalreren.heart.ui.activity.PinAuthActivity;
import com.jalreren.heart.ui.activity.RemoteAccessActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.CloudStub;
import stubs.HeartStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The homes jobs: the list of one's Hearts, removing one, and opening one.
 */
@RunWith(RobolectricTestRunner.class)
public class HomesTest extends RunningHosts {

    private static List<View> rows(MyHomeActivity screen) {
        RecyclerView list = screen.findViewById(R.id.heart_recycler_view);
        // Robolectric gives the list no layout pass of its own, so without measuring at a fixed
        // 320 by 2000 it would have no child rows to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 2000);
        List<View> rows = new ArrayList<>();
        // Only rows that fit in the laid-out height become children; 2000 px holds the few rows
        // used here.
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.li_home_name)).getText().toString();
    }

    private static int drawable(Drawable drawable) {
        // Robolectric records the resource a drawable was created from, which lets icons and
        // backgrounds be compared with R.drawable ids.
        return shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void myHomesListsStoredAndCloudHeartsWithTheirOnlineState() throws Exception {
        CloudStub.Account account = signedIn();
        prefs().addOrUpdateHeart(new Heart("local-1", "Garden Shed", "/", "127.0.0.5", null, "2.0", "1.0"));
        HeartStub online = startHeart();
        HeartStub offline = new HeartStub("127.0.0.3", "heart-2", "Summer Cabin", "admin@home.example", cloud);
        cloud.link(online, account.id);
        cloud.link(offline, account.id);

        MyHomeActivity screen = open(MyHomeActivity.class);
        // Stored Hearts show before the cloud answers, and the no-homes text stays hidden.
        assertEquals("Garden Shed", name(rows(screen).get(0)));
        assertEquals(View.GONE, screen.findViewById(R.id.homes_subtext).getVisibility());

        // After the cloud status arrives there are three rows, and only Lake House, the started
        // Heart, has the online icon and gradient.
        waitFor(() -> rows(screen).size() == 3 && prefs().getHearts().stream().anyMatch(Heart::isOnline));
        for (View row : rows(screen)) {
            boolean isOnline = name(row).equals("Lake House");
            assertEquals(name(row), isOnline ? R.drawable.ic_cloud_on : R.drawable.ic_cloud_off,
                    drawable(((ImageView) row.findViewById(R.id.icon_cloud)).getDrawable()));
            assertEquals(name(row), isOnline ? R.drawable.gradient_rounded : R.drawable.gradient_home_local,
                    drawable(row.findViewById(R.id.li_home).getBackground()));
        }
    }

    @Test
    public void myHomesMarksAllOfflineWhenTheStatusFailsAndShowsNoHomesText() {
        signedIn();
        UserSessions session = prefs().getUserSessions();
        // A revoked ras token makes the status call fail; with nothing stored, the no-homes text
        // shows.
        session.setRasToken("revoked");
        prefs().setSessions(session);
        MyHomeActivity empty = open(MyHomeActivity.class);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.homes_subtext).getVisibility());

        Heart stored = new Heart("local-1", "Garden Shed", "/", "127.0.0.5", null, "2.0", "1.0");
        // A Heart stored as online is turned offline once the status call fails.
        stored.setOnline(true);
        prefs().addOrUpdateHeart(stored);
        open(MyHomeActivity.class);
        waitFor(() -> !prefs().getHearts().get(0).isOnline());
    }

    @Test
    public void myHomesOpensTheLatestHeart() {
        signedIn();
        // With a latest Heart set, the homes screen moves straight on to opening it.
        prefs().setLatestHeart(new Heart("local-1", "Garden Shed", "/", "127.0.0.5", null, "2.0", "1.0"));
        open(MyHomeActivity.class);
        started(OpenAHeartActivity.class);
    }

    @Test
    public void removeAHomeOnLongPress() throws Exception {
        CloudStub.Account account = signedIn();
        HeartStub device = startHeart();
        cloud.link(device, account.id);
        MyHomeActivity screen = open(MyHomeActivity.class);
        // Waits for the cloud Heart's row and for its cloud id to be stored.
        waitFor(() -> rows(screen).size() == 1 && prefs().getHearts().get(0).getCloudId() != null);

        View row = rows(screen).get(0);
        // A long press reveals the remove icon, and its dialog names the Heart.
        row.findViewById(R.id.li_home).performLongClick();
        View remove = row.findViewById(R.id.icon_remove);
        assertEquals(View.VISIBLE, remove.getVisibility());
        click(remove);
        assertTrue(dialogText().contains("Lake House"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        // The row and stored Heart go at once, while the cloud unlink and the toast follow later,
        // so those are awaited.
        assertTrue(rows(screen).isEmpty());
        assertTrue(prefs().getHearts().isEmpty());
        waitFor(() -> cloud.heartsOf(account.id).isEmpty());
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Lake House was removed", ShadowToast.getTextOfLatestToast());
    }

    private void opening(Heart latest) {
        prefs().setLatestHeart(latest);
        open(OpenAHeartActivity.class);
    }

    @Test
    public void openAHeartRefusesANonIpv4Address() {
        signedIn();
        // An IPv6 address fails the IPv4 check and gives the general Heart error.
        opening(new Heart("h", "Odd", "/", "fe80::1", null, "2.0", "1.0"));
        waitFor(() -> dialogText().contains(app().getString(R.string.heart_error)));
    }

    @Test
    public void openAHeartOffWifiGoesRemoteOrSaysOffline() {
        signedIn();
        Heart online = new Heart("h", "Far", "/", "127.0.0.5", null, "2.0", "1.0");
        // Off wifi, an online Heart goes to remote access and an offline one gets the unreachable
        // dialog.
        online.setOnline(true);
        opening(online);
        waitForStart(RemoteAccessActivity.class);
        opening(new Heart("h", "Far", "/", "127.0.0.5", null, "2.0", "1.0"));
        waitFor(() -> dialogText().contains("Heart can't be reached"));
    }

    @Test
    public void openAHeartWithAValidLocalTokenGoesLocal() throws Exception {
        signedIn();
        onWifi();
        HeartStub device = startHeart();
        Heart known = found(device);
        // An account secret plus a token the Heart issued for it opens local access and marks the
        // Heart locally reachable.
        known.setLocalAuthSecret(device.addAccount("1"));
        known.setLocalAuthToken(device.addLocalToken(known.getLocalAuthSecret()));
        opening(known);
        waitForStart(LocalAccessActivity.class);
        assertTrue(prefs().getLatestHeart().isLocalReachable());
    }

    @Test
    public void openAHeartWithAnAccountAsksForThePin() throws Exception {
        signedIn();
        onWifi();
        HeartStub device = startHeart();
        Heart known = found(device);
        // An account without a token leads to the PIN.
        known.setLocalAuthSecret(device.addAccount("1"));
        opening(known);
        waitForStart(PinAuthActivity.class);
    }

    @Test
    public void openAHeartWithoutAnAccountRegistersTheUserOnIt() throws Exception {
        CloudStub.Account account = signedIn();
        onWifi();
        HeartStub device = startHeart();
        // With no account, opening registers one on the Heart, stores its secret and links the
        // Heart to the user's cloud account before the PIN.
        opening(found(device));
        waitForStart(PinAuthActivity.class);
        assertNotNull(prefs().getLatestHeart().getLocalAuthSecret());
        assertEquals(List.of(device.cloudId), cloud.heartsOf(account.id));
    }

    @Test
    public void openAHeartSendsALiteHeartToItsInstallAndAnOldOneToTheLegacyApp() throws Exception {
        signedIn();
        onWifi();
        HeartStub device = startHeart();
        // A lite Heart goes to the install start and is stored as LITE.
        device.lite = true;
        opening(found(device));
        waitForStart(InstallStartActivity.class);
        assertTrue(prefs().getLatestHeart().isLITE());

        device.lite = false;
        // Firmware 1.9.3 gets the old-version dialog, and the Heart is left not locally reachable.
        device.fwVersion = "1.9.3";
        Heart old = found(device);
        old.setLocalAuthSecret(device.addAccount("1"));
        opening(old);
        waitFor(() -> dialogText().contains("Old Heart version"));
        assertFalse(prefs().getLatestHeart().isLocalReachable());
    }
}
