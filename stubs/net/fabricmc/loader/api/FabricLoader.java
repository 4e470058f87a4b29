// Stand-in for Fabric Loader's FabricLoader (stubs/): the config directory of this run.
package net.fabricmc.loader.api;

import java.nio.file.Path;

import net.fabricmc.loader.impl.StandinLoader;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return StandinLoader.INSTANCE;
    }

    /** {@code <gameDir>/config}. */
    Path getConfigDir();
}
