// Stand-in for Minecraft's ModelManager: the result of one model bake.
package net.minecraft.client.resources.model;

import java.util.Map;

import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.world.level.block.state.BlockState;

public final class ModelManager {
    private final BlockModelShaper blockModelShaper;

    /**
     * Given baked models; Minecraft's ModelManager bakes them on reload.
     */
    public ModelManager(Map<BlockState, BakedModel> blockModels) {
        this.blockModelShaper = new BlockModelShaper(blockModels);
    }

    public BlockModelShaper getBlockModelShaper() {
        return blockModelShaper;
    }
}
