// Stand-in for Minecraft's Language (stubs/): only what Architect calls.
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The translation table in use: every {@code assets/<namespace>/lang/en_us.json} on the class path,
 * overlaid with the selected language's files.
 */
public final class Language {
    private static final String[] KNOWN_NAMESPACES = {"minecraft", "architect", "litematica", "malilib", "fabric"};
    private static volatile Language instance;
    private final Map<String, String> table;

    private Language(Map<String, String> table) { this.table = Collections.unmodifiableMap(table); }

    public static Language getInstance() {
        Language l = instance;
        if (l == null) instance = l = load("en_us");
        return l;
    }

    public static void inject(Language l) { instance = l; }

    /** Loads en_us, then the given language code over it. */
    public static Language load(String code) {
        Map<String, String> t = new HashMap<>();
        readAll("en_us", t);
        if (!code.equals("en_us")) readAll(code, t);
        return new Language(t);
    }

    public String getOrDefault(String key) { return getOrDefault(key, key); }
    public String getOrDefault(String key, String fallback) {
        String v = table.get(key);
        return v != null ? v : has(key) ? gameName(key) : fallback;
    }

    /** The game's own block and item names ship with no lang file here: they are made from the id. */
    public boolean has(String key) { return table.containsKey(key) || key.matches("(block|item)\\.minecraft\\.[a-z0-9_]+"); }

    /**
     * For block.minecraft.oak_planks this yields Oak Planks, since each underscore-separated word
     * of the last segment is capitalised. Minecraft's Language instead returns the text from the
     * game's en_us table, which need not match the id.
     */
    private static String gameName(String key) {
        StringBuilder b = new StringBuilder();
        for (String w : key.substring(key.lastIndexOf('.') + 1).split("_")) {
            if (!w.isEmpty()) b.append(b.isEmpty() ? "" : " ").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return b.toString();
    }

    private static void readAll(String code, Map<String, String> into) {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) cl = Language.class.getClassLoader();
        Set<URL> files = new LinkedHashSet<>();
        try {
            for (URL u : Collections.list(cl.getResources("assets"))) {
                if (!"file".equals(u.getProtocol())) continue;
                try (DirectoryStream<Path> nss = Files.newDirectoryStream(Path.of(u.toURI()))) {
                    for (Path ns : nss) {
                        Path f = ns.resolve("lang").resolve(code + ".json");
                        if (Files.isRegularFile(f)) files.add(f.toUri().toURL());
                    }
                }
            }
            for (String ns : KNOWN_NAMESPACES) files.addAll(Collections.list(cl.getResources("assets/" + ns + "/lang/" + code + ".json")));
        } catch (IOException | java.net.URISyntaxException e) {
            // An unreadable class path entry adds no translations.
        }
        for (URL u : files) {
            try (InputStream in = u.openStream(); Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                JsonElement root = JsonParser.parseReader(r);
                if (!root.isJsonObject()) continue;
                for (Map.Entry<String, JsonElement> e : ((JsonObject) root).entrySet()) {
                    if (e.getValue().isJsonPrimitive()) into.put(e.getKey(), e.getValue().getAsString());
                }
            } catch (IOException | RuntimeException e) {
                // A broken file is skipped.
            }
        }
    }
}
