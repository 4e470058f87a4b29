// Stand-in for authlib's GameProfile (stubs/): a player's id and name, nothing else.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
