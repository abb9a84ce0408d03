/*
 * Three ordered heap-pressure levels that MemoryPressureService assigns from JVM memory usage.
 */
package com.qualevel.memory;

public enum MemoryPressureLevel { NORMAL, HIGH, CRITICAL }
