package com.dorbefen.locationmanager.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Context;

import com.dorbefen.locationmanager.TestSupport;
import com.dorbefen.locationmanager.config.edit.AbstractGroupEditor;
import com.dorbefen.locationmanager.config.edit.GeoEditor;
import com.dorbefen.locationmanager.config.edit.HttpEditor;
import com.dorbefen.locationmanager.config.edit.NotificationEditor;
import com.dorbefen.locationmanager.config.state.ActivityState;
import com.dorbefen.locationmanager.config.state.GeoState;
import com.dorbefen.locationmanager.config.state.HttpState;
import com.dorbefen.locationmanager.config.state.LocationFilterState;
import com.dorbefen.locationmanager.config.state.NotificationState;
import com.dorbefen.locationmanager.geofence.StationaryExitGuard;
import com.dorbefen.locationmanager.internal.ForegroundNotifications;
import com.dorbefen.locationmanager.location.LocationRequestProcessor;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigEditorsTest {
    private Context context;

    @Before
    public void setUp() {
        context = TestSupport.reset();
    }

    @Test
    public void editorsBuildSnapshotsThatTheLibraryRunsOn() {
        TSConfig config = TSConfig.getInstance(context);
        assertEquals(25, config.geo().stationaryRadius);

        config.apply(new GeoEditor(config.geo()).setStationaryRadius(300).setStopTimeout(2));
        config.apply(new HttpEditor(config.http()).setUrl("http://127.0.0.1:1/").setMethod(" put "));
        config.apply(new NotificationEditor(config.notification()).setTitle("Tracking"));
        config.apply(new AbstractGroupEditor<ActivityState>("activity", config.activity()) { }
                .put("triggerActivities", "walking"));

        GeoState geo = TSConfig.getInstance(context).geo();
        assertEquals(300, geo.stationaryRadius);
        assertEquals(2L, geo.stopTimeout);
        assertEquals(100, geo.desiredAccuracy);
        assertEquals(300f, StationaryExitGuard.evaluate(config, TestSupport.location(1, 1, 5),
                TestSupport.location(1, 1, 5)).radius, 0f);
        assertEquals("PUT", config.http().method);
        assertEquals("http://127.0.0.1:1/", config.http().url);
        assertTrue(config.http().autoSync);
        assertEquals("Tracking", config.notification().title);
        assertEquals("bggeo", config.notification().channelId);
        assertEquals("walking", config.activity().triggerActivities);
        assertFalse(config.getEnabled());
    }

    @Test
    public void geoFilterFollowsJsonBaseAndPassThroughRules() throws Exception {
        GeoState defaults = TSConfig.getInstance(context).geo();
        assertEquals(1, defaults.filter.policy);
        GeoState precise = new GeoEditor(defaults).setDesiredAccuracy(102).build();
        assertEquals(102, precise.desiredAccuracy);
        assertEquals(0, precise.filter.policy);
        assertEquals(25, precise.stationaryRadius);
        assertEquals(1, new GeoEditor(defaults).setDesiredAccuracy(100).build().filter.policy);
        assertEquals(1, new GeoEditor(defaults).setFilter(new JSONObject()).setDesiredAccuracy(102).build().filter.policy);
        assertEquals(1, new GeoEditor(defaults).setFilter(new LocationFilterState(1)).setDesiredAccuracy(105).build().filter.policy);
        assertEquals(0, new GeoEditor(precise).setFilter(new JSONObject()).build().filter.policy);
        assertEquals(1, new GeoEditor(precise).setFilter(new JSONObject().put("policy", "1")).build().filter.policy);
        GeoEditor viaFilter = new GeoEditor(defaults);
        viaFilter.filter().setPolicy(0);
        assertEquals(0, viaFilter.build().filter.policy);
        GeoState reset = new GeoEditor(precise).setDesiredAccuracyToDefault().build();
        assertEquals(100, reset.desiredAccuracy);
        assertEquals(0, reset.filter.policy);
    }

    @Test
    public void clAccuracyIsStoredOnTheClScaleAndRequestedAsAndroidPriority() {
        TSConfig config = TSConfig.getInstance(context);
        GeoState defaults = config.geo();
        GeoState coarse = config.apply(new GeoEditor(defaults).setUseCLLocationAccuracy(true).setDesiredAccuracy(105));
        assertEquals(1000, coarse.desiredAccuracy);
        assertEquals(0, coarse.filter.policy);
        assertEquals(105, LocationRequestProcessor.resolvePriority(context));
        assertEquals(1, new GeoEditor(defaults).setUseCLLocationAccuracy(true).setDesiredAccuracy(0).build().filter.policy);
        assertEquals(-1, config.apply(new GeoEditor(coarse).setDesiredAccuracyToDefault()).desiredAccuracy);
        assertEquals(100, LocationRequestProcessor.resolvePriority(context));
    }

    @Test
    public void httpEditorNormalizesMethodTimeoutAndMaps() throws Exception {
        HttpState base = new HttpEditor(TSConfig.getInstance(context).http()).setTimeout(1500).build();
        HttpState http = new HttpEditor(base).setMethod(" post ").setTimeout(0)
                .setHeaders(Collections.singletonMap("Authorization", "Bearer t"))
                .setParams(Collections.singletonMap("device", 7)).build();
        assertEquals("POST", http.method);
        assertEquals(60000, http.timeout);
        assertEquals("Bearer t", http.headers.getString("Authorization"));
        assertEquals(7, http.params.getInt("device"));
        assertEquals(60000, new HttpEditor(base).setTimeout(-5).build().timeout);
        assertEquals(1500, new HttpEditor(base).setUrl("http://x/").build().timeout);
    }

    @Test
    public void notificationEditorCopiesStringsAndTheNotificationShowsTheState() {
        TSConfig config = TSConfig.getInstance(context);
        NotificationState base = config.apply(new NotificationEditor(config.notification()).setString("stop", "Stop"));
        NotificationState next = config.apply(new NotificationEditor(base).setString("pause", "Pause")
                .setActions("stop", "pause").setText("Running"));
        assertEquals(Collections.singletonMap("stop", "Stop"), base.strings);
        assertEquals("Stop", next.strings.get("stop"));
        assertEquals("Pause", next.strings.get("pause"));
        assertEquals(Arrays.asList("stop", "pause"), next.actions);
        Notification notification = ForegroundNotifications.buildNotification(context);
        assertEquals("Running", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("bggeo", notification.getChannelId());
    }

    @Test
    public void uncoercibleValuesFailNamingTheGroup() {
        TSConfig config = TSConfig.getInstance(context);
        RuntimeException geo = assertThrows(RuntimeException.class,
                () -> new GeoEditor(config.geo()).put("desiredAccuracy", "high").build());
        assertTrue(geo.getMessage(), geo.getMessage().contains("'geolocation'"));
        RuntimeException http = assertThrows(RuntimeException.class,
                () -> config.apply(new HttpEditor(config.http()).put("timeout", "soon")));
        assertTrue(http.getMessage(), http.getMessage().contains("'http'"));
        assertEquals(60000, config.http().timeout);
    }
}
