/*
 * Intercepts the start of BlockGetter.clip. If the mod and projectile pass-through are both
 * enabled and the ray's collision context belongs to a Projectile, it answers with
 * ExactBlockRaycaster.clipForProjectile and skips vanilla. In every other case vanilla clipping
 * runs unchanged.
 */
package com.evdevo.abh.mixin;

import com.evdevo.abh.client.ExactBlockRaycaster;
import com.evdevo.abh.client.config.AccurateBlockHitboxesConfig;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockGetter.class)
interface BlockGetterMixin {
    // Replaces the block raycast with the model-based one when the ray belongs to a projectile.
    @Inject(method = "clip", at = @At("HEAD"), cancellable = true)
    private void accurateblockhitboxes$useModelRaycastForProjectiles(
            ClipContext context,
            CallbackInfoReturnable<BlockHitResult> callback
    ) {
        if (!AccurateBlockHitboxesConfig.get().modEnabled || !AccurateBlockHitboxesConfig.get().projectileHolePassThrough) {
            return;
        }

        // The collision context is a private field read through ClipContextAccessor; contexts not
        // tied to an entity fail the instanceof test and fall through.
        CollisionContext collisionContext = ((ClipContextAccessor) context).accurateblockhitboxes$getCollisionContext();
        if (!(collisionContext instanceof EntityCollisionContext entityContext)) {
            return;
        }

        Entity entity = entityContext.getEntity();
        if (!(entity instanceof Projectile)) {
            return;
        }

        // Setting a return value on a cancellable callback cancels the vanilla clip; this is cast
        // because the mixin is applied to BlockGetter implementations.
        callback.setReturnValue(ExactBlockRaycaster.clipForProjectile((BlockGetter) this, context));
    }
}
