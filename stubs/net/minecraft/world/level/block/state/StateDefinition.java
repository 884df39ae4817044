// Stand-in for Minecraft's StateDefinition (stubs/): only what Architect calls.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

import net.minecraft.world.level.block.state.properties.Property;

/** All states of one block: every combination of its properties' values. */
public final class StateDefinition<O, S> {
    private final O owner;
    private final Map<String, Property<?>> properties = new LinkedHashMap<>();
    private final List<S> states = new ArrayList<>();
    final Map<Map<Property<?>, Comparable<?>>, S> byValues = new HashMap<>();

    /** Builds the states with the factory, properties sorted by name as in state strings. */
    public StateDefinition(O owner, List<Property<?>> props, java.util.function.BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
        // Property names are not checked against a pattern, and properties with fewer than two
        // values are not rejected, unlike the game's builder.
        this.owner = owner;
        List<Property<?>> sorted = new ArrayList<>(props);
        sorted.sort(Comparator.comparing(Property::getName));
        for (Property<?> p : sorted) {
            if (properties.put(p.getName(), p) != null) throw new IllegalArgumentException("Duplicate property " + p.getName());
        }
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (Property<?> p : sorted) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> m : combos) {
                for (Comparable<?> v : p.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> n = new LinkedHashMap<>(m);
                    n.put(p, v);
                    next.add(n);
                }
            }
            combos = next;
        }
        for (Map<Property<?>, Comparable<?>> m : combos) {
            Map<Property<?>, Comparable<?>> fixed = java.util.Collections.unmodifiableMap(m);
            S s = factory.apply(owner, fixed);
            states.add(s);
            byValues.put(fixed, s);
        }
    }

    public O getOwner() { return owner; }
    public Collection<Property<?>> getProperties() { return properties.values(); }
    public @Nullable Property<?> getProperty(String name) { return properties.get(name); }
    public @Nullable S lookup(Map<Property<?>, Comparable<?>> values) { return byValues.get(values); }
}
