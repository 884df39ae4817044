package dk.solmevia.ghost;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dk.solmevia.compat.Nbt;
import dk.solmevia.i18n.Tr;
import dk.solmevia.library.SchematicLibrary;
import dk.solmevia.library.SchematicLibraryFeature;
import dk.solmevia.limits.ModLimits;
import dk.solmevia.litematica.BackendSchematicGuard;
import dk.solmevia.tools.ToolRegistry;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;

import org.jspecify.annotations.Nullable;

/**
 * Takes a {@code .litematic} the agent generated and writes it to the export folder, validating it
 * on the way.
 */
public final class SchematicSave {
    public static final String TOOL = "save_schematic";
    static final long MAX_NBT_BYTES = 64L * 1024 * 1024;

    /** Subfolder for the schematics saved by this tool. */
    public static final String SUBFOLDER = "copies";
    public static final String FOLDER = "schematics/architect/" + SUBFOLDER;

    private SchematicSave() {}

    public static void register(ToolRegistry tools, Path gameDir, Consumer<Tr> notify) {
        // Files go into the copies subfolder of this directory, and FOLDER must name that same
        // path for the reported path.
        Path dir = gameDir.resolve("schematics/architect");
        tools.register(TOOL, args -> {
            String file = save(args, dir);
            notify.accept(Tr.of("architect.export.done", FOLDER + "/" + file));
            // Index it immediately so the agent's next listing sees the file it just wrote.
            rescan();
            JsonObject out = new JsonObject();
            out.addProperty("path", FOLDER + "/" + file);
            return out;
        });
    }

    /**
     * Validates and writes the file, returning the name it was given on disk. Only the NBT is
     * inspected; no schematic is instantiated.
     */
    static String save(JsonObject args, Path dir) {
        byte[] data = decode(args);

        // Refuse a corrupt file now, while the agent can still act on the error.
        CompoundTag root;
        try {
            // The decompressed size is bounded by the scan limit.
            root = Nbt.readCompressed(
                    new ByteArrayInputStream(data), ModLimits.current().scanNbtBytes());
        } catch (IOException | RuntimeException e) {
            // The cause is dropped, so the agent only gets a generic message.
            throw new IllegalArgumentException("the schematic could not be read");
        }
        // Validate the content before the file lands in any folder Litematica can scan.
        BackendSchematicGuard.requireSafe(root);

        String base = GhostExport.sanitize(name(args));
        try {
            // Refuse to write through a symbolic link in the export tree.
            if (Files.isSymbolicLink(dir)) {
                throw new IOException("export folder is a symbolic link");
            }
            Files.createDirectories(dir);
            Path copies = GhostExport.safeSubfolder(dir, SUBFOLDER);
            // writeNew returns the actual path, whose name can differ from base, so that name is
            // reported.
            return GhostExport.writeNew(root, copies, base).getFileName().toString();
        } catch (IOException e) {
            throw new GhostException(Tr.of("architect.export.failed", e.getClass().getSimpleName()), e);
        }
    }

    /** The base64 payload, size-checked against the shared {@linkplain GhostCommands#maxLitematicBytes cap}. */
    static byte[] decode(JsonObject args) {
        JsonElement b = args.get("litematic_base64");
        if (b == null || !b.isJsonPrimitive() || !b.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException("litematic_base64 is missing");
        }
        String b64 = b.getAsString();
        // Check before decoding: base64 is 4 chars per 3 bytes, so this refuses in O(1) a string
        // that would otherwise have to be decoded — and held — in full just to be thrown away.
        if (b64.length() > ((GhostCommands.maxLitematicBytes() / 3) + 1) * 4L + 1024) {
            throw new IllegalArgumentException("litematic is too large");
        }
        byte[] data;
        try {
            data = Base64.getDecoder().decode(b64);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("litematic_base64 is not valid base64");
        }
        // The exact check after decoding, since the length check above is only a bound.
        if (data.length > GhostCommands.maxLitematicBytes()) {
            throw new IllegalArgumentException("litematic is too large");
        }
        // .litematic is always gzip.
        if (data.length < 2 || (data[0] & 0xff) != 0x1f || (data[1] & 0xff) != 0x8b) {
            throw new IllegalArgumentException("litematic_base64 is not a .litematic file (expected gzip)");
        }
        return data;
    }

    private static @Nullable String name(JsonObject args) {
        JsonElement n = args.get("name");
        // A missing or JSON-null name is passed on as null.
        if (n == null || n.isJsonNull()) return null;
        if (!n.isJsonPrimitive() || !n.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException("name must be a string");
        }
        return n.getAsString();
    }

    /** Triggers a library rescan so the file is searchable at once; no-op when no library is available. */
    private static void rescan() {
        SchematicLibrary lib = SchematicLibraryFeature.library();
        if (lib != null && lib.available() && lib.enabled() && !lib.scanning()) {
            // The scan's callback is ignored; only the index update matters.
            lib.scan(o -> {});
        }
    }
}
