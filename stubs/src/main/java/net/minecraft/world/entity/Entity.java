// Stand-in for Minecraft's Entity: something in a level with an eye position and a view direction.
package net.minecraft.world.entity;

import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private final Level level;
    private Vec3 eyePosition = Vec3.ZERO;
    private Vec3 viewVector = new Vec3(0.0D, 0.0D, 1.0D);

    public Entity(Level level) {
        this.level = level;
    }

    public Level level() {
        return level;
    }

    /**
     * Places the eye and points the view; the view is normalized.
     */
    public void look(Vec3 eyePosition, Vec3 viewVector) {
        this.eyePosition = eyePosition;
        this.viewVector = viewVector.normalize();
    }

    public Vec3 getEyePosition(float partialTick) {
        return eyePosition;
    }

    public Vec3 getViewVector(float partialTick) {
        return viewVector;
    }

    /**
     * The crosshair's block pick: the outline shapes along the view, up to distance blocks away.
     */
    public HitResult pick(double distance, float partialTick, boolean hitFluids) {
        Vec3 eye = getEyePosition(partialTick);
        Vec3 end = eye.add(getViewVector(partialTick).scale(distance));
        return level().clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
                hitFluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }
}
