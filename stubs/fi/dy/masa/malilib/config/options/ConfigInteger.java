// Stand-in replacement for MaLiLib's ConfigInteger (stubs/): only what Architect calls.
package fi.dy.masa.malilib.config.options;

/** A named integer option; nothing here changes it from its default. */
public class ConfigInteger {
    private final String name;
    private final int value;

    public ConfigInteger(String name, int defaultValue, String comment) {
        this.name = name;
        this.value = defaultValue;
    }

    public String getName() { return name; }
    public int getIntegerValue() { return value; }
}
