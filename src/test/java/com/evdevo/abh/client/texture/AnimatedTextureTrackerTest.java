/*
 * Checks that the kelp hitbox follows its animated texture. In the first frame the opaque part is
 * on the left of the cell, and after one uploaded tick it moves to the right.
 */
package com.evdevo.abh.client.texture;

import static host.ExampleGame.KELP;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evdevo.abh.ModTestBase;

import org.junit.jupiter.api.Test;

class AnimatedTextureTrackerTest extends ModTestBase {
    @Test
    void hitboxFollowsTheUploadedAnimationFrame() {
        assertEquals("minecraft:kelp 8,0,0", picked(KELP, 0.25D, 0.5D));
        assertEquals("minecraft:stone 8,0,1", picked(KELP, 0.75D, 0.5D));

        // One tick uploads the next frame, and that upload is what moves the hitbox.
        game.kelpTicker.tickAndUpload(0, 0);
        assertEquals("minecraft:stone 8,0,1", picked(KELP, 0.25D, 0.5D));
        assertEquals("minecraft:kelp 8,0,0", picked(KELP, 0.75D, 0.5D));
    }

    @Test
    void withoutAnimatedTextureSupportTheFirstFrameStays() {
        config.supportAnimatedTextures = false;
        apply();
        game.kelpTicker.tickAndUpload(0, 0);
        // With the option off, the hitbox keeps the first frame even after the upload.
        assertEquals("minecraft:kelp 8,0,0", picked(KELP, 0.25D, 0.5D));
    }
}
