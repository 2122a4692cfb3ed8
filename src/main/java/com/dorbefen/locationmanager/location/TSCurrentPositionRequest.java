package com.dorbefen.locationmanager.location;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;

/**
 * A request for a fresh position: up to {@link #samples} fixes, finished early by one within
 * {@link #desiredAccuracy} meters; a kept fix younger than {@link #maximumAge} ms answers at once;
 * after {@link #timeout} seconds the best fix so far answers, or the callback's onError.
 */
public final class TSCurrentPositionRequest {
    public static final int DEFAULT_SAMPLES = 3;
    public static final int DEFAULT_TIMEOUT_SECONDS = 30;

    public final Context context;
    public final int samples;
    public final boolean persist;
    public final long maximumAge;
    /** Meters; 0 or less takes every sample. */
    public final double desiredAccuracy;
    public final int timeout;
    public final TSLocationCallback callback;

    private TSCurrentPositionRequest(Builder b) {
        this.context = b.context;
        this.samples = b.samples;
        this.persist = b.persist;
        this.maximumAge = b.maximumAge;
        this.desiredAccuracy = b.desiredAccuracy;
        this.timeout = b.timeout;
        this.callback = b.callback;
    }

    public static final class Builder {
        private final Context context;
        private int samples = DEFAULT_SAMPLES;
        private boolean persist = true;
        private long maximumAge = 0L;
        private double desiredAccuracy = 0d;
        private int timeout = DEFAULT_TIMEOUT_SECONDS;
        private TSLocationCallback callback;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder setSamples(int samples) {
            this.samples = Math.max(1, samples);
            return this;
        }

        public Builder setPersist(boolean persist) {
            this.persist = persist;
            return this;
        }

        public Builder setMaximumAge(long maximumAgeMs) {
            this.maximumAge = maximumAgeMs;
            return this;
        }

        public Builder setDesiredAccuracy(double meters) {
            this.desiredAccuracy = meters;
            return this;
        }

        /** Seconds. */
        public Builder setTimeout(int seconds) {
            this.timeout = seconds;
            return this;
        }

        public Builder setCallback(TSLocationCallback callback) {
            this.callback = callback;
            return this;
        }

        public TSCurrentPositionRequest build() {
            return new TSCurrentPositionRequest(this);
        }
    }
}
