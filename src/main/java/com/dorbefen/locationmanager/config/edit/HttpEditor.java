/*
 * Collects overrides for the "http" group and normalises some of them as the inherited build
 * passes each field through adjustValue. The method is trimmed and upper-cased, a non-positive
 * timeout falls back to the spec default, and headers or params given as a Map become a
 * JSONObject. Setters store raw values and return the editor for chaining.
 */
package com.dorbefen.locationmanager.config.edit;

import com.dorbefen.locationmanager.config.meta.FieldIndex;
import com.dorbefen.locationmanager.config.meta.SpecIndex;
import com.dorbefen.locationmanager.config.state.HttpState;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP group (flat) typed editor.
 */
public final class HttpEditor extends AbstractGroupEditor<HttpState> {

    public HttpEditor(HttpState base) {
        this(base, true);
    }

    public HttpEditor(HttpState base, boolean trackExplicit) {
        super("http", base, trackExplicit);
    }

    public HttpEditor setAutoSync(boolean v) {
        put("autoSync", v);
        return this;
    }

    public HttpEditor setAutoSyncThreshold(int v) {
        put("autoSyncThreshold", v);
        return this;
    }

    public HttpEditor setBatchSync(boolean v) {
        put("batchSync", v);
        return this;
    }

    public HttpEditor setDisableAutoSyncOnCellular(boolean v) {
        put("disableAutoSyncOnCellular", v);
        return this;
    }

    /**
     * Accepts any type: adjustValue converts a Map to a JSONObject and keeps a JSONObject, and
     * anything else reaches coercion unchanged.
     */
    public HttpEditor setHeaders(Object v) {
        put("headers", v);
        return this;
    }

    public HttpEditor setMaxBatchSize(int v) {
        put("maxBatchSize", v);
        return this;
    }

    public HttpEditor setMethod(String v) {
        put("method", v);
        return this;
    }

    public HttpEditor setParams(Object v) {
        put("params", v);
        return this;
    }

    public HttpEditor setRootProperty(String v) {
        put("rootProperty", v);
        return this;
    }

    public HttpEditor setTimeout(int v) {
        put("timeout", v);
        return this;
    }

    public HttpEditor setUrl(String v) {
        put("url", v);
        return this;
    }

    @Override
    public Object adjustValue(FieldIndex.Meta meta, Object currentValue) {
        // A null value, whether it comes from an override or the base field, skips all
        // normalisation and goes on to coercion as null.
        if (currentValue == null) return null;
        switch (meta.key) {
            case "method": {
                // For example " post " becomes "POST".
                currentValue = String.valueOf(currentValue).trim().toUpperCase();
                break;
            }
            case "timeout": {
                // Coercion to Long is only for the check: a Long of 0 or less, such as 0 or -5, is
                // replaced by the field's spec default int, and any other value is kept as it was.
                Object l = SpecIndex.coerce(currentValue, Long.class);
                if (l instanceof Long && ((Long) l).longValue() <= 0L) {
                    currentValue = meta.spec.defaultInt();
                }
                break;
            }
            case "headers":
            case "params": {
                if (currentValue instanceof JSONObject) {
                    // already a JSONObject
                } else if (currentValue instanceof Map) {
                    // Each entry is copied with its key turned into a String and its value wrapped
                    // by JSONObject.wrap; an entry whose put throws JSONException is skipped
                    // instead of failing the build.
                    JSONObject vj = new JSONObject();
                    for (Map.Entry<?, ?> e : ((Map<?, ?>) currentValue).entrySet()) {
                        try {
                            vj.put(String.valueOf(e.getKey()), JSONObject.wrap(e.getValue()));
                        } catch (JSONException ignore) {}
                    }
                    currentValue = vj;
                }
            }
        }
        return currentValue;
    }
}
