/*
 * Holds the client settings, stored as a JSON5 file through a YACL config handler, and answers
 * per-block lookups from them. load reads the file, then normalizes the two block-ID lists and
 * rebuilds their transient lookup sets. save does the same normalizing first, so the file receives
 * the cleaned lists, then writes and notifies ModelShapeManager. isBlockBlacklisted and
 * usesVanillaHitbox read only the transient sets, so list edits count only once load or save has
 * rebuilt them.
 */
package com.evdevo.abh.client.config;

import com.evdevo.abh.client.ModelShapeManager;

import dev.isxander.yacl3.config.v2.api.ConfigClassHandler;
import dev.isxander.yacl3.config.v2.api.SerialEntry;
import dev.isxander.yacl3.config.v2.api.serializer.GsonConfigSerializerBuilder;
import dev.isxander.yacl3.platform.YACLPlatform;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

public final class AccurateBlockHitboxesConfig {
    /**
     * The handler owns the instance that get returns and supplies the defaults object; JSON5
     * output lets the SerialEntry comments appear in the file.
     */
    public static final ConfigClassHandler<AccurateBlockHitboxesConfig> HANDLER = ConfigClassHandler.createBuilder(AccurateBlockHitboxesConfig.class)
            .id(ResourceLocation.fromNamespaceAndPath("accurateblockhitboxes", "config"))
            .serializer(config -> GsonConfigSerializerBuilder.create(config)
                    .setPath(YACLPlatform.getConfigDir().resolve("accurateblockhitboxes.json5"))
                    .setJson5(true)
                    .build())
            .build();

    @SerialEntry(comment = "Enables Accurate Block Hitboxes.")
    public boolean modEnabled = true;

    @SerialEntry(comment = "Uses model hitboxes for flat cross-face blocks such as plants.")
    public boolean useOn2dBlocks = true;

    @SerialEntry(comment = "Uses model hitboxes for three-dimensional block models.")
    public boolean useOn3dBlocks = true;

    @SerialEntry(comment = "Block registry IDs that always use their Vanilla hitbox.")
    public List<String> blockBlacklist = new ArrayList<>(List.of("minecraft:tall_seagrass"));

    @SerialEntry(comment = "Block registry IDs that keep the accurate outline but use the Vanilla raycast hitbox.")
    public List<String> vanillaHitboxWhitelist = new ArrayList<>(List.of(
            "minecraft:short_grass",
            "minecraft:tall_grass",
            "minecraft:tripwire"
    ));

    @SerialEntry(comment = "Combines connected multi-block models into one seamless hitbox.")
    public boolean seamlessBlockConnection = true;

    @SerialEntry(comment = "Includes additional flat or overhanging parts attached to a 3D block model.")
    public boolean includeAdditionalPartsOfABlock = true;

    @SerialEntry(comment = "Updates accurate hitboxes to the current frame of animated block textures.")
    public boolean supportAnimatedTextures = true;

    @SerialEntry(comment = "Allows projectile center rays to pass through holes in supported block models.")
    public boolean projectileHolePassThrough = true;

    /**
     * Not serialized, and empty until sanitizeAndRebuildBlockLists runs, so every lookup answers
     * false before the first load.
     */
    private transient Set<ResourceLocation> blacklistedBlockIds = Set.of();
    private transient Set<ResourceLocation> vanillaHitboxBlockIds = Set.of();

    public static AccurateBlockHitboxesConfig get() {
        return HANDLER.instance();
    }

    /**
     * The rebuild must follow HANDLER.load, because loading sets the list fields but not the
     * lookup sets derived from them.
     */
    public static void load() {
        HANDLER.load();
        get().sanitizeAndRebuildBlockLists();
    }

    /**
     * Normalizing before HANDLER.save writes the deduplicated, lowercase lists to disk, and
     * notifying ModelShapeManager last means it sees the rebuilt sets.
     */
    public static void save() {
        get().sanitizeAndRebuildBlockLists();
        HANDLER.save();
        ModelShapeManager.onConfigChanged();
    }

    public static boolean isBlockBlacklisted(BlockState state) {
        // The lookup keys on the block alone, so every state of a block gets the same answer.
        ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return blockId != null && get().blacklistedBlockIds.contains(blockId);
    }

    public static boolean usesVanillaHitbox(BlockState state) {
        ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return blockId != null && get().vanillaHitboxBlockIds.contains(blockId);
    }

    /**
     * Replaces each list with its normalized form, so the lists shown and saved always match the
     * sets used for lookups.
     */
    private void sanitizeAndRebuildBlockLists() {
        ParsedBlockList blacklist = parseBlockList(this.blockBlacklist);
        this.blockBlacklist = blacklist.entries();
        this.blacklistedBlockIds = blacklist.ids();

        ParsedBlockList whitelist = parseBlockList(this.vanillaHitboxWhitelist);
        this.vanillaHitboxWhitelist = whitelist.entries();
        this.vanillaHitboxBlockIds = whitelist.ids();
    }

    // Normalizes entries to lowercase registry IDs, dropping invalid and duplicate ones.
    private static ParsedBlockList parseBlockList(List<String> source) {
        // Insertion order keeps the user's first-seen order; for example ["Stone",
        // "minecraft:stone"] yields the single entry "minecraft:stone".
        LinkedHashSet<String> normalizedEntries = new LinkedHashSet<>();
        LinkedHashSet<ResourceLocation> parsedIds = new LinkedHashSet<>();

        if (source != null) {
            for (String entry : source) {
                if (entry == null) {
                    continue;
                }

                // " Minecraft:Stone " becomes "minecraft:stone". A bare "stone" parses with the
                // default minecraft namespace. Entries that fail to parse, and blank ones, which
                // parse as "minecraft:" with no path, are dropped.
                String normalized = entry.trim().toLowerCase(Locale.ROOT);
                ResourceLocation id = ResourceLocation.tryParse(normalized);
                // add returns false for an ID already seen, so a duplicate adds no second string.
                if (id != null && !id.getPath().isEmpty() && parsedIds.add(id)) {
                    normalizedEntries.add(id.toString());
                }
            }
        }

        // The entries stay in a mutable ArrayList so the screen can edit them, while the lookup
        // set is an immutable copy.
        return new ParsedBlockList(new ArrayList<>(normalizedEntries), Set.copyOf(parsedIds));
    }

    private record ParsedBlockList(List<String> entries, Set<ResourceLocation> ids) {
    }
}
