// Stand-in for Minecraft's Block: a block type with its shapes, render shape and state properties.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block {
    public static final Block AIR = new Block(Shapes.empty(), Shapes.empty(), RenderShape.INVISIBLE);

    private final VoxelShape shape;
    private final VoxelShape collisionShape;
    private final RenderShape renderShape;
    private final BlockState defaultState;

    /**
     * The outline shape, the collision shape and the render shape hold for every state; each
     * property starts at its first value.
     */
    public Block(VoxelShape shape, VoxelShape collisionShape, RenderShape renderShape, Property<?>... properties) {
        this.shape = shape;
        this.collisionShape = collisionShape;
        this.renderShape = renderShape;
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : properties) {
            values.put(property, property.getPossibleValues().getFirst());
        }
        this.defaultState = new BlockState(this, values);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public VoxelShape getShape() {
        return shape;
    }

    public VoxelShape getCollisionShape() {
        return collisionShape;
    }

    public RenderShape getRenderShape() {
        return renderShape;
    }
}
