// Stand-in for Minecraft's LevelRenderer: draws the outline of the block under the crosshair.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Draws the targeted block's outline as translucent black lines around each box of its shape,
 * counting every call, which the game does not.
 */
public class LevelRenderer {
    private final Level level;
    // How many outlines the game drew itself; a mod that draws its own outline cancels before this counts.
    private int vanillaOutlines;

    public LevelRenderer(Level level) {
        this.level = level;
    }

    /**
     * The vanilla outline: the twelve edges of each box of the state's shape, as lines relative to
     * the camera.
     */
    public void renderHitOutline(PoseStack poseStack, VertexConsumer consumer, Entity entity, double cameraX, double cameraY,
                                 double cameraZ, BlockPos pos, BlockState state) {
        vanillaOutlines++;
        PoseStack.Pose pose = poseStack.last();
        double x = pos.getX() - cameraX;
        double y = pos.getY() - cameraY;
        double z = pos.getZ() - cameraZ;
        // Box by box, shared edges come out twice; the game walks the merged shape's edges once.
        for (AABB box : state.getShape(level, pos, CollisionContext.of(entity)).toAabbs()) {
            double[] xs = {box.minX, box.maxX};
            double[] ys = {box.minY, box.maxY};
            double[] zs = {box.minZ, box.maxZ};
            for (int a = 0; a < 2; a++) {
                for (int b = 0; b < 2; b++) {
                    line(pose, consumer, x + xs[0], y + ys[a], z + zs[b], x + xs[1], y + ys[a], z + zs[b]);
                    line(pose, consumer, x + xs[a], y + ys[0], z + zs[b], x + xs[a], y + ys[1], z + zs[b]);
                    line(pose, consumer, x + xs[a], y + ys[b], z + zs[0], x + xs[a], y + ys[b], z + zs[1]);
                }
            }
        }
    }

    public int vanillaOutlines() {
        return vanillaOutlines;
    }

    private static void line(PoseStack.Pose pose, VertexConsumer consumer, double x1, double y1, double z1, double x2, double y2, double z2) {
        float length = (float) Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1) + (z2 - z1) * (z2 - z1));
        float normalX = (float) (x2 - x1) / length;
        float normalY = (float) (y2 - y1) / length;
        float normalZ = (float) (z2 - z1) / length;
        consumer.addVertex(pose, (float) x1, (float) y1, (float) z1).setColor(0.0F, 0.0F, 0.0F, 0.4F).setNormal(pose, normalX, normalY, normalZ);
        consumer.addVertex(pose, (float) x2, (float) y2, (float) z2).setColor(0.0F, 0.0F, 0.0F, 0.4F).setNormal(pose, normalX, normalY, normalZ);
    }
}
