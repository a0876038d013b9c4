package com.cyrazo.care;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * App-private key-value store for the session, the sign-in in progress and the pairing data. Each
 * value is kept as JSON text. Safe to use from the worker threads and the UI thread.
 */
final class SecureStore {
    private final SharedPreferences preferences;

    SecureStore(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("secure_store", Context.MODE_PRIVATE);
    }

    /**
     * Returns null when nothing is stored under key.
     */
    JSONObject get(String key) throws Exception {
        String value = preferences.getString(key, null);
        return value == null ? null : new JSONObject(value);
    }

    /**
     * A null value removes the key. Writes are committed at once, and a failed write throws, so a
     * caller can keep its in-memory state unchanged.
     */
    void put(String key, JSONObject value) throws Exception {
        SharedPreferences.Editor editor = preferences.edit();
        if (value == null) editor.remove(key);
        else editor.putString(key, value.toString());
        if (!editor.commit()) throw new Exception("無法保存資料");
    }
}
