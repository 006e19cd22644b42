/*
 * After SpriteContents.createAnimatedTexture returns, registers the returned animated texture with
 * the contents that created it, so later frame uploads can be attributed; a null result is ignored
 * by register.
 */
package com.evdevo.abh.mixin;

import com.evdevo.abh.client.texture.AnimatedTextureTracker;

import net.minecraft.client.renderer.texture.SpriteContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SpriteContents.class)
abstract class SpriteContentsMixin {
    @Inject(method = "createAnimatedTexture", at = @At("RETURN"))
    private void accurateblockhitboxes$registerAnimatedTexture(CallbackInfoReturnable<Object> callback) {
        // The cast through Object is needed because the mixin class is not declared as a
        // SpriteContents subtype.
        AnimatedTextureTracker.register(callback.getReturnValue(), (SpriteContents) (Object) this);
    }
}
