/*
 * Each public call builds a fresh client through client(), which reads this Heart's IP, token and
 * secret at that moment. The call sends to getAbsoluteUrl(path) with either a shared handler
 * (tokenHandler, basicHandler, userHandler) or an inline one, and each handler turns the HTTP
 * outcome into one of the callback interfaces. Sync and Async pairs share one private method and
 * differ only in the client type. A token or secret stored on the Heart therefore reaches only
 * requests started after it was stored.
 */
package com.jalreren.heart.service.api;

import android.util.Log;

import com.jalreren.heart.model.DeviceInfo;
import com.jalreren.heart.model.Heart;
import com.jalreren.heart.model.HeartLocalDTO;
import com.jalreren.heart.model.Token;
import com.jalreren.heart.model.User;
import com.jalreren.heart.model.UserRegistrationDTO;
import com.jalreren.heart.model.UserSessions;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

/**
 * Client of one Heart's own REST API, at http://<heart ip>. Async calls answer on the caller's
 * looper; Sync calls answer on the calling thread before they return. The phone is known to the
 * Heart by the local auth token (auth_app_token cookie, as the WebView sends it) and, before it has
 * one, by the secret of its account on the Heart.
 */
public class HeartAPI {
    private static final String LOG_TAG = HeartAPI.class.getSimpleName();
    /**
     * The value sent is name=token in the Cookie header, the same form a browser sends.
     */
    private static final String COOKIE_AUTH_TOKEN = "auth_app_token";
    private static final String HEADER_SECRET = "X-Heart-Secret";

    /**
     * This is read on every request, so a new IP, token or secret on this Heart shows up on the
     * next call.
     */
    private final Heart heart;
    /**
     * One Gson serves both request bodies and answers.
     */
    private final Gson gson = new Gson();

    public HeartAPI(Heart heart) {
        this.heart = heart;
    }

    private String getAbsoluteUrl(String relativeUrl) {
        return "http://" + heart.getHeartIp() + relativeUrl;
    }

    /**
     * The Heart is on the local network, so a failed request is reported at once, not retried.
     */
    private AsyncHttpClient client(boolean sync, int timeoutSeconds) {
        // SyncHttpClient runs the handler on this thread before the request call returns. A new
        // client per request means headers never carry over from an earlier state of the Heart.
        AsyncHttpClient mClient = sync ? new SyncHttpClient() : new AsyncHttpClient();
        // No retries, and no pause between them.
        mClient.setMaxRetriesAndTimeout(0, 0);
        // Seconds become milliseconds, so 5 gives 5000. Zero or less keeps the library default
        // timeout.
        if (timeoutSeconds > 0) mClient.setTimeout(timeoutSeconds * 1000);
        mClient.addHeader(Constants.HEADER_ANIMUS, Constants.CLIENT);
        // Each credential header is sent only when the Heart holds that value, so before a token
        // exists the secret header is the phone's only credential.
        if (heart.getLocalAuthToken() != null)
            mClient.addHeader(Constants.HEADER_COOKIE, COOKIE_AUTH_TOKEN + "=" + heart.getLocalAuthToken());
        if (heart.getLocalAuthSecret() != null) mClient.addHeader(HEADER_SECRET, heart.getLocalAuthSecret());
        return mClient;
    }

    /**
     * This is the JSON of any object in UTF-8, always paired with Constants.CONTENT_TYPE_JSON at
     * the post.
     */
    private StringEntity json(Object body) {
        return new StringEntity(gson.toJson(body), "utf-8");
    }

    /**
     * This gives, for example, {"user":{"id":"7","email":...},"user_id":"7"}. Without a session,
     * "user_id" is left out. Gson turns a null info into JSON null.
     */
    private JsonObject userBody(UserSessions user, User info) {
        JsonObject body = new JsonObject();
        body.add("user", gson.toJsonTree(info));
        if (user != null) body.addProperty("user_id", user.getUserId());
        return body;
    }

    // Heart info

    public RequestHandle getHeartInfoAsync(final HeartInterface itf, int timeoutSeconds) {
        // Only the async form returns the RequestHandle, which a caller can keep to cancel the
        // request.
        return getHeartInfo(false, itf, timeoutSeconds);
    }

    public void getHeartInfoSync(final HeartInterface itf, int timeoutSeconds) {
        getHeartInfo(true, itf, timeoutSeconds);
    }

    private RequestHandle getHeartInfo(boolean sync, final HeartInterface itf, int timeoutSeconds) {
        // A 2xx answer counts as a Heart only if it parses and carries an id. Another web server
        // on that IP therefore ends in onError, not onSuccess.
        return client(sync, timeoutSeconds).get(getAbsoluteUrl("/rest/heart"), new RequestParams(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    HeartLocalDTO dto = gson.fromJson(new String(response), HeartLocalDTO.class);
                    if (dto == null || dto.id == null) itf.onError("Not a Heart", new Exception("Not a Heart"));
                    else itf.onSuccess(dto.toHeart());
                } catch (JsonSyntaxException e) {
                    // A body that isn't JSON reports the parser's message.
                    itf.onError(e.getMessage(), e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                // Non-2xx answers and unreachable hosts are reported alike. The status is only
                // logged.
                Log.d(LOG_TAG, "code: " + statusCode);
                itf.onError("Heart not reachable", throwable);
            }
        });
    }

    // phone

    public void sendPhoneInfoAsync(DeviceInfo deviceInfo, final AuthInterface itf) {
        sendPhoneInfo(false, deviceInfo, itf);
    }

    public void sendPhoneInfoSync(DeviceInfo deviceInfo, final AuthInterface itf) {
        sendPhoneInfo(true, deviceInfo, itf);
    }

    private void sendPhoneInfo(boolean sync, DeviceInfo deviceInfo, final AuthInterface itf) {
        // Timeout 0 keeps the library default. The answer goes through tokenHandler, so a 401
        // reaches onUnAuthorized.
        client(sync, 0).post(null, getAbsoluteUrl("/rest/settings/phones"), json(deviceInfo), Constants.CONTENT_TYPE_JSON, tokenHandler(itf));
    }

    /**
     * 2xx gives the Token of the body (null for an empty one), 401 onUnAuthorized, the rest onError.
     */
    private AsyncHttpResponseHandler tokenHandler(final AuthInterface itf) {
        // Gson yields null for an empty body, so onSuccess can receive null. Callers must check
        // for it.
        return new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    itf.onSuccess(gson.fromJson(new String(response), Token.class));
                } catch (JsonSyntaxException e) {
                    itf.onError("Couldn't parse response");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                // A 401 gets its own callback so the caller can tell an unknown cookie or secret
                // apart from other failures.
                if (statusCode == 401) itf.onUnAuthorized();
                else itf.onError("code " + statusCode + ": " + throwable.getMessage());
            }
        };
    }

    /**
     * The body is ignored: any 2xx is success. These calls only ask whether the Heart accepts the
     * request.
     */
    private AsyncHttpResponseHandler basicHandler(final BasicInterface itf) {
        return new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                itf.onSuccess();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                itf.onError("code " + statusCode + ": " + throwable.getMessage());
            }
        };
    }

    /**
     * Unlike tokenHandler, a 401 here is only an onError with the code in its message.
     */
    private AsyncHttpResponseHandler userHandler(final UserInfoInterface itf) {
        return new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    itf.onSuccess(gson.fromJson(new String(response), User.class));
                } catch (JsonSyntaxException e) {
                    itf.onError("Couldn't parse response");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                itf.onError("code " + statusCode + ": " + throwable.getMessage());
            }
        };
    }

    // update

    /**
     * Answers only while the Heart still needs its full install (LITE).
     */
    public void getAutoUpdateInfoSync(final BasicInterface itf) {
        // The sync client has already run basicHandler when this returns. A non-2xx answer ends in
        // onError.
        client(true, 0).get(getAbsoluteUrl("/rest/settings/updater/autoupdate"), new RequestParams(), basicHandler(itf));
    }

    public void triggerAutoUpdateAsync(final BasicInterface itf) {
        // A plain-text PUT to the same path the check uses starts the update.
        client(false, 0).put(null, getAbsoluteUrl("/rest/settings/updater/autoupdate"), new StringEntity("0", "utf-8"), "text/plain", basicHandler(itf));
    }

    // users of the Heart

    /**
     * Whether the Heart has an account for this phone's secret.
     */
    public void hasAlreadyAccountSync(final BasicInterface itf) {
        // Success means any 2xx answer. The phone is identified by the secret header client()
        // adds.
        client(true, 0).get(getAbsoluteUrl("/rest/users/account"), new RequestParams(), basicHandler(itf));
    }

    /**
     * Creates the user's account on the Heart; the one-time token lets the Heart link itself to the
     * user's cloud account. The answer carries the account's credentials.
     */
    public void registerNewUserAsync(UserSessions user, User info, Token oneTimeToken, final UserRegistrationInterface itf) {
        JsonObject body = userBody(user, info);
        // The token is optional. Without it the body carries only the user and user_id.
        if (oneTimeToken != null) body.addProperty("token", oneTimeToken.token);
        client(false, 0).post(null, getAbsoluteUrl("/rest/users"), json(body), Constants.CONTENT_TYPE_JSON, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    UserRegistrationDTO registration = gson.fromJson(new String(response), UserRegistrationDTO.class);
                    // A 2xx answer without credentials counts as a failure, so onSuccess always
                    // gets credentials.
                    if (registration == null || registration.credentials == null) itf.onError("No credentials");
                    else itf.onSuccess(registration);
                } catch (JsonSyntaxException e) {
                    itf.onError("Couldn't parse response");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                itf.onError("code " + statusCode + ": " + throwable.getMessage());
            }
        });
    }

    /**
     * Has the Heart send a PIN to its admin; answers the admin.
     */
    public void sendPinToAdminAsync(UserSessions user, User info, final UserInfoInterface itf) {
        // The body is the same userBody as for remote users. Only the path differs.
        client(false, 0).post(null, getAbsoluteUrl("/rest/users/pin"), json(userBody(user, info)), Constants.CONTENT_TYPE_JSON, userHandler(itf));
    }

    /**
     * Trades the admin's PIN for the phone's local auth token.
     */
    public void authenticateWithPinAsync(UserSessions user, String pin, final AuthInterface itf) {
        JsonObject body = new JsonObject();
        // The body is {"pin": pin}. Success gives the Token, and a wrong PIN answered with 401
        // goes to onUnAuthorized.
        body.addProperty("pin", pin);
        client(false, 0).post(null, getAbsoluteUrl("/rest/auth/pin"), json(body), Constants.CONTENT_TYPE_JSON, tokenHandler(itf));
    }

    /**
     * Grants the cloud user remote access to this Heart.
     */
    public void addRemoteUserAsync(UserSessions user, User info, final UserInfoInterface itf) {
        // The answer is parsed as the granted User. Any non-2xx, 401 included, goes to onError.
        client(false, 0).post(null, getAbsoluteUrl("/rest/users/remote"), json(userBody(user, info)), Constants.CONTENT_TYPE_JSON, userHandler(itf));
    }
}
