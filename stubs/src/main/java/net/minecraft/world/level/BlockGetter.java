// Stand-in for Minecraft's BlockGetter: read access to blocks, and the game's block ray-cast.
package net.minecraft.world.level;

import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.model.data.ModelData;

public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    BlockEntity getBlockEntity(BlockPos pos);

    /**
     * NeoForge's extension: the model data of the block entity at pos.
     */
    default ModelData getModelData(BlockPos pos) {
        return ModelData.EMPTY;
    }

    /**
     * The nearest block or fluid hit along the context's segment, cell by cell in ray order.
     */
    default BlockHitResult clip(ClipContext context) {
        return traverseBlocks(context.getFrom(), context.getTo(), context, (clipContext, pos) -> {
            BlockState state = getBlockState(pos);
            FluidState fluid = getFluidState(pos);
            Vec3 from = clipContext.getFrom();
            Vec3 to = clipContext.getTo();
            BlockHitResult blockHit = clipWithInteractionOverride(from, to, pos, clipContext.getBlockShape(state, this, pos), state);
            BlockHitResult fluidHit = clipContext.getFluidShape(fluid, this, pos).clip(from, to, pos);
            double blockDistance = blockHit == null ? Double.MAX_VALUE : from.distanceToSqr(blockHit.getLocation());
            double fluidDistance = fluidHit == null ? Double.MAX_VALUE : from.distanceToSqr(fluidHit.getLocation());
            return blockDistance <= fluidDistance ? blockHit : fluidHit;
        }, clipContext -> {
            Vec3 back = clipContext.getFrom().subtract(clipContext.getTo());
            return BlockHitResult.miss(clipContext.getTo(), Direction.getNearest(back.x, back.y, back.z), BlockPos.containing(clipContext.getTo()));
        });
    }

    /**
     * The hit on the block's shape, with its face taken from the interaction shape when that is
     * hit first.
     */
    default BlockHitResult clipWithInteractionOverride(Vec3 from, Vec3 to, BlockPos pos, VoxelShape shape, BlockState state) {
        BlockHitResult hit = shape.clip(from, to, pos);
        if (hit != null) {
            BlockHitResult override = state.getInteractionShape(this, pos).clip(from, to, pos);
            if (override != null && override.getLocation().subtract(from).lengthSqr() < hit.getLocation().subtract(from).lengthSqr()) {
                return hit.withDirection(override.getDirection());
            }
        }
        return hit;
    }

    /**
     * Visits every cell the segment crosses, in order, and returns the first non-null result of
     * the visitor, or onMiss's result.
     */
    static <T, C> T traverseBlocks(Vec3 from, Vec3 to, C context, BiFunction<C, BlockPos, T> visitor, Function<C, T> onMiss) {
        if (from.equals(to)) {
            return onMiss.apply(context);
        }
        double startX = from.x;
        double startY = from.y;
        double startZ = from.z;
        int x = (int) Math.floor(startX);
        int y = (int) Math.floor(startY);
        int z = (int) Math.floor(startZ);
        T first = visitor.apply(context, new BlockPos(x, y, z));
        if (first != null) {
            return first;
        }
        double dx = to.x - startX;
        double dy = to.y - startY;
        double dz = to.z - startZ;
        int stepX = (int) Math.signum(dx);
        int stepY = (int) Math.signum(dy);
        int stepZ = (int) Math.signum(dz);
        // How far along the segment one whole cell is on each axis, and where the next face is.
        double deltaX = stepX == 0 ? Double.MAX_VALUE : stepX / dx;
        double deltaY = stepY == 0 ? Double.MAX_VALUE : stepY / dy;
        double deltaZ = stepZ == 0 ? Double.MAX_VALUE : stepZ / dz;
        double nextX = stepX == 0 ? Double.MAX_VALUE : deltaX * (stepX > 0 ? 1.0D - (startX - Math.floor(startX)) : startX - Math.floor(startX));
        double nextY = stepY == 0 ? Double.MAX_VALUE : deltaY * (stepY > 0 ? 1.0D - (startY - Math.floor(startY)) : startY - Math.floor(startY));
        double nextZ = stepZ == 0 ? Double.MAX_VALUE : deltaZ * (stepZ > 0 ? 1.0D - (startZ - Math.floor(startZ)) : startZ - Math.floor(startZ));
        while (nextX <= 1.0D || nextY <= 1.0D || nextZ <= 1.0D) {
            if (nextX < nextY && nextX < nextZ) {
                x += stepX;
                nextX += deltaX;
            } else if (nextY < nextZ) {
                y += stepY;
                nextY += deltaY;
            } else {
                z += stepZ;
                nextZ += deltaZ;
            }
            T result = visitor.apply(context, new BlockPos(x, y, z));
            if (result != null) {
                return result;
            }
        }
        return onMiss.apply(context);
    }
}
