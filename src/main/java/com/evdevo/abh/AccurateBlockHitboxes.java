/*
 * Declares the mod's common entry point under its mod id and exposes a shared logger.
 */
package com.evdevo.abh;

import com.mojang.logging.LogUtils;

import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;

@Mod(AccurateBlockHitboxes.MODID)
public final class AccurateBlockHitboxes {
    public static final String MODID = "accurateblockhitboxes";
    public static final Logger LOGGER = LogUtils.getLogger();
}
