/*
 * Defines a JFR event that records one memory-growth measurement: a leak category, the measured
 * value, its expected baseline and the loaded chunk count. All four fields are final and set only
 * by the constructor, and StackTrace(false) keeps recordings of this event free of stack traces.
 */
package com.qualevel.diagnostics;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.StackTrace;

/**
 * JFR custom event for tracking memory growth metrics related to known vanilla
 * leaks (POI bloat, ThreadLocal leaks, or native arena exhaustion).
 */
@Label("Atlas Memory Growth Detected")
@Description("Diagnostic event indicating sustained abnormal memory growth typical of known vanilla leaks.")
@Category({"Atlas", "Diagnostics", "Memory"})
@StackTrace(false)
public class AtlasMemoryGrowthEvent extends Event {

    @Label("Leak Type")
    @Description("The categorized leak source (e.g. POI_MANAGER, THREAD_LOCAL, NATIVE_ARENA)")
    public final String leakType;

    @Label("Current Value")
    @Description("The measured metric (e.g. Map size, bytes, entry count)")
    public final long currentValue;

    // Stored beside currentValue; the event itself never compares the two.
    @Label("Baseline Value")
    @Description("The expected baseline for this metric")
    public final long baselineValue;

    @Label("Active Chunks")
    @Description("Number of chunks currently loaded during this measurement")
    public final int activeChunks;

    // Arguments are stored exactly as given, with no checks, so a null leakType stays null.
    public AtlasMemoryGrowthEvent(String leakType, long currentValue, long baselineValue, int activeChunks) {
        this.leakType = leakType;
        this.currentValue = currentValue;
        this.baselineValue = baselineValue;
        this.activeChunks = activeChunks;
    }
}
