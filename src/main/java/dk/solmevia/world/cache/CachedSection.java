package dk.solmevia.world.cache;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * One 16³ section as it was read: a palette, and each cell's slot, packed at the width the palette
 * needs. That is the memory win over a grid of state references - a section is usually a handful of
 * materials, so a slot is a few bits where a pointer would be eight bytes.
 */
public final class CachedSection {

  /** 16 x 16 x 16 cells in a section. */
  public static final int CELLS = 16 * 16 * 16;

  /** {@link Sections packed key} of the section this caches. */
  private final long key;
  /** Change-log time the read completed - change seqs after it count as new to this. */
  private final long readAtMillis;
  /** Slot -> interned state id. Never empty. */
  private final int[] palette;
  /** Bits per cell slot; zero on a uniform section. */
  private final int bits;
  /** Packed cell slots, low bits first within a long. */
  private final long[] data;

  CachedSection(long key, long readAtMillis, int[] palette, int bits, long[] data) {
    if (palette.length == 0) throw new IllegalArgumentException("empty palette");
    // A uniform section has zero bits and exactly one palette entry, and any wider section has
    // more than one entry. The 16-bit cap keeps the slot mask well inside a long.
    if (bits < 0 || bits > 16 || (bits == 0) != (palette.length == 1)) {
      throw new IllegalArgumentException("bad bits " + bits + " for palette of " + palette.length);
    }
    if (data.length != longsFor(bits)) {
      throw new IllegalArgumentException("data length " + data.length + " != " + longsFor(bits));
    }
    this.key = key;
    this.readAtMillis = readAtMillis;
    // The arrays are kept as given, not copied, so this instance shares them with the caller.
    this.palette = palette;
    this.bits = bits;
    this.data = data;
  }

  /** Build a section from its 4096 cell state ids; the palette is built from the distinct ids. */
  public static CachedSection of(long key, int[] ids, long readAtMillis) {
    if (ids.length != CELLS) {
      throw new IllegalArgumentException("need " + CELLS + " cells, got " + ids.length);
    }
    Map<Integer, Integer> local = new HashMap<>();
    int[] idx = new int[CELLS];
    int[] pal = new int[8];
    int n = 0;
    for (int i = 0; i < CELLS; i++) {
      Integer l = local.get(ids[i]);
      if (l == null) {
        l = n;
        local.put(ids[i], l);
        // The palette doubles when full; `n` always counts the slots in use.
        if (n == pal.length) pal = Arrays.copyOf(pal, n * 2);
        pal[n++] = ids[i];
      }
      idx[i] = l;
    }
    pal = Arrays.copyOf(pal, n);
    int bits = bitsFor(n);
    long[] data = new long[longsFor(bits)];
    if (bits > 0) {
      // A slot never straddles two longs. For example, 5 bits gives 12 slots per long, and the top
      // 4 bits of each long stay unused.
      int per = 64 / bits;
      for (int i = 0; i < CELLS; i++) {
        data[i / per] |= (long) idx[i] << (i % per * bits);
      }
    }
    return new CachedSection(key, readAtMillis, pal, bits, data);
  }

  public static CachedSection uniform(long key, int id, long readAtMillis) {
    return new CachedSection(key, readAtMillis, new int[] {id}, 0, new long[0]);
  }

  /** Bits needed to name {@code paletteSize} slots - zero for one, one for two, two for 3-4. */
  static int bitsFor(int paletteSize) {
    // For example, a palette of 5 gives 32 - numberOfLeadingZeros(4) = 32 - 29 = 3 bits.
    return paletteSize <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(paletteSize - 1);
  }

  static int longsFor(int bits) {
    if (bits == 0) return 0;
    int per = 64 / bits;
    // This rounds up. At 5 bits and 12 slots per long, 4096 cells need 342 longs.
    return (CELLS + per - 1) / per;
  }

  /** Cell index in x, z then y order. */
  public static int index(int lx, int ly, int lz) {
    // x takes bits 0-3, z bits 4-7 and y bits 8-11. Each coordinate must be 0-15 or the fields
    // overlap. For example, (1,2,3) gives 2<<8 | 3<<4 | 1 = 561.
    return ly << 8 | lz << 4 | lx;
  }

  /** State id at a cell index. */
  public int get(int i) {
    if (bits == 0) return palette[0];
    int per = 64 / bits;
    int local = (int) ((data[i / per] >>> (i % per * bits)) & ((1L << bits) - 1));
    return palette[local];
  }

  /** Whether every cell resolves to a slot the palette actually has. */
  boolean valid() {
    if (bits == 0) return true;
    int per = 64 / bits;
    long mask = (1L << bits) - 1;
    for (int i = 0; i < CELLS; i++) {
      // A field of `bits` width can name up to 2^bits slots, which may be more than the palette
      // has. A slot at or past the palette length would make get() throw.
      if (((data[i / per] >>> (i % per * bits)) & mask) >= palette.length) return false;
    }
    return true;
  }

  // ----- accessors -----

  public long key() { return key; }
  public long readAtMillis() { return readAtMillis; }
  public boolean uniform() { return bits == 0; }
  public int uniformId() { return palette[0]; }
  /**
   * This returns a copy, so callers cannot change what a slot means.
   */
  public int[] palette() { return palette.clone(); }
  int bits() { return bits; }
  long[] data() { return data; }

  /** What the cache reports about its own size. The payload, plus a rough fixed charge for the object around it. */
  public long approxBytes() {
    return 48L + palette.length * 4L + (long) data.length * 8;
  }
}
