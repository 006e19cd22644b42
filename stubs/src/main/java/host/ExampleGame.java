// The host's part in a stand-in game: loads the mod as the loader does, bakes a few models, and shows what the player would see.
package host;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.isxander.yacl3.api.ListOption;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.gui.YACLScreen;
import dev.isxander.yacl3.platform.YACLPlatform;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

public final class ExampleGame {
    private static final int OPAQUE = 0xFF3C8C28;
    private static int atlasSlots;

    // A row of blocks at z = 0, some with stone behind them at z = 1; the player stands at z = -1.5.
    public static final BlockPos PLANT = new BlockPos(0, 0, 0);
    public static final BlockPos DOOR = new BlockPos(2, 0, 0);
    public static final BlockPos BED = new BlockPos(4, 0, 0);
    public static final BlockPos STONE = new BlockPos(6, 0, 0);
    public static final BlockPos KELP = new BlockPos(8, 0, 0);
    public static final BlockPos BARS = new BlockPos(10, 0, 0);

    /**
     * Level is abstract in Minecraft and cannot be made with new; this stub's Level is a plain
     * class built with no arguments, and its blocks are set one by one through setBlock.
     */
    public final Level level = new Level();
    /**
     * Minecraft's Entity is abstract and is built from an EntityType and a Level; here it is made
     * directly from the level alone.
     */
    public final Entity player = new Entity(level);
    public final LevelRenderer levelRenderer = new LevelRenderer(level);
    public final Map<BlockState, BakedModel> models = new HashMap<>();
    public final Block stone = block("stone", Shapes.block(), Shapes.block(), RenderShape.MODEL);
    public final SpriteContents.Ticker kelpTicker;

    /**
     * Places the scene's blocks and bakes their models: a cross-shaped plant with a stem of opaque
     * texels, a door, a bed, stone, a pane whose sprite animates between its left and right half,
     * and bars with a hole in their texture but a full collision box.
     */
    public ExampleGame() {
        TextureAtlasSprite stoneSprite = sprite("stone", 1, texture(16, 16, (x, y) -> true));
        place(STONE, stone.defaultBlockState(), cube(stoneSprite));

        Block plant = block("poppy", Shapes.box(0.125D, 0.0D, 0.125D, 0.875D, 0.8125D, 0.875D), Shapes.empty(), RenderShape.MODEL);
        TextureAtlasSprite stem = sprite("poppy", 1, texture(16, 16, (x, y) -> x >= 6 && x < 10));
        place(PLANT, plant.defaultBlockState(), cross(stem));
        place(PLANT.relative(Direction.SOUTH), stone.defaultBlockState(), cube(stoneSprite));

        Block door = block("oak_door", Shapes.box(0.0D, 0.0D, 0.0D, 1.0D, 1.0D, 0.1875D), Shapes.box(0.0D, 0.0D, 0.0D, 1.0D, 1.0D, 0.1875D),
                RenderShape.MODEL, BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.DOUBLE_BLOCK_HALF);
        TextureAtlasSprite doorSprite = sprite("oak_door", 1, texture(16, 16, (x, y) -> true));
        BlockState lower = door.defaultBlockState().setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER);
        place(DOOR, lower, box(doorSprite, 0.0D, 0.0D, 0.0D, 1.0D, 1.0D, 0.1875D));
        place(DOOR.above(), lower.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER),
                box(doorSprite, 0.0D, 0.0D, 0.0D, 1.0D, 1.0D, 0.1875D));

        // Beds are drawn by their block entity, so the mod outlines their block shapes instead of a model.
        Block bed = block("red_bed", Shapes.box(0.0D, 0.0D, 0.0D, 1.0D, 0.5625D, 1.0D), Shapes.box(0.0D, 0.0D, 0.0D, 1.0D, 0.5625D, 1.0D),
                RenderShape.ENTITYBLOCK_ANIMATED, BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.BED_PART);
        BlockState foot = bed.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH)
                .setValue(BlockStateProperties.BED_PART, BedPart.FOOT);
        level.setBlock(BED, foot);
        level.setBlock(BED.relative(Direction.SOUTH), foot.setValue(BlockStateProperties.BED_PART, BedPart.HEAD));

        Block kelp = block("kelp", Shapes.box(0.0D, 0.0D, 0.375D, 1.0D, 1.0D, 0.625D), Shapes.empty(), RenderShape.MODEL);
        TextureAtlasSprite kelpSprite = sprite("kelp", 1, texture(16, 16, (x, y) -> x < 8), texture(16, 16, (x, y) -> x >= 8));
        kelpTicker = kelpSprite.contents().createTicker();
        place(KELP, kelp.defaultBlockState(), pane(kelpSprite, 0.5D));
        place(KELP.relative(Direction.SOUTH), stone.defaultBlockState(), cube(stoneSprite));

        Block bars = block("iron_bars", Shapes.block(), Shapes.block(), RenderShape.MODEL);
        TextureAtlasSprite barsSprite = sprite("iron_bars", 1, texture(16, 16, (x, y) -> x < 3 || x >= 13 || y < 3 || y >= 13));
        place(BARS, bars.defaultBlockState(), pane(barsSprite, 0.5D));
        place(BARS.relative(Direction.SOUTH), stone.defaultBlockState(), cube(stoneSprite));
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: ExampleGame <game folder>");
            System.exit(2);
        }
        // The game folder holds the config folder, as the launcher's game directory does.
        System.setProperty("game.dir", args[0]);
        StandInLoader.LoadedMod mod = StandInLoader.load("accurateblockhitboxes",
                "com.evdevo.abh.AccurateBlockHitboxes", "com.evdevo.abh.AccurateBlockHitboxesClient");
        ExampleGame game = new ExampleGame();
        game.bake(mod);

        System.out.println("Crosshair pick");
        System.out.println("  through the poppy's gap:   " + game.describe(game.pick(PLANT, 0.15D, 0.5D)));
        System.out.println("  onto the poppy's stem:     " + game.describe(game.pick(PLANT, 0.5D, 0.5D)));

        System.out.println("Hit outline");
        for (BlockPos pos : List.of(PLANT, DOOR, DOOR.above(), BED, STONE, KELP, BARS)) {
            System.out.println("  " + game.name(pos) + " " + pos.getX() + "," + pos.getY() + "," + pos.getZ() + ": " + game.outline(pos));
        }

        System.out.println("Arrow through the hole of the iron bars: " + game.describe(game.shoot(BARS, 0.5D, 0.5D)));

        System.out.println("Animated kelp, pick at its left half");
        System.out.println("  frame 0:                   " + game.describe(game.pick(KELP, 0.25D, 0.5D)));
        game.kelpTicker.tickAndUpload(0, 0);
        System.out.println("  after it advances a frame: " + game.describe(game.pick(KELP, 0.25D, 0.5D)));

        System.out.println("Config screen");
        YACLScreen screen = (YACLScreen) mod.container().getCustomExtension(IConfigScreenFactory.class).orElseThrow()
                .createScreen(mod.container(), null);
        System.out.println("  " + screen.getTitle().getString());
        System.out.print(screen.describe().indent(4));
        List<Option<?>> options = screen.options();
        @SuppressWarnings("unchecked")
        Option<Boolean> seamless = (Option<Boolean>) options.get(3);
        seamless.requestSet(false);
        @SuppressWarnings("unchecked")
        ListOption<String> blacklist = (ListOption<String>) options.get(7);
        blacklist.setEntry(blacklist.insertNewEntry(), "  Poppy ");
        screen.finishOrSave();
        System.out.println("  Turned off '" + seamless.name().getString() + "', added '  Poppy ' to '" + blacklist.name().getString() + "', pressed Save");
        System.out.println("  oak_door 2,0,0 now: " + game.outline(DOOR));
        System.out.println("  poppy 0,0,0 now:    " + game.outline(PLANT));
        System.out.println("Config file " + YACLPlatform.getConfigDir().resolve("accurateblockhitboxes.json5"));
        System.out.print(Files.readString(YACLPlatform.getConfigDir().resolve("accurateblockhitboxes.json5")).indent(2));
    }

    /**
     * Hands the baked models to the mod, as the game does once its resources are loaded.
     */
    public void bake(StandInLoader.LoadedMod mod) {
        mod.modBus().post(new ModelEvent.BakingCompleted(new ModelManager(models)));
    }

    /**
     * The player looks straight at +z from in front of the cell at pos, through the point (x, y)
     * of the cell's face.
     */
    public HitResult pick(BlockPos pos, double x, double y) {
        player.look(new Vec3(pos.getX() + x, pos.getY() + y, pos.getZ() - 1.5D), new Vec3(0.0D, 0.0D, 1.0D));
        return player.pick(5.0D, 0.0F, false);
    }

    /**
     * An arrow flies at +z through the point (x, y) of the cell's face.
     */
    public BlockHitResult shoot(BlockPos pos, double x, double y) {
        Vec3 from = new Vec3(pos.getX() + x, pos.getY() + y, pos.getZ() - 1.5D);
        // Projectile is abstract in Minecraft; this stub builds one from the level alone, and it
        // serves as the clip context's entity.
        return level.clip(new ClipContext(from, from.add(0.0D, 0.0D, 4.0D), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, new Projectile(level)));
    }

    /**
     * Draws the outline of the block at pos as the game does, seen from the player's eye.
     */
    public String outline(BlockPos pos) {
        BufferBuilder buffer = new BufferBuilder();
        int vanillaBefore = levelRenderer.vanillaOutlines();
        Vec3 eye = player.getEyePosition(0.0F);
        levelRenderer.renderHitOutline(new PoseStack(), buffer, player, eye.x, eye.y, eye.z, pos, level.getBlockState(pos));
        return buffer.lineCount() + " lines, " + (levelRenderer.vanillaOutlines() > vanillaBefore ? "vanilla box" : "model outline");
    }

    public String describe(HitResult hit) {
        if (hit.getType() == HitResult.Type.MISS) {
            return "miss";
        }
        BlockPos pos = ((BlockHitResult) hit).getBlockPos();
        Vec3 at = hit.getLocation();
        return name(pos) + " " + pos.getX() + "," + pos.getY() + "," + pos.getZ() + String.format(" at (%.3f, %.3f, %.3f)", at.x, at.y, at.z);
    }

    public String name(BlockPos pos) {
        return String.valueOf(BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()));
    }

    public void place(BlockPos pos, BlockState state, BakedModel model) {
        level.setBlock(pos, state);
        models.put(state, model);
    }

    public static Block block(String id, VoxelShape shape, VoxelShape collisionShape, RenderShape renderShape,
                              Property<?>... properties) {
        return BuiltInRegistries.BLOCK.register(ResourceLocation.fromNamespaceAndPath("minecraft", id),
                new Block(shape, collisionShape, renderShape, properties));
    }

    public static int[] texture(int width, int height, BiPredicate<Integer, Integer> opaque) {
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = opaque.test(x, y) ? OPAQUE : 0;
            }
        }
        return pixels;
    }

    /**
     * A 16 x 16 sprite in its own slot of the atlas; more than one frame animates it.
     */
    public static synchronized TextureAtlasSprite sprite(String name, int frameTime, int[]... frames) {
        float u0 = atlasSlots++ / 64.0F;
        return new TextureAtlasSprite(new SpriteContents(ResourceLocation.fromNamespaceAndPath("minecraft", "block/" + name), 16, 16, frameTime, frames),
                u0, 0.0F, u0 + 1.0F / 64.0F, 1.0F / 64.0F);
    }

    /**
     * A full cube whose faces are culled by their side, as solid blocks are baked.
     */
    public static BakedModel cube(TextureAtlasSprite sprite) {
        List<BakedQuad> quads = box(sprite, 0.0D, 0.0D, 0.0D, 1.0D, 1.0D, 1.0D).getQuads(null, null, null, null, null);
        Map<Direction, List<BakedQuad>> culled = new HashMap<>();
        for (int i = 0; i < quads.size(); i++) {
            culled.put(Direction.values()[i], List.of(quads.get(i)));
        }
        return new SimpleBakedModel(culled, List.of());
    }

    /**
     * The six outward faces of a box, unculled, in the order of Direction.
     */
    public static BakedModel box(TextureAtlasSprite sprite, double x1, double y1, double z1, double x2, double y2, double z2) {
        return new SimpleBakedModel(Map.of(), List.of(
                quad(sprite, new double[] {x1, y1, z2}, new double[] {x1, y1, z1}, new double[] {x2, y1, z1}, new double[] {x2, y1, z2}),
                quad(sprite, new double[] {x1, y2, z1}, new double[] {x1, y2, z2}, new double[] {x2, y2, z2}, new double[] {x2, y2, z1}),
                quad(sprite, new double[] {x2, y2, z1}, new double[] {x2, y1, z1}, new double[] {x1, y1, z1}, new double[] {x1, y2, z1}),
                quad(sprite, new double[] {x1, y2, z2}, new double[] {x1, y1, z2}, new double[] {x2, y1, z2}, new double[] {x2, y2, z2}),
                quad(sprite, new double[] {x1, y2, z1}, new double[] {x1, y1, z1}, new double[] {x1, y1, z2}, new double[] {x1, y2, z2}),
                quad(sprite, new double[] {x2, y2, z2}, new double[] {x2, y1, z2}, new double[] {x2, y1, z1}, new double[] {x2, y2, z1})));
    }

    /**
     * Two double-sided diagonal planes, as plants are baked.
     */
    public static BakedModel cross(TextureAtlasSprite sprite) {
        List<BakedQuad> quads = new ArrayList<>(doubleSided(sprite, new double[] {0, 1, 0}, new double[] {0, 0, 0}, new double[] {1, 0, 1}, new double[] {1, 1, 1}));
        quads.addAll(doubleSided(sprite, new double[] {1, 1, 0}, new double[] {1, 0, 0}, new double[] {0, 0, 1}, new double[] {0, 1, 1}));
        return new SimpleBakedModel(Map.of(), quads);
    }

    /**
     * One double-sided plane across the cell at depth z, its texture's u running along x.
     */
    public static BakedModel pane(TextureAtlasSprite sprite, double z) {
        return new SimpleBakedModel(Map.of(), doubleSided(sprite, new double[] {0, 1, z}, new double[] {0, 0, z}, new double[] {1, 0, z}, new double[] {1, 1, z}));
    }

    private static List<BakedQuad> doubleSided(TextureAtlasSprite sprite, double[] topLeft, double[] bottomLeft, double[] bottomRight, double[] topRight) {
        return List.of(quad(sprite, false, topLeft, bottomLeft, bottomRight, topRight), quad(sprite, true, topLeft, bottomLeft, bottomRight, topRight));
    }

    /**
     * A quad given by its corners as seen from its front, top left first; u runs left to right and
     * v top to bottom across the whole sprite. The back of the same corners keeps each corner's UV.
     */
    private static BakedQuad quad(TextureAtlasSprite sprite, double[] topLeft, double[] bottomLeft, double[] bottomRight, double[] topRight) {
        return quad(sprite, false, topLeft, bottomLeft, bottomRight, topRight);
    }

    private static BakedQuad quad(TextureAtlasSprite sprite, boolean back, double[] topLeft, double[] bottomLeft, double[] bottomRight, double[] topRight) {
        double[][] corners = {topLeft, bottomLeft, bottomRight, topRight};
        double[][] uvs = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
        double[][] vertices = new double[4][];
        for (int i = 0; i < 4; i++) {
            vertices[i] = Arrays.copyOf(corners[i], 5);
            vertices[i][3] = uvs[i][0];
            vertices[i][4] = uvs[i][1];
        }
        if (back) {
            Collections.reverse(Arrays.asList(vertices));
        }
        // Minecraft's BakedQuad has no bake method that takes a sprite and rows of doubles; it is
        // built from packed int vertex data. Here each vertex row holds x, y, z, u, v, with u and
        // v given from 0 to 1 across the whole sprite.
        return BakedQuad.bake(sprite, vertices);
    }
}
