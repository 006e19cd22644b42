/*
 * Turns baked block models and voxel shapes into hit-test geometry for ModelHitbox. capture,
 * captureShapes and CapturedModel.combine collect SourceQuads and hash them into a GeometryKey.
 * The CapturedModel constructor splits each quad into two triangles and groups triangles that
 * share edges with a disjoint set. From those groups it marks quads as flat, or as "pixel" quads
 * (flat groups that also hold opposite-facing triangles), and hides coincident opposite-facing
 * pairs. build() then emits textured triangles for ordinary quads and per-texel slabs for pixel
 * quads. It also draws outline lines, taken from a per-plane java.awt.geom.Area union, where faces
 * meet or a sheet ends.
 */
package com.evdevo.abh.client;

import com.evdevo.abh.client.texture.AnimatedTextureTracker;

import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.model.data.ModelData;

final class ModelGeometryBuilder {
    /**
     * General tolerance for coordinates, UV values and determinants; squared, it is also the
     * minimum accepted length-squared of normals and segments.
     */
    private static final double EPSILON = 0.0000001D;

    /**
     * Coordinates, normals and plane distances are multiplied by this and rounded to longs to
     * build hash keys, so values closer than about half a millionth share a key; for example
     * 0.0625 becomes 62500.
     */
    private static final double POINT_SCALE = 1_000_000.0D;
    /**
     * Looser tolerance used only while assembling outlines: a split point or a segment counts as
     * on a line or plane if it is within this distance.
     */
    private static final double OUTLINE_EPSILON = 0.000004D;

    /**
     * Pixel layers sit this far in front of and behind the quad plane, so a slab is 1/32 of a
     * block thick (0.5 / 32 = 0.015625 on each side).
     */
    private static final double HALF_PIXEL_THICKNESS = 0.5D / 32.0D;
    /**
     * Sprites with more than 1,048,576 texels get no mask; PixelMask.create returns TOO_LARGE and
     * build() uses the plain slab instead.
     */
    private static final int MAX_TEXTURE_PIXELS = 1024 * 1024;

    private ModelGeometryBuilder() {
    }

    /**
     * Collects the six culled face lists and then the unculled (null direction) list. Quads
     * rejected by SourceQuad.from are dropped, and null is returned when none remain. The key here
     * hashes the raw packed vertex ints and sprite names of the baked quads, not the converted
     * SourceQuad values.
     */
    static CapturedModel capture(BakedModel model, BlockState state, ModelData modelData, long seed) {
        List<SourceQuad> quads = new ArrayList<>();
        HashBuilder hash = new HashBuilder();
        RandomSource random = RandomSource.create();

        for (Direction direction : Direction.values()) {
            // Reseeding before every getQuads call gives each call the same random sequence for a
            // given seed, so a given seed always selects the same model variant.
            random.setSeed(seed);
            appendQuads(model.getQuads(state, direction, random, modelData, null), quads, hash);
        }

        random.setSeed(seed);
        appendQuads(model.getQuads(state, null, random, modelData, null), quads, hash);
        return quads.isEmpty() ? null : new CapturedModel(List.copyOf(quads), hash.finish(quads.size()));
    }

    /**
     * Each AABB of each VoxelShape is moved by the part's translation and becomes six untextured
     * quads tagged with the part's ownerOffset; null when the shapes yield no boxes.
     */
    static CapturedModel captureShapes(List<PlacedShape> parts) {
        List<SourceQuad> quads = new ArrayList<>();
        HashBuilder hash = new HashBuilder();

        for (PlacedShape part : parts) {
            for (AABB box : part.shape().toAabbs()) {
                addBox(quads, hash, box.move(part.translation()), part.ownerOffset());
            }
        }
        return quads.isEmpty() ? null : new CapturedModel(List.copyOf(quads), hash.finish(quads.size()));
    }

    /**
     * Faces come in the order -X, +X, -Y, +Y, -Z, +Z. The corners are ordered so that (second -
     * first) x (third - first) points out of the box; for the -X face this gives (-dz*dy, 0, 0).
     * Where two boxes touch and their facing faces have identical corners, those faces form an
     * opposite-facing pair that findHiddenQuads hides.
     */
    private static void addBox(List<SourceQuad> quads, HashBuilder hash, AABB box, BlockPos ownerOffset) {
        addSolidQuad(quads, hash, ownerOffset,
                new Vec3(box.minX, box.minY, box.minZ), new Vec3(box.minX, box.minY, box.maxZ),
                new Vec3(box.minX, box.maxY, box.maxZ), new Vec3(box.minX, box.maxY, box.minZ));
        addSolidQuad(quads, hash, ownerOffset,
                new Vec3(box.maxX, box.minY, box.maxZ), new Vec3(box.maxX, box.minY, box.minZ),
                new Vec3(box.maxX, box.maxY, box.minZ), new Vec3(box.maxX, box.maxY, box.maxZ));
        addSolidQuad(quads, hash, ownerOffset,
                new Vec3(box.minX, box.minY, box.maxZ), new Vec3(box.minX, box.minY, box.minZ),
                new Vec3(box.maxX, box.minY, box.minZ), new Vec3(box.maxX, box.minY, box.maxZ));
        addSolidQuad(quads, hash, ownerOffset,
                new Vec3(box.minX, box.maxY, box.minZ), new Vec3(box.minX, box.maxY, box.maxZ),
                new Vec3(box.maxX, box.maxY, box.maxZ), new Vec3(box.maxX, box.maxY, box.minZ));
        addSolidQuad(quads, hash, ownerOffset,
                new Vec3(box.maxX, box.minY, box.minZ), new Vec3(box.minX, box.minY, box.minZ),
                new Vec3(box.minX, box.maxY, box.minZ), new Vec3(box.maxX, box.maxY, box.minZ));
        addSolidQuad(quads, hash, ownerOffset,
                new Vec3(box.minX, box.minY, box.maxZ), new Vec3(box.maxX, box.minY, box.maxZ),
                new Vec3(box.maxX, box.maxY, box.maxZ), new Vec3(box.minX, box.maxY, box.maxZ));
    }

    private static void addSolidQuad(
            List<SourceQuad> quads, HashBuilder hash, BlockPos ownerOffset,
            Vec3 first, Vec3 second, Vec3 third, Vec3 fourth) {
        SourceQuad quad = SourceQuad.solid(first, second, third, fourth, ownerOffset);
        quads.add(quad);
        hash.add(quad);
    }

    /**
     * Only quads accepted by SourceQuad.from are stored and hashed, so the key covers exactly the
     * quads the model keeps.
     */
    private static void appendQuads(List<BakedQuad> bakedQuads, List<SourceQuad> target, HashBuilder hash) {
        for (BakedQuad bakedQuad : bakedQuads) {
            SourceQuad quad = SourceQuad.from(bakedQuad);
            if (quad != null) {
                target.add(quad);
                hash.add(bakedQuad);
            }
        }
    }

    /**
     * Two independent 64-bit hashes plus the number of quads that fed them.
     */
    record GeometryKey(long first, long second, int quadCount) {
    }

    /**
     * Instances are created only from non-empty quad lists, since every factory returns null
     * instead. quadModes and hiddenQuads hold one entry per quad, using the same index as the
     * quads list.
     */
    static final class CapturedModel {
        private final List<SourceQuad> quads;
        private final GeometryKey key;
        private final QuadModes quadModes;
        private final boolean[] hiddenQuads;

        private CapturedModel(List<SourceQuad> quads, GeometryKey key) {
            this.quads = quads;
            this.key = key;

            // Quad i becomes triangles 2i and 2i+1, split along the 0-2 diagonal; classifyQuads
            // relies on this index pairing to map triangles back to quads.
            List<SourceTriangle> triangles = new ArrayList<>(this.quads.size() * 2);
            for (SourceQuad quad : this.quads) {
                triangles.add(new SourceTriangle(quad.vertices[0], quad.vertices[1], quad.vertices[2]));
                triangles.add(new SourceTriangle(quad.vertices[0], quad.vertices[2], quad.vertices[3]));
            }

            // Classification runs first because findHiddenQuads reads the pixel flags and never
            // hides pixel quads.
            this.quadModes = classifyQuads(triangles, this.quads.size());
            this.hiddenQuads = findHiddenQuads(this.quads, this.quadModes);
        }

        /**
         * Each part's quads are moved by its translation and take the part's ownerOffset. The hash
         * is rebuilt from the moved quads, so placement and ownership change the key.
         */
        static CapturedModel combine(List<PlacedModel> parts) {
            List<SourceQuad> quads = new ArrayList<>();
            HashBuilder hash = new HashBuilder();

            for (PlacedModel part : parts) {
                for (SourceQuad quad : part.model().quads) {
                    SourceQuad translated = quad.translated(part.translation(), part.ownerOffset());
                    quads.add(translated);
                    hash.add(translated);
                }
            }
            return quads.isEmpty() ? null : new CapturedModel(List.copyOf(quads), hash.finish(quads.size()));
        }

        GeometryKey key() {
            return key;
        }

        /**
         * FNV-1a hash over the current frames of all visible animated sprites; 0 when nothing is animated.
         */
        long animationSignature() {
            // An identity set means each SpriteContents is hashed once, however many quads use it.
            Set<SpriteContents> visited = Collections.newSetFromMap(new IdentityHashMap<>());
            long result = 0xcbf29ce484222325L;
            boolean animated = false;

            for (int i = 0; i < quads.size(); i++) {
                if (hiddenQuads[i]) {
                    continue;
                }

                TextureAtlasSprite sprite = quads.get(i).sprite;
                // Hidden quads, untextured quads, non-animated sprites and sprites already hashed
                // are skipped.
                if (sprite == null || !AnimatedTextureTracker.isAnimated(sprite) || !visited.add(sprite.contents())) {
                    continue;
                }

                animated = true;
                result ^= Integer.toUnsignedLong(sprite.contents().name().hashCode());
                result *= 0x100000001b3L;
                result ^= Integer.toUnsignedLong(AnimatedTextureTracker.currentFrame(sprite));
                result *= 0x100000001b3L;
            }
            // Zero is reserved for "nothing animated", so a real hash that happens to be zero is
            // reported as 1.
            return !animated ? 0L : result == 0L ? 1L : result;
        }

        /**
         * True when any quad, hidden or not, was classified as a pixel quad.
         */
        boolean hasPixelParts() {
            for (boolean pixelQuad : quadModes.pixelQuads()) {
                if (pixelQuad) {
                    return true;
                }
            }
            return false;
        }

        boolean hasNonPixelParts() {
            for (boolean pixelQuad : quadModes.pixelQuads()) {
                if (!pixelQuad) {
                    return true;
                }
            }
            return false;
        }

        /**
         * A model needs both pixel quads and no others to count as pixel-only; a model with no
         * pixel quads returns false.
         */
        boolean isPixelOnly() {
            return hasPixelParts() && !hasNonPixelParts();
        }

        /**
         * Builds a new CapturedModel from the remaining quads, so connectivity, flat flags and
         * hidden pairs are worked out again without the removed quads. The key hashes SourceQuad
         * data rather than baked vertex ints, and null is returned when every quad was a pixel
         * quad.
         */
        CapturedModel withoutPixelParts() {
            List<SourceQuad> filteredQuads = new ArrayList<>();
            HashBuilder hash = new HashBuilder();

            for (int i = 0; i < quads.size(); i++) {
                if (quadModes.pixelQuads()[i]) {
                    continue;
                }

                SourceQuad quad = quads.get(i);
                filteredQuads.add(quad);
                hash.add(quad);
            }
            return filteredQuads.isEmpty() ? null : new CapturedModel(List.copyOf(filteredQuads), hash.finish(filteredQuads.size()));
        }

        /**
         * A vertex outside [0, 1] on any axis by more than EPSILON counts. For example, x =
         * 1.0000001 is still inside, but x = 1.0000002 is outside.
         */
        boolean extendsUnitBlock() {
            for (SourceQuad quad : quads) {
                for (ModelHitbox.ModelVertex vertex : quad.vertices) {
                    Vec3 position = vertex.position();
                    if (position.x < -EPSILON || position.y < -EPSILON || position.z < -EPSILON
                            || position.x > 1.0D + EPSILON || position.y > 1.0D + EPSILON || position.z > 1.0D + EPSILON) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Every quad must lie wholly on one face of the unit cube, and all six face indices must
         * appear. Only which faces are touched is counted, not how much of each face is covered.
         */
        boolean isSimpleUnitCube() {
            if (hasPixelParts() || extendsUnitBlock()) {
                return false;
            }

            Set<Integer> boundaryPlanes = new HashSet<>();
            for (SourceQuad quad : quads) {
                int boundaryPlane = boundaryPlane(quad);
                if (boundaryPlane < 0) {
                    return false;
                }
                boundaryPlanes.add(boundaryPlane);
            }
            return boundaryPlanes.size() == 6;
        }

        /**
         * Returns the index (axis * 2 + side) of the unit-cube face the quad lies on, or -1.
         */
        private static int boundaryPlane(SourceQuad quad) {
            for (int axis = 0; axis < 3; axis++) {
                for (int side = 0; side < 2; side++) {
                    // side 0 tests the plane at coordinate 0 and side 1 the plane at coordinate 1.
                    // For example, a quad with every y equal to 1 returns 1 * 2 + 1 = 3.
                    double expected = side;
                    boolean matches = true;

                    for (ModelHitbox.ModelVertex vertex : quad.vertices) {
                        Vec3 position = vertex.position();
                        double coordinate = axis == 0
                                ? position.x
                                : axis == 1 ? position.y : position.z;
                        if (Math.abs(coordinate - expected) > EPSILON) {
                            matches = false;
                            break;
                        }
                    }
                    if (matches) {
                        return axis * 2 + side;
                    }
                }
            }
            return -1;
        }

        /**
         * Without animation every quad is built with texture frame 0.
         */
        ModelHitbox build() {
            return build(false);
        }

        /**
         * Masks are cached per sprite identity, so each texture is scanned once per build, using
         * the frame of the first quad that asks for it. Ordinary quads share one outline builder
         * with no view direction. Pixel quads get one outline builder per ViewKey (signed normal
         * plus plane offset), so the two faces of a double-sided sheet keep separate outlines.
         */
        ModelHitbox build(boolean animatedTextures) {
            ModelHitbox.Builder builder = ModelHitbox.builder();
            Map<TextureAtlasSprite, PixelMask> masks = new IdentityHashMap<>();
            CleanOutlineBuilder cleanOutline = new CleanOutlineBuilder();
            Map<ViewKey, CleanOutlineBuilder> pixelOutlines = new HashMap<>();

            for (int quadIndex = 0; quadIndex < quads.size(); quadIndex++) {
                if (hiddenQuads[quadIndex]) {
                    continue;
                }

                SourceQuad quad = quads.get(quadIndex);
                // Owner and frame are set per quad, ahead of that quad's triangles and lines.
                builder.setOwner(quad.ownerOffset);
                int textureFrame = animatedTextures ? AnimatedTextureTracker.currentFrame(quad.sprite) : 0;
                builder.setTextureFrame(textureFrame);
                // Pixel quads become extruded texel geometry; TOO_LARGE is compared by identity to
                // choose the whole-quad slab instead.
                if (quadModes.pixelQuads()[quadIndex]) {
                    PixelMask mask = masks.computeIfAbsent(quad.sprite,
                            ignored -> PixelMask.create(quad.sprite, textureFrame));
                    CleanOutlineBuilder pixelOutline = pixelOutlines.computeIfAbsent(
                            ViewKey.of(quad.normal, quad.vertices[0].position()),
                            ignored -> new CleanOutlineBuilder(quad.normal, quad.vertices[0].position()));
                    if (mask == PixelMask.TOO_LARGE) {
                        addFallbackThinQuad(builder, pixelOutline, quad);
                    } else {
                        addPixelExtrusion(builder, pixelOutline, quad, mask);
                    }
                } else {
                    addModelQuad(builder, quad);
                    // Flat quads keep their open edges, so a single sheet still gets an outline.
                    // Quads from non-planar groups, such as box faces, only get lines where two
                    // planes meet.
                    cleanOutline.add(quad, quadModes.flatQuads()[quadIndex]);
                }
            }
            // Lines are emitted only after every quad is added, because each plane's Area must
            // hold the union of all its quads before its boundary is read.
            cleanOutline.addLines(builder);
            for (CleanOutlineBuilder pixelOutline : pixelOutlines.values()) {
                pixelOutline.addLines(builder);
            }
            return builder.build();
        }
    }

    /**
     * A captured model moved by translation, with all its quads re-tagged with ownerOffset by
     * combine.
     */
    record PlacedModel(CapturedModel model, Vec3 translation, BlockPos ownerOffset) {
    }

    /**
     * A voxel shape moved by translation, with its box faces tagged with ownerOffset.
     */
    record PlacedShape(VoxelShape shape, Vec3 translation, BlockPos ownerOffset) {
    }

    /**
     * Positions are model-space; u and v are relative to the sprite, in the same range as the
     * width and height fractions used by PixelRectangle. sprite is null for box faces and normal
     * is unit length.
     */
    private static final class SourceQuad {
        private final ModelHitbox.ModelVertex[] vertices;
        private final TextureAtlasSprite sprite;
        private final Vec3 normal;

        private final BlockPos ownerOffset;

        private SourceQuad(ModelHitbox.ModelVertex[] vertices, TextureAtlasSprite sprite, Vec3 normal,
                           BlockPos ownerOffset) {
            this.vertices = vertices;
            this.sprite = sprite;
            this.normal = normal;
            this.ownerOffset = ownerOffset;
        }

        private static SourceQuad from(BakedQuad quad) {
            int[] packed = quad.getVertices();
            // Each vertex needs at least six ints: position at offsets 0 to 2 and atlas UV at 4
            // and 5. A standard 32-int quad gives stride 8.
            if (packed.length % 4 != 0 || packed.length / 4 < 6) {
                return null;
            }

            int stride = packed.length / 4;
            TextureAtlasSprite sprite = quad.getSprite();

            Vec3[] positions = new Vec3[4];
            double[] u = new double[4];
            double[] v = new double[4];
            double centerU = 0.0D;
            double centerV = 0.0D;

            for (int i = 0; i < 4; i++) {
                int offset = i * stride;
                double x = Float.intBitsToFloat(packed[offset]);
                double y = Float.intBitsToFloat(packed[offset + 1]);
                double z = Float.intBitsToFloat(packed[offset + 2]);
                float atlasU = Float.intBitsToFloat(packed[offset + 4]);
                float atlasV = Float.intBitsToFloat(packed[offset + 5]);

                if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                        || !Float.isFinite(atlasU) || !Float.isFinite(atlasV)) {
                    return null;
                }

                positions[i] = new Vec3(x, y, z);
                // The sprite offsets turn atlas coordinates into sprite-relative coordinates
                // before the shrink is undone.
                u[i] = sprite.getUOffset(atlasU);
                v[i] = sprite.getVOffset(atlasV);
                // The centre is the average of the four shrunk UVs. A shrink toward the centre
                // leaves this average unchanged, so it is also the original centre.
                centerU += u[i] * 0.25D;
                centerV += v[i] * 0.25D;
            }

            // Undo the atlas UV shrink applied towards the quad's UV center.
            double shrink = sprite.uvShrinkRatio();
            if (shrink >= 0.0D && shrink < 1.0D - EPSILON) {
                for (int i = 0; i < 4; i++) {
                    // Inverts shrunk = u * (1 - s) + centre * s. Example: s = 0.1, centre 0.5,
                    // stored 0.05 gives (0.05 - 0.05) / 0.9 = 0. Ratios of 1 or more are skipped
                    // to avoid dividing by nearly zero.
                    u[i] = (u[i] - centerU * shrink) / (1.0D - shrink);
                    v[i] = (v[i] - centerV * shrink) / (1.0D - shrink);
                }
            }

            ModelHitbox.ModelVertex[] vertices = new ModelHitbox.ModelVertex[4];
            for (int i = 0; i < 4; i++) {
                vertices[i] = new ModelHitbox.ModelVertex(positions[i], u[i], v[i]);
            }

            // The normal comes from the first three corners only; quads whose corners give a cross
            // product shorter than 1e-7 are rejected as degenerate.
            Vec3 normal = positions[1].subtract(positions[0]).cross(positions[2].subtract(positions[0]));
            if (normal.lengthSqr() < EPSILON * EPSILON) {
                return null;
            }

            // Baked quads start with no owner offset; combine assigns one when models are placed.
            return new SourceQuad(vertices, sprite, normal.normalize(), BlockPos.ZERO);
        }

        /**
         * Untextured face: every UV is 0, the sprite is null, and the normal follows the corner
         * order given by addBox.
         */
        private static SourceQuad solid(Vec3 first, Vec3 second, Vec3 third, Vec3 fourth,
                                        BlockPos ownerOffset) {
            ModelHitbox.ModelVertex[] vertices = new ModelHitbox.ModelVertex[] {
                    new ModelHitbox.ModelVertex(first, 0.0D, 0.0D),
                    new ModelHitbox.ModelVertex(second, 0.0D, 0.0D),
                    new ModelHitbox.ModelVertex(third, 0.0D, 0.0D),
                    new ModelHitbox.ModelVertex(fourth, 0.0D, 0.0D)
            };

            Vec3 normal = second.subtract(first).cross(third.subtract(first)).normalize();
            return new SourceQuad(vertices, null, normal, ownerOffset);
        }

        /**
         * Translation does not rotate, so sprite and normal are reused and only the positions
         * move.
         */
        private SourceQuad translated(Vec3 translation, BlockPos ownerOffset) {
            ModelHitbox.ModelVertex[] translated = new ModelHitbox.ModelVertex[vertices.length];
            for (int i = 0; i < vertices.length; i++) {
                ModelHitbox.ModelVertex vertex = vertices[i];
                translated[i] = new ModelHitbox.ModelVertex(vertex.position().add(translation), vertex.u(), vertex.v());
            }
            return new SourceQuad(translated, sprite, normal, ownerOffset);
        }

        /**
         * Uses the same 0-1-2 / 0-2-3 split as the triangles. Returns null when the UV lies in
         * neither half, for example a texel corner outside the part of the sprite the quad uses.
         */
        private Vec3 mapUv(double u, double v) {
            Vec3 mapped = mapTriangle(vertices[0], vertices[1], vertices[2], u, v);
            return mapped != null
                    ? mapped
                    : mapTriangle(vertices[0], vertices[2], vertices[3], u, v);
        }

        /**
         * Maps a UV coordinate to a world position via barycentric weights, or null if it lies outside the triangle.
         */
        private static Vec3 mapTriangle(ModelHitbox.ModelVertex first, ModelHitbox.ModelVertex second,
                                        ModelHitbox.ModelVertex third, double u, double v) {
            double firstU = second.u() - first.u();
            double firstV = second.v() - first.v();
            double secondU = third.u() - first.u();
            double secondV = third.v() - first.v();
            // A near-zero determinant means the three UVs are collinear, such as all vertices
            // sharing one u, so no unique weights exist.
            double determinant = firstU * secondV - firstV * secondU;
            if (Math.abs(determinant) < EPSILON) {
                return null;
            }

            double offsetU = u - first.u();
            double offsetV = v - first.v();
            // Solves the 2x2 system by Cramer's rule. Example: UVs (0,0), (1,0), (1,1) and target
            // (0.5, 0.25) give weights 0.25 and 0.25, leaving 0.5 for the first vertex.
            double secondWeight = (offsetU * secondV - offsetV * secondU) / determinant;
            double thirdWeight = (firstU * offsetV - firstV * offsetU) / determinant;
            if (secondWeight < -EPSILON || thirdWeight < -EPSILON
                    || secondWeight + thirdWeight > 1.0D + EPSILON) {
                return null;
            }

            double firstWeight = 1.0D - secondWeight - thirdWeight;
            return first.position().scale(firstWeight)
                    .add(second.position().scale(secondWeight))
                    .add(third.position().scale(thirdWeight));
        }
    }

    private record SourceTriangle(ModelHitbox.ModelVertex first,
                                  ModelHitbox.ModelVertex second,
                                  ModelHitbox.ModelVertex third) {
    }

    /**
     * Ordinary quads keep their texture; both triangles use the 0-2 diagonal, like every other
     * split in this class.
     */
    private static void addModelQuad(ModelHitbox.Builder builder, SourceQuad quad) {
        builder.addTexturedTriangle(quad.vertices[0], quad.vertices[1], quad.vertices[2], quad.sprite);
        builder.addTexturedTriangle(quad.vertices[0], quad.vertices[2], quad.vertices[3], quad.sprite);
    }

    /**
     * Each opaque rectangle is clipped to each triangle's UV area, so texels the quad does not
     * cover produce no layers. Walls are built separately for every opaque texel edge. Texels
     * outside the mask count as transparent, so texture borders also get walls.
     */
    private static void addPixelExtrusion(
            ModelHitbox.Builder builder, CleanOutlineBuilder outline,
            SourceQuad quad, PixelMask mask) {
        // The same offset is added for the front layer and subtracted for the back, centring the
        // slab on the quad plane.
        Vec3 extrusion = quad.normal.scale(HALF_PIXEL_THICKNESS);
        Vec3 viewOrigin = quad.vertices[0].position();

        SourceTriangle first = new SourceTriangle(quad.vertices[0], quad.vertices[1], quad.vertices[2]);
        SourceTriangle second = new SourceTriangle(quad.vertices[0], quad.vertices[2], quad.vertices[3]);
        for (PixelRectangle rectangle : mask.rectangles()) {
            addClippedLayer(builder, outline, first, rectangle, extrusion, quad.normal, viewOrigin);
            addClippedLayer(builder, outline, second, rectangle, extrusion, quad.normal, viewOrigin);
        }

        // Side walls along every edge between an opaque and a transparent pixel.
        for (int y = 0; y < mask.height; y++) {
            for (int x = 0; x < mask.width; x++) {
                if (!mask.isOpaque(x, y)) {
                    continue;
                }

                // Edges are visited top, right, bottom, left, and each pair of grid corners walks
                // around the opaque texel in one direction. For example, the top edge of texel (x,
                // y) runs from (x, y) to (x + 1, y).
                if (!mask.isOpaque(x, y - 1)) {
                    addBoundary(builder, outline, quad, mask, new GridPoint(x, y), new GridPoint(x + 1, y), extrusion, viewOrigin);
                }
                if (!mask.isOpaque(x + 1, y)) {
                    addBoundary(builder, outline, quad, mask, new GridPoint(x + 1, y), new GridPoint(x + 1, y + 1), extrusion, viewOrigin);
                }
                if (!mask.isOpaque(x, y + 1)) {
                    addBoundary(builder, outline, quad, mask, new GridPoint(x + 1, y + 1), new GridPoint(x, y + 1), extrusion, viewOrigin);
                }
                if (!mask.isOpaque(x - 1, y)) {
                    addBoundary(builder, outline, quad, mask, new GridPoint(x, y + 1), new GridPoint(x, y), extrusion, viewOrigin);
                }
            }
        }
    }

    /**
     * Used when the texture is too large for a mask: the whole quad becomes a slab of thickness 2
     * * HALF_PIXEL_THICKNESS. Its walls and outline ignore transparency; rays still pass through
     * transparent texels of its two faces.
     */
    private static void addFallbackThinQuad(
            ModelHitbox.Builder builder, CleanOutlineBuilder outline, SourceQuad quad) {
        // The slab spans the whole quad, so transparency only affects the textured faces and not
        // the walls.
        Vec3 extrusion = quad.normal.scale(HALF_PIXEL_THICKNESS);
        Vec3 viewOrigin = quad.vertices[0].position();

        ModelHitbox.ModelVertex[] front = new ModelHitbox.ModelVertex[4];
        ModelHitbox.ModelVertex[] back = new ModelHitbox.ModelVertex[4];
        for (int i = 0; i < 4; i++) {
            ModelHitbox.ModelVertex vertex = quad.vertices[i];
            front[i] = new ModelHitbox.ModelVertex(vertex.position().add(extrusion), vertex.u(), vertex.v());
            back[i] = new ModelHitbox.ModelVertex(vertex.position().subtract(extrusion), vertex.u(), vertex.v());
        }

        builder.addVisibleTexturedTriangle(front[0], front[1], front[2], quad.sprite, quad.normal, viewOrigin);
        builder.addVisibleTexturedTriangle(front[0], front[2], front[3], quad.sprite, quad.normal, viewOrigin);
        // The back face lists its corners in reverse order so it faces away from the front face.
        builder.addVisibleTexturedTriangle(back[0], back[2], back[1], quad.sprite, quad.normal, viewOrigin);
        builder.addVisibleTexturedTriangle(back[0], back[3], back[2], quad.sprite, quad.normal, viewOrigin);

        outline.addPolygon(List.of(front[0].position(), front[1].position(), front[2].position(), front[3].position()),
                false);
        outline.addPolygon(List.of(back[0].position(), back[1].position(), back[2].position(), back[3].position()),
                false);

        // One wall per quad edge joins front corner i and i+1 to the matching back corners,
        // closing the slab.
        for (int i = 0; i < 4; i++) {
            int next = (i + 1) % 4;
            builder.addVisibleSolidTriangle(front[i].position(), back[i].position(), back[next].position(), quad.normal, viewOrigin);
            builder.addVisibleSolidTriangle(front[i].position(), back[next].position(), front[next].position(), quad.normal, viewOrigin);
            outline.addPolygon(List.of(front[i].position(), back[i].position(), back[next].position(), front[next].position()),
                    false);
        }
    }

    /**
     * Groups polygons by plane, unions them per plane in 2D, and emits only the boundary pieces
     * that isSupported accepts. With a null viewNormal it draws plain lines; otherwise it passes
     * the view normal and origin along with each line.
     */
    private static final class CleanOutlineBuilder {
        private final Map<PlaneKey, PlanarArea> planes = new HashMap<>();
        private final Vec3 viewNormal;
        private final Vec3 viewOrigin;

        private CleanOutlineBuilder() {
            this(null, null);
        }

        private CleanOutlineBuilder(Vec3 viewNormal, Vec3 viewOrigin) {
            this.viewNormal = viewNormal;
            this.viewOrigin = viewOrigin;
        }

        /**
         * Ordinary quads are added through their four corners; the plane comes from corners 0, 1
         * and 2.
         */
        private void add(SourceQuad quad, boolean keepOpenBoundary) {
            PlaneDefinition definition = PlaneDefinition.of(quad);
            PlanarArea plane = planes.computeIfAbsent(
                    definition.key(),
                    ignored -> new PlanarArea(definition)
            );
            plane.add(quad, keepOpenBoundary);
        }

        private void addPolygon(List<Vec3> polygon, boolean keepOpenBoundary) {
            // Fewer than three points cannot define a plane and are ignored.
            if (polygon.size() < 3) {
                return;
            }
            PlaneDefinition definition = PlaneDefinition.of(polygon);
            PlanarArea plane = planes.computeIfAbsent(
                    definition.key(),
                    ignored -> new PlanarArea(definition)
            );
            plane.addPolygon(polygon, keepOpenBoundary);
        }

        /**
         * Every boundary endpoint, from every plane, becomes a candidate split point. That way a
         * long edge of one plane is cut where another plane's edge ends, and each piece is judged
         * on its own.
         */
        private void addLines(ModelHitbox.Builder builder) {
            List<OutlineSegment> boundaries = new ArrayList<>();
            for (PlanarArea plane : planes.values()) {
                plane.appendBoundary(boundaries);
            }
            if (boundaries.isEmpty()) {
                return;
            }

            List<Vec3> splitPoints = new ArrayList<>(boundaries.size() * 2);
            for (OutlineSegment boundary : boundaries) {
                splitPoints.add(boundary.start);
                splitPoints.add(boundary.end);
            }
            for (OutlineSegment boundary : boundaries) {
                addSupportedSegments(builder, boundary, splitPoints);
            }
        }

        /**
         * Splits the boundary at every endpoint lying on it and emits only the pieces supported by the planes.
         */
        private void addSupportedSegments(
                ModelHitbox.Builder builder, OutlineSegment boundary, List<Vec3> splitPoints) {
            Vec3 delta = boundary.end.subtract(boundary.start);
            double lengthSquared = delta.lengthSqr();
            if (lengthSquared < EPSILON * EPSILON) {
                return;
            }

            List<Double> splits = new ArrayList<>();
            splits.add(0.0D);
            splits.add(1.0D);
            for (Vec3 point : splitPoints) {
                // amount is the projection parameter t along the segment; points at or near t = 0
                // or t = 1 are already ends. Example: segment (0,0,0)-(1,0,0) and point (0.5,0,0)
                // give t = 0.5 and a projected distance of 0, so the segment is split there.
                double amount = point.subtract(boundary.start).dot(delta) / lengthSquared;
                if (amount <= EPSILON || amount >= 1.0D - EPSILON) {
                    continue;
                }

                Vec3 projected = boundary.start.add(delta.scale(amount));
                // A point splits the segment only if it lies within OUTLINE_EPSILON of it.
                if (projected.distanceToSqr(point) <= OUTLINE_EPSILON * OUTLINE_EPSILON) {
                    splits.add(amount);
                }
            }
            splits.sort(Double::compare);

            double previous = splits.getFirst();
            for (int i = 1; i < splits.size(); i++) {
                double current = splits.get(i);
                // Pieces shorter than EPSILON in t are skipped without moving previous, so they
                // become part of the next piece.
                if (current - previous <= EPSILON) {
                    continue;
                }

                Vec3 start = boundary.start.add(delta.scale(previous));
                Vec3 end = boundary.start.add(delta.scale(current));
                if (isSupported(start, end)) {
                    if (viewNormal == null) {
                        builder.addLine(start, end);
                    } else {
                        builder.addVisibleLine(start, end, viewNormal, viewOrigin);
                    }
                }
                previous = current;
            }
        }

        /**
         * A segment is drawn when it bounds two planes, or a single plane that keeps its open boundary.
         */
        private boolean isSupported(Vec3 start, Vec3 end) {
            Vec3 delta = end.subtract(start);
            double length = delta.length();
            if (length < EPSILON) {
                return false;
            }

            Vec3 tangent = delta.scale(1.0D / length);
            Vec3 midpoint = start.add(end).scale(0.5D);
            // Sides are probed at 0.1% of the length, clamped to [EPSILON, 0.00001]. A 0.5 segment
            // probes at 0.00001 and a 0.001 segment at 0.000001.
            double sampleDistance = Math.max(EPSILON, Math.min(0.00001D, length * 0.001D));
            int supportingPlanes = 0;
            boolean openBoundary = false;

            for (PlanarArea plane : planes.values()) {
                if (!plane.isBoundary(midpoint, tangent, sampleDistance)) {
                    continue;
                }

                supportingPlanes++;
                openBoundary |= plane.keepOpenBoundary;
                // Two planes are enough, so the scan stops at the second one.
                if (supportingPlanes >= 2) {
                    return true;
                }
            }
            return supportingPlanes == 1 && openBoundary;
        }
    }

    /**
     * Points are stored in 2D plane coordinates: (p - origin) projected onto axisU and axisV. The
     * Area holds the union of every polygon added, and keepOpenBoundary stays true once any added
     * polygon sets it.
     */
    private static final class PlanarArea {
        private final Vec3 normal;
        private final double distance;
        private final Vec3 origin;
        private final Vec3 axisU;
        private final Vec3 axisV;
        private final Area area = new Area();
        private boolean keepOpenBoundary;

        private PlanarArea(PlaneDefinition definition) {
            this.normal = definition.normal();
            this.distance = definition.distance();
            this.origin = definition.origin();
            this.axisU = definition.axisU();
            this.axisV = definition.axisV();
        }

        private void add(SourceQuad quad, boolean keepOpenBoundary) {
            List<Vec3> polygon = new ArrayList<>(quad.vertices.length);
            for (ModelHitbox.ModelVertex vertex : quad.vertices) {
                polygon.add(vertex.position());
            }
            addPolygon(polygon, keepOpenBoundary);
        }

        private void addPolygon(List<Vec3> points, boolean keepOpenBoundary) {
            Path2D.Double polygon = new Path2D.Double(Path2D.WIND_NON_ZERO, points.size());
            for (int i = 0; i < points.size(); i++) {
                Vec3 point = points.get(i).subtract(origin);
                double u = point.dot(axisU);
                double v = point.dot(axisV);

                if (i == 0) {
                    polygon.moveTo(u, v);
                } else {
                    polygon.lineTo(u, v);
                }
            }
            polygon.closePath();

            // Union with the Area merges overlapping and touching polygons, so edges shared by two
            // coplanar quads disappear from the boundary.
            area.add(new Area(polygon));
            this.keepOpenBoundary |= keepOpenBoundary;
        }

        private void appendBoundary(List<OutlineSegment> target) {
            // The Area holds only straight edges, so only MOVETO, LINETO and CLOSE are handled.
            // One Area can yield several closed loops, including holes.
            PathIterator iterator = area.getPathIterator(null, EPSILON);
            double[] coordinates = new double[6];
            Vec3 pathStart = null;
            Vec3 previous = null;

            while (!iterator.isDone()) {
                int type = iterator.currentSegment(coordinates);
                if (type == PathIterator.SEG_MOVETO) {
                    pathStart = toWorld(coordinates[0], coordinates[1]);
                    previous = pathStart;
                } else if (type == PathIterator.SEG_LINETO) {
                    Vec3 current = toWorld(coordinates[0], coordinates[1]);
                    addSegment(target, previous, current);
                    previous = current;
                } else if (type == PathIterator.SEG_CLOSE) {
                    addSegment(target, previous, pathStart);
                    previous = pathStart;
                }
                iterator.next();
            }
        }

        private void addSegment(List<OutlineSegment> target, Vec3 start, Vec3 end) {
            // The negated >= also rejects NaN distances, which fail every comparison.
            if (start == null || end == null || !(start.distanceToSqr(end) >= EPSILON * EPSILON)) {
                return;
            }
            target.add(new OutlineSegment(start, end));
        }

        /**
         * True if the segment lies in this plane and exactly one side of it is inside the area.
         */
        private boolean isBoundary(Vec3 point, Vec3 tangent, double sampleDistance) {
            // The segment must lie in this plane within OUTLINE_EPSILON and run parallel to it.
            if (Math.abs(point.dot(normal) - distance) > OUTLINE_EPSILON
                    || Math.abs(tangent.dot(normal)) > OUTLINE_EPSILON) {
                return false;
            }

            // side lies in the plane at right angles to the segment. Probing a little way to each
            // side tells an outer edge (one side inside) from an interior seam (both sides
            // inside).
            Vec3 side = normal.cross(tangent);
            double sideLength = side.length();
            if (sideLength < EPSILON) {
                return false;
            }

            Vec3 offset = side.scale(sampleDistance / sideLength);
            return contains(point.add(offset)) != contains(point.subtract(offset));
        }

        private boolean contains(Vec3 point) {
            Vec3 relative = point.subtract(origin);
            return area.contains(relative.dot(axisU), relative.dot(axisV));
        }

        private Vec3 toWorld(double u, double v) {
            return origin.add(axisU.scale(u)).add(axisV.scale(v));
        }
    }

    private record OutlineSegment(Vec3 start, Vec3 end) {
    }

    /**
     * The key uses the canonical normal and signed distance, so both faces of a plane share one
     * PlanarArea. axisU and axisV form an orthonormal basis in the plane, measured from the point
     * of the plane nearest the world origin.
     */
    private record PlaneDefinition(
            PlaneKey key, Vec3 normal, double distance, Vec3 origin, Vec3 axisU, Vec3 axisV) {
        private static PlaneDefinition of(SourceQuad quad) {
            List<Vec3> polygon = new ArrayList<>(quad.vertices.length);
            for (ModelHitbox.ModelVertex vertex : quad.vertices) {
                polygon.add(vertex.position());
            }
            return of(polygon);
        }

        private static PlaneDefinition of(List<Vec3> polygon) {
            Vec3 cross = polygon.get(1).subtract(polygon.get(0)).cross(polygon.get(2).subtract(polygon.get(0)));
            double length = cross.length();
            // Scaled by hand: normalize() gives zero below a length of 1e-5, which one texel of a
            // 512-wide sprite stays under. Only a degenerate polygon keeps the zero normal.
            Vec3 rawNormal = length < EPSILON * EPSILON ? Vec3.ZERO : cross.scale(1.0D / length);
            Vec3 normal = canonicalNormal(rawNormal);

            // Example: normal (0,1,0) through y = 1 gives distance 1, origin (0,1,0), axisU
            // (0,0,1), axisV (1,0,0) and key (0, 1000000, 0, 1000000).
            double distance = normal.dot(polygon.getFirst());
            Vec3 origin = normal.scale(distance);
            // A nearly vertical normal would be almost parallel to the Y reference, making the
            // cross product tiny, so the X axis is used instead.
            Vec3 reference = Math.abs(normal.y) < 0.9D
                    ? new Vec3(0.0D, 1.0D, 0.0D)
                    : new Vec3(1.0D, 0.0D, 0.0D);
            Vec3 axisU = reference.cross(normal).normalize();
            Vec3 axisV = normal.cross(axisU).normalize();
            PlaneKey key = new PlaneKey(
                    Math.round(normal.x * POINT_SCALE),
                    Math.round(normal.y * POINT_SCALE),
                    Math.round(normal.z * POINT_SCALE),
                    Math.round(distance * POINT_SCALE)
            );
            return new PlaneDefinition(key, normal, distance, origin, axisU, axisV);
        }

        /**
         * Flips the normal so both faces of a plane share one key: first non-zero component is positive.
         */
        private static Vec3 canonicalNormal(Vec3 normal) {
            // Examples: (0,0,-1) becomes (0,0,1), and (-0.6, 0.8, 0) becomes (0.6, -0.8, 0). The z
            // test uses 0 rather than EPSILON because x and y are already near zero there.
            if (normal.x < -EPSILON
                    || Math.abs(normal.x) <= EPSILON && normal.y < -EPSILON
                    || Math.abs(normal.x) <= EPSILON
                    && Math.abs(normal.y) <= EPSILON
                    && normal.z < 0.0D) {
                return normal.scale(-1.0D);
            }
            return normal;
        }
    }

    /**
     * Rounded canonical plane: normal components and distance times POINT_SCALE.
     */
    private record PlaneKey(long normalX, long normalY, long normalZ, long distance) {
    }

    /**
     * Unlike PlaneKey the normal is not flipped. A face with normal (0,0,1) at z = 0.5 gives (0,
     * 0, 1000000, 500000), and its back face gives (0, 0, -1000000, -500000).
     */
    private record ViewKey(long normalX, long normalY, long normalZ, long distance) {
        private static ViewKey of(Vec3 normal, Vec3 point) {
            return new ViewKey(
                    Math.round(normal.x * POINT_SCALE),
                    Math.round(normal.y * POINT_SCALE),
                    Math.round(normal.z * POINT_SCALE),
                    Math.round(normal.dot(point) * POINT_SCALE)
            );
        }
    }

    private static void addClippedLayer(
            ModelHitbox.Builder builder, CleanOutlineBuilder outline,
            SourceTriangle triangle, PixelRectangle rectangle,
            Vec3 extrusion, Vec3 viewNormal, Vec3 viewOrigin) {
        List<ModelHitbox.ModelVertex> polygon = new ArrayList<>(List.of(
                triangle.first, triangle.second, triangle.third));
        // The four clips keep the part of the triangle with minU <= u <= maxU and minV <= v <=
        // maxV; the result is convex, or empty when UV areas do not overlap.
        polygon = clip(polygon, true, rectangle.minU, true);
        polygon = clip(polygon, true, rectangle.maxU, false);
        polygon = clip(polygon, false, rectangle.minV, true);
        polygon = clip(polygon, false, rectangle.maxV, false);
        if (polygon.size() < 3) {
            return;
        }

        // Each layer is fan-triangulated from its first vertex, which works because the clipped
        // polygon is convex.
        Vec3 frontOrigin = polygon.getFirst().position().add(extrusion);
        Vec3 backOrigin = polygon.getFirst().position().subtract(extrusion);
        List<Vec3> frontPolygon = new ArrayList<>(polygon.size());
        List<Vec3> backPolygon = new ArrayList<>(polygon.size());

        for (ModelHitbox.ModelVertex vertex : polygon) {
            frontPolygon.add(vertex.position().add(extrusion));
            backPolygon.add(vertex.position().subtract(extrusion));
        }
        // Layer outlines do not keep open edges, so their lines appear only where they meet walls
        // or other planes.
        outline.addPolygon(frontPolygon, false);
        outline.addPolygon(backPolygon, false);

        for (int i = 1; i < polygon.size() - 1; i++) {
            Vec3 frontSecond = polygon.get(i).position().add(extrusion);
            Vec3 frontThird = polygon.get(i + 1).position().add(extrusion);
            Vec3 backSecond = polygon.get(i).position().subtract(extrusion);
            Vec3 backThird = polygon.get(i + 1).position().subtract(extrusion);

            builder.addVisibleSolidTriangle(frontOrigin, frontSecond, frontThird, viewNormal, viewOrigin);
            // The back triangle swaps its last two corners so it faces opposite to the front.
            builder.addVisibleSolidTriangle(backOrigin, backThird, backSecond, viewNormal, viewOrigin);
        }
    }

    /**
     * Bounds as fractions of sprite width and height, half-open in texel terms.
     */
    private record PixelRectangle(double minU, double minV, double maxU, double maxV) {
    }

    /**
     * Sutherland-Hodgman clip of the polygon against one UV boundary line.
     */
    private static List<ModelHitbox.ModelVertex> clip(
            List<ModelHitbox.ModelVertex> input, boolean uAxis, double boundary, boolean keepGreater) {
        if (input.isEmpty()) {
            return input;
        }

        // Room for one extra vertex, since clipping a convex polygon against one line adds at most
        // one vertex.
        List<ModelHitbox.ModelVertex> output = new ArrayList<>(input.size() + 1);
        ModelHitbox.ModelVertex previous = input.getLast();
        double previousValue = uAxis ? previous.u() : previous.v();
        boolean previousInside = keepGreater
                ? previousValue >= boundary - EPSILON
                : previousValue <= boundary + EPSILON;

        for (ModelHitbox.ModelVertex current : input) {
            double currentValue = uAxis ? current.u() : current.v();
            boolean currentInside = keepGreater
                    ? currentValue >= boundary - EPSILON
                    : currentValue <= boundary + EPSILON;

            // A crossing point is added only when both ends are clearly off the line; an end lying
            // on the line is already kept as inside. Example: boundary 0.5, previous 0.2, current
            // 0.8 gives amount 0.3 / 0.6 = 0.5.
            if (currentInside != previousInside
                    && Math.abs(previousValue - boundary) > EPSILON
                    && Math.abs(currentValue - boundary) > EPSILON) {
                double denominator = currentValue - previousValue;
                if (Math.abs(denominator) > EPSILON) {
                    double amount = (boundary - previousValue) / denominator;
                    output.add(previous.interpolate(current, amount));
                }
            }
            if (currentInside) {
                output.add(current);
            }

            previous = current;
            previousValue = currentValue;
            previousInside = currentInside;
        }
        return output;
    }

    /**
     * opaque is row-major with index y * width + x.
     */
    private record PixelMask(int width, int height, boolean[] opaque) {
        private static final PixelMask TOO_LARGE = new PixelMask(0, 0, new boolean[0]);

        private static PixelMask create(TextureAtlasSprite sprite, int textureFrame) {
            int width = sprite.contents().width();
            int height = sprite.contents().height();
            // The product is taken as long so large sprites cannot overflow int. For example, 2048
            // x 1024 = 2,097,152, which is over the limit.
            if ((long) width * height > MAX_TEXTURE_PIXELS) {
                return TOO_LARGE;
            }

            boolean[] opaque = new boolean[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // The given frame is read, so an animated sprite's mask matches that frame.
                    opaque[y * width + x] = !sprite.contents().isTransparent(textureFrame, x, y);
                }
            }
            return new PixelMask(width, height, opaque);
        }

        private boolean isOpaque(int x, int y) {
            // Coordinates outside the sprite count as transparent, which gives border texels their
            // walls.
            return x >= 0 && x < width && y >= 0 && y < height && opaque[y * width + x];
        }

        /**
         * Merges horizontal opaque runs with identical runs on following rows into rectangles.
         */
        private List<PixelRectangle> rectangles() {
            List<PixelRectangle> completed = new ArrayList<>();
            Map<Run, MutableRectangle> active = new HashMap<>();
            for (int y = 0; y < height; y++) {
                Map<Run, MutableRectangle> next = new HashMap<>();
                int x = 0;
                while (x < width) {
                    while (x < width && !isOpaque(x, y)) {
                        x++;
                    }

                    // A run is the half-open span [start, x) of consecutive opaque texels in row
                    // y.
                    int start = x;
                    while (x < width && isOpaque(x, y)) {
                        x++;
                    }
                    if (start == x) {
                        // start equals x only when the row ended during the transparent scan,
                        // which also ends the loop.
                        continue;
                    }

                    Run run = new Run(start, x);
                    // A run extends a rectangle only if the row above had a run with exactly the
                    // same start and end. Example: rows 0 and 1 both opaque over [0, 4) give one
                    // rectangle rows [0, 2); a row 2 run [1, 3) starts a new rectangle and the old
                    // one is closed.
                    MutableRectangle rectangle = active.remove(run);
                    if (rectangle == null) {
                        rectangle = new MutableRectangle(start, x, y, y + 1);
                    } else {
                        rectangle.maxY = y + 1;
                    }
                    next.put(run, rectangle);
                }

                // Rectangles whose run did not continue into this row are finished.
                for (MutableRectangle rectangle : active.values()) {
                    completed.add(rectangle.freeze(width, height));
                }
                active = next;
            }
            // Rectangles still open after the last row are finished here.
            for (MutableRectangle rectangle : active.values()) {
                completed.add(rectangle.freeze(width, height));
            }
            return completed;
        }
    }

    private record Run(int minX, int maxX) {
    }

    /**
     * Texel bounds, half-open; maxY grows while identical runs continue on later rows.
     */
    private static final class MutableRectangle {
        private final int minX;
        private final int maxX;
        private final int minY;
        private int maxY;

        private MutableRectangle(int minX, int maxX, int minY, int maxY) {
            this.minX = minX;
            this.maxX = maxX;
            this.minY = minY;
            this.maxY = maxY;
        }

        /**
         * Example: in a 16-wide sprite, minX 4 becomes u 0.25 and maxX 8 becomes 0.5.
         */
        private PixelRectangle freeze(int width, int height) {
            return new PixelRectangle(
                    (double) minX / width,
                    (double) minY / height,
                    (double) maxX / width,
                    (double) maxY / height
            );
        }
    }

    private static void addBoundary(
            ModelHitbox.Builder builder, CleanOutlineBuilder outline,
            SourceQuad quad, PixelMask mask, GridPoint start, GridPoint end,
            Vec3 extrusion, Vec3 viewOrigin) {
        // Grid corners are texel corners; in a 16x16 mask the corner (4, 8) maps to UV (0.25, 0.5)
        // and then to a point on the quad.
        Vec3 startPosition = quad.mapUv((double) start.x / mask.width, (double) start.y / mask.height);
        Vec3 endPosition = quad.mapUv((double) end.x / mask.width, (double) end.y / mask.height);
        // A wall is skipped when either end falls outside the quad's UV area.
        if (startPosition == null || endPosition == null) {
            return;
        }

        Vec3 frontStart = startPosition.add(extrusion);
        Vec3 frontEnd = endPosition.add(extrusion);
        Vec3 backStart = startPosition.subtract(extrusion);
        Vec3 backEnd = endPosition.subtract(extrusion);
        builder.addVisibleSolidTriangle(
                frontStart, backStart, backEnd, quad.normal, viewOrigin);
        builder.addVisibleSolidTriangle(
                frontStart, backEnd, frontEnd, quad.normal, viewOrigin);
        // Each wall is its own plane in the outline, so its edges are drawn where it meets the
        // layers or neighbouring walls.
        outline.addPolygon(List.of(frontStart, backStart, backEnd, frontEnd), false);
    }

    /**
     * Texel-corner coordinates, from 0 to width and 0 to height inclusive.
     */
    private record GridPoint(int x, int y) {
    }

    /**
     * Groups triangles connected by shared edges; a quad is flat if its group is planar and a pixel quad if
     * the group also contains opposite-facing triangles.
     */
    private static QuadModes classifyQuads(List<SourceTriangle> triangles, int quadCount) {
        DisjointSet sets = new DisjointSet(triangles.size());
        Map<EdgeKey, EdgeUse> edges = new HashMap<>();

        for (int i = 0; i < triangles.size(); i++) {
            SourceTriangle triangle = triangles.get(i);
            // Triangles sharing an edge's rounded endpoints are joined, in any direction. A quad's
            // two triangles share the 0-2 diagonal, and a double-sided sheet's front and back
            // quads share their rim edges.
            addEdge(edges, sets, i, triangle.first.position(), triangle.second.position());
            addEdge(edges, sets, i, triangle.second.position(), triangle.third.position());
            addEdge(edges, sets, i, triangle.third.position(), triangle.first.position());
        }

        Map<Integer, PlaneCheck> planes = new HashMap<>();
        for (int i = 0; i < triangles.size(); i++) {
            int root = sets.find(i);
            SourceTriangle triangle = triangles.get(i);
            // The first triangle met for a group defines its reference plane; every triangle,
            // including that one, is then tested against it.
            PlaneCheck plane = planes.computeIfAbsent(root, ignored -> PlaneCheck.from(triangle));
            plane.include(triangle);
        }

        // Both flags default to false, so a quad left unset counts as neither flat nor pixel.
        boolean[] pixelQuads = new boolean[quadCount];
        boolean[] flatQuads = new boolean[quadCount];
        for (int quadIndex = 0; quadIndex < quadCount; quadIndex++) {
            int firstRoot = sets.find(quadIndex * 2);
            int secondRoot = sets.find(quadIndex * 2 + 1);
            if (firstRoot != secondRoot) {
                continue;
            }

            PlaneCheck plane = planes.get(firstRoot);
            flatQuads[quadIndex] = plane.isFlat();
            pixelQuads[quadIndex] = plane.isFlatDoubleSided();
        }
        return new QuadModes(pixelQuads, flatQuads);
    }

    private record QuadModes(boolean[] pixelQuads, boolean[] flatQuads) {
    }

    /**
     * Marks pairs of coincident, opposite-facing non-pixel quads as hidden.
     */
    private static boolean[] findHiddenQuads(List<SourceQuad> quads, QuadModes modes) {
        Map<QuadGeometryKey, List<Integer>> matchingQuads = new HashMap<>();
        for (int i = 0; i < quads.size(); i++) {
            if (modes.pixelQuads[i]) {
                continue;
            }
            // Keys compare the four rounded corners in sorted order, so quads with the same
            // corners match whatever their order or winding.
            matchingQuads.computeIfAbsent(QuadGeometryKey.of(quads.get(i)), ignored -> new ArrayList<>()).add(i);
        }

        boolean[] hidden = new boolean[quads.size()];
        for (List<Integer> matches : matchingQuads.values()) {
            for (int firstIndex = 0; firstIndex < matches.size(); firstIndex++) {
                int first = matches.get(firstIndex);
                // Each quad is paired at most once, with the first unhidden opposite-facing
                // partner. For example, three copies facing +Z, -Z, +Z hide the first two and
                // leave the third.
                if (hidden[first]) {
                    continue;
                }

                for (int secondIndex = firstIndex + 1; secondIndex < matches.size(); secondIndex++) {
                    int second = matches.get(secondIndex);
                    if (!hidden[second] && quads.get(first).normal.dot(quads.get(second).normal) < -0.9999999D) {
                        hidden[first] = true;
                        hidden[second] = true;
                        break;
                    }
                }
            }
        }
        return hidden;
    }

    private record QuadGeometryKey(List<PointKey> points) {
        private static QuadGeometryKey of(SourceQuad quad) {
            List<PointKey> points = new ArrayList<>(quad.vertices.length);
            for (ModelHitbox.ModelVertex vertex : quad.vertices) {
                points.add(PointKey.of(vertex.position()));
            }
            points.sort(PointKey::compareTo);
            return new QuadGeometryKey(List.copyOf(points));
        }
    }

    private static void addEdge(Map<EdgeKey, EdgeUse> edges, DisjointSet sets, int triangle, Vec3 start, Vec3 end) {
        // EdgeKey orders its ends, so A-B and B-A give the same key.
        EdgeKey key = new EdgeKey(PointKey.of(start), PointKey.of(end));
        EdgeUse use = edges.get(key);
        // Only the first triangle to use an edge is stored; every later user is joined to that
        // triangle's group.
        if (use == null) {
            edges.put(key, new EdgeUse(triangle));
        } else {
            sets.union(triangle, use.firstTriangle);
        }
    }

    /**
     * Sorted by x, then y, then z, which gives quad and edge keys one fixed corner order.
     */
    private record PointKey(long x, long y, long z) implements Comparable<PointKey> {
        private static PointKey of(Vec3 point) {
            return new PointKey(
                    Math.round(point.x * POINT_SCALE),
                    Math.round(point.y * POINT_SCALE),
                    Math.round(point.z * POINT_SCALE)
            );
        }

        @Override
        public int compareTo(PointKey other) {
            int xComparison = Long.compare(x, other.x);
            if (xComparison != 0) {
                return xComparison;
            }

            int yComparison = Long.compare(y, other.y);
            return yComparison != 0 ? yComparison : Long.compare(z, other.z);
        }
    }

    private record EdgeKey(PointKey first, PointKey second) {
        /**
         * Puts the smaller point first so the key does not depend on edge direction.
         */
        private EdgeKey {
            if (first.compareTo(second) > 0) {
                PointKey swap = first;
                first = second;
                second = swap;
            }
        }
    }

    private static final class EdgeUse {
        private final int firstTriangle;

        private EdgeUse(int firstTriangle) {
            this.firstTriangle = firstTriangle;
        }
    }

    /**
     * origin and normal come from the group's first triangle; nonPlanar and oppositeFacing only
     * ever change from false to true.
     */
    private static final class PlaneCheck {
        private final Vec3 origin;
        private final Vec3 normal;
        private boolean nonPlanar;
        private boolean oppositeFacing;

        private PlaneCheck(Vec3 origin, Vec3 normal) {
            this.origin = origin;
            this.normal = normal;
        }

        private static PlaneCheck from(SourceTriangle triangle) {
            Vec3 first = triangle.first.position();
            Vec3 normal = triangle.second.position().subtract(first)
                    .cross(triangle.third.position().subtract(first)).normalize();
            return new PlaneCheck(first, normal);
        }

        private void include(SourceTriangle triangle) {
            includePoint(triangle.first.position());
            includePoint(triangle.second.position());
            includePoint(triangle.third.position());

            Vec3 triangleNormal = triangle.second.position().subtract(triangle.first.position())
                    .cross(triangle.third.position().subtract(triangle.first.position())).normalize();
            // A dot product below -0.9999999 means the triangle faces almost exactly opposite to
            // the reference.
            if (triangleNormal.dot(normal) < -0.9999999D) {
                oppositeFacing = true;
            }
        }

        private void includePoint(Vec3 point) {
            // Any corner more than EPSILON from the reference plane makes the whole group
            // non-planar.
            if (!nonPlanar && Math.abs(point.subtract(origin).dot(normal)) > EPSILON) {
                nonPlanar = true;
            }
        }

        private boolean isFlatDoubleSided() {
            return !nonPlanar && oppositeFacing;
        }

        private boolean isFlat() {
            return !nonPlanar;
        }
    }

    /**
     * Union by rank with path compression over triangle indices. Ranks grow at most
     * logarithmically with size, so a byte is enough.
     */
    private static final class DisjointSet {
        private final int[] parent;
        private final byte[] rank;

        private DisjointSet(int size) {
            parent = new int[size];
            rank = new byte[size];
            for (int i = 0; i < size; i++) {
                parent[i] = i;
            }
        }

        private int find(int value) {
            int root = value;
            // The first pass finds the root; the second points every node on the path straight at
            // it, so later finds are shorter.
            while (parent[root] != root) {
                root = parent[root];
            }
            while (parent[value] != value) {
                int next = parent[value];
                parent[value] = root;
                value = next;
            }
            return root;
        }

        private void union(int first, int second) {
            int firstRoot = find(first);
            int secondRoot = find(second);
            if (firstRoot == secondRoot) {
                return;
            }

            // The lower-ranked root goes under the higher one; on a tie the second root goes under
            // the first, which gains a rank.
            if (rank[firstRoot] < rank[secondRoot]) {
                parent[firstRoot] = secondRoot;
            } else if (rank[firstRoot] > rank[secondRoot]) {
                parent[secondRoot] = firstRoot;
            } else {
                parent[secondRoot] = firstRoot;
                rank[firstRoot]++;
            }
        }
    }

    /**
     * Both accumulators see every value in order, so the key depends on quad order as well as
     * content. The first starts from the FNV offset basis.
     */
    private static final class HashBuilder {
        private long first = 0xcbf29ce484222325L;
        private long second = 0x9e3779b97f4a7c15L;

        private void add(BakedQuad quad) {
            // Raw packed ints cover positions, UVs and any other vertex data; the sprite name hash
            // is added after them.
            for (int value : quad.getVertices()) {
                add(Integer.toUnsignedLong(value));
            }
            add(Integer.toUnsignedLong(quad.getSprite().contents().name().hashCode()));
        }

        private void add(SourceQuad quad) {
            for (ModelHitbox.ModelVertex vertex : quad.vertices) {
                // Bit patterns are hashed, so 0.0 and -0.0 give different keys.
                add(Double.doubleToLongBits(vertex.position().x));
                add(Double.doubleToLongBits(vertex.position().y));
                add(Double.doubleToLongBits(vertex.position().z));
                add(Double.doubleToLongBits(vertex.u()));
                add(Double.doubleToLongBits(vertex.v()));
            }
            // Untextured quads hash 0 in place of a sprite name, and the owner offset is included,
            // so the same geometry under different owners gives a different key.
            add(quad.sprite == null
                    ? 0L
                    : Integer.toUnsignedLong(quad.sprite.contents().name().hashCode()));
            add(Integer.toUnsignedLong(quad.ownerOffset.getX()));
            add(Integer.toUnsignedLong(quad.ownerOffset.getY()));
            add(Integer.toUnsignedLong(quad.ownerOffset.getZ()));
        }

        // Two independent mixes: FNV-1a and a golden-ratio hash combine.
        private void add(long value) {
            first = (first ^ value) * 0x100000001b3L;
            second ^= value + 0x9e3779b97f4a7c15L + (second << 6) + (second >>> 2);
        }

        private GeometryKey finish(int quadCount) {
            // The quad count is stored beside both hashes in the key.
            return new GeometryKey(first, second, quadCount);
        }
    }
}
