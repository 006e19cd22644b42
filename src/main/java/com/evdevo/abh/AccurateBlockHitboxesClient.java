/*
 * Client-only entry point for the mod. At construction it loads the config, subscribes the model
 * shape manager to the mod bus's model-bake events, and registers a factory for the config screen.
 */
package com.evdevo.abh;

import com.evdevo.abh.client.ModelShapeManager;
import com.evdevo.abh.client.config.AccurateBlockHitboxesConfig;
import com.evdevo.abh.client.config.AccurateBlockHitboxesConfigScreen;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

@Mod(value = AccurateBlockHitboxes.MODID, dist = Dist.CLIENT)
public final class AccurateBlockHitboxesClient {
    public AccurateBlockHitboxesClient(IEventBus modBus, ModContainer container) {
        AccurateBlockHitboxesConfig.load();
        modBus.addListener(ModelShapeManager::onModelsBaked);
        // The factory ignores the container argument and builds the config screen over whatever
        // parent screen it is given.
        container.registerExtensionPoint(IConfigScreenFactory.class, (ignored, parent) ->
                AccurateBlockHitboxesConfigScreen.create(parent));
    }
}
