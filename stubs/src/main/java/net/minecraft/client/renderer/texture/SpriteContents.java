// Stand-in for Minecraft's SpriteContents: a sprite's pixels, one image per animation frame.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class SpriteContents {
    private final ResourceLocation name;
    private final int width;
    private final int height;
    private final int[][] frames;
    private final int frameTime;
    private final AnimatedTexture animatedTexture;

    /**
     * Each frame holds width * height ARGB pixels, row by row; each frame is shown for frameTime
     * ticks.
     */
    public SpriteContents(ResourceLocation name, int width, int height, int frameTime, int[]... frames) {
        this.name = name;
        this.width = width;
        this.height = height;
        this.frameTime = frameTime;
        this.frames = frames;
        this.animatedTexture = createAnimatedTexture();
    }

    /**
     * Null for a sprite of one frame, which never animates.
     */
    private AnimatedTexture createAnimatedTexture() {
        return frames.length > 1 ? new AnimatedTexture() : null;
    }

    public ResourceLocation name() {
        return name;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public boolean isTransparent(int frame, int x, int y) {
        return frames[frame][y * width + x] >>> 24 == 0;
    }

    /**
     * The ticker that the atlas advances every game tick; null for a still sprite.
     */
    public Ticker createTicker() {
        return animatedTexture == null ? null : new Ticker();
    }

    public final class AnimatedTexture {
        /**
         * Copies the frame's pixels to the atlas at x, y; the stand-in has no GPU to copy them to.
         */
        void uploadFrame(int x, int y, int frameIndex) {
        }
    }

    public final class Ticker {
        private int frame;
        private int subFrame;

        private Ticker() {
        }

        public void tickAndUpload(int x, int y) {
            if (++subFrame >= frameTime) {
                subFrame = 0;
                frame = (frame + 1) % frames.length;
                animatedTexture.uploadFrame(x, y, frame);
            }
        }
    }
}
