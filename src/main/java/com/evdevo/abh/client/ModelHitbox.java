/*
 * Holds a block model as triangles for ray hits and line segments for a selection outline, both in
 * coordinates local to a model origin. A Builder collects them, stamping each with the owner
 * offset and texture frame that were current when it was added, and removes duplicate lines. clip
 * moves the world segment into local space, runs a ray–triangle test on every triangle, and keeps
 * the nearest hit the caller's predicate accepts. Textured triangles reject hits on transparent
 * texels, and triangles or lines given a face normal and center are one-sided. The render method
 * draws the lines relative to the camera, skipping those whose face points away from it.
 */
package com.evdevo.abh.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Quad-precise ray hits coupled with a subtle line-only outline matching vanilla block selection.
 */
final class ModelHitbox {
    /**
     * Shared tolerance for parallel rays, barycentric and segment bounds, face-side tests and
     * near-zero-length lines.
     */
    private static final double EPSILON = 1.0E-8D;
    /**
     * Quantises coordinates to steps of 1e-7 for line keys, so endpoints closer than about half
     * that share a key.
     */
    private static final double KEY_SCALE = 10_000_000.0D;

    private final List<HitTriangle> triangles;
    private final List<Line> lines;

    private ModelHitbox(List<HitTriangle> triangles, List<Line> lines) {
        this.triangles = triangles;
        this.lines = lines;
    }

    /**
     * Returns the nearest hit whose location accept takes, or null. distance is a fraction of the
     * start-to-end segment (0 to 1), not blocks.
     */
    BlockHitResult clip(Vec3 start, Vec3 end, BlockPos position, Vec3 origin, Predicate<Vec3> accept) {
        // World position of the model origin. Triangle coordinates are relative to it, so start
        // and end are moved into that frame.
        Vec3 localOrigin = new Vec3(position.getX() + origin.x, position.getY() + origin.y, position.getZ() + origin.z);
        Vec3 localStart = start.subtract(localOrigin);
        Vec3 localEnd = end.subtract(localOrigin);
        Vec3 delta = localEnd.subtract(localStart);

        Intersection closest = null;
        for (HitTriangle triangle : triangles) {
            Intersection candidate = triangle.intersect(localStart, delta);
            // A candidate replaces closest only if it is nearer and accept takes its world
            // location. A rejected nearer hit therefore lets a farther accepted one win.
            if (candidate != null && (closest == null || candidate.distance < closest.distance)
                    && accept.test(localStart.add(delta.scale(candidate.distance)).add(localOrigin))) {
                closest = candidate;
            }
        }
        if (closest == null) {
            return null;
        }

        Vec3 hitLocation = localStart.add(delta.scale(closest.distance)).add(localOrigin);
        Vec3 blockingNormal = closest.normal;
        // The normal is flipped to face back toward the start. For example, a ray rising along +y
        // that hits a normal of (0,1,0) gets (0,-1,0), giving DOWN.
        if (blockingNormal.dot(delta) > 0.0D) {
            blockingNormal = blockingNormal.scale(-1.0D);
        }
        Direction direction = Direction.getNearest(blockingNormal.x, blockingNormal.y, blockingNormal.z);
        // The reported block is position moved by the owner offset of the triangle that was hit,
        // and the hit is never flagged as inside the block.
        return new BlockHitResult(hitLocation, direction, position.offset(closest.ownerOffset), false);
    }

    void render(PoseStack poseStack, VertexConsumer consumer, BlockPos position, Vec3 origin, double cameraX, double cameraY, double cameraZ) {
        PoseStack.Pose pose = poseStack.last();
        double offsetX = position.getX() + origin.x - cameraX;
        double offsetY = position.getY() + origin.y - cameraY;
        double offsetZ = position.getZ() + origin.z - cameraZ;
        // The camera expressed in the model's local frame, the same frame in which the lines' face
        // normals and centers are given.
        Vec3 cameraLocal = new Vec3(-offsetX, -offsetY, -offsetZ);

        for (Line line : lines) {
            if (!line.isVisibleFrom(cameraLocal)) {
                continue;
            }

            Vec3 delta = line.end.subtract(line.start);
            double length = delta.length();
            if (length < EPSILON) {
                continue;
            }
            float normalX = (float) (delta.x / length);
            float normalY = (float) (delta.y / length);
            float normalZ = (float) (delta.z / length);

            // Each line becomes a vertex pair in translucent black, with both vertices carrying
            // the line's unit direction as their normal.
            consumer.addVertex(pose, (float) (line.start.x + offsetX), (float) (line.start.y + offsetY), (float) (line.start.z + offsetZ))
                    .setColor(0.0F, 0.0F, 0.0F, 0.4F)
                    .setNormal(pose, normalX, normalY, normalZ);
            consumer.addVertex(pose, (float) (line.end.x + offsetX), (float) (line.end.y + offsetY), (float) (line.end.z + offsetZ))
                    .setColor(0.0F, 0.0F, 0.0F, 0.4F)
                    .setNormal(pose, normalX, normalY, normalZ);
        }
    }

    static Builder builder() {
        return new Builder();
    }

    static final class Builder {
        private final List<HitTriangle> triangles = new ArrayList<>();
        private final List<Line> lines = new ArrayList<>();
        private final Set<LineKey> lineKeys = new HashSet<>();
        /**
         * Owner offset and texture frame are builder state. Each applies to triangles added after
         * it is set, so set them before adding that part's geometry.
         */
        private BlockPos ownerOffset = BlockPos.ZERO;
        private int textureFrame;

        void setOwner(BlockPos ownerOffset) {
            this.ownerOffset = ownerOffset;
        }

        void setTextureFrame(int textureFrame) {
            this.textureFrame = textureFrame;
        }

        /**
         * Keeps the UVs, so hits are checked against the sprite's transparency. No face normal is
         * given, so the triangle is hittable from both sides.
         */
        void addTexturedTriangle(ModelVertex first, ModelVertex second, ModelVertex third, TextureAtlasSprite sprite) {
            triangles.add(new HitTriangle(first, second, third, sprite, textureFrame, null, null, ownerOffset));
        }

        void addVisibleTexturedTriangle(
                ModelVertex first,
                ModelVertex second,
                ModelVertex third,
                TextureAtlasSprite sprite,
                Vec3 faceNormal,
                Vec3 faceCenter
        ) {
            triangles.add(new HitTriangle(first, second, third, sprite, textureFrame, faceNormal, faceCenter, ownerOffset));
        }

        /**
         * Solid triangles have no sprite, so every hit inside them counts. UVs are zero only
         * because the vertex record needs them.
         */
        void addSolidTriangle(Vec3 first, Vec3 second, Vec3 third) {
            triangles.add(new HitTriangle(
                    new ModelVertex(first, 0.0D, 0.0D),
                    new ModelVertex(second, 0.0D, 0.0D),
                    new ModelVertex(third, 0.0D, 0.0D),
                    null,
                    0,
                    null,
                    null,
                    ownerOffset));
        }

        void addVisibleSolidTriangle(Vec3 first, Vec3 second, Vec3 third, Vec3 faceNormal, Vec3 faceCenter) {
            triangles.add(new HitTriangle(
                    new ModelVertex(first, 0.0D, 0.0D),
                    new ModelVertex(second, 0.0D, 0.0D),
                    new ModelVertex(third, 0.0D, 0.0D),
                    null,
                    0,
                    faceNormal,
                    faceCenter,
                    ownerOffset));
        }

        void addLine(Vec3 start, Vec3 end) {
            addLine(start, end, null, null);
        }

        void addVisibleLine(Vec3 start, Vec3 end, Vec3 faceNormal, Vec3 faceCenter) {
            addLine(start, end, faceNormal, faceCenter);
        }

        /**
         * Segments shorter than EPSILON are dropped. A repeat is recognised by its quantised
         * endpoints in either order plus its face data, so identical segments on different faces
         * stay separate.
         */
        private void addLine(Vec3 start, Vec3 end, Vec3 faceNormal, Vec3 faceCenter) {
            if (start.distanceToSqr(end) < EPSILON * EPSILON) {
                return;
            }
            LineKey key = LineKey.of(start, end, faceNormal, faceCenter);
            if (lineKeys.add(key)) {
                lines.add(new Line(start, end, faceNormal, faceCenter));
            }
        }

        ModelHitbox build() {
            // The hitbox receives unmodifiable snapshots, so later builder calls do not change an
            // already built hitbox.
            return new ModelHitbox(List.copyOf(triangles), List.copyOf(lines));
        }
    }

    /**
     * interpolate blends position and UV linearly. An amount of 0 gives this vertex and 1 gives
     * other.
     */
    record ModelVertex(Vec3 position, double u, double v) {
        ModelVertex interpolate(ModelVertex other, double amount) {
            return new ModelVertex(
                    position.lerp(other.position, amount),
                    Mth.lerp(amount, u, other.u),
                    Mth.lerp(amount, v, other.v));
        }
    }

    private static final class HitTriangle {
        private final ModelVertex first;
        private final ModelVertex second;
        private final ModelVertex third;
        private final TextureAtlasSprite sprite;
        private final int textureFrame;
        private final Vec3 edgeOne;
        private final Vec3 edgeTwo;
        private final Vec3 normal;
        private final Vec3 faceNormal;
        private final Vec3 faceCenter;
        private final BlockPos ownerOffset;

        private HitTriangle(
                ModelVertex first,
                ModelVertex second,
                ModelVertex third,
                TextureAtlasSprite sprite,
                int textureFrame,
                Vec3 faceNormal,
                Vec3 faceCenter,
                BlockPos ownerOffset
        ) {
            this.first = first;
            this.second = second;
            this.third = third;
            this.sprite = sprite;
            this.textureFrame = textureFrame;
            this.edgeOne = second.position.subtract(first.position);
            this.edgeTwo = third.position.subtract(first.position);
            // Direction follows the winding. A degenerate triangle never hits, because its
            // determinant in intersect is zero for any ray. Scaled by hand, since normalize() gives
            // zero for a triangle as small as one texel of a 512-wide sprite.
            Vec3 cross = edgeOne.cross(edgeTwo);
            this.normal = cross.scale(1.0D / cross.length());
            this.faceNormal = faceNormal;
            this.faceCenter = faceCenter;
            this.ownerOffset = ownerOffset;
        }

        private Intersection intersect(Vec3 start, Vec3 delta) {
            // A one-sided triangle is skipped when the ray starts more than EPSILON behind its
            // face plane. Triangles without a face normal are two-sided.
            if (faceNormal != null && start.subtract(faceCenter).dot(faceNormal) < -EPSILON) {
                return null;
            }

            // Ray–triangle test: a near-zero determinant means the ray runs parallel to the
            // triangle's plane.
            Vec3 determinantVector = delta.cross(edgeTwo);
            double determinant = edgeOne.dot(determinantVector);
            if (Math.abs(determinant) < EPSILON) {
                return null;
            }

            double inverseDeterminant = 1.0D / determinant;
            Vec3 origin = start.subtract(first.position);
            // beta and gamma are the barycentric weights of the second and third vertices.
            // Example: triangle (0,0,0),(1,0,0),(0,1,0), start (0.25,0.25,1), delta (0,0,-2) gives
            // determinant 2 and beta 0.25.
            double beta = origin.dot(determinantVector) * inverseDeterminant;
            if (beta < -EPSILON || beta > 1.0D + EPSILON) {
                return null;
            }

            Vec3 quotientVector = origin.cross(edgeOne);
            // Continuing the example, the quotient vector is (0,1,-0.25), so gamma = 0.5/2 = 0.25
            // and alpha = 0.5.
            double gamma = delta.dot(quotientVector) * inverseDeterminant;
            if (gamma < -EPSILON || beta + gamma > 1.0D + EPSILON) {
                return null;
            }

            // This is the fraction of delta to the hit, 0.5 in the example, which lands at z = 0.
            // The EPSILON slack is clamped back to 0..1 on return.
            double distance = edgeTwo.dot(quotientVector) * inverseDeterminant;
            if (distance < -EPSILON || distance > 1.0D + EPSILON) {
                return null;
            }
            double alpha = 1.0D - beta - gamma;
            // Only textured triangles check transparency, using the barycentric weights to find
            // the texel under the hit.
            if (sprite != null && !isVisible(alpha, beta, gamma)) {
                return null;
            }
            return new Intersection(Mth.clamp(distance, 0.0D, 1.0D), normal, ownerOffset);
        }

        /**
         * UVs are taken as fractions across the sprite: u = 0.5 on a 16-wide sprite gives x = 8,
         * while u = 1.0 clamps to 15 instead of running past the edge.
         */
        private boolean isVisible(double alpha, double beta, double gamma) {
            double textureU = alpha * first.u + beta * second.u + gamma * third.u;
            double textureV = alpha * first.v + beta * second.v + gamma * third.v;
            int width = sprite.contents().width();
            int height = sprite.contents().height();
            int x = Mth.clamp((int) Math.floor(textureU * width), 0, width - 1);
            int y = Mth.clamp((int) Math.floor(textureV * height), 0, height - 1);
            return !sprite.contents().isTransparent(textureFrame, x, y);
        }
    }

    private record Intersection(double distance, Vec3 normal, BlockPos ownerOffset) {
    }

    private record Line(Vec3 start, Vec3 end, Vec3 faceNormal, Vec3 faceCenter) {
        private boolean isVisibleFrom(Vec3 camera) {
            // Lines without a face are always drawn. Otherwise the camera must not be more than
            // EPSILON behind the face plane.
            return faceNormal == null || camera.subtract(faceCenter).dot(faceNormal) >= -EPSILON;
        }
    }

    /**
     * Ordered by x, then y, then z. LineKey uses this order only to fix which endpoint comes
     * first.
     */
    private record PointKey(long x, long y, long z) implements Comparable<PointKey> {
        private static PointKey of(Vec3 point) {
            return new PointKey(
                    Math.round(point.x * KEY_SCALE),
                    Math.round(point.y * KEY_SCALE),
                    Math.round(point.z * KEY_SCALE));
        }

        @Override
        public int compareTo(PointKey other) {
            int comparison = Long.compare(x, other.x);
            if (comparison != 0) {
                return comparison;
            }
            comparison = Long.compare(y, other.y);
            return comparison == 0 ? Long.compare(z, other.z) : comparison;
        }
    }

    private record LineKey(PointKey first, PointKey second, PointKey faceNormal, PointKey faceCenter) {
        /**
         * Endpoints are put in order so a segment and its reverse produce equal keys.
         */
        private LineKey {
            if (first.compareTo(second) > 0) {
                PointKey swap = first;
                first = second;
                second = swap;
            }
        }

        private static LineKey of(Vec3 start, Vec3 end, Vec3 faceNormal, Vec3 faceCenter) {
            return new LineKey(
                    PointKey.of(start),
                    PointKey.of(end),
                    faceNormal == null ? null : PointKey.of(faceNormal),
                    faceCenter == null ? null : PointKey.of(faceCenter));
        }
    }
}
