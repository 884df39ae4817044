// Stand-in replacement for MaLiLib's ConfigInteger (stubs/): only what Architect calls.
package fi.dy.masa.malilib.config.options;

/** A named integer option with a default, clamped to its range. */
public class ConfigInteger {
    private final String name;
    private final int defaultValue, min, max;
    private int value;

    public ConfigInteger(String name, int defaultValue, int min, int max, String comment) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
        this.value = defaultValue;
    }

    public String getName() { return name; }
    public int getIntegerValue() { return value; }
    public int getDefaultIntegerValue() { return defaultValue; }
    public void setIntegerValue(int value) { this.value = Math.max(min, Math.min(max, value)); }
}
