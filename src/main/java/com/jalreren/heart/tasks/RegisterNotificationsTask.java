/*
 * Registers this phone's push token with the Heart by POSTing the token, a device ID and a device
 * name, sent with the session cookies and a fixed User-Agent. It uses a three-second timeout
 * instead of RestTask's one-second default. Its result is always null, so callers learn nothing
 * about success from it.
 */
package com.jalreren.heart.tasks;

import android.bluetooth.BluetoothAdapter;
import android.util.Log;

import com.jalreren.heart.service.retrofitservice.AnimusService;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Call;
import retrofit2.Response;

public class RegisterNotificationsTask extends RestTask<Void, Void> {

    public static final String TAG = "TokenTask";

    private static final String USER_AGENT = "Mozilla/5.0";

    private String token;
    private String cookies;
    private String deviceId;

    /**
     * Request body for getToken; Gson writes the fields under the JSON names token, device_id and
     * device_name.
     */
    public class DeviceData {
        @SerializedName("token")
        String token;

        @SerializedName("device_id")
        String id;

        @SerializedName("device_name")
        String name;

        DeviceData(String token, String id, String name) {
            this.token = token;
            this.id = id;
            this.name = name;
        }

    }

    public RegisterNotificationsTask(final String address, final String token, final String cookies, final String deviceId) {
        super(address, 3);
        this.token = token;
        this.cookies = cookies;
        this.deviceId = deviceId;
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<Void> result) {
        Log.i(TAG, "Successfully registered notifications with backend");
    }

    /**
     * Uses the Bluetooth adapter's name. getDefaultAdapter returns null on devices without
     * Bluetooth, and that case, like a null or empty name, falls back to "android device".
     */
    public static String getPhoneName() {
        BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
        if (myDevice != null && myDevice.getName() != null && !myDevice.getName().isEmpty()) {
            return myDevice.getName();
        }
        return "android device";
    }

    @Override
    public Void performRequest(AnimusService service) {
        try {
            DeviceData data = new DeviceData(token, deviceId, getPhoneName());

            Call<Void> call = service.getToken(cookies, USER_AGENT, data);
            Response<Void> response = call.execute();
            response.body();
        } catch(SocketTimeoutException e) {
            Log.e(TAG, "Couldn't register phone with notification endpoint");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
