/*
 * Immutable value describing the location provider state. It renders as a Map or a JSONObject
 * whose keys match the field names.
 */
package com.dorbefen.locationmanager.event;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Location provider state: services enabled, gps, network, permission status (PermissionStatus
 * codes) and accuracy authorization (AccuracyAuthorization codes).
 */
public final class ProviderChangeEvent {
    public final boolean enabled;
    public final boolean gps;
    public final boolean network;
    /**
     * A PermissionStatus code, stored without any range check.
     */
    public final int status;
    public final int accuracyAuthorization;

    public ProviderChangeEvent(boolean enabled, boolean gps, boolean network, int status, int accuracyAuthorization) {
        this.enabled = enabled;
        this.gps = gps;
        this.network = network;
        this.status = status;
        this.accuracyAuthorization = accuracyAuthorization;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("enabled", enabled);
        map.put("gps", gps);
        map.put("network", network);
        map.put("status", status);
        map.put("accuracyAuthorization", accuracyAuthorization);
        return map;
    }

    public JSONObject toJson() {
        // Built in one chain, so on a JSONException the partly filled object is dropped and an
        // empty one is returned. ActivityChangeEvent.toJson instead keeps what it had.
        try {
            return new JSONObject()
                    .put("enabled", enabled)
                    .put("gps", gps)
                    .put("network", network)
                    .put("status", status)
                    .put("accuracyAuthorization", accuracyAuthorization);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
