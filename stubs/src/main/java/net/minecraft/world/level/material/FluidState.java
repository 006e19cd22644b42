// Stand-in for Minecraft's FluidState: the host's worlds hold no fluid, so every cell has the empty one.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState();

    private FluidState() {
    }

    public boolean isEmpty() {
        return this == EMPTY;
    }

    public boolean isSource() {
        return false;
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return Shapes.empty();
    }
}
