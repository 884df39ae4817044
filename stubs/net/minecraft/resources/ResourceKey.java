// Stand-in for Minecraft's ResourceKey (stubs/): only what Architect calls.
package net.minecraft.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;

/** A typed key: the registry it belongs to plus the value's id. Interned, so == works. */
public final class ResourceKey<T> {
    /**
     * Entries here are held strongly and never removed, unlike the game's intern table, which
     * holds its keys weakly.
     */
    private static final Map<String, ResourceKey<?>> VALUES = new ConcurrentHashMap<>();
    private final Identifier registryName;
    private final Identifier identifier;

    private ResourceKey(Identifier registryName, Identifier identifier) {
        this.registryName = registryName;
        this.identifier = identifier;
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier id) {
        Identifier reg = registry.identifier;
        return (ResourceKey<T>) VALUES.computeIfAbsent(reg + " / " + id, k -> new ResourceKey<>(reg, id));
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier id) {
        Identifier root = Identifier.withDefaultNamespace("root");
        return (ResourceKey<Registry<T>>) VALUES.computeIfAbsent(root + " / " + id, k -> new ResourceKey<>(root, id));
    }

    public Identifier identifier() { return identifier; }
    public Identifier location() { return identifier; }

    @Override public String toString() { return "ResourceKey[" + registryName + " / " + identifier + "]"; }
}
