// Stand-in for Minecraft's TranslatableContents (stubs/): only what Architect calls.
package net.minecraft.network.chat.contents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/** A translation key with arguments, resolved against the current language when visited. */
public final class TranslatableContents implements ComponentContents {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");
    private final String key;
    private final @Nullable String fallback;
    private final Object[] args;

    public TranslatableContents(String key, @Nullable String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() { return key; }
    public @Nullable String getFallback() { return fallback; }
    public Object[] getArgs() { return args; }

    /** Splits the translated pattern into literal pieces and arguments ({@code %s}, {@code %d}, {@code %1$s}, {@code %%}). */
    private List<FormattedText> decompose() {
        // The pattern is looked up and split again on every visit, whereas the game caches the
        // split per language.
        Language lang = Language.getInstance();
        String pattern = fallback != null ? lang.getOrDefault(key, fallback) : lang.getOrDefault(key);
        List<FormattedText> out = new ArrayList<>();
        Matcher m = FORMAT.matcher(pattern);
        int last = 0, next = 0;
        while (m.find()) {
            if (m.start() > last) out.add(FormattedText.of(pattern.substring(last, m.start())));
            last = m.end();
            String conv = m.group(2);
            if (conv.equals("%")) {
                out.add(FormattedText.of("%"));
                continue;
            }
            // Any letter is taken as an argument here; the game accepts only s and %, and shows
            // the raw pattern as plain text otherwise.
            int idx = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            out.add(arg(idx));
        }
        if (last < pattern.length()) out.add(FormattedText.of(pattern.substring(last)));
        return out;
    }

    private FormattedText arg(int i) {
        // An index outside the arguments gives empty text here, where the game shows the raw
        // pattern instead.
        if (i < 0 || i >= args.length) return FormattedText.of("");
        Object a = args[i];
        return a instanceof Component c ? c : FormattedText.of(String.valueOf(a));
    }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> c, Style style) {
        for (FormattedText part : decompose()) {
            Optional<T> r = part.visit(c, style);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableContents t && t.key.equals(key) && java.util.Objects.equals(t.fallback, fallback) && Arrays.equals(t.args, args);
    }

    @Override public int hashCode() { return key.hashCode() * 31 + Arrays.hashCode(args); }
    @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
