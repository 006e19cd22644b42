// Stand-in for YACL 3's ConfigSerializer: moves a handler's live instance to and from storage.
package dev.isxander.yacl3.config.v2.api;

public abstract class ConfigSerializer<T> {
    protected final ConfigClassHandler<T> config;

    protected ConfigSerializer(ConfigClassHandler<T> config) {
        this.config = config;
    }

    /**
     * Writes the handler's current instance.
     */
    public abstract void save();

    /**
     * Reads storage into the handler's current instance; false when storage could not be read,
     * in which case the instance is left as it was.
     */
    public abstract boolean load();
}
