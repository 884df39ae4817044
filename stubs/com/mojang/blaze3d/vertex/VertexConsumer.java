// Stand-in for Minecraft's VertexConsumer (stubs/): only what Architect calls.
package com.mojang.blaze3d.vertex;

/** Receives vertices and their attributes; each setter returns the consumer for chaining. */
public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int argb);

    VertexConsumer setNormal(float x, float y, float z);

    VertexConsumer setLineWidth(float width);

    /** Adds a vertex transformed by the pose. */
    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        org.joml.Vector3f v = pose.pose().transformPosition(x, y, z, new org.joml.Vector3f());
        return addVertex(v.x, v.y, v.z);
    }

    /** Sets a normal rotated by the pose. */
    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        org.joml.Vector3f n = pose.normal().transform(x, y, z, new org.joml.Vector3f());
        return setNormal(n.x, n.y, n.z);
    }

    /** A consumer counting the vertices it is given and dropping them. */
    final class Counting implements VertexConsumer {
        private int vertices;

        public int vertices() {
            return vertices;
        }

        @Override public VertexConsumer addVertex(float x, float y, float z) {
            vertices++;
            return this;
        }

        @Override public VertexConsumer setColor(int argb) {
            return this;
        }

        @Override public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }

        @Override public VertexConsumer setLineWidth(float width) {
            return this;
        }
    }
}
