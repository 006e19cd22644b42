package com.evdevo.abh;

import com.evdevo.abh.client.config.AccurateBlockHitboxesConfig;

import host.ExampleGame;
import host.StandInLoader;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.HitResult;

import org.junit.jupiter.api.BeforeEach;

/**
 * Loads the mod once as the loader does, and gives each test the example's scene, freshly baked,
 * with the default config.
 */
public abstract class ModTestBase {
    protected static final StandInLoader.LoadedMod MOD = load();

    protected ExampleGame game;
    protected AccurateBlockHitboxesConfig config;

    protected static StandInLoader.LoadedMod load() {
        try {
            return StandInLoader.load(AccurateBlockHitboxes.MODID, AccurateBlockHitboxes.class.getName(),
                    AccurateBlockHitboxesClient.class.getName());
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }

    @BeforeEach
    void bakeSceneWithDefaultConfig() throws IllegalAccessException {
        config = AccurateBlockHitboxesConfig.get();
        for (Field field : AccurateBlockHitboxesConfig.class.getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                Object value = field.get(AccurateBlockHitboxesConfig.HANDLER.defaults());
                field.set(config, value instanceof List<?> list ? new ArrayList<>(list) : value);
            }
        }
        AccurateBlockHitboxesConfig.save();
        game = new ExampleGame();
        game.bake(MOD);
    }

    /**
     * The block that a hit names, as "id x,y,z", or "miss".
     */
    protected static String hitBlock(ExampleGame scene, HitResult hit) {
        String described = scene.describe(hit);
        int at = described.indexOf(" at ");
        return at < 0 ? described : described.substring(0, at);
    }

    protected String picked(BlockPos pos, double x, double y) {
        return hitBlock(game, game.pick(pos, x, y));
    }

    /**
     * Which outline the game drew for the block at pos: "model outline" or "vanilla box".
     */
    protected String outlineKind(BlockPos pos) {
        String outline = game.outline(pos);
        return outline.substring(outline.indexOf(", ") + 2);
    }

    /**
     * A size x size sprite, alone in its atlas, whose only opaque texel is (x, y).
     */
    protected static TextureAtlasSprite oneTexelSprite(String name, int size, int x, int y) {
        return new TextureAtlasSprite(new SpriteContents(ResourceLocation.fromNamespaceAndPath("minecraft", "block/" + name), size, size, 1,
                ExampleGame.texture(size, size, (u, v) -> u == x && v == y)), 0.0F, 0.0F, 1.0F, 1.0F);
    }

    /**
     * Saves the edited config as the config screen does.
     */
    protected void apply() {
        AccurateBlockHitboxesConfig.save();
    }
}
