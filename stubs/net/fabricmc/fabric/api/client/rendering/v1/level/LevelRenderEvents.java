// Stand-in for Fabric API's LevelRenderEvents (stubs/): only what Architect calls.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

/** Fired during level rendering; the host fires them per frame. */
public final class LevelRenderEvents {
    private LevelRenderEvents() {}

    public static final Event<EndMain> END_MAIN = EventFactory.createArrayBacked(EndMain.class,
            ls -> ctx -> { for (EndMain l : ls) l.endMain(ctx); });

    @FunctionalInterface
    public interface EndMain {
        void endMain(LevelRenderContext context);
    }
}
