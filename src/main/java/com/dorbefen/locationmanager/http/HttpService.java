package com.dorbefen.locationmanager.http;

import android.content.Context;

import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.state.HttpState;
import com.dorbefen.locationmanager.internal.LocationStore;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/**
 * Uploads the stored locations to {@code http().url}. A flush runs on the caller's thread; records
 * are deleted from the store only when the server answers 2xx.
 */
public final class HttpService {
    public static volatile HttpService instance;

    public final Context context;

    public HttpService(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Double-checked locking on a volatile field, like DataStore.getInstance. The Context from the
     * first call creates the instance, and later calls ignore their argument.
     */
    public static HttpService getInstance(Context context) {
        HttpService result = instance;
        if (result == null) {
            synchronized (HttpService.class) {
                result = instance;
                if (result == null) {
                    result = new HttpService(context);
                    instance = result;
                }
            }
        }
        return result;
    }

    /**
     * Sends the stored records. Nothing happens without a url, or when the threshold is not
     * overridden and the store holds fewer records than a positive autoSyncThreshold. With
     * batchSync, one request of up to maxBatchSize records; without it, one
     * request per record until one fails. Synchronized so that two flushes never send the same
     * records.
     */
    public synchronized void flush(boolean overrideSyncThreshold) {
        HttpState http = TSConfig.getInstance(context).http();
        if (http.url == null || http.url.isEmpty()) return;
        LocationStore store = LocationStore.getInstance(context);
        if (!overrideSyncThreshold && http.autoSyncThreshold > 0
                && store.count() < http.autoSyncThreshold) {
            return;
        }
        if (http.batchSync) {
            Map<Long, JSONObject> records = store.read(http.maxBatchSize);
            if (!records.isEmpty()) send(http, new JSONArray(records.values()), records.keySet(), store);
            return;
        }
        for (Map.Entry<Long, JSONObject> record : store.read(0).entrySet()) {
            if (!send(http, record.getValue(), Collections.singleton(record.getKey()), store)) return;
        }
    }

    /**
     * One request whose body holds every entry of params plus rootProperty -> payload. Deletes the
     * ids from the store and returns true on a 2xx answer; otherwise keeps them and returns false.
     */
    private boolean send(HttpState http, Object payload, Collection<Long> ids, LocationStore store) {
        byte[] body;
        try {
            JSONObject json = new JSONObject();
            for (Iterator<String> keys = http.params.keys(); keys.hasNext(); ) {
                String key = keys.next();
                json.put(key, http.params.get(key));
            }
            json.put(http.rootProperty, payload);
            body = json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error("HTTP body could not be built: " + e.getMessage()), e);
            return false;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(http.url).openConnection();
            connection.setRequestMethod(http.method);
            connection.setRequestProperty("Content-Type", "application/json");
            for (Iterator<String> keys = http.headers.keys(); keys.hasNext(); ) {
                String key = keys.next();
                connection.setRequestProperty(key, http.headers.optString(key));
            }
            int timeout = Math.max(0, http.timeout);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            if (status >= 200 && status < 300) {
                store.delete(ids);
                TSLog.logger.info(TSLog.info("HTTP " + http.method + " " + status + ": sent "
                        + ids.size() + " record(s)"));
                return true;
            }
            TSLog.logger.warn(TSLog.warn("HTTP " + http.method + " " + status + ": kept "
                    + ids.size() + " record(s)"));
            return false;
        } catch (IOException e) {
            TSLog.logger.error(TSLog.error("HTTP " + http.method + " " + http.url + " failed: "
                    + e.getMessage() + "; kept " + ids.size() + " record(s)"));
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
