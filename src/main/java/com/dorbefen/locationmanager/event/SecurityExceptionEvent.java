package com.dorbefen.locationmanager.event;

/** A location request refused by the platform for lack of permission. */
public final class SecurityExceptionEvent {
    public final SecurityException exception;
    public final int action;

    public SecurityExceptionEvent(SecurityException exception, int action) {
        this.exception = exception;
        this.action = action;
    }
}
