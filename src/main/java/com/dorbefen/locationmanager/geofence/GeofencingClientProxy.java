package com.dorbefen.locationmanager.geofence;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * Static entry point for geofencing calls so tests can replace the Play Services client.
 */
public final class GeofencingClientProxy {
    private GeofencingClientProxy() {}

    /**
     * Operations proxied onto {@link GeofencingClient}. A test can inject its own implementation via
     * {@link #sApiForTest}; otherwise {@link #get} delegates to the real client.
     */
    public interface Api {
        void addGeofences(GeofencingRequest request, PendingIntent pendingIntent, Executor executor,
                          OnSuccessListener<Void> onSuccessListener, OnFailureListener onFailureListener);

        void removeGeofences(List<String> geofenceIds, Executor executor,
                             OnSuccessListener<Void> onSuccessListener, OnFailureListener onFailureListener);

        void removeGeofences(PendingIntent pendingIntent);
    }

    // Test override; when non-null, get() returns it instead of the real client.
    public static Api sApiForTest;

    /**
     * Returns the test override if set, otherwise an Api backed by the real {@link GeofencingClient}.
     *
     * @param context Application or service context.
     * @return the Api for GeofencingClient.
     */
    public static Api get(Context context) {
        // Checked on every call, so an override set later applies to the next get(); the context
        // is then unused.
        if (sApiForTest != null) return sApiForTest;
        // The application context keeps the client from holding on to a caller's Activity or
        // Service.
        final GeofencingClient geofencingClient = LocationServices.getGeofencingClient(context.getApplicationContext());
        // Each call builds a fresh wrapper around the client.
        return new Api() {
            @Override
            public void addGeofences(GeofencingRequest request, PendingIntent pendingIntent, Executor executor,
                                     OnSuccessListener<Void> onSuccessListener, OnFailureListener onFailureListener) {
                addListeners(geofencingClient.addGeofences(request, pendingIntent),
                        executor, onSuccessListener, onFailureListener);
            }

            @Override
            public void removeGeofences(List<String> geofenceIds, Executor executor,
                                        OnSuccessListener<Void> onSuccessListener, OnFailureListener onFailureListener) {
                addListeners(geofencingClient.removeGeofences(geofenceIds),
                        executor, onSuccessListener, onFailureListener);
            }

            @Override
            public void removeGeofences(PendingIntent pendingIntent) {
                // This overload hands no task back to the caller, so its success or failure is
                // never reported.
                geofencingClient.removeGeofences(pendingIntent);
            }
        };
    }

    /**
     * Attaches the optional success/failure listeners to the task with the given executor, skipping either if
     * it's null.
     */
    public static void addListeners(Task<Void> task, Executor executor,
                             OnSuccessListener<Void> successListener,
                             OnFailureListener failureListener) {
        // With both listeners null the task's outcome goes unobserved.
        if (successListener != null) {
            task.addOnSuccessListener(executor, successListener);
        }
        if (failureListener != null) {
            task.addOnFailureListener(executor, failureListener);
        }
    }
}
