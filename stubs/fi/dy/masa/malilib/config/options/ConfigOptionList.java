// Stand-in replacement for MaLiLib's ConfigOptionList (stubs/): only what Architect calls.
package fi.dy.masa.malilib.config.options;

import fi.dy.masa.malilib.config.IConfigOptionListEntry;

/** A named option holding one entry of an option list, with a default. */
public class ConfigOptionList {
    private final String name;
    private final IConfigOptionListEntry defaultValue;
    private IConfigOptionListEntry value;

    public ConfigOptionList(String name, IConfigOptionListEntry defaultValue, String comment) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    public String getName() { return name; }
    public IConfigOptionListEntry getOptionListValue() { return value; }
    public IConfigOptionListEntry getDefaultOptionListValue() { return defaultValue; }
    public void setOptionListValue(IConfigOptionListEntry value) { this.value = value; }
}
