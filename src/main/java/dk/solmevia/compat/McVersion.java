package dk.solmevia.compat;

import net.minecraft.SharedConstants;

/** Queries about the running Minecraft version. */
public final class McVersion {
    private McVersion() {}

    /** The running Minecraft version name. */
    public static String current() {
        // This is the display name, not a protocol or data version number.
        return SharedConstants.getCurrentVersion().name();
    }
}
