package dk.solmevia.ghost;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dk.solmevia.commands.SlashCommands;
import dk.solmevia.i18n.Tr;
import dk.solmevia.tools.ToolRegistry;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

import org.jspecify.annotations.Nullable;

/**
 * Writes a build next to the game's normal schematics, where Litematica's file
 * browser finds it without any configuration.
 * The ghost stays a hidden generated file; the export is a fresh file with a name
 * the user chose.
 */
public final class GhostExport {

	/** Tool name. */
	public static final String TOOL = "export_build";
	/** Below the game folder; created if it's missing. */
	public static final String FOLDER = "schematics/architect";
	/** Reserved first word of {@code /export} that asks for a per-part export. */
	static final String PARTS_WORD = "parts";

	/** Fallback name when a requested name sanitises to nothing. */
	static final String DEFAULT_NAME = "build";
	/**
	 * Maximum length of a sanitised name in code points, leaving room for the
	 * numbered copies and the {@code .litematic} ending.
	 */
	static final int MAX_NAME_CHARS = 48;
	/** Highest numbered copy tried before giving up. */
	static final int MAX_COPIES = 999;

	private static final String EXT = ".litematic";

	/**
	 * Device names with a special meaning on Windows; a name equal to one of them
	 * gets a trailing underscore.
	 */
	private static final Set<String> RESERVED = Set.of(
		"con", "prn", "aux", "nul",
		"com1", "com2", "com3", "com4", "com5", "com6", "com7", "com8", "com9",
		"lpt1", "lpt2", "lpt3", "lpt4", "lpt5", "lpt6", "lpt7", "lpt8", "lpt9");

	private GhostExport() {
	}

	/**
	 * Registers {@code /export …} and the {@link #TOOL} tool. The ghost manager is
	 * resolved at the moment of export, never at registration. One subcommand word is
	 * reserved: {@code parts}.
	 */
	public static void register(
		final SlashCommands commands,
		final ToolRegistry tools,
		final Supplier<@Nullable GhostManager> ghosts,
		final Tr unavailable,
		final Path gameDir,
		final Consumer<Tr> notify
	) {
		// The folder is fixed at registration; only the manager is looked up on each call.
		final Path dir = gameDir.resolve(FOLDER);
		commands.setArgs("export", new SlashCommands.ArgSpec(
			"[name] | parts [name]", () -> List.of(PARTS_WORD)));

		commands.register("export", (ctx, args) -> {
			final @Nullable GhostManager g = ghosts.get();
			if (g == null) {
				ctx.showSystemMessage(unavailable);
				return;
			}
			try {
				final @Nullable String partsName = partsArg(args);
				// For a plain export the whole argument string is the requested name; null or
				// blank falls back to the build's name.
				ctx.showSystemMessage(partsName == null
					? done(export(g, dir, args))
					: done(exportParts(g, dir, partsName)));
			} catch (GhostException e) {
				// Only GhostException is turned into a chat message; any other exception leaves
				// the handler.
				ctx.showSystemMessage(e.text());
			}
		});

		tools.register(TOOL, args -> {
			final @Nullable GhostManager g = ghosts.get();
			if (g == null) {
				// Unlike the slash command, the tool reports a missing manager by throwing.
				throw new GhostException(unavailable);
			}
			final JsonObject out = new JsonObject();
			// Which build is meant: an explicit build_id wins over the current one.
			final Optional<GhostManager.Version> version = versionOf(g, args);
			final JsonElement parts = args.get("parts");
			// Only a JSON boolean true selects the per-part export; a string "true" or a number
			// gives a plain export.
			if (parts != null && parts.isJsonPrimitive()
				&& parts.getAsJsonPrimitive().isBoolean() && parts.getAsBoolean()) {
				final Exported e = exportParts(version, dir, optName(args));
				notify.accept(done(e));
				// Where the file really landed, not where it was asked: a collision
				// numbers it.
				out.addProperty("path", FOLDER + "/" + e.file());
				final JsonArray files = new JsonArray();
				e.partFiles().forEach(f -> files.add(FOLDER + "/" + f));
				out.add("part_files", files);
			} else {
				final String file = export(version, dir, optName(args));
				notify.accept(done(file));
				out.addProperty("path", FOLDER + "/" + file);
			}
			return out;
		});
	}

	/**
	 * @return {@code null} if {@code /export} is a plain export; otherwise the name
	 *         after {@code parts} ({@code ""} when only {@code parts} was typed).
	 *         Only a whole first word counts ({@code partsx} is a name).
	 */
	static @Nullable String partsArg(final @Nullable String args) {
		if (args == null) {
			return null;
		}
		final String s = args.strip();
		if (s.equalsIgnoreCase(PARTS_WORD)) {
			// An empty name later falls back to the build's name, as a blank one does.
			return "";
		}
		// The length test keeps charAt in range. "parts  tower" yields "tower", while "partsx"
		// falls through as a plain name.
		if (s.length() > PARTS_WORD.length()
			&& s.substring(0, PARTS_WORD.length()).equalsIgnoreCase(PARTS_WORD)
			&& Character.isWhitespace(s.charAt(PARTS_WORD.length()))) {
			return s.substring(PARTS_WORD.length()).strip();
		}
		return null;
	}

	/**
	 * Result of a per-part export: the main file and the part files, both relative to
	 * the export folder.
	 */
	record Exported(String file, List<String> partFiles) {
	}

	/** The chat text for a per-part export. */
	private static Tr done(final Exported e) {
		if (e.partFiles().isEmpty()) {
			return Tr.of("architect.export.no_parts", FOLDER + "/" + e.file());
		}
		// Every part path is "stem/file" as built in exportParts, so the first one yields the
		// shared subfolder: "tower/roof.litematic" gives "tower".
		final String folder = e.partFiles().get(0).substring(0, e.partFiles().get(0).lastIndexOf('/'));
		return Tr.of("architect.export.parts_done", FOLDER + "/" + e.file(),
			e.partFiles().size(), FOLDER + "/" + folder + "/");
	}

	/**
	 * Exports the current version and, when it has more than one region, each region
	 * as its own file in a subfolder named after the main file.
	 */
	static Exported exportParts(final GhostManager g, final Path dir, final @Nullable String requested) {
		return exportParts(g.currentVersion(), dir, requested);
	}

	/** The optional {@code build_id} wins over the current build. */
	static Optional<GhostManager.Version> versionOf(final GhostManager g, final JsonObject args) {
		final JsonElement id = args.get("build_id");
		if (id != null && id.isJsonPrimitive() && id.getAsJsonPrimitive().isString()) {
			return g.currentVersion(id.getAsString());
		}
		return g.currentVersion();
	}

	static Exported exportParts(
		final Optional<GhostManager.Version> version, final Path dir, final @Nullable String requested) {
		final GhostManager.Version v = version.orElseThrow(
			() -> new GhostException(Tr.of("architect.export.no_build")));
		if (!Files.isRegularFile(v.file())) {
			throw new GhostException(Tr.of("architect.ghost.missing_file",
				v.file().getFileName().toString()));
		}
		// A sanitised name never holds "/" or "\", never starts with "." and is never empty. The
		// name checks in copyNew, writeNew and safeSubfolder therefore do not fire for it.
		final String base = sanitize(requested == null || requested.isBlank() ? v.name() : requested);

		try {
			final CompoundTag root = PartFiles.read(v.file());
			// A single-region build writes no part files, and the chat then reports only the main
			// file.
			final Map<String, CompoundTag> parts = PartFiles.regionNames(root).size() > 1
				? PartFiles.split(root, v.name()) : Map.of();

			// «base.litematic» as the main file (copyNew numbers a collision «base-2»).
			final String file = copyNew(v.file(), dir, base).getFileName().toString();
			final List<String> written = new ArrayList<>();
			if (!parts.isEmpty()) {
				// The stem comes from the name actually written, so a numbered main file
				// "tower-2.litematic" gets the subfolder "tower-2".
				final String stem = file.substring(0, file.length() - EXT.length());
				final Path sub = safeSubfolder(dir, stem);
				for (final Map.Entry<String, CompoundTag> e : parts.entrySet()) {
					// Region names that sanitise alike are numbered, not overwritten. "roof!" and
					// "roof?" both become "roof", so the second lands as "roof-2.litematic".
					final Path p = writeNew(e.getValue(), sub, sanitize(e.getKey()));
					// Relative to the export folder, like the main file.
					written.add(stem + "/" + p.getFileName());
				}
			}
			return new Exported(file, written);
		} catch (IOException e) {
			throw new GhostException(
				Tr.of("architect.export.failed", e.getClass().getSimpleName()), e);
		}
	}

	/**
	 * Creates the {@code <stem>} subfolder of the export folder. Unsafe names and
	 * symbolic links as the export folder or the subfolder are refused.
	 */
	static Path safeSubfolder(final Path dir, final String name) throws IOException {
		if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) {
			throw new IllegalArgumentException("unsafe folder name: " + name);
		}
		if (Files.isSymbolicLink(dir)) {
			throw new IOException("export folder is a symbolic link: " + dir);
		}
		final Path root = dir.toAbsolutePath().normalize();
		final Path sub = root.resolve(name).normalize();
		// The parent must be the export folder itself, so the subfolder is exactly one level deep.
		if (!root.equals(sub.getParent())) {
			throw new IllegalArgumentException("unsafe folder name: " + name);
		}
		Files.createDirectories(sub);
		// The subfolder may already have existed as a symbolic link; recheck after creating it.
		if (Files.isSymbolicLink(sub)) {
			throw new IOException("export folder is a symbolic link: " + sub);
		}
		return sub;
	}

	/**
	 * Writes a part under a fresh unique name, with the same traversal check as
	 * {@link #copyNew}; an existing file is never overwritten.
	 */
	static Path writeNew(final CompoundTag tag, final Path dir, final String base) throws IOException {
		if (base.isEmpty() || base.contains("/") || base.contains("\\") || base.startsWith(".")) {
			throw new IllegalArgumentException("unsafe file name: " + base);
		}
		final Path root = dir.toAbsolutePath().normalize();
		// Candidates are base, then base-2 up to base-999; i = 1 has no suffix.
		for (int i = 1; i <= MAX_COPIES; i++) {
			final Path target = root.resolve((i == 1 ? base : base + "-" + i) + EXT).normalize();
			if (!root.equals(target.getParent())) {
				throw new IllegalArgumentException("unsafe file name: " + base);
			}
			// CREATE_NEW checks and creates in one step, so an existing part file is never opened
			// for writing.
			try (OutputStream out = Files.newOutputStream(
				target, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
				NbtIo.writeCompressed(tag, out);
				return target;
			} catch (FileAlreadyExistsException ignore) {
				// try the next suffix
			}
		}
		throw new IOException("too many exports named " + base);
	}

	private static Tr done(final String file) {
		return Tr.of("architect.export.done", FOLDER + "/" + file);
	}

	/** For the tool: an absent name is okay ({@code null}), a non-string argument is not. */
	private static @Nullable String optName(final JsonObject args) {
		final JsonElement n = args.get("name");
		if (n == null || n.isJsonNull()) {
			return null;
		}
		if (!n.isJsonPrimitive() || !n.getAsJsonPrimitive().isString()) {
			// This is an IllegalArgumentException, not a GhostException.
			throw new IllegalArgumentException("name must be a string");
		}
		return n.getAsString();
	}

	/**
	 * Saves the {@code current} version under a human-readable name. A blank/missing
	 * name falls back to the build's name.
	 *
	 * @return The name of the file actually written: on a collision a numbered copy
	 *         ({@code name-2.litematic}) instead of overwriting.
	 */
	static String export(final GhostManager g, final Path dir, final @Nullable String requested) {
		return export(g.currentVersion(), dir, requested);
	}

	static String export(
		final Optional<GhostManager.Version> version, final Path dir, final @Nullable String requested) {
		final GhostManager.Version v = version.orElseThrow(
			() -> new GhostException(Tr.of("architect.export.no_build")));
		if (!Files.isRegularFile(v.file())) {
			throw new GhostException(Tr.of("architect.ghost.missing_file",
				v.file().getFileName().toString()));
		}
		final String base = sanitize(requested == null || requested.isBlank() ? v.name() : requested);
		try {
			return copyNew(v.file(), dir, base).getFileName().toString();
		} catch (IOException e) {
			throw new GhostException(
				Tr.of("architect.export.failed", e.getClass().getSimpleName()), e);
		}
	}

	/**
	 * Brings a user-supplied name to a safe file component: a trailing {@code .litematic}
	 * is dropped, letters, digits, {@code -} and {@code _} stay, whitespace (also Unicode
	 * spaces) becomes a space and everything else {@code _}; runs of spaces or underscores
	 * fold into one, edges are cleared, max {@value #MAX_NAME_CHARS} code points, Windows
	 * device names get a trailing {@code _}, nothing left over → {@link #DEFAULT_NAME}.
	 */
	public static String sanitize(final @Nullable String raw) {
		if (raw == null) {
			return DEFAULT_NAME;
		}
		// NFC first, so a letter followed by a combining accent becomes one letter code point and
		// is kept. Left decomposed, the accent is not a letter and would turn into an underscore.
		String s = Normalizer.normalize(raw, Normalizer.Form.NFC).strip();
		// The extension is cut before characters are mapped, because the mapping would turn its
		// dot into an underscore. The match ignores case, so "Tower.LITEMATIC" becomes "Tower".
		if (s.toLowerCase(Locale.ROOT).endsWith(EXT)) {
			s = s.substring(0, s.length() - EXT.length());
		}
		final StringBuilder sb = new StringBuilder();
		s.codePoints().forEach(cp -> {
			if (Character.isLetterOrDigit(cp) || cp == '-' || cp == '_') {
				sb.appendCodePoint(cp);
			} else if (Character.isWhitespace(cp) || Character.isSpaceChar(cp)) {
				sb.append(' ');
			} else {
				sb.append('_');
			}
		});
		String t = sb.toString()
			.replaceAll(" {2,}", " ")
			.replaceAll("_{2,}", "_");
		t = t.replaceAll("^[ _-]+", "").replaceAll("[ _-]+$", "");
		if (t.codePointCount(0, t.length()) > MAX_NAME_CHARS) {
			// The cut counts code points, so a surrogate pair is never split. stripTrailing drops
			// a space at the cut, but a trailing underscore or dash there stays.
			t = t.substring(0, t.offsetByCodePoints(0, MAX_NAME_CHARS)).stripTrailing();
		}
		// Example: "!!!" maps to "___", folds to "_", loses its edges and ends as DEFAULT_NAME.
		if (t.isEmpty()) {
			return DEFAULT_NAME;
		}
		// Only the whole name is checked: "con" and "CON" get the underscore, "con_txt" does not.
		if (RESERVED.contains(t.toLowerCase(Locale.ROOT))) {
			t = t + "_";
		}
		return t;
	}

	static Path copyNew(final Path source, final Path dir, final String base) throws IOException {
		if (base.isEmpty() || base.contains("/") || base.contains("\\") || base.startsWith(".")) {
			throw new IllegalArgumentException("unsafe file name: " + base);
		}
		Files.createDirectories(dir);
		// A symbolic link as the export folder would redirect the copy elsewhere; the name
		// check below does not see that.
		if (Files.isSymbolicLink(dir)) {
			throw new IOException("export folder is a symbolic link: " + dir);
		}
		final Path root = dir.toAbsolutePath().normalize();
		for (int i = 1; i <= MAX_COPIES; i++) {
			final Path target = root.resolve((i == 1 ? base : base + "-" + i) + EXT).normalize();
			// Path traversal: a name is exactly one component (otherwise ../../… comes out).
			if (!root.equals(target.getParent())) {
				throw new IllegalArgumentException("unsafe file name: " + base);
			}
			try {
				// Atomic refusal to overwrite: holds against a parallel export just as well as
				// an already existing file.
				Files.copy(source, target);
				return target;
			} catch (FileAlreadyExistsException ignore) {
				// try the next suffix
			}
		}
		throw new IOException("too many exports named " + base);
	}
}
