/*
 * Runs each Heart check task against the running Heart over plain http, changing the Heart's state
 * between calls so both answers of each check are seen. check() builds a task around an
 * AtomicReference, executes it as the app would, and polls until the request has produced an
 * answer. Each helper subclasses one task so that its performRequest stores the result in that
 * reference before returning it. A task built with no address is expected to cancel itself.
 */
package com.jalreren.heart;

import com.jalreren.heart.service.retrofitservice.AnimusService;
import com.jalreren.heart.tasks.CheckRemoteAccessTask;
import com.jalreren.heart.tasks.IsHeartNewTask;
import com.jalreren.heart.tasks.IsHeartReachableTask;
import com.jalreren.heart.tasks.RestTask;
import com.jalreren.heart.tasks.TriggerInstallUpdateTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The Heart checks (tasks), each asked of the Heart stand-in in the states that decide its answer.
 */
@RunWith(RobolectricTestRunner.class)
public class HeartChecksTest extends RunningHosts {

    /**
     * The address every check is built with; it points at HEART_IP, where startHeart runs the
     * Heart.
     */
    private static final String ADDRESS = "http://" + HEART_IP;

    /** Runs the task as the app does and gives what its request found. */
    private static Boolean check(Function<AtomicReference<Boolean>, RestTask<Void, Boolean>> task) {
        // The reference starts null and only performRequest sets it, so null means the request
        // hasn't finished yet.
        AtomicReference<Boolean> answer = new AtomicReference<>();
        task.apply(answer).execute();
        waitFor(() -> answer.get() != null);
        return answer.get();
    }

    private static Boolean reachable() {
        // The same pattern is used by each helper below: the task's own request runs unchanged and
        // its Boolean is captured on the way out.
        return check(answer -> new IsHeartReachableTask(ADDRESS) {
            @Override
            public Boolean performRequest(AnimusService service) {
                answer.set(super.performRequest(service));
                return answer.get();
            }
        });
    }

    private static Boolean isNew() {
        return check(answer -> new IsHeartNewTask(ADDRESS) {
            @Override
            public Boolean performRequest(AnimusService service) {
                answer.set(super.performRequest(service));
                return answer.get();
            }
        });
    }

    private static Boolean remoteAccess(String cookie) {
        return check(answer -> new CheckRemoteAccessTask(ADDRESS, cookie) {
            @Override
            public Boolean performRequest(AnimusService service) {
                answer.set(super.performRequest(service));
                return answer.get();
            }
        });
    }

    private static Boolean triggerUpdate() {
        return check(answer -> new TriggerInstallUpdateTask(ADDRESS) {
            @Override
            public Boolean performRequest(AnimusService service) {
                answer.set(super.performRequest(service));
                return answer.get();
            }
        });
    }

    @Test
    public void heartChecksFollowTheHeartsState() throws Exception {
        startHeart();
        // The cookie carries a local token issued for a fresh account; the remote-access check
        // accepts it only while the Heart allows remote access, and an unknown token is refused.
        String cookie = "auth_app_token=" + heart.addLocalToken(heart.addAccount("1"));
        assertEquals(true, reachable());
        assertEquals(true, remoteAccess(cookie));
        assertEquals(false, remoteAccess("auth_app_token=unknown"));
        heart.remoteAccessEnabled = false;
        assertEquals(false, remoteAccess(cookie));

        // A full Heart is not new and refuses an update trigger; once lite, it counts as new,
        // accepts the trigger and starts updating.
        assertEquals(false, isNew());
        assertEquals(false, triggerUpdate());
        heart.lite = true;
        assertEquals(true, isNew());
        assertEquals(true, triggerUpdate());
        assertTrue(heart.isUpdating());

        heart.stop();
        // A stopped Heart makes the reachability check answer false rather than fail.
        assertEquals(false, reachable());
    }

    @Test
    public void aCheckWithoutAnAddressIsCancelled() {
        // With no address, the task cancels itself instead of making a request.
        IsHeartReachableTask task = new IsHeartReachableTask(null);
        task.execute();
        waitFor(task::isCancelled);
    }
}
