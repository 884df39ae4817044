// Stand-in for Minecraft's ComponentContents (stubs/): only what Architect calls.
package net.minecraft.network.chat;

import java.util.Optional;

/** The own content of one component node (without siblings). */
public interface ComponentContents {
    <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style);
}
