/*
 * Wraps the lower-level activity event and reads fields from its map, using defaults when a key is
 * missing or has the wrong type.
 */
package com.dorbefen.locationmanager.kotlin.events

import org.json.JSONObject

class ActivityChangeEvent(private val event: com.dorbefen.locationmanager.event.ActivityChangeEvent) {

    val activity: String get() = event.activityName
    /**
     * A missing or non-numeric confidence reads as 100, and a value of 87.5 truncates to 87.
     */
    val confidence: Int get() = (event.toMap()["confidence"] as? Number)?.toInt() ?: 100
    val activities: List<String> get() {
        val list = event.toMap()["activities"] as? List<*>
        return list?.map { it.toString() } ?: listOf(activity)
    }

    fun toMap(): Map<String, Any?> = event.toMap()

    fun toJson(): JSONObject = event.toJson()
}
