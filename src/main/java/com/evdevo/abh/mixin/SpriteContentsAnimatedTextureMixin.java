/*
 * At the start of uploadFrame, reports the frame index to AnimatedTextureTracker, keyed by this
 * animated-texture object, the same key SpriteContentsMixin registered.
 */
package com.evdevo.abh.mixin;

import com.evdevo.abh.client.texture.AnimatedTextureTracker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.client.renderer.texture.SpriteContents$AnimatedTexture")
abstract class SpriteContentsAnimatedTextureMixin {
    @Inject(method = "uploadFrame", at = @At("HEAD"))
    private void accurateblockhitboxes$recordUploadedFrame(int x, int y, int frameIndex, CallbackInfo callback) {
        AnimatedTextureTracker.onFrameUploaded(this, frameIndex);
    }
}
