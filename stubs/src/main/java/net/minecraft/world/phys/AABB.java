// Stand-in for Minecraft's AABB: an axis-aligned box, with the slab clip that shapes use.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class AABB {
    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    public AABB move(Vec3 offset) {
        return new AABB(minX + offset.x, minY + offset.y, minZ + offset.z, maxX + offset.x, maxY + offset.y, maxZ + offset.z);
    }

    /**
     * Where the segment from start to end first enters this box, and through which face; null when
     * it misses or starts inside.
     */
    public BlockHitResult clipEntry(Vec3 start, Vec3 end, BlockPos pos) {
        double[] from = {start.x, start.y, start.z};
        double[] delta = {end.x - start.x, end.y - start.y, end.z - start.z};
        double[] min = {minX, minY, minZ};
        double[] max = {maxX, maxY, maxZ};
        Direction[][] faces = {{Direction.WEST, Direction.EAST}, {Direction.DOWN, Direction.UP}, {Direction.NORTH, Direction.SOUTH}};
        double enter = 0.0D;
        double exit = 1.0D;
        Direction face = null;
        for (int axis = 0; axis < 3; axis++) {
            if (delta[axis] == 0.0D) {
                if (from[axis] < min[axis] || from[axis] > max[axis]) {
                    return null;
                }
                continue;
            }
            double near = ((delta[axis] > 0.0D ? min[axis] : max[axis]) - from[axis]) / delta[axis];
            double far = ((delta[axis] > 0.0D ? max[axis] : min[axis]) - from[axis]) / delta[axis];
            if (near > enter) {
                enter = near;
                face = faces[axis][delta[axis] > 0.0D ? 0 : 1];
            }
            exit = Math.min(exit, far);
            if (enter > exit) {
                return null;
            }
        }
        // The game's AABB.clip gives an Optional point, but this stub's clipEntry gives null on a
        // miss and otherwise a BlockHitResult that carries the entry face and pos.
        return face == null ? null : new BlockHitResult(start.add(end.subtract(start).scale(enter)), face, pos, false);
    }
}
