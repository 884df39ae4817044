package dk.solmevia.library;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Reads one schematic file into the library's read model: its metadata, its size and a stream of
 * its non-empty blocks. Implementations enforce the volume and decompressed-size caps and refuse
 * what they cannot read with a {@link Skip}.
 */
public interface SchematicReader {

    /**
     * @param maxVolume largest enclosing volume (cells, air included) that is decoded
     * @param maxNbtBytes cap on the decompressed data
     * @throws Skip when the file is refused for a known reason
     */
    Data read(Path file, long maxVolume, long maxNbtBytes) throws IOException;

    /** The file's own metadata; strings are never null (empty when absent). */
    record Meta(String name, String author, String description, int regionCount, long totalBlocks,
                boolean hasPreview) {}

    /** A read schematic: its union box and its blocks. */
    interface Data {
        Meta meta();

        int sizeX();

        int sizeY();

        int sizeZ();

        /**
         * Streams every non-empty cell with 0-based coordinates in the union box and a namespaced
         * block id (air and structure void are left out). Where regions overlap, a cell is reported
         * once per region.
         *
         * @throws Skip with {@link SkipReason#TIMEOUT} once {@code System.nanoTime()} passes the deadline
         */
        void forEachBlock(BlockSink sink, long deadlineNanos);
    }

    /** Receives one block of a schematic. */
    @FunctionalInterface
    interface BlockSink {
        void accept(int x, int y, int z, String blockId);
    }

    /** Why a file was left out of the index; {@link #code} is what index.json stores. */
    enum SkipReason {
        TOO_LARGE("too_large"),
        TOO_MANY_BLOCKS("too_many_blocks"),
        UNSUPPORTED("unsupported"),
        UNREADABLE("unreadable"),
        TIMEOUT("timeout");

        public final String code;

        SkipReason(String code) {
            this.code = code;
        }
    }

    /** A file refused for a known reason; unchecked so it can leave a block stream. */
    final class Skip extends RuntimeException {
        public final SkipReason reason;

        public Skip(SkipReason reason, String message) {
            super(message);
            this.reason = reason;
        }
    }
}
