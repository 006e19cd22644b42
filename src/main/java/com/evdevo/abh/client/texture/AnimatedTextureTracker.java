/*
 * Records which sprite contents own each animated-texture object, and the frame index each of
 * those contents last uploaded. SpriteContentsMixin registers textures when they are created,
 * SpriteContentsAnimatedTextureMixin reports uploads, and isAnimated and currentFrame serve
 * lookups. All methods synchronize on the class, and weak keys let entries vanish once their
 * objects are unreachable.
 */
package com.evdevo.abh.client.texture;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public final class AnimatedTextureTracker {
    // Maps each animated texture instance to the sprite contents it belongs to.
    private static final Map<Object, WeakReference<SpriteContents>> OWNERS = new WeakHashMap<>();
    // Last uploaded frame index per animated sprite.
    private static final Map<SpriteContents, Integer> CURRENT_FRAMES = new WeakHashMap<>();

    private AnimatedTextureTracker() {
    }

    public static synchronized void register(Object animatedTexture, SpriteContents contents) {
        if (animatedTexture == null) {
            return;
        }
        OWNERS.put(animatedTexture, new WeakReference<>(contents));
        // putIfAbsent starts a newly registered sprite at frame 0 without resetting one already
        // tracked; registration alone makes isAnimated true.
        CURRENT_FRAMES.putIfAbsent(contents, 0);
    }

    public static synchronized void onFrameUploaded(Object animatedTexture, int frameIndex) {
        WeakReference<SpriteContents> ownerReference = OWNERS.get(animatedTexture);
        if (ownerReference == null) {
            return;
        }

        SpriteContents contents = ownerReference.get();
        // A cleared reference means the contents were collected, so the upload is ignored.
        if (contents != null) {
            CURRENT_FRAMES.put(contents, frameIndex);
        }
    }

    public static synchronized boolean isAnimated(TextureAtlasSprite sprite) {
        return sprite != null && CURRENT_FRAMES.containsKey(sprite.contents());
    }

    public static synchronized int currentFrame(TextureAtlasSprite sprite) {
        // Untracked or null sprites report frame 0.
        return sprite == null ? 0 : CURRENT_FRAMES.getOrDefault(sprite.contents(), 0);
    }
}
