package com.dorbefen.locationmanager.config.edit;

import com.dorbefen.locationmanager.config.meta.FieldIndex;
import com.dorbefen.locationmanager.config.meta.SpecIndex;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.ReflectionHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Shared editing core for all typed group editors (GeoEditor, HttpEditor, NotificationEditor, etc.).
 * <p>
 * Responsibilities:
 * • Maintain an edit layer (`overrides`) over a base group snapshot (`base`).
 * • Track explicitly configured keys.
 * • Materialize a new snapshot via FieldIndex metadata + constructor invoker ({@link #build(Object)}).
 * <p>
 * Implementation strategy:
 * 1. Pull the ordered field list and constructor invoker for the group from FieldIndex.
 * 2. Resolve each value either from overrides or the existing field.
 * 3. Coerce using {@link com.dorbefen.locationmanager.config.meta.SpecIndex#coerce(FieldIndex.Meta, Object)}.
 * 4. Nested groups given as JSONObject: build the nested snapshot and pass the nested object.
 * 5. Invoke the group's ConstructorInvoker.
 *
 * @param <S> The immutable state snapshot type (e.g. GeoState, HttpState...)
 */
@SuppressWarnings("unchecked")
public abstract class AbstractGroupEditor<S> {

    protected final String group;
    protected final S base;
    protected final boolean trackExplicit;
    /**
     * Insertion-ordered edit layer. A key mapped to null still counts as an override, because
     * lookups use containsKey rather than a null check.
     */
    protected final Map<String, Object> overrides = new LinkedHashMap<>();
    /**
     * Filled only by put, and only when trackExplicit is true and the key is non-empty.
     */
    private final Set<String> explicitKeys = new LinkedHashSet<>();

    public AbstractGroupEditor(String group, S base, boolean trackExplicit) {
        this.group = group;
        this.base = base;
        this.trackExplicit = trackExplicit;
    }

    public AbstractGroupEditor(String group, S base) {
        this(group, base, true);
    }

    /**
     * Group specific value adjustments for the requested field
     * (if needed or a different type has to be given to the constructor).
     *
     * @param meta  field meta data.
     * @param value value for the field.
     * @return adjusted constructor value for the field.
     */
    public Object adjustValue(FieldIndex.Meta meta, Object value) {
        // Returns the value unchanged by default. Subclasses run before coercion and see the raw
        // override or base value.
        return value;
    }

    /**
     * Finalize and materialize the edited snapshot.
     */
    public S build() {
        // Uses base as the prototype, so fields without overrides keep their base values.
        return build(base);
    }

    /**
     * Build a new snapshot instance using constructor metadata + overrides.
     */
    @SuppressWarnings("unchecked")
    public S build(S prototype) {
        try {
            FieldIndex idx = FieldIndex.get();
            List<FieldIndex.Meta> ordered = idx.orderedByGroup.get(group);
            ReflectionHelper.ConstructorInvoker ctor = idx.ctorsByGroup.get(group);
            if (ordered == null || ctor == null) {
                throw new IllegalStateException("Group '" + group + "' not found in FieldIndex. Available groups: " + idx.orderedByGroup.keySet());
            }

            // Values are passed to the invoker by position, so the order of ordered is the
            // constructor argument order.
            List<Object> values = new ArrayList<>(ordered.size());
            for (FieldIndex.Meta m : ordered) {
                Object baseFieldValue = ReflectionHelper.createFieldAccessor(m.field).get(prototype);
                Object currentValue = overrides.containsKey(m.key) ? overrides.get(m.key) : baseFieldValue;

                // Nested group build if JSONObject & existing nested group
                if (m.isNested && currentValue instanceof JSONObject) {
                    // The base field value fills any keys the JSON leaves out.
                    currentValue = buildNestedFromJson(idx, m, (JSONObject) currentValue, baseFieldValue);
                }

                currentValue = adjustValue(m, currentValue);
                values.add(SpecIndex.coerce(m, currentValue));
            }
            return (S) ctor.invoke(values.toArray());
        } catch (Throwable t) {
            throw new RuntimeException("Failed to build snapshot for group '" + group + "': " + t.getMessage(), t);
        }
    }

    /* -------------------- Key tracking / explicit semantics -------------------- */

    /**
     * Resolve an effective value: override first, else provided fallback.
     */
    public <T> T valueOr(String key, T fallback) {
        // An override holding null returns null, not fallback. The cast is unchecked, so a wrong
        // type fails only where the caller uses the result.
        if (overrides.containsKey(key)) {
            return (T) overrides.get(key);
        }
        return fallback;
    }

    /**
     * Raw put used by typed methods (internal).
     */
    public AbstractGroupEditor<S> put(String key, Object value) {
        this.overrides.put(key, value);
        // A null or empty key is still stored as an override but is never tracked.
        if (trackExplicit && key != null && key.length() > 0) {
            this.explicitKeys.add(key);
        }
        return this;
    }

    public Set<String> getExplicitKeys() {
        // Read-only view that still reflects later puts.
        return Collections.unmodifiableSet(explicitKeys);
    }

    public boolean userConfigured() {
        // Always false when trackExplicit is false.
        return !explicitKeys.isEmpty();
    }

    public boolean wasExplicitlySet(String key) {
        return key != null && explicitKeys.contains(key);
    }

    public final Object buildNestedFromJson(FieldIndex idx, FieldIndex.Meta m, JSONObject jo, Object baseNestedValue) {
        // Null is treated as empty, so every field then comes from the base object or the spec
        // default.
        if (jo == null) jo = new JSONObject();
        // Example: group "geolocation" with key "filter" gives "geolocation.filter". An empty
        // group uses the key alone.
        String nestedName = (m.group == null || m.group.length() == 0) ?
                m.key :
                m.group + "." + m.key;
        List<FieldIndex.Meta> nestedOrdered = idx.orderedByGroup.get(nestedName);
        ReflectionHelper.ConstructorInvoker nestedCtor = idx.ctorsByGroup.get(nestedName);
        if (nestedOrdered == null || nestedCtor == null) {
            TSLog.logger.warn("[AbstractGroupEditor.buildNestedFromJson] No nested group '" + nestedName + "' in FieldIndex; leaving raw JSONObject");
            // The raw JSONObject then still goes through adjustValue and coerce in build.
            return jo;
        }
        List<Object> nestedArgs = new ArrayList<>(nestedOrdered.size());
        for (FieldIndex.Meta nm : nestedOrdered) {
            Object value = null;
            // A key present in the JSON wins over the base object.
            if (jo.has(nm.key)) {
                value = jo.opt(nm.key);
            } else if (nm.field.getDeclaringClass().isInstance(baseNestedValue)) {
                value = ReflectionHelper.createFieldAccessor(nm.field).get(baseNestedValue);
            }

            // Nested fields skip adjustValue. Only coercion and the default apply.
            value = SpecIndex.coerce(nm, value);
            if (value == null) {
                value = SpecIndex.defaultFor(nm);
            }
            nestedArgs.add(value);
        }
        try {
            return nestedCtor.invoke(nestedArgs.toArray());
        } catch (Throwable t) {
            throw new RuntimeException("Failed to build nested group '" + nestedName + "': " + t.getMessage(), t);
        }
    }

}
