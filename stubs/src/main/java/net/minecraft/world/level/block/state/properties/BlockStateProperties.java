// Stand-in for Minecraft's BlockStateProperties: the shared properties the mod reads.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

import net.minecraft.core.Direction;

public final class BlockStateProperties {
    public static final Property<Direction> HORIZONTAL_FACING = new Property<>("facing", Direction.class,
            List.of(Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST));
    /**
     * A bed built by this stub's Block starts at HEAD; Minecraft's bed defaults to FOOT.
     */
    public static final Property<BedPart> BED_PART = new Property<>("part", BedPart.class, List.of(BedPart.values()));
    public static final Property<DoubleBlockHalf> DOUBLE_BLOCK_HALF = new Property<>("half", DoubleBlockHalf.class,
            List.of(DoubleBlockHalf.values()));

    private BlockStateProperties() {
    }
}
