// Stand-in for Fabric Loader's ClientModInitializer (stubs/): only what Architect calls.
package net.fabricmc.api;

/** A mod's client entrypoint, called once at client start. */
@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
