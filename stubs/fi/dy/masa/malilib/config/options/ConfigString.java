// Stand-in replacement for MaLiLib's ConfigString (stubs/): only what Architect calls.
package fi.dy.masa.malilib.config.options;

/** A named text option with a default. */
public class ConfigString {
    private final String name;
    private final String defaultValue;
    private String value;

    public ConfigString(String name, String defaultValue, String comment) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    public String getName() { return name; }
    public String getStringValue() { return value; }
    public String getDefaultStringValue() { return defaultValue; }
    public void setValueFromString(String value) { this.value = value; }
}
