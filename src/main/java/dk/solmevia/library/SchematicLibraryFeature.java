package dk.solmevia.library;

import dk.solmevia.ArchitectSession;
import dk.solmevia.config.ArchitectConfig;
import dk.solmevia.i18n.Tr;
import dk.solmevia.litematica.library.LitematicaLibraryReader;
import dk.solmevia.settings.SettingsService;

import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wires the schematic library into the client: the library over {@code <game dir>/schematics}
 * read with Litematica, {@code /library}, the {@code library_search} and {@code library_read}
 * tools, the settings row, and a passive scan at startup when the library is on. The on/off
 * choice is kept in {@link ArchitectConfig#schematicLibrary}.
 */
public final class SchematicLibraryFeature {
    private static final Logger LOG = LoggerFactory.getLogger("architect");

    private static volatile @Nullable SchematicLibrary library;

    private SchematicLibraryFeature() {}

    public static void install(ArchitectSession session, ArchitectConfig config) {
        FabricLoader loader = FabricLoader.getInstance();
        Path gameDir = loader.getGameDir();
        // The same file ArchitectClient loads the config from.
        Path configFile = loader.getConfigDir().resolve("architect.json");
        Path schematics = gameDir.resolve("schematics");
        Executor client = r -> Minecraft.getInstance().execute(r);
        SchematicLibrary lib = new SchematicLibrary(gameDir.resolve("architect"), schematics,
                compatibleReader(loader), config.schematicLibrary, daemon("architect-library-scan"), client);
        library = lib;

        LibraryCommands.register(session.commands(), lib, on -> {
            config.schematicLibrary = on;
            config.save(configFile);
        });
        LibraryTools tools = new LibraryTools(schematics, lib::enabled, lib::available, lib::index);
        LibraryTools.register(session.tools(), tools, daemon("architect-library-io"),
                name -> client.execute(() -> session.showSystemMessage(Tr.of("architect.library.read", name))));
        session.settingsService().bind(SettingsService.Option.LIBRARY, () -> lib.enabled() ? "on" : "off");

        // A passive scan: it speaks up only when it indexed something new.
        lib.scan(o -> {
            Tr notice = LibraryCommands.startupNotice(o);
            if (notice != null) {
                session.showSystemMessage(notice);
            }
        });
    }

    /** The installed library, or null before {@link #install}. */
    public static @Nullable SchematicLibrary library() {
        return library;
    }

    /** "on" when the library is usable, "off" when turned off, "unavailable" without Litematica. */
    public static String state() {
        SchematicLibrary lib = library;
        if (lib == null || !lib.available()) {
            return "unavailable";
        }
        return lib.enabled() ? "on" : "off";
    }

    /**
     * The library ids of the given paths ('/'-separated, relative to the schematics folder); paths
     * not in the index are left out. Empty unless the library is on.
     */
    public static Map<String, String> ids(Collection<String> relPaths) {
        Map<String, String> out = new HashMap<>();
        SchematicLibrary lib = library;
        if (lib == null || !"on".equals(state())) {
            return out;
        }
        Set<String> wanted = new HashSet<>(relPaths);
        for (LibraryIndex.Entry e : lib.index().entries) {
            if (e.skipped == null && e.path != null && e.id != null && wanted.contains(e.path)) {
                out.put(e.path, e.id);
            }
        }
        return out;
    }

    /** The Litematica reader when Litematica is installed and links, else null. */
    private static @Nullable SchematicReader compatibleReader(FabricLoader loader) {
        if (!loader.isModLoaded("litematica")) {
            return null;
        }
        try {
            LitematicaLibraryReader.checkCompatible();
            return new LitematicaLibraryReader();
        } catch (LinkageError e) {
            LOG.warn("Architect: Litematica is not compatible, the schematic library is unavailable: {}", e.toString());
            return null;
        }
    }

    private static Executor daemon(String name) {
        return Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
    }
}
