/*
 * Checks which outline the game draws for a block: "N lines, model outline" from the mod's model
 * shape, or "N lines, vanilla box". It covers how the config switches, the joining of multi-block
 * halves and block entity renderers decide between the two. Each test edits the config, saves it
 * with apply() and reads outlines from the freshly baked example scene. A block placed in a test
 * needs another bake before its model counts.
 */
package com.evdevo.abh.client;

import static host.ExampleGame.BED;
import static host.ExampleGame.DOOR;
import static host.ExampleGame.PLANT;
import static host.ExampleGame.STONE;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evdevo.abh.ModTestBase;

import host.ExampleGame;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;

import org.junit.jupiter.api.Test;

class ModelShapeManagerTest extends ModTestBase {
    @Test
    void hitOutlineIsTheModelsWithDoorAndBedJoinedAndVanillaForPlainCubes() {
        // Both door halves show the same 16-line outline because seamless connection joins them
        // into one shape.
        assertEquals("16 lines, model outline", game.outline(DOOR));
        assertEquals("16 lines, model outline", game.outline(DOOR.above()));
        // The bed's two one-block boxes make one box two blocks long: twelve edges.
        assertEquals("12 lines, model outline", game.outline(BED));
        // Stone's model is a plain cube, so it keeps the vanilla box.
        assertEquals("12 lines, vanilla box", game.outline(STONE));

        // One opaque texel seen from its pane's front gives the twelve edges of its slab: on a
        // 16-wide sprite with a corner on the diagonal that splits the pane into two triangles,
        // and on a 512-wide sprite.
        BlockPos diagonal = new BlockPos(26, 0, 0);
        BlockPos fine = new BlockPos(28, 0, 0);
        game.place(diagonal, ExampleGame.block("dot", Shapes.block(), Shapes.empty(), RenderShape.MODEL).defaultBlockState(),
                ExampleGame.pane(oneTexelSprite("dot", 16, 3, 3), 0.5D));
        game.place(fine, ExampleGame.block("fine_dot", Shapes.block(), Shapes.empty(), RenderShape.MODEL).defaultBlockState(),
                ExampleGame.pane(oneTexelSprite("fine_dot", 512, 100, 200), 0.5D));
        game.bake(MOD);
        for (BlockPos pos : List.of(diagonal, fine)) {
            // The player stands two blocks south, level with the block's centre, and looks north,
            // which puts the pane's front toward the camera.
            game.player.look(new Vec3(pos.getX() + 0.5D, 0.5D, 2.0D), new Vec3(0.0D, 0.0D, -1.0D));
            // pos.toString() names the failing block in the assertion message.
            assertEquals("12 lines, model outline", game.outline(pos), pos.toString());
        }
    }

    @Test
    void blacklistedBlocksAndADisabledModKeepTheVanillaOutline() {
        config.blockBlacklist = List.of("oak_door");
        apply();
        // A bare id in the blacklist is enough: the door falls back to one 12-line box, while the
        // unlisted poppy keeps its model outline.
        assertEquals("12 lines, vanilla box", game.outline(DOOR));
        assertEquals("model outline", outlineKind(PLANT));

        config.blockBlacklist = List.of();
        config.modEnabled = false;
        apply();
        // Turning the mod off brings back the vanilla box even for blocks that are on no list.
        assertEquals("vanilla box", outlineKind(PLANT));
    }

    @Test
    void twoAndThreeDimensionalSwitchesSelectByModelKindOnceSaved() {
        assertEquals("model outline", outlineKind(PLANT));
        config.useOn2dBlocks = false;
        apply();
        // With 2D off, the flat-quad poppy loses its model outline while the door, a 3D model,
        // keeps its own.
        assertEquals("vanilla box", outlineKind(PLANT));
        assertEquals("model outline", outlineKind(DOOR));

        config.useOn2dBlocks = true;
        config.useOn3dBlocks = false;
        apply();
        assertEquals("model outline", outlineKind(PLANT));
        assertEquals("vanilla box", outlineKind(DOOR));
        // With 3D off, the door and bed both fall back to the vanilla box, while the flat poppy
        // keeps its model outline.
        assertEquals("vanilla box", outlineKind(BED));
    }

    @Test
    void withoutSeamlessConnectionEachHalfStandsAlone() {
        config.seamlessBlockConnection = false;
        apply();
        // When not joined, one door half is a single box of 12 lines.
        assertEquals("12 lines, model outline", game.outline(DOOR));
        // Alone, a bed part is drawn by its block entity and has no model to outline.
        assertEquals("12 lines, vanilla box", game.outline(BED));
    }

    @Test
    void withoutAdditionalPartsAFlatPartOfASolidModelIsDropped() {
        // A low box with a flat sign standing on it, as a lantern's handle or a sign's plate.
        TextureAtlasSprite sprite = ExampleGame.sprite("signpost", 1, ExampleGame.texture(16, 16, (x, y) -> true));
        // The base box is a quarter block tall, y 0 to 0.25, and the pane added next stands above
        // it across the middle.
        List<BakedQuad> quads = new ArrayList<>(ExampleGame.box(sprite, 0.0D, 0.0D, 0.0D, 1.0D, 0.25D, 1.0D).getQuads(null, null, null, null, null));
        quads.addAll(ExampleGame.pane(sprite, 0.5D).getQuads(null, null, null, null, null));
        BlockPos pos = new BlockPos(14, 0, 0);
        game.place(pos, ExampleGame.block("signpost", Shapes.block(), Shapes.block(), RenderShape.MODEL).defaultBlockState(),
                new SimpleBakedModel(Map.of(), quads));
        game.bake(MOD);
        // At y 0.75 the ray is above the box, so only the pane can be hit there.
        assertEquals("minecraft:signpost 14,0,0", picked(pos, 0.5D, 0.75D));

        config.includeAdditionalPartsOfABlock = false;
        apply();
        // With additional parts off, the flat pane is dropped and the ray at y 0.75 misses.
        assertEquals("miss", picked(pos, 0.5D, 0.75D));
        // The box part remains, because y 0.1 lies within its 0.25 height.
        assertEquals("minecraft:signpost 14,0,0", picked(pos, 0.5D, 0.1D));
    }

    @Test
    void aBlockDrawnByItsBlockEntityRendererKeepsTheVanillaOutline() {
        TextureAtlasSprite sprite = ExampleGame.sprite("chest", 1, ExampleGame.texture(16, 16, (x, y) -> true));
        Block chest = ExampleGame.block("chest", Shapes.box(0.0625D, 0.0D, 0.0625D, 0.9375D, 0.875D, 0.9375D), Shapes.block(), RenderShape.MODEL);
        BlockPos drawn = new BlockPos(16, 0, 0);
        BlockPos plain = new BlockPos(18, 0, 0);
        BlockState state = chest.defaultBlockState();
        game.place(drawn, state, ExampleGame.box(sprite, 0.0625D, 0.0D, 0.0625D, 0.9375D, 0.875D, 0.9375D));
        // The plain position gets the same state, whose model game.place already put in the models
        // map.
        game.level.setBlock(plain, state);
        game.level.setBlockEntity(new ChestEntity(drawn, state));
        game.level.setBlockEntity(new BlockEntity(plain, state));
        // A renderer is registered only for ChestEntity. The drawn position therefore counts as
        // drawn by its block entity, while plain, which has a plain BlockEntity, does not.
        Minecraft.getInstance().getBlockEntityRenderDispatcher().register(ChestEntity.class, new BlockEntityRenderer<>() {
        });
        game.bake(MOD);

        assertEquals("vanilla box", outlineKind(drawn));
        // This position has the same state and model but no renderer for its entity type, so the
        // model outline is kept.
        assertEquals("model outline", outlineKind(plain));
    }

    /**
     * A separate class is needed because the dispatcher registers renderers by block entity class.
     */
    private static final class ChestEntity extends BlockEntity {
        private ChestEntity(BlockPos pos, BlockState state) {
            super(pos, state);
        }
    }
}
