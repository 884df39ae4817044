// Stand-in for Minecraft's Registry (stubs/): only what Architect calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * An id-to-value registry. With a default id, lookups of unknown ids give the default value and
 * getKey of an unregistered value gives the default id (as the block and item registries do).
 */
public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final @Nullable Identifier defaultId;
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();
    private final List<T> byIndex = new ArrayList<>();

    private final @Nullable Runnable bootstrap;

    public Registry(ResourceKey<? extends Registry<T>> key, @Nullable Identifier defaultId) {
        this(key, defaultId, null);
    }

    /** With a bootstrap that fills the registry, run before the first lookup. */
    public Registry(ResourceKey<? extends Registry<T>> key, @Nullable Identifier defaultId, @Nullable Runnable bootstrap) {
        this.key = key;
        this.defaultId = defaultId;
        this.bootstrap = bootstrap;
    }

    /** Runs the bootstrap on every read: it only triggers (or waits for) the filling class's initialisation. */
    private void boot() {
        Runnable b = bootstrap;
        if (b != null) b.run();
    }

    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        registry.add(id, value);
        return value;
    }

    public static <V, T extends V> T register(Registry<V> registry, String id, T value) {
        return register(registry, Identifier.parse(id), value);
    }

    public synchronized void add(Identifier id, T value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id);
        byId.put(id, value);
        byValue.put(value, id);
        byIndex.add(value);
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    public Identifier getKey(T value) {
        boot();
        Identifier id = byValue.get(value);
        return id != null ? id : defaultId;
    }

    public @Nullable T getValue(@Nullable Identifier id) {
        boot();
        T v = id == null ? null : byId.get(id);
        return v != null || defaultId == null ? v : byId.get(defaultId);
    }

    public @Nullable T getValue(ResourceKey<T> k) { return getValue(k.identifier()); }

    public Optional<Holder<T>> get(Identifier id) {
        boot();
        T v = byId.get(id);
        return v == null ? Optional.empty() : Optional.of(Holder.of(v, ResourceKey.create(key, id)));
    }

    public boolean containsKey(Identifier id) { boot(); return byId.containsKey(id); }
    public Set<Identifier> keySet() { boot(); return Collections.unmodifiableSet(byId.keySet()); }
    public int getId(T value) { boot(); return byIndex.indexOf(value); }
    public @Nullable T byId(int id) { boot(); return id >= 0 && id < byIndex.size() ? byIndex.get(id) : null; }
    public int size() { boot(); return byIndex.size(); }
    public Stream<T> stream() { boot(); return byIndex.stream(); }
    public @Nullable Identifier getDefaultKey() { return defaultId; }
    @Override public Iterator<T> iterator() { boot(); return Collections.unmodifiableList(byIndex).iterator(); }
}
