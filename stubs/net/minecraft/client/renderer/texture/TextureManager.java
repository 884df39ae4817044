// Stand-in for Minecraft's TextureManager (stubs/): only what Architect calls.
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/** Registered textures by id. */
public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new LinkedHashMap<>();

    /** Registers a texture under an id, closing any texture it replaces. */
    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    /** Drops and closes the texture under an id, if any. */
    public void release(Identifier id) {
        AbstractTexture old = textures.remove(id);
        if (old != null) old.close();
    }

    public @Nullable AbstractTexture getTexture(Identifier id) {
        return textures.get(id);
    }

    /** Ids of the textures registered now. */
    public java.util.Set<Identifier> ids() {
        return java.util.Set.copyOf(textures.keySet());
    }
}
