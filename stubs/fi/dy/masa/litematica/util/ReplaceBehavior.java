// Stand-in replacement for Litematica's ReplaceBehavior (stubs/): only what Architect calls.
package fi.dy.masa.litematica.util;

import fi.dy.masa.malilib.config.IConfigOptionListEntry;

/**
 * What a paste does to blocks already in the world: NONE places only into air, ALL writes every
 * cell (air included), WITH_NON_AIR replaces with the schematic's non-air cells only.
 */
public enum ReplaceBehavior implements IConfigOptionListEntry {
    NONE("none"),
    ALL("all"),
    WITH_NON_AIR("with_non_air");

    private final String value;

    ReplaceBehavior(String value) { this.value = value; }

    @Override public String getStringValue() { return value; }
}
