// Stand-in for YACL 3's YACLPlatform: where the running game keeps its files.
package dev.isxander.yacl3.platform;

import java.nio.file.Path;

public final class YACLPlatform {
    private YACLPlatform() {
    }

    /**
     * The game folder's config folder. There is no game here: the host says where the game folder
     * is through the system property game.dir, and "run" (as in a dev setup) is used without it.
     */
    public static Path getConfigDir() {
        return Path.of(System.getProperty("game.dir", "run")).resolve("config");
    }
}
