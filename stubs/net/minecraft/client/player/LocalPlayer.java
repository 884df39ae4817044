// Stand-in for Minecraft's LocalPlayer (stubs/): only what Architect calls.
package net.minecraft.client.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jspecify.annotations.Nullable;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

/** The player this client controls. Messages shown to it are kept for the host to read. */
public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    private final List<Component> messages = new CopyOnWriteArrayList<>();
    private @Nullable Component overlayMessage;

    public LocalPlayer(ClientLevel level, ClientPacketListener connection, GameProfile profile) {
        super(level, profile);
        this.connection = connection;
    }

    /** Shows a message above the hotbar. */
    public void sendOverlayMessage(Component message) { overlayMessage = message; }

    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        if (overlay) overlayMessage = message;
        else messages.add(message);
    }

    public @Nullable Component overlayMessage() { return overlayMessage; }
    public List<Component> shownMessages() { return messages; }
}
