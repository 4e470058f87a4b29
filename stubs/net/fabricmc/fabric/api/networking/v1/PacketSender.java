// Stand-in for Fabric's PacketSender (stubs/): the connection handed to join callbacks.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
