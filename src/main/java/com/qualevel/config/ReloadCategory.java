package com.qualevel.config;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation specifying the reload category for a config field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@Documented
public @interface ReloadCategory {

    /**
     * Runtime retention lets the category be read from fields by reflection. A field without the
     * annotation has no category.
     */
    enum Type {
        /**
         * Hot-reloadable configuration changes.
         */
        HOT,

        /**
         * Warm-reloadable configuration changes.
         */
        WARM,

        /**
         * Cold configuration changes, not applied by hot reload.
         */
        COLD
    }

    /**
     * Returns the reload category for the annotated field.
     *
     * @return the reload category
     */
    Type value();
}
