// Stand-in for Minecraft's Permission (stubs/): a named permission.
package net.minecraft.server.permissions;

public record Permission(String name) {
}
