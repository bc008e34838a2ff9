/*
 * Exercises the screens that locate and add a Heart: network search through NSD, adding by IP on
 * two different screens, the found-Heart screen, the homes list and the access-type choice.
 * Discovery is driven by hand: the test waits for the search screen to register a discovery
 * listener, then calls onServiceFound and every pending resolve listener itself, with HeartStub
 * servers answering at loopback addresses. The tests advance the clock so delayed starts and
 * timeouts fire, and wait on conditions for work that finishes off the main thread. Each test ends
 * by checking which activity was started or what the screen shows.
 */
package com.jalreren.heart;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalreren.heart.ui.activity.AccessTypeActivity;
import com.jalreren.heart.ui.activity.AddHeartManuallyActivity;
import com.jalreren.heart.ui.activity.AddManuallyActivity;
import com.jalreren.heart.ui.activity.ForeignAccessActivity;
import com.jalreren.heart.ui.activity.FoundHeartActivity;
import com.jalreren.heart.ui.activity.HomesActivity;
import com.jalreren.heart.ui.activity.LocalAccessActivity;
import com.jalreren.heart.ui.activity.OpenAHeartActivity;
import com.jalreren.heart.ui.activity.RemoteAccessActivity;
import com.jalreren.heart.ui.activity.SearchHeartActivity;
import com.jalreren.heart.utils.connection.ConnectionSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.time.Duration;
import java.util.List;

import stubs.HeartStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The finding jobs: search on the network, add by IP (two screens), a found Heart, the homes
 * screen and the access-type choice.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NetworkServiceDiscovery.class)
public class FindTest extends RunningHosts {

    /**
     * Discovery listeners are looked up under this type and announced services carry it, so both
     * must match exactly, trailing dot included.
     */
    private static final String TYPE = "_http._tcp.";

    /**
     * The search screen registers its listener only after the clock moves on, so this waits until
     * at least one listener exists for TYPE and returns the first; the null check covers the state
     * before any registration.
     */
    private static NsdManager.DiscoveryListener discovery() {
        NsdManager nsd = (NsdManager) app().getSystemService(Context.NSD_SERVICE);
        waitFor(() -> shadowOf(nsd).getDiscoveryListeners(TYPE) != null && !shadowOf(nsd).getDiscoveryListeners(TYPE).isEmpty());
        return shadowOf(nsd).getDiscoveryListeners(TYPE).get(0);
    }

    /** The network announces a Heart's web service, and it resolves to the Heart's address. */
    private static void announce(NsdManager.DiscoveryListener discovery, HeartStub device) throws Exception {
        // The found record has no host yet, as on a real network; its name joins a fixed prefix
        // and the device id.
        NsdServiceInfo service = new NsdServiceInfo();
        service.setServiceName("animus_heart " + device.id);
        service.setServiceType(TYPE);
        discovery.onServiceFound(service);
        NsdManager nsd = (NsdManager) app().getSystemService(Context.NSD_SERVICE);
        // A separate resolved record carries the host and port 80 that the app receives from
        // resolving.
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(service.getServiceName());
        resolved.setServiceType(TYPE);
        resolved.setHost(InetAddress.getByName(device.ip));
        resolved.setPort(80);
        // Only resolve listeners registered for this exact service are answered; if the app never
        // asked to resolve it, the loop does nothing and the Heart never shows up.
        for (NsdManager.ResolveListener listener : shadowOf(nsd).getResolveListeners(service)) listener.onServiceResolved(resolved);
    }

    @Test
    public void searchListsCloudAndNetworkHeartsOnceAndOpensTheTappedOne() throws Exception {
        signedIn();
        startHeart();
        HeartStub nearby = new HeartStub("127.0.0.3", "heart-2", "Summer Cabin", "admin@home.example", null).start();
        try {
            SearchHeartActivity screen = open(SearchHeartActivity.class);
            advance(Duration.ofSeconds(2));
            NsdManager.DiscoveryListener discovery = discovery();
            announce(discovery, nearby);
            announce(discovery, heart);
            // Both Hearts are announced, and the list must settle at two entries, so a Heart known
            // by more than one route appears once.
            ListView list = screen.findViewById(R.id.sh_list);
            waitFor(() -> list.getAdapter().getCount() == 2 && ((TextView) screen.findViewById(R.id.sh_found_hearts)).getText()
                    .toString().equals(app().getString(R.string.found_hearts)));
            // The pause and idle give any late duplicate time to arrive before the count is
            // checked again, so a second add would be caught.
            Thread.sleep(500);
            idle();
            assertEquals(2, list.getAdapter().getCount());

            // Tapping row 0 saves that row's Heart as the latest and opens it.
            list.performItemClick(null, 0, 0);
            idle();
            String first = ((com.jalreren.heart.model.Heart) list.getAdapter().getItem(0)).getHeartId();
            assertEquals(first, prefs().getLatestHeart().getHeartId());
            started(OpenAHeartActivity.class);

            NsdServiceInfo lost = new NsdServiceInfo();
            lost.setServiceName("animus_heart " + heart.id);
            lost.setServiceType(TYPE);
            // Losing a service is checked only through its NsdHelper log line.
            discovery.onServiceLost(lost);
            assertTrue(ShadowLog.getLogsForTag("NsdHelper").stream().anyMatch(log -> log.msg.equals("Service lost")));
        } finally {
            nearby.stop();
        }
    }

    @Test
    public void searchThatFindsNothingOffersToKeepLookingOrFindManually() {
        signedIn();
        SearchHeartActivity screen = open(SearchHeartActivity.class);
        advance(Duration.ofSeconds(2));
        discovery();
        // Thirty-one more seconds carry the search past its no-result timeout, after which the
        // dialog offers to keep looking or find manually.
        advance(Duration.ofSeconds(31));
        waitFor(() -> dialogText().contains(app().getString(R.string.no_heart_check_wifi)));
        assertTrue(dialogText().contains(app().getString(R.string.keep_looking_btn)));
        // The negative button is the find-manually choice.
        click(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE));
        started(AddHeartManuallyActivity.class);

        click(open(SearchHeartActivity.class).findViewById(R.id.sh_add_manually));
        started(AddHeartManuallyActivity.class);
        // The first search screen must already be finishing after its dialog sent the user to
        // manual entry.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void searchGoesOnWhenTheUserComesBack() throws Exception {
        signedIn();
        startHeart();
        ActivityController<SearchHeartActivity> search = Robolectric.buildActivity(SearchHeartActivity.class).setup();
        advance(Duration.ofSeconds(2));
        discovery();
        // Pause and resume must not end the search: a listener must be registered again and a
        // Heart announced to it must still reach the list.
        search.pause().resume(); // the user leaves for a moment, and comes back
        advance(Duration.ofSeconds(2));
        announce(discovery(), heart);
        ListView list = search.get().findViewById(R.id.sh_list);
        waitFor(() -> list.getAdapter().getCount() == 1);
    }

    @Test
    public void searchWhoseDiscoveryFailsToStartLeavesTheScreenWorking() {
        signedIn();
        // The flag makes discovery refuse to start; it is static, so the finally block must reset
        // it or later tests in the same run would see failing discovery.
        NetworkServiceDiscovery.refuse = true;
        try {
            SearchHeartActivity screen = open(SearchHeartActivity.class);
            advance(Duration.ofSeconds(2));
            // The failure is only logged, and the screen must still answer taps afterward.
            waitFor(() -> ShadowLog.getLogsForTag("NsdHelper").stream().anyMatch(log -> log.msg.startsWith("Discovery failed")));
            click(screen.findViewById(R.id.sh_add_manually));
            started(AddHeartManuallyActivity.class);
        } finally {
            NetworkServiceDiscovery.refuse = false;
        }
    }

    @Test
    public void addByIpFiltersTheInputFindsTheHeartAndOpensIt() throws Exception {
        signedIn();
        startHeart();
        AddHeartManuallyActivity screen = open(AddHeartManuallyActivity.class);
        EditText ip = screen.findViewById(R.id.edt_ip);
        // The input filter rejects an octet above 255 and any letter, leaving the field empty.
        ip.setText("300");
        assertEquals("", ip.getText().toString());
        ip.setText("12a");
        assertEquals("", ip.getText().toString());

        ip.setText(HEART_IP);
        click(screen.findViewById(R.id.btn_search));
        advance(Duration.ofSeconds(1));
        // The lookup at HEART_IP fills the result card with the Heart's name and address.
        waitFor(() -> ((TextView) screen.findViewById(R.id.heart_name_textview)).getText().toString().equals("Lake House"));
        assertEquals(HEART_IP, ((TextView) screen.findViewById(R.id.heart_ip_textview)).getText().toString());
        click(screen.findViewById(R.id.btn_enter));
        // Entering both saves the Heart as the latest and puts it first in the saved list.
        assertEquals("heart-1", prefs().getLatestHeart().getHeartId());
        assertEquals("heart-1", prefs().getHearts().get(0).getHeartId());
        started(OpenAHeartActivity.class);
    }

    @Test
    public void addByIpWithNoHeartThereSaysSoInRed() {
        AddHeartManuallyActivity screen = open(AddHeartManuallyActivity.class);
        ((EditText) screen.findViewById(R.id.edt_ip)).setText("127.0.0.9");
        Button search = screen.findViewById(R.id.btn_search);
        click(search);
        assertTrue(!search.isClickable());
        advance(Duration.ofSeconds(1));
        TextView subtitle = screen.findViewById(R.id.header_subtitle);
        waitFor(() -> subtitle.getText().toString().equals(app().getString(R.string.no_heart_found)));
        // A failed lookup also turns the subtitle red.
        assertEquals(ContextCompat.getColor(app(), R.color.text_red), subtitle.getCurrentTextColor());
        assertTrue(search.isClickable());

        click(screen.findViewById(R.id.where_can_find_text_view));
        started(ForeignAccessActivity.class);
    }

    @Test
    public void addManuallyOpensLocalAccessForTheHeartFound() throws Exception {
        startHeart();
        AddManuallyActivity screen = open(AddManuallyActivity.class);
        ((EditText) screen.findViewById(R.id.add_manually_input)).setText(HEART_IP);
        click(screen.findViewById(R.id.add_manually_add_button));
        waitForStart(LocalAccessActivity.class);
        assertEquals("heart-1", prefs().getLatestHeart().getHeartId());

        ((EditText) screen.findViewById(R.id.add_manually_input)).setText("127.0.0.9");
        click(screen.findViewById(R.id.add_manually_add_button));
        waitFor(() -> "Could not find any heart on the IP you specified.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(app().getString(R.string.could_not_find_any_heart), ((TextView) screen.findViewById(R.id.add_manually_title)).getText().toString());
        assertEquals(app().getString(R.string.check_your_ip_again), ((TextView) screen.findViewById(R.id.add_manually_instruction_text)).getText().toString());
    }

    private static FoundHeartActivity found(String ip) {
        Intent intent = new Intent(app(), FoundHeartActivity.class);
        // The found Heart arrives as a ConnectionSettings extra with port 80, id heart-1 and path
        // "/".
        intent.putExtra(FoundHeartActivity.FOUND_HEART, new ConnectionSettings(ip, 80, "heart-1", "/"));
        return open(FoundHeartActivity.class, intent);
    }

    @Test
    public void foundHeartStoresItsConnectionAndOpensLocalAccess() {
        FoundHeartActivity screen = found(HEART_IP);
        assertEquals("IP: " + HEART_IP, ((TextView) screen.findViewById(R.id.heart_found_ip)).getText().toString());
        click(screen.findViewById(R.id.heart_found_enter));
        assertEquals(HEART_IP, prefs().getLatestHeart().getHeartIp());
        started(LocalAccessActivity.class);

        // With an IPv6 link-local address, Enter shows the unplug dialog, and confirming it goes
        // back to search.
        click(found("fe80::1").findViewById(R.id.heart_found_enter));
        assertTrue(dialogText().contains(app().getString(R.string.unplug_heart)));
        click(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE));
        started(SearchHeartActivity.class);
    }

    @Test
    public void homesListsTheHomesAndAddsANewOne() {
        HomesActivity screen = open(HomesActivity.class);
        ListView homes = screen.findViewById(R.id.homes_list);
        // Four homes in a fixed order; position 4 is one row past them, holding the new-home
        // control.
        assertEquals(List.of("City Apartment", "Lake House", "Summer Cabin", "Garden"),
                List.of(homes.getItemAtPosition(0), homes.getItemAtPosition(1), homes.getItemAtPosition(2), homes.getItemAtPosition(3)));
        // Tapping a home only shows a toast.
        homes.performItemClick(homes.getAdapter().getView(1, null, homes), 1, 1);
        assertEquals("Entering Home", ShadowToast.getTextOfLatestToast());
        click(homes.getAdapter().getView(4, null, homes).findViewById(R.id.li_new_home));
        started(SearchHeartActivity.class);
        click(screen.findViewById(R.id.homes_logout));
        assertEquals("Logging out", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void accessTypeOffersSearchAndRemoteAndGoesLocalOnceTheHeartAnswers() throws Exception {
        signedIn();
        prefs().setLatestHeart(found(startHeart()));
        AccessTypeActivity screen = open(AccessTypeActivity.class);
        click(screen.findViewById(R.id.find_another_button));
        started(SearchHeartActivity.class);
        click(screen.findViewById(R.id.remote_access_button));
        started(RemoteAccessActivity.class);

        // After Wi-Fi comes up and the connectivity change is broadcast, nothing may start within
        // four seconds, and local access must start by six.
        onWifi();
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        advance(Duration.ofSeconds(4));
        assertTrue(shadowOf(app()).getNextStartedActivity() == null);
        advance(Duration.ofSeconds(2));
        waitForStart(LocalAccessActivity.class);
    }
}
