/*
 * Runs DataStore against a loopback HTTP server under Robolectric, checking how persisted
 * locations are stored, uploaded, batched, kept on failure, skipped as duplicates or handed to
 * PersistEvent subscribers. setUp resets shared state through TestSupport and starts a server on a
 * free port that records every request and answers with the mutable status field. Each test points
 * the HTTP config at that server through http() and apply(). persist() writes each location and
 * then calls TestSupport.drain(), and the assertions read the request log and the LocationStore
 * count right after it. tearDown stops the server and unregisters this object from the default
 * EventBus.
 */
package com.dorbefen.locationmanager.data;

import static com.dorbefen.locationmanager.location.TSLocation.TYPE_MOTIONCHANGE;
import static com.dorbefen.locationmanager.location.TSLocation.TYPE_TRACKING;
import static org.junit.Assert.*;

import android.content.Context;
import android.location.Location;

import com.dorbefen.locationmanager.TestSupport;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.edit.*;
import com.dorbefen.locationmanager.event.*;
import com.dorbefen.locationmanager.internal.*;
import com.dorbefen.locationmanager.location.TSLocation;
import com.sun.net.httpserver.HttpServer;

import java.net.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.*;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {
    private Context context;
    private HttpServer server;
    /**
     * The server's handler thread reads this on each request, hence volatile; a test sets 500 to
     * make uploads fail.
     */
    private volatile int status = 200;
    /** Each request the server got: method, X-Key header, body. */
    private final List<String[]> requests = new CopyOnWriteArrayList<>();
    /**
     * Filled by onPersist only after a test registers this object with the default EventBus.
     */
    private final List<PersistEvent> persisted = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = TestSupport.reset();
        // Port 0 lets the system choose a free port, which http() reads back through getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(new String[] { exchange.getRequestMethod(), exchange.getRequestHeaders().getFirst("X-Key"),
                    new String(exchange.getRequestBody().readAllBytes()) });
            // A length of -1 sends no response body, so the uploader sees only the status code.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        EventBus.getDefault().unregister(this);
    }

    @Subscribe public void onPersist(PersistEvent event) { persisted.add(event); }

    private HttpEditor http() {
        // Starts from the current http config, so each edit keeps earlier settings; the root
        // context "/" also catches the /locations path.
        return new HttpEditor(TSConfig.getInstance(context).http()).setTimeout(5000)
                .setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/locations");
    }

    private void apply(HttpEditor editor) { TSConfig.getInstance(context).apply(editor); }

    /**
     * Only the latitude varies per call, so tests can tell uploads apart by it.
     */
    private TSLocation fix(int type, double latitude) { return new TSLocation(context, type, TestSupport.location(latitude, 13.4, 5)); }

    private void persist(TSLocation... locations) throws Exception {
        for (TSLocation location : locations) DataStore.getInstance(context).persistLocation(location);
        TestSupport.drain();
    }

    private int stored() { return LocationStore.getInstance(context).count(); }

    /**
     * Index 2 of each recorded request holds its body, parsed here as JSON.
     */
    private JSONObject body(int request) throws Exception { return new JSONObject(requests.get(request)[2]); }

    @Test
    public void locationsAreStoredAndUploadedToTheConfiguredServer() throws Exception {
        // The method is configured in lower case but must arrive as PUT, and the params become
        // top-level body fields beside the loc root property.
        apply(http().setMethod("put").setHeaders(Map.of("X-Key", "k1")).setParams(Map.of("device", "pixel")).setRootProperty("loc"));
        persist(fix(TYPE_TRACKING, 52.5), fix(TYPE_TRACKING, 52.6));
        // With no threshold set, each persisted fix is sent in its own request, so two fixes give
        // two uploads and leave the store empty.
        assertEquals(2, requests.size());
        assertEquals("PUT", requests.get(0)[0]);
        assertEquals("k1", requests.get(0)[1]);
        assertEquals("pixel", body(0).getString("device"));
        assertEquals("location", body(0).getJSONObject("loc").getString("event"));
        assertEquals(52.6, body(1).getJSONObject("loc").getJSONObject("coords").getDouble("latitude"), 0);
        assertEquals(0, stored());
    }

    @Test
    public void autoSyncWaitsForTheThresholdExceptOnMotionChange() throws Exception {
        apply(http().setAutoSyncThreshold(3));
        // Two tracking fixes stay under the threshold of 3, so nothing is sent and both remain
        // stored.
        persist(fix(TYPE_TRACKING, 1), fix(TYPE_TRACKING, 2));
        assertEquals(0, requests.size());
        assertEquals(2, stored());
        // The third fix reaches the threshold and all three records go out, one request each,
        // emptying the store.
        persist(fix(TYPE_TRACKING, 3));
        assertEquals(3, requests.size());
        assertEquals(0, stored());
        // A motion-change fix is uploaded at once, without waiting for the threshold, so the
        // request count goes from 3 to 4.
        persist(fix(TYPE_MOTIONCHANGE, 4));
        assertEquals(4, requests.size());
        assertEquals(0, stored());
    }

    @Test
    public void batchSyncSendsOneRequestOfAtMostMaxBatchSize() throws Exception {
        // With threshold 3 and batch size 2, the third fix triggers a single request whose array
        // under the root property location holds the first two records in order, and the third
        // record stays stored.
        apply(http().setAutoSyncThreshold(3).setBatchSync(true).setMaxBatchSize(2));
        persist(fix(TYPE_TRACKING, 1), fix(TYPE_TRACKING, 2), fix(TYPE_TRACKING, 3));
        assertEquals(1, requests.size());
        JSONArray batch = body(0).getJSONArray("location");
        assertEquals(2, batch.length());
        assertEquals(1, batch.getJSONObject(0).getJSONObject("coords").getDouble("latitude"), 0);
        assertEquals(1, stored());
    }

    @Test
    public void recordsStayStoredWhenTheUploadFailsOrIsOff() throws Exception {
        // A 500 reply counts as a failure: the request arrives but the record is kept.
        status = 500;
        apply(http());
        persist(fix(TYPE_TRACKING, 1));
        assertEquals(1, requests.size());
        assertEquals(1, stored());
        int closedPort;
        // Binding and then closing a socket yields a port with nothing listening, so the next
        // upload fails to connect and never reaches the recorder.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) { closedPort = socket.getLocalPort(); }
        apply(http().setUrl("http://127.0.0.1:" + closedPort + "/"));
        persist(fix(TYPE_TRACKING, 2));
        assertEquals(2, stored());
        status = 200;
        // With autoSync off, and then with an empty URL, even motion-change fixes are only stored,
        // so the request count stays at the single failed attempt and four records remain.
        apply(http().setAutoSync(false));
        persist(fix(TYPE_MOTIONCHANGE, 3));
        apply(http().setAutoSync(true).setUrl(""));
        persist(fix(TYPE_MOTIONCHANGE, 4));
        assertEquals(1, requests.size());
        assertEquals(4, stored());
    }

    @Test
    public void persistEventSubscribersGetLocationsInsteadOfTheStore() throws Exception {
        apply(http().setParams(Map.of("device", "pixel")));
        // Once a PersistEvent subscriber is registered, locations go to it: the store and the
        // server get none of them.
        EventBus.getDefault().register(this);
        TSLocation first = fix(TYPE_TRACKING, 1);
        // persistLocations posts one event per location in list order and passes the same
        // TSLocation instance through.
        DataStore.getInstance(context).persistLocations(List.of(first, fix(TYPE_TRACKING, 2)));
        persist(fix(TYPE_MOTIONCHANGE, 3));
        assertEquals(3, persisted.size());
        assertSame(first, persisted.get(0).location);
        // Each event also carries the configured params.
        assertEquals("pixel", persisted.get(2).params.getString("device"));
        UploadManager.persistTarget = null;
        // With UploadManager.persistTarget cleared, no further event arrives, and the fourth fix
        // still reaches neither the store nor the server.
        persist(fix(TYPE_TRACKING, 4));
        assertEquals(3, persisted.size());
        assertEquals(0, stored());
        assertEquals(0, requests.size());
    }

    @Test
    public void identicalLocationsAreSkippedUnlessForcedOrAllowed() throws Exception {
        DataStore store = DataStore.getInstance(context);
        // persistFiltered drops the second fix, which is identical to the first; tryPersist
        // without force then skips a repeat of the fix last stored, leaving 2 records.
        store.persistFiltered(List.of(fix(TYPE_TRACKING, 1), fix(TYPE_TRACKING, 1), fix(TYPE_TRACKING, 2)));
        store.tryPersist(fix(TYPE_TRACKING, 2), false);
        TestSupport.drain();
        assertEquals(2, stored());
        // Forcing, and then allowing identical locations in the geo config, each store the repeat,
        // which brings the count to 4.
        store.tryPersist(fix(TYPE_TRACKING, 2), true);
        TSConfig config = TSConfig.getInstance(context);
        config.apply(new GeoEditor(config.geo()).setAllowIdenticalLocations(true));
        store.tryPersist(fix(TYPE_TRACKING, 2), false);
        TestSupport.drain();
        assertEquals(4, stored());
    }

    @Test
    public void locationEventOfTSLocationHasTheKeysOfTheDummy() throws Exception {
        Location location = TestSupport.location(52.5, 13.4, 5);
        TSLocation tsLocation = new TSLocation(context, TYPE_MOTIONCHANGE, location);
        // An event built from a TSLocation must expose the same keys as the dummy, at top level
        // and inside coords, in both map and JSON form, and it must keep the TSLocation's uuid.
        LocationEvent event = LocationEvent.buildWithTSLocation(tsLocation);
        LocationEvent dummy = LocationEvent.buildDummy(location, null, 0, 0, "motionchange", false);
        assertEquals(dummy.toMap().keySet(), event.toMap().keySet());
        assertEquals(keys(dummy.toJSONObject()), keys(event.toJSONObject()));
        assertEquals(keys(dummy.toJSONObject().getJSONObject("coords")), keys(event.toJSONObject().getJSONObject("coords")));
        assertEquals(tsLocation.getUuid(), event.toJSONObject().getString("uuid"));
        assertEquals("motionchange", event.toJSONObject().getString("event"));
    }

    private static Set<String> keys(JSONObject json) {
        Set<String> keys = new HashSet<>();
        json.keys().forEachRemaining(keys::add);
        return keys;
    }
}
