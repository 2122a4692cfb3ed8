package com.dorbefen.locationmanager.config.state;

import com.dorbefen.locationmanager.config.meta.ConfigGroup;
import com.dorbefen.locationmanager.config.meta.ConfigProp;
import com.dorbefen.locationmanager.config.meta.ConfigSpec;
import com.dorbefen.locationmanager.config.meta.CtorOrder;

/**
 * Location filter group, nested in GeoState as "filter". policy is a LocationFilterPolicy id.
 */
@ConfigGroup("geolocation.filter")
@CtorOrder({
        "policy"
})
public final class LocationFilterState {
	@ConfigProp(flat = "policy", group = "geolocation.filter")
	@ConfigSpec(defaultInt = 1, hasDefaultInt = true) public final int policy;

	public LocationFilterState(
			int policy) {
		this.policy = policy;
	}
}
