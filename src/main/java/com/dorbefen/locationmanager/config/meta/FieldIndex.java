/*
 * Builds, once, a lookup from each config group name to its state class's fields in constructor
 * order, and to an invoker for that constructor. get() creates the single instance lazily. The
 * constructor walks STATE_CLASSES, resolves each @CtorOrder name to a public field, then finds the
 * public constructor taking those field types in the same order. SpecIndex.defaultFor reads both
 * maps, so an argument list built from orderedByGroup lines up position by position with the
 * invoker.
 */
package com.dorbefen.locationmanager.config.meta;

import com.dorbefen.locationmanager.config.state.ActivityState;
import com.dorbefen.locationmanager.config.state.GeoState;
import com.dorbefen.locationmanager.config.state.HttpState;
import com.dorbefen.locationmanager.config.state.LocationFilterState;
import com.dorbefen.locationmanager.config.state.NotificationState;
import com.dorbefen.locationmanager.util.ReflectionHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reflection index over the config state classes, built once: for each group, its fields in
 * {@link CtorOrder} order and the invoker of the constructor that takes them.
 */
public final class FieldIndex {

    /** The state classes indexed, each annotated with {@link ConfigGroup}. */
    public static final Class<?>[] STATE_CLASSES = {
            NotificationState.class, GeoState.class, HttpState.class, LocationFilterState.class, ActivityState.class
    };

    private static volatile FieldIndex instance;

    public final Map<String, List<Meta>> orderedByGroup;
    public final Map<String, ReflectionHelper.ConstructorInvoker> ctorsByGroup;

    /** One state field. */
    public static final class Meta {
        public final String key;
        public final Field field;
        /** True when the field's type is itself a {@link ConfigGroup} state. */
        public final boolean isNested;
        public final String group;
        /** The field's spec; null when it has none. */
        public final ConfigSpec spec;

        public Meta(String key, Field field, boolean isNested, String group, ConfigSpec spec) {
            this.key = key;
            this.field = field;
            this.isNested = isNested;
            this.group = group;
            this.spec = spec;
        }
    }

    public static FieldIndex get() {
        FieldIndex result = instance;
        if (result == null) {
            // If the constructor throws, instance stays null and the next call tries again.
            synchronized (FieldIndex.class) {
                result = instance;
                if (result == null) {
                    result = new FieldIndex();
                    instance = result;
                }
            }
        }
        return result;
    }

    private FieldIndex() {
        Map<String, List<Meta>> ordered = new HashMap<>();
        Map<String, ReflectionHelper.ConstructorInvoker> ctors = new HashMap<>();
        for (Class<?> cls : STATE_CLASSES) {
            // Every class in STATE_CLASSES needs both annotations; a missing one makes
            // getAnnotation return null and this line throw NullPointerException.
            String group = cls.getAnnotation(ConfigGroup.class).value();
            String[] order = cls.getAnnotation(CtorOrder.class).value();
            List<Meta> metas = new ArrayList<>(order.length);
            Class<?>[] types = new Class<?>[order.length];
            for (int i = 0; i < order.length; i++) {
                Field field;
                try {
                    // getField finds public fields only, so every name in @CtorOrder must be a
                    // public field.
                    field = cls.getField(order[i]);
                } catch (NoSuchFieldException e) {
                    throw new IllegalStateException(cls.getSimpleName() + ": @CtorOrder names unknown field '" + order[i] + "'", e);
                }
                ConfigProp prop = field.getAnnotation(ConfigProp.class);
                metas.add(new Meta(
                        prop != null ? prop.flat() : field.getName(),
                        field,
                        field.getType().isAnnotationPresent(ConfigGroup.class),
                        prop != null ? prop.group() : group,
                        field.getAnnotation(ConfigSpec.class)));
                types[i] = field.getType();
            }
            Constructor<?> ctor;
            try {
                // Matches exact parameter types in @CtorOrder order. Swapping two names of the
                // same type, such as two booleans, still finds the constructor but routes the
                // values to the wrong fields.
                ctor = cls.getConstructor(types);
            } catch (NoSuchMethodException e) {
                throw new IllegalStateException(cls.getSimpleName() + ": no constructor matching @CtorOrder", e);
            }
            ordered.put(group, Collections.unmodifiableList(metas));
            ctors.put(group, new ReflectionHelper.ConstructorInvoker(ctor));
        }
        this.orderedByGroup = Collections.unmodifiableMap(ordered);
        this.ctorsByGroup = Collections.unmodifiableMap(ctors);
    }
}
