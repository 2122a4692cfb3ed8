/*
 * A caller implements both methods: onLocation receives the resulting event, onError an Integer
 * error code instead.
 */
package com.dorbefen.locationmanager.adapter.callback;

import com.dorbefen.locationmanager.event.LocationEvent;

/** Answer of a current-position request. */
public interface TSLocationCallback {
    void onLocation(LocationEvent event);
    void onError(Integer errorCode);
}
