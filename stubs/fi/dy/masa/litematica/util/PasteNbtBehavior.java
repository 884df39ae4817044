// Stand-in replacement for Litematica's PasteNbtBehavior (stubs/): only what Architect calls.
package fi.dy.masa.litematica.util;

import fi.dy.masa.malilib.config.IConfigOptionListEntry;

/** How a command paste carries block entity data. */
public enum PasteNbtBehavior implements IConfigOptionListEntry {
    NONE("none"),
    PLACE_MODIFY("place_modify"),
    PLACE_DATA_MODIFY("place_data_modify");

    private final String value;

    PasteNbtBehavior(String value) { this.value = value; }

    @Override public String getStringValue() { return value; }
}
