// Stand-in for Fabric's FabricClientCommandSource (stubs/): the source of a client command;
// feedback and errors go to the client's chat.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.network.chat.Component;

public interface FabricClientCommandSource {
    void sendFeedback(Component message);

    void sendError(Component message);
}
