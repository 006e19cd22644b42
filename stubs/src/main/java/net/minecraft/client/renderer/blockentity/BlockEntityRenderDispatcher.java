// Stand-in for Minecraft's BlockEntityRenderDispatcher: the renderer registered for each kind of block entity.
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.entity.BlockEntity;

public final class BlockEntityRenderDispatcher {
    private final Map<Class<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();

    public synchronized <T extends BlockEntity> void register(Class<T> type, BlockEntityRenderer<T> renderer) {
        renderers.put(type, renderer);
    }

    /**
     * Null when the block entity's kind has no renderer.
     */
    @SuppressWarnings("unchecked")
    public synchronized <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E blockEntity) {
        return (BlockEntityRenderer<E>) renderers.get(blockEntity.getClass());
    }
}
