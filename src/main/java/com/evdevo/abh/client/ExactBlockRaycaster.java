/*
 * Casts block rays cell by cell in vanilla traversal order, testing each cell against
 * model-derived hitboxes instead of only the block's vanilla shape. Each cell merges three
 * candidates and returns the nearest: a vanilla shape hit, a model hit (including model parts that
 * reach in from blocks up to two cells above or below), and a fluid hit. The config decides which
 * block states keep their vanilla shape and whether neighbouring model parts are searched.
 * Projectile mode skips model hitboxes wherever the context's vanilla block shape is empty. If no
 * cell yields a hit, the result is a miss at the segment's end.
 */
package com.evdevo.abh.client;

import com.evdevo.abh.client.config.AccurateBlockHitboxesConfig;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Mirrors vanilla block traversal order while replacing the assumed cell bounds with real hitboxes. */
public final class ExactBlockRaycaster {
    /**
     * How many cells above and below the current one are searched for models that reach into it,
     * so two gives four neighbour cells.
     */
    private static final int VERTICAL_OVERHANG_SEARCH = 2;
    /**
     * Slack on each cell face, so a hit lying exactly on a face shared by two cells counts as
     * inside both.
     */
    private static final double CELL_EPSILON = 1.0E-7D;

    private ExactBlockRaycaster() {
    }

    public static BlockHitResult clip(BlockGetter level, ClipContext context) {
        return clip(level, context, false);
    }

    public static BlockHitResult clipForProjectile(BlockGetter level, ClipContext context) {
        return clip(level, context, true);
    }

    /**
     * Per-cell results come from clipAt; a null result lets traversal continue to the next cell,
     * and miss supplies the result when the end is reached.
     */
    private static BlockHitResult clip(BlockGetter level, ClipContext context, boolean projectileMode) {
        return BlockGetter.traverseBlocks(context.getFrom(), context.getTo(), context, (clipContext, position) ->
                clipAt(level, clipContext, position, projectileMode), ExactBlockRaycaster::miss);
    }

    private static BlockHitResult clipAt(
            BlockGetter level,
            ClipContext context,
            BlockPos position,
            boolean projectileMode
    ) {
        BlockState state = level.getBlockState(position);
        FluidState fluid = level.getFluidState(position);
        Vec3 start = context.getFrom();
        Vec3 end = context.getTo();
        VoxelShape vanillaShape = context.getBlockShape(state, level, position);
        // In projectile mode, a cell whose context shape is empty gets no model hitbox of its own,
        // so blocks with no collision stay passable.
        Optional<ModelShapeManager.PositionedHitbox> currentHitbox =
                projectileMode && vanillaShape.isEmpty() ? Optional.empty() : ModelShapeManager.getHitbox(level, position);
        boolean vanillaCurrent = AccurateBlockHitboxesConfig.usesVanillaHitbox(state);

        // When this cell has a model hitbox and is not configured for vanilla, the vanilla clip is
        // skipped and the model alone decides. Otherwise the vanilla result, with its interaction
        // override, is the baseline the model hit must beat.
        BlockHitResult nearest = currentHitbox.isPresent() && !vanillaCurrent ? null :
                level.clipWithInteractionOverride(start, end, position, vanillaShape, state);
        // This runs even when currentHitbox is empty, because neighbouring models can still reach
        // into this cell.
        BlockHitResult modelHit = vanillaCurrent ? null : clipModelsAtCell(
                level, context, start, end, position, currentHitbox, projectileMode);
        if (modelHit != null) {
            modelHit = applyInteractionOverride(level, start, end, modelHit);
            if (nearest == null || modelHit.getLocation().distanceToSqr(start) < nearest.getLocation().distanceToSqr(start)) {
                nearest = modelHit;
            }
        }

        // Fluid is clipped separately. On equal distance the block hit wins, and when neither hits
        // the cell returns null.
        VoxelShape fluidShape = context.getFluidShape(fluid, level, position);
        BlockHitResult fluidHit = fluidShape.clip(start, end, position);
        double blockDistance = nearest == null ? Double.MAX_VALUE : start.distanceToSqr(nearest.getLocation());
        double fluidDistance = fluidHit == null ? Double.MAX_VALUE : start.distanceToSqr(fluidHit.getLocation());
        return blockDistance <= fluidDistance ? nearest : fluidHit;
    }

    /**
     * Gathers model hits that land inside this cell, first from the cell's own hitbox, then
     * optionally from neighbours. The search order is below 1, above 1, below 2, above 2, and the
     * nearest hit is kept.
     */
    private static BlockHitResult clipModelsAtCell(
            BlockGetter level,
            ClipContext context,
            Vec3 start,
            Vec3 end,
            BlockPos position,
            Optional<ModelShapeManager.PositionedHitbox> currentHitbox,
            boolean projectileMode
    ) {
        // Holds hitbox origins already clipped for this cell, so a hitbox shared by several
        // positions is tested once.
        Set<BlockPos> tested = new HashSet<>();
        BlockHitResult nearest = clipPositioned(start, end, currentHitbox, position, tested, null);
        if (!AccurateBlockHitboxesConfig.get().includeAdditionalPartsOfABlock) {
            return nearest;
        }

        for (int distance = 1; distance <= VERTICAL_OVERHANG_SEARCH; distance++) {
            nearest = clipModel(level, context, start, end, position.below(distance), position, tested, nearest, projectileMode);
            nearest = clipModel(level, context, start, end, position.above(distance), position, tested, nearest, projectileMode);
        }
        return nearest;
    }

    /**
     * Clips the model of the block at source, but accepts only hits inside the target cell.
     */
    private static BlockHitResult clipModel(
            BlockGetter level,
            ClipContext context,
            Vec3 start,
            Vec3 end,
            BlockPos source,
            BlockPos target,
            Set<BlockPos> tested,
            BlockHitResult nearest,
            boolean projectileMode
    ) {
        // The condition reads as (projectile and empty shape) or vanilla-configured; either case
        // leaves source's model out.
        if (projectileMode && context.getBlockShape(level.getBlockState(source), level, source).isEmpty()
                || AccurateBlockHitboxesConfig.usesVanillaHitbox(level.getBlockState(source))) {
            return nearest;
        }
        Optional<ModelShapeManager.PositionedHitbox> positioned =
                ModelShapeManager.getHitbox(level, source);
        return clipPositioned(start, end, positioned, target, tested, nearest);
    }

    /**
     * Returns the nearer of nearest and this hitbox's in-cell hit. An absent hitbox or an origin
     * already in tested leaves nearest unchanged.
     */
    private static BlockHitResult clipPositioned(
            Vec3 start,
            Vec3 end,
            Optional<ModelShapeManager.PositionedHitbox> positioned,
            BlockPos target,
            Set<BlockPos> tested,
            BlockHitResult nearest
    ) {
        if (positioned.isEmpty() || !tested.add(positioned.get().origin())) {
            return nearest;
        }
        // Only hits inside the target cell are taken, so a nearer hit outside it cannot hide one
        // inside it; the cell containing that hit reports it if it searches this hitbox.
        BlockHitResult hit = positioned.get().clip(start, end, location -> isInsideCell(location, target));
        if (hit == null) {
            return nearest;
        }
        return nearest == null || hit.getLocation().distanceToSqr(start) < nearest.getLocation().distanceToSqr(start)
                ? hit : nearest;
    }

    /**
     * The model hit keeps its location, but if the block's interaction shape is struck sooner, the
     * reported face comes from that shape.
     */
    private static BlockHitResult applyInteractionOverride(BlockGetter level, Vec3 start, Vec3 end, BlockHitResult modelHit) {
        BlockPos position = modelHit.getBlockPos();
        BlockState state = level.getBlockState(position);
        BlockHitResult override = state.getInteractionShape(level, position).clip(start, end, position);
        return override != null && override.getLocation().distanceToSqr(start)
                < modelHit.getLocation().distanceToSqr(start) ? modelHit.withDirection(override.getDirection()) : modelHit;
    }

    /**
     * Bounds are inclusive with CELL_EPSILON slack. For example, x = 5.0 passes for both the cell
     * at x 4 and the cell at x 5.
     */
    private static boolean isInsideCell(Vec3 location, BlockPos position) {
        return location.x >= position.getX() - CELL_EPSILON && location.x <= position.getX() + 1.0D + CELL_EPSILON
                && location.y >= position.getY() - CELL_EPSILON && location.y <= position.getY() + 1.0D + CELL_EPSILON
                && location.z >= position.getZ() - CELL_EPSILON && location.z <= position.getZ() + 1.0D + CELL_EPSILON;
    }

    /**
     * The face is the axis nearest to the vector from end back to start, so a ray heading +x
     * reports WEST. The position is the cell holding the end point.
     */
    private static BlockHitResult miss(ClipContext context) {
        Vec3 direction = context.getFrom().subtract(context.getTo());
        return BlockHitResult.miss(context.getTo(), Direction.getNearest(direction.x, direction.y, direction.z), BlockPos.containing(context.getTo()));
    }
}
