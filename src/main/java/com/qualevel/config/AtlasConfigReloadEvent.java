package com.qualevel.config;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.StackTrace;

/**
 * JFR event committed when the reload pipeline swaps an updated {@link AtlasConfig}
 * instance into place.
 */
@Label("Atlas Config Reloaded")
@Description("Triggered when the FileWatcher applies HOT or WARM config changes")
@Category({"Atlas", "Configuration"})
@StackTrace(false)
public class AtlasConfigReloadEvent extends Event {
}
