// Stand-in for Minecraft's Component (stubs/): only what Architect calls.
package net.minecraft.network.chat;

import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

/** A chat text node: contents, style and child components appended after it. */
public interface Component extends FormattedText {
    ComponentContents getContents();

    Style getStyle();

    List<Component> getSiblings();

    @Override
    default <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
        Style s = getStyle().applyTo(parent);
        Optional<T> r = getContents().visit(consumer, s);
        if (r.isPresent()) return r;
        for (Component c : getSiblings()) {
            r = c.visit(consumer, s);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    /**
     * Siblings are deep-copied one by one here, whereas the game's copy puts the same sibling
     * objects into a new list, so changing a sibling of the copy can change the original there.
     */
    default MutableComponent copy() {
        MutableComponent m = new MutableComponent(getContents());
        m.setStyle(getStyle());
        for (Component c : getSiblings()) m.append(c.copy());
        return m;
    }

    default FormattedCharSequence getVisualOrderText() { return FormattedCharSequence.fromFormattedText(this); }

    static MutableComponent literal(String text) { return new MutableComponent(new PlainTextContents(text)); }

    static MutableComponent empty() { return new MutableComponent(PlainTextContents.EMPTY); }

    static MutableComponent translatable(String key) { return new MutableComponent(new TranslatableContents(key, null, new Object[0])); }

    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(new TranslatableContents(key, null, args)); }

    static MutableComponent translatableWithFallback(String key, @Nullable String fallback, Object... args) {
        return new MutableComponent(new TranslatableContents(key, fallback, args));
    }

}
