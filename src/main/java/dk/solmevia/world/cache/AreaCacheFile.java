/*
 * Turns a list of cached sections and the state table they index into a gzipped binary stream, and
 * back into a fresh AreaCache. Write makes two passes: it first gives each distinct table id found
 * in any palette a dense file id, then writes that state list followed by each section's palette
 * as file ids. Read reverses this by interning every state into a new StateTable and mapping each
 * file id to the new table id. Each count and field is range-checked before it sizes an allocation
 * or indexes an array.
 */
package dk.solmevia.world.cache;

import dk.solmevia.world.BlockGrid;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The binary (de)serialization of an {@link AreaCache}, gzipped. Version 1 layout: magic, version,
 * then the referenced states once (key and kind), then the sections each with their key, read moment,
 * palette, bit count and packed data. Anything off makes the load fail with {@link IOException}.
 */
public final class AreaCacheFile {

    static final int MAGIC = 0x41524331; // 'ARC1'
    static final int VERSION = 1;

    /**
     * A kind is stored as its enum ordinal in one byte and read back by index here, so reordering
     * the enum changes what existing files mean.
     */
    private static final BlockGrid.Kind[] KINDS = BlockGrid.Kind.values();

    private AreaCacheFile() {}

    public static void write(OutputStream raw, StateTable table, List<CachedSection> sections) throws IOException {
        // One file id per interned state that any section's palette references; sections share it.
        Map<Integer, Integer> fileIds = new HashMap<>(); // table id -> file id
        // Parallel lists indexed by file id; an entry's position equals the value stored in
        // fileIds.
        List<String> keys = new ArrayList<>();
        List<BlockGrid.Kind> kinds = new ArrayList<>();
        for (CachedSection s : sections) {
            for (int id : s.palette()) {
                // Only a state's first sighting adds an entry, so file ids run 0..n-1 in order of
                // first appearance and a state shared by many sections is stored once.
                if (!fileIds.containsKey(id)) {
                    fileIds.put(id, keys.size());
                    keys.add(table.key(id));
                    kinds.add(table.kind(id));
                }
            }
        }
        // The gzip stream is kept in its own variable so that finish can write the trailer without
        // closing the caller's stream.
        GZIPOutputStream gz = new GZIPOutputStream(raw, 65536);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(gz, 65536));
        out.writeInt(MAGIC);
        out.writeInt(VERSION);
        out.writeInt(keys.size());
        for (int i = 0; i < keys.size(); i++) {
            out.writeUTF(keys.get(i));
            out.writeByte(kinds.get(i).ordinal());
        }
        out.writeInt(sections.size());
        for (CachedSection s : sections) {
            out.writeLong(s.key());
            out.writeLong(s.readAtMillis());
            int[] pal = s.palette();
            // Read back as an unsigned short and rejected outside 1..4096.
            out.writeShort(pal.length);
            for (int id : pal) {
                out.writeInt(fileIds.get(id));
            }
            // The data length is not stored; the reader derives it from the bit count through
            // longsFor.
            out.writeByte(s.bits());
            long[] data = s.data();
            for (long l : data) {
                out.writeLong(l);
            }
        }
        // Flush must come before finish, or bytes still in the buffer would land after the gzip
        // trailer or be lost.
        out.flush();
        gz.finish();
    }

    /** Load a cache written by {@link #write}, capped at the given section budget. */
    public static AreaCache read(InputStream raw, int maxSections) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(raw, 65536), 65536));
        if (in.readInt() != MAGIC) {
            throw new IOException("not an Architect area cache");
        }
        int version = in.readInt();
        if (version != VERSION) {
            throw new IOException("area cache version " + version + " (expected " + VERSION + ")");
        }
        // States are re-interned into a new table, so ids in the loaded cache need not match the
        // writer's ids.
        AreaCache cache = new AreaCache(new StateTable(), maxSections);
        int nStates = in.readInt();
        // Limits guard against a corrupt count causing a huge allocation.
        if (nStates < 0 || nStates > 1_000_000) {
            throw new IOException("bad state count " + nStates);
        }
        int[] ids = new int[nStates]; // file id -> this table's id
        for (int i = 0; i < nStates; i++) {
            String key = in.readUTF();
            int kind = in.readUnsignedByte();
            if (kind >= KINDS.length) {
                throw new IOException("bad kind " + kind);
            }
            ids[i] = cache.table().intern(key, KINDS[kind]);
        }
        int nSections = in.readInt();
        if (nSections < 0 || nSections > 10_000_000) {
            throw new IOException("bad section count " + nSections);
        }
        for (int s = 0; s < nSections; s++) {
            long key = in.readLong();
            long readAt = in.readLong();
            int palLen = in.readUnsignedShort();
            // A section has 16×16×16 = 4096 cells, so a larger palette cannot be valid.
            if (palLen < 1 || palLen > 4096) {
                throw new IOException("bad palette size " + palLen);
            }
            int[] pal = new int[palLen];
            for (int i = 0; i < palLen; i++) {
                int stateIndex = in.readInt();
                if (stateIndex < 0 || stateIndex >= nStates) {
                    throw new IOException("bad state index " + stateIndex);
                }
                pal[i] = ids[stateIndex];
            }
            int bits = in.readUnsignedByte();
            // The bit count must equal what bitsFor gives for this palette, so that longsFor sizes
            // the data array exactly as the writer packed it.
            if (bits != CachedSection.bitsFor(palLen)) {
                throw new IOException("bad bits " + bits + " for palette " + palLen);
            }
            long[] data = new long[CachedSection.longsFor(bits)];
            for (int i = 0; i < data.length; i++) {
                data[i] = in.readLong();
            }
            CachedSection section = new CachedSection(key, readAt, pal, bits, data);
            if (!section.valid()) {
                throw new IOException("cell outside the palette in section " + s);
            }
            // Sections go in in file order, so if the file holds more than maxSections, the
            // earliest ones are evicted.
            cache.put(section, -1L); // no change-log sequence for a loaded section
        }
        return cache;
    }
}
