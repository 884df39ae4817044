// Stand-in for Minecraft's ClientboundSectionBlocksUpdatePacket (stubs/): only what Architect calls.
package net.minecraft.network.protocol.game;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.state.BlockState;

/** Several block changes in one section; positions are packed as x<<8 | z<<4 | y. */
public class ClientboundSectionBlocksUpdatePacket {
    private final SectionPos section;
    private final short[] positions;
    private final BlockState[] states;

    public ClientboundSectionBlocksUpdatePacket(SectionPos section, short[] positions, BlockState[] states) {
        if (positions.length != states.length) throw new IllegalArgumentException("positions and states differ in length");
        this.section = section;
        this.positions = positions.clone();
        this.states = states.clone();
    }

    /** Packs a section-local position. */
    public static short pack(int x, int y, int z) { return (short) (((x & 15) << 8) | ((z & 15) << 4) | (y & 15)); }

    /** Calls {@code f} with each changed position (one mutable object, reused) and its new state. */
    public void runUpdates(BiConsumer<BlockPos, BlockState> f) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int i = 0; i < positions.length; i++) {
            short s = positions[i];
            p.set(section.minBlockX() + ((s >>> 8) & 15), section.minBlockY() + (s & 15), section.minBlockZ() + ((s >>> 4) & 15));
            f.accept(p, states[i]);
        }
    }

    public SectionPos section() { return section; }
}
