/*
 * Fetches one location and publishes it as a SingleLocationResult on the "singleLocation"
 * TSEventBus channel. requestLocation builds a CurrentLocationRequest from the input Data, using a
 * DEFAULT_* value for each missing key. A non-null fix is emitted directly. A null fix, a failure
 * or a SecurityException goes to fallbackToLastLocation, which emits a cached fix no older than
 * the fallback age and emits null otherwise. Every listener and catch branch ends in emitResult,
 * which finishes with success. onStopped cancels the fetch and finishes with failure, and
 * whichever finish comes first wins.
 */
package com.dorbefen.locationmanager.workers;

import android.app.Notification;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Granularity;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.common.util.concurrent.ListenableFuture;
import com.dorbefen.locationmanager.internal.ForegroundNotifications;
import com.dorbefen.locationmanager.event.SingleLocationResult;
import com.dorbefen.locationmanager.location.LocationAuthorization;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.locationmanager.util.TSEventBus;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Expedited single-location fetch using
 * {@link com.google.android.gms.location.FusedLocationProviderClient#getCurrentLocation}.
 *
 * <p>Falls back through three stages:
 * <ol>
 *   <li>{@code getCurrentLocation} (fresh fix)</li>
 *   <li>{@code getLastLocation} (cached) — if the fallback max age is positive and the fix is not older</li>
 *   <li>Emit {@code null}</li>
 * </ol>
 */
public class SingleLocationJob extends ListenableWorker {

    /**
     * These values apply only when the input Data lacks the matching key.
     */
    public static final int DEFAULT_PRIORITY                  = Priority.PRIORITY_HIGH_ACCURACY;
    public static final int DEFAULT_GRANULARITY               = Granularity.GRANULARITY_FINE;

    /**
     * A max age of 0 makes getCurrentLocation refuse any cached fix.
     */
    public static final long DEFAULT_MAX_UPDATE_AGE_MS          = 0L;

    public static final long DEFAULT_DURATION_MS                = 30_000L;

    /**
     * A zero or negative value given through extras turns off the getLastLocation stage entirely.
     */
    public static final long DEFAULT_FALLBACK_MAX_AGE_MS        = 60_000L; // 1 minute

    // Input Data keys
    public static final String KEY_ACTION               = "action";
    /**
     * Data's typed getters return the default when a value was stored as a different type, so
     * priority and granularity must be ints and the *Ms values longs.
     */
    public static final String KEY_PRIORITY             = "priority";
    public static final String KEY_GRANULARITY          = "granularity";
    public static final String KEY_MAX_UPDATE_AGE_MS    = "maxUpdateAgeMs";
    public static final String KEY_DURATION_MS          = "durationMs";
    public static final String KEY_FALLBACK_MAX_AGE_MS  = "fallbackMaxAgeMs";

    /**
     * Flipped once by finish, so the first of emitResult and onStopped sets the worker's result.
     */
    public final AtomicBoolean finished = new AtomicBoolean(false);

    @Nullable
    public CallbackToFutureAdapter.Completer<Result> completer;

    /**
     * Only getCurrentLocation takes this token; the getLastLocation fallback cannot be cancelled
     * through it.
     */
    public final CancellationTokenSource cancellationSource = new CancellationTokenSource();

    public SingleLocationJob(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
        // Uses the same TrackingService.NOTIFICATION_ID as LocationRequestJob.
        final Notification notification = ForegroundNotifications.buildNotification(getApplicationContext());
        return CallbackToFutureAdapter.getFuture(completer -> {
            completer.set(new ForegroundInfo(TrackingService.NOTIFICATION_ID, notification));
            return "SingleLocationJob.getForegroundInfoAsync";
        });
    }

    @Override
    public void onStopped() {
        super.onStopped();
        cancellationSource.cancel();
        // After this, finish ignores any later call from emitResult, so the worker's result stays
        // failure.
        finish(Result.failure());
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        return CallbackToFutureAdapter.getFuture(completer -> {
            // Must be set before requestLocation, which can finish synchronously: a
            // SecurityException with fallback disabled emits null and finishes in the same call.
            this.completer = completer;
            requestLocation();
            return "[SingleLocationJob action=" + getInputData().getInt(KEY_ACTION, 0)
                    + " workId=" + getId() + "]";
        });
    }

    // -------------------------------------------------------------------------
    // Core logic
    // -------------------------------------------------------------------------

    public final void requestLocation() {
        // The Data is read once and handed down, so emitResult forwards the same input into
        // SingleLocationResult.
        final Data input = getInputData();
        final int action = input.getInt(KEY_ACTION, 0);

        // Maximum age of a cached location accepted as fallback
        final long fallbackMaxAgeMs = input.getLong(KEY_FALLBACK_MAX_AGE_MS, DEFAULT_FALLBACK_MAX_AGE_MS);

        // With no extras this gives high accuracy, fine granularity, max age 0 and a 30-second
        // duration.
        final CurrentLocationRequest currentLocationRequest =
                new CurrentLocationRequest.Builder()
                .setPriority(input.getInt(KEY_PRIORITY, DEFAULT_PRIORITY))
                .setGranularity(input.getInt(KEY_GRANULARITY, DEFAULT_GRANULARITY))
                .setMaxUpdateAgeMillis(input.getLong(KEY_MAX_UPDATE_AGE_MS, DEFAULT_MAX_UPDATE_AGE_MS))
                .setDurationMillis(input.getLong(KEY_DURATION_MS, DEFAULT_DURATION_MS))
                .build();

        // The same client is passed to the fallback, so getLastLocation uses the same provider.
        final FusedLocationProviderClient client =
                LocationServices.getFusedLocationProviderClient(getApplicationContext());

        try {
            client.getCurrentLocation(currentLocationRequest, cancellationSource.getToken())
                    .addOnSuccessListener(location -> {
                        if (location != null) {
                            emitResult(action, location, input);
                        } else {
                            // A null result means no fix came within the duration; the cached fix
                            // is tried next.
                            fallbackToLastLocation(client, action, fallbackMaxAgeMs, input);
                        }
                    })
                    .addOnFailureListener(e -> {
                        TSLog.logger.warn(TSLog.warn("SingleLocationJob: getCurrentLocation failure: " + e.getMessage()));
                        fallbackToLastLocation(client, action, fallbackMaxAgeMs, input);
                    });
        } catch (SecurityException e) {
            TSLog.logger.error(TSLog.error("SingleLocationJob SecurityException: " + e.getMessage()));
            // The fallback has its own SecurityException catch, so this path still ends in
            // emitResult.
            fallbackToLastLocation(client, action, fallbackMaxAgeMs, input);
        }
    }

    public final void fallbackToLastLocation(@NonNull FusedLocationProviderClient client,
                                             int action,
                                             long fallbackMaxAgeMs,
                                             @NonNull Data input) {
        // With the stage disabled, null is emitted at once and getLastLocation is never called.
        if (fallbackMaxAgeMs <= 0) {
            TSLog.logger.warn(TSLog.warn("SingleLocationJob: fallback disabled; emitting null location"));
            emitResult(action, null, input);
            return;
        }
        try {
            client.getLastLocation()
                    .addOnSuccessListener(lastLocation -> {
                        if (lastLocation == null) {
                            TSLog.logger.warn(TSLog.warn("SingleLocationJob: getLastLocation null"));
                            emitResult(action, null, input);
                            return;
                        }
                        // The wall clock is compared with the fix's UTC time. Example: now
                        // 1_000_090_000 and fix 1_000_000_000 give an age of 90_000, over the
                        // 60_000 default, so null is emitted and the log reads "age=90s > 60s".
                        final long ageMs = System.currentTimeMillis() - lastLocation.getTime();
                        // An age exactly equal to the limit is accepted, and a negative age from a
                        // fix stamped in the future also passes.
                        if (ageMs > fallbackMaxAgeMs) {
                            TSLog.logger.warn(TSLog.warn(
                                    "SingleLocationJob: getLastLocation stale (age=" + (ageMs / 1000L)
                                            + "s > " + (fallbackMaxAgeMs / 1000L) + "s)"));
                            emitResult(action, null, input);
                            return;
                        }
                        emitResult(action, lastLocation, input);
                    })
                    .addOnFailureListener(e -> {
                        TSLog.logger.error(TSLog.error("SingleLocationJob: getLastLocation failure: " + e.getMessage()));
                        emitResult(action, null, input);
                    });
        } catch (SecurityException e) {
            TSLog.logger.error(TSLog.error("SingleLocationJob: getLastLocation SecurityException: " + e.getMessage()));
            emitResult(action, null, input);
        }
    }

    public final void emitResult(int action,
                                 @Nullable android.location.Location location,
                                 @NonNull Data input) {
        // Called with null as well on the paths that found no usable fix.
        TSLocationManager.materializeExtras(location);
        final SingleLocationResult result = new SingleLocationResult(action, location, input);
        TSEventBus.get().emit("singleLocation", result);
        // Success holds even for a null location; a missing fix is reported through the event, not
        // through the worker result.
        finish(Result.success());
    }

    public final void finish(@NonNull Result result) {
        // Only the first call passes compareAndSet, and any throwable from set is swallowed.
        if (finished.compareAndSet(false, true) && completer != null) {
            try {
                completer.set(result);
            } catch (Throwable ignored) {
                // Already completed.
            }
        }
    }

    // -------------------------------------------------------------------------
    // Factory helpers
    // -------------------------------------------------------------------------
    public static OneTimeWorkRequest buildWorkRequest(@NonNull Context context, int action, @Nullable Data extras) {
        final Data.Builder builder = new Data.Builder().putInt(KEY_ACTION, action);
        // putAll runs after the action is put, so an "action" entry in extras overrides it in the
        // Data, while the unique work name still uses the parameter.
        if (extras != null) builder.putAll(extras);

        final OneTimeWorkRequest.Builder workBuilder = new OneTimeWorkRequest.Builder(SingleLocationJob.class)
                .setInputData(builder.build());

        if (LocationAuthorization.canRunExpeditedWork(context)) {
            // The job falls back to regular work instead of being dropped when the expedited quota
            // runs out.
            workBuilder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
        }
        return workBuilder.build();
    }

    /**
     * Enqueue a single-location fetch.
     *
     * @param action  action code, also part of the unique work name
     * @param extras  fields merged into the input Data
     */
    public static void enqueue(@NonNull Context context, int action, @Nullable Data extras) {
        // There is one name per action; for example, action 3 gives "single-location:3". REPLACE
        // cancels an earlier fetch for that action, which then finishes with failure.
        WorkManager.getInstance(context).enqueueUniqueWork(
                "single-location:" + action,
                ExistingWorkPolicy.REPLACE,
                buildWorkRequest(context, action, extras));
    }
}
