// Stand-in for Fabric Loader's Version (stubs/): only what Architect calls.
package net.fabricmc.loader.api;

/** A mod version; compares numerically part by part ("0.25.1" < "0.25.10"). */
public record Version(String getFriendlyString) implements Comparable<Version> {
    public static Version parse(String s) { return new Version(s.trim()); }

    @Override
    public int compareTo(Version o) {
        String[] a = core(getFriendlyString).split("\\."), b = core(o.getFriendlyString).split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? num(a[i]) : 0, y = i < b.length ? num(b[i]) : 0;
            if (x != y) return Long.compare(x, y);
        }
        return 0;
    }

    /**
     * Suffixes after - or + are dropped, so 1.0.0-beta equals 1.0.0 here; Fabric Loader ranks the
     * pre-release lower.
     */
    private static String core(String v) {
        int cut = v.length();
        for (char c : new char[] {'-', '+'}) if (v.indexOf(c) >= 0) cut = Math.min(cut, v.indexOf(c));
        return v.substring(0, cut);
    }

    private static long num(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override public String toString() { return getFriendlyString; }
}
