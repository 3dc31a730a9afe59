/*
 * The automation history: the latest entries, each with its time, kind and detail, kept as a
 * JSON array in the "screen_awake_state" file. The oldest entries go past MAX_ENTRIES.
 */
package com.talnotia.screenawake;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AwakeRuleHistory {
    static final int MAX_ENTRIES = 50;

    private AwakeRuleHistory() {
    }

    static synchronized void record(Context context, String kind, String detail) {
        SharedPreferences state = AppState.state(context);
        JSONArray entries;
        try {
            entries = new JSONArray(state.getString("rules_history", "[]"));
            entries.put(new JSONObject().put("at", System.currentTimeMillis()).put("kind", kind).put("detail", detail));
        } catch (JSONException damaged) {
            entries = new JSONArray();
        }
        while (entries.length() > MAX_ENTRIES) entries.remove(0);
        state.edit().putString("rules_history", entries.toString()).commit();
    }
}
