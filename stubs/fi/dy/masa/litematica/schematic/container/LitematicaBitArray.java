// Stand-in replacement for Litematica's LitematicaBitArray (stubs/): only what Architect calls.
package fi.dy.masa.litematica.schematic.container;

/**
 * Fixed-width unsigned entries packed into longs, lowest bits first. An entry may straddle two
 * longs: its low bits end one long and its high bits start the next.
 */
public class LitematicaBitArray {
    private final long[] longArray;
    private final int bitsPerEntry;
    private final long maxEntryValue;
    private final long arraySize;

    public LitematicaBitArray(int bitsPerEntry, long arraySize) {
        this(bitsPerEntry, arraySize, null);
    }

    /** Wraps an existing packed array; a short or missing one is padded with zeros. */
    public LitematicaBitArray(int bitsPerEntry, long arraySize, long[] longArray) {
        if (bitsPerEntry < 1 || bitsPerEntry > 32) throw new IllegalArgumentException("bits per entry: " + bitsPerEntry);
        this.bitsPerEntry = bitsPerEntry;
        this.arraySize = arraySize;
        this.maxEntryValue = (1L << bitsPerEntry) - 1L;
        int needed = (int) ((arraySize * bitsPerEntry + 63L) / 64L);
        if (longArray == null) {
            this.longArray = new long[needed];
        } else if (longArray.length < needed) {
            this.longArray = java.util.Arrays.copyOf(longArray, needed);
        } else {
            this.longArray = longArray;
        }
    }

    public void setAt(long index, int value) {
        long startOffset = index * bitsPerEntry;
        int startIndex = (int) (startOffset >> 6);
        int endIndex = (int) (((index + 1L) * bitsPerEntry - 1L) >> 6);
        int startBit = (int) (startOffset & 63L);
        long v = value & maxEntryValue;
        longArray[startIndex] = longArray[startIndex] & ~(maxEntryValue << startBit) | v << startBit;
        if (startIndex != endIndex) {
            int endBits = 64 - startBit;
            int rest = bitsPerEntry - endBits;
            longArray[endIndex] = longArray[endIndex] >>> rest << rest | v >>> endBits;
        }
    }

    public int getAt(long index) {
        long startOffset = index * bitsPerEntry;
        int startIndex = (int) (startOffset >> 6);
        int endIndex = (int) (((index + 1L) * bitsPerEntry - 1L) >> 6);
        int startBit = (int) (startOffset & 63L);
        if (startIndex == endIndex) {
            return (int) (longArray[startIndex] >>> startBit & maxEntryValue);
        }
        int endBits = 64 - startBit;
        return (int) ((longArray[startIndex] >>> startBit | longArray[endIndex] << endBits) & maxEntryValue);
    }

    public long[] getBackingLongArray() { return longArray; }
    public long size() { return arraySize; }
    public int getBitsPerEntry() { return bitsPerEntry; }
}
