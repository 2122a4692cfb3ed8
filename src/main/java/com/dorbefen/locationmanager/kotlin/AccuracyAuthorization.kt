/*
 * Maps the integer accuracy-authorization codes 0 and 1 to an enum; fromValue looks each code up
 * by its value.
 */
package com.dorbefen.locationmanager.kotlin

enum class AccuracyAuthorization(val value: Int) {
    FULL(0),
    REDUCED(1);
    companion object {
        /**
         * Unknown codes map to REDUCED.
         */
        fun fromValue(value: Int): AccuracyAuthorization {
            return entries.firstOrNull { it.value == value } ?: REDUCED
        }
    }
}
