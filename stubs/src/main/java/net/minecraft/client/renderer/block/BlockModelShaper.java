// Stand-in for Minecraft's BlockModelShaper: the baked model of each block state.
package net.minecraft.client.renderer.block;

import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockModelShaper {
    private static final BakedModel MISSING = new SimpleBakedModel(Map.of(), List.of());

    private final Map<BlockState, BakedModel> models;

    public BlockModelShaper(Map<BlockState, BakedModel> models) {
        this.models = Map.copyOf(models);
    }

    /**
     * A state that was baked without a model gets an empty one.
     */
    public BakedModel getBlockModel(BlockState state) {
        return models.getOrDefault(state, MISSING);
    }
}
