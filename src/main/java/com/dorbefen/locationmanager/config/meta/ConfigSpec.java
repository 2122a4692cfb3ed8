package com.dorbefen.locationmanager.config.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Spec default of a state field. Each default counts only when its has-flag is set; collections
 * and maps default to empty ones.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigSpec {
    String defaultString() default "";
    boolean hasDefaultString() default false;
    int defaultInt() default 0;
    boolean hasDefaultInt() default false;
    long defaultLong() default 0L;
    boolean hasDefaultLong() default false;
    float defaultFloat() default 0f;
    boolean hasDefaultFloat() default false;
    boolean defaultBoolean() default false;
    boolean hasDefaultBoolean() default false;
    boolean hasDefaultCollection() default false;
    boolean hasDefaultMap() default false;
}
