// Stand-in for Minecraft's built-in registries: the block registry, filled by the host.
package net.minecraft.core.registries;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    public static final BlockRegistry BLOCK = new BlockRegistry();

    private BuiltInRegistries() {
    }

    public static final class BlockRegistry {
        private final Map<Block, ResourceLocation> keys = new IdentityHashMap<>();

        private BlockRegistry() {
        }

        public synchronized <T extends Block> T register(ResourceLocation id, T block) {
            keys.put(block, id);
            return block;
        }

        /**
         * Null for a block that was never registered.
         */
        public synchronized ResourceLocation getKey(Block block) {
            return keys.get(block);
        }
    }
}
