/*
 * Wraps the adapter's callback-based permission requests as suspend functions, each bridging one
 * callback to one coroutine resume. The adapter is fetched again with the stored context on every
 * call, so this class keeps no adapter state of its own. Success and failure callbacks both resume
 * normally with the reported integer mapped to an enum, so callers receive a status value rather
 * than an exception.
 */
package com.dorbefen.locationmanager.kotlin

import android.content.Context
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation
import com.dorbefen.locationmanager.adapter.callback.TSRequestPermissionCallback
import com.dorbefen.locationmanager.kotlin.events.ProviderChangeEvent
import kotlinx.coroutines.suspendCancellableCoroutine

class Authorization(private val context: Context) {
    private fun getAdapter(): BackgroundGeolocation {
        return BackgroundGeolocation.getInstance(context)
    }

    /**
     * Built anew from the adapter's provider state on each read, so it reflects the current state
     * rather than a cached one.
     */
    val state: ProviderChangeEvent
        get() = ProviderChangeEvent(getAdapter().getProviderState())

    /**
     * Unlike the overload below, this asks the adapter without naming a permission.
     */
    suspend fun requestPermission(): PermissionStatus = suspendCancellableCoroutine { cont ->
        getAdapter().requestPermission(object : TSRequestPermissionCallback {
            override fun onSuccess(status: Int) {
                cont.resumeWith(Result.success(PermissionStatus.fromValue(status)))
            }
            override fun onFailure(status: Int) {
                cont.resumeWith(Result.success(PermissionStatus.fromValue(status)))
            }
        })
    }

    suspend fun requestPermission(permission: Permission): PermissionStatus = suspendCancellableCoroutine { cont ->
        getAdapter().requestPermission(permission.value, object : TSRequestPermissionCallback {
            override fun onSuccess(status: Int) {
                cont.resumeWith(Result.success(PermissionStatus.fromValue(status)))
            }
            override fun onFailure(status: Int) {
                // A failure still resumes with the status that was reported.
                cont.resumeWith(Result.success(PermissionStatus.fromValue(status)))
            }
        })
    }

    /**
     * The purpose string is passed through unchanged, and the returned status becomes an
     * AccuracyAuthorization through its fromValue.
     */
    suspend fun requestTemporaryFullAccuracy(purpose: String): AccuracyAuthorization = suspendCancellableCoroutine { cont ->
        getAdapter().requestTemporaryFullAccuracy(purpose, object : TSRequestPermissionCallback {
            override fun onSuccess(status: Int) {
                cont.resumeWith(Result.success(AccuracyAuthorization.fromValue(status)))
            }
            override fun onFailure(status: Int) {
                cont.resumeWith(Result.success(AccuracyAuthorization.fromValue(status)))
            }
        })
    }
}
