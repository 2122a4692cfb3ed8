package com.dorbefen.locationmanager.internal;

/**
 * Decides where locations go when PersistEvent subscribers are registered. The host app may set
 * {@link #persistTarget}; the default lets a registered subscriber receive events out of the box.
 */
public final class UploadManager {
    public static volatile UploadManager instance;

    /** Where PersistEvent subscribers write. */
    public static String persistTarget = "eventbus";

    /** Double-checked locking on a volatile field, like DataStore.getInstance. */
    public static UploadManager getInstance() {
        UploadManager result = instance;
        if (result == null) {
            synchronized (UploadManager.class) {
                result = instance;
                if (result == null) {
                    result = new UploadManager();
                    instance = result;
                }
            }
        }
        return result;
    }

    /** False for a null or empty target, true otherwise. */
    public boolean canPersistTo(String target) {
        return target != null && !target.isEmpty();
    }
}
