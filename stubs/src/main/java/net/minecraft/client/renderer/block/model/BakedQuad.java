// Stand-in for Minecraft's BakedQuad: four packed vertices on one sprite, as the model baker leaves them.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public final class BakedQuad {
    /**
     * Ints per vertex: position x, y, z, color, atlas u, v, light, normal.
     */
    public static final int VERTEX_STRIDE = 8;

    private final int[] vertices;
    private final TextureAtlasSprite sprite;

    public BakedQuad(int[] vertices, TextureAtlasSprite sprite) {
        this.vertices = vertices;
        this.sprite = sprite;
    }

    /**
     * Bakes four corners given as {x, y, z, u, v} with u and v from 0 to 1 across the sprite. The
     * atlas UVs are pulled toward the quad's UV center by the sprite's shrink ratio, as the game's
     * baker does against texture bleeding.
     */
    public static BakedQuad bake(TextureAtlasSprite sprite, double[]... corners) {
        double centerU = 0.0D;
        double centerV = 0.0D;
        for (double[] corner : corners) {
            centerU += corner[3] / corners.length;
            centerV += corner[4] / corners.length;
        }
        float shrink = sprite.uvShrinkRatio();
        int[] packed = new int[corners.length * VERTEX_STRIDE];
        for (int i = 0; i < corners.length; i++) {
            int offset = i * VERTEX_STRIDE;
            packed[offset] = Float.floatToRawIntBits((float) corners[i][0]);
            packed[offset + 1] = Float.floatToRawIntBits((float) corners[i][1]);
            packed[offset + 2] = Float.floatToRawIntBits((float) corners[i][2]);
            packed[offset + 3] = -1;
            packed[offset + 4] = Float.floatToRawIntBits(sprite.getU((float) (corners[i][3] * (1.0D - shrink) + centerU * shrink)));
            packed[offset + 5] = Float.floatToRawIntBits(sprite.getV((float) (corners[i][4] * (1.0D - shrink) + centerV * shrink)));
        }
        return new BakedQuad(packed, sprite);
    }

    public int[] getVertices() {
        return vertices;
    }

    public TextureAtlasSprite getSprite() {
        return sprite;
    }
}
