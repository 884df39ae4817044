package dk.solmevia.world.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.jspecify.annotations.Nullable;

/**
 * When each section last changed since a view of it was read, per channel.
 *
 * The channels are the two things a view has: its block grid, and the chunks serving it. Block
 * changes are marked per section; chunk loads are stamped per chunk. Both share one clock, so a
 * read time can be compared against either.
 */
public final class ChangeLog {

  /** Nobody has looked; compare against everything. No clock value is negative. */
  public static final long NEVER = -1;

  /** One clock for every channel. Starts at 0 and only grows. */
  private static final AtomicLong SEQ = new AtomicLong();

  /**
   * What changed in a section since anyone looked - the count, the latest seq and the bounding box
   * of the changed blocks.
   */
  public record Mark(long seq, int count, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    Mark add(long s, int x, int y, int z) {
      // The count grows by one and the box widens to cover the new block. seq becomes the latest
      // event.
      return new Mark(s, count + 1, Math.min(minX, x), Math.min(minY, y), Math.min(minZ, z),
          Math.max(maxX, x), Math.max(maxY, y), Math.max(maxZ, z));
    }
  }

  /** Chunk key -> when it last loaded. */
  private final Map<Long, Long> chunkLoads = new HashMap<>();
  /** Section key -> the changes since anyone read it. Cleared when the section is read. */
  private final Map<Long, Mark> marks = new HashMap<>();
  private final int minSectionY;
  private final int maxSectionY;

  public ChangeLog(int minSectionY, int maxSectionY) {
    this.minSectionY = minSectionY;
    this.maxSectionY = maxSectionY;
  }

  /** The current instant - what a value read right now is about. Never returns {@link #NEVER}. */
  public static long now() {
    // This does not advance the clock. Every event increments before stamping, so anything that
    // happens after this call gets a seq strictly greater than the value returned.
    return SEQ.get();
  }

  // ----- the events -----

  /** One block changed. Marks only the section holding it. */
  public void blockChanged(int x, int y, int z) {
    // The increment comes first, so this seq is above every now() taken before it. That is what
    // makes the strict `>` in dirtySince correct.
    long s = SEQ.incrementAndGet();
    long key = Sections.key(Sections.of(x), Sections.of(y), Sections.of(z));
    Mark m = marks.get(key);
    marks.put(key, m == null ? new Mark(s, 1, x, y, z, x, y, z) : m.add(s, x, y, z));
  }

  public void chunkLoaded(int cx, int cz) {
    chunkLoads.put(Sections.chunk(cx, cz), SEQ.incrementAndGet());
  }

  /**
   * The chunk went away - NOT that the world there changed. Forgets its load stamp and the marks of
   * all its sections.
   */
  public void chunkUnloaded(int cx, int cz) {
    chunkLoads.remove(Sections.chunk(cx, cz));
    // Every section height in the chunk's range is cleared, both bounds inclusive.
    for (int sy = minSectionY; sy <= maxSectionY; sy++) {
      marks.remove(Sections.key(cx, sy, cz));
    }
  }

  // ----- reading it back -----

  /** Whether the section holds anything newer than a view read at {@code readSeq}. */
  public boolean dirtySince(long sectionKey, long readSeq) {
    // NEVER is below every clock value, but it is short-circuited so a view that has never been
    // read counts as dirty even with no events logged.
    if (readSeq == NEVER) return true;
    Long loaded = chunkLoads.get(Sections.chunkOf(sectionKey));
    // A chunk load after the read makes every section of that chunk dirty, whatever its own marks
    // say.
    if (loaded != null && loaded > readSeq) return true;
    Mark m = marks.get(sectionKey);
    return m != null && m.seq() > readSeq;
  }

  /** The section has been read; its pending changes are now part of what was read. */
  public void read(long sectionKey) {
    // Only the block marks are cleared. The chunk's load stamp stays, and it is judged against the
    // caller's read seq.
    marks.remove(sectionKey);
  }

  /** What has changed in the section since anyone read it, or null if nothing has. */
  public @Nullable Mark mark(long sectionKey) {
    return marks.get(sectionKey);
  }
}
