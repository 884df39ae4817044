// Stand-in for Minecraft's BlockEntity (stubs/): only what Architect calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

/** Extra data attached to a block, saved as NBT. Plain block entities keep their data as a tag. */
public class BlockEntity {
    private final BlockPos pos;
    private BlockState state;
    protected CompoundTag data = new CompoundTag();

    public BlockEntity(BlockPos pos, BlockState state) {
        this.pos = pos.immutable();
        this.state = state;
    }

    public BlockPos getBlockPos() { return pos; }
    public BlockState getBlockState() { return state; }
    public void setBlockState(BlockState s) { this.state = s; }

    /** The block entity's id: its block's id. */
    public String typeId() { return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString(); }

    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) { tag.merge(data.copy()); }

    /** Reads the saved data (the form saveWithoutMetadata writes). */
    public void loadWithComponents(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag t = tag.copy();
        for (String k : new String[] {"id", "x", "y", "z"}) t.remove(k);
        data = t;
    }

    public final CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        CompoundTag t = new CompoundTag();
        saveAdditional(t, registries);
        return t;
    }

    public final CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) {
        CompoundTag t = saveWithoutMetadata(registries);
        t.putString("id", typeId());
        t.putInt("x", pos.getX());
        t.putInt("y", pos.getY());
        t.putInt("z", pos.getZ());
        return t;
    }

}
