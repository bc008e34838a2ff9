/*
 * Asks the Heart, with the user's session cookie, whether remote access is turned on, and answers
 * false for every outcome except a 200 whose JSON has enabled set to true.
 */
package com.jalreren.heart.tasks;

import android.util.Log;

import com.jalreren.heart.service.retrofitservice.AnimusService;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class CheckRemoteAccessTask extends RestTask<Void, Boolean> {

    private static final String TAG = "RemoteAccessTask";
    private String sessionCookie;

    public CheckRemoteAccessTask(String address, String sessionCookie) {
        super(address);
        this.sessionCookie = sessionCookie;
    }

    @Override
    public Boolean performRequest(AnimusService service) {
        try {
            Call<String> call = service.getRemoteAccess(sessionCookie);
            final Response<String> response = call.execute();
            // 401 and 404 mean no access; other codes are logged and, like network or JSON errors,
            // also yield false.
            switch (response.code()) {
                case 200:
                    JSONObject jsonObject = new JSONObject(response.body());
                    // A body without the enabled key counts as disabled rather than raising a
                    // JSONException.
                    return jsonObject.has("enabled") && jsonObject.getBoolean("enabled");
                case 404:
                case 401:
                    return false;
            }
            Log.i(TAG, "Unknown response code: " + response.code());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
}
