// Stand-in for Fabric Loader's FabricLoader (stubs/): game and config directories of this run.
package net.fabricmc.loader.api;

import java.nio.file.Path;

import net.fabricmc.loader.impl.StandinLoader;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return StandinLoader.INSTANCE;
    }

    Path getGameDir();

    /** {@code <gameDir>/config}. */
    Path getConfigDir();

    boolean isModLoaded(String id);
}
