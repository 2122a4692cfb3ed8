/*
 * Holds the single setting of the "activity" group as an immutable snapshot. FieldIndex finds its
 * one-String constructor through @CtorOrder, and SpecIndex.defaultFor supplies the five-name list
 * when no value is given.
 */
package com.dorbefen.locationmanager.config.state;

import com.dorbefen.locationmanager.config.meta.ConfigGroup;
import com.dorbefen.locationmanager.config.meta.ConfigProp;
import com.dorbefen.locationmanager.config.meta.ConfigSpec;
import com.dorbefen.locationmanager.config.meta.CtorOrder;

/**
 * Motion activity group. triggerActivities: comma-separated activity names that may start
 * tracking from the stationary state.
 */
@ConfigGroup("activity")
@CtorOrder({
        "triggerActivities"
})
public final class ActivityState {
	@ConfigProp(flat = "triggerActivities", group = "activity")
	@ConfigSpec(defaultString = "in_vehicle, on_bicycle, on_foot, running, walking", hasDefaultString = true) public final String triggerActivities;

	public ActivityState(
			String triggerActivities) {
		this.triggerActivities = triggerActivities;
	}
}
