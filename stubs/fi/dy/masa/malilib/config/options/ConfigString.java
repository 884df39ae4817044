// Stand-in replacement for MaLiLib's ConfigString (stubs/): only what Architect calls.
package fi.dy.masa.malilib.config.options;

/** A named text option; nothing here changes it from its default. */
public class ConfigString {
    private final String name;
    private final String value;

    public ConfigString(String name, String defaultValue, String comment) {
        this.name = name;
        this.value = defaultValue;
    }

    public String getName() { return name; }
    public String getStringValue() { return value; }
}
