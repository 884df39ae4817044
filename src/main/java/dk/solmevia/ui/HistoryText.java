package dk.solmevia.ui;

import dk.solmevia.i18n.Tr;
import dk.solmevia.net.ServerMessage;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

/** Pure formatting helpers for the history browser. */
public final class HistoryText {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private HistoryText() {}

    /** {@code unixSeconds} rendered in {@code zone}, or empty when not positive. */
    public static String date(long unixSeconds, ZoneId zone) {
        // Zero or negative means no timestamp; details then leaves out both the date and its
        // separator.
        return unixSeconds <= 0 ? "" : DATE.format(Instant.ofEpochSecond(unixSeconds).atZone(zone));
    }

    /** Builds as {@code "name vN"} pairs, comma-separated. */
    public static String builds(List<ServerMessage.BuildRef> builds) {
        // An empty list gives an empty string, which details uses to skip the builds part.
        return builds.stream()
                .map(b -> b.name() + " v" + b.version())
                .collect(Collectors.joining(", "));
    }

    /** A history row's second line: origin label, then date, then builds, separated by {@code " · "}. */
    public static String details(ServerMessage.HistoryEntry e, ZoneId zone) {
        StringBuilder sb = new StringBuilder(e.worldLabel());
        String when = date(e.updated(), zone);
        if (!when.isEmpty()) sb.append(" · ").append(when);
        String b = builds(e.builds());
        if (!b.isEmpty()) sb.append(" · ").append(b);
        return sb.toString();
    }

    public static final Tr RETRACTED = Tr.of("architect.moderation.reply_hidden");

    /** A transcript as plain text, one blank-line-separated turn per entry, speaker labels supplied. */
    public static String transcript(List<ServerMessage.HistoryItem> history, String you, String claude) {
        return history.stream()
                .map(h -> (h.player() ? you : claude) + ": " + text(h))
                .collect(Collectors.joining("\n\n"));
    }

    /**
     * A display row's text: the placeholder when the answer was retracted, otherwise the body, prefixed
     * with image and mark counts for player turns that carry them.
     */
    public static String text(ServerMessage.HistoryItem h) {
        // A retracted answer always shows the placeholder, whatever its counts or body.
        if (h.retracted()) return RETRACTED.resolve();
        // && binds tighter than ||: the body is returned unchanged for non-player turns and for
        // player turns with no images and no marks.
        if (!h.player() || h.images() <= 0 && h.marks() <= 0) return h.text();

        StringBuilder sb = new StringBuilder();
        if (h.images() > 0) {
            Tr marker = h.images() == 1
                    ? Tr.of("architect.attach.images_one")
                    : Tr.of("architect.attach.images_many", h.images());
            sb.append(marker.resolve());
        }
        if (h.marks() > 0) {
            if (!sb.isEmpty()) sb.append(" · ");
            sb.append(Tr.of(
                            h.marks() == 1 ? "architect.map.history_one" : "architect.map.history_many",
                            h.marks())
                    .resolve());
        }
        // A blank body leaves only the counts; otherwise the counts come first, then " · " and the
        // body.
        return h.text().isBlank() ? sb.toString() : sb + " · " + h.text();
    }
}
