// Stand-in for Minecraft's Block (stubs/): only what Architect calls.
package net.minecraft.world.level.block;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;

/** A block type: its properties and states, map colour, tags and a few behaviour flags. */
public class Block implements ItemLike {
    public static final int AIR = 1, LIQUID = 2, REPLACEABLE = 4, NEEDS_SUPPORT = 8, COLUMN = 16, NO_ITEM = 32, NO_COLLISION = 64;
    public static final int UPDATE_NEIGHBORS = 1, UPDATE_CLIENTS = 2, UPDATE_ALL = 3;

    private final StateDefinition<Block, BlockState> stateDefinition;
    private final BlockState defaultState;
    private final MapColor mapColor;
    private final int flags;
    /**
     * Tags are kept on the block itself and filled in at registration, unlike Minecraft, where
     * block tags come from data packs and are bound to the registry holder.
     */
    private final Set<TagKey<Block>> tags = new HashSet<>();

    public Block(MapColor mapColor, int flags, List<Property<?>> properties) {
        this.mapColor = mapColor;
        this.flags = flags;
        this.stateDefinition = new StateDefinition<>(this, properties, BlockState::new);
        Map<Property<?>, Comparable<?>> def = new LinkedHashMap<>();
        // The default state is guessed from the properties by defaultValue, unlike Minecraft,
        // where it is the state the block registers as default, or else its first state.
        for (Property<?> p : stateDefinition.getProperties()) def.put(p, defaultValue(p));
        this.defaultState = stateDefinition.lookup(def);
    }

    /** The default value of a property: north for facings, bottom halves, false, the minimum, else the first value. */
    protected Comparable<?> defaultValue(Property<?> p) {
        if (p.getPossibleValues().contains(Direction.NORTH)) return Direction.NORTH;
        for (Comparable<?> v : p.getPossibleValues()) {
            if (v.toString().equals("bottom") || v.toString().equals("lower")) return v;
        }
        if (p instanceof BooleanProperty) return false;
        if (p instanceof IntegerProperty ip) return p.getName().equals("distance") ? ip.max : ip.min;
        if (p.getPossibleValues().contains(Direction.Axis.Y)) return Direction.Axis.Y;
        return p.getPossibleValues().get(0);
    }

    public final BlockState defaultBlockState() { return defaultState; }
    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }
    public MapColor defaultMapColor() { return mapColor; }
    public boolean hasFlag(int f) { return (flags & f) != 0; }
    public boolean isIn(TagKey<Block> tag) { return tags.contains(tag); }
    public Block addTag(TagKey<Block> tag) { tags.add(tag); return this; }

    @Override public Item asItem() { return Item.byBlock(this); }

    public String getDescriptionId() { return BuiltInRegistries.BLOCK.getKey(this).toLanguageKey("block"); }

    public net.minecraft.network.chat.MutableComponent getName() {
        return net.minecraft.network.chat.Component.translatable(getDescriptionId());
    }

    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }

}
