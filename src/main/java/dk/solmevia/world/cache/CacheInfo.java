package dk.solmevia.world.cache;

import com.google.gson.JsonObject;

/**
 * The cache telemetry of one capture. Each section of the area is counted in {@code total} and in
 * one of:
 * <ul>
 *   <li><b>reused</b>: loaded, and taken from the cache since nothing changed since its read;</li>
 *   <li><b>reread</b>: loaded and cached before, read again;</li>
 *   <li><b>new</b>: loaded and read for the first time;</li>
 *   <li><b>stale</b>: in a chunk that is not loaded now, taken from the cache;</li>
 *   <li><b>unloaded</b>: in a chunk that is not loaded now, with no cache entry.</li>
 * </ul>
 */
public final class CacheInfo {

    public final boolean full;
    public int total;
    public int reused;
    public int reread;
    /**
     * Counts the "new" sections; the JSON key is "new".
     */
    public int fresh;
    /** In a chunk that is not loaded now, cached from an earlier read: maybe stale. */
    public int stale;
    /** In a chunk that is not loaded now and not cached. */
    public int unloaded;
    /** Oldest read moment among the previously cached sections (epoch ms); 0 = none. */
    public long oldestPrevious;
    /** Oldest read moment among the stale sections (epoch ms); 0 = none. */
    public long oldestStale;

    public CacheInfo(boolean full) {
        this.full = full;
    }

    /**
     * 0 stands for "none", so a read moment of exactly 0 cannot be told from no read.
     */
    public void previous(long readAtMillis) {
        if (oldestPrevious == 0 || readAtMillis < oldestPrevious) {
            oldestPrevious = readAtMillis;
        }
    }

    /** Count a cached section in a chunk that is not loaded now. */
    public void stale(long readAtMillis) {
        stale++;
        // Stale sections are also previously cached ones, so they feed oldestPrevious too.
        previous(readAtMillis);
        if (oldestStale == 0 || readAtMillis < oldestStale) {
            oldestStale = readAtMillis;
        }
    }

    /** new: nothing cached before; refreshed: a full re-read; updated: otherwise. */
    public String status() {
        // Only fresh and unloaded sections means nothing came from the cache.
        if (reused + reread + stale == 0) {
            return "new";
        }
        return full ? "refreshed" : "updated";
    }

    /** True when the capture saw any section cached before. */
    public boolean hasPrevious() {
        return reread + reused + stale > 0;
    }

    public JsonObject toJson(long nowMillis) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status());
        JsonObject s = new JsonObject();
        s.addProperty("total", total);
        s.addProperty("reused", reused);
        s.addProperty("reread", reread);
        s.addProperty("new", fresh);
        if (stale > 0) {
            s.addProperty("stale", stale);
        }
        if (unloaded > 0) {
            s.addProperty("unloaded", unloaded);
        }
        o.add("sections", s);
        if (oldestPrevious > 0) {
            // Clamped at 0 for a read moment later than nowMillis.
            o.addProperty("previous_read_s", Math.max(0, (nowMillis - oldestPrevious) / 1000));
        }
        if (stale > 0) {
            o.addProperty(
                    "note",
                    stale + " sections are in chunks not loaded now: cached (may be stale), read "
                            + ago(nowMillis - oldestStale) + " ago");
        }
        return o;
    }

    /** A coarse human age: seconds, minutes, hours or days. */
    static String ago(long ms) {
        // Seconds up to 89, minutes up to 89, hours up to 47, then days. For example, 5,400,000 ms
        // is 5400 s, which is 90 min, and prints as "1 h".
        long s = Math.max(0, ms / 1000);
        if (s < 90) {
            return s + " s";
        }
        long m = s / 60;
        if (m < 90) {
            return m + " min";
        }
        long h = m / 60;
        return h < 48 ? h + " h" : (h / 24) + " days";
    }
}
