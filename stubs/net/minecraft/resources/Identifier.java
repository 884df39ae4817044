// Stand-in for Minecraft's Identifier (stubs/): only what Architect calls.
package net.minecraft.resources;

import org.jspecify.annotations.Nullable;

/** A namespaced id such as minecraft:stone. Namespace and path use [a-z0-9_.-], the path also '/'. */
public final class Identifier implements Comparable<Identifier> {
    public static final String DEFAULT_NAMESPACE = "minecraft";
    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /**
     * This stub throws IllegalArgumentException, while the game throws its own runtime exception
     * type, which is not an IllegalArgumentException.
     */
    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        if (!validNamespace(namespace) || !validPath(path)) {
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in id: " + namespace + ":" + path);
        }
        return new Identifier(namespace, path);
    }

    public static Identifier withDefaultNamespace(String path) { return fromNamespaceAndPath(DEFAULT_NAMESPACE, path); }

    /** Parses "ns:path" or "path" (default namespace); throws on a bad id. */
    public static Identifier parse(String id) {
        int c = id.indexOf(':');
        return c < 0 ? withDefaultNamespace(id) : fromNamespaceAndPath(c == 0 ? DEFAULT_NAMESPACE : id.substring(0, c), id.substring(c + 1));
    }

    public static @Nullable Identifier tryParse(@Nullable String id) {
        if (id == null) return null;
        try {
            return parse(id);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static @Nullable Identifier tryBuild(String namespace, String path) {
        return validNamespace(namespace) && validPath(path) ? new Identifier(namespace, path) : null;
    }

    public static boolean validNamespace(String s) {
        for (int i = 0; i < s.length(); i++) if (!allowed(s.charAt(i))) return false;
        return true;
    }

    public static boolean validPath(String s) {
        for (int i = 0; i < s.length(); i++) if (!allowed(s.charAt(i)) && s.charAt(i) != '/') return false;
        return true;
    }

    private static boolean allowed(char c) {
        return c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '.' || c == '-';
    }

    public String getPath() { return path; }
    public String toLanguageKey(String prefix) { return prefix + "." + namespace + "." + path.replace('/', '.'); }

    @Override public String toString() { return namespace + ":" + path; }
    @Override public boolean equals(Object o) { return o instanceof Identifier i && i.namespace.equals(namespace) && i.path.equals(path); }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }

    @Override
    public int compareTo(Identifier o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }
}
