package dk.solmevia.update;

import com.mojang.blaze3d.Blaze3D;

import dk.solmevia.ArchitectSession;
import dk.solmevia.account.LoginLinks;
import dk.solmevia.chat.ChatEntry;
import dk.solmevia.chat.Conversation;
import dk.solmevia.i18n.Tr;
import dk.solmevia.net.ServerMessage;
import dk.solmevia.sharing.IdentityProof;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The "update available" notice, shown in the chat.
 *
 * <p>The notice comes from the welcome frame the backend sends (its {@code latestModVersion}/{@code latestModFile}
 * and {@code minModVersion}). It offers two buttons: the download itself, and opening the mods folder. Only the
 * backend's own /dl/ address is ever opened, and the file name is validated first. The update notice is shown
 * once per newer version (a marker file in the config folder).
 *
 * <p>The version strings are server-supplied and validated before anything is shown.
 */
public final class UpdateNotice {
    private static final Logger LOG = LoggerFactory.getLogger("architect");

    /** Core "a.b.c.d" with an optional -/+ tail. */
    private static final Pattern VERSION = Pattern.compile("^[0-9]{1,6}(\\.[0-9]{1,6}){0,3}([-+][0-9A-Za-z.+\\-]{0,40})?$");
    /** The accepted jar names under /dl/. */
    private static final Pattern FILE = Pattern.compile("^architect-[0-9A-Za-z.\\-]{1,40}\\+[0-9A-Za-z.\\-]{1,40}\\.jar$");
    /** Where the last notified version lives, in the config folder. */
    static final String NOTIFIED_FILE = "architect-update-notified";

    /** What there is to show. */
    public enum Kind {
        NONE,
        /** A newer mod version is offered. */
        UPDATE,
        /** Below the backend's minimum version. */
        TOO_OLD
    }

    private UpdateNotice() {
    }

    /** The numeric core of a version, or null if the string is invalid. */
    static int @Nullable [] parse(@Nullable String v) {
        if (v == null || !VERSION.matcher(v).matches()) {
            return null;
        }
        // Only the numeric core before the first '-' or '+' is compared, so "1.4.2-beta+fabric"
        // gives [1, 4, 2] and tails never affect the order.
        String core = v.split("[-+]", 2)[0];
        String[] parts = core.split("\\.");
        int[] out = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Cannot overflow: VERSION allows at most six digits per part, so a part is at most
            // 999999.
            out[i] = Integer.parseInt(parts[i]);
        }
        return out;
    }

    /** The numeric order of two versions (a missing part is 0); null when either is not a valid version. */
    public static @Nullable Integer compare(@Nullable String a, @Nullable String b) {
        int[] x = parse(a);
        int[] y = parse(b);
        if (x == null || y == null) {
            return null;
        }
        // Missing parts count as 0, so "1.2" equals "1.2.0", and "1.10" is newer than "1.9"
        // because parts compare as numbers.
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? x[i] : 0;
            int q = i < y.length ? y[i] : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    /** A syntactically valid jar name (the only thing this mod downloads). */
    public static boolean validFile(@Nullable String name) {
        return name != null && FILE.matcher(name).matches();
    }

    /**
     * The download target: the backend's own /dl/ address, checked like the login link; otherwise null and
     * nothing is ever opened.
     */
    public static @Nullable String downloadUrl(@Nullable String backendUrl, @Nullable String file) {
        String origin = IdentityProof.originOf(backendUrl);
        // No origin or a rejected file name gives null, and then no download button is offered at
        // all.
        if (origin == null || !validFile(file)) {
            return null;
        }
        String url = origin + "/dl/" + file;
        // FILE admits no '/', so the name stays a single path segment under /dl/; the composed URL
        // must still pass the same-origin check.
        return LoginLinks.isOwnPage(url, origin) ? url : null;
    }

    /**
     * What to show for this mod/backend pair, given the last notified version. TOO_OLD when below the
     * minimum; else UPDATE when latest is newer and the player has not been told about it yet; else NONE.
     */
    public static Kind decide(String modVersion, ServerMessage.Welcome w, @Nullable String notified) {
        Integer vsMin = compare(modVersion, w.minModVersion());
        // An absent or invalid minimum never produces TOO_OLD.
        if (vsMin != null && vsMin < 0) {
            return Kind.TOO_OLD;
        }
        Integer vsLatest = compare(modVersion, w.latestModVersion());
        // An invalid version on either side, or a mod that is already at or past the latest, shows
        // nothing.
        if (vsLatest == null || vsLatest >= 0) {
            return Kind.NONE;
        }
        Integer seen = compare(w.latestModVersion(), notified);
        // Reaching here means latestModVersion is valid; a missing or invalid marker yields null
        // and the notice is shown. Only a latest strictly newer than the marker is announced
        // again.
        return seen == null || seen > 0 ? Kind.UPDATE : Kind.NONE;
    }

    /** The last notified version (only a valid one; anything else reads as never notified). */
    static @Nullable String readNotified(Path file) {
        try {
            // Trimmed so that a trailing newline in the marker file still parses.
            String s = Files.readString(file, StandardCharsets.UTF_8).trim();
            return parse(s) == null ? null : s;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Remembers the newer version so it is not announced again; failing to write is ignored. */
    static void writeNotified(Path file, String version) {
        try {
            Files.writeString(file, version, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // The notice is simply shown again next time.
        }
    }

    /** The notice's buttons; the download one only when a safe /dl/ address exists. */
    static List<ChatEntry.Action> actions(@Nullable String downloadUrl,
            Runnable openDownload, Runnable openFolder) {
        List<ChatEntry.Action> a = new ArrayList<>();
        // The folder button is always present; the download button only with a checked URL.
        if (downloadUrl != null) {
            a.add(new ChatEntry.Action(Tr.of("architect.update.download"), openDownload));
        }
        a.add(new ChatEntry.Action(Tr.of("architect.update.open_folder"), openFolder));
        return a;
    }

    /** Registers the observer: every welcome frame is checked for a notice to show. */
    public static void install(ArchitectSession session, String modVersion, URI backendUri,
            Path configDir, Path modsDir) {
        Path notifiedFile = configDir.resolve(NOTIFIED_FILE);
        session.addTrafficObserver(new ArchitectSession.TrafficObserver() {
            @Override
            public void onFrame(ServerMessage message) {
                if (message instanceof ServerMessage.Welcome w) {
                    // The backend's URI string is what both the download URL and the click-time
                    // check are built from.
                    show(session, modVersion, w, backendUri.toString(), notifiedFile, modsDir);
                }
            }

            @Override
            public void onToolResult(ServerMessage.ToolCall call, String resultFrame) {
            }
        });
    }

    static void show(ArchitectSession session, String modVersion, ServerMessage.Welcome w,
            String backendUrl, Path notifiedFile, Path modsDir) {
        String notified = readNotified(notifiedFile);
        Kind kind = decide(modVersion, w, notified);
        if (kind == Kind.NONE) {
            return;
        }
        // Computed once per notice and captured by the button, so a click uses this address and no
        // later one.
        String url = downloadUrl(backendUrl, w.latestModFile());
        List<ChatEntry.Action> actions = actions(url,
                () -> {
                    // Re-checked at click time: a stale entry must never open an unchecked address.
                    if (url != null && LoginLinks.isOwnPage(url, backendUrl)) {
                        Blaze3D.openUri(URI.create(url));
                    }
                },
                () -> openFolder(modsDir));
        Conversation chat = session.conversation();
        // No marker is written for TOO_OLD, so it is shown again on every welcome frame.
        if (kind == Kind.TOO_OLD) {
            chat.addError(Tr.of("architect.update.too_old"), actions);
            return;
        }
        chat.addSystem(Tr.of("architect.update.available", w.latestModVersion()), actions);
        chat.addSystem(Tr.of("architect.update.tip"));
        // Written only after the notice was added. The value is a validated version, so
        // readNotified accepts it back.
        writeNotified(notifiedFile, w.latestModVersion());
    }

    /** Opens the folder in the file manager; a failure is only logged. */
    private static void openFolder(Path modsDir) {
        try {
            // A missing mods folder silently does nothing.
            if (Files.isDirectory(modsDir)) {
                String folder = modsDir.toUri().toString();
                Blaze3D.openUri(URI.create(folder));
            }
        } catch (RuntimeException e) {
            LOG.warn("Architect: could not open the mods folder");
        }
    }

    /** Installs with the real config and mods folders. */
    public static void install(ArchitectSession session, String modVersion, URI backendUri) {
        FabricLoader fl = FabricLoader.getInstance();
        // The mods folder is taken as "mods" under the game directory.
        install(session, modVersion, backendUri, fl.getConfigDir(), fl.getGameDir().resolve("mods"));
    }
}
