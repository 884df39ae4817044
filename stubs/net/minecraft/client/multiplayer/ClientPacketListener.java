// Stand-in for Minecraft's ClientPacketListener (stubs/): only what Architect calls.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

/**
 * The connection to the server. Sent chat and commands are kept in order and handed to an
 * optional handler the host sets (e.g. one that runs commands on the integrated server).
 */
public class ClientPacketListener {
    private final List<String> sent = new CopyOnWriteArrayList<>();
    private @Nullable String serverBrand;
    private @Nullable Consumer<String> commandHandler;
    private @Nullable Consumer<String> chatHandler;

    public void sendCommand(String command) {
        sent.add("/" + command);
        Consumer<String> h = commandHandler;
        if (h != null) h.accept(command);
    }

    public void sendChat(String message) {
        sent.add(message);
        Consumer<String> h = chatHandler;
        if (h != null) h.accept(message);
    }

    /** A block update from the server, applied to the client's level; the mods' mixin handlers run first. */
    public void handleBlockUpdate(net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket packet) {
        standin.host.Mixins.inject(this, "handleBlockUpdate", packet);
        ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
        if (level != null) level.setBlock(packet.getPos(), packet.getBlockState(), 19);
    }

    /** Several block updates of one section, applied to the client's level; the mods' mixin handlers run first. */
    public void handleChunkBlocksUpdate(net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket packet) {
        standin.host.Mixins.inject(this, "handleChunkBlocksUpdate", packet);
        ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
        if (level != null) packet.runUpdates((pos, state) -> level.setBlock(pos, state, 19));
    }

    public void setCommandHandler(@Nullable Consumer<String> h) { commandHandler = h; }
    public void setChatHandler(@Nullable Consumer<String> h) { chatHandler = h; }
    public @Nullable String serverBrand() { return serverBrand; }
    public void setServerBrand(@Nullable String brand) { serverBrand = brand; }
}
