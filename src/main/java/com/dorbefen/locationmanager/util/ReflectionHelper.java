package com.dorbefen.locationmanager.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

/**
 * Reflection access used by the config editors: constructor invocation and field reads.
 */
public final class ReflectionHelper {
    private ReflectionHelper() {}

    /** Invokes one constructor with positional arguments. */
    public static final class ConstructorInvoker {
        public final Constructor<?> constructor;

        public ConstructorInvoker(Constructor<?> constructor) {
            this.constructor = constructor;
            constructor.setAccessible(true);
        }

        /** The constructor's own exception is thrown as is, not wrapped. */
        public Object invoke(Object... args) throws Throwable {
            try {
                return constructor.newInstance(args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }

    /** Reads one field; a null target reads as null. */
    public static final class FieldAccessor {
        public final Field field;

        public FieldAccessor(Field field) {
            this.field = field;
            field.setAccessible(true);
        }

        public Object get(Object target) {
            if (target == null) return null;
            try {
                return field.get(target);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static FieldAccessor createFieldAccessor(Field field) {
        return new FieldAccessor(field);
    }
}
