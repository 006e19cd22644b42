/*
 * Writes a hand-edited json5 file that includes a comment, reloads the config, and checks that the
 * block lists are cleaned and that the loaded values drive outlines and picks.
 */
package com.evdevo.abh.client.config;

import static host.ExampleGame.PLANT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.evdevo.abh.ModTestBase;

import dev.isxander.yacl3.platform.YACLPlatform;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class AccurateBlockHitboxesConfigTest extends ModTestBase {
    @Test
    void loadReadsTheJson5FileAndCleansTheBlockLists() throws Exception {
        Files.writeString(YACLPlatform.getConfigDir().resolve("accurateblockhitboxes.json5"), """
                {
                  // edited by hand
                  "seamlessBlockConnection": false,
                  "blockBlacklist": [" Minecraft:Oak_Door ", "oak_door", "Bad Id!", " ", "minecraft:oak_door", "stone"],
                  "vanillaHitboxWhitelist": ["POPPY"]
                }
                """);

        // load() fills the same instance the test holds as config.
        AccurateBlockHitboxesConfig.load();

        assertFalse(config.seamlessBlockConnection);
        // Tracing the list: " Minecraft:Oak_Door " is trimmed and lower-cased to
        // minecraft:oak_door. "oak_door" and "minecraft:oak_door" repeat it and are dropped. "Bad
        // Id!" and " " are discarded, and "stone" gains the namespace.
        assertEquals(List.of("minecraft:oak_door", "minecraft:stone"), config.blockBlacklist);
        assertEquals(List.of("minecraft:poppy"), config.vanillaHitboxWhitelist);
        // Blacklisted: vanilla outline. Whitelisted: the model's outline with the vanilla pick.
        assertEquals("12 lines, vanilla box", game.outline(host.ExampleGame.DOOR));
        assertEquals("model outline", outlineKind(PLANT));
        assertEquals("minecraft:poppy 0,0,0", picked(PLANT, 0.15D, 0.5D));
    }
}
