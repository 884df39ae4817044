// Stand-in for Minecraft's LevelReader (stubs/): only what Architect calls.
package net.minecraft.world.level;

/** Read access to a level's blocks and chunks. */
public interface LevelReader extends BlockGetter {
    boolean hasChunk(int chunkX, int chunkZ);

    default int getMinSectionY() { return getMinY() >> 4; }

    default int getSectionIndexFromSectionY(int sectionY) { return sectionY - getMinSectionY(); }

    default int getSectionIndex(int blockY) { return getSectionIndexFromSectionY(blockY >> 4); }
}
