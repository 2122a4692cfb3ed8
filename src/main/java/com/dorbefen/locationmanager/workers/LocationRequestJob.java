/*
 * Repeatedly fetches fresh locations for the SingleLocationRequest whose id arrives in the input
 * Data. startWork stores the future's completer and calls requestLocation. Each non-null fix goes
 * to LocationRequestProcessor.deliver, and a DELIVERED outcome loops straight into another fetch.
 * A null fix or a failed fetch retries after RETRY_DELAY_MS through the main-looper handler. Fetch
 * callbacks run on BackgroundGeolocation's thread pool while retries run on the main thread, so
 * lastElapsedNanos is volatile. finish completes the future once; onStopped cancels the in-flight
 * fetch and any pending retry.
 */
package com.dorbefen.locationmanager.workers;

import android.app.Notification;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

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
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.Task;
import com.google.common.util.concurrent.ListenableFuture;
import com.dorbefen.locationmanager.internal.ForegroundNotifications;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.event.SecurityExceptionEvent;
import com.dorbefen.locationmanager.location.LocationAuthorization;
import com.dorbefen.locationmanager.location.LocationRequestProcessor;
import com.dorbefen.locationmanager.location.SingleLocationRequest;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;

import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

/**
 * Expedited worker that keeps fetching current locations for a {@link SingleLocationRequest}
 * until the request is finished, delivery stops, or the worker is stopped.
 */
public class LocationRequestJob extends ListenableWorker {

    /**
     * A missing value reads as 0, which is looked up like any other id.
     */
    public static final String KEY_REQUEST_ID = "requestId";

    // Delay before re-asking after a null location or a fetch failure.
    public static final long RETRY_DELAY_MS = 2_000L;

    // Maximum duration of each getCurrentLocation call, passed to CurrentLocationRequest.setDurationMillis.
    public static final long FETCH_TIMEOUT_MS = 30_000L;

    /**
     * Test seam: when non-null, location fetches go through this fetcher instead of
     * {@code LocationServices.getFusedLocationProviderClient}.
     */
    @Nullable
    public static volatile LocationFetcher sFetcherForTest;

    /**
     * Assigned in startWork; while it is null, finish flips the flag but completes nothing.
     */
    @Nullable
    public CallbackToFutureAdapter.Completer<Result> completer;

    /**
     * Flipped once by finish, so the first of onStopped, a callback or a retry decides the result.
     */
    public final AtomicBoolean finished = new AtomicBoolean(false);

    /**
     * One source is shared by every fetch this worker makes, so cancelling it in onStopped aborts
     * whichever getCurrentLocation is in flight.
     */
    public final CancellationTokenSource cancellationSource = new CancellationTokenSource();

    // Used for the RETRY_DELAY_MS back-off between retries.
    public final Handler handler = new Handler(Looper.getMainLooper());

    // Elapsed-realtime timestamp of the last fix handled, used to detect a repeated fix.
    public volatile long lastElapsedNanos = Long.MIN_VALUE;

    public LocationRequestJob(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    /**
     * Abstraction over the single-shot location fetch, so tests can supply their own task.
     */
    public interface LocationFetcher {
        /**
         * requestLocation attaches listeners directly to the returned task.
         */
        @NonNull
        Task<Location> fetch(@NonNull Context ctx, @NonNull CurrentLocationRequest request,
                             @NonNull CancellationToken cancellationToken);
    }

    /**
     * The {@code uniqueWorkName} is per-request, so enqueueing the same id again replaces
     * ({@code REPLACE}) the pending work, while different ids each get their own fetch.
     */
    public static void enqueue(Context context, int requestId) {
        // REPLACE cancels a pending or running worker with the same name, which runs its onStopped
        // and fails it.
        WorkManager.getInstance(context).enqueueUniqueWork(
                uniqueName(requestId), ExistingWorkPolicy.REPLACE, buildWorkRequest(context, requestId));
    }

    @NonNull
    public static String uniqueName(int requestId) {
        // For example, requestId 7 gives "location-request:7".
        return "location-request:" + requestId;
    }

    @NonNull
    @Override
    public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
        // The notification is built before the future; SingleLocationJob uses the same
        // TrackingService.NOTIFICATION_ID.
        final Notification notification = ForegroundNotifications.buildNotification(getApplicationContext());
        return CallbackToFutureAdapter.getFuture(completer -> {
            completer.set(new ForegroundInfo(TrackingService.NOTIFICATION_ID, notification));
            return "LocationRequestJob.getForegroundInfoAsync";
        });
    }

    @Override
    public void onStopped() {
        super.onStopped();
        // Cancelling first stops the fetch from delivering more fixes. Clearing the handler drops
        // a queued retry. The guarded finish keeps a late callback from completing again.
        cancellationSource.cancel();
        handler.removeCallbacksAndMessages(null);
        finish(Result.failure());
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        return CallbackToFutureAdapter.getFuture(completer -> {
            // Assigned before requestLocation, because that call can finish synchronously, for
            // example on an unknown request id.
            this.completer = completer;
            requestLocation();
            return "[LocationRequestJob requestId=" + getInputData().getInt(KEY_REQUEST_ID, 0)
                    + " workId=" + getId() + "]";
        });
    }

    public final void requestLocation() {
        // Checked on every pass, since requestLocation is re-entered from success callbacks and
        // retries.
        if (isStopped()) {
            finish(Result.failure());
            return;
        }

        final Context context = getApplicationContext();
        final int requestId = getInputData().getInt(KEY_REQUEST_ID, 0);

        final SingleLocationRequest request =
                TSLocationManager.getInstance(context).getRequest(requestId);

        // An absent or already finished request still ends as success, not failure.
        if (request == null || request.isFinished()) {
            // Unknown or already finished request — nothing to do.
            finish(Result.success());
            return;
        }

        // A max age of 0 demands a fresh fix, not a cached one. Each call is capped at
        // FETCH_TIMEOUT_MS. Granularity follows whatever location permission level is granted.
        final CurrentLocationRequest currentLocationRequest = new CurrentLocationRequest.Builder()
                .setPriority(LocationRequestProcessor.resolvePriority(context))
                .setGranularity(Granularity.GRANULARITY_PERMISSION_LEVEL)
                .setMaxUpdateAgeMillis(0L)
                .setDurationMillis(FETCH_TIMEOUT_MS)
                .build();

        try {
            // Both listeners receive an executor, so they run on BackgroundGeolocation's thread
            // pool.
            fetchCurrentLocation(context, currentLocationRequest)
                    .addOnSuccessListener(BackgroundGeolocation.getThreadPool(), location -> {
                        // A null result means no fix arrived within the duration; the job retries
                        // without delivering anything.
                        if (location == null) {
                            scheduleRetry();
                            return;
                        }
                        TSLocationManager.materializeExtras(location);
                        final long elapsedNanos = location.getElapsedRealtimeNanos();
                        // The initial Long.MIN_VALUE lets the first fix pass. Example: a fix
                        // stamped 5000 is stored and delivered; if the next call returns 5000
                        // again, no new fix exists, so the request ends with its best collected
                        // location.
                        if (elapsedNanos == lastElapsedNanos) {
                            // The same fix came back again: finalise with what was collected.
                            request.finishWithBestCollected();
                            finish(Result.success());
                            return;
                        }
                        // Stored before deliver, so the re-entrant requestLocation compares
                        // against this fix.
                        lastElapsedNanos = elapsedNanos;
                        final LocationRequestProcessor.Outcome outcome =
                                LocationRequestProcessor.deliver(context, request.getAction(), requestId, location);
                        if (outcome == LocationRequestProcessor.Outcome.DELIVERED) {
                            // Fetches again immediately with no delay. The loop ends only at a
                            // finished request, a repeated fix, a non-DELIVERED outcome, a
                            // SecurityException or a stop.
                            requestLocation();
                            return;
                        }
                        // Not delivered — stop fetching.
                        finish(Result.success());
                    })
                    .addOnFailureListener(BackgroundGeolocation.getThreadPool(), fail -> {
                        // Failures retry every RETRY_DELAY_MS until the worker is stopped or the
                        // request is finished.
                        TSLog.logger.warn(TSLog.warn("LocationRequestJob: getCurrentLocation failure: " + fail.getMessage()));
                        scheduleRetry();
                    });
        } catch (SecurityException e) {
            // This catch sees only an exception thrown while issuing the fetch, not one raised
            // later in the asynchronous listeners.
            TSLog.logger.error(TSLog.error("SecurityException while attempting to fetch location: " + e.getMessage()));
            EventBus.getDefault().post(new SecurityExceptionEvent(e, request.getAction()));
            finish(Result.failure());
        }
    }

    /**
     * Issues the single-shot fetch, honouring the test-seam {@link #sFetcherForTest}.
     */
    @NonNull
    public final Task<Location> fetchCurrentLocation(@NonNull Context context,
                                                     @NonNull CurrentLocationRequest request) {
        // The volatile field is read once, so the null check and the call see the same fetcher.
        final LocationFetcher testFetcher = sFetcherForTest;
        if (testFetcher != null) {
            return testFetcher.fetch(context, request, cancellationSource.getToken());
        }
        final FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(context);
        return client.getCurrentLocation(request, cancellationSource.getToken());
    }

    /**
     * Re-attempts the fetch after {@link #RETRY_DELAY_MS} on the main-thread handler.
     */
    public final void scheduleRetry() {
        // A stopped worker finishes here instead of queueing another attempt.
        if (isStopped()) {
            finish(Result.failure());
            return;
        }
        // requestLocation runs on the main thread, but its fetch callbacks still go to the thread
        // pool.
        handler.postDelayed(this::requestLocation, RETRY_DELAY_MS);
    }

    public final void finish(@NonNull Result result) {
        // Only the first call passes compareAndSet, so later results are ignored.
        if (finished.compareAndSet(false, true) && completer != null) {
            try {
                // Any throwable from set is swallowed, so finish never throws into a listener or
                // onStopped.
                completer.set(result);
            } catch (Throwable ignored) {
                // Already completed.
            }
        }
    }

    /**
     * Builds the work request, expedited when the platform allows it.
     */
    public static OneTimeWorkRequest buildWorkRequest(@NonNull Context context, int requestId) {
        final OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(LocationRequestJob.class)
                .setInputData(new Data.Builder().putInt(KEY_REQUEST_ID, requestId).build());

        // RUN_AS_NON_EXPEDITED_WORK_REQUEST runs the job as regular work once the expedited quota
        // is used up, instead of dropping it.
        if (LocationAuthorization.canRunExpeditedWork(context)) {
            builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
        }

        return builder.build();
    }
}
