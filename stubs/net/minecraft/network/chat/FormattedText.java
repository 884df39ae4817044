// Stand-in for Minecraft's FormattedText (stubs/): only what Architect calls.
package net.minecraft.network.chat;

import java.util.List;
import java.util.Optional;

/** Text made of styled pieces, walked by visitors that may stop early by returning a value. */
public interface FormattedText {
    FormattedText EMPTY = new FormattedText() {
        @Override public <T> Optional<T> visit(StyledContentConsumer<T> c, Style s) { return Optional.empty(); }
    };

    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style);

    default <T> Optional<T> visit(ContentConsumer<T> consumer) { return visit((st, text) -> consumer.accept(text), Style.EMPTY); }

    default String getString() {
        StringBuilder b = new StringBuilder();
        visit(text -> { b.append(text); return Optional.empty(); });
        return b.toString();
    }

    static FormattedText of(String text) { return of(text, Style.EMPTY); }

    static FormattedText of(String text, Style style) {
        return new FormattedText() {
            @Override public <T> Optional<T> visit(StyledContentConsumer<T> c, Style s) { return c.accept(style.applyTo(s), text); }
        };
    }

    static FormattedText composite(FormattedText... parts) { return composite(List.of(parts)); }

    static FormattedText composite(List<? extends FormattedText> parts) {
        return new FormattedText() {
            @Override public <T> Optional<T> visit(StyledContentConsumer<T> c, Style s) {
                for (FormattedText p : parts) {
                    Optional<T> r = p.visit(c, s);
                    if (r.isPresent()) return r;
                }
                return Optional.empty();
            }
        };
    }

    /** Receives plain pieces. */
    interface ContentConsumer<T> {
        Optional<T> accept(String text);
    }

    /** Receives pieces with their resolved style. */
    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }
}
