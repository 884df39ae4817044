package dk.solmevia.provider;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * The player's own provider API key for one vendor, kept in an owner-only file beside the config
 * ({@code architect-anthropic-key}, {@code architect-openai-key}); plus the key recognition that
 * keeps a pasted key out of chat, history, logs and the backend's message stream.
 */
public final class ApiKeyFile {

    /** Whose key it is. */
    public enum Vendor {
        ANTHROPIC("anthropic", "own-key"),
        OPENAI("openai", "own-openai");

        /** The vendor's word in commands, file names and the provider frame. */
        public final String id;
        /** The {@code /provider} choice that uses this vendor's key. */
        public final String provider;

        Vendor(String id, String provider) {
            this.id = id;
            this.provider = provider;
        }

        /** The vendor named by {@code id}, or null. */
        public static @Nullable Vendor of(String id) {
            for (Vendor v : values()) {
                if (v.id.equals(id)) return v;
            }
            return null;
        }
    }

    /**
     * An {@code sk-} key: 20 or more key characters holding a digit, not glued to a longer word.
     * Both vendors' keys have this shape; Anthropic's start {@code sk-ant-}.
     */
    private static final Pattern KEY =
            Pattern.compile("(?<![A-Za-z0-9_-])sk-(?=[A-Za-z0-9_-]*[0-9])[A-Za-z0-9_-]{20,}");
    private static final String ANTHROPIC_PREFIX = "sk-ant-";
    /** Characters of the key's end left readable by {@link #mask}. */
    private static final int SHOWN_TAIL = 4;

    private final SecretFile file;

    /** The key file for {@code vendor} in the folder of {@code configFile}. */
    public ApiKeyFile(Path configFile, Vendor vendor) {
        this.file = new SecretFile(configFile.resolveSibling("architect-" + vendor.id + "-key"));
    }

    /** Whether the text holds an API key anywhere. */
    public static boolean containsKey(String text) {
        return KEY.matcher(text).find();
    }

    /** The text with every API key masked; null gives "null". */
    public static String redact(@Nullable String text) {
        if (text == null) return "null";
        Matcher m = KEY.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) m.appendReplacement(out, Matcher.quoteReplacement(mask(m.group())));
        m.appendTail(out);
        return out.toString();
    }

    /** The text itself when it is exactly one key (surrounding space aside), else null. */
    public static @Nullable String wholeKey(@Nullable String text) {
        if (text == null) return null;
        String t = text.strip();
        return KEY.matcher(t).matches() ? t : null;
    }

    /** The vendor a key's shape points to. */
    public static Vendor vendorOf(String key) {
        return key.startsWith(ANTHROPIC_PREFIX) ? Vendor.ANTHROPIC : Vendor.OPENAI;
    }

    /** The key's vendor prefix and last characters, e.g. {@code sk-ant-…wxyz}. */
    public static String mask(String key) {
        String head = key.startsWith(ANTHROPIC_PREFIX) ? ANTHROPIC_PREFIX : "sk-";
        return head + "…" + key.substring(key.length() - SHOWN_TAIL);
    }

    /** The stored key, or null when none. */
    public @Nullable String read() {
        String k = file.read();
        return k == null || k.isBlank() ? null : k.strip();
    }

    /** Stores the key, owner-only; false when it could not be written. */
    public boolean write(String key) {
        return file.write(key);
    }

    /** Removes the stored key; false when it could not be deleted. */
    public boolean delete() {
        return file.delete();
    }
}
