// Stand-in for Minecraft's BlockEntityRenderer: draws a block entity itself; the stand-in game draws nothing.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

public interface BlockEntityRenderer<T extends BlockEntity> {
}
