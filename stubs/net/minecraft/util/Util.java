// Stand-in for Minecraft's Util (stubs/): the platform's browser prints the URI it was given.
package net.minecraft.util;

import java.net.URI;

public final class Util {
    private static final OS PLATFORM = new OS();

    private Util() {}

    public static OS getPlatform() { return PLATFORM; }

    /** The stand-in platform: opening a URI prints {@code [browser] <uri>}. */
    public static final class OS {
        public void openUri(URI uri) { net.minecraft.client.Minecraft.device("[browser] " + uri); }
    }
}
