/*
 * Base for one-shot REST calls to a Heart. On the AsyncTask worker thread, doInBackground builds a
 * fresh Retrofit client for the given address and hands it to the subclass's performRequest. It
 * then wraps either the returned value or any thrown exception in an AsyncTaskResult for the UI
 * thread.
 */
package com.jalreren.heart.tasks;

import android.os.AsyncTask;

import com.jalreren.heart.service.retrofitservice.AnimusService;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public abstract class RestTask<T, U> extends AsyncTask<Void, T, AsyncTaskResult<U>> {

    private static final String TAG = "RestTask";

    /**
     * Seconds, used for both connect and read timeouts unless a subclass passes its own.
     */
    private static final int DEFAULT_TIMEOUT = 1;

    protected String address;
    private int timeoutSeconds;

    public RestTask(final String address) {
        this(address, DEFAULT_TIMEOUT);
    }

    public RestTask(final String address, final int timeoutSeconds) {
        super();
        this.address = address;
        this.timeoutSeconds = timeoutSeconds;
    }

    public abstract U performRequest(AnimusService service);

    @Override
    protected AsyncTaskResult<U> doInBackground(Void... params) {
        U result;
        try {
            // Without an address the task cancels itself and returns an empty result, so AsyncTask
            // runs onCancelled instead of onPostExecute.
            if (address == null) {
                cancel(true);
                return new AsyncTaskResult<U>();
            }

            HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
            httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
            OkHttpClient httpClient = new OkHttpClient
                    .Builder()
                    .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
                    .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                    .addInterceptor(httpLoggingInterceptor)
                    .build();

            // The scalars converter is registered first, so String and primitive bodies are sent
            // and read as plain text; the int sent by triggerInstallUpdate is one example. Other
            // types, such as DeviceData, fall through to Gson.
            final AnimusService service = new Retrofit.Builder()
                    .baseUrl(address)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClient)
                    .build()
                    .create(AnimusService.class);

            result = performRequest(service);
        } catch (Exception e) {
            return new AsyncTaskResult<>(e);
        }

        return new AsyncTaskResult<>(result);
    }

}
