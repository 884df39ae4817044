// Stand-in for Minecraft's ClientLevel (stubs/): only what Architect calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** The client's copy of the current dimension. The host loads chunks and sets blocks in it. */
public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);
    private final int serverSimulationDistance = 12;

    public ClientLevel(ResourceKey<Level> dimension, int minY, int height) {
        super(dimension, minY, height);
    }

    @Override public ClientChunkCache getChunkSource() { return chunkSource; }

    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        for (Entity e : entities.values()) if (e instanceof AbstractClientPlayer p) out.add(p);
        return out;
    }

    public int getServerSimulationDistance() { return serverSimulationDistance; }
}
