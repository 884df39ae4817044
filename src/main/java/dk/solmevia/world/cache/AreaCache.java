package dk.solmevia.world.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The client's block cache for one world dimension: cached sections in one bounded LRU. Each section
 * holds its own palette of state ids into one shared {@link StateTable}. Memory is capped by a section
 * budget: past it the least recently touched section is dropped.
 */
public final class AreaCache {

    /** Default section budget. */
    public static final int DEFAULT_MAX_SECTIONS = 4096;

    private final StateTable table;
    private final int maxSections;
    /** Ordered by last access (accessOrder on): the head is the least recently used. */
    private final LinkedHashMap<Long, CachedSection> sections = new LinkedHashMap<>(256, 0.75f, true);
    /** Change-log sequence at the moment a section was read: its freshness. */
    private final Map<Long, Long> readSeq = new HashMap<>();
    private int evicted;

    public AreaCache(StateTable table, int maxSections) {
        // With a budget of at least 1, the section just put sits at the tail and survives its own
        // eviction pass.
        if (maxSections < 1) {
            throw new IllegalArgumentException("maxSections must be >= 1");
        }
        this.table = table;
        this.maxSections = maxSections;
    }

    public AreaCache() {
        this(new StateTable(), DEFAULT_MAX_SECTIONS);
    }

    public StateTable table() {
        return table;
    }

    public int maxSections() {
        return maxSections;
    }

    /** The cached section for a key, promoted to most recently used; null when never read, or evicted. */
    public @Nullable CachedSection get(long key) {
        return sections.get(key);
    }

    /** True when the section is not cached, or the change log marks it dirty since it was read. */
    public boolean needsRead(long key, ChangeLog log) {
        // A section with no recorded sequence, such as one loaded from file, is checked against
        // -1.
        return !sections.containsKey(key) || log.dirtySince(key, readSeq.getOrDefault(key, -1L));
    }

    /**
     * Cache (or re-cache) a section as read at the given change-log sequence; -1 drops the recorded
     * sequence. Returns the previous cached entry for the key, or null when new.
     */
    public @Nullable CachedSection put(CachedSection s, long seq) {
        // Re-putting an existing key also counts as access, so it moves to the most recently used
        // end.
        CachedSection prev = sections.put(s.key(), s);
        if (seq == -1L) {
            readSeq.remove(s.key());
        } else {
            readSeq.put(s.key(), seq);
        }
        while (sections.size() > maxSections) {
            Long eldest = sections.keySet().iterator().next();
            sections.remove(eldest);
            // readSeq is pruned together with sections, so it never holds keys of evicted
            // sections.
            readSeq.remove(eldest);
            evicted++;
        }
        return prev;
    }

    public int size() {
        return sections.size();
    }

    /** How many sections were dropped to keep the cache under its budget (cumulative). */
    public int evicted() {
        return evicted;
    }

    /** The cached sections, least recently used first, as a copy. */
    public List<CachedSection> snapshot() {
        return new ArrayList<>(sections.values());
    }

    /** Approximate heap the cached sections hold, in bytes. */
    public long approxBytes() {
        long bytes = 0;
        for (CachedSection s : sections.values()) {
            bytes += s.approxBytes();
        }
        return bytes;
    }
}
