// Stand-in for Minecraft's Holder (stubs/): only what Architect calls.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

/** A value with, when registered, its key. */
public interface Holder<T> {
    T value();

    Optional<ResourceKey<T>> unwrapKey();

    static <T> Holder<T> direct(T value) { return new Direct<>(value, null); }

    static <T> Holder<T> of(T value, ResourceKey<T> key) { return new Direct<>(value, key); }

    /** A plain holder. */
    record Direct<T>(T value, ResourceKey<T> key) implements Holder<T> {
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.ofNullable(key); }
    }
}
