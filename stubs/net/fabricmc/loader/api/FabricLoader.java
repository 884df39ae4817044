// Stand-in for Fabric Loader's FabricLoader (stubs/): only what Architect calls.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.metadata.ModDependency;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.version.VersionInterval;

/**
 * The loader: game and config folders under a folder the host chooses, and the mods: every
 * fabric.mod.json on the class path plus the host's own built-in mods. Not a development environment.
 */
public final class FabricLoader {
    private static final String[][] BUILT_IN = {{"minecraft", "Minecraft", "26.1"}, {"fabricloader", "Fabric Loader", "0.18.0"},
            {"fabric-api", "Fabric API", "0.140.0"}, {"litematica", "Litematica", "0.25.1"}, {"malilib", "MaLiLib", "0.27.1"}};
    private static volatile Path gameDir = Path.of("run");
    private static volatile FabricLoader instance;
    private final Map<String, ModContainer> mods;

    private FabricLoader(Map<String, ModContainer> mods) { this.mods = mods; }

    public static FabricLoader getInstance() {
        FabricLoader l = instance;
        if (l == null) {
            synchronized (FabricLoader.class) {
                if (instance == null) instance = new FabricLoader(loadMods());
                l = instance;
            }
        }
        return l;
    }

    /** Sets the game folder (default ./run); the config folder is its "config". */
    public static void setGameDir(Path dir) { gameDir = dir; }

    public Path getGameDir() { return gameDir.toAbsolutePath().normalize(); }

    public Path getConfigDir() {
        Path c = getGameDir().resolve("config");
        try {
            Files.createDirectories(c);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return c;
    }

    public boolean isDevelopmentEnvironment() { return false; }
    public boolean isModLoaded(String id) { return mods.containsKey(id); }
    public Optional<ModContainer> getModContainer(String id) { return Optional.ofNullable(mods.get(id)); }

    /**
     * Fabric Loader checks each mod's depends and breaks entries and refuses to start when one
     * fails; this stub only records them and never checks them.
     */
    private static Map<String, ModContainer> loadMods() {
        Map<String, ModContainer> out = new LinkedHashMap<>();
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) cl = FabricLoader.class.getClassLoader();
        try {
            // Fabric Loader also loads mod jars from the game folder's mods directory; this stub
            // reads only class path resources.
            for (URL u : Collections.list(cl.getResources("fabric.mod.json"))) {
                try (InputStream in = u.openStream(); Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    ModMetadata m = parse(JsonParser.parseReader(r).getAsJsonObject());
                    out.putIfAbsent(m.getId(), new ModContainer(m));
                } catch (RuntimeException e) {
                    // A malformed fabric.mod.json is skipped, as the loader would refuse that mod.
                }
            }
        } catch (IOException e) {
            // No readable class path resources: only the built-in mods.
        }
        for (String[] b : BUILT_IN) {
            out.putIfAbsent(b[0], new ModContainer(new ModMetadata(b[0], b[1], Version.parse(b[2]), List.of())));
        }
        return out;
    }

    private static ModMetadata parse(JsonObject o) {
        String id = o.get("id").getAsString();
        String name = o.has("name") ? o.get("name").getAsString() : id;
        List<ModDependency> deps = new ArrayList<>();
        for (ModDependency.Kind k : ModDependency.Kind.values()) {
            if (!o.has(k.getKey()) || !o.get(k.getKey()).isJsonObject()) continue;
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject(k.getKey()).entrySet()) {
                List<VersionInterval> intervals = new ArrayList<>();
                if (e.getValue().isJsonArray()) {
                    for (JsonElement p : e.getValue().getAsJsonArray()) intervals.add(VersionInterval.parse(p.getAsString()));
                } else {
                    intervals.add(VersionInterval.parse(e.getValue().getAsString()));
                }
                deps.add(new ModDependency(k, e.getKey(), List.copyOf(intervals)));
            }
        }
        // A missing version falls back to 0.0.0 here, while Fabric Loader rejects a
        // fabric.mod.json that has no version.
        return new ModMetadata(id, name, Version.parse(o.has("version") ? o.get("version").getAsString() : "0.0.0"), List.copyOf(deps));
    }
}
