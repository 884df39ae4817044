// Stand-in replacement for Litematica's Box (stubs/): only what Architect calls.
package fi.dy.masa.litematica.selection;

import net.minecraft.core.BlockPos;

import org.jspecify.annotations.Nullable;

/** A named box between two corners, both inclusive, given in any order. */
public class Box {
    private @Nullable BlockPos pos1;
    private @Nullable BlockPos pos2;
    private String name;

    public Box() {
        this(null, null, "Unnamed");
    }

    public Box(@Nullable BlockPos pos1, @Nullable BlockPos pos2, String name) {
        this.pos1 = pos1;
        this.pos2 = pos2;
        this.name = name;
    }

    public @Nullable BlockPos getPos1() { return pos1; }
    public @Nullable BlockPos getPos2() { return pos2; }
    public String getName() { return name; }
    public void setPos1(@Nullable BlockPos pos) { this.pos1 = pos; }
    public void setPos2(@Nullable BlockPos pos) { this.pos2 = pos; }
    public void setName(String name) { this.name = name; }

    /** The signed size from pos1 to pos2 (negative when pos2 is lower), or zero without both corners. */
    public BlockPos getSize() {
        if (pos1 == null || pos2 == null) return BlockPos.ZERO;
        return new BlockPos(signedSize(pos1.getX(), pos2.getX()), signedSize(pos1.getY(), pos2.getY()),
                signedSize(pos1.getZ(), pos2.getZ()));
    }

    private static int signedSize(int a, int b) {
        return b >= a ? b - a + 1 : b - a - 1;
    }

    public Box copy() {
        return new Box(pos1, pos2, name);
    }

    @Override
    public String toString() {
        return "Box[" + name + ": " + pos1 + " -> " + pos2 + "]";
    }
}
