/*
 * Handles the library slash command: run normalizes the argument and sends it to on, off, rescan
 * or a status line. Both on and rescan go through startScan, whose callback later prints
 * outcomeLine for the finished scan, while statusLine builds a reply from the library's current
 * status snapshot. Changes to the enabled flag are applied to the library and also handed to the
 * persistEnabled consumer. Completed results get pending and truncated notes appended by
 * withNotes.
 */
package dk.solmevia.library;

import dk.solmevia.commands.CommandContext;
import dk.solmevia.commands.SlashCommands;
import dk.solmevia.i18n.Tr;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

/** {@code library on|off|rescan|status}. */
public final class LibraryCommands {
    public static final String NAME = "library";

    /**
     * Formats the last finish time as hours and minutes in the zone given to the constructor;
     * register passes the system default zone.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT);

    private final SchematicLibrary library;
    private final Consumer<Boolean> persistEnabled;
    private final ZoneId zone;

    /**
     * Package-private so another zone can be supplied instead of the system default.
     */
    LibraryCommands(SchematicLibrary library, Consumer<Boolean> persistEnabled, ZoneId zone) {
        this.library = library;
        this.persistEnabled = persistEnabled;
        this.zone = zone;
    }

    public static void register(SlashCommands commands, SchematicLibrary library, Consumer<Boolean> persistEnabled) {
        LibraryCommands c = new LibraryCommands(library, persistEnabled, ZoneId.systemDefault());
        commands.register(NAME, c::run, SlashCommands.ArgSpec.choices("on", "off", "rescan", "status"));
    }

    void run(CommandContext ctx, String args) {
        // Stripping and lowercasing means " Status " matches; an empty argument also shows the
        // status line.
        String a = args.strip().toLowerCase(Locale.ROOT);
        switch (a) {
            case "", "status" -> ctx.showSystemMessage(statusLine());
            case "on" -> on(ctx);
            case "off" -> off(ctx);
            case "rescan" -> rescan(ctx);
            default -> ctx.showSystemMessage(Tr.of("architect.library.usage"));
        }
    }

    private void on(CommandContext ctx) {
        if (!library.available()) {
            ctx.showSystemMessage(Tr.of("architect.library.no_litematica"));
            return;
        }
        if (library.enabled()) {
            ctx.showSystemMessage(Tr.of("architect.library.already_on"));
            ctx.showSystemMessage(statusLine());
            return;
        }
        // The library is enabled before the setting is persisted and before the first scan starts,
        // so startScan sees an enabled library.
        library.setEnabled(true);
        persistEnabled.accept(true);
        ctx.showSystemMessage(Tr.of("architect.library.enabled"));
        startScan(ctx);
    }

    private void off(CommandContext ctx) {
        if (!library.enabled()) {
            ctx.showSystemMessage(Tr.of("architect.library.already_off"));
            return;
        }
        library.setEnabled(false);
        persistEnabled.accept(false);
        ctx.showSystemMessage(Tr.of("architect.library.disabled"));
    }

    /**
     * Checks run in a fixed order: a disabled library reports the off status even when the library
     * is also unavailable or scanning.
     */
    private void rescan(CommandContext ctx) {
        if (!library.enabled()) {
            ctx.showSystemMessage(Tr.of("architect.library.status.off"));
            return;
        }
        if (!library.available()) {
            ctx.showSystemMessage(Tr.of("architect.library.no_litematica"));
            return;
        }
        if (library.scanning()) {
            ctx.showSystemMessage(Tr.of("architect.library.busy"));
            return;
        }
        startScan(ctx);
    }

    private void startScan(CommandContext ctx) {
        // scan returns true when it started a scan, and its callback prints the outcome later; if
        // it returns false while a scan runs, the user sees busy, otherwise nothing is printed.
        if (library.scan(o -> ctx.showSystemMessage(outcomeLine(o)))) {
            ctx.showSystemMessage(Tr.of("architect.library.scanning_started"));
        } else if (library.scanning()) {
            ctx.showSystemMessage(Tr.of("architect.library.busy"));
        }
    }

    /**
     * Decides whether a passive scan should speak up at startup: silent unless a completed,
     * error-free scan added newly indexed schematics.
     *
     * @return the notice line, or {@code null} to stay silent.
     */
    public static @Nullable Tr startupNotice(SchematicLibrary.Outcome o) {
        LibraryIndexer.Result r = o.result();
        // An error, a missing result or a cancelled scan stays silent; of the remaining cases,
        // only a scan that added at least one entry produces a notice.
        if (o.error() != null || r == null || r.cancelled()) {
            return null;
        }
        if (r.added() > 0) {
            return Tr.of("architect.library.startup_new", r.added());
        }
        return null;
    }

    /** Announces a finished scan. */
    Tr outcomeLine(SchematicLibrary.Outcome o) {
        if (o.error() != null) {
            return Tr.of("architect.library.failed", o.error());
        }
        LibraryIndexer.Result r = o.result();
        if (r == null || r.cancelled()) {
            return Tr.of("architect.library.cancelled");
        }
        if (!r.folderFound()) {
            return Tr.of("architect.library.no_folder");
        }
        // Arguments are indexed entries after capping (skipped ones not counted), files parsed this
        // scan, skipped entries, and seconds to one decimal, e.g. 1234 ms gives "1.2".
        long skipped = countSkipped(r);
        return withNotes(Tr.of("architect.library.done",
                r.index().entries.size() - skipped, r.parsed(), skipped,
                String.format(Locale.ROOT, "%.1f", r.millis() / 1000.0)), r);
    }

    /**
     * Checks run in order: disabled, unavailable, scanning (e.g. 40 of 120 files done), error,
     * never scanned, folder missing, then the normal summary.
     */
    Tr statusLine() {
        SchematicLibrary.Status s = library.status();
        if (!s.enabled()) {
            return Tr.of("architect.library.status.off");
        }
        if (!s.available()) {
            return Tr.of("architect.library.no_litematica");
        }
        if (s.scanning()) {
            return Tr.of("architect.library.status.scanning", s.done(), s.total());
        }
        if (s.error() != null) {
            return Tr.of("architect.library.failed", s.error());
        }
        LibraryIndexer.Result r = s.last();
        if (r == null) {
            return Tr.of("architect.library.status.never");
        }
        if (!r.folderFound()) {
            return Tr.of("architect.library.no_folder");
        }
        // lastFinishedAt is epoch milliseconds, shown in the configured zone.
        String when = TIME.format(Instant.ofEpochMilli(s.lastFinishedAt()).atZone(zone));
        return withNotes(Tr.of("architect.library.status.on", s.indexed(), s.skipped(), when), r);
    }

    private static Tr withNotes(Tr line, LibraryIndexer.Result r) {
        // A mutable copy so notes can be appended; with pending 3 and truncated 0 the result is
        // two lines joined by a newline.
        List<Tr> lines = new ArrayList<>(List.of(line));
        if (r.pending() > 0) {
            lines.add(Tr.of("architect.library.pending", r.pending()));
        }
        if (r.truncated() > 0) {
            lines.add(Tr.of("architect.library.truncated", r.truncated()));
        }
        // With no notes the original line is returned unwrapped rather than as a one-line group.
        return lines.size() == 1 ? line : Tr.lines(lines);
    }

    private static long countSkipped(LibraryIndexer.Result r) {
        // Counts entries carrying a skip code in the capped index, so skipped entries dropped by
        // the cap are not counted.
        return r.index().entries.stream().filter(e -> e.skipped != null).count();
    }
}
