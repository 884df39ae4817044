// Stand-in replacement for MaLiLib's IConfigOptionListEntry (stubs/): only what Architect calls.
package fi.dy.masa.malilib.config;

/** One value of a cycling option list. */
public interface IConfigOptionListEntry {
    String getStringValue();

    default String getDisplayName() {
        return getStringValue();
    }
}
