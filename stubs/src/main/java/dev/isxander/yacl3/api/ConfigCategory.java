// Stand-in for YACL 3's ConfigCategory: a named tab of options on a config screen.
package dev.isxander.yacl3.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.chat.Component;

/**
 * Unlike YACL 3, whose categories hold option groups with loose options in a root group, this stub
 * keeps one flat list.
 */
public final class ConfigCategory {
    private final Component name;
    private final List<Option<?>> options;

    private ConfigCategory(Component name, List<Option<?>> options) {
        this.name = name;
        this.options = options;
    }

    public static Builder createBuilder() {
        return new Builder();
    }

    public Component name() {
        return name;
    }

    public List<Option<?>> options() {
        return options;
    }

    public static final class Builder {
        private Component name;
        private final List<Option<?>> options = new ArrayList<>();

        private Builder() {
        }

        public Builder name(Component name) {
            this.name = name;
            return this;
        }

        public Builder option(Option<?> option) {
            options.add(Objects.requireNonNull(option, "option"));
            return this;
        }

        public ConfigCategory build() {
            return new ConfigCategory(Objects.requireNonNull(name, "name"), List.copyOf(options));
        }
    }
}
