// Stand-in replacement for MaLiLib's ConfigBoolean (stubs/): only what Architect calls.
package fi.dy.masa.malilib.config.options;

/** A named on/off option, starting at its default. */
public class ConfigBoolean {
    private final String name;
    private boolean value;

    public ConfigBoolean(String name, boolean defaultValue, String comment) {
        this.name = name;
        this.value = defaultValue;
    }

    public String getName() { return name; }
    public boolean getBooleanValue() { return value; }
    public void setBooleanValue(boolean value) { this.value = value; }
}
