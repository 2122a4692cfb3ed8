/*
 * Immutable snapshot of the "http" settings, which HttpService.flush reads on every call.
 * FieldIndex pairs @CtorOrder with the public constructor by parameter type, so the names, the
 * fields and the signature must be kept in step.
 */
package com.dorbefen.locationmanager.config.state;

import com.dorbefen.locationmanager.config.meta.ConfigGroup;
import com.dorbefen.locationmanager.config.meta.ConfigProp;
import com.dorbefen.locationmanager.config.meta.ConfigSpec;
import com.dorbefen.locationmanager.config.meta.CtorOrder;

import org.json.JSONObject;

/**
 * HTTP group snapshot: where and how stored locations are uploaded. timeout is in milliseconds;
 * an empty url disables uploads; maxBatchSize 0 or less sends every record in one batch.
 */
@ConfigGroup("http")
@CtorOrder({
        "autoSync", "autoSyncThreshold", "batchSync", "disableAutoSyncOnCellular", "headers",
        "maxBatchSize", "method", "params", "rootProperty", "timeout", "url"
})
public final class HttpState {
	@ConfigProp(flat = "autoSync",                  group = "http")
	@ConfigSpec(defaultBoolean = true, hasDefaultBoolean = true) public final boolean autoSync;
	// The default 0 turns the threshold off. flush applies it only when it is positive, and then
	// waits until the store holds at least this many records unless told to override.
	@ConfigProp(flat = "autoSyncThreshold",         group = "http")
	@ConfigSpec(defaultInt = 0, hasDefaultInt = true) public final int autoSyncThreshold;
	@ConfigProp(flat = "batchSync",                 group = "http")
	@ConfigSpec(defaultBoolean = false, hasDefaultBoolean = true) public final boolean batchSync;
	@ConfigProp(flat = "disableAutoSyncOnCellular", group = "http")
	@ConfigSpec(defaultBoolean = false, hasDefaultBoolean = true) public final boolean disableAutoSyncOnCellular;
	// Each key becomes a request header through optString. defaultFor gives a new empty
	// JSONObject, so there are no extra headers by default.
	@ConfigProp(flat = "headers",                   group = "http")
	@ConfigSpec(hasDefaultMap = true) public final JSONObject headers;
	@ConfigProp(flat = "maxBatchSize",              group = "http")
	@ConfigSpec(defaultInt = -1, hasDefaultInt = true) public final int maxBatchSize;
	@ConfigProp(flat = "method",                    group = "http")
	@ConfigSpec(defaultString = "POST", hasDefaultString = true) public final String method;
	// Copied key by key into the top level of every request body; a param named like rootProperty
	// is overwritten by the payload, which is put last.
	@ConfigProp(flat = "params",                    group = "http")
	@ConfigSpec(hasDefaultMap = true) public final JSONObject params;
	@ConfigProp(flat = "rootProperty",              group = "http")
	@ConfigSpec(defaultString = "location", hasDefaultString = true) public final String rootProperty;
	// Milliseconds, used for both the connect and read timeouts. send clamps a negative value to
	// 0, which HttpURLConnection treats as no timeout.
	@ConfigProp(flat = "timeout",                   group = "http")
	@ConfigSpec(defaultInt = 60000, hasDefaultInt = true) public final int timeout;
	@ConfigProp(flat = "url",                       group = "http")
	@ConfigSpec(defaultString = "", hasDefaultString = true) public final String url;

	public HttpState(
			boolean autoSync, int autoSyncThreshold, boolean batchSync, boolean
			disableAutoSyncOnCellular, JSONObject headers, int maxBatchSize, String method, JSONObject
			params, String rootProperty, int timeout, String url) {
		this.autoSync = autoSync;
		this.autoSyncThreshold = autoSyncThreshold;
		this.batchSync = batchSync;
		this.disableAutoSyncOnCellular = disableAutoSyncOnCellular;
		this.headers = headers;
		this.maxBatchSize = maxBatchSize;
		this.method = method;
		this.params = params;
		this.rootProperty = rootProperty;
		this.timeout = timeout;
		this.url = url;
	}
}
