// Stand-in for Minecraft's TextureAtlasSprite: a sprite's contents and where they sit on the atlas.
package net.minecraft.client.renderer.texture;

public final class TextureAtlasSprite {
    private final SpriteContents contents;
    private final float u0;
    private final float v0;
    private final float u1;
    private final float v1;

    public TextureAtlasSprite(SpriteContents contents, float u0, float v0, float u1, float v1) {
        this.contents = contents;
        this.u0 = u0;
        this.v0 = v0;
        this.u1 = u1;
        this.v1 = v1;
    }

    public SpriteContents contents() {
        return contents;
    }

    /**
     * Sprite-local u (0 to 1) to atlas u.
     */
    public float getU(float localU) {
        return u0 + (u1 - u0) * localU;
    }

    public float getV(float localV) {
        return v0 + (v1 - v0) * localV;
    }

    /**
     * Atlas u to sprite-local u (0 to 1).
     */
    public float getUOffset(float atlasU) {
        return (atlasU - u0) / (u1 - u0);
    }

    public float getVOffset(float atlasV) {
        return (atlasV - v0) / (v1 - v0);
    }

    /**
     * How far baked UVs are pulled toward their quad's center: a quarter texel of the larger side.
     */
    public float uvShrinkRatio() {
        return 0.25F / Math.max(contents.width(), contents.height());
    }
}
