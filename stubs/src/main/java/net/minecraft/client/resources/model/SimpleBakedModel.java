// Stand-in for Minecraft's SimpleBakedModel: fixed quad lists, culled by side or unculled.
package net.minecraft.client.resources.model;

import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public final class SimpleBakedModel implements BakedModel {
    private final Map<Direction, List<BakedQuad>> culledFaces;
    private final List<BakedQuad> unculledFaces;

    public SimpleBakedModel(Map<Direction, List<BakedQuad>> culledFaces, List<BakedQuad> unculledFaces) {
        this.culledFaces = Map.copyOf(culledFaces);
        this.unculledFaces = List.copyOf(unculledFaces);
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType renderType) {
        return side == null ? unculledFaces : culledFaces.getOrDefault(side, List.of());
    }
}
