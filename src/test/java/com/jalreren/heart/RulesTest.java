/*
 * Checks the rules under the app's stored data and links, with no running hosts: AnimusPreferences
 * per user, the merging of Heart and User records, and UrlUtil's address checks. Records are built
 * from JSON with Gson or through the Heart constructor. Each preferences object is a new
 * AnimusPreferences over the Robolectric application.
 */
package com.jalreren.heart;

import com.jalreren.heart.model.Heart;
import com.jalreren.heart.model.HeartCloudDTO;
import com.jalreren.heart.model.HeartStatusDTO;
import com.jalreren.heart.model.User;
import com.jalreren.heart.model.UserSessions;
import com.jalreren.heart.utils.AnimusPreferences;
import com.jalreren.heart.utils.helper.UrlUtil;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the jobs rest on: what the app stores per user, how Heart records merge, and which
 * addresses count as a Heart's.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private static final Gson GSON = new Gson();

    private static User user(String id) {
        return GSON.fromJson("{\"id\":\"" + id + "\",\"email\":\"u" + id + "@home.example\"}", User.class);
    }

    private static Heart heart(String id, String ip) {
        return new Heart(id, "Heart " + id, "/", ip, null, "2.0", "1.0");
    }

    @Test
    public void storedHeartsBelongToTheUserAndAnotherUserStartsAfresh() {
        AnimusPreferences preferences = new AnimusPreferences(RuntimeEnvironment.getApplication());
        // Sessions and user 1 come first, so the Hearts stored next belong to that user.
        preferences.setSessions(GSON.fromJson("{\"access_token\":\"t\",\"user_id\":\"1\"}", UserSessions.class));
        preferences.setUser(user("1"));
        preferences.addOrUpdateHeart(heart("a", "127.0.0.2"));
        preferences.setLatestHeart(heart("a", "127.0.0.2"));

        Heart moved = heart("a", "127.0.0.3");
        moved.setLocalAuthToken("token");
        // Heart a arrives with a new address and a token; addOrUpdateHearts updates it in place,
        // still first, and adds b, giving two.
        preferences.addOrUpdateHearts(new ArrayList<>(List.of(moved, heart("b", "127.0.0.4"))));
        assertEquals(2, preferences.getHearts().size());
        assertEquals("127.0.0.3", preferences.getHearts().get(0).getHeartIp());
        // Updating Heart a also updates the latest Heart with the same id, so it now carries the
        // token.
        preferences.addOrUpdateHeart(moved);
        assertEquals("token", preferences.getLatestHeart().getLocalAuthToken());

        // Switching to user 2 clears the latest Heart, the access token and the list; switching
        // back gives user 1's list again.
        preferences.setUser(user("2"));
        assertNull(preferences.getLatestHeart());
        assertNull(preferences.getUserSessions().getAccessToken());
        assertTrue(preferences.getHearts().isEmpty());
        preferences.setUser(user("1"));
        // Removal matches by id: a record for a with no address still removes a, leaving only b.
        preferences.removeHeart(heart("a", null));
        assertEquals("b", preferences.getHearts().get(0).getHeartId());
        assertEquals(1, preferences.getHearts().size());
    }

    @Test
    public void mergingKeepsWhatTheNewRecordLeavesOutButTakesEmptyValues() {
        Heart stored = heart("a", "127.0.0.2");
        stored.setLocalAuthToken("token");
        // The cloud record names Heart a and renames it, with no address or token.
        HeartCloudDTO cloud = GSON.fromJson("{\"id\":7,\"heart_id\":\"a\",\"heart_name\":\"Renamed\"}", HeartCloudDTO.class);
        // mergeValues keeps what the new record leaves null, here address and token, but takes
        // what it sets, including an empty path and cloud id 7.
        Heart merged = stored.mergeValues(cloud.toHeart());
        assertEquals("Renamed", merged.getHeartName());
        assertEquals("127.0.0.2", merged.getHeartIp());
        assertEquals("token", merged.getLocalAuthToken());
        assertEquals(Integer.valueOf(7), merged.getCloudId());
        assertEquals("", merged.getPath());

        stored.setOnline(true);
        // A status record with only an id still turns a stored online Heart offline.
        assertFalse(stored.mergeValues(GSON.fromJson("{\"heart_id\":\"a\"}", HeartStatusDTO.class).toHeart()).isOnline());
        // A User merge keeps the email the empty User leaves out.
        assertEquals("u1@home.example", user("1").mergeValues(new User()).getEmail());
    }

    @Test
    public void heartAddressesAreIpv4AndLocalLinksFollowTheLatestHeart() {
        // A Heart address needs four parts, each 0 to 255; 256, three parts, IPv6 and null all
        // fail.
        assertTrue(UrlUtil.isHeartIPv4("192.168.1.20"));
        assertFalse(UrlUtil.isHeartIPv4("192.168.1.256"));
        assertFalse(UrlUtil.isHeartIPv4("192.168.1"));
        assertFalse(UrlUtil.isHeartIPv4("fe80::1"));
        assertFalse(UrlUtil.isHeartIPv4(null));

        // Before a latest Heart is set, an empty path gives null; with one, paths become https
        // links at its address.
        assertNull(UrlUtil.getLocalLink(""));
        new AnimusPreferences(RuntimeEnvironment.getApplication()).setLatestHeart(heart("a", "127.0.0.2"));
        assertEquals("https://127.0.0.2/devices", UrlUtil.getLocalLink("devices"));
        assertTrue(UrlUtil.isHeartURI("https://127.0.0.2/devices", "127.0.0.2"));
        assertFalse(UrlUtil.isHeartURI("https://127.0.0.20/devices", "127.0.0.2"));
        // The remote check accepts the vendor's hub host but not a host that only begins with the
        // vendor's domain.
        assertTrue(UrlUtil.isRemoteURI("https://hub.myvendor.example/home"));
        assertFalse(UrlUtil.isRemoteURI("https://myvendor.example.evil/home"));
    }
}
