// Stand-in for Minecraft's BlockState (stubs/): only what Architect calls.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.level.block.state.properties.StairsShape;
import net.minecraft.world.level.material.MapColor;

/** One state of a block: the block plus a value for each of its properties. Interned per block. */
public final class BlockState {
    private static final String[] SIDES = {"north", "east", "south", "west"};
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    public Block getBlock() { return owner; }
    public Collection<Property<?>> getProperties() { return values.keySet(); }
    public Map<Property<?>, Comparable<?>> getValues() { return values; }
    public boolean hasProperty(Property<?> p) { return values.containsKey(p); }

    public <T extends Comparable<T>> T getValue(Property<T> p) {
        Comparable<?> v = values.get(p);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + owner);
        return p.getValueClass().cast(v);
    }

    public <T extends Comparable<T>> Optional<T> getOptionalValue(Property<T> p) {
        Comparable<?> v = values.get(p);
        return v == null ? Optional.empty() : Optional.of(p.getValueClass().cast(v));
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> p, V v) {
        if (!values.containsKey(p)) throw new IllegalArgumentException("Cannot set property " + p + " as it does not exist in " + owner);
        return with(p, v);
    }

    private BlockState with(Property<?> p, Comparable<?> v) {
        if (v.equals(values.get(p))) return this;
        if (!p.getPossibleValues().contains(v)) throw new IllegalArgumentException("Cannot set property " + p + " to " + v + " on " + owner);
        Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(values);
        m.put(p, v);
        BlockState s = owner.getStateDefinition().lookup(m);
        if (s == null) throw new IllegalStateException("No state " + m + " in " + owner);
        return s;
    }

    public boolean isAir() { return owner.hasFlag(Block.AIR); }
    public boolean liquid() { return owner.hasFlag(Block.LIQUID); }
    public boolean isSolid() { return blocksMotion() && !owner.hasFlag(Block.NEEDS_SUPPORT) && !owner.hasFlag(Block.REPLACEABLE); }
    public boolean blocksMotion() { return !isAir() && !liquid() && !owner.hasFlag(Block.NO_COLLISION); }
    public boolean is(Block b) { return owner == b; }
    public boolean is(TagKey<Block> tag) { return owner.isIn(tag); }
    /**
     * Always the block's default colour, whatever the state, level or pos; in the game the colour
     * can depend on the state.
     */
    public MapColor getMapColor(BlockGetter level, BlockPos pos) { return owner.defaultMapColor(); }

    /** Blocks that need support need a solid block (or, for a column plant, the same block) below. */
    public boolean canSurvive(LevelReader level, BlockPos pos) {
        // One rule from flags covers every block here; in the game each block decides, and sugar
        // cane, for one, also needs water beside its ground.
        if (!owner.hasFlag(Block.NEEDS_SUPPORT)) return true;
        if (hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER) {
            return level.getBlockState(pos.below()).is(owner);
        }
        BlockState below = level.getBlockState(pos.below());
        return below.is(owner) && owner.hasFlag(Block.COLUMN) || below.isSolid();
    }

    /** Turns the state as the whole structure turns: facings, axes, 16-step rotations, side connections, rail shapes. */
    public BlockState rotate(Rotation r) {
        // The game hands rotation (and mirroring) to the block itself, which by default leaves the
        // state unchanged; here one property-driven rule is applied to every block alike.
        if (r == Rotation.NONE) return this;
        BlockState s = this;
        for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
            Property<?> p = e.getKey();
            Comparable<?> v = e.getValue();
            if (v instanceof Direction d) s = s.with(p, legal(p, r.rotate(d), d));
            else if (v instanceof Direction.Axis a && a != Direction.Axis.Y && (r == Rotation.CLOCKWISE_90 || r == Rotation.COUNTERCLOCKWISE_90)) {
                s = s.with(p, a == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X);
            } else if (p == BlockStateProperties.ROTATION_16) s = s.with(p, r.rotate((Integer) v, 16));
            else if (v instanceof RailShape rs) s = s.with(p, legal(p, railShape(rs, r::rotate), rs));
        }
        return s.permuteSides(d -> r.rotate(d));
    }

    /** Mirrors the state: facings, 16-step rotations, side connections, and the handedness of stairs, doors and chests. */
    public BlockState mirror(Mirror m) {
        if (m == Mirror.NONE) return this;
        BlockState s = this;
        for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
            Property<?> p = e.getKey();
            Comparable<?> v = e.getValue();
            if (v instanceof Direction d) s = s.with(p, legal(p, m.mirror(d), d));
            else if (p == BlockStateProperties.ROTATION_16) s = s.with(p, m.mirror((Integer) v, 16));
            else if (v instanceof RailShape rs) s = s.with(p, legal(p, railShape(rs, m::mirror), rs));
            else if (v instanceof StairsShape ss) s = s.with(p, switch (ss) {
                case INNER_LEFT -> StairsShape.INNER_RIGHT; case INNER_RIGHT -> StairsShape.INNER_LEFT;
                case OUTER_LEFT -> StairsShape.OUTER_RIGHT; case OUTER_RIGHT -> StairsShape.OUTER_LEFT; default -> ss; });
            else if (v instanceof DoorHingeSide h) s = s.with(p, h == DoorHingeSide.LEFT ? DoorHingeSide.RIGHT : DoorHingeSide.LEFT);
            else if (v instanceof ChestType c && c != ChestType.SINGLE) s = s.with(p, c == ChestType.LEFT ? ChestType.RIGHT : ChestType.LEFT);
        }
        return s.permuteSides(m::mirror);
    }

    private static Comparable<?> legal(Property<?> p, Comparable<?> v, Comparable<?> fallback) {
        return p.getPossibleValues().contains(v) ? v : fallback;
    }

    /** Moves north/east/south/west property values to where their sides go. */
    private BlockState permuteSides(java.util.function.UnaryOperator<Direction> f) {
        Map<String, Property<?>> byName = new LinkedHashMap<>();
        for (Property<?> p : values.keySet()) byName.put(p.getName(), p);
        for (String n : SIDES) if (!byName.containsKey(n)) return this;
        BlockState s = this;
        for (String n : SIDES) {
            Direction to = f.apply(Direction.byName(n));
            s = s.with(byName.get(to.getName()), values.get(byName.get(n)));
        }
        return s;
    }

    private static RailShape railShape(RailShape rs, java.util.function.UnaryOperator<Direction> f) {
        String[] parts = rs.getSerializedName().split("_");
        boolean ascending = parts[0].equals("ascending");
        Set<Direction> dirs = EnumSet.noneOf(Direction.class);
        for (String part : parts) if (!part.equals("ascending")) dirs.add(f.apply(Direction.byName(part)));
        for (RailShape c : RailShape.values()) {
            String[] cp = c.getSerializedName().split("_");
            if (cp[0].equals("ascending") != ascending) continue;
            Set<Direction> cd = EnumSet.noneOf(Direction.class);
            for (String part : cp) if (!part.equals("ascending")) cd.add(Direction.byName(part));
            if (cd.equals(dirs)) return c;
        }
        return rs;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("Block{").append(BuiltInRegistries.BLOCK.getKey(owner)).append('}');
        if (!values.isEmpty()) {
            b.append('[');
            boolean first = true;
            for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
                if (!first) b.append(',');
                first = false;
                b.append(e.getKey().getName()).append('=').append(e.getKey().getNameUnchecked(e.getValue()));
            }
            b.append(']');
        }
        return b.toString();
    }
}
