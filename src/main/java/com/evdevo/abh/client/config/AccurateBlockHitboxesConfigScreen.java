/*
 * Builds the YACL settings screen: a single category of seven tick-box options and two string-list
 * options. Every option reads from and writes to the live config object and resets to values from
 * the handler's defaults object. The screen's save action calls AccurateBlockHitboxesConfig.save,
 * which normalizes the lists, writes the file and notifies ModelShapeManager. Labels and
 * descriptions are translation keys built from one prefix.
 */
package com.evdevo.abh.client.config;

import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.ListOption;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.YetAnotherConfigLib;
import dev.isxander.yacl3.api.controller.StringControllerBuilder;
import dev.isxander.yacl3.api.controller.TickBoxControllerBuilder;

import java.util.ArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class AccurateBlockHitboxesConfigScreen {
    /**
     * Keys are formed as PREFIX + "option." + key, plus ".description" for the tooltip;
     * "mod_enabled" gives "yacl3.config.accurateblockhitboxes.option.mod_enabled".
     */
    private static final String PREFIX = "yacl3.config.accurateblockhitboxes.";

    private AccurateBlockHitboxesConfigScreen() {
    }

    public static Screen create(Screen parent) {
        // The defaults serve only as reset values. The getter and setter lambdas capture config,
        // so every change lands in the object get returned when the screen was built.
        AccurateBlockHitboxesConfig defaults = AccurateBlockHitboxesConfig.HANDLER.defaults();
        AccurateBlockHitboxesConfig config = AccurateBlockHitboxesConfig.get();

        // The list bindings copy in both directions: the getter hands YACL a new list, so screen
        // edits leave the config alone until applied, and the setter stores a copy of YACL's list.
        // New entries start blank and are appended at the end; blank or malformed entries are
        // dropped on save by the config's list parsing.
        return YetAnotherConfigLib.createBuilder()
                .title(Component.translatable(PREFIX + "title"))
                .category(ConfigCategory.createBuilder()
                        .name(Component.translatable(PREFIX + "category.general"))
                        .option(booleanOption("mod_enabled", defaults.modEnabled, () -> config.modEnabled, value -> config.modEnabled = value))
                        .option(booleanOption("use_on_2d_blocks", defaults.useOn2dBlocks, () -> config.useOn2dBlocks, value -> config.useOn2dBlocks = value))
                        .option(booleanOption("use_on_3d_blocks", defaults.useOn3dBlocks, () -> config.useOn3dBlocks, value -> config.useOn3dBlocks = value))
                        .option(booleanOption("seamless_block_connection", defaults.seamlessBlockConnection, () -> config.seamlessBlockConnection, value -> config.seamlessBlockConnection = value))
                        .option(booleanOption("include_additional_parts", defaults.includeAdditionalPartsOfABlock, () -> config.includeAdditionalPartsOfABlock, value -> config.includeAdditionalPartsOfABlock = value))
                        .option(booleanOption("support_animated_textures", defaults.supportAnimatedTextures, () -> config.supportAnimatedTextures, value -> config.supportAnimatedTextures = value))
                        .option(booleanOption("projectile_hole_pass_through", defaults.projectileHolePassThrough, () -> config.projectileHolePassThrough, value -> config.projectileHolePassThrough = value))
                        .option(ListOption.<String>createBuilder()
                                .name(Component.translatable(PREFIX + "option.block_blacklist"))
                                .description(OptionDescription.of(Component.translatable(PREFIX + "option.block_blacklist.description")))
                                .binding(new ArrayList<>(defaults.blockBlacklist), () -> new ArrayList<>(config.blockBlacklist), value -> config.blockBlacklist = new ArrayList<>(value))
                                .controller(StringControllerBuilder::create)
                                .initial("")
                                .insertEntriesAtEnd(true)
                                .build())
                        .option(ListOption.<String>createBuilder()
                                .name(Component.translatable(PREFIX + "option.vanilla_hitbox_whitelist"))
                                .description(OptionDescription.of(Component.translatable(PREFIX + "option.vanilla_hitbox_whitelist.description")))
                                .binding(new ArrayList<>(defaults.vanillaHitboxWhitelist), () -> new ArrayList<>(config.vanillaHitboxWhitelist), value -> config.vanillaHitboxWhitelist = new ArrayList<>(value))
                                .controller(StringControllerBuilder::create)
                                .initial("")
                                .insertEntriesAtEnd(true)
                                .build())
                        .build())
                .save(AccurateBlockHitboxesConfig::save)
                .build()
                .generateScreen(parent);
    }

    /**
     * Builds one tick-box option whose name and description keys both derive from key, bound to
     * the given default, getter and setter.
     */
    private static Option<Boolean> booleanOption(String key, boolean defaultValue, Supplier<Boolean> getter, Consumer<Boolean> setter) {
        return Option.<Boolean>createBuilder()
                .name(Component.translatable(PREFIX + "option." + key))
                .description(OptionDescription.of(Component.translatable(PREFIX + "option." + key + ".description")))
                .binding(defaultValue, getter, setter)
                .controller(TickBoxControllerBuilder::create)
                .build();
    }
}
