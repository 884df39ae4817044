// Stand-in for Fabric Loader's VersionInterval (stubs/): only what Architect calls.
package net.fabricmc.loader.api.metadata.version;

import org.jspecify.annotations.Nullable;

import net.fabricmc.loader.api.Version;

/** A version range; a null end is unbounded. */
public record VersionInterval(@Nullable Version getMin, boolean isMinInclusive, @Nullable Version getMax, boolean isMaxInclusive) {
    public static final VersionInterval INFINITE = new VersionInterval(null, false, null, false);

    public boolean contains(Version v) {
        if (getMin != null) {
            int c = v.compareTo(getMin);
            if (c < 0 || c == 0 && !isMinInclusive) return false;
        }
        if (getMax != null) {
            int c = v.compareTo(getMax);
            if (c > 0 || c == 0 && !isMaxInclusive) return false;
        }
        return true;
    }

    /** Parses one predicate: "*", ">=1.2", ">1", "<=2", "<2", "=1", "1", "^1.2.3", "~1.2.3"; space-separated ones are combined. */
    public static VersionInterval parse(String predicate) {
        VersionInterval r = INFINITE;
        for (String p : predicate.trim().split("\\s+")) {
            if (p.isEmpty() || p.equals("*")) continue;
            r = r.and(single(p));
        }
        return r;
    }

    private static VersionInterval single(String p) {
        if (p.startsWith(">=")) return new VersionInterval(Version.parse(p.substring(2)), true, null, false);
        if (p.startsWith("<=")) return new VersionInterval(null, false, Version.parse(p.substring(2)), true);
        if (p.startsWith(">")) return new VersionInterval(Version.parse(p.substring(1)), false, null, false);
        if (p.startsWith("<")) return new VersionInterval(null, false, Version.parse(p.substring(1)), false);
        if (p.startsWith("^") || p.startsWith("~")) {
            Version min = Version.parse(p.substring(1));
            String[] parts = min.getFriendlyString().split("[.+-]");
            int bump = p.startsWith("^") ? 0 : 1;
            StringBuilder max = new StringBuilder();
            for (int i = 0; i <= bump; i++) {
                long n = i < parts.length ? parseOr0(parts[i]) : 0;
                if (max.length() > 0) max.append('.');
                max.append(i == bump ? n + 1 : n);
            }
            return new VersionInterval(min, true, Version.parse(max.toString()), false);
        }
        // Fabric Loader matches an x wildcard such as 1.20.x as a range, but here it becomes a
        // single exact version whose x part compares as 0.
        Version v = Version.parse(p.startsWith("=") ? p.substring(1) : p);
        return new VersionInterval(v, true, v, true);
    }

    private static long parseOr0(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private VersionInterval and(VersionInterval o) {
        Version min = getMin;
        boolean minInc = isMinInclusive;
        if (o.getMin != null && (min == null || o.getMin.compareTo(min) > 0 || o.getMin.compareTo(min) == 0 && !o.isMinInclusive)) {
            min = o.getMin;
            minInc = o.isMinInclusive;
        }
        Version max = getMax;
        boolean maxInc = isMaxInclusive;
        if (o.getMax != null && (max == null || o.getMax.compareTo(max) < 0 || o.getMax.compareTo(max) == 0 && !o.isMaxInclusive)) {
            max = o.getMax;
            maxInc = o.isMaxInclusive;
        }
        return new VersionInterval(min, minInc, max, maxInc);
    }
}
