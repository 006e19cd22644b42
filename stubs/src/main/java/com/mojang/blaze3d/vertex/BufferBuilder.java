// Stand-in for Minecraft's BufferBuilder: keeps the positions of the line vertices drawn into it, in order.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

public final class BufferBuilder implements VertexConsumer {
    private final List<float[]> vertices = new ArrayList<>();

    @Override
    public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        vertices.add(new float[] {x, y, z});
        return this;
    }

    @Override
    public VertexConsumer setColor(float red, float green, float blue, float alpha) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(PoseStack.Pose pose, float normalX, float normalY, float normalZ) {
        return this;
    }

    public List<float[]> vertices() {
        return vertices;
    }

    /**
     * Two vertices make one line.
     */
    public int lineCount() {
        return vertices.size() / 2;
    }
}
