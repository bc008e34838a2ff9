/*
 * Checks whether a Heart answers GET /rest/heart with status 200 within RestTask's default
 * one-second timeouts.
 */
package com.jalreren.heart.tasks;

import android.util.Log;

import com.jalreren.heart.service.retrofitservice.AnimusService;

import retrofit2.Call;
import retrofit2.Response;

public class IsHeartReachableTask extends RestTask<Void, Boolean> {

    protected static final String TAG = "HeartReachTask";

    public IsHeartReachableTask(final String address) {
        super(address);
    }

    @Override
    public Boolean performRequest(AnimusService service) {
        try {
            Log.d(TAG, "Executing the request isHeartReachableTask");
            Call<String> call = service.getHeartRest();
            final Response<String> response = call.execute();
            Log.d(TAG, "Done executing the request isHeartReachableTask, cancelled=" + isCancelled());
            return response.code() == 200;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
