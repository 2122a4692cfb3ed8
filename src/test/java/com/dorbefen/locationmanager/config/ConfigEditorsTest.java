/*
 * Robolectric tests of the config editors. Each editor builds a group state from a base state,
 * config.apply stores it and returns it, and the tests check what library code such as
 * StationaryExitGuard, LocationRequestProcessor and ForegroundNotifications reads afterwards. They
 * also pin the rules in the editors: the filter policy follows desiredAccuracy, the CL accuracy
 * scale is used, HTTP values are normalized, strings maps are copied, and coercion failures name
 * the group. Every test starts from TestSupport.reset(), so TSConfig begins at its defaults.
 */
package com.dorbefen.locationmanager.config;

import static org.junit.Assert.*;

import android.app.Notification;
import android.content.Context;

import com.dorbefen.locationmanager.TestSupport;
import com.dorbefen.locationmanager.config.edit.*;
import com.dorbefen.locationmanager.config.state.*;
import com.dorbefen.locationmanager.geofence.StationaryExitGuard;
import com.dorbefen.locationmanager.internal.ForegroundNotifications;
import com.dorbefen.locationmanager.location.LocationRequestProcessor;

import java.util.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigEditorsTest {
    private Context context;
    private TSConfig config;

    @Before
    public void setUp() {
        // reset drops the previous TSConfig singleton, so the default values asserted below hold.
        context = TestSupport.reset();
        config = TSConfig.getInstance(context);
    }

    @Test
    public void editorsBuildSnapshotsThatTheLibraryRunsOn() {
        assertEquals(25, config.geo().stationaryRadius);

        config.apply(new GeoEditor(config.geo()).setStationaryRadius(300).setStopTimeout(2));
        config.apply(new HttpEditor(config.http()).setUrl("http://127.0.0.1:1/").setMethod(" put "));
        config.apply(new NotificationEditor(config.notification()).setTitle("Tracking"));
        // An anonymous subclass names its own group, "activity", and sets a field by key through
        // put.
        config.apply(new AbstractGroupEditor<ActivityState>("activity", config.activity()) { }
                .put("triggerActivities", "walking"));

        GeoState geo = config.geo();
        assertEquals(2L, geo.stopTimeout);
        // Fields that were not edited keep their defaults, here desiredAccuracy 100 and below
        // autoSync and channelId.
        assertEquals(100, geo.desiredAccuracy);
        // Two identical fixes are enough to read the radius that the guard takes from the applied
        // config.
        assertEquals(300f, StationaryExitGuard.evaluate(config, TestSupport.at(0, 5), TestSupport.at(0, 5)).radius, 0f);
        // The method " put " is trimmed and upper-cased to "PUT".
        assertEquals("PUT", config.http().method);
        assertEquals("http://127.0.0.1:1/", config.http().url);
        assertTrue(config.http().autoSync);
        assertEquals("Tracking", config.notification().title);
        assertEquals("bggeo", config.notification().channelId);
        assertEquals("walking", config.activity().triggerActivities);
        // Applying edits does not enable tracking.
        assertFalse(config.getEnabled());
    }

    @Test
    public void geoFilterFollowsJsonBaseAndPassThroughRules() throws Exception {
        GeoState defaults = config.geo();
        assertEquals(1, defaults.filter.policy);
        GeoState precise = new GeoEditor(defaults).setDesiredAccuracy(102).build();
        assertEquals(102, precise.desiredAccuracy);
        // With no explicit filter, desiredAccuracy 102 turns the policy into PassThrough (0).
        assertEquals(0, precise.filter.policy);
        assertEquals(1, new GeoEditor(defaults).setDesiredAccuracy(100).build().filter.policy);
        // An explicit filter set on the editor wins over the accuracy rule, even when the accuracy
        // is set afterwards.
        assertEquals(1, new GeoEditor(defaults).setFilter(new JSONObject()).setDesiredAccuracy(102).build().filter.policy);
        // An empty filter JSON keeps the base's policy, here 0 from precise, and the string "1" is
        // coerced to 1.
        assertEquals(0, new GeoEditor(precise).setFilter(new JSONObject()).build().filter.policy);
        assertEquals(1, new GeoEditor(precise).setFilter(new JSONObject().put("policy", "1")).build().filter.policy);
        GeoEditor viaFilter = new GeoEditor(defaults);
        // Editing through the filter() sub-editor reaches the built state the same way setFilter
        // does.
        viaFilter.filter().setPolicy(0);
        assertEquals(0, viaFilter.build().filter.policy);
        GeoState reset = new GeoEditor(precise).setDesiredAccuracyToDefault().build();
        assertEquals(100, reset.desiredAccuracy);
        // Resetting the accuracy to its default does not restore the Adjust policy.
        assertEquals(0, reset.filter.policy);
    }

    @Test
    public void clAccuracyIsStoredOnTheClScaleAndRequestedAsAndroidPriority() {
        GeoState defaults = config.geo();
        config.apply(new GeoEditor(defaults).setUseCLLocationAccuracy(true));
        assertEquals(100, LocationRequestProcessor.resolvePriority(context));
        GeoState coarse = config.apply(new GeoEditor(defaults).setUseCLLocationAccuracy(true).setDesiredAccuracy(105));
        // The value 105 is stored on the CL scale as 1000, sets PassThrough, and is requested as
        // priority 105.
        assertEquals(1000, coarse.desiredAccuracy);
        assertEquals(0, coarse.filter.policy);
        assertEquals(105, LocationRequestProcessor.resolvePriority(context));
        assertEquals(1, new GeoEditor(defaults).setUseCLLocationAccuracy(true).setDesiredAccuracy(0).build().filter.policy);
        // Under CL accuracy the default is stored as -1, while the requested priority goes back to
        // 100.
        assertEquals(-1, config.apply(new GeoEditor(coarse).setDesiredAccuracyToDefault()).desiredAccuracy);
        assertEquals(100, LocationRequestProcessor.resolvePriority(context));
    }

    @Test
    public void httpEditorNormalizesTimeoutAndMaps() throws Exception {
        HttpState base = new HttpEditor(config.http()).setTimeout(1500).build();
        // Nested maps end up as nested JSON objects in params.
        HttpState http = new HttpEditor(base).setTimeout(0).setHeaders(Map.of("Authorization", "Bearer t"))
                .setParams(Map.of("device", Map.of("id", 7))).build();
        // A timeout of 0 becomes 60000 rather than the base's 1500, and a timeout left unset keeps
        // 1500.
        assertEquals(60000, http.timeout);
        assertEquals("Bearer t", http.headers.getString("Authorization"));
        assertEquals(7, http.params.getJSONObject("device").getInt("id"));
        assertEquals(1500, new HttpEditor(base).setUrl("http://x/").build().timeout);
    }

    @Test
    public void notificationEditorCopiesStringsAndTheNotificationShowsTheState() {
        NotificationState base = config.apply(new NotificationEditor(config.notification()).setString("stop", "Stop"));
        NotificationState next = config.apply(new NotificationEditor(base).setString("pause", "Pause")
                .setActions("stop", "pause").setText("Running"));
        // The next editor copies strings, so adding "pause" leaves the base state's map unchanged.
        assertEquals(Map.of("stop", "Stop"), base.strings);
        assertEquals(Map.of("stop", "Stop", "pause", "Pause"), next.strings);
        assertEquals(List.of("stop", "pause"), next.actions);
        // The notification is built from the stored state, with the new text and the default
        // channel.
        Notification notification = ForegroundNotifications.buildNotification(context);
        assertEquals("Running", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("bggeo", notification.getChannelId());
    }

    @Test
    public void uncoercibleValuesFailNamingTheGroup() {
        RuntimeException geo = assertThrows(RuntimeException.class,
                () -> new GeoEditor(config.geo()).put("desiredAccuracy", "high").build());
        // The message names the group as 'geolocation'.
        assertTrue(geo.getMessage(), geo.getMessage().contains("'geolocation'"));
        RuntimeException http = assertThrows(RuntimeException.class,
                () -> config.apply(new HttpEditor(config.http()).put("timeout", "soon")));
        assertTrue(http.getMessage(), http.getMessage().contains("'http'"));
        // A failed apply leaves the stored http state unchanged.
        assertEquals(60000, config.http().timeout);
    }
}
