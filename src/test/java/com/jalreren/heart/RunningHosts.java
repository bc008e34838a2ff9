package com.jalreren.heart;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.CloudStub;
import stubs.HeartStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the cloud stand-in runs, with the app's cloud setting pointing at it, and a
 * Heart stand-in is at hand; the app is driven as the system and the user would.
 */
public abstract class RunningHosts {

    public static final String API_HOST = "127.0.0.10";
    public static final String RAS_HOST = "127.0.0.11";
    public static final String HEART_IP = "127.0.0.2";

    protected CloudStub cloud;
    protected HeartStub heart;

    @Before
    public void startHosts() throws Exception {
        cloud = new CloudStub(API_HOST, RAS_HOST).start();
    }

    @After
    public void stopHosts() {
        cloud.stop();
        if (heart != null) heart.stop();
    }

    protected HeartStub startHeart() throws Exception {
        heart = new HeartStub(HEART_IP, "heart-1", "Lake House", "admin@home.example", cloud).start();
        return heart;
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static <T extends Activity> T open(Class<T> activity) {
        return open(activity, new Intent(app(), activity));
    }

    protected static <T extends Activity> T open(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        idle();
        return controller.get();
    }

    /** Lets the main thread run what is due, as it would between frames. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void click(View view) {
        view.performClick();
        idle();
    }

    /** Runs the main looper until the condition holds (requests answer on other threads). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void advance(Duration time) {
        ShadowLooper.idleMainLooper(time.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** The activity the app asked the system to start last. */
    protected static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }
}
