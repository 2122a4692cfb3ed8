/*
 * Turns loosely typed input, such as parsed JSON values or strings, into values of a state field's
 * declared type, and supplies the value a field takes when no input is given. coerce(meta, value)
 * sends null to defaultFor, converts anything else, and rejects whatever is still not an instance
 * of the boxed field type. defaultFor reads the field's ConfigSpec, or recurses through FieldIndex
 * for a nested group.
 */
package com.dorbefen.locationmanager.config.meta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Value coercion to a state field's type, and the field's spec default.
 */
public final class SpecIndex {
    private SpecIndex() {}

    /**
     * Coerces a value to the field's type. Null (or JSON null) gives the spec default; a value
     * that does not convert throws IllegalArgumentException.
     */
    public static Object coerce(FieldIndex.Meta meta, Object value) {
        // JSONObject.NULL is org.json's marker for an explicit null, so a JSON null and a null
        // both give the default.
        if (value == null || value == JSONObject.NULL) {
            return defaultFor(meta);
        }
        Class<?> type = meta.field.getType();
        Object converted = coerce(value, type);
        // The two-argument coerce returns unconvertible input unchanged, so this check is where a
        // bad value is caught. For example, "abc" for an int field stays a String and throws here.
        if (!box(type).isInstance(converted)) {
            throw new IllegalArgumentException("Cannot coerce '" + meta.key + "' value " + value
                    + " (" + value.getClass().getSimpleName() + ") to " + type.getSimpleName());
        }
        return converted;
    }

    /**
     * Converts numbers of any kind to int/long/float/double, numeric and boolean strings by
     * parsing, and a Map to JSONObject. A value that does not convert is returned unchanged.
     */
    @SuppressWarnings("unchecked")
    public static Object coerce(Object value, Class<?> type) {
        if (value == null) return null;
        Class<?> target = box(type);
        if (target.isInstance(value)) return value;
        if (Number.class.isAssignableFrom(target)) {
            // Only a Number or a String is converted; a Boolean headed for an int field gives null
            // here and is returned unchanged.
            Number n = value instanceof Number ? (Number) value
                    : value instanceof String ? parseNumber((String) value) : null;
            if (n == null) return value;
            // Narrowing follows Java's primitive rules: "3.7" parses to 3.7 and becomes 3, and the
            // long 4294967297 becomes 1 because only its low 32 bits are kept.
            if (target == Integer.class) return n.intValue();
            if (target == Long.class) return n.longValue();
            if (target == Float.class) return n.floatValue();
            if (target == Double.class) return n.doubleValue();
            return value;
        }
        if (target == Boolean.class && value instanceof String) {
            // Whitespace and case are ignored, so " TRUE " gives true, while "1" or "yes" stay
            // strings.
            String s = ((String) value).trim();
            if ("true".equalsIgnoreCase(s)) return Boolean.TRUE;
            if ("false".equalsIgnoreCase(s)) return Boolean.FALSE;
            return value;
        }
        if (target == JSONObject.class && value instanceof Map) {
            return new JSONObject((Map<String, Object>) value);
        }
        return value;
    }

    /**
     * The spec default of a field: the value its {@link ConfigSpec} gives, an empty collection,
     * map or JSONObject, a nested state built from its own defaults, else 0 / false / null.
     */
    public static Object defaultFor(FieldIndex.Meta meta) {
        Class<?> type = meta.field.getType();
        ConfigSpec spec = meta.spec;
        // Checked before the spec, so a nested field takes the nested class's defaults. For
        // GeoState.filter this builds new LocationFilterState(1).
        if (meta.isNested) {
            FieldIndex idx = FieldIndex.get();
            String group = type.getAnnotation(ConfigGroup.class).value();
            List<FieldIndex.Meta> nested = idx.orderedByGroup.get(group);
            List<Object> args = new ArrayList<>(nested.size());
            for (FieldIndex.Meta m : nested) {
                args.add(defaultFor(m));
            }
            try {
                // The arguments are in @CtorOrder order because orderedByGroup lists them that
                // way. Any failure, including one thrown by the constructor, is rethrown as
                // IllegalStateException.
                return idx.ctorsByGroup.get(group).invoke(args.toArray());
            } catch (Throwable t) {
                throw new IllegalStateException("Cannot build default '" + group + "': " + t.getMessage(), t);
            }
        }
        if (type == String.class) return spec != null && spec.hasDefaultString() ? spec.defaultString() : null;
        if (type == int.class || type == Integer.class) return spec != null && spec.hasDefaultInt() ? spec.defaultInt() : 0;
        if (type == long.class || type == Long.class) return spec != null && spec.hasDefaultLong() ? spec.defaultLong() : 0L;
        if (type == float.class || type == Float.class) return spec != null && spec.hasDefaultFloat() ? spec.defaultFloat() : 0f;
        if (type == boolean.class || type == Boolean.class) return spec != null && spec.hasDefaultBoolean() && spec.defaultBoolean();
        // A new object on every call, so two JSONObject fields never share one default; the spec
        // is not read for this type.
        if (type == JSONObject.class) return new JSONObject();
        if (List.class.isAssignableFrom(type)) return Collections.emptyList();
        if (Map.class.isAssignableFrom(type)) return Collections.emptyMap();
        return null;
    }

    private static Number parseNumber(String s) {
        String t = s.trim();
        try {
            // Long is tried first, so an integral string keeps full precision. "1e3" fails here
            // and parses as the double 1000.0; a string neither parser accepts, such as "0x10",
            // gives null.
            return Long.parseLong(t);
        } catch (NumberFormatException e) {
            try {
                return Double.parseDouble(t);
            } catch (NumberFormatException e2) {
                return null;
            }
        }
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == boolean.class) return Boolean.class;
        // Any other primitive, such as short, comes back as itself. Class.isInstance is false for
        // a primitive class, so coerce(meta, value) rejects every value for such a field.
        return type;
    }
}
