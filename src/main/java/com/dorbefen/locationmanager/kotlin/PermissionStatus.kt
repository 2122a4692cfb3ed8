/*
 * Maps adapter status codes to named statuses; fromValue returns DENIED for any code not listed,
 * so 0 or 1 both become DENIED.
 */
package com.dorbefen.locationmanager.kotlin

enum class PermissionStatus(val value: Int) {
    DENIED(2),
    ALWAYS(3),
    WHEN_IN_USE(4),
    DENIED_ALWAYS(5);
    companion object {
        fun fromValue(value: Int): PermissionStatus {
            return entries.firstOrNull { it.value == value } ?: DENIED
        }
    }
}
