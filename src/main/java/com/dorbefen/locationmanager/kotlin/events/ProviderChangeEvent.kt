/*
 * Wraps the Java provider-change event and reads each property through to it on every access, so
 * values follow the wrapped object rather than being captured once.
 */
package com.dorbefen.locationmanager.kotlin.events

import com.dorbefen.locationmanager.kotlin.AccuracyAuthorization
import com.dorbefen.locationmanager.kotlin.PermissionStatus
import org.json.JSONObject

/**
 * Provider state: the Java event's fields, with the status and accuracy codes as enums.
 */
class ProviderChangeEvent(private val event: com.dorbefen.locationmanager.event.ProviderChangeEvent) {

    val enabled: Boolean get() = event.enabled
    val gps: Boolean get() = event.gps
    val network: Boolean get() = event.network
    val status: PermissionStatus get() = PermissionStatus.fromValue(event.status)
    /**
     * An accuracy code other than 0 or 1 reads as REDUCED, because fromValue falls back to it.
     */
    val accuracyAuthorization: AccuracyAuthorization get() = AccuracyAuthorization.fromValue(event.accuracyAuthorization)

    fun toMap(): Map<String, Any?> = event.toMap()

    fun toJson(): JSONObject = event.toJson()
}
