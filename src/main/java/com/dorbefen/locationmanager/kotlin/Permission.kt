/*
 * Kinds of permission whose string value is passed to the adapter's requestPermission.
 */
package com.dorbefen.locationmanager.kotlin

enum class Permission(val value: String) {
    LOCATION("location"),
    MOTION("motion")
}
