package dk.solmevia.markers;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dk.solmevia.compat.render.MarkerLayers;
import dk.solmevia.compat.render.WorldRender;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Draws the visible {@link Markers} in the world: a see-through color
 * <b>fill</b> for every box, box <b>edges</b> both through walls and
 * depth-tested, and labels above labeled sets — plus the optional highlight
 * <b>outline</b> ({@link #outline}). Hidden sets never appear in
 * {@link Markers#visibleSets()}, and the opacity setting scales the fill and
 * edge alphas.
 *
 * <p>Rendered through {@link WorldRender} after the main world pass, using
 * the layers from {@link MarkerLayers}.
 */
final class MarkerRenderer {
    /** Outward bias so faces never z-fight the block they sit on. */
    private static final float INFLATE = 0.006f;
    /** Lines and labels closer than this along the camera's forward axis are clipped. */
    private static final float NEAR = 0.05f;
    /** Up to this many boxes each get the set's label; past it, only the
     * box nearest the camera does. */
    private static final int LABEL_EVERY_BOX_UP_TO = 8;

    /** The camera's forward axis, refreshed every frame — a static scratch
     * instead of a per-line allocation. */
    private static final org.joml.Vector3f FORWARD = new org.joml.Vector3f();

    /**
     * The highlighted single-block outline, drawn while non-null regardless
     * of hiding and opacity.
     */
    static volatile @Nullable MarkerBox outline;

    private MarkerRenderer() {
    }

    static void install(Markers markers) {
        WorldRender.afterMain((matrices, canvas, camera, orientation) -> {
            render(markers, matrices, canvas, camera, orientation);
        });
    }

    static void render(Markers markers, PoseStack matrices, WorldRender.Canvas canvas,
                       Vec3 camera, Quaternionf orientation) {
        List<Markers.MarkerSet> sets = markers.visibleSets();
        // The outline is read once, so the whole frame uses one outline even if another thread
        // sets or clears it meanwhile.
        @Nullable MarkerBox out = outline;
        if (sets.isEmpty() && out == null) {
            return;
        }
        // line and label read FORWARD, so it must hold this frame's axis before any geometry is
        // emitted. Being a shared static, it allows one render at a time.
        FORWARD.set(0, 0, -1);
        orientation.transform(FORWARD);
        float width = MarkerLayers.lineWidth();
        int pct = markers.opacity();
        // Order per frame: see-through fill, see-through edges, depth-tested edges, then labels.
        canvas.geometry(matrices, MarkerLayers.fillXray(),
                boxes(sets, camera, Markers.fillAlpha(pct), false, 0));
        // Edges through walls at a thinner width, then depth-tested edges;
        // the outline rides both at full opacity.
        canvas.geometry(matrices, MarkerLayers.linesXray(),
                withOutline(boxes(sets, camera, Markers.xrayEdgeAlpha(pct), true, width * 0.60f), out,
                        camera, Markers.xrayEdgeAlpha(100), width));
        // Widths, for example with width 2: see-through set edges 1.2 and depth-tested set edges
        // 2; the outline gets 2 see-through and 3 depth-tested.
        canvas.geometry(matrices, MarkerLayers.lines(),
                withOutline(boxes(sets, camera, Markers.edgeAlpha(pct), true, width), out,
                        camera, Markers.edgeAlpha(100), width * 1.5f));
        labels(sets, matrices, canvas, camera, orientation);
    }

    /** Every visible box, relative to the camera, in one of the two styles. */
    private static WorldRender.Geometry boxes(List<Markers.MarkerSet> sets, Vec3 camera, int alpha,
                                              boolean edges, float width) {
        return (pose, vc) -> {
            for (int s = 0; s < sets.size(); s++) {
                Markers.MarkerSet set = sets.get(s);
                // The alpha derived from the opacity setting replaces the set color's own alpha.
                int color = withAlpha(set.color(), alpha);
                List<MarkerBox> boxes = set.boxes();
                for (int i = 0; i < boxes.size(); i++) {
                    if (edges) {
                        edges(vc, pose, boxes.get(i), camera, color, width);
                    } else {
                        fill(vc, pose, boxes.get(i), camera, color);
                    }
                }
            }
        };
    }

    /** The fixed cyan of the highlight outline. */
    private static final int OUTLINE_COLOR = 0x33D6FF;

    /**
     * The given geometry with the highlight outline's edges drawn first, or
     * the geometry unchanged when there is no outline.
     */
    private static WorldRender.Geometry withOutline(WorldRender.Geometry g, @Nullable MarkerBox out,
                                                    Vec3 camera, int alpha, float width) {
        if (out == null) {
            return g;
        }
        // The outline always uses the alpha for 100 percent, whatever the setting.
        int color = withAlpha(OUTLINE_COLOR, alpha);
        return (pose, vc) -> {
            edges(vc, pose, out, camera, color, width);
            g.draw(pose, vc);
        };
    }

    private static int withAlpha(int argb, int alpha) {
        // Example: withAlpha(0x33D6FF, 0x80) gives 0x8033D6FF.
        return (alpha << 24) | (argb & 0x00FF_FFFF);
    }

    /** The six faces, vertices camera-relative. */
    private static void fill(VertexConsumer vc, PoseStack.Pose pose, MarkerBox box,
                             Vec3 camera, int color) {
        // The camera offset is subtracted in double before the float cast, which keeps precision
        // far from the origin.
        float x0 = (float) (box.minX() - camera.x) - INFLATE;
        float y0 = (float) (box.minY() - camera.y) - INFLATE;
        float z0 = (float) (box.minZ() - camera.z) - INFLATE;
        // Box bounds are inclusive block coordinates, so max gets +1. A box with min = max = 5
        // spans 5 to 6, then 4.994 to 6.006 with INFLATE.
        float x1 = (float) (box.maxX() + 1 - camera.x) + INFLATE;
        float y1 = (float) (box.maxY() + 1 - camera.y) + INFLATE;
        float z1 = (float) (box.maxZ() + 1 - camera.z) + INFLATE;
        quad(vc, pose, color, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1); // +X
        quad(vc, pose, color, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0); // -X
        quad(vc, pose, color, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0); // -Z
        quad(vc, pose, color, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1); // +Z
        quad(vc, pose, color, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0); // +Y
        quad(vc, pose, color, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1); // -Y
    }

    private static void quad(VertexConsumer vc, PoseStack.Pose pose, int color,
                             float x1, float y1, float z1, float x2, float y2, float z2,
                             float x3, float y3, float z3, float x4, float y4, float z4) {
        MarkerLayers.colorVertex(vc, pose, x1, y1, z1, color);
        MarkerLayers.colorVertex(vc, pose, x2, y2, z2, color);
        MarkerLayers.colorVertex(vc, pose, x3, y3, z3, color);
        MarkerLayers.colorVertex(vc, pose, x4, y4, z4, color);
    }

    /** All twelve edges of the box, each with its axis as the line normal. */
    private static void edges(VertexConsumer vc, PoseStack.Pose pose, MarkerBox box,
                              Vec3 camera, int color, float width) {
        float x0 = (float) (box.minX() - camera.x) - INFLATE;
        float y0 = (float) (box.minY() - camera.y) - INFLATE;
        float z0 = (float) (box.minZ() - camera.z) - INFLATE;
        float x1 = (float) (box.maxX() + 1 - camera.x) + INFLATE;
        float y1 = (float) (box.maxY() + 1 - camera.y) + INFLATE;
        float z1 = (float) (box.maxZ() + 1 - camera.z) + INFLATE;
        // Four edges per axis: x first, then y, then z.
        line(vc, pose, x0, y0, z0, x1, y0, z0, 1, 0, 0, color, width);
        line(vc, pose, x0, y1, z0, x1, y1, z0, 1, 0, 0, color, width);
        line(vc, pose, x0, y0, z1, x1, y0, z1, 1, 0, 0, color, width);
        line(vc, pose, x0, y1, z1, x1, y1, z1, 1, 0, 0, color, width);
        line(vc, pose, x0, y0, z0, x0, y1, z0, 0, 1, 0, color, width);
        line(vc, pose, x1, y0, z0, x1, y1, z0, 0, 1, 0, color, width);
        line(vc, pose, x0, y0, z1, x0, y1, z1, 0, 1, 0, color, width);
        line(vc, pose, x1, y0, z1, x1, y1, z1, 0, 1, 0, color, width);
        line(vc, pose, x0, y0, z0, x0, y0, z1, 0, 0, 1, color, width);
        line(vc, pose, x1, y0, z0, x1, y0, z1, 0, 0, 1, color, width);
        line(vc, pose, x0, y1, z0, x0, y1, z1, 0, 0, 1, color, width);
        line(vc, pose, x1, y1, z0, x1, y1, z1, 0, 0, 1, color, width);
    }

    /**
     * One box edge, clipped against the near plane along the camera's
     * forward axis; dropped when both ends lie in front of it.
     */
    private static void line(VertexConsumer vc, PoseStack.Pose pose, float x1, float y1, float z1,
                             float x2, float y2, float z2, float nx, float ny, float nz,
                             int tone, float width) {
        // This is the signed distance of each end along the camera's forward axis.
        float d1 = x1 * FORWARD.x + y1 * FORWARD.y + z1 * FORWARD.z;
        float d2 = x2 * FORWARD.x + y2 * FORWARD.y + z2 * FORWARD.z;
        if (d1 < NEAR && d2 < NEAR) {
            return;
        }
        // Straddlers clip rather than drop: the near end moves onto the plane.
        if (d1 < NEAR != d2 < NEAR) {
            // Exactly one end is below NEAR here, so d1 != d2 and the division is defined.
            // Example: d1 = -0.95 and d2 = 1.05 give t = 0.5.
            float t = (NEAR - d1) / (d2 - d1);
            float px = x1 + (x2 - x1) * t;
            float py = y1 + (y2 - y1) * t;
            float pz = z1 + (z2 - z1) * t;
            if (d1 < NEAR) {
                x1 = px;
                y1 = py;
                z1 = pz;
            } else {
                x2 = px;
                y2 = py;
                z2 = pz;
            }
        }
        MarkerLayers.lineVertex(vc, pose, x1, y1, z1, tone, nx, ny, nz, width);
        MarkerLayers.lineVertex(vc, pose, x2, y2, z2, tone, nx, ny, nz, width);
    }

    /** Labels each labeled set above its boxes: every box when there are
     * few, otherwise only the box nearest the camera. Text faces the camera,
     * scales with distance and shows through walls. */
    private static void labels(List<Markers.MarkerSet> sets, PoseStack stack,
                               WorldRender.Canvas canvas, Vec3 camera,
                               Quaternionf orientation) {
        Font font = Minecraft.getInstance().font;
        for (int s = 0; s < sets.size(); s++) {
            Markers.MarkerSet set = sets.get(s);
            String label = set.label();
            if (label == null) {
                continue;
            }
            List<MarkerBox> boxes = set.boxes();
            // Example: a set with 8 boxes gets 8 labels; one with 9 boxes gets a single label.
            if (boxes.size() <= LABEL_EVERY_BOX_UP_TO) {
                for (int i = 0; i < boxes.size(); i++) {
                    label(font, stack, canvas, camera, orientation, boxes.get(i), label, set.color());
                }
            } else {
                label(font, stack, canvas, camera, orientation, nearest(boxes, camera), label, set.color());
            }
        }
    }

    private static MarkerBox nearest(List<MarkerBox> boxes, Vec3 camera) {
        // boxes must be non-empty. labels calls this only when there are more than
        // LABEL_EVERY_BOX_UP_TO boxes.
        MarkerBox best = boxes.get(0);
        double bestD = Double.MAX_VALUE;
        for (int i = 0; i < boxes.size(); i++) {
            MarkerBox box = boxes.get(i);
            double dx = (box.minX() + box.maxX() + 1) / 2.0 - camera.x;
            double dy = (box.minY() + box.maxY() + 1) / 2.0 - camera.y;
            double dz = (box.minZ() + box.maxZ() + 1) / 2.0 - camera.z;
            // The squared distance is enough for comparison.
            double d = dx * dx + dy * dy + dz * dz;
            if (d < bestD) {
                bestD = d;
                best = box;
            }
        }
        return best;
    }

    private static void label(Font font, PoseStack stack, WorldRender.Canvas canvas,
                              Vec3 camera, Quaternionf orientation, MarkerBox box,
                              String text, int color) {
        double x = (box.minX() + box.maxX() + 1) / 2.0 - camera.x;
        // The label sits 1.35 above the box's top face, which is at maxY + 1.
        double y = box.maxY() + 1.35 - camera.y;
        double z = (box.minZ() + box.maxZ() + 1) / 2.0 - camera.z;
        if (x * FORWARD.x + y * FORWARD.y + z * FORWARD.z < NEAR) {
            return;                                     // behind or too close to the camera
        }
        // Distance / 8 is clamped to 1..8. Scale is 0.025 within 8 blocks, 0.05 at 16, and capped
        // at 0.2 from 64 out.
        float scale = 0.025f * (float) Math.min(8, Math.max(1, Math.sqrt(x * x + y * y + z * z) / 8));
        // Every pushPose is matched by a popPose, so the caller's stack is left as it was.
        stack.pushPose();
        stack.translate((float) x, (float) y, (float) z);
        stack.rotate(orientation);
        // The negative y scale flips y, since font y grows downward.
        stack.scale(scale, -scale, scale);
        // Shifting left by half the text width centres it on the anchor. It is drawn over a
        // translucent black background.
        canvas.textSeeThrough(stack, text, -font.width(text) / 2f, 0, 0xFF000000 | color, 0x90000000);
        stack.popPose();
    }
}
