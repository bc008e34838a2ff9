/*
 * Static gateway for the app's HTTP calls to two hosts: the account API at BASE_URL and the
 * remote-access (RAS) service at RAS_URL. initApi must run first, because the shared Gson and the
 * Context used for the localized login error are set only there, and several methods use gson
 * directly. Each call builds a fresh AsyncHttpClient and tags it with the client header. Account
 * calls also carry a Bearer token from UserSessions. Raw response bytes are parsed into model
 * objects and handed to one of the callback interfaces. RAS calls go through buildCookies and send
 * the user's RAS token as a cookie rather than a header.
 */
package com.jalreren.heart.service.api;

import android.content.Context;
import android.util.Log;

import com.jalreren.heart.R;
import com.jalreren.heart.model.DeviceInfo;
import com.jalreren.heart.model.Heart;
import com.jalreren.heart.model.HeartCloudDTO;
import com.jalreren.heart.model.HeartStatusDTO;
import com.jalreren.heart.model.Token;
import com.jalreren.heart.model.User;
import com.jalreren.heart.model.UserSessions;
import com.jalreren.heart.utils.helper.InMemoryCookieStore;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.cookie.BasicClientCookie;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AnimusCloudAPI {
    /**
     * Each URL part can be overridden by a JVM system property with the same key. SCHEME is
     * prepended directly to a bare host, so it must carry its own separator, and the hosts must
     * have no trailing slash because every path starts with "/".
     */
    public static final String SCHEME = System.getProperty("animus.scheme", "https://");
    public static final String BASE_URL = System.getProperty("animus.base_url", "jalreren.com");
    public static final String RAS_URL = System.getProperty("animus.ras_url", "heart.jalreren.com");

    private static final String LOG_TAG = AnimusCloudAPI.class.getSimpleName();
    /**
     * Held statically for the whole process; only login reads it, to fetch the wrong-credentials
     * string.
     */
    private static Context mContext;
    /**
     * Shared parser created by initApi; login, generateOneTimeToken, authenticateToRAS,
     * getUserInfo, sendPhoneInfo and register dereference it without a null check.
     */
    private static Gson gson;

    public static void initApi(Context context){
        mContext = context;
        gson = new Gson();
    }

    /**
     * Joins scheme, account host and the trimmed path, so " /api/v1/me " becomes SCHEME + BASE_URL
     * + "/api/v1/me". Query strings that callers append to the path pass through exactly as
     * written.
     */
    private static String getAbsoluteUrl(String relativeUrl) {
        return SCHEME + AnimusCloudAPI.BASE_URL + relativeUrl.trim();
    }

    /**
     * Shared by the account GET calls, it relays both outcomes to responseHandler unchanged. A
     * null user sends no Authorization header. On a 401 it also calls logout with the same user
     * and a null callback, so the server session is ended without reporting back.
     */
    public static void get(final UserSessions user, String url, RequestParams params, final AsyncHttpResponseHandler responseHandler) {
        final AsyncHttpClient mClient = new AsyncHttpClient();
        mClient.addHeader(Constants.HEADER_ANIMUS, Constants.CLIENT);

        // todo: handle disconnected
        if(user != null) mClient.addHeader(Constants.HEADER_AUTHORIZATION, "Bearer " + user.getAccessToken());
        mClient.get(getAbsoluteUrl(url), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                responseHandler.onFailure(statusCode, headers, response, throwable);
                // Runs after the caller's handler, so the caller sees the failure before the
                // sign-out request starts; with a null user, logout returns without a request.
                if (statusCode == 401) logout(user, null);
            }
        });
    }

    /**
     * Same header and 401 rules as get, but params are form-encoded in a POST. register calls it
     * with a null user, so no token is sent, and a 401 then reaches logout with null, which makes
     * no request.
     */
    public static void post(final UserSessions user, String url, RequestParams rp,
                            final AsyncHttpResponseHandler responseHandler) {
        AsyncHttpClient mClient = new AsyncHttpClient();
        mClient.addHeader(Constants.HEADER_ANIMUS, Constants.CLIENT);

        // todo: handle disconnected
        if(user != null) mClient.addHeader(Constants.HEADER_AUTHORIZATION, "Bearer " + user.getAccessToken());
        mClient.post(getAbsoluteUrl(url), rp, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                responseHandler.onFailure(statusCode, headers, response, throwable);
                if (statusCode == 401) logout(user, null);
            }
        });
    }

    /**
     * Same header rules as get and post, but a 401 here only reaches the caller's onFailure and
     * does not call logout.
     */
    public static void put(final UserSessions user, String url, RequestParams rp, final AsyncHttpResponseHandler responseHandler) {
        AsyncHttpClient mClient = new AsyncHttpClient();
        mClient.addHeader(Constants.HEADER_ANIMUS, Constants.CLIENT);

        // todo: handle disconnected
        if(user != null) mClient.addHeader(Constants.HEADER_AUTHORIZATION, "Bearer " + user.getAccessToken());
        mClient.put(getAbsoluteUrl(url), rp, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                responseHandler.onFailure(statusCode, headers, response, throwable);
            }
        });
    }

    // user operations

    public static void login(String userName, String password, final LoginInterface loginInterface) {
        // Uses its own client with no Authorization header. The credentials are sent as a JSON
        // body rather than form params, and the reply is parsed into the UserSessions handed to
        // loginInterface.
        AsyncHttpClient mClient = new AsyncHttpClient();
        Map<String, String> postData = new HashMap<>();
        postData.put("email", userName);
        postData.put("password", password);

        // Needs gson from initApi; the map is serialized to an object with "email" and "password"
        // keys and encoded as UTF-8.
        StringEntity rp = new StringEntity(AnimusCloudAPI.gson.toJson(postData), "utf-8");

        mClient.addHeader(Constants.HEADER_ANIMUS, Constants.CLIENT);

        // The null first argument fills the Context slot of this post overload, and
        // CONTENT_TYPE_JSON sets the body's content type.
        mClient.post(null, getAbsoluteUrl("/api/v1/sign_in"), rp, Constants.CONTENT_TYPE_JSON, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    String rep = new String(response);
                    // Gson leaves fields that are absent from the JSON unset, so a reply without a
                    // token still produces a UserSessions; only malformed JSON reaches the catch
                    // below.
                    UserSessions user = new Gson().fromJson(rep, UserSessions.class);
                    loginInterface.onSuccess(user);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    // todo: fix error message
                    loginInterface.onError("Error occured");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                throwable.printStackTrace();
                Log.e(LOG_TAG, "code: " + statusCode, throwable);
                // A 401 maps to the localized wrong-credentials string from mContext; every other
                // code is shown with its number, e.g. "Failed to login. Error 500".
                if (statusCode == 401)
                    loginInterface.onError(mContext.getString(R.string.wrong_email_or_password));
                else loginInterface.onError("Failed to login. Error " + statusCode);
            }

        });
    }

    /**
     * Fetches the hearts linked to the account and converts each HeartCloudDTO to a Heart, keeping
     * server order. The guard reports a null user or a missing or empty token before any request
     * is made.
     */
    public static void getHearts(final UserSessions user, final GetHeartsInterface itf) {
        if (user == null || user.getAccessToken() == null || user.getAccessToken().isEmpty()) {
            itf.onError("user undefined", new Exception("user undefined"));
            return;
        }

        RequestParams rp = new RequestParams();
        // TypeToken captures the full generic type so that Gson can build HeartCloudDTO elements
        // despite erasure.
        final Type heartArrayListType = new TypeToken<ArrayList<HeartCloudDTO>>() {}.getType();
        get(user, "/api/v1/hearts", rp, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    String rep = new String(response);
                    ArrayList<HeartCloudDTO> hearts = new Gson().fromJson(rep, heartArrayListType);
                    ArrayList<Heart> heartArrayList = new ArrayList<>();
                    // An empty JSON array yields an empty list, which is still delivered through
                    // onSuccess.
                    for (HeartCloudDTO h : hearts) heartArrayList.add(h.toHeart());
                    itf.onSuccess(heartArrayList);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    itf.onError(e.getMessage(), e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                throwable.printStackTrace();
                Log.e(LOG_TAG, "code" + statusCode, throwable);
                // Because this goes through get, a 401 also triggers logout after this handler
                // returns.
                itf.onError(throwable.getMessage(), throwable);
            }

        });
    }

    /**
     * Same guard and parsing as getHearts against the scan endpoint; the two differ only in path,
     * so a parsing change must be made in both.
     */
    public static void getNearbyHearts(final UserSessions user, final GetHeartsInterface itf) {
        if (user == null || user.getAccessToken() == null || user.getAccessToken().isEmpty()) {
            itf.onError("user undefined", new Exception("user undefined"));
            return;
        }

        RequestParams rp = new RequestParams();
        final Type heartArrayListType = new TypeToken<ArrayList<HeartCloudDTO>>() {}.getType();
        get(user, "/api/v1/scan_hearts", rp, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    String rep = new String(response);
                    ArrayList<HeartCloudDTO> hearts = new Gson().fromJson(rep, heartArrayListType);
                    ArrayList<Heart> heartArrayList = new ArrayList<>();
                    for (HeartCloudDTO h : hearts) heartArrayList.add(h.toHeart());
                    itf.onSuccess(heartArrayList);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    itf.onError(e.getMessage(), e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                throwable.printStackTrace();
                Log.e(LOG_TAG, "code" + statusCode, throwable);
                itf.onError(throwable.getMessage(), throwable);
            }

        });
    }

    /**
     * Ends the server session with a DELETE. A null user or a missing or empty token counts as
     * already signed out and reports success without a request. itf may be null, which the 401
     * logouts in get and post rely on.
     */
    public static void logout(UserSessions user, final BasicInterface itf) {
        AsyncHttpClient mClient = new AsyncHttpClient();
        if(user == null || user.getAccessToken() == null || user.getAccessToken().isEmpty()) {
            if (itf != null) itf.onSuccess();
        } else {
            RequestParams rp = new RequestParams();
            mClient.addHeader(Constants.HEADER_ANIMUS, Constants.CLIENT);
            mClient.addHeader(Constants.HEADER_AUTHORIZATION, "Bearer " + user.getAccessToken());
            mClient.delete(getAbsoluteUrl("/api/v1/sign_out"), rp, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    if (itf != null) itf.onSuccess();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                    if (itf != null) itf.onError(throwable.getMessage());
                }
            });
        }
    }

    // todo; check if ras worked
    public static void generateOneTimeToken(
            final UserSessions user,
            final AuthInterface authInterface) {
        // Asks the account API for a one-time token and parses it into a Token. user must be
        // non-null, because its token is read without a check. A 401 goes to onUnAuthorized and
        // other failures go to onError with the exception text.
        AsyncHttpClient mClient = new AsyncHttpClient();
        mClient.addHeader(Constants.HEADER_ANIMUS, Constants.CLIENT);
        mClient.addHeader(Constants.HEADER_AUTHORIZATION, "Bearer " + user.getAccessToken());
        // Builds the URL itself instead of using getAbsoluteUrl; the result matches, except that
        // the path is not trimmed.
        mClient.post(SCHEME + BASE_URL + "/api/v1/me/otat", new RequestParams(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    String rep = new String(response);

                    Token token = gson.fromJson(rep, Token.class);
                    authInterface.onSuccess(token);

                } catch (JsonSyntaxException e) {
                    Log.d("Error", e.toString());

                    authInterface.onError("Couldn't parse response");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                throwable.printStackTrace();
                if (statusCode == 401)
                    authInterface.onUnAuthorized();
                else authInterface.onError(throwable.getMessage());
            }
        });
    }

    /**
     * Two-step RAS sign-in. It first obtains a one-time token from the account API, then passes it
     * as the token query parameter of a GET to RAS_URL and returns the Token parsed from that
     * reply. Errors from the first step are prefixed with "Failed otat: ", and a 401 at either
     * step goes to onUnAuthorized.
     */
    public static void authenticateToRAS(final UserSessions user, final AuthInterface rasAuth) {
        final AsyncHttpClient mClient = new AsyncHttpClient();
        mClient.addHeader(Constants.HEADER_ANIMUS, Constants.CLIENT);
        mClient.addHeader(Constants.HEADER_AUTHORIZATION, "Bearer " + user.getAccessToken());

        generateOneTimeToken(user, new AuthInterface() {
            @Override
            public void onSuccess(Token token) {
                // Reuses mClient, so this GET also carries the client and Bearer headers set
                // above; the Token parsed inside shadows the one-time token.
                mClient.get(SCHEME + RAS_URL + "/j3vma96ip9ay/auth/token_login?token=" + token.token, new RequestParams(), new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        try {
                            String rep = new String(response);

                            Token token = gson.fromJson(rep, Token.class);
                            rasAuth.onSuccess(token);
                        } catch (JsonSyntaxException e) {
                            Log.d("Error", e.toString());
                            rasAuth.onError("Couldn't parse response");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                        throwable.printStackTrace();
                        if (statusCode == 401)
                            rasAuth.onUnAuthorized();
                        else rasAuth.onError(throwable.getMessage());
                    }

                });
            }

            @Override
            public void onError(String message) {
                rasAuth.onError("Failed otat: " + message);
            }

            @Override
            public void onUnAuthorized() {
                rasAuth.onUnAuthorized();
            }
        });
    }

    /**
     * Loads the profile through get, so a 401 here also triggers logout. The reply is parsed into
     * a User with the shared gson.
     */
    public static void getUserInfo(final UserSessions user, final UserInfoInterface itf) {
        final AsyncHttpClient mClient = new AsyncHttpClient();
        mClient.addHeader(Constants.HEADER_ANIMUS, Constants.CLIENT);
        mClient.addHeader(Constants.HEADER_AUTHORIZATION, "Bearer " + user.getAccessToken());

        get(user, "/api/v1/me", new RequestParams(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    String rep = new String(response);
                    User data = gson.fromJson(rep, User.class);
                    itf.onSuccess(data);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    Log.d("Error", e.toString());
                    itf.onError(e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                throwable.printStackTrace();
                itf.onError(throwable.getMessage());
            }
        });
    }

    /**
     * Gives the client a new in-memory cookie store. It holds the RAS token cookie and, when heart
     * is non-null, a cookie with the heart's cloud id. Both cookies are scoped to RAS_URL and path
     * "/", so any request this client sends to that host carries them.
     */
    private static void buildCookies(AsyncHttpClient client, UserSessions user, Heart heart) {
        InMemoryCookieStore cookieStore = new InMemoryCookieStore();
        cookieStore.clear();

        BasicClientCookie rasKey = new BasicClientCookie(Constants.COOKIE_ANIMUSRAS_TOKEN, user.getRasToken());
        rasKey.setDomain(AnimusCloudAPI.RAS_URL);
        rasKey.setPath("/");
        cookieStore.addCookie(rasKey);

        if (heart != null) {
            // Concatenating with "" turns the cloud id into text, so id 7 becomes "7" and a null
            // id becomes "null".
            BasicClientCookie rasHeart = new BasicClientCookie(Constants.COOKIE_ANIMUSRAS_HEART, heart.getCloudId() + "");
            rasHeart.setDomain(AnimusCloudAPI.RAS_URL);
            rasHeart.setPath("/");
            cookieStore.addCookie(rasHeart);
        }

        // Set the cookie in the client
        client.setCookieStore(cookieStore);
    }

    /**
     * Posts the DeviceInfo as JSON to the RAS phone-settings endpoint, identified by the cookies
     * from buildCookies, including the selected heart, and not by a Bearer header. Failure codes
     * are mapped to connection states: 401 to unAuthenticated, 502 to offline, and anything else
     * to a generic error carrying the throwable.
     */
    public static void sendPhoneInfo(DeviceInfo device, final UserSessions user, final Heart heart, final HeartStatusInterface callback) {
        AsyncHttpClient client = new AsyncHttpClient();
        buildCookies(client, user, heart);
        client.addHeader(Constants.HEADER_ANIMUS, Constants.CLIENT);
        final StringEntity rp = new StringEntity(gson.toJson(device), "utf-8");
        client.post(null, SCHEME + RAS_URL + "/rest/settings/phones", rp, Constants.CONTENT_TYPE_JSON, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                callback.online();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                if (statusCode == 401)
                    callback.unAuthenticated();
                else if (statusCode == 502)
                    callback.offline();
                else callback.onError("Could not connect to Heart", throwable);
            }
        });
    }

    /**
     * Reads the status of the hearts from the RAS host using only the token cookie (heart is null)
     * and converts each HeartStatusDTO to a Heart. Every failure, whatever its status code, goes
     * to onError with a fixed message.
     */
    public static void getHeartsStatus(final UserSessions user, final GetHeartsInterface callback) {
        AsyncHttpClient client = new AsyncHttpClient();
        buildCookies(client, user, null);
        client.addHeader(Constants.HEADER_ANIMUS, Constants.CLIENT);
        final Type heartArrayListType = new TypeToken< ArrayList<HeartStatusDTO> >() {}.getType();
        client.get(SCHEME + RAS_URL + "/j3vma96ip9ay/hearts/status", new RequestParams(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    String rep = new String(response);
                    ArrayList<HeartStatusDTO> hearts = new Gson().fromJson(rep, heartArrayListType);
                    ArrayList<Heart> heartArrayList = new ArrayList<>();

                    for(HeartStatusDTO hs : hearts) {
                        heartArrayList.add(hs.toHeart());
                    }

                    callback.onSuccess(heartArrayList);
                } catch (JsonSyntaxException e) {
                    callback.onError("Failed parsing hearts", e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                callback.onError("error get hearts status", throwable);
            }
        });
    }

    /**
     * Creates an account from form-encoded fields through post with no user, so no token is sent.
     * On success the body is parsed into a generic JsonElement and passed to the onSuccess
     * overload that takes a body.
     */
    public static void register(
            String name,
            String email,
            String password,
            String confirmPassword,
            final BasicInterface itf) {
        RequestParams rp = new RequestParams();
        rp.add("name", name);
        rp.add("email", email);
        rp.add("password", password);
        rp.add("password_confirmation", confirmPassword);

        post(null,"/api/v1/register", rp, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String rep = new String(response);
                JsonElement data = gson.fromJson(rep, JsonElement.class);
                itf.onSuccess(data);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                throwable.printStackTrace();
                if(itf != null) itf.onError("Failed to register new account");
            }
        });

    }

    public static void forgotPassword(
            String email,
            final BasicInterface itf) {
        // Uses its own client with no token and asks the server to start a password reset for the
        // email. Only a 200 counts as success, so a 204, which still arrives in onSuccess, is
        // reported as "invalid status code".
        AsyncHttpClient mClient = new AsyncHttpClient();
        RequestParams rp = new RequestParams();
        rp.add("email", email);

        mClient.addHeader(Constants.HEADER_ANIMUS, Constants.CLIENT);

        mClient.post(getAbsoluteUrl("/api/v1/password/new"), rp, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                if (statusCode == 200) itf.onSuccess();
                else itf.onError("invalid status code");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                itf.onError(throwable.getMessage());
            }
        });

    }

    public static void verifyResetPasswordToken(String token, final BasicInterface itf) {
        // Checks a reset token with a GET that carries the token in the query. A 404 is reported
        // as "Token not valid", and, as in forgotPassword, only a 200 counts as success.
        AsyncHttpClient mClient = new AsyncHttpClient();

        mClient.addHeader(Constants.HEADER_ANIMUS, Constants.CLIENT);

        mClient.get(getAbsoluteUrl("/api/v1/password/edit?token=" + token), new RequestParams(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                if (statusCode == 200) itf.onSuccess();
                else itf.onError("invalid status code");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                if (statusCode == 404) itf.onError("Token not valid");
                else itf.onError(throwable.getMessage());
            }
        });

    }

    public static void updateNewPassword(String newPassword, String passwordConfirmation, String token, final BasicInterface itf) {
        // Sends the new password with a PUT to the same path and token query used by verification,
        // with both password fields form-encoded. It builds its own client rather than using put,
        // so no Authorization header is sent.
        AsyncHttpClient mClient = new AsyncHttpClient();

        RequestParams rp = new RequestParams();
        rp.add("password", newPassword);
        rp.add("password_confirmation", passwordConfirmation);

        mClient.addHeader(Constants.HEADER_ANIMUS, Constants.CLIENT);

        mClient.put(getAbsoluteUrl("/api/v1/password/edit?token=" + token), rp, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                if (statusCode == 200) itf.onSuccess();
                else itf.onError("Invalid response");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                throwable.printStackTrace();
                itf.onError(throwable.getMessage());
            }
        });

    }

    public static void unlinkHeart(final UserSessions user, final Heart heart, final BasicInterface itf) {
        // Deletes the account's link to a heart, identified by cloud id. A null user fails early.
        // A heart without a cloud id is treated as already unlinked and reports success without a
        // request.
        AsyncHttpClient mClient = new AsyncHttpClient();
        if(user == null || user.getAccessToken().isEmpty()) {
            itf.onError("user null");
            return;
        }
        if (heart == null || heart.getCloudId() == null) {
            itf.onSuccess();
            return;
        }

        mClient.addHeader(Constants.HEADER_AUTHORIZATION, "Bearer " + user.getAccessToken());
        mClient.addHeader(Constants.HEADER_ANIMUS, Constants.CLIENT);

        RequestParams rp = new RequestParams();
        // The cloud id is appended to the path, so id 42 targets /api/v1/hearts/42.
        mClient.delete(getAbsoluteUrl("/api/v1/hearts/"+heart.getCloudId()), rp, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                itf.onSuccess();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                itf.onError(throwable.getMessage());
                throwable.printStackTrace();
            }
        });
    }
}
