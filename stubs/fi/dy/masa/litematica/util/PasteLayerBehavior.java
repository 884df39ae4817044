// Stand-in replacement for Litematica's PasteLayerBehavior (stubs/): only what Architect calls.
package fi.dy.masa.litematica.util;

import fi.dy.masa.malilib.config.IConfigOptionListEntry;

/** Which layers a paste covers. */
public enum PasteLayerBehavior implements IConfigOptionListEntry {
    ALL("all"),
    RENDERED_ONLY("rendered_only");

    private final String value;

    PasteLayerBehavior(String value) { this.value = value; }

    @Override public String getStringValue() { return value; }
}
