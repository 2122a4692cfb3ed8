/*
 * Runs the library end to end under Robolectric and prints its state after each step. The setup
 * comes first: a test WorkManager, location permission, a local HTTP server that counts what it
 * receives, and two seams that return the simulated device position and capture the geofence
 * PendingIntent. These must be in place before start(). Otherwise the library would reach the real
 * fetcher and client, and geofenceIntent would stay null. The test then starts tracking, moves the
 * device and fires a hand-built geofence EXIT through the captured PendingIntent, then stops;
 * settle() drains pending work before each report().
 */
package com.dorbefen.locationmanager.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.Tasks;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.edit.GeoEditor;
import com.dorbefen.locationmanager.config.edit.HttpEditor;
import com.dorbefen.locationmanager.geofence.StationaryGeofenceMonitor;
import com.dorbefen.locationmanager.geofence.TSGeofenceManager;
import com.dorbefen.locationmanager.internal.LocationStore;
import com.dorbefen.locationmanager.workers.LocationRequestJob;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library as an app uses it. The host's part: a Robolectric application, WorkManager of
 * work-testing, location permission granted, and one simulated device position in place of Play
 * services (the project's seams LocationRequestJob.sFetcherForTest and
 * StationaryGeofenceMonitor.clientOverride; the EXIT goes through the real PendingIntent).
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingExample {
    /**
     * The simulated position. Every fix handed to the library is a copy made with new
     * Location(device), so a later moveDevice leaves earlier fixes unchanged.
     */
    static volatile Location device;
    /**
     * Set only when the library calls add on the client override; the EXIT step at the end
     * dereferences it.
     */
    static volatile PendingIntent geofenceIntent;
    /**
     * Counts the requests the local server has handled; report() prints it.
     */
    static final AtomicInteger received = new AtomicInteger();

    public static void main(String[] args) {
        // The exit code is 0 only when the test passed.
        System.exit(new JUnitCore().run(TrackingExample.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // SynchronousExecutor runs enqueued work on the calling thread right away, so workers have
        // finished by the time settle() returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        // Port 0 lets the system pick a free port; the URL set below reads it back with
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/locations", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                System.out.println("  server <- " + exchange.getRequestMethod() + " #" + received.incrementAndGet() + " " + body);
            }
            // Status 200 with length -1 sends no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();

        moveDevice(45.5017, -73.5673);
        // Every fetch resolves at once with a copy of the current simulated position.
        LocationRequestJob.sFetcherForTest = (ctx, request, token) -> Tasks.forResult(new Location(device));
        // remove does nothing and add only keeps the PendingIntent, so this test can fire the
        // geofence itself.
        StationaryGeofenceMonitor.clientOverride = new StationaryGeofenceMonitor.GeofenceClient() {
            @Override public void remove(PendingIntent pendingIntent) { }
            @Override public void add(GeofencingRequest request, PendingIntent pendingIntent) {
                geofenceIntent = pendingIntent;
            }
        };

        TSConfig config = TSConfig.getInstance(app);
        // A 30 m radius, the same as the circular region of the fence built for the EXIT.
        config.apply(new GeoEditor(config.geo()).setStationaryRadius(30));
        config.apply(new HttpEditor(config.http()).setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/locations"));
        System.out.println("config: stationaryRadius=" + config.geo().stationaryRadius + ", url=" + config.http().url);

        System.out.println("start()");
        BackgroundGeolocation.getInstance(app).start();
        settle();
        report(app);

        System.out.println("device moves ~1 km; Play services would send the geofence EXIT");
        // Δlat 0.0083° ≈ 920 m and Δlng 0.0073° ≈ 570 m at this latitude, about 1.1 km in all, far
        // outside the 30 m region.
        moveDevice(45.5100, -73.5600);
        // Uses the stationary geofence's request id and the first position as the centre, as the
        // real event would describe the fence that was left.
        Geofence fence = new Geofence.Builder().setRequestId(StationaryGeofenceMonitor.STATIONARY_GEOFENCE_ID)
                .setCircularRegion(45.5017, -73.5673, 30).setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT).build();
        ArrayList<byte[]> fences = new ArrayList<>();
        // The geofence list extra holds each fence as SafeParcelable bytes, not as a Geofence
        // object.
        fences.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) fence));
        Intent exit = new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_EXIT)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", new Location(device));
        // Delivers to whatever component the library built the PendingIntent for, with these
        // extras filled in.
        geofenceIntent.send(app, 0, exit);
        settle();
        report(app);

        System.out.println("stop()");
        BackgroundGeolocation.getInstance(app).stop();
        settle();
        report(app);
        // Delay 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    static void moveDevice(double lat, double lng) {
        Location l = new Location("fused");
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(10f);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + System.nanoTime());
        device = l;
    }

    /** Lets the library's thread and the main looper finish what they started. */
    static void settle() throws Exception {
        // Each round waits for the worker thread, then runs the main looper. Twenty rounds cover
        // chains where one side posts work to the other.
        for (int i = 0; i < 20; i++) {
            // The pool is a single thread, so waiting on an empty task submitted last waits for
            // every task submitted before it.
            BackgroundGeolocation.getThreadPool().submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void report(Application app) {
        TSConfig config = TSConfig.getInstance(app);
        // Null when no stationary region is being monitored; it is printed as "none".
        Location anchor = TSGeofenceManager.getInstance(app).getStationaryLocation();
        System.out.println("  enabled=" + config.getEnabled() + ", pace=" + (config.getIsMoving() ? "moving" : "stationary")
                + ", stationary anchor=" + (anchor == null ? "none" : anchor.getLatitude() + "," + anchor.getLongitude())
                + ", records stored=" + LocationStore.getInstance(app).count()
                + ", requests the server received=" + received.get());
    }
}
