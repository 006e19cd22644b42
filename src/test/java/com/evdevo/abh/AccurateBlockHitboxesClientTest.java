/*
 * Checks the mod's client start and its response to model bakes, using the loader and example
 * scene from ModTestBase. The first test deletes the config file and then loads a second copy of
 * the mod, so the defaults must be written again. The second test swaps the poppy's model for one
 * whose quads change between bakes, so a cached hitbox that was not dropped would show up as the
 * wrong outline.
 */
package com.evdevo.abh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.isxander.yacl3.platform.YACLPlatform;

import host.ExampleGame;
import host.StandInLoader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.junit.jupiter.api.Test;

class AccurateBlockHitboxesClientTest extends ModTestBase {
    @Test
    void clientStartWritesDefaultConfigListensForBakesAndOffersConfigScreen() throws Exception {
        Path file = YACLPlatform.getConfigDir().resolve("accurateblockhitboxes.json5");
        // Deleting the file first means the assertion below proves that this load wrote it, not an
        // earlier test or the shared MOD load.
        Files.deleteIfExists(file);

        // This is a separate load, not the shared MOD, so its start-up runs again while no file
        // exists.
        StandInLoader.LoadedMod mod = load();

        assertTrue(Files.readString(file).contains("\"modEnabled\": true"));
        assertTrue(mod.container().getCustomExtension(IConfigScreenFactory.class).isPresent());
        // Only this load's bus can hand the new scene's models to the mod.
        ExampleGame scene = new ExampleGame();
        scene.bake(mod);
        // At x 0.15 the ray passes a transparent texel of the poppy's cross model and lands on the
        // stone one block south.
        assertEquals("minecraft:stone 0,0,1", hitBlock(scene, scene.pick(ExampleGame.PLANT, 0.15D, 0.5D)));
    }

    @Test
    void bakeHandsOverTheNewModelsAndDropsCachedHitboxes() {
        BlockState poppy = game.level.getBlockState(ExampleGame.PLANT);
        List<BakedQuad> crossQuads = game.models.get(poppy).getQuads(poppy, null, null, null, null);
        // One model object whose quads change between bakes, so only a dropped cache shows the change.
        List<List<BakedQuad>> current = new ArrayList<>(List.of(List.of()));
        // It gives the current list for the unculled side (null) and nothing for each face, so the
        // model holds whatever current holds at bake time.
        BakedModel changing = (state, side, random, data, renderType) -> side == null ? current.getFirst() : List.of();
        game.models.put(poppy, changing);
        game.bake(MOD);
        // With no quads there is no model shape, and the vanilla box stays.
        assertEquals("vanilla box", outlineKind(ExampleGame.PLANT));

        current.set(0, crossQuads);
        // The model object is the same but its quads are new, so only a bake that discards the
        // cached hitbox can give the cross outline below.
        game.bake(MOD);
        assertEquals("model outline", outlineKind(ExampleGame.PLANT));
        assertEquals("minecraft:stone 0,0,1", picked(ExampleGame.PLANT, 0.15D, 0.5D));

        // A bake with an empty model map leaves the poppy with no model, so its cached shape must
        // go and the vanilla box returns.
        MOD.modBus().post(new ModelEvent.BakingCompleted(new ModelManager(Map.of())));
        assertEquals("vanilla box", outlineKind(ExampleGame.PLANT));
    }
}
