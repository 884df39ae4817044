// Stand-in for Minecraft's NbtIo (stubs/): only what Architect calls.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Reads and writes binary NBT: a root compound with an empty name, optionally gzipped. */
public final class NbtIo {
    private NbtIo() {}

    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        // The decompressing streams are never closed here, so neither is in; Minecraft's
        // readCompressed closes them, and with them the given stream, once the tag is read.
        return read(new DataInputStream(new BufferedInputStream(new GZIPInputStream(in))), accounter);
    }

    public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            return readCompressed(in, accounter);
        }
    }

    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)));
        write(tag, data);
        data.close();
    }

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        try (OutputStream out = Files.newOutputStream(file)) {
            writeCompressed(tag, out);
        }
    }

    public static CompoundTag read(DataInput in) throws IOException { return read(in, NbtAccounter.unlimitedHeap()); }

    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        // Rejects a non-compound root before reading any of its payload; Minecraft reads the whole
        // unnamed tag first and only then throws this IOException.
        if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        accounter.accountBytes(2);
        in.readUTF();
        return (CompoundTag) readPayload(in, type, accounter);
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.write(out);
    }

    private static Tag readPayload(DataInput in, byte type, NbtAccounter acc) throws IOException {
        switch (type) {
            case Tag.TAG_END: return EndTag.INSTANCE;
            case Tag.TAG_BYTE: acc.accountBytes(9); return NumericTag.ofByte(in.readByte());
            case Tag.TAG_SHORT: acc.accountBytes(10); return NumericTag.ofShort(in.readShort());
            case Tag.TAG_INT: acc.accountBytes(12); return NumericTag.ofInt(in.readInt());
            case Tag.TAG_LONG: acc.accountBytes(16); return NumericTag.ofLong(in.readLong());
            case Tag.TAG_FLOAT: acc.accountBytes(12); return NumericTag.ofFloat(in.readFloat());
            case Tag.TAG_DOUBLE: acc.accountBytes(16); return NumericTag.ofDouble(in.readDouble());
            case Tag.TAG_BYTE_ARRAY: {
                acc.accountBytes(24);
                int n = in.readInt();
                acc.accountBytes(1, n);
                byte[] a = new byte[n];
                in.readFully(a);
                return new ArrayTag(a);
            }
            case Tag.TAG_STRING: {
                acc.accountBytes(36);
                String s = in.readUTF();
                acc.accountBytes(2, s.length());
                return StringTag.valueOf(s);
            }
            case Tag.TAG_LIST: {
                acc.pushDepth();
                acc.accountBytes(37);
                byte elem = in.readByte();
                int n = in.readInt();
                if (elem == Tag.TAG_END && n > 0) throw new IOException("Missing type on ListTag");
                acc.accountBytes(4, n);
                ListTag list = new ListTag();
                for (int i = 0; i < n; i++) list.add(readPayload(in, elem, acc));
                acc.popDepth();
                return list;
            }
            case Tag.TAG_COMPOUND: {
                acc.pushDepth();
                acc.accountBytes(48);
                CompoundTag c = new CompoundTag();
                byte t;
                while ((t = in.readByte()) != Tag.TAG_END) {
                    String key = in.readUTF();
                    acc.accountBytes(2, key.length());
                    acc.accountBytes(36);
                    Tag v = readPayload(in, t, acc);
                    c.put(key, v);
                }
                acc.popDepth();
                return c;
            }
            case Tag.TAG_INT_ARRAY: {
                acc.accountBytes(24);
                int n = in.readInt();
                acc.accountBytes(4, n);
                int[] a = new int[n];
                for (int i = 0; i < n; i++) a[i] = in.readInt();
                return new ArrayTag(a);
            }
            case Tag.TAG_LONG_ARRAY: {
                acc.accountBytes(24);
                int n = in.readInt();
                acc.accountBytes(8, n);
                long[] a = new long[n];
                for (int i = 0; i < n; i++) a[i] = in.readLong();
                return new ArrayTag(a);
            }
            default: throw new IOException("Invalid tag id: " + type);
        }
    }
}
