// Stand-in for YACL 3's ConfigClassHandler: owns a config class's live and default instances and its serializer.
package dev.isxander.yacl3.config.v2.api;

import java.lang.reflect.Constructor;
import java.util.Objects;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

public final class ConfigClassHandler<T> {
    private final Class<T> configClass;
    private final T instance;
    // A separate object that nothing writes to, so option screens can offer "reset to default".
    private final T defaults;
    private final ConfigSerializer<T> serializer;

    private ConfigClassHandler(Class<T> configClass, Function<ConfigClassHandler<T>, ConfigSerializer<T>> serializerFactory) {
        this.configClass = configClass;
        this.instance = newInstance(configClass);
        this.defaults = newInstance(configClass);
        // Last, because the factory is handed this handler and may keep it.
        this.serializer = serializerFactory.apply(this);
    }

    public static <T> Builder<T> createBuilder(Class<T> configClass) {
        return new Builder<>(configClass);
    }

    public T instance() {
        return instance;
    }

    public T defaults() {
        return defaults;
    }

    public Class<T> configClass() {
        return configClass;
    }

    /**
     * Reads the stored config into instance(); see the serializer for what a missing store does.
     */
    public boolean load() {
        return serializer.load();
    }

    public void save() {
        serializer.save();
    }

    // Config classes are plain objects whose field initializers hold the defaults.
    private static <T> T newInstance(Class<T> configClass) {
        try {
            Constructor<T> constructor = configClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException exception) {
            throw new IllegalArgumentException("Config class " + configClass.getName() + " needs a no-argument constructor", exception);
        }
    }

    public static final class Builder<T> {
        private final Class<T> configClass;
        private ResourceLocation id;
        private Function<ConfigClassHandler<T>, ConfigSerializer<T>> serializer;

        private Builder(Class<T> configClass) {
            this.configClass = configClass;
        }

        public Builder<T> id(ResourceLocation id) {
            this.id = id;
            return this;
        }

        public Builder<T> serializer(Function<ConfigClassHandler<T>, ConfigSerializer<T>> serializer) {
            this.serializer = serializer;
            return this;
        }

        public ConfigClassHandler<T> build() {
            // Both are required, as in the real library, so a forgotten call fails here and not on first save.
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(serializer, "serializer");
            return new ConfigClassHandler<>(configClass, serializer);
        }
    }
}
