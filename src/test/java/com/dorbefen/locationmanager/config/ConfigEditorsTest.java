package com.dorbefen.locationmanager.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorbefen.locationmanager.TestSupport;
import com.dorbefen.locationmanager.config.edit.AbstractGroupEditor;
import com.dorbefen.locationmanager.config.edit.GeoEditor;
import com.dorbefen.locationmanager.config.edit.HttpEditor;
import com.dorbefen.locationmanager.config.edit.NotificationEditor;
import com.dorbefen.locationmanager.config.state.ActivityState;
import com.dorbefen.locationmanager.config.state.GeoState;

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

        config.apply(new GeoEditor(config.geo()).setStationaryRadius(80).setStopTimeout(2));
        config.apply(new HttpEditor(config.http()).setUrl("http://127.0.0.1:1/").setMethod(" put "));
        config.apply(new NotificationEditor(config.notification()).setTitle("Tracking"));
        config.apply(new AbstractGroupEditor<ActivityState>("activity", config.activity()) { }
                .put("triggerActivities", "walking"));

        GeoState geo = TSConfig.getInstance(context).geo();
        assertEquals(80, geo.stationaryRadius);
        assertEquals(2L, geo.stopTimeout);
        assertEquals(100, geo.desiredAccuracy);
        assertEquals("PUT", config.http().method);
        assertEquals("http://127.0.0.1:1/", config.http().url);
        assertTrue(config.http().autoSync);
        assertEquals("Tracking", config.notification().title);
        assertEquals("bggeo", config.notification().channelId);
        assertEquals("walking", config.activity().triggerActivities);
        assertFalse(config.getEnabled());
    }
}
