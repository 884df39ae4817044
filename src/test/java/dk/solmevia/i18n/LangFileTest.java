/*
 * Checks that every translation key the client uses has an English pattern in Tr that formats with
 * the arguments its caller passes. Two tests find keys by scanning the Java sources under
 * src/main/java as text: one for key literals and key constants, one for command names passed to
 * register calls. The third test asks enums and catalogs for the keys they build at run time. All
 * three gather Use records and hand them to assertFits, which looks each key up with
 * Tr.englishPattern and trial-formats it. The scanning relies on Source, which keeps a blanked
 * copy of each file so that brackets, commas and semicolons inside comments or strings are never
 * mistaken for code.
 */
package dk.solmevia.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import dk.solmevia.account.LoginFlow;
import dk.solmevia.account.ReportCategory;
import dk.solmevia.net.ConnectionStatus;
import dk.solmevia.permissions.PermissionCategory;
import dk.solmevia.permissions.Permissions;
import dk.solmevia.ui.tips.TipCatalog;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * Every key the code shows has an English pattern in {@link Tr#EN_US} that formats with the
 * arguments its caller passes. Literal keys and their argument counts are read from the sources
 * under src/main/java; the keys built at run time are listed through the classes that build them.
 */
class LangFileTest {

    /**
     * Relative to the working directory, so the tests must run from the project root.
     */
    private static final Path SOURCES = Path.of("src/main/java");

    /** Calls whose first argument is a translation key and whose further arguments fill it. */
    private static final Set<String> KEY_CALLS = Set.of("Tr.of", "dk.solmevia.i18n.Tr.of",
            "Refusal.of", "Component.translatable", "c", "this.c", "section");

    /** String literals shaped like keys that are not translation keys. */
    private static final Set<String> NOT_KEYS = Set.of("architect.json", "architect.nativeClipboard");

    /**
     * Matches a whole key such as architect.foo.bar, optionally with a key. prefix; the last
     * character may not be a dot, so a literal ending in a dot is not taken as a key.
     */
    private static final Pattern KEY = Pattern.compile("(key\\.)?architect\\.[A-Za-z0-9_.\\-]*[A-Za-z0-9_\\-]");
    /**
     * Group 1 is an explicit argument index such as 2$, and group 3 is the conversion letter,
     * which may also be a literal percent sign.
     */
    private static final Pattern PLACEHOLDER =
            Pattern.compile("%(\\d+\\$)?[-#+ 0,(<]*\\d*(\\.\\d+)?([a-zA-Z%])");
    /**
     * Matched against the blanked copy, whose string contents are underscores, so the value is
     * read back from the original text at group 2's offset.
     */
    private static final Pattern CONSTANT =
            Pattern.compile("static\\s+final\\s+String\\s+([A-Z][A-Z0-9_]*)\\s*=\\s*\"([^\"]*)\"\\s*;");
    /**
     * Group 1 is a quoted command name and group 2 a constant name; the lookbehind keeps names
     * such as abc.register from matching as c.register.
     */
    private static final Pattern COMMAND_REGISTER = Pattern.compile(
            "(?<![A-Za-z0-9_])(?:c|commands|commands\\(\\))\\s*\\.\\s*register\\s*\\(\\s*(?:\"([^\"]+)\"|([A-Z][A-Z0-9_]*))\\s*,");
    private static final Pattern SHARE_FAILURE = Pattern.compile("\\b(?:Failure|localError)\\s*\\(");
    /**
     * Takes a lowercase quoted word at the start of the argument or after ? or :, so each branch
     * of a conditional counts as a reason; a literal followed by a dot, as in a method call on it,
     * is left out.
     */
    private static final Pattern RESULT_LITERAL = Pattern.compile("(?:^|[?:])\\s*\"([a-z_]+)\"(?!\\s*\\.)");

    /** One use of a key: where, and with how many format arguments (-1: not known here). */
    private record Use(String key, int args, String where) {}

    @Test
    void everyLiteralKeyHasAPatternThatFitsItsArguments() {
        List<Use> uses = new ArrayList<>();
        Map<String, String> constants = new HashMap<>();
        List<Source> sources = sources();
        for (Source s : sources) {
            // A constant name defined with different values in different files merges to the empty
            // string, which never matches KEY, so such a name is ignored instead of being checked
            // against the wrong value.
            Matcher m = CONSTANT.matcher(s.clean);
            while (m.find()) constants.merge(m.group(1), s.value(m.start(2) - 1), (a, b) -> a.equals(b) ? a : "");
        }
        for (Source s : sources) uses.addAll(s.keyUses(constants));
        // Guards against a scan that silently finds almost nothing, which would let the assertion
        // pass with nothing checked.
        assertFalse(uses.size() < 500, "too few key uses found: " + uses.size());
        assertFits(uses);
    }

    @Test
    void everyRegisteredCommandHasADescription() {
        List<Use> uses = new ArrayList<>();
        for (Source s : sources()) {
            Matcher m = COMMAND_REGISTER.matcher(s.clean);
            while (m.find()) {
                // m.start(1) is just after the opening quote, so subtracting one gives the quote
                // offset that value expects; a constant name is resolved only within the same file
                // and is skipped when it is not found there.
                String name = m.group(1) != null ? s.value(m.start(1) - 1) : s.constant(m.group(2));
                if (name != null) {
                    uses.add(new Use("architect.command." + name + ".description", 0, s.where(m.start())));
                }
            }
        }
        assertFalse(uses.size() < 40, "too few commands found: " + uses.size());
        assertFits(uses);
    }

    @Test
    void everyBuiltKeyHasAPattern() {
        List<Use> uses = new ArrayList<>();
        for (ConnectionStatus s : ConnectionStatus.values()) add(uses, s.label(), "ConnectionStatus." + s);
        for (TipCatalog.Tip t : TipCatalog.ALL) uses.add(new Use(t.key(), 0, "TipCatalog " + t.id()));
        uses.add(new Use(TipCatalog.KEEP_PLAYING_KEY, 0, "TipCatalog"));
        for (ReportCategory c : ReportCategory.values()) uses.add(new Use(c.langKey(), 0, "ReportCategory." + c));
        for (PermissionCategory c : PermissionCategory.values()) {
            uses.add(new Use("architect.permissions.category." + c.key(), 0, "PermissionCategory." + c));
            // -1 arguments means only the pattern's presence is checked, not how it formats.
            uses.add(new Use("architect.permission.ask." + c.key(), -1, "PermissionCategory." + c));
        }
        for (Permissions.Mode m : Permissions.Mode.values()) {
            uses.add(new Use("architect.permissions.mode." + m.id(), 0, "Permissions.Mode." + m));
        }
        for (LoginFlow.Failure f : LoginFlow.Failure.values()) add(uses, f.text(), "LoginFlow.Failure." + f);
        // Share failure reasons become architect.share.error.<reason> (SharingClient.localError).
        for (Source s : sources()) {
            if (!s.file.startsWith(SOURCES.resolve("dk/solmevia/sharing"))) continue;
            Matcher m = SHARE_FAILURE.matcher(s.clean);
            while (m.find()) {
                // m.end() - 1 is the opening parenthesis of the Failure or localError call, and
                // only its first argument is read, from the original text because the blanked copy
                // has lost the string contents.
                int[] bounds = s.arguments(m.end() - 1).get(0);
                Matcher r = RESULT_LITERAL.matcher(s.text.substring(bounds[0], bounds[1]).strip());
                while (r.find()) uses.add(new Use("architect.share.error." + r.group(1), 0, s.where(m.start())));
            }
        }
        assertFits(uses);
    }

    private static void add(List<Use> uses, Tr t, String where) {
        uses.add(new Use(t.key(), t.args().size(), where));
    }

    /**
     * Problems go into a TreeSet, so they are sorted and deduplicated, and comparing the joined
     * text with "" makes a failure list every problem at once.
     */
    private static void assertFits(List<Use> uses) {
        Set<String> problems = new TreeSet<>();
        for (Use u : uses) {
            String pattern = Tr.englishPattern(u.key);
            if (pattern == null) {
                problems.add("missing " + u.key + " (" + u.where + ")");
                continue;
            }
            if (u.args < 0) continue;
            Object[] args = new Object[u.args];
            // The integer 7 formats under both %s and %d.
            Arrays.fill(args, 7);
            // A pattern wanting more arguments than the caller passes fails here even when
            // Tr.format would not report an error.
            if (placeholders(pattern) > u.args || Tr.format(pattern, args).startsWith("Format error")) {
                problems.add(u.key + " does not fit " + u.args + " argument(s): \"" + pattern + "\" (" + u.where + ")");
            }
        }
        assertEquals("", String.join("\n", problems));
    }

    /** The number of arguments a pattern consumes: plain placeholders, or the highest index. */
    private static int placeholders(String pattern) {
        int plain = 0;
        int indexed = 0;
        Matcher m = PLACEHOLDER.matcher(pattern);
        while (m.find()) {
            if (m.group(3).equals("%") || m.group(3).equals("n")) continue;
            if (m.group(1) != null) {
                // Drops the trailing $ from group 1, so "2$" parses as 2.
                indexed = Math.max(indexed, Integer.parseInt(m.group(1).substring(0, m.group(1).length() - 1)));
            } else {
                plain++;
            }
        }
        return Math.max(plain, indexed);
    }

    private static List<Source> sources() {
        try (Stream<Path> files = Files.walk(SOURCES)) {
            List<Source> out = new ArrayList<>();
            // Sorted so files are always scanned in the same order.
            for (Path p : files.filter(f -> f.toString().endsWith(".java")).sorted().toList()) {
                out.add(new Source(p, Files.readString(p)));
            }
            return out;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A source file, with a copy whose comments and string contents are blanked out. */
    private static final class Source {
        final Path file;
        final String text;
        final String clean;
        /** Start offsets (the opening quote) of the string literals. */
        final List<Integer> literals = new ArrayList<>();

        /**
         * Blanking replaces characters one for one and keeps newlines, so an offset in clean
         * points at the same place in text and line numbers agree. Comments become spaces and the
         * contents of string, character and text-block literals become underscores, so only real
         * code punctuation is left in clean.
         */
        Source(Path file, String text) {
            this.file = file;
            this.text = text;
            char[] c = text.toCharArray();
            int i = 0;
            while (i < c.length) {
                if (text.startsWith("//", i)) {
                    while (i < c.length && c[i] != '\n') c[i++] = ' ';
                } else if (text.startsWith("/*", i)) {
                    int end = text.indexOf("*/", i + 2);
                    end = end < 0 ? c.length : end + 2;
                    for (; i < end; i++) if (c[i] != '\n') c[i] = ' ';
                } else if (text.startsWith("\"\"\"", i)) {
                    int end = text.indexOf("\"\"\"", i + 3) + 3;
                    for (i += 3; i < end - 3; i++) if (c[i] != '\n') c[i] = '_';
                    i = end;
                } else if (c[i] == '"' || c[i] == '\'') {
                    char q = c[i];
                    if (q == '"') literals.add(i);
                    for (i++; c[i] != q; i++) {
                        // A backslash and the character it escapes are both blanked, so an escaped
                        // quote does not end the literal: "a\"b" leaves four underscores between
                        // its quotes.
                        if (c[i] == '\\') c[i++] = '_';
                        c[i] = '_';
                    }
                    i++;
                } else {
                    i++;
                }
            }
            this.clean = new String(c);
        }

        /** The value of the string literal whose opening quote is at {@code quote}. */
        String value(int quote) {
            return text.substring(quote + 1, text.indexOf('"', quote + 1));
        }

        @org.jspecify.annotations.Nullable String constant(String name) {
            Matcher m = CONSTANT.matcher(clean);
            while (m.find()) if (m.group(1).equals(name)) return value(m.start(2) - 1);
            return null;
        }

        String where(int offset) {
            return SOURCES.relativize(file) + ":" + (text.substring(0, offset).split("\n", -1).length);
        }

        /** Every key literal, and every key constant used as the first argument of a key call. */
        List<Use> keyUses(Map<String, String> constants) {
            List<Use> out = new ArrayList<>();
            for (int q : literals) {
                String v = value(q);
                if (!KEY.matcher(v).matches() || NOT_KEYS.contains(v)) continue;
                out.add(new Use(v, argsAt(q), where(q)));
            }
            // Matches an upper-case name alone or qualified by a class name, as in Keys.TITLE;
            // group 2 is the name looked up in the merged constants.
            Matcher m = Pattern.compile("\\b([A-Z][A-Za-z0-9]*\\.)?([A-Z][A-Z0-9_]+)\\b").matcher(clean);
            while (m.find()) {
                String key = constants.get(m.group(2));
                if (key == null || !KEY.matcher(key).matches()) continue;
                int args = argsAt(m.start());
                if (args >= 0) out.add(new Use(key, args, where(m.start())));
            }
            return out;
        }

        /**
         * The number of further arguments when the expression at {@code pos} lies in the first
         * argument of a key call, else -1.
         */
        int argsAt(int pos) {
            // Walks backwards from pos, counting closing brackets as depth, until it reaches an
            // unmatched opening bracket; a bracket or brace there, or a semicolon at depth 0,
            // means pos is not inside a call's argument list.
            int depth = 0;
            int open = -1;
            for (int i = pos - 1; i >= 0 && open < 0; i--) {
                char ch = clean.charAt(i);
                if (ch == ')' || ch == ']' || ch == '}') depth++;
                else if (ch == '(' || ch == '[' || ch == '{') {
                    if (depth == 0) {
                        if (ch != '(') return -1;
                        open = i;
                    }
                    depth--;
                } else if (ch == ';' && depth == 0) return -1;
            }
            if (open < 0) return -1;
            int start = open;
            // Takes the identifier and dots right before the parenthesis as the called method's
            // name, for example Tr.of or this.c.
            while (start > 0 && (Character.isJavaIdentifierPart(clean.charAt(start - 1)) || clean.charAt(start - 1) == '.')) {
                start--;
            }
            String method = clean.substring(start, open).strip();
            List<int[]> args = arguments(open);
            // pos must fall before the end of the first argument; for Tr.of("architect.x", a, b)
            // there are three argument ranges, so 2 is returned.
            if (!KEY_CALLS.contains(method) || pos >= args.get(0)[1]) return -1;
            return args.size() - 1;
        }

        /** The [start, end) bounds of each top-level argument of the call opening at {@code open}. */
        List<int[]> arguments(int open) {
            List<int[]> out = new ArrayList<>();
            int depth = 0;
            int start = open + 1;
            for (int i = open + 1; ; i++) {
                char ch = clean.charAt(i);
                if (ch == '(' || ch == '[' || ch == '{') depth++;
                else if ((ch == ')' || ch == ']' || ch == '}') && depth-- == 0) {
                    out.add(new int[]{start, i});
                    return out;
                } else if (ch == ',' && depth == 0) {
                    out.add(new int[]{start, i});
                    start = i + 1;
                }
            }
        }
    }
}
