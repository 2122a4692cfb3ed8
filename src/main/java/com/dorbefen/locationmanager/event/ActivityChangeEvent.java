/*
 * Carries a motion activity name and its confidence, and renders them as a Map or a JSONObject
 * under the same two keys, "activity" and "confidence".
 */
package com.dorbefen.locationmanager.event;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Motion activity change posted to subscribers. */
public final class ActivityChangeEvent {
    public final String activityName;
    public final int confidence;

    public ActivityChangeEvent(String activityName, int confidence) {
        this.activityName = activityName;
        this.confidence = confidence;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("activity", activityName);
        map.put("confidence", confidence);
        return map;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("activity", activityName);
            json.put("confidence", confidence);
        } catch (JSONException ignored) {}
        return json;
    }
}
