/*
 * Retrofit description of the Heart's REST endpoints; String results arrive as raw response text
 * for the caller to parse.
 */
package com.jalreren.heart.service.retrofitservice;

import com.jalreren.heart.tasks.RegisterNotificationsTask;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;

public interface AnimusService {

    /**
     * Paths start with a slash, so Retrofit resolves them from the host root and drops any path
     * given in the base address.
     */
    @GET("/rest/settings/remoteaccess")
    Call<String> getRemoteAccess(@Header("Cookie") String cookie);

    @GET("/rest/settings/updater/autoupdate")
    Call<String> getAutoUpdateEndpoint();

    @GET("/rest/heart")
    Call<String> getHeartRest();

    @PUT("/rest/settings/updater/autoupdate")
    Call<String> triggerInstallUpdate(@Body int triggerCode);

    @GET("/rest/settings/updater/progress")
    Call<String> getUpdateProgress(@Header("Cookie") String cookies);

    @POST("/rest/settings/notifications/tokens")
    Call<Void> getToken(@Header("Cookie") String cookies, @Header("User-Agent") String userAgent, @Body RegisterNotificationsTask.DeviceData data);

}
