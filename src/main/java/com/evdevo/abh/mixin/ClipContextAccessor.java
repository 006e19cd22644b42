/*
 * Exposes ClipContext's private collisionContext field through a generated getter, so
 * BlockGetterMixin can find which entity cast a ray.
 */
package com.evdevo.abh.mixin;

import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ClipContext.class)
public interface ClipContextAccessor {
    @Accessor("collisionContext")
    CollisionContext accurateblockhitboxes$getCollisionContext();
}
