package dk.solmevia.compat;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.exceptions.AuthenticationException;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/** Version-sensitive client-only APIs (key mappings, GUI scale, server brand). */
public final class Client {
    private Client() {}

    /**
     * Authenticates the local session with the session service for a login challenge, using the
     * server-supplied hash.
     */
    public static void joinServer(Minecraft mc, UUID profile, String token, String serverHash)
            throws AuthenticationException {
        // Failure throws AuthenticationException rather than returning a status, so callers must
        // catch it to abort the login.
        mc.services().sessionService().joinServer(profile, token, serverHash);
    }

    /** The player's name. */
    public static String profileName(GameProfile profile) {
        return profile.name();
    }

    /** Keybinding registration; returns the new mapping to store. */
    public static KeyMapping keyMapping(String name, int glfwKey, Identifier category) {
        // Registers the category as part of building the mapping, and always binds a keyboard key,
        // never a mouse button.
        return new KeyMapping(name, InputConstants.Type.KEYBOARD, glfwKey, KeyMapping.Category.register(category));
    }

    /** The main window's current GUI scale. */
    public static int guiScale(Minecraft mc) {
        // Integer factor: divide window pixel sizes by it to get GUI units.
        return mc.getWindow().getGuiScale();
    }

    /** The brand the server reported, or null if none is known. */
    public static @Nullable String serverBrand(ClientPacketListener conn) {
        return conn.serverBrand();
    }
}
