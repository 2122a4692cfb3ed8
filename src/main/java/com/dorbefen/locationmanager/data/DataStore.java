/*
 * Hands locations to a background thread that either publishes them as PersistEvents or writes
 * them to the LocationStore and, when auto-sync conditions hold, asks HttpService to flush. The
 * persist methods only build a PersistTask and submit it to the BackgroundGeolocation thread pool,
 * so they return before anything is stored. PersistTask.run takes the event path whenever any
 * EventBus subscriber for PersistEvent is registered, otherwise the storage path.
 */
package com.dorbefen.locationmanager.data;

import android.content.Context;

import com.dorbefen.locationmanager.internal.LocationStore;
import com.dorbefen.locationmanager.internal.UploadManager;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.state.HttpState;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.http.HttpService;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public final class DataStore
{
	/**
	 * Volatile so the unsynchronized first read in getInstance sees a fully constructed object
	 * published by another thread.
	 */
	public static volatile DataStore instance;

	public final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	public final Context context;

	public DataStore(Context context) {
		// Keeps the application context rather than the one passed in, so an Activity given here
		// is not held for the life of the shared instance.
		this.context = context.getApplicationContext();
	}

	/**
	 * Double-checked locking: the second read inside the lock stops two racing threads from both
	 * creating an instance; the context argument is ignored once an instance exists.
	 */
	public static DataStore getInstance(Context context) {
		DataStore result = instance;
		if (result == null) {
			synchronized (DataStore.class) {
				result = instance;
				if (result == null) {
					result = new DataStore(context);
					instance = result;
				}
			}
		}
		return result;
	}

	public final void persistLocation(TSLocation tsLocation) {
		BackgroundGeolocation.getThreadPool().execute(new PersistTask(context, tsLocation));
	}

	/** Persist a bulk of locations, filtered by shouldPersist. */
	public void persistFiltered(List<TSLocation> locations) {
		TSConfig config = TSConfig.getInstance(context);
		List<TSLocation> filtered = new ArrayList<>();
		for (TSLocation l : locations) {
			if (config.shouldPersist(l)) {
				filtered.add(l);
			}
		}
		if (filtered.isEmpty()) return;
		persistLocations(filtered);
	}

	/** Persist a single location (filtered by shouldPersist unless forced). */
	public void tryPersist(TSLocation tsLocation, boolean force) {
		TSConfig config = TSConfig.getInstance(context);
		// force skips the shouldPersist filter; either way the save is only queued.
		if (!force && !config.shouldPersist(tsLocation)) return;
		persistLocation(tsLocation);
	}

	public final void persistLocations(List<TSLocation> locations) {
		BackgroundGeolocation.getThreadPool().execute(new PersistTask(context, locations));
	}

	public static class PersistTask implements Runnable {
		public final WeakReference<Context> contextRef;
		public TSLocation location;
		public List<TSLocation> locations;
		public boolean isMotionUpdate = false;

		/**
		 * Persist a single Location
		 */
		public PersistTask(Context context, TSLocation location) {
			contextRef = new WeakReference<>(context);
			// isMotionUpdate is set only for a single location of type TYPE_MOTIONCHANGE. The list constructor
			// always leaves it false.
			isMotionUpdate = (location.getLocationType() == TSLocation.TYPE_MOTIONCHANGE);
			this.location = location;
		}

		/**
		 * Persist a collection of Locations
		 */
		public PersistTask(Context context, List<TSLocation> locations) {
			contextRef = new WeakReference<>(context);
			this.locations = locations;
		}

		public final void postEvents() {
			JSONObject params = TSConfig.getInstance(contextRef.get()).http().params;
			// A single location takes precedence: when location is set the list is not looked at.
			// Each PersistEvent carries the current HTTP params.
			if (location != null) {
				EventBus.getDefault().post(new PersistEvent(contextRef.get(), location, params));
				return;
			}
			if (locations != null) {
				for (TSLocation l : locations) {
					EventBus.getDefault().post(new PersistEvent(contextRef.get(), l, params));
				}
			}
		}

		public final void saveAndSync() {
			HttpState httpConfig = TSConfig.getInstance(contextRef.get()).http();
			LocationStore store = LocationStore.getInstance(contextRef.get());
			if (location != null) {
				store.persist(location);
			} else if (locations != null) {
				for (TSLocation l : locations) {
					store.persist(l);
				}
			}
			// Storing always happens first; syncing is skipped when autoSync is off or the url is
			// empty.
			if (!httpConfig.autoSync || httpConfig.url.isEmpty()) return;
			int autoSyncThreshold = httpConfig.autoSyncThreshold;
			// A threshold of zero or less flushes after every save; otherwise a motion-change
			// location flushes at once, and other saves flush only when the stored count reaches
			// the threshold, e.g. threshold 5 with 3 stored records waits, with 5 stored it
			// flushes.
			if (autoSyncThreshold <= 0 || isMotionUpdate || (store.count() >= autoSyncThreshold)) {
				HttpService.getInstance(contextRef.get()).flush(isMotionUpdate);
			}
		}

		@Override
		public void run() {
			Context context = contextRef.get();
			// The task holds the context weakly, so if it was collected before the task ran,
			// nothing is stored or posted.
			if (context == null) {
				TSLog.logger.error(TSLog.warn("Null Context in PersistTask"));
				return;
			}
			if (EventBus.getDefault().hasSubscriberForEvent(PersistEvent.class)) {
				UploadManager uploadManager = UploadManager.getInstance();
				String target = UploadManager.persistTarget;
				// With a subscriber present, the location is never written by this task; if
				// UploadManager refuses the current persistTarget, only a warning is logged.
				if (uploadManager.canPersistTo(target)) {
					postEvents();
				} else {
					TSLog.logger.warn(TSLog.warn("Failed to persist location to " + target));
				}
			} else {
				saveAndSync();
			}
		}
	}
}
