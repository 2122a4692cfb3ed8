package com.dorbefen.locationmanager.util;

import com.dorbefen.locationmanager.logger.TSLog;

import org.greenrobot.eventbus.EventBus;

/**
 * Named emitter over EventBus.getDefault(): subscribers receive the payload by its type; the name
 * only goes to the log.
 */
public final class TSEventBus {
    public static final TSEventBus instance = new TSEventBus();

    public static TSEventBus get() { return instance; }

    public void emit(String name, Object payload) {
        TSLog.logger.debug(TSLog.info("emit " + name));
        EventBus.getDefault().post(payload);
    }
}
