package com.jalreren.heart;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jalreren.heart.model.Heart;
import com.jalreren.heart.model.Token;
import com.jalreren.heart.model.User;
import com.jalreren.heart.model.UserSessions;
import com.jalreren.heart.service.api.AnimusCloudAPI;
import com.jalreren.heart.service.api.AuthInterface;
import com.jalreren.heart.service.api.LoginInterface;
import com.jalreren.heart.service.api.UserInfoInterface;
import com.jalreren.heart.utils.AnimusPreferences;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.CloudStub;
import stubs.HeartStub;
import stubs.StubServer;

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
        startProcess();
    }

    /**
     * What the system does when it starts the app's process and Robolectric doesn't: it creates the
     * manifest's content providers (Firebase's among them). The phone also has a device id.
     */
    @SuppressWarnings("unchecked")
    protected static void startProcess() throws Exception {
        PackageInfo info = app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : info.providers) {
            Robolectric.setupContentProvider((Class<ContentProvider>) Class.forName(provider.name), provider.authority);
        }
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "phone-1");
    }

    @After
    public void stopHosts() {
        cloud.stop();
        if (heart != null) heart.stop();
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
    }

    /** The phone trusts a stand-in's certificate for its https calls (as the page trusts the Heart's by fingerprint). */
    protected static void trust(File keyStore) {
        System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(StubServer.STORE_PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    protected HeartStub startHeart() throws Exception {
        heart = new HeartStub(HEART_IP, "heart-1", "Lake House", "admin@home.example", cloud).start();
        return heart;
    }

    /** The running Heart as the app stores it once the phone has logged in to it with a PIN. */
    protected Heart loggedInHeart() throws Exception {
        Heart known = found(startHeart());
        known.setLocalAuthSecret(heart.addAccount("1"));
        known.setLocalAuthToken(heart.addLocalToken(known.getLocalAuthSecret()));
        return known;
    }

    /** The user's running Heart as the cloud lists it, latest. */
    protected Heart cloudHeart(CloudStub.Account account) throws Exception {
        cloud.link(startHeart(), account.id);
        Heart linked = found(heart);
        linked.setCloudId(heart.cloudId);
        prefs().addOrUpdateHeart(linked);
        prefs().setLatestHeart(linked);
        return linked;
    }

    /** The Heart as the app stores it once found at its IP. */
    protected static Heart found(HeartStub device) {
        return new Heart(device.id, device.name, device.path, device.ip, device.fingerprint, device.fwVersion, device.osVersion);
    }

    /** The phone's active network is Wi-Fi (Robolectric's default is mobile data). */
    protected static void onWifi() {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static <T extends Activity> T open(Class<T> activity) {
        return open(activity, new Intent(app(), activity));
    }

    protected static <T extends Activity> T open(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup().windowFocusChanged(true);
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
        waitFor(condition, Duration.ofSeconds(15));
    }

    protected static void waitFor(BooleanSupplier condition, Duration timeout) {
        long end = System.currentTimeMillis() + timeout.toMillis();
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
        ShadowLooper.idleMainLooper(time.toMillis(), TimeUnit.MILLISECONDS);
    }

    /** All the texts of the dialog shown last (title, message, buttons). */
    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return "";
        StringBuilder texts = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** A button of the dialog shown last. */
    protected static Button dialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog) return ((AlertDialog) dialog).getButton(which);
        return ((android.app.AlertDialog) dialog).getButton(which);
    }

    protected static void clickDialogButton(int which) {
        click(dialogButton(which));
    }

    /** A cloud account, logged in through the app's cloud client, stored as LoginActivity stores it. */
    protected CloudStub.Account signedIn() {
        CloudStub.Account account = cloud.addAccount("ann@home.example", "secret1", "Ann");
        final UserSessions[] session = new UserSessions[1];
        final User[] user = new User[1];
        final boolean[] ras = new boolean[1];
        AnimusCloudAPI.login(account.email, account.password, new LoginInterface() {
            @Override
            public void onSuccess(UserSessions s) {
                session[0] = s;
            }

            @Override
            public void onError(String msg) {
                throw new AssertionError(msg);
            }
        });
        waitFor(() -> session[0] != null);
        AnimusCloudAPI.getUserInfo(session[0], new UserInfoInterface() {
            @Override
            public void onSuccess(User u) {
                user[0] = u;
            }

            @Override
            public void onError(String msg) {
                throw new AssertionError(msg);
            }
        });
        waitFor(() -> user[0] != null);
        session[0].setUserId(user[0].getId());
        AnimusCloudAPI.authenticateToRAS(session[0], new AuthInterface() {
            @Override
            public void onSuccess(Token token) {
                session[0].setRasToken(token.token);
                ras[0] = true;
            }

            @Override
            public void onError(String msg) {
                throw new AssertionError(msg);
            }

            @Override
            public void onUnAuthorized() {
                throw new AssertionError("unauthorized");
            }
        });
        waitFor(() -> ras[0]);
        prefs().setSessions(session[0]);
        prefs().setUser(user[0]);
        return account;
    }

    protected static AnimusPreferences prefs() {
        return new AnimusPreferences(app());
    }

    /** Waits until the app has started that activity; gives its intent. */
    protected static Intent waitForStart(Class<?> activity) {
        Intent[] intent = new Intent[1];
        waitFor(() -> {
            try {
                intent[0] = started(activity);
                return true;
            } catch (AssertionError notYet) {
                return false;
            }
        });
        return intent[0];
    }

    /** The intent of the latest start of that activity, of all the starts so far (which it consumes). */
    protected static Intent started(Class<?> activity) {
        Intent found = null;
        for (Intent intent; (intent = shadowOf(app()).getNextStartedActivity()) != null; ) {
            if (found == null && intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName())) {
                found = intent;
            }
        }
        if (found == null) throw new AssertionError(activity.getSimpleName() + " was not started");
        return found;
    }
}
