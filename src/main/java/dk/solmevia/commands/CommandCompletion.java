package dk.solmevia.commands;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * Tab completion rules for input beginning with {@code /}: pure functions over text and
 * {@link SlashCommands}, unit-testable without a client instance.
 *
 * <p>Two modes by the shape of the input: plain {@code /…} (no whitespace yet) completes a command
 * from the registry, everything after the first space completes an argument from the command's own
 * {@code ArgSpec}. What the keys do is decided here as well; the window only paints the view.
 *
 * <p>Prefix matches rank first, substring matches follow as a fallback.
 */
public final class CommandCompletion {
    /** The popup shows at most this many rows. */
    public static final int MAX_ROWS = 6;

    public enum Mode { NONE, COMMANDS, COMMAND }

    /** {@code label}: what the popup shows; {@code insert} — what a click or Enter puts into the field. */
    public record Item(String label, String insert, @Nullable String descriptionKey) {}

    /** A view of what the Tab key does with the text — NONE when there is nothing completable. */
    public record View(Mode mode, @Nullable String command, List<Item> items, int defaultSelected) {
        public static final View NONE = new View(Mode.NONE, null, List.of(), -1);

        public boolean open() {
            return mode != Mode.NONE;
        }
    }

    private CommandCompletion() {}

    /** The completion view for a single-line input starting with {@code /}. */
    public static View view(String input, SlashCommands commands) {
        // Multi-line input never completes, even if its first line is a command.
        if (input.isEmpty() || input.charAt(0) != '/' || input.indexOf('\n') >= 0) {
            return View.NONE;
        }
        var first = indexOfWhitespace(input);
        var name = (first < 0 ? input.substring(1) : input.substring(1, first)).toLowerCase(Locale.ROOT);

        // No whitespace yet and no complete command name: complete the name; a command that takes
        // arguments is inserted with a trailing space.
        if (first < 0 && !commands.has(name)) {
            var items = new ArrayList<Item>();
            for (var n : rank(commands.names(), name)) {
                // The trailing space lets the next Tab go straight to argument completion.
                items.add(new Item("/" + n, "/" + n + (commands.args(n).takesArgs() ? " " : ""), SlashCommands.descriptionKey(n)));
            }
            return items.isEmpty() ? View.NONE : new View(Mode.COMMANDS, null, items, 0);
        }

        // A known command — argument completion from the values it offers.
        if (!commands.has(name) || SlashCommands.MESSAGE_COMMANDS.contains(name)) {
            return View.NONE;
        }
        var spec = commands.args(name);
        // stripLeading makes "/style   nor" match as "nor".
        var partial = first < 0 ? "" : input.substring(first).stripLeading();
        var key = partial.toLowerCase(Locale.ROOT);
        var values = spec.valuesSafely();
        var items = new ArrayList<Item>();
        for (var v : rankValues(values, key)) {
            items.add(new Item(v, "/" + name + " " + v, null));
        }
        var exact = values.stream().anyMatch(v -> v.equalsIgnoreCase(partial.strip()));
        // Preselect the first match only when something was typed that is not already a complete
        // value; otherwise Enter submits the text as typed.
        var selected = partial.isBlank() || exact || items.isEmpty() ? -1 : 0;
        return new View(Mode.COMMAND, name, items, selected);
    }

    /** Prefix matches first, alphabetically, then substring matches by where the substring occurs. */
    static List<String> rank(List<String> names, String typed) {
        var t = typed.toLowerCase(Locale.ROOT);
        var prefix = new ArrayList<String>();
        var inside = new ArrayList<String>();
        for (var n : names) {
            if (n.startsWith(t)) prefix.add(n);
            else if (!t.isEmpty() && n.contains(t)) inside.add(n);
        }
        prefix.sort(Comparator.naturalOrder());
        // Earlier occurrence first. With "ty", "style" (2) ranks before "party" (3).
        inside.sort(Comparator.comparingInt((String n) -> n.indexOf(t)).thenComparing(Comparator.naturalOrder()));
        prefix.addAll(inside);
        return prefix;
    }

    /** Values keep their registered order: prefix matches first, then substring matches. */
    static List<String> rankValues(List<String> values, String typed) {
        var t = typed.strip();
        var prefix = new ArrayList<String>();
        var inside = new ArrayList<String>();
        for (var v : values) {
            var lv = v.toLowerCase(Locale.ROOT);
            if (lv.startsWith(t)) prefix.add(v);
            else if (!t.isEmpty() && lv.contains(t)) inside.add(v);
        }
        // Unlike rank, neither group is sorted.
        prefix.addAll(inside);
        return prefix;
    }

    private static int indexOfWhitespace(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (Character.isWhitespace(s.charAt(i))) return i;
        }
        return -1;
    }

    /**
     * The state machine behind the completion keys: nothing in it holds a Minecraft type, so the
     * keys are unit-testable over raw strings.
     *
     * <ul>
     *   <li>{@link #tab}: the first Tab completes the one matching item or sets up the cycle, and
     *       every next one rolls the selection through the items.
     *   <li>{@link #move}: the arrows move the selection in the popup; right after Tab they
     *       continue the cycle.
     *   <li>{@link #accept}: Enter/click takes the selected item.
     *   <li>{@link #escape}: closes the popup until the input changes.
     * </ul>
     */
    public static final class Completer {
        private final SlashCommands commands;
        private @Nullable String dismissedFor;
        private @Nullable View cycle;
        private @Nullable String applied;
        private int index = -1;
        // Selection made with the arrows, valid only for the input it was made on.
        private @Nullable String selectionFor;
        private int selection = -1;

        public Completer(SlashCommands commands) {
            this.commands = commands;
        }

        /** Raw text → view: the open/close decision the window asks of the rules. */
        public View view(String input) {
            // Escape's dismissal holds only while the text is exactly what it was. Any edit
            // reopens the popup.
            if (input.equals(dismissedFor)) {
                return View.NONE;
            }
            dismissedFor = null;
            // The cycle survives only while the field still shows exactly what the cycle wrote.
            // Any other text drops it.
            if (cycle != null && input.equals(applied)) {
                return cycle; // the field still shows what the cycle put there
            }
            cycle = null;
            applied = null;
            return CommandCompletion.view(input, commands);
        }

        /** The item to paint as the selected one; -1 is nothing (Enter submits the text as typed). */
        public int selected(String input) {
            // Calls view, which may reset cycle state before the selection is read.
            var v = view(input);
            if (!v.open()) {
                return -1;
            }
            if (cycle != null) {
                return index;
            }
            if (input.equals(selectionFor)) {
                return selection;
            }
            return v.defaultSelected();
        }

        /** A Tab the rules captured: the new field text to apply, or null to let native navigation handle it. */
        public @Nullable String tab(String input) {
            var v = view(input);
            if (!v.open() || v.items().isEmpty()) {
                return null;
            }
            // A single match is inserted without starting a cycle, so nothing is left to roll
            // through.
            if (cycle == null && v.items().size() == 1) {
                return v.items().get(0).insert();
            }
            if (cycle == null) {
                // Start the cycle at the item the popup shows as selected
                var sel = selected(input);
                cycle = v;
                // Starts the cycle on the item the player already saw highlighted, otherwise on
                // the first.
                index = sel >= 0 ? sel : 0;
            } else {
                // Wraps to the first item after the last.
                index = (index + 1) % v.items().size();
            }
            applied = v.items().get(index).insert();
            return applied;
        }

        /** Down/Up: true when the movement was taken by the popup, false when it was let through to the native field navigation. */
        public boolean move(String input, int delta) {
            var v = view(input);
            if (v.open() && !v.items().isEmpty()) {
                var n = v.items().size();
                var cur = selected(input);
                // With nothing selected, Down picks the first item and Up the last. Otherwise
                // floorMod wraps both ways.
                var next = cur < 0 ? (delta > 0 ? 0 : n - 1) : Math.floorMod(cur + delta, n);
                if (cycle != null) {
                    // During a cycle an arrow moves the cycle's index and keeps the cycle bound to the current text
                    index = next;
                    // The arrow does not change the text. Rebinding applied to it keeps view
                    // returning the cycle.
                    applied = input;
                } else {
                    selectionFor = input;
                    selection = next;
                }
                return true;
            }
            return false;
        }

        /**
         * Enter/click: the insertion of the chosen item, or null — no popup, nothing selected, or
         * the field already holds the chosen item and a plain submit is what was meant.
         */
        public @Nullable String accept(String input) {
            var v = view(input);
            var sel = selected(input);
            // Guards against a stale selection index beyond the current items.
            if (!v.open() || sel < 0 || sel >= v.items().size()) {
                return null;
            }
            var insert = v.items().get(sel).insert();
            // If the field already holds the item, apart from surrounding space and case, Enter
            // submits instead of re-inserting.
            if (insert.strip().equalsIgnoreCase(input.strip()) ) {
                return null;
            }
            cycle = null;
            applied = null;
            return insert;
        }

        /** Escape: true when an open popup was closed (the screen must not close with it), false means close the screen. */
        public boolean escape(String input) {
            if (!view(input).open()) {
                return false;
            }
            // Clearing the cycle here means reopening after an edit starts fresh.
            dismissedFor = input;
            cycle = null;
            applied = null;
            return true;
        }
    }
}
