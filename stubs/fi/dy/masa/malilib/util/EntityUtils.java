// Stand-in replacement for MaLiLib's EntityUtils (stubs/): only what Architect calls.
package fi.dy.masa.malilib.util;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

public final class EntityUtils {
    private EntityUtils() {}

    /** The entity the camera views from (the local player unless set otherwise). */
    public static @Nullable Entity getCameraEntity() {
        return Minecraft.getInstance().getCameraEntity();
    }
}
