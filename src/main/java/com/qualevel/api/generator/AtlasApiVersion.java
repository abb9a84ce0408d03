package com.qualevel.api.generator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the API version range a generator supports.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
public @interface AtlasApiVersion {
    /** Minimum API version this generator supports */
    int min();
    /** Maximum API version this generator supports */
    int max();
}
