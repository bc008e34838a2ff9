/*
 * Asks the Heart to install its update by PUTting 0 to the auto-update endpoint, and reports true
 * only for a 200 answer.
 */
package com.jalreren.heart.tasks;

import android.util.Log;

import com.jalreren.heart.service.retrofitservice.AnimusService;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class TriggerInstallUpdateTask extends RestTask<Void, Boolean> {

    private static final String TAG = "TriggerUpdateTask:";

    public TriggerInstallUpdateTask(final String address) {
        super(address);
    }

    @Override
    public Boolean performRequest(AnimusService service) {
        try {
            // The int body goes through the scalars converter, so the request body is the plain
            // text 0. An IOException gives false, while other exceptions reach RestTask's result.
            Call<String> call = service.triggerInstallUpdate(0);
            final Response<String> response = call.execute();
            Log.d(TAG, "Executing triggerInstallUpdate. Response code: " + response.code());
            return response.code() == 200;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

}
