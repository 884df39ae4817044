// Stand-in for Minecraft's SoundEvents (stubs/): only what Architect calls.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

/** The sounds Architect plays. */
public final class SoundEvents {
    public static final Holder<SoundEvent> NOTE_BLOCK_CHIME = register("block.note_block.chime");
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = register("ui.button.click");

    private SoundEvents() {}

    private static Holder<SoundEvent> register(String path) {
        return Holder.direct(SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(path)));
    }
}
