/*
 * Collects overrides for the "app.notification" group, a dotted name of the form
 * buildNestedFromJson uses for nested groups, and relies on the inherited build and adjustValue
 * unchanged. Setters store values as given and return the editor for chaining. setString works on
 * a copy of the current strings map and stores the whole map as one override.
 */
package com.dorbefen.locationmanager.config.edit;

import com.dorbefen.locationmanager.config.state.NotificationState;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Notification group (flat) typed editor.
 */
@SuppressWarnings("unused")
public final class NotificationEditor extends AbstractGroupEditor<NotificationState> {

    public NotificationEditor(NotificationState base) {
        this(base, true);
    }

    public NotificationEditor(NotificationState base, boolean trackExplicit) {
        super("app.notification", base, trackExplicit);
    }

    /**
     * The list is stored as given, without a copy, and build reads it only when it runs.
     */
    public NotificationEditor setActions(List<String> actions) {
        put("actions", actions);
        return this;
    }
    /** Convenience varargs. */
    public NotificationEditor setActions(String... actions) {

        // Arrays.asList returns a fixed-size list backed by the varargs array, and that list is
        // what gets stored.
        return setActions(Arrays.asList(actions));
    }
    public NotificationEditor setAllowTap(boolean v) {
        put("allowTap", v);
        return this;
    }
    public NotificationEditor setChannelDescription(String v) {
        put("channelDescription", v);
        return this;
    }
    public NotificationEditor setChannelId(String v) {
        put("channelId", v);
        return this;
    }
    public NotificationEditor setChannelName(String v) {
        put("channelName", v);
        return this;
    }
    public NotificationEditor setColor(String v) {
        put("color", v);
        return this;
    }
    public NotificationEditor setImportance(int v) {
        put("importance", v);
        return this;
    }
    public NotificationEditor setLargeIcon(String v) {
        put("largeIcon", v);
        return this;
    }
    public NotificationEditor setLayout(String v) {
        put("layout", v);
        return this;
    }
    public NotificationEditor setPriority(int v) {
        put("priority", v);
        return this;
    }
    public NotificationEditor setSmallIcon(String v) {
        put("smallIcon", v);
        return this;
    }
    public NotificationEditor setSticky(boolean v) {
        put("sticky", v);
        return this;
    }

    /**
     * Replace all strings.
     */
    public NotificationEditor setStrings(Map<String, String> v) {
        put("strings", v);
        return this;
    }
    /** Mutate a single string key. */
    public NotificationEditor setString(String k, String v) {
        // The current map is the pending override if there is one, otherwise the base map.
        Map<String, String> cur = this.valueOr("strings", base.strings);
        // Copying leaves the base snapshot's map and any earlier override unchanged, and a null
        // map starts empty; for example, base {a=x} plus setString("b","y") stores {a=x, b=y}.
        Map<String, String> nm = cur == null ? new HashMap<String, String>() : new HashMap<>(cur);
        nm.put(k, v);
        // Going through setStrings stores the whole map and marks "strings" as explicitly set,
        // even though only one key changed.
        return setStrings(nm);
    }

    public NotificationEditor setTapActivity(String v) {
        put("tapActivity", v);
        return this;
    }
    public NotificationEditor setText(String v) {
        put("text", v);
        return this;
    }
    public NotificationEditor setTitle(String v) {
        put("title", v);
        return this;
    }

}
