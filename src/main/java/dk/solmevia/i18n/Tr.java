package dk.solmevia.i18n;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;

/**
 * A translatable piece of text: a translation key plus arguments. {@code toString()} gives the
 * English text; an installed resolver can localize keys (nested {@code Tr} arguments are
 * rendered with the same resolver) before formatting.
 *
 * <p>The English patterns are read from {@code assets/architect/lang/en_us.json}.</p>
 */
public final class Tr {
    public static final String EN_US = "/assets/architect/lang/en_us.json";

    /**
     * Loaded once when the class initializes. A missing or unparsable resource leaves this map
     * empty or partial, and any key without a pattern then renders as the key itself.
     */
    private static final Map<String, String> ENGLISH = load(EN_US);
    private static final BiFunction<String, Object[], String> ENGLISH_RESOLVER = Tr::formatEnglish;

    /**
     * Volatile, so a resolver installed on one thread is seen by renders on other threads.
     */
    private static volatile BiFunction<String, Object[], String> resolver = ENGLISH_RESOLVER;

    private final String key;
    private final Object[] args;

    /** Sentinel keys for {@link #literal(String)} and {@link #lines(List)} — no lang entries. */
    private static final String LITERAL = "\0literal";
    private static final String LINES = "\0lines";

    private Tr(String key, Object[] args) {
        this.key = Objects.requireNonNull(key);
        this.args = args;
    }

    public static Tr of(String key, Object... args) {
        // The varargs array is cloned, so later writes to a caller-owned array cannot change this
        // Tr or its hash code.
        return new Tr(key, args.clone());
    }

    /** Untranslated text passed through verbatim. */
    public static Tr literal(String text) {
        return new Tr(LITERAL, new Object[]{text});
    }

    /** Several Tr lines joined with newlines. */
    public static Tr lines(List<Tr> lines) {
        // The list is copied into an array here; later changes to the list are not seen.
        return new Tr(LINES, lines.toArray());
    }

    public String key() {
        return key;
    }

    public List<Object> args() {
        // List.of rejects null elements, so this throws when any argument is null, including a
        // literal built from null.
        return List.of(args);
    }

    /** Resolve with the installed resolver. */
    public String resolve() {
        return render(resolver);
    }

    /** Always English, regardless of the installed resolver. */
    public String english() {
        return render(ENGLISH_RESOLVER);
    }

    @Override
    public String toString() {
        return english();
    }

    @Override
    public boolean equals(Object o) {
        // Arguments are compared element by element, and nested Tr arguments compare through this
        // same equals.
        return o instanceof Tr t && key.equals(t.key) && Arrays.equals(args, t.args);
    }

    @Override
    public int hashCode() {
        return key.hashCode() * 31 + Arrays.hashCode(args);
    }

    private String render(BiFunction<String, Object[], String> r) {
        if (key.equals(LITERAL)) {
            // A null literal renders as "null".
            return String.valueOf(args[0]);
        }
        if (key.equals(LINES)) {
            StringBuilder sb = new StringBuilder();
            boolean first = true;
            for (Object a : args) {
                // A newline goes only between lines: an empty list gives "" and there is never a
                // trailing newline.
                if (!first) {
                    sb.append('\n');
                }
                first = false;
                sb.append(a instanceof Tr t ? t.render(r) : String.valueOf(a));
            }
            return sb.toString();
        }
        Object[] resolved = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            // Nested Tr arguments are rendered first with the same resolver, so the resolver only
            // ever receives plain values.
            resolved[i] = args[i] instanceof Tr t ? t.render(r) : args[i];
        }
        return r.apply(key, resolved);
    }

    /** Install a localizing resolver. */
    public static void setResolver(BiFunction<String, Object[], String> r) {
        resolver = Objects.requireNonNull(r);
    }

    /** Reset to the English default. */
    public static void resetResolver() {
        resolver = ENGLISH_RESOLVER;
    }

    /** Raw English pattern for a key. */
    public static String englishPattern(String key) {
        return ENGLISH.get(key);
    }

    private static String formatEnglish(String key, Object[] args) {
        // An unknown key is used as its own pattern, so a key containing '%' may hit the
        // format-error path.
        return format(ENGLISH.getOrDefault(key, key), args);
    }

    public static String format(String pattern, Object[] args) {
        try {
            // Locale.ROOT keeps number formatting the same everywhere, e.g. %.1f of 1.25 gives
            // "1.3", never "1,3".
            return String.format(Locale.ROOT, pattern, args);
        } catch (IllegalFormatException e) {
            // A pattern that does not fit its arguments yields a marker string, so a bad
            // translation never throws out of rendering.
            return "Format error: " + pattern;
        }
    }

    public static Map<String, String> load(String resource) {
        Map<String, String> out = new HashMap<>();
        try (InputStream in = Tr.class.getResourceAsStream(resource)) {
            if (in == null) {
                return out;
            }
            JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                // A non-string value throws and lands in the catch below, and the entries read
                // before it are kept.
                out.put(e.getKey(), e.getValue().getAsString());
            }
        } catch (IOException | RuntimeException e) {
            // missing patterns fall back to showing the key itself
        }
        return out;
    }
}
