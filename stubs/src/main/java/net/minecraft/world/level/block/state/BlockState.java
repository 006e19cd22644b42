// Stand-in for Minecraft's BlockState: a block with one value for each of its properties, equal by value.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Map.copyOf(values);
    }

    public Block getBlock() {
        return block;
    }

    public Map<Property<?>, Comparable<?>> getValues() {
        return values;
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        if (!hasProperty(property)) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + this);
        }
        return property.getValueClass().cast(values.get(property));
    }

    public <T extends Comparable<T>> BlockState setValue(Property<T> property, T value) {
        if (!hasProperty(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + this);
        }
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return new BlockState(block, changed);
    }

    public RenderShape getRenderShape() {
        return block.getRenderShape();
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return getShape(level, pos, CollisionContext.empty());
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return block.getShape();
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return block.getCollisionShape();
    }

    /**
     * The host's blocks have no separate interaction shape.
     */
    public VoxelShape getInteractionShape(BlockGetter level, BlockPos pos) {
        return Shapes.empty();
    }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        VoxelShape collision = getCollisionShape(level, pos, CollisionContext.empty());
        // Requires exactly one unit box, where Minecraft also counts several boxes that together
        // fill the cell as a full block.
        if (collision.toAabbs().size() != 1) {
            return false;
        }
        AABB box = collision.toAabbs().getFirst();
        return box.minX == 0.0D && box.minY == 0.0D && box.minZ == 0.0D && box.maxX == 1.0D && box.maxY == 1.0D && box.maxZ == 1.0D;
    }

    /**
     * The seed that picks a position's random model variant.
     */
    public long getSeed(BlockPos pos) {
        // Not Minecraft's seed formula, so the variants picked need not match the game's.
        return pos.hashCode() * 0x9E3779B97F4A7C15L;
    }

    /**
     * The host's blocks are drawn at the grid position, without a random offset.
     */
    public Vec3 getOffset(BlockGetter level, BlockPos pos) {
        return Vec3.ZERO;
    }

    @Override
    public boolean equals(Object other) {
        // Equal by block and values, and setValue builds a fresh state, whereas Minecraft shares
        // one instance per value set and compares states by identity.
        return other instanceof BlockState state && state.block == block && state.values.equals(values);
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(block) * 31 + values.hashCode();
    }

    @Override
    public String toString() {
        return "Block" + values;
    }
}
