// Stand-in for Fabric Loader: not the real library; a small replacement written from ATLAS's callers.
package net.fabricmc.api;

/** Main entrypoint; the host calls onInitialize once at start. */
@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
