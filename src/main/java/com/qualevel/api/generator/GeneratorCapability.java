package com.qualevel.api.generator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares what a generator is capable of.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
public @interface GeneratorCapability {
    /** Whether this generator is safe to call from worker threads */
    ThreadSafety level();
    
    /**
     * Constants run from most restrictive to least, so ordinal order matches how permissive each
     * level is.
     */
    enum ThreadSafety {
        /** Only call from a single thread */
        SINGLE_THREADED,
        /** Safe to call from worker threads when isolated */
        THREAD_SAFE_WITH_ISOLATION,
        /** Fully reentrant */
        THREAD_SAFE
    }
}
