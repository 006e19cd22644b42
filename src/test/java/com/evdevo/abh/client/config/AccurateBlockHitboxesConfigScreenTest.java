/*
 * Opens the config screen through the mod container's IConfigScreenFactory, checks its title and
 * translated texts, then edits two options and saves. That one save must reach the config object,
 * the json5 file and the crosshair pick.
 */
package com.evdevo.abh.client.config;

import static host.ExampleGame.PLANT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdevo.abh.ModTestBase;

import dev.isxander.yacl3.api.ListOption;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.gui.YACLScreen;
import dev.isxander.yacl3.platform.YACLPlatform;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.junit.jupiter.api.Test;

class AccurateBlockHitboxesConfigScreenTest extends ModTestBase {
    @Test
    @SuppressWarnings("unchecked")
    void screenFromTheContainerShowsTranslatedOptionsAndSaveAppliesEdits() throws Exception {
        // The parent screen is null because the test only reads the built screen.
        YACLScreen screen = (YACLScreen) MOD.container().getCustomExtension(IConfigScreenFactory.class).orElseThrow()
                .createScreen(MOD.container(), null);

        assertEquals("Accurate Block Hitboxes", screen.getTitle().getString());
        List<Option<?>> options = screen.options();
        // There are nine options. The indexes below rely on this order: 4 is
        // includeAdditionalPartsOfABlock and 8 is the whitelist, as the assertions after the save
        // show.
        assertEquals(9, options.size());
        for (Option<?> option : options) {
            // An untranslated text shows its key.
            assertFalse(option.name().getString().startsWith("yacl3."), option.name().getKey());
            for (Component line : option.description().lines()) {
                assertFalse(line.getString().startsWith("yacl3."), line.getKey());
            }
        }

        ((Option<Boolean>) options.get(4)).requestSet(false);
        ListOption<String> whitelist = (ListOption<String>) options.get(8);
        // The entry is typed with spaces and capitals. Saving trims it, lower-cases it and adds
        // the minecraft namespace, and it ends up after the three default entries, so this option
        // inserts at the end.
        whitelist.setEntry(whitelist.insertNewEntry(), " Poppy ");
        screen.finishOrSave();

        assertFalse(config.includeAdditionalPartsOfABlock);
        assertEquals(List.of("minecraft:short_grass", "minecraft:tall_grass", "minecraft:tripwire", "minecraft:poppy"), config.vanillaHitboxWhitelist);
        String file = Files.readString(YACLPlatform.getConfigDir().resolve("accurateblockhitboxes.json5"));
        assertTrue(file.contains("\"includeAdditionalPartsOfABlock\": false"));
        assertTrue(file.contains("\"minecraft:poppy\""));
        // The saved whitelist now gives the poppy its vanilla pick, so x 0.15 hits it instead of
        // passing through.
        assertEquals("minecraft:poppy 0,0,0", picked(PLANT, 0.15D, 0.5D));
    }
}
