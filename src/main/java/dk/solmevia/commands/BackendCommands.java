package dk.solmevia.commands;

import dk.solmevia.i18n.Tr;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * {@code /materials}, {@code /style}, {@code /rate}: commands that pass a request on to the server
 * through the {@link Host}.
 */
public final class BackendCommands {
    /** Longest note sent with a rating; longer ones are cut. */
    static final int MAX_NOTE = 500;

    /** What the commands need from the client's connection. */
    public interface Host {
        /** The session style currently in effect, or null for none. */
        @Nullable String style();
        /** Sets the session style; null turns it off. */
        void changeStyle(@Nullable String style);
        boolean isConnected();
        /** {@code /materials}: asks the server for the materials; false when it could not be sent. */
        boolean requestMaterials();
        /** {@code /rate}: sends {@code "good"}/{@code "bad"} with an optional note; false when it could not be sent. */
        default boolean sendRating(String verdict, @Nullable String note) {
            // A host without rating support makes /rate report "not connected".
            return false;
        }
    }

    /**
     * A lowercase letter or digit, then up to 31 more of the same or '_'/'-'. Names outside STYLES
     * pass if they match.
     */
    static final Pattern STYLE_NAME = Pattern.compile("[a-z0-9][a-z0-9_-]{0,31}");

    public static final List<String> STYLES = List.of(
        "desert", "end", "fantasy", "japanese", "medieval", "modern", "nether_dark", "nordic", "rustic_cabin"
    );

    /** The base style, offered alongside the named ones. */
    public static final String BASE = "base";

    private BackendCommands() {}

    public static void register(SlashCommands commands, Host host) {
        commands.register("materials", (ctx, args) -> {
            if (!host.requestMaterials()) {
                ctx.showSystemMessage(Tr.of("architect.error.not_connected"));
            }
        });

        // Completion offers base and off after the named styles. The no-argument help lists base
        // but not off.
        var styleNames = new ArrayList<>(STYLES);
        styleNames.add(BASE);
        styleNames.add("off");
        commands.register("style", (ctx, args) -> style(ctx, host, args),
            new SlashCommands.ArgSpec("<name>|off", () -> styleNames));

        commands.register("rate", (ctx, args) -> rate(ctx, host, args),
            new SlashCommands.ArgSpec("good|bad [note]", () -> List.of("good", "bad")));
    }

    static void rate(CommandContext ctx, Host host, String args) {
        var a = args.strip();
        var sp = a.indexOf(' ');
        // Only the verdict is lowercased. The note keeps its case and inner spacing.
        var verdict = (sp < 0 ? a : a.substring(0, sp)).toLowerCase(Locale.ROOT);
        var note = sp < 0 ? "" : a.substring(sp + 1).strip();
        // Accepted synonyms for each verdict
        String rating = switch (verdict) {
            case "good", "+", "+1", "up" -> "good";
            case "bad", "-", "-1", "down" -> "bad";
            default -> null;
        };
        if (rating == null) {
            ctx.showSystemMessage(Tr.of("architect.rate.usage"));
            return;
        }
        // The cut is made in UTF-16 chars, not code points.
        if (note.length() > MAX_NOTE) {
            note = note.substring(0, MAX_NOTE);
        }
        // An empty note is sent as null, not as an empty string.
        if (!host.sendRating(rating, note.isEmpty() ? null : note)) {
            ctx.showSystemMessage(Tr.of("architect.error.not_connected"));
        }
    }

    /**
     * {@code /style}: with a name changes the session style, {@code off} clears it, and without an
     * argument shows the current style and the available ones.
     */
    static void style(CommandContext ctx, Host host, String args) {
        // Lowercased before any check, so "Nordic" and "OFF" work. Only lowercase names are stored
        // or compared.
        var a = args.strip().toLowerCase(Locale.ROOT);
        var current = host.style();
        if (a.isEmpty()) {
            var available = String.join(" · ", STYLES) + " · " + BASE;
            ctx.showSystemMessage(current == null
                ? Tr.of("architect.style.none_help", available)
                : Tr.of("architect.style.current_help", current, available));
            return;
        }
        if (a.equals("off")) {
            if (current == null) {
                ctx.showSystemMessage(Tr.of("architect.style.already_off"));
                return;
            }
            host.changeStyle(null);
            // The local confirmation appears only while disconnected.
            if (!host.isConnected()) {
                ctx.showSystemMessage(Tr.of("architect.style.off"));
            }
            return;
        }
        if (!STYLE_NAME.matcher(a).matches()) {
            ctx.showSystemMessage(Tr.of("architect.style.usage"));
            return;
        }
        if (a.equals(current)) {
            ctx.showSystemMessage(Tr.of("architect.style.already", a));
            return;
        }
        host.changeStyle(a);
        if (!host.isConnected()) {
            ctx.showSystemMessage(Tr.of("architect.style.later", a));
        }
    }
}
