/*
 * Drives the cast flows through the UI: a screen asks to cast, the route chooser dialog appears, a
 * session is started from the SessionManager, and the test checks the message sent on the app's
 * namespace and the ongoing notification. Stopping goes through an intent carrying
 * started_from=stop_cast, after which the session and notification must be gone and later status
 * updates must not bring the notification back. The third test checks that only screens still
 * alive react to a newly started session.
 */
package com.jalreren.heart;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.mediarouter.app.MediaRouteChooserDialog;
import androidx.mediarouter.media.MediaRouter;

import com.jalreren.heart.model.Heart;
import com.jalreren.heart.ui.activity.ForeignAccessActivity;
import com.jalreren.heart.ui.activity.LocalAccessActivity;
import com.jalreren.heart.ui.activity.StopCastActivity;
import com.jalreren.heart.ui.activity.TestCastActivity;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cast jobs: casting a view from the Heart's page, stopping it, and the cast test screen. The
 * test plays the receiver device through the Cast framework stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CastTest extends RunningHosts {

    /**
     * Every message to a receiver is expected on this channel; each sent message is a pair where
     * element 0 is the namespace and element 1 the JSON body.
     */
    private static final String NAMESPACE = "urn:x-cast:com.jalreren.heart.google.cast";

    /**
     * androidx's media router is held in a static, which outlives Robolectric's reset of the
     * system's router between tests. Each test starts without it, as a new process does.
     */
    @Before
    public void newMediaRouter() throws Exception {
        // Private static field read by reflection; if it is absent, getDeclaredField throws
        // NoSuchFieldException and every test here fails before it starts.
        Field global = MediaRouter.class.getDeclaredField("sGlobal");
        global.setAccessible(true);
        // The field is static, so the target object is null.
        global.set(null, null);
    }

    private static SessionManager sessions() {
        return CastContext.getSharedInstance(app()).getSessionManager();
    }

    /**
     * The cast notification is expected under id 99; getNotification returns null when nothing is
     * posted with that id, which the stop checks rely on.
     */
    private static Notification notification() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(99);
    }

    @Test
    public void castAViewFromTheHeartsPageAndStopIt() throws Exception {
        signedIn();
        Heart known = loggedInHeart();
        prefs().setLatestHeart(known);
        LocalAccessActivity page = open(LocalAccessActivity.class);

        // With no session yet, casting only opens the route chooser; the URL and title are sent
        // once a session starts.
        page.castHTML("https://" + HEART_IP + "/quiz", "Quiz night");
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof MediaRouteChooserDialog);

        // Starting the session plays the user picking a route: the page then sends one JSON
        // message with type iframe, the URL and the title, and the notification title names the
        // latest Heart.
        CastSession session = sessions().startSession("Living Room TV");
        JSONObject message = new JSONObject(session.getSentMessages().get(0)[1]);
        assertEquals(NAMESPACE, session.getSentMessages().get(0)[0]);
        assertEquals("iframe", message.getString("type"));
        assertEquals("https://" + HEART_IP + "/quiz", message.getString("url"));
        assertEquals("Quiz night", message.getString("title"));
        assertEquals("Casting view from Lake House", notification().extras.getString(Notification.EXTRA_TITLE));
        // The receiver's status text is mirrored into the notification body.
        session.setApplicationStatus("Showing Quiz night");
        assertEquals("Showing Quiz night", notification().extras.getString(Notification.EXTRA_TEXT));

        // The started_from extra marks this launch as a stop request; afterwards the Heart's page
        // is expected to be started again.
        Intent stop = new Intent(app(), StopCastActivity.class);
        stop.putExtra("started_from", "stop_cast");
        open(StopCastActivity.class, stop);
        assertNull(sessions().getCurrentSession());
        assertNull(notification());
        started(LocalAccessActivity.class);
        // A status update after stopping must not recreate the notification, so nothing may still
        // be listening to the ended session.
        session.setApplicationStatus("Ready");
        assertNull(notification());
    }

    @Test
    public void castTestScreenListsRoutesCastsAndStops() {
        TestCastActivity screen = open(TestCastActivity.class);
        click(screen.findViewById(R.id.start_cast_list));
        String listed = ((TextView) screen.findViewById(R.id.textView2)).getText().toString();
        // The listed text begins with a header and a route count of one, laid out as "TEST\n 1
        // \n"; the same click also opens the chooser.
        assertTrue(listed, listed.startsWith("TEST\n 1 \n"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof MediaRouteChooserDialog);

        click(screen.findViewById(R.id.l_terms_of_service));
        assertEquals(Configs.URL_TERM_OF_SERVICE, started(ForeignAccessActivity.class).getStringExtra(ForeignAccessActivity.URL_KEY));
        click(screen.findViewById(R.id.l_privacy_policy));
        assertEquals(Configs.URL_PRIVACY_POLICY, started(ForeignAccessActivity.class).getStringExtra(ForeignAccessActivity.URL_KEY));

        // The test screen sends a fixed greeting titled Hello Heart, and the notification names
        // Hub HQ.
        CastSession session = sessions().startSession("Hall TV");
        assertEquals(NAMESPACE, session.getSentMessages().get(0)[0]);
        assertTrue(session.getSentMessages().get(0)[1].contains("\"title\":\"Hello Heart\""));
        assertEquals("Casting view from Hub HQ", notification().extras.getString(Notification.EXTRA_TITLE));

        // Here the stop request is sent to the cast test screen itself rather than to a separate
        // stop screen.
        Intent stop = new Intent(app(), TestCastActivity.class);
        stop.putExtra("started_from", "stop_cast");
        open(TestCastActivity.class, stop);
        assertNull(sessions().getCurrentSession());
        assertNull(notification());
        session.setApplicationStatus("Ready");
        assertNull(notification());
    }

    @Test
    public void screensOpenedDuringACastHearTheNextSessionAndClosedOnesNoLonger() throws Exception {
        signedIn();
        prefs().setLatestHeart(loggedInHeart());
        // A session already running before any screen opens receives nothing from them; only
        // sessions started later are checked.
        sessions().startSession("Hall TV");

        ActivityController<TestCastActivity> castScreen = Robolectric.buildActivity(TestCastActivity.class).setup();
        click(castScreen.get().findViewById(R.id.start_cast_list));
        CastSession picked = sessions().startSession("Kitchen TV");
        // Exactly one message reaches the newly picked route, from the single screen that asked to
        // cast.
        assertEquals(1, picked.getSentMessages().size());
        assertEquals("Casting view from Hub HQ", notification().extras.getString(Notification.EXTRA_TITLE));
        // Destroying the cast screen must unregister it, or its greeting would also go to the next
        // session and the count below would be 2.
        castScreen.pause().stop().destroy();
        idle();

        ActivityController<LocalAccessActivity> page = Robolectric.buildActivity(LocalAccessActivity.class).setup();
        page.get().castHTML("https://" + HEART_IP + "/quiz", "Quiz night");
        idle();
        // Ending the session and starting another checks that the page's cast request is delivered
        // to the next session, and only once.
        sessions().endCurrentSession(true);
        CastSession next = sessions().startSession("Living Room TV");
        assertEquals(1, next.getSentMessages().size());
        assertEquals("Quiz night", new JSONObject(next.getSentMessages().get(0)[1]).getString("title"));

        // Once the page is destroyed too, no screen is left listening, so a fresh session receives
        // no message.
        page.pause().stop().destroy();
        sessions().endCurrentSession(true);
        assertTrue(sessions().startSession("Hall TV").getSentMessages().isEmpty());
    }
}
