/*
 * Turns the block at a position into a hitbox built from its baked model geometry, or from block
 * shapes for beds, and caches the results. getHitbox reads the state, groups it with its other
 * half when seamless connection is on, and prepares each part's model, seed, offset and model data
 * into a key. On a miss it captures geometry through ModelGeometryBuilder, filters it against the
 * config and builds a ModelHitbox. Three LRU caches and the warned-state set are shared static
 * state guarded by the class monitor, and all caches are emptied on a model bake or config change.
 * Every write first checks that the model manager captured at the start of the request is still
 * current.
 */
package com.evdevo.abh.client;

import static net.minecraft.world.level.block.state.properties.BlockStateProperties.BED_PART;
import static net.minecraft.world.level.block.state.properties.BlockStateProperties.DOUBLE_BLOCK_HALF;
import static net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING;

import com.evdevo.abh.AccurateBlockHitboxes;
import com.evdevo.abh.client.config.AccurateBlockHitboxesConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

public final class ModelShapeManager {
    /**
     * Entry limits for the three LRU caches; each map evicts its least recently accessed entry
     * once it grows one past its limit.
     */
    private static final int REQUEST_CACHE_SIZE = 4096;
    private static final int SHAPE_REQUEST_CACHE_SIZE = 256;
    private static final int GEOMETRY_CACHE_SIZE = 1024;

    /**
     * Maps a full group key to its outcome, empty results included, so a repeat request for a
     * block that gets no hitbox skips capture.
     */
    private static final Map<RequestKey, CachedRequest> REQUEST_CACHE = lruCache(REQUEST_CACHE_SIZE);
    /**
     * A present key mapped to Optional.empty() is a cached negative, while a null from get means
     * the key is missing.
     */
    private static final Map<ShapeRequestKey, Optional<ModelHitbox>> SHAPE_REQUEST_CACHE =
            lruCache(SHAPE_REQUEST_CACHE_SIZE);
    /**
     * Shares built hitboxes between requests whose captured geometry and animation signature
     * match, such as the same model placed at many positions.
     */
    private static final Map<GeometryCacheKey, ModelHitbox> GEOMETRY_CACHE = lruCache(GEOMETRY_CACHE_SIZE);
    /**
     * Identity set of states already logged, so each failing state warns once until the next bake.
     */
    private static final Set<BlockState> WARNED_STATES = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Null until the first bake completes, and getHitbox returns empty while it is null; it is
     * volatile so the lock-free read in getHitbox sees the latest bake.
     */
    private static volatile ModelManager modelManager;

    private ModelShapeManager() {}

    /**
     * Swaps the model manager and clears all caches under one lock, so no reader sees the new
     * manager alongside old entries.
     */
    public static void onModelsBaked(ModelEvent.BakingCompleted event) {
        synchronized (ModelShapeManager.class) {
            modelManager = event.getModelManager();
            REQUEST_CACHE.clear();
            SHAPE_REQUEST_CACHE.clear();
            GEOMETRY_CACHE.clear();
            WARNED_STATES.clear();
        }
    }

    /**
     * Leaves the warned states and the model manager as they are, because only the filters that
     * feed the cached results change.
     */
    public static void onConfigChanged() {
        synchronized (ModelShapeManager.class) {
            REQUEST_CACHE.clear();
            SHAPE_REQUEST_CACHE.clear();
            GEOMETRY_CACHE.clear();
        }
    }

    /**
     * The passed state is not used; the state is read again from the level at pos.
     */
    static Optional<PositionedHitbox> getHitbox(BlockState state, BlockGetter level, BlockPos pos) {
        return getHitbox(level, pos);
    }

    /**
     * Resolves the group, prepares every part, then checks the request cache before any capture
     * work. Capture and build run outside the lock, and each result, empty or not, is stored
     * through cacheRequest.
     */
    static Optional<PositionedHitbox> getHitbox(BlockGetter level, BlockPos pos) {
        ModelManager currentModelManager = modelManager;
        BlockState requestedState = level.getBlockState(pos);
        AccurateBlockHitboxesConfig config = AccurateBlockHitboxesConfig.get();
        // Gates on the config, on a completed bake and on the blacklist for the state that was
        // actually hit.
        if (!config.modEnabled || currentModelManager == null || AccurateBlockHitboxesConfig.isBlockBlacklisted(requestedState)) {
            return Optional.empty();
        }

        try {
            // With seamless connection off, each half of a door or bed is treated as its own
            // single block.
            BlockGroup group = config.seamlessBlockConnection ? resolveGroup(level, pos, requestedState) : singleBlockGroup(pos);
            // Only bed groups are shape based; they take the shape path under the 3D switch and
            // skip the render-shape check below.
            if (group.shapeBased) {
                return config.useOn3dBlocks ? getShapeHitbox(currentModelManager, level, group) : Optional.empty();
            }
            if (requestedState.getRenderShape() != RenderShape.MODEL) {
                return Optional.empty();
            }

            List<PreparedPart> preparedParts = new ArrayList<>(group.parts.size());
            List<PartKey> partKeys = new ArrayList<>(group.parts.size());
            for (BlockPos partPos : group.parts) {
                PreparedPart part = preparePart(currentModelManager, level, group.root, partPos);
                // One unusable part, for example the other half having a block-entity renderer,
                // makes the whole group return empty rather than falling back to a single block.
                if (part == null) {
                    return Optional.empty();
                }
                preparedParts.add(part);
                partKeys.add(part.key());
            }

            // The copied list keeps the key's equality fixed even though partKeys is a working
            // list.
            RequestKey requestKey = new RequestKey(List.copyOf(partKeys));
            CachedRequest cached;
            // The lock is needed even for reads, because an access-ordered LinkedHashMap reorders
            // its entries on get.
            synchronized (ModelShapeManager.class) {
                cached = REQUEST_CACHE.get(requestKey);
            }
            if (cached != null) {
                return position(refreshCachedRequest(currentModelManager, requestKey, cached, config.supportAnimatedTextures), group.root);
            }

            List<ModelGeometryBuilder.PlacedModel> placedModels = new ArrayList<>(preparedParts.size());
            for (PreparedPart part : preparedParts) {
                ModelGeometryBuilder.CapturedModel captured =
                        ModelGeometryBuilder.capture(part.model, part.state, part.modelData, part.seed);
                // A capture failure is cached as an empty result, so later requests for the same
                // key return quickly.
                if (captured == null) {
                    return cacheRequest(currentModelManager, requestKey, Optional.empty(), group.root);
                }
                // The part's offset is added to its root-relative position, e.g. relative (0,1,0)
                // with offset (0.1,0,-0.2) gives a translation of (0.1,1,-0.2).
                Vec3 translation = new Vec3(
                        part.relativePos.getX() + part.offset.x,
                        part.relativePos.getY() + part.offset.y,
                        part.relativePos.getZ() + part.offset.z);
                placedModels.add(new ModelGeometryBuilder.PlacedModel(captured, translation, part.relativePos));
            }
            ModelGeometryBuilder.CapturedModel capturedModel = ModelGeometryBuilder.CapturedModel.combine(placedModels);
            if (capturedModel == null) {
                return cacheRequest(currentModelManager, requestKey, Optional.empty(), group.root);
            }
            // When the config excludes additional parts and the model mixes pixel parts with other
            // geometry, the pixel parts are dropped; if nothing is left, the result is empty.
            if (!config.includeAdditionalPartsOfABlock && capturedModel.hasPixelParts() && capturedModel.hasNonPixelParts()) {
                capturedModel = capturedModel.withoutPixelParts();
                if (capturedModel == null) {
                    return cacheRequest(currentModelManager, requestKey, Optional.empty(), group.root);
                }
            }
            // The check runs after pixel parts are removed, so a mixed model that is left with
            // non-pixel geometry is judged by the 3D switch.
            if (!isEnabledForModel(capturedModel, config)) {
                return cacheRequest(currentModelManager, requestKey, Optional.empty(), group.root);
            }
            // A lone full-cube block whose model is a plain unit cube gets no custom hitbox, so
            // renderHitbox reports false for it.
            if (group.parts.size() == 1 && requestedState.isCollisionShapeFullBlock(level, pos) && capturedModel.isSimpleUnitCube()) {
                return cacheRequest(currentModelManager, requestKey, Optional.empty(), group.root);
            }
            // A signature of 0 stands for a non-animated result, both in the geometry key and in
            // the stored request.
            long animationSignature = config.supportAnimatedTextures ? capturedModel.animationSignature() : 0L;
            ModelHitbox hitbox = getOrBuildHitbox(currentModelManager, capturedModel, animationSignature, config.supportAnimatedTextures);
            // The captured model is kept only when the signature is non-zero, which is what lets
            // refreshCachedRequest rebuild the hitbox when the texture frame changes.
            return cacheRequest(
                    currentModelManager,
                    requestKey,
                    new CachedRequest(Optional.of(hitbox), animationSignature == 0 ? null : capturedModel, animationSignature),
                    group.root);
        } catch (RuntimeException exception) {
            // Any runtime failure during grouping, capture or build ends in an empty result, and
            // the warning is logged once per state.
            synchronized (ModelShapeManager.class) {
                if (WARNED_STATES.add(requestedState)) {
                    AccurateBlockHitboxes.LOGGER.warn("Could not create a model hitbox for {}", requestedState, exception);
                }
            }
            return Optional.empty();
        }
    }

    /**
     * Returns true only when a hitbox was drawn. The group root is the origin and no extra offset
     * is added.
     */
    public static boolean renderHitbox(BlockState state, BlockGetter level, BlockPos pos, PoseStack poseStack,
                                       VertexConsumer consumer, double cameraX, double cameraY, double cameraZ) {
        Optional<PositionedHitbox> positioned = getHitbox(state, level, pos);
        if (positioned.isEmpty()) {
            return false;
        }

        PositionedHitbox hitbox = positioned.get();
        hitbox.hitbox.render(poseStack, consumer, hitbox.origin, Vec3.ZERO, cameraX, cameraY, cameraZ);
        return true;
    }

    /**
     * Returns null when the part does not render as a model, is blacklisted, or has a block entity
     * with a registered renderer. Otherwise it gathers everything that feeds capture and the part
     * key.
     */
    private static PreparedPart preparePart(ModelManager modelManager, BlockGetter level, BlockPos root, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.getRenderShape() != RenderShape.MODEL || AccurateBlockHitboxesConfig.isBlockBlacklisted(state)) {
            return null;
        }
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity != null && Minecraft.getInstance().getBlockEntityRenderDispatcher().getRenderer(blockEntity) != null) {
            return null;
        }

        BakedModel model = modelManager.getBlockModelShaper().getBlockModel(state);
        // Seed and offset come from the part's own position, so the same state at different
        // positions can give different keys.
        long seed = state.getSeed(pos);
        Vec3 offset = state.getOffset(level, pos);
        ModelData modelData = level.getModelData(pos);
        // The model can refine its data only when the level is also a BlockAndTintGetter;
        // otherwise the level's raw model data is used as is.
        if (level instanceof BlockAndTintGetter renderLevel) {
            modelData = model.getModelData(renderLevel, pos, state, modelData);
        }
        // Positions are made relative to the root so the cache works at any location, e.g. root
        // (10,64,-3) and part (10,65,-3) give (0,1,0).
        BlockPos relativePos = new BlockPos(
                pos.getX() - root.getX(),
                pos.getY() - root.getY(),
                pos.getZ() - root.getZ());
        return new PreparedPart(state, model, modelData, seed, offset, relativePos);
    }

    /**
     * Builds bed hitboxes from block shapes placed at their relative positions, keyed only by
     * relative position and state, with no animation support.
     */
    private static Optional<PositionedHitbox> getShapeHitbox(ModelManager currentModelManager, BlockGetter level, BlockGroup group) {
        List<ShapePartKey> partKeys = new ArrayList<>(group.parts.size());
        List<ModelGeometryBuilder.PlacedShape> placedShapes = new ArrayList<>(group.parts.size());
        for (BlockPos partPos : group.parts) {
            BlockState state = level.getBlockState(partPos);
            if (AccurateBlockHitboxesConfig.isBlockBlacklisted(state)) {
                return Optional.empty();
            }
            BlockPos relativePos = new BlockPos(
                    partPos.getX() - group.root.getX(),
                    partPos.getY() - group.root.getY(),
                    partPos.getZ() - group.root.getZ());
            // Unlike preparePart, this path does not check render shape or block entities.
            VoxelShape shape = state.getShape(level, partPos);
            partKeys.add(new ShapePartKey(relativePos.getX(), relativePos.getY(), relativePos.getZ(), state));
            placedShapes.add(new ModelGeometryBuilder.PlacedShape(
                    shape,
                    new Vec3(relativePos.getX(), relativePos.getY(), relativePos.getZ()),
                    relativePos));
        }

        ShapeRequestKey requestKey = new ShapeRequestKey(List.copyOf(partKeys));
        // The lookup and the early return happen in one locked block; a cached empty Optional
        // positions to empty.
        synchronized (ModelShapeManager.class) {
            Optional<ModelHitbox> cached = SHAPE_REQUEST_CACHE.get(requestKey);
            if (cached != null) {
                return position(cached, group.root);
            }
        }

        ModelGeometryBuilder.CapturedModel capturedModel = ModelGeometryBuilder.captureShapes(placedShapes);
        if (capturedModel == null) {
            return cacheShapeRequest(currentModelManager, requestKey, Optional.empty(), group.root);
        }
        ModelHitbox hitbox = getOrBuildHitbox(currentModelManager, capturedModel, 0L, false);
        return cacheShapeRequest(currentModelManager, requestKey, Optional.of(hitbox), group.root);
    }

    /**
     * Returns the stored hitbox unless animation is on and a model was kept; then it recomputes
     * the signature and rebuilds when the frame has changed.
     */
    private static Optional<ModelHitbox> refreshCachedRequest(ModelManager currentModelManager, RequestKey requestKey,
                                                              CachedRequest cached, boolean animatedTextures) {
        if (!animatedTextures || cached.animatedModel == null) {
            return cached.hitbox;
        }
        long animationSignature = cached.animatedModel.animationSignature();
        // An unchanged signature means the current frame already matches the stored hitbox.
        if (animationSignature == cached.animationSignature) {
            return cached.hitbox;
        }
        ModelHitbox hitbox = getOrBuildHitbox(currentModelManager, cached.animatedModel, animationSignature, true);
        CachedRequest refreshed = new CachedRequest(Optional.of(hitbox), cached.animatedModel, animationSignature);
        synchronized (ModelShapeManager.class) {
            // The refreshed entry replaces the old one only if no bake happened in between; the
            // rebuilt hitbox is returned either way.
            if (modelManager == currentModelManager) {
                REQUEST_CACHE.put(requestKey, refreshed);
            }
        }
        return refreshed.hitbox;
    }

    /**
     * The check-then-build runs without holding the lock, so two threads may both build the same
     * key; the later put overwrites the earlier one.
     */
    private static ModelHitbox getOrBuildHitbox(ModelManager currentModelManager,
                                                ModelGeometryBuilder.CapturedModel capturedModel,
                                                long animationSignature,
                                                boolean animatedTextures) {
        // The animation signature is part of the key, so each texture frame of an animated model
        // gets its own entry.
        GeometryCacheKey geometryKey = new GeometryCacheKey(capturedModel.key(), animationSignature);
        ModelHitbox hitbox;
        synchronized (ModelShapeManager.class) {
            hitbox = GEOMETRY_CACHE.get(geometryKey);
        }
        if (hitbox != null) {
            return hitbox;
        }
        hitbox = capturedModel.build(animatedTextures);
        synchronized (ModelShapeManager.class) {
            // This stops a hitbox built from a model set that a rebake has replaced from entering
            // the cleared cache.
            if (modelManager == currentModelManager) {
                GEOMETRY_CACHE.put(geometryKey, hitbox);
            }
        }
        return hitbox;
    }

    /**
     * Beds are recognised by having both facing and bed-part properties; other blocks are grouped
     * only when they have a double-block half.
     */
    private static BlockGroup resolveGroup(BlockGetter level, BlockPos pos, BlockState state) {
        if (state.hasProperty(HORIZONTAL_FACING) && state.hasProperty(BED_PART)) {
            return resolveBedGroup(level, pos, state);
        }
        if (!state.hasProperty(DOUBLE_BLOCK_HALF)) {
            return singleBlockGroup(pos);
        }

        DoubleBlockHalf half = state.getValue(DOUBLE_BLOCK_HALF);
        // The lower half anchors the group, e.g. an upper half at y=65 gives lower y=64 and upper
        // y=65.
        BlockPos lower = (half == DoubleBlockHalf.LOWER ? pos : pos.below()).immutable();
        BlockPos upper = lower.above();
        BlockState lowerState = level.getBlockState(lower);
        BlockState upperState = level.getBlockState(upper);
        // Both positions must hold this same block with the matching halves; otherwise the block
        // stands alone.
        if (lowerState.getBlock() != state.getBlock() || upperState.getBlock() != state.getBlock()
                || !lowerState.hasProperty(DOUBLE_BLOCK_HALF) || !upperState.hasProperty(DOUBLE_BLOCK_HALF)
                || lowerState.getValue(DOUBLE_BLOCK_HALF) != DoubleBlockHalf.LOWER
                || upperState.getValue(DOUBLE_BLOCK_HALF) != DoubleBlockHalf.UPPER) {
            return singleBlockGroup(pos);
        }
        // The lower half comes first and is the root, so the part list, and with it the key, has
        // the same order whichever half was hit.
        return new BlockGroup(lower, List.of(lower, upper), false);
    }

    private static BlockGroup resolveBedGroup(BlockGetter level, BlockPos pos, BlockState state) {
        BedPart part = state.getValue(BED_PART);
        Direction facing = state.getValue(HORIZONTAL_FACING);
        // The foot is the root; with facing north and the head hit at z=0, the foot is at z=1 and
        // the head is foot.relative(north), back at z=0.
        BlockPos foot = (part == BedPart.FOOT ? pos : pos.relative(facing.getOpposite())).immutable();
        BlockPos head = foot.relative(facing);
        BlockState footState = level.getBlockState(foot);
        BlockState headState = level.getBlockState(head);
        if (footState.getBlock() != state.getBlock() || headState.getBlock() != state.getBlock()
                || !isBedPart(footState, BedPart.FOOT, facing) || !isBedPart(headState, BedPart.HEAD, facing)) {
            return singleBlockGroup(pos);
        }
        // Bed groups are marked shape based, so they go through getShapeHitbox.
        return new BlockGroup(foot, List.of(foot, head), true);
    }

    /**
     * Both halves must share the requested facing, so two unrelated beds placed next to each other
     * are not joined.
     */
    private static boolean isBedPart(BlockState state, BedPart part, Direction facing) {
        return state.hasProperty(BED_PART)
                && state.hasProperty(HORIZONTAL_FACING)
                && state.getValue(BED_PART) == part
                && state.getValue(HORIZONTAL_FACING) == facing;
    }

    /**
     * The position is made immutable because it is stored in the group and the key, and the
     * caller's position may be mutable.
     */
    private static BlockGroup singleBlockGroup(BlockPos pos) {
        BlockPos immutable = pos.immutable();
        return new BlockGroup(immutable, List.of(immutable), false);
    }

    /**
     * Pixel-only models follow the 2D switch and every other model follows the 3D switch.
     */
    private static boolean isEnabledForModel(ModelGeometryBuilder.CapturedModel model, AccurateBlockHitboxesConfig config) {
        return model.isPixelOnly() ? config.useOn2dBlocks : config.useOn3dBlocks;
    }

    /**
     * Stores a non-animated outcome with no captured model and a signature of 0.
     */
    private static Optional<PositionedHitbox> cacheRequest(ModelManager expectedModelManager, RequestKey key,
                                                           Optional<ModelHitbox> hitbox, BlockPos origin) {
        return cacheRequest(expectedModelManager, key, new CachedRequest(hitbox, null, 0L), origin);
    }

    private static Optional<PositionedHitbox> cacheRequest(ModelManager expectedModelManager, RequestKey key,
                                                           CachedRequest cached, BlockPos origin) {
        synchronized (ModelShapeManager.class) {
            // The store is skipped if a bake changed the manager mid-request, but the computed
            // result is still returned to the caller.
            if (modelManager == expectedModelManager) {
                REQUEST_CACHE.put(key, cached);
            }
        }
        return position(cached.hitbox, origin);
    }

    private static Optional<PositionedHitbox> cacheShapeRequest(ModelManager expectedModelManager, ShapeRequestKey key,
                                                                Optional<ModelHitbox> hitbox, BlockPos origin) {
        synchronized (ModelShapeManager.class) {
            if (modelManager == expectedModelManager) {
                SHAPE_REQUEST_CACHE.put(key, hitbox);
            }
        }
        return position(hitbox, origin);
    }

    /**
     * Hitboxes are cached in root-relative space; the world root is attached only here, per
     * request.
     */
    private static Optional<PositionedHitbox> position(Optional<ModelHitbox> hitbox, BlockPos origin) {
        return hitbox.map(value -> new PositionedHitbox(value, origin));
    }

    /**
     * Access order (the true flag) turns insertion eviction into least-recently-used eviction,
     * e.g. the 4097th request entry pushes out the one read longest ago.
     */
    private static <K, V> Map<K, V> lruCache(int maximumSize) {
        return new LinkedHashMap<>(maximumSize, 0.75F, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > maximumSize;
            }
        };
    }

    /**
     * Pairs a root-relative hitbox with its world root; clip passes no extra offset, as rendering
     * does.
     */
    record PositionedHitbox(ModelHitbox hitbox, BlockPos origin) {
        BlockHitResult clip(Vec3 start, Vec3 end, Predicate<Vec3> accept) {
            return hitbox.clip(start, end, origin, Vec3.ZERO, accept);
        }
    }

    /**
     * The root is the lower half or bed foot, and parts always lists the root first.
     */
    private record BlockGroup(BlockPos root, List<BlockPos> parts, boolean shapeBased) {}

    /**
     * The inputs to capture for one part, with its position already made relative to the group
     * root.
     */
    private record PreparedPart(BlockState state, BakedModel model, ModelData modelData,
                                long seed, Vec3 offset, BlockPos relativePos) {
        /**
         * Offsets are turned into raw bit patterns, so keys compare exact doubles.
         */
        private PartKey key() {
            return new PartKey(relativePos.getX(), relativePos.getY(), relativePos.getZ(), state, model, modelData,
                    seed, Double.doubleToLongBits(offset.x), Double.doubleToLongBits(offset.y),
                    Double.doubleToLongBits(offset.z));
        }
    }

    /**
     * Holds every input that can change captured geometry; model and model data compare by their
     * own equals.
     */
    private record PartKey(int relativeX, int relativeY, int relativeZ,
                           BlockState state, BakedModel model, ModelData modelData,
                           long seed, long offsetX, long offsetY, long offsetZ) {}

    private record RequestKey(List<PartKey> parts) {}

    /**
     * animatedModel is null for empty or non-animated results, which makes refreshCachedRequest
     * return the stored hitbox unchanged.
     */
    private record CachedRequest(Optional<ModelHitbox> hitbox,
                                 ModelGeometryBuilder.CapturedModel animatedModel,
                                 long animationSignature) {}

    /**
     * Geometry and animation frame together identify a built hitbox.
     */
    private record GeometryCacheKey(ModelGeometryBuilder.GeometryKey geometry, long animationSignature) {}

    /**
     * States alone identify shape parts, since beds use neither seed, offset nor model data.
     */
    private record ShapePartKey(int relativeX, int relativeY, int relativeZ, BlockState state) {}

    private record ShapeRequestKey(List<ShapePartKey> parts) {}
}
