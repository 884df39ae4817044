// Stand-in for Minecraft's LevelRenderState (stubs/): only what Architect calls.
package net.minecraft.client.renderer.state.level;

/** What one frame of level rendering sees; Architect reads the camera. */
public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
}
