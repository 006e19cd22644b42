// Stand-in for Minecraft's DoubleBlockHalf: the two halves of a two-block-tall block.
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf {
    UPPER,
    LOWER
}
