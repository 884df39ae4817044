// Stand-in for Minecraft's StringTag (stubs/): only what Architect calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A string tag (modified UTF-8 on disk). */
public record StringTag(String value) implements Tag {
    public static StringTag valueOf(String s) { return new StringTag(s); }
    @Override public byte getId() { return TAG_STRING; }
    @Override public Tag copy() { return this; }
    @Override public void write(DataOutput out) throws IOException { out.writeUTF(value); }
    @Override public String toString() { return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"'; }
}
