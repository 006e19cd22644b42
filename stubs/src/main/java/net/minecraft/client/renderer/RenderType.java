// Stand-in for Minecraft's RenderType: a render layer; the mod only passes it on.
package net.minecraft.client.renderer;

public final class RenderType {
    private RenderType() {
    }
}
