// Stand-in for Minecraft's PoseStack: the current transform of what is drawn; the stand-in's is the identity.
package com.mojang.blaze3d.vertex;

public final class PoseStack {
    private final Pose pose = new Pose();

    public Pose last() {
        return pose;
    }

    public static final class Pose {
        private Pose() {
        }
    }
}
