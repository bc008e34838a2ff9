/*
 * Stores the signed-in user, their sessions, their list of hearts, the latest chosen heart and an
 * updating heart as Gson JSON strings in one private SharedPreferences file. Each user's heart
 * list sits under a key built from the user id, so every heart read or write first decodes the
 * stored user to find that key. Writes decode the whole list, change it in memory and write the
 * whole list back, merging entries that share a heart id through handleUpdate. A listener
 * registered through registerHeartListListener is told each time the current user's list key
 * changes.
 */
package com.jalreren.heart.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalreren.heart.api.OnHeartListChange;
import com.jalreren.heart.model.Heart;
import com.jalreren.heart.model.User;
import com.jalreren.heart.model.UserSessions;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

public class AnimusPreferences {
    
    /**
     * Keys inside the animus_home file; the heart list key is PREFERENCE_PREFIX_KEY_HEARTS plus
     * the user id.
     */
    private static String PREFERENCE_KEY_USER = "user_json";
    private static String PREFERENCE_NAME = "animus_home";
    private static String PREFERENCE_LATEST_HEART = "latest_heart";
    private static String PREFERENCE_PREFIX_KEY_HEARTS = "hearts_";
    private static String PREFERENCE_USER_SESSIONS = "user_sessions";
    private static String UPDATING_HEART = "updating_heart";
    private static String UPDATING_FROM_REMOTE = "up_from_remote";

    private SharedPreferences mPreferences;

    private Gson mGson = new Gson();
    /**
     * The TypeToken keeps the generic element type, so Gson builds Heart objects instead of plain
     * maps.
     */
    private Type heartListType = new TypeToken<ArrayList<Heart>>(){}.getType();

    /**
     * Keeps the heart-list listener referenced, because SharedPreferences holds listeners only
     * weakly, and lets unRegisterHeartListListener remove it.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener onChangeListener;

    public AnimusPreferences(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

        SharedPreferences.OnSharedPreferenceChangeListener changeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

            }

        };

        mPreferences.registerOnSharedPreferenceChangeListener(changeListener);
    }

    /**
     * When stored sessions carry a user id that differs from the new user's id, the latest heart
     * and the sessions are cleared before the user is saved. With no stored sessions or no id in
     * them, nothing is reset. Saving the user also changes the key heartPath returns.
     */
    public void setUser(User user) {
        UserSessions sessions = getUserSessions();
        if (sessions != null && sessions.getUserId() != null) {
            if (!sessions.getUserId().equals(user.getId())) {
                //We change user, therefore must reset any latest shared values.
                setLatestHeart(null);
                setSessions(new UserSessions());
            }
        }
        mPreferences.edit().putString(PREFERENCE_KEY_USER, mGson.toJson(user)).apply();
    }

    /**
     * With no stored user the new one is saved as is; otherwise the stored user is merged with it
     * through mergeValues and the result goes through setUser's id check.
     */
    public void updateUser(User user) {
        User currentUser = getUser();
        if (currentUser == null) {
            setUser(user);
        } else {
            currentUser = currentUser.mergeValues(user);
            setUser(currentUser);
        }
    }

    public void setSessions(UserSessions sessions) {
        mPreferences.edit().putString(PREFERENCE_USER_SESSIONS, mGson.toJson(sessions)).apply();
    }

    public UserSessions getUserSessions() {
        return getUserSessions(this.mPreferences);
    }

    /**
     * Returns null when the key is absent, holds an empty string, or holds JSON that cannot be
     * parsed; a parse error is only printed.
     */
    public UserSessions getUserSessions(SharedPreferences preferences) {
        String userJson = preferences.getString(PREFERENCE_USER_SESSIONS, null);
        UserSessions sessions = null;
        if (userJson != null && !userJson.isEmpty()) {
            try {
                sessions = mGson.fromJson(userJson, UserSessions.class);
            } catch (JsonSyntaxException ex) {
                ex.printStackTrace();
            }

        }
        return sessions;
    }

    public User getUser() {
        return getUser(this.mPreferences);
    }

    private User getUser(SharedPreferences preferences) {
        String userJson = preferences.getString(PREFERENCE_KEY_USER, null);
        User user = null;
        if (userJson != null && !userJson.isEmpty()) {
            try {
                user = mGson.fromJson(userJson, User.class);
            } catch (JsonSyntaxException ex) {
                ex.printStackTrace();
            }

        }
        return user;
    }

    /**
     * No catch here, so stored JSON that cannot be parsed throws JsonSyntaxException to the
     * caller.
     */
    public Heart getLatestHeart() {
        String heartJson = mPreferences.getString(PREFERENCE_LATEST_HEART, null);
        if (heartJson == null) {
            return null;
        }
        return mGson.fromJson(heartJson, Heart.class);
    }

    /**
     * Sets latest heart, when null is passed, it will delete the current entry.
     * @param heart
     */
    public void setLatestHeart(Heart heart) {
        String json = null;
        if (heart != null) json = mGson.toJson(heart);
        // Putting a null string removes the key, so passing null clears the latest heart.
        mPreferences.edit().putString(PREFERENCE_LATEST_HEART, json).apply();
    }

    public ArrayList<Heart> getHearts() {
        return getHearts(this.mPreferences);
    }

    /**
     * Only the list string is read from the given preferences; the user check and the key come
     * from this object's own preferences. The result is an empty list when there is no user, no
     * entry, JSON that cannot be parsed, or a JSON null.
     */
    public ArrayList<Heart> getHearts(SharedPreferences preferences) {
        User user = getUser();
        ArrayList<Heart> hearts = new ArrayList<>();
        if (user == null) {
            return hearts;
        }
        String heartJson = preferences.getString(heartPath(), null);
        if (heartJson == null) {
            return hearts;
        }
        try {
            hearts = mGson.fromJson(heartJson, heartListType);
        } catch (JsonSyntaxException ex) {
            ex.printStackTrace();
        }

        // Gson returns null for a stored JSON null, so this keeps the result non-null; a parse
        // error instead keeps the empty list made above.
        if (hearts == null) {
            hearts = new ArrayList<>();
        }
        return hearts;
    }

    /**
     * Sets every stored heart offline and rewrites the whole list, which notifies any registered
     * heart-list listener.
     */
    public void setAllOffline() {
        ArrayList<Heart> hearts = getHearts();
        for (Heart heart:hearts) {
            heart.setOnline(false);
        }
        mPreferences.edit().putString(heartPath(), mGson.toJson(hearts)).apply();
    }

    public String heartPath() {
        return heartPath(this.mPreferences);
    }

    /**
     * A user whose id is 42 gives "hearts_42"; with no stored user the key is "hearts_-1".
     */
    private String heartPath(SharedPreferences preferences) {
        User user = getUser(preferences);
        String path = user != null ? user.getId() : "-1";
        return PREFERENCE_PREFIX_KEY_HEARTS + path;
    }

    /**
     * The latest heart is replaced with the incoming heart itself when the ids match, while the
     * list gets the merged entry. The latest heart is written before the list.
     */
    public void addOrUpdateHeart(Heart heart) {
        ArrayList<Heart> hearts = handleUpdate(getHearts(), heart);

        Heart latestHeart = getLatestHeart();
        if (latestHeart != null) {
            if (latestHeart.getHeartId().equals(heart.getHeartId())) {
                setLatestHeart(heart);
            }
        }

        mPreferences.edit().putString(heartPath(), mGson.toJson(hearts)).apply();
    }

    /**
     * Every entry whose id equals the incoming id is replaced by its merge with it; if none match,
     * the heart is appended. For [A(id 1), B(id 2)], an incoming id 2 replaces B with
     * B.mergeValues(it), while an incoming id 3 makes the list three long.
     */
    private ArrayList<Heart> handleUpdate(ArrayList<Heart> hearts, Heart heart) {
        if (hearts == null) {
            hearts = new ArrayList<>();
        }
        ListIterator<Heart> iterator = hearts.listIterator();
        boolean update = false;
        while (iterator.hasNext()) {
            Heart sheart = iterator.next();
            if (sheart.getHeartId().equals(heart.getHeartId())) {
                // we have a match, we update to the latest.
                update = true;
                iterator.set(sheart.mergeValues(heart));
            }
        }

        if (!update) {
            hearts.add(heart);
        }
        return hearts;
    }

    /**
     * A null array changes nothing. Hearts are merged in array order with one write at the end,
     * and the latest heart is not refreshed here.
     */
    public void addOrUpdateHearts(ArrayList<Heart> heartArray) {

        if (heartArray != null) {
            ArrayList<Heart> hearts = getHearts();
            for (Heart heart : heartArray) {
                hearts = handleUpdate(hearts, heart);
            }
            mPreferences.edit().putString(heartPath(), mGson.toJson(hearts)).apply();
        }
    }

    public void registerHeartListListener(OnHeartListChange listener) {
        onChangeListener = (sharedPreferences, key) -> {
            // The key is rebuilt on each change, so after the user changes the listener follows
            // the new user's list.
            if (key.equals(heartPath(sharedPreferences))) {
                ArrayList<Heart> hearts = getHearts(sharedPreferences);
                if (listener != null) listener.onChange(hearts);

            }
        };
        mPreferences.registerOnSharedPreferenceChangeListener(onChangeListener);
    }

    public void unRegisterHeartListListener() {
        if (onChangeListener != null) {
            mPreferences.unregisterOnSharedPreferenceChangeListener(onChangeListener);
            onChangeListener = null;
        }
    }

    /**
     * Removes every entry with the heart's id, not only the first one, then writes the list back.
     */
    public void removeHeart(Heart heart) {
        ArrayList<Heart> hearts = getHearts();
        Iterator<Heart> itr = hearts.iterator();
        while (itr.hasNext()) {
            Heart loopHeart = itr.next();
            if (loopHeart.getHeartId().equals(heart.getHeartId())) {
                itr.remove();
            }
        }
        mPreferences.edit().putString(heartPath(), mGson.toJson(hearts)).apply();
    }

    /**
     * A null heart removes the stored entry, and a null fromRemote is stored as false. The two
     * values are applied as separate edits.
     */
    public void setUpdatingHeart(Heart heart, Boolean fromRemote) {

        if (heart != null) {
            mPreferences.edit().putString(UPDATING_HEART, mGson.toJson(heart)).apply();
        } else {
            mPreferences.edit().putString(UPDATING_HEART, null).apply();
        }

        if (fromRemote != null) {
            mPreferences.edit().putBoolean(UPDATING_FROM_REMOTE, fromRemote).apply();
        } else {
            mPreferences.edit().putBoolean(UPDATING_FROM_REMOTE, false).apply();
        }
    }

    public Heart getUpdatingHeart() {
        String heartJson = mPreferences.getString(UPDATING_HEART, null);
        if (heartJson == null) {
            return null;
        }
        return mGson.fromJson(heartJson, Heart.class);
    }

    public Boolean getUpdateFromRemote() {
        // Returns false when nothing has been stored yet.
        return mPreferences.getBoolean(UPDATING_FROM_REMOTE, false);
    }
}
