/*
 * Checks the crosshair and projectile raycasts against the example scene's blocks and against
 * blocks placed in each test. Every test bakes again after placing a block, so the new model's
 * hitbox exists. Hits are compared as "id x,y,z" strings from picked or hitBlock, with "miss" when
 * no block is hit. Config edits count only after apply() saves them.
 */
package com.evdevo.abh.client;

import static host.ExampleGame.BARS;
import static host.ExampleGame.PLANT;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evdevo.abh.ModTestBase;

import host.ExampleGame;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;

import org.junit.jupiter.api.Test;

class ExactBlockRaycasterTest extends ModTestBase {
    @Test
    void crosshairPassesTransparentTexelsAndSelectsOpaqueOnes() {
        assertEquals("minecraft:stone 0,0,1", picked(PLANT, 0.15D, 0.5D));
        assertEquals("minecraft:poppy 0,0,0", picked(PLANT, 0.5D, 0.5D));

        // The face named is the one the ray enters, also on a texel as small as a 512-wide
        // sprite's, here hit from the south.
        BlockPos pos = new BlockPos(28, 0, 0);
        game.place(pos, ExampleGame.block("fine_dot", Shapes.block(), Shapes.empty(), RenderShape.MODEL).defaultBlockState(),
                ExampleGame.pane(oneTexelSprite("fine_dot", 512, 100, 200), 0.5D));
        game.bake(MOD);
        // The ray starts two blocks south at the centre of texel (100, 200) and points north. Its
        // x is 28 + 100.5/512, and its y is 1 - 200.5/512 because texel rows count down from the
        // top of the pane.
        game.player.look(new Vec3(28.0D + 100.5D / 512.0D, 1.0D - 200.5D / 512.0D, 2.0D), new Vec3(0.0D, 0.0D, -1.0D));
        // The reach is 5, the partial tick is 0 and fluids are not hit. The pane sits at z 0.5, so
        // the ray travels 1.5 blocks before it reaches the single opaque texel.
        BlockHitResult hit = (BlockHitResult) game.player.pick(5.0D, 0.0F, false);
        assertEquals("minecraft:fine_dot 28,0,0", hitBlock(game, hit));
        // A ray moving toward negative z enters through the south face.
        assertEquals(Direction.SOUTH, hit.getDirection());
    }

    @Test
    void aSolidModelsTransparentTexelsLetTheCrosshairThrough() {
        // A cage whose every face has a window of transparent texels.
        TextureAtlasSprite sprite = ExampleGame.sprite("cage", 1, ExampleGame.texture(16, 16, (x, y) -> x < 4 || x >= 12 || y < 4 || y >= 12));
        BlockPos pos = new BlockPos(20, 0, 0);
        game.place(pos, ExampleGame.block("cage", Shapes.box(0.0625D, 0.0D, 0.0625D, 0.9375D, 1.0D, 0.9375D), Shapes.block(), RenderShape.MODEL)
                .defaultBlockState(), ExampleGame.box(sprite, 0.0625D, 0.0D, 0.0625D, 0.9375D, 1.0D, 0.9375D));
        // The stone south of the cage gives the ray something to hit once it passes through the
        // window.
        game.place(pos.relative(Direction.SOUTH), game.stone.defaultBlockState(), game.models.get(game.stone.defaultBlockState()));
        game.bake(MOD);

        // The centre, (0.5, 0.5), looks through the transparent window to the stone at 20,0,1.
        assertEquals("minecraft:stone 20,0,1", picked(pos, 0.5D, 0.5D));
        // At x 0.1 the ray meets the cage's face just past its 0.0625 inset. That point falls in
        // the first few of the 16 texel columns, inside the opaque border.
        assertEquals("minecraft:cage 20,0,0", picked(pos, 0.1D, 0.5D));
    }

    @Test
    void crosshairIsVanillaForWhitelistedBlocksAndWithTheModOff() {
        config.vanillaHitboxWhitelist = List.of("poppy");
        apply();
        // The bare id "poppy" is enough. The pick at x 0.15 now stops on the poppy's vanilla box
        // instead of passing its transparent texel.
        assertEquals("minecraft:poppy 0,0,0", picked(PLANT, 0.15D, 0.5D));

        config.vanillaHitboxWhitelist = List.of();
        config.modEnabled = false;
        apply();
        // With the mod off, the same point also hits the vanilla box, even though the whitelist is
        // now empty.
        assertEquals("minecraft:poppy 0,0,0", picked(PLANT, 0.15D, 0.5D));
    }

    @Test
    void projectilesPassHolesOnlyWhereTheirCollisionShapeHasAModel() {
        // An arrow through the centre of the bars passes a hole in their model and hits the stone
        // behind. At x 0.1 it meets a bar.
        assertEquals("minecraft:stone 10,0,1", hitBlock(game, game.shoot(BARS, 0.5D, 0.5D)));
        assertEquals("minecraft:iron_bars 10,0,0", hitBlock(game, game.shoot(BARS, 0.1D, 0.5D)));
        // The poppy has no collision shape, so an arrow flies through even its stem.
        assertEquals("minecraft:stone 0,0,1", hitBlock(game, game.shoot(PLANT, 0.5D, 0.5D)));

        // A ray cast by anything but a projectile keeps the vanilla collider clip.
        Vec3 from = new Vec3(10.5D, 0.5D, -1.5D);
        // A plain Entity, not a projectile, owns this collider clip. It runs along +z from 1.5
        // blocks north of the bars.
        ClipContext byPlayer = new ClipContext(from, from.add(0.0D, 0.0D, 4.0D), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, new Entity(game.level));
        // This ray stops on the bars' vanilla collision shape, even at the centre where the arrow
        // went through.
        assertEquals("minecraft:iron_bars 10,0,0", hitBlock(game, game.level.clip(byPlayer)));

        config.projectileHolePassThrough = false;
        apply();
        // With the option off, the arrow also stops on the bars at their centre.
        assertEquals("minecraft:iron_bars 10,0,0", hitBlock(game, game.shoot(BARS, 0.5D, 0.5D)));
    }

    @Test
    void partsOverhangingIntoTheCellAboveAreHitThereOnlyWithAdditionalParts() {
        // A slab two blocks tall whose block shape fills only its own cell; the cell above is air.
        TextureAtlasSprite sprite = ExampleGame.sprite("tall_slab", 1, ExampleGame.texture(16, 16, (x, y) -> true));
        BlockPos pos = new BlockPos(12, 0, 0);
        // The block shape covers y 0 to 1 and z 0.4 to 0.6, while the box model reaches y 2. Its
        // upper half therefore lies only in the air cell at 12,1,0.
        game.place(pos, ExampleGame.block("tall_slab", Shapes.box(0.0D, 0.0D, 0.4D, 1.0D, 1.0D, 0.6D), Shapes.block(), RenderShape.MODEL)
                .defaultBlockState(), ExampleGame.box(sprite, 0.0D, 0.0D, 0.4D, 1.0D, 2.0D, 0.6D));
        game.bake(MOD);
        // The point y 1.5 aims at the model's upper half in the cell above, yet the hit names the
        // slab's own position.
        assertEquals("minecraft:tall_slab 12,0,0", picked(pos, 0.5D, 1.5D));

        config.includeAdditionalPartsOfABlock = false;
        apply();
        // Without additional parts the overhang is ignored, so a ray at y 1.5 hits no block.
        assertEquals("miss", picked(pos, 0.5D, 1.5D));
    }

    @Test
    void aPartReachingIntoTheCellBeforeDoesNotHideThePartInTheBlocksOwnCell() {
        // One opaque pane a quarter block north of the cell, as a plant's random offset moves it,
        // and one across the cell's middle.
        TextureAtlasSprite sprite = ExampleGame.sprite("hedge", 1, ExampleGame.texture(16, 16, (x, y) -> true));
        // Both panes go into one model: this one at z -0.25, outside the cell on its north side,
        // and the next one at z 0.5 across the middle.
        List<BakedQuad> quads = new ArrayList<>(ExampleGame.pane(sprite, -0.25D).getQuads(null, null, null, null, null));
        quads.addAll(ExampleGame.pane(sprite, 0.5D).getQuads(null, null, null, null, null));
        BlockPos pos = new BlockPos(24, 0, 0);
        game.place(pos, ExampleGame.block("hedge", Shapes.block(), Shapes.block(), RenderShape.MODEL).defaultBlockState(),
                new SimpleBakedModel(Map.of(), quads));
        game.place(pos.relative(Direction.SOUTH), game.stone.defaultBlockState(), game.models.get(game.stone.defaultBlockState()));
        game.bake(MOD);

        // The centre pick names the hedge, not the stone behind it at 24,0,1.
        assertEquals("minecraft:hedge 24,0,0", picked(pos, 0.5D, 0.5D));
    }
}
