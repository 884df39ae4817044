// Stand-in for Fabric Loader's ModDependency (stubs/): only what Architect calls.
package net.fabricmc.loader.api.metadata;

import java.util.List;

import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.version.VersionInterval;

/** One entry of a mod's depends/recommends/suggests/conflicts/breaks. */
public record ModDependency(Kind getKind, String getModId, List<VersionInterval> getVersionIntervals) {
    /** Whether a version satisfies any of the intervals. */
    public boolean matches(Version v) {
        for (VersionInterval i : getVersionIntervals) if (i.contains(v)) return true;
        return false;
    }

    /** The dependency kinds, by their fabric.mod.json key. */
    public enum Kind {
        DEPENDS("depends"), RECOMMENDS("recommends"), SUGGESTS("suggests"), CONFLICTS("conflicts"), BREAKS("breaks");

        private final String key;

        Kind(String key) { this.key = key; }

        public String getKey() { return key; }
    }
}
