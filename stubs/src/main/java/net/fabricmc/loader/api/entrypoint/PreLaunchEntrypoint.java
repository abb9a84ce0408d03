// Stand-in for Fabric Loader: not the real library; a small replacement written from ATLAS's callers.
package net.fabricmc.loader.api.entrypoint;

/** Pre-launch entrypoint; the host calls onPreLaunch before any main entrypoint. */
@FunctionalInterface
public interface PreLaunchEntrypoint {
    void onPreLaunch();
}
