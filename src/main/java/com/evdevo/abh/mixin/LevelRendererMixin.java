/*
 * At the start of LevelRenderer.renderHitOutline, hands drawing of the block selection outline to
 * ModelShapeManager.renderHitbox. When that reports it drew something, the vanilla outline is
 * cancelled; otherwise vanilla draws as usual.
 */
package com.evdevo.abh.mixin;

import com.evdevo.abh.client.ModelShapeManager;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
abstract class LevelRendererMixin {
    @Inject(method = "renderHitOutline", at = @At("HEAD"), cancellable = true)
    private void accurateblockhitboxes$renderExactModelOutline(
            PoseStack poseStack,
            VertexConsumer consumer,
            Entity entity,
            double cameraX,
            double cameraY,
            double cameraZ,
            BlockPos pos,
            BlockState state,
            CallbackInfo callback
    ) {
        // The camera coordinates and pose stack are passed through unchanged, so the replacement
        // outline is placed the same way the vanilla one would be.
        if (ModelShapeManager.renderHitbox(state, entity.level(), pos, poseStack, consumer, cameraX, cameraY, cameraZ)) {
            callback.cancel();
        }
    }
}
