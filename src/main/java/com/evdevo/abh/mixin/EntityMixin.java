package com.evdevo.abh.mixin;

import com.evdevo.abh.client.ExactBlockRaycaster;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(Entity.class)
abstract class EntityMixin {
    // The crosshair's block pick goes through the model-based raycast. With the mod off or no
    // model hitbox in the way, that raycast gives the vanilla result.
    @Redirect(method = "pick", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;clip(Lnet/minecraft/world/level/ClipContext;)Lnet/minecraft/world/phys/BlockHitResult;"))
    private BlockHitResult accurateblockhitboxes$clipWithModelHitboxes(Level level, ClipContext context) {
        return ExactBlockRaycaster.clip(level, context);
    }
}
