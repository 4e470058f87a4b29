// Stand-in for Fabric's ModInitializer (stubs/): the "main" entrypoint.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
