/*
 * Holds the settings of the app.notification configuration group as an immutable value: public
 * final fields, each tagged with its flat key, its group and a default, set once by the single
 * constructor. The CtorOrder list names the fields in exactly the constructor's parameter order,
 * so the two must change together. Strings and primitives are stored as passed, while the list and
 * map arguments are copied into read-only collections.
 */
package com.dorbefen.locationmanager.config.state;

import android.app.Notification;
import android.app.NotificationManager;

import com.dorbefen.locationmanager.config.meta.ConfigGroup;
import com.dorbefen.locationmanager.config.meta.ConfigProp;
import com.dorbefen.locationmanager.config.meta.ConfigSpec;
import com.dorbefen.locationmanager.config.meta.CtorOrder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each name here is a field name, and its position is the matching constructor parameter position,
 * so adding, removing or reordering a field means editing this list, the fields and the
 * constructor signature in step.
 */
@ConfigGroup("app.notification")
@CtorOrder({
        "channelName", "channelId", "channelDescription", "importance", "priority",
        "smallIcon", "largeIcon", "color", "title", "text", "layout", "sticky",
        "actions", "strings", "allowTap", "tapActivity"
})
public final class NotificationState {
	@ConfigProp(flat = "channelName",        group = "app.notification")
	@ConfigSpec(defaultString = "BackgroundGeolocation", hasDefaultString = true) public final String channelName;
	@ConfigProp(flat = "channelId",          group = "app.notification")
	@ConfigSpec(defaultString = "bggeo", hasDefaultString = true) public final String channelId;
	@ConfigProp(flat = "channelDescription", group = "app.notification")
	@ConfigSpec(defaultString = "Location tracking", hasDefaultString = true) public final String channelDescription;
	// The importance and priority defaults come from the Android platform constants for low
	// importance and low priority rather than from literal numbers.
	@ConfigProp(flat = "importance",         group = "app.notification")
	@ConfigSpec(defaultInt = NotificationManager.IMPORTANCE_LOW, hasDefaultInt = true) public final int importance;
	@ConfigProp(flat = "priority",           group = "app.notification")
	@ConfigSpec(defaultInt = Notification.PRIORITY_LOW, hasDefaultInt = true) public final int priority;
	@ConfigProp(flat = "smallIcon",          group = "app.notification")
	@ConfigSpec(defaultString = "mipmap/ic_launcher", hasDefaultString = true) public final String smallIcon;
	@ConfigProp(flat = "largeIcon",          group = "app.notification")
	@ConfigSpec(defaultString = "", hasDefaultString = true) public final String largeIcon;
	@ConfigProp(flat = "color",              group = "app.notification")
	@ConfigSpec(defaultString = "", hasDefaultString = true) public final String color;
	@ConfigProp(flat = "title",              group = "app.notification")
	@ConfigSpec(defaultString = "Background Geolocation", hasDefaultString = true) public final String title;
	@ConfigProp(flat = "text",               group = "app.notification")
	@ConfigSpec(defaultString = "Tracking location", hasDefaultString = true) public final String text;
	@ConfigProp(flat = "layout",             group = "app.notification")
	@ConfigSpec(defaultString = "", hasDefaultString = true) public final String layout;
	@ConfigProp(flat = "sticky",             group = "app.notification")
	@ConfigSpec(defaultBoolean = false, hasDefaultBoolean = true) public final boolean sticky;
	// actions and strings declare that a default exists but give no value in the annotation; the
	// constructor turns a null argument into an empty collection.
	@ConfigProp(flat = "actions",            group = "app.notification")
	@ConfigSpec(hasDefaultCollection = true) public final List<String> actions;
	@ConfigProp(flat = "strings",            group = "app.notification")
	@ConfigSpec(hasDefaultMap = true) public final Map<String,String> strings;
	@ConfigProp(flat = "allowTap",           group = "app.notification")
	@ConfigSpec(defaultBoolean = true, hasDefaultBoolean = true) public final boolean allowTap;
	@ConfigProp(flat = "tapActivity",        group = "app.notification")
	@ConfigSpec(defaultString = "", hasDefaultString = true) public final String tapActivity;

	// Takes its arguments in the CtorOrder sequence; String arguments are not checked for null and
	// are stored as given.
	public NotificationState(
			String channelName, String channelId, String channelDescription,
			int importance, int priority,
			String smallIcon, String largeIcon, String color,
			String title, String text, String layout, boolean sticky,
			List<String> actions, Map<String,String> strings,
			boolean allowTap, String tapActivity) {
		this.channelName = channelName;
		this.channelId = channelId;
		this.channelDescription = channelDescription;
		this.importance = importance;
		this.priority = priority;
		this.smallIcon = smallIcon;
		this.largeIcon = largeIcon;
		this.color = color;
		this.title = title;
		this.text = text;
		this.layout = layout;
		this.sticky = sticky;
		// A null list becomes the shared empty list; otherwise the elements are copied into a new
		// ArrayList and wrapped read-only, so later changes to the caller's list do not reach this
		// object and actions cannot be modified through it.
		this.actions = actions == null ? Collections.emptyList()
				: Collections.unmodifiableList(new ArrayList<>(actions));
		// Same rule for the map; copying into a LinkedHashMap keeps the caller's iteration order,
		// e.g. keys met as a then b stay in that order.
		this.strings = strings == null ? Collections.emptyMap()
				: Collections.unmodifiableMap(new LinkedHashMap<>(strings));
		this.allowTap = allowTap;
		this.tapActivity = tapActivity;
	}
}
