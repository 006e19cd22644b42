// Stand-in for Minecraft's VoxelShape: a union of boxes in block-local coordinates.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    /**
     * The nearest hit of the segment on the boxes placed at pos, or null. A segment that starts
     * inside a box hits there, marked inside.
     */
    public BlockHitResult clip(Vec3 start, Vec3 end, BlockPos pos) {
        Vec3 offset = new Vec3(pos.getX(), pos.getY(), pos.getZ());
        BlockHitResult nearest = null;
        for (AABB box : boxes) {
            AABB placed = box.move(offset);
            if (start.x > placed.minX && start.x < placed.maxX && start.y > placed.minY && start.y < placed.maxY
                    && start.z > placed.minZ && start.z < placed.maxZ) {
                Vec3 delta = end.subtract(start);
                return new BlockHitResult(start, Direction.getNearest(-delta.x, -delta.y, -delta.z), pos, true);
            }
            BlockHitResult hit = placed.clipEntry(start, end, pos);
            if (hit != null && (nearest == null || start.distanceToSqr(hit.getLocation()) < start.distanceToSqr(nearest.getLocation()))) {
                nearest = hit;
            }
        }
        return nearest;
    }
}
