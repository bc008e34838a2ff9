/*
 * Reports true only when the Heart answers the auto-update settings endpoint with status 200; any
 * other code, or an IOException such as one from the one-second default timeout, gives false.
 */
package com.jalreren.heart.tasks;

import android.util.Log;

import com.jalreren.heart.service.retrofitservice.AnimusService;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class IsHeartNewTask extends RestTask<Void, Boolean> {

    protected static final String TAG = "IsHeartNewTask";

    public IsHeartNewTask(final String address) {
        super(address);
    }

    @Override
    public Boolean performRequest(AnimusService service) {
        try {
            Call<String> call = service.getAutoUpdateEndpoint();
            final Response<String> response = call.execute();
            // Logs whether the task was cancelled while the request ran.
            Log.d(TAG, "Done executing the request " + TAG + ", cancelled=" + isCancelled());

            return response.code() == 200;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

}
