package dk.solmevia.compat;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Identifiers and resource-key locations, whose names shift between versions. */
public final class Keys {
    private Keys() {}

    /** The identifier {@code namespace:path}. */
    public static Identifier of(String namespace, String path) {
        return Identifier.fromNamespaceAndPath(namespace, path);
    }

    /** The location a resource key names, such as {@code minecraft:overworld}. */
    public static Identifier id(ResourceKey<?> key) {
        return key.identifier();
    }
}
