// Stand-in for Minecraft's Util (stubs/): only what Architect calls.
package net.minecraft.util;

import java.util.Locale;

/** Clock and platform helpers. */
public final class Util {
    private Util() {}

    /** Monotonic milliseconds. */
    public static long getMillis() { return System.nanoTime() / 1_000_000L; }

    public static OS getPlatform() {
        String n = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (n.contains("win")) return OS.WINDOWS;
        if (n.contains("mac")) return OS.OSX;
        if (n.contains("solaris") || n.contains("sunos")) return OS.SOLARIS;
        if (n.contains("linux") || n.contains("unix")) return OS.LINUX;
        return OS.UNKNOWN;
    }

    /** The operating systems. */
    public enum OS {
        LINUX("linux"), SOLARIS("solaris"), WINDOWS("windows"), OSX("mac"), UNKNOWN("unknown");

        private final String name;

        OS(String name) { this.name = name; }

    }
}
