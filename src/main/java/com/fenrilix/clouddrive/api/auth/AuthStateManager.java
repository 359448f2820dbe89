package com.fenrilix.clouddrive.api.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import net.openid.appauth.AuthState;

import org.json.JSONException;

/**
 * Keeps the one AppAuth state of the app, in memory and in the "AuthState" preferences, so a
 * session survives a restart. getCurrent() never returns null.
 */
public class AuthStateManager {
    private static final String TAG = "AuthStateManager";
    private static final String STORE_NAME = "AuthState";
    private static final String KEY_STATE = "state";

    private static AuthStateManager instance;

    private final SharedPreferences prefs;
    private AuthState current;

    private AuthStateManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized AuthStateManager getInstance(Context context) {
        if (instance == null) {
            instance = new AuthStateManager(context);
        }
        return instance;
    }

    public synchronized AuthState getCurrent() {
        if (current == null) {
            current = readState();
        }
        return current;
    }

    /**
     * Stores the given state; null forgets the session.
     */
    public synchronized AuthState replace(AuthState state) {
        if (state == null) {
            prefs.edit().remove(KEY_STATE).commit();
            current = new AuthState();
        } else {
            prefs.edit().putString(KEY_STATE, state.jsonSerializeString()).commit();
            current = state;
        }
        return current;
    }

    private AuthState readState() {
        String stored = prefs.getString(KEY_STATE, null);
        if (stored != null) {
            try {
                return AuthState.jsonDeserialize(stored);
            } catch (JSONException e) {
                Log.w(TAG, "Stored auth state is unreadable, starting without one", e);
            }
        }
        return new AuthState();
    }
}
