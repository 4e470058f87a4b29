// Stand-in for Minecraft's PermissionSet (stubs/): what a player or the console may do.
// The stand-in knows two sets: an op's (all) and everyone else's (none).
package net.minecraft.server.permissions;

@FunctionalInterface
public interface PermissionSet {
    PermissionSet ALL_PERMISSIONS = permission -> true;
    PermissionSet NO_PERMISSIONS = permission -> false;

    boolean hasPermission(Permission permission);
}
