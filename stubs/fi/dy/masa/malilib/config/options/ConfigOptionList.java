// Stand-in replacement for MaLiLib's ConfigOptionList (stubs/): only what Architect calls.
package fi.dy.masa.malilib.config.options;

import fi.dy.masa.malilib.config.IConfigOptionListEntry;

/** A named option holding one entry of an option list, starting at its default. */
public class ConfigOptionList {
    private final String name;
    private IConfigOptionListEntry value;

    public ConfigOptionList(String name, IConfigOptionListEntry defaultValue, String comment) {
        this.name = name;
        this.value = defaultValue;
    }

    public String getName() { return name; }
    public IConfigOptionListEntry getOptionListValue() { return value; }
    public void setOptionListValue(IConfigOptionListEntry value) { this.value = value; }
}
