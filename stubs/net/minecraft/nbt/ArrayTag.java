// Stand-in for Minecraft's byte/int/long array tags (stubs/): only what Architect calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/** Byte, int or long array tag; holds the array itself. */
public final class ArrayTag implements Tag {
    private final byte id;
    private final Object array;

    public ArrayTag(byte[] v) { this.id = TAG_BYTE_ARRAY; this.array = v; }
    public ArrayTag(int[] v) { this.id = TAG_INT_ARRAY; this.array = v; }
    public ArrayTag(long[] v) { this.id = TAG_LONG_ARRAY; this.array = v; }

    public Object array() { return array; }
    @Override public byte getId() { return id; }

    @Override
    public Tag copy() {
        return switch (id) {
            case TAG_BYTE_ARRAY -> new ArrayTag(((byte[]) array).clone());
            case TAG_INT_ARRAY -> new ArrayTag(((int[]) array).clone());
            default -> new ArrayTag(((long[]) array).clone());
        };
    }

    @Override
    public void write(DataOutput out) throws IOException {
        switch (id) {
            case TAG_BYTE_ARRAY -> { byte[] a = (byte[]) array; out.writeInt(a.length); out.write(a); }
            case TAG_INT_ARRAY -> { int[] a = (int[]) array; out.writeInt(a.length); for (int v : a) out.writeInt(v); }
            default -> { long[] a = (long[]) array; out.writeInt(a.length); for (long v : a) out.writeLong(v); }
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ArrayTag t && t.id == id && Arrays.deepEquals(new Object[] {array}, new Object[] {t.array});
    }

    @Override public int hashCode() { return Arrays.deepHashCode(new Object[] {array}) * 31 + id; }

    /**
     * An int[] {1, 2} prints as [I;[1, 2]] here, because Arrays.toString adds its own brackets and
     * spaces; Minecraft's tag printer gives [I;1,2].
     */
    @Override
    public String toString() {
        return switch (id) {
            case TAG_BYTE_ARRAY -> "[B;" + Arrays.toString((byte[]) array) + "]";
            case TAG_INT_ARRAY -> "[I;" + Arrays.toString((int[]) array) + "]";
            default -> "[L;" + Arrays.toString((long[]) array) + "]";
        };
    }
}
