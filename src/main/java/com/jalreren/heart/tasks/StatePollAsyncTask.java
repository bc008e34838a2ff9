/*
 * Polls the Heart's update-progress endpoint on a worker thread and turns each answer into an
 * UpdateActivity State, which subclasses receive through onProgress on the UI thread. Connection
 * failures are read as the Heart rebooting and retried, and HTTP codes and the JSON state field
 * are mapped to States. Polling stops on an updated state, on cancellation, or when a sleep is
 * interrupted. The run flag, set false by onCancelled on the UI thread, links cancel() to the
 * polling loop.
 */
package com.jalreren.heart.tasks;

import android.util.Log;
import android.webkit.CookieManager;

import com.jalreren.heart.service.retrofitservice.AnimusService;
import com.jalreren.heart.ui.activity.UpdateActivity.State;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public abstract class StatePollAsyncTask extends RestTask<State, Void> {

    private static final String TAG = "StatePollAsync";

    private static final String DOWNLOADING = "downloading";
    private static final String INSTALLING = "installing";
    private static final String REBOOTING = "rebooting";
    private static final String FAILED = "failed";
    private static final String UPDATED = "updated";
    private static final String UPDATE_AVAILABLE = "update_available";

    /**
     * Milliseconds between polls and between retries, since the value is passed to Thread.sleep.
     */
    final private long INTERVAL;

    /**
     * Read on the worker thread and written on the UI thread; once it is false, no new poll or
     * retry starts.
     */
    private AtomicBoolean run = new AtomicBoolean(true);

    public StatePollAsyncTask(final String address, final long interval) {
        super(address);
        INTERVAL = interval;
    }

    @Override
    protected void onProgressUpdate(State... progress) {
        onProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<Void> data) {
        onDoneUpdate();
    }

    @Override
    public Void performRequest(AnimusService service) {
        // Cookies are read once per run, so a session cookie set later is not picked up until a
        // new task starts.
        String cookies = CookieManager.getInstance().getCookie(address);
        String state = "";
        while (true) {
            try {
                if (cookies == null)
                    cookies = "auth_token=1234";
                Call<String> call = service.getUpdateProgress(cookies);
                Log.d(TAG, "Polling at " + call.request().url().toString());
                if (isCancelled())
                    break;
                Response<String> response = null;
                while (run.get()) {
                    try {
                        // A Retrofit Call runs only once, so every attempt executes a fresh clone
                        // of the request.
                        call = call.clone();
                        response = call.execute();
                        break;
                    } catch (IOException e) {
                        Log.d(TAG, "Got a socket exception, rebooting");
                        publishProgress(State.REBOOTING);
                        Thread.sleep(INTERVAL);
                    }
                }
                // This only happens when run went false before any attempt succeeded, and it ends
                // polling.
                if (response == null)
                    break;

                switch (response.code()) {

                    case 200:
                        JSONObject jsonObject;
                        try {
                            jsonObject = new JSONObject(response.body());
                            state = jsonObject.getString("state");

                            Log.d(TAG, jsonObject.toString());

                            // State strings not listed here publish nothing, but they still
                            // replace state.
                            switch (state) {
                                case DOWNLOADING:
                                    publishProgress(State.DOWNLOADING);
                                    break;
                                case INSTALLING:
                                    publishProgress(State.INSTALLING);
                                    break;
                                case REBOOTING:
                                    publishProgress(State.REBOOTING);
                                    break;
                                case FAILED:
                                    publishProgress(State.FAILED);
                                    break;
                                case UPDATED:
                                    publishProgress(State.UPDATED);
                                    break;
                                case UPDATE_AVAILABLE:
                                    publishProgress(State.AVAILABLE);
                                    break;
                            }
                        } catch (JSONException e) {
                            Log.d(TAG, "Got a JSON exception");
                        }
                        break;
                    case 401:
                        Log.d(TAG, "Got 401");
                        publishProgress(State.UNAUTHORIZED);
                        break;
                    // These codes are handled like a connection failure: the Heart is taken to be
                    // rebooting.
                    case 404:
                    case 500:
                    case 503:
                        Log.d(TAG, "Got a " + response.code() + ", means rebooting");
                        publishProgress(State.REBOOTING);
                        break;
                    case 204:
                        publishProgress(State.SUCCESS);
                        break;
                    default:
                        Log.d(TAG, "Got unrecognized response code: " + response.code());
                }
                // The wait comes before the updated check, so after updated is seen the task still
                // sleeps one interval before finishing. state keeps the last 200 answer, so a
                // later 503 does not clear it.
                Thread.sleep(INTERVAL);
                if(state.equals(UPDATED))
                    break;
            } catch (InterruptedException e) {
                Log.d(TAG, "performRequest: Thread interrupted by Thread.sleep(INTERVAL)");
                break;
            }
            if(!run.get())
                break;
        }
        Log.d("tt", "finished poller");
        return null;
    }

    protected abstract void onProgress(State progress);

    /**
     * Hook for subclasses, empty by default.
     */
    protected void onDoneUpdate() {

    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        run.set(false);

    }
}
