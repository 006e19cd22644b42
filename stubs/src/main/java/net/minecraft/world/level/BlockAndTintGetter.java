// Stand-in for Minecraft's BlockAndTintGetter: a block getter that can give render context.
package net.minecraft.world.level;

public interface BlockAndTintGetter extends BlockGetter {
}
