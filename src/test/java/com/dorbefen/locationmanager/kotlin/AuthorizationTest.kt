/*
 * Checks Authorization's permission requests and its state reporting under Robolectric. Each
 * request runs as a coroutine on the unconfined dispatcher, so it runs in the caller's thread
 * until it suspends waiting on TSPermissionActivity. openActivity builds that activity from the
 * intent the request started, and answer feeds back a result the way the platform delivers it.
 * result then requires the Deferred to be complete before reading it. Requests for permissions
 * already granted answer without starting any activity.
 */
package com.dorbefen.locationmanager.kotlin

import android.Manifest.permission.*
import android.app.*
import android.content.*
import android.content.pm.PackageManager
import android.location.LocationManager
import com.dorbefen.locationmanager.TestSupport
import com.dorbefen.locationmanager.adapter.TSPermissionActivity
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.config.edit.GeoEditor
import kotlinx.coroutines.*
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthorizationTest {
    private lateinit var app: Application
    private lateinit var authorization: Authorization

    @Before
    fun setUp() {
        app = TestSupport.reset()
        authorization = Authorization(app)
    }

    private fun <T> request(block: suspend () -> T): Deferred<T> =
        CoroutineScope(Dispatchers.Unconfined).async { block() }

    /**
     * Takes the next started activity intent, which comes from the pending request, and runs the
     * activity through setup.
     */
    private fun openActivity() = Robolectric.buildActivity(TSPermissionActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()

    /** Answers as the platform does; a direct onRequestPermissionsResult would leave the request pending. */
    private fun answer(activity: TSPermissionActivity, granted: Boolean) {
        // Grants or denies exactly the permissions the activity last asked for, then delivers the
        // result through the activity-result path with the platform's permission extras.
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions
        if (granted) shadowOf(app).grantPermissions(*asked) else shadowOf(app).denyPermissions(*asked)
        // Every permission asked for gets the same result.
        val results = IntArray(asked.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results))
    }

    private fun <T> result(deferred: Deferred<T>): T {
        // Fails instead of blocking when the request is still waiting, so await never has to
        // suspend here.
        assertTrue(deferred.isCompleted)
        return runBlocking { deferred.await() }
    }

    @Test
    fun grantAndDenialThroughThePermissionActivity() {
        val location = request { authorization.requestPermission() }
        val activity = openActivity()
        // Location is asked for in two steps, fine and coarse first and then background, and the
        // request stays open between them.
        assertArrayEquals(arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions)
        answer(activity, true)
        assertFalse(location.isCompleted)
        assertArrayEquals(arrayOf(ACCESS_BACKGROUND_LOCATION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions)
        answer(activity, true)
        // Both grants give ALWAYS, and the activity finishes.
        assertEquals(PermissionStatus.ALWAYS, result(location))
        assertTrue(activity.isFinishing)

        // With a rationale set, the denied motion request gives DENIED, unlike the location
        // refusal in refusalsMapToDeniedAlwaysAndReduced, which gives DENIED_ALWAYS.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(ACTIVITY_RECOGNITION, true)
        val motion = request { authorization.requestPermission(Permission.MOTION) }
        answer(openActivity(), false)
        assertEquals(PermissionStatus.DENIED, result(motion))
    }

    @Test
    fun grantedPermissionsAnswerAtOnce() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION, ACTIVITY_RECOGNITION)
        assertEquals(PermissionStatus.ALWAYS, runBlocking { authorization.requestPermission() })
        assertEquals(PermissionStatus.ALWAYS, runBlocking { authorization.requestPermission(Permission.MOTION) })
        // With fine location held, temporary full accuracy reports FULL without asking.
        assertEquals(AccuracyAuthorization.FULL, runBlocking { authorization.requestTemporaryFullAccuracy("trip") })

        shadowOf(app).denyPermissions(ACCESS_BACKGROUND_LOCATION)
        val config = TSConfig.getInstance(app)
        // With background denied and WhenInUse requested, the answer is WHEN_IN_USE, and no
        // activity was started during the whole test.
        config.apply(GeoEditor(config.geo()).setLocationAuthorizationRequest("WhenInUse"))
        assertEquals(PermissionStatus.WHEN_IN_USE, runBlocking { authorization.requestPermission() })
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun refusalsMapToDeniedAlwaysAndReduced() {
        val location = request { authorization.requestPermission() }
        answer(openActivity(), false)
        // A refused first location request gives DENIED_ALWAYS, and a refused temporary accuracy
        // request gives REDUCED.
        assertEquals(PermissionStatus.DENIED_ALWAYS, result(location))

        val accuracy = request { authorization.requestTemporaryFullAccuracy("trip") }
        answer(openActivity(), false)
        assertEquals(AccuracyAuthorization.REDUCED, result(accuracy))

        // With coarse location held, refusing the background step leaves WHEN_IN_USE.
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION)
        val background = request { authorization.requestPermission() }
        answer(openActivity(), false)
        assertEquals(PermissionStatus.WHEN_IN_USE, result(background))
    }

    @Test
    fun stateFollowsThePlatform() {
        val platform = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        platform.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        platform.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION)
        // state is read afresh on each access: location is enabled with only the network provider
        // on, and holding only coarse gives WHEN_IN_USE with REDUCED accuracy.
        val state = authorization.state
        assertTrue(state.enabled)
        assertFalse(state.gps)
        assertTrue(state.network)
        assertEquals(PermissionStatus.WHEN_IN_USE, state.status)
        assertEquals(AccuracyAuthorization.REDUCED, state.accuracyAuthorization)
        // enabled follows the location setting rather than the providers: it stays true with both
        // providers off until location itself is disabled.
        platform.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        assertTrue(authorization.state.enabled)
        platform.setLocationEnabled(false)
        assertFalse(authorization.state.enabled)

        // fromValue maps 0 to DENIED and 7 to REDUCED.
        assertEquals(PermissionStatus.DENIED, PermissionStatus.fromValue(0))
        assertEquals(AccuracyAuthorization.REDUCED, AccuracyAuthorization.fromValue(7))
    }
}
