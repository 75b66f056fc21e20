package com.sysavo.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** Keeps the access token and this install's device id in SharedPreferences. */
final class SessionStore {
    private final SharedPreferences preferences;
    SessionStore(Context context) { preferences = context.getSharedPreferences("session", Context.MODE_PRIVATE); }
    String token() { return preferences.getString("token", null); }
    /** A null token signs out by removing the stored one. */
    void token(String token) {
        if (token == null) preferences.edit().remove("token").apply(); else preferences.edit().putString("token", token).apply();
    }
    /** Made once at random, then kept for every later call. */
    synchronized String deviceId() {
        String id = preferences.getString("device_id", null);
        if (id == null) { id = UUID.randomUUID().toString(); preferences.edit().putString("device_id", id).apply(); }
        return id;
    }
}
