package dk.solmevia.settings;

import dk.solmevia.commands.CommandContext;
import dk.solmevia.commands.SlashCommands;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * The seam between the settings UI and {@code SlashCommands}.
 *
 * <p>Panels never read or change a value directly: they READ through a getter bound per option and
 * WRITE by naming the slash command that changes it. So {@code /model}, {@code sound on|off}, and the
 * rest stay the one source of truth (their current value, validation, side effects) and this layer
 * never duplicates that logic. Behavior, not syntax: {@link #set} sends the command's own argument words,
 * and {@link #cycle} walks the options the command itself registered, so a value never repeats
 * across layers. Host-free, so it is testable with a registered stub command and a plain getter.
 */
public final class SettingsService {

    /** A settings option and the slash command whose behavior owns it. Commands whose form is
     * {@code /name value} write by default; the sub-option entries carry both parts so their
     * choices derive from the command's own registered options. */
    public enum Option {
        /**
         * An empty prefix means the option owns the whole command. A non-empty prefix ends in a
         * space, so set(API_KEY, v) runs "/provider key v". Several options share one command.
         */
        MODEL("model", ""),
        SCREENSHOTS("screenshots", ""),
        INSTABUILD("instabuild", ""),
        PLAN("plan", ""),
        PROVIDER("provider", ""),
        API_KEY("provider", "key "),
        OPENAI_KEY("provider", "openai-key "),
        FONT("font", ""),
        LIBRARY("library", ""),
        NOTIFICATIONS("notifications", ""),
        SOUND("notifications", "sound "),
        FEEDBACK("feedback", ""),
        TIPS("tips", ""),
        ERROR_REPORTS("errorreports", ""),
        MARK_OPACITY("markopacity", ""),
        IMPROVEMENT("improvement", ""),
        SHARE_CONVERSATIONS("conversations", ""),
        PERM_SCREENSHOTS("permissions", "screenshots "),
        PERM_LARGE_READS("permissions", "large-reads "),
        PERM_GHOST_UPDATES("permissions", "ghost-updates "),
        PERM_EXPORTS("permissions", "exports ");

        /** The command that owns this option. */
        public final String command;
        /** The per-option prefix on that command's args (empty for whole-command options). */
        public final String argPrefix;

        Option(String command, String argPrefix) {
            this.command = command;
            this.argPrefix = argPrefix;
        }
    }

    /**
     * The saved notes the memory panel lists; {@link SettingsService#forget} removes one by its
     * shown number.
     */
    public interface Memory {
        /** The notes as displayed. */
        List<String> entries();

        /** Reloads the notes so {@link #entries()} matches what is saved. */
        void refresh();
    }

    // Actions share an arg slot with values, so they never show as choices.
    static final Set<String> ACTIONS = Set.of("rescan", "status", "all", "paste", "clear");

    private final SlashCommands commands;
    private final CommandContext ctx;
    /**
     * Keyed per option: binding an option again replaces its earlier reader.
     */
    private final Map<Option, Supplier<@Nullable String>> readers = new EnumMap<>(Option.class);
    private final Map<Option, Supplier<List<String>>> choiceOverrides = new EnumMap<>(Option.class);

    private @Nullable Memory memory;

    public SettingsService(SlashCommands commands, CommandContext ctx) {
        this.commands = commands;
        this.ctx = ctx;
    }

    /** Bind how an option's current value is read. */
    public void bind(Option option, Supplier<@Nullable String> value) {
        readers.put(option, value);
    }

    /** Override where an option's choices come from when the command's own args are not the
     * source of truth. {@link #choices} and {@link #next} use it. */
    public void bindChoices(Option option, Supplier<List<String>> choices) {
        choiceOverrides.put(option, choices);
    }

    /**
     * Whether the option should appear as a button: has a bound reader AND its command is
     * currently registered, without this class naming which commands exist.
     */
    public boolean available(Option option) {
        // Both conditions are needed, so an option with a reader whose command is not registered
        // stays hidden.
        return readers.containsKey(option) && commands.has(option.command);
    }

    /** The option's current value, or {@code null} when unbound; a throwing getter reads as unknown. */
    public @Nullable String value(Option option) {
        Supplier<@Nullable String> r = readers.get(option);
        try {
            // Only a RuntimeException is mapped to null. An Error still propagates.
            return r == null ? null : r.get();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The values the command's registered options offer, lowercased, best-effort: a command is free
     * to omit its options (then the set is empty and {@link #set} still works against its default).
     * Whichever adapter registers a command declares its options; this never names them.
     */
    public List<String> choices(Option option) {
        Supplier<List<String>> override = choiceOverrides.get(option);
        // An override's list is returned as is, without lowercasing or filtering out ACTIONS.
        if (override != null) return override.get();
        List<String> out = new ArrayList<>();
        for (String v : commands.args(option.command).valuesSafely()) {
            String lv = v.toLowerCase(Locale.ROOT);
            if (option.argPrefix.isEmpty()) {
                // Multi-word values belong to sub-options, and action words are not settable
                // values, so both are skipped. For example, registered "on", "off" and "sound on"
                // give NOTIFICATIONS the choices on and off.
                if (!lv.contains(" ") && !ACTIONS.contains(lv)) out.add(lv);
            } else if (lv.startsWith(option.argPrefix)) {
                // The prefix is matched against the lowercased value, so "Sound On" yields "on"
                // for SOUND.
                out.add(lv.substring(option.argPrefix.length()));
            }
        }
        return out;
    }

    /** The next choice after the current value, wrapping; {@code null} when there is nothing to cycle. */
    public @Nullable String next(Option option) {
        List<String> c = choices(option);
        if (c.isEmpty()) return null;
        // A null or unlisted current value gives -1, so the first choice follows. With small,
        // medium, large and a current value of "large", (2 + 1) % 3 = 0 gives "small".
        int i = c.indexOf(value(option));
        return c.get((i + 1) % c.size());
    }

    /** Set an option through its slash command. A sub-option option appends its {@code argPrefix},
     * so the command's own parser is the only form that exists. */
    public void set(Option option, String value) {
        // The value is not checked here. The command's own parser accepts or rejects it.
        run(option.command, option.argPrefix + value);
    }

    /** Advance an option to its next choice through its command; no-op when there is nothing to cycle. */
    public void cycle(Option option) {
        String n = next(option);
        if (n != null) set(option, n);
    }

    /** Execute a registered slash command with the given arguments (bare when {@code args} is empty). */
    public void run(String command, String args) {
        String a = args.strip();
        // Arguments are stripped. If nothing is left, the bare command runs, which for the
        // settings commands shows the current status.
        commands.execute("/" + command + (a.isEmpty() ? "" : " " + a), ctx);
    }

    /** Whether a command is registered. */
    public boolean has(String command) {
        return commands.has(command);
    }

    /** Bind the memory source the memory panel reads. */
    public void setMemory(@Nullable Memory m) {
        memory = m;
    }

    /** The bound memory source, or {@code null} when none is bound or the forget command is
     *  missing, so panels above it self-suppress. */
    public @Nullable Memory memory() {
        // The forget command is checked on every call, so a bound memory disappears from panels as
        // soon as forget is unregistered.
        return memory != null && commands.has("forget") ? memory : null;
    }

    /** Removes entry {@code n} through the forget command's own parser. */
    public void forget(int n) {
        // n is passed exactly as given. Range checking is left to the forget command.
        run("forget", String.valueOf(n));
    }
}
