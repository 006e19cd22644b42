// Stand-in for YACL 3's YetAnotherConfigLib: a whole config screen's description, turned into a screen on demand.
package dev.isxander.yacl3.api;

import dev.isxander.yacl3.gui.YACLScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class YetAnotherConfigLib {
    private final Component title;
    private final List<ConfigCategory> categories;
    private final Runnable saveFunction;

    private YetAnotherConfigLib(Component title, List<ConfigCategory> categories, Runnable saveFunction) {
        this.title = title;
        this.categories = categories;
        this.saveFunction = saveFunction;
    }

    public static Builder createBuilder() {
        return new Builder();
    }

    public Component title() {
        return title;
    }

    public List<ConfigCategory> categories() {
        return categories;
    }

    /**
     * Run after the changed options are applied, to persist them.
     */
    public Runnable saveFunction() {
        return saveFunction;
    }

    /**
     * The screen that edits these options and returns to parent when closed.
     */
    public YACLScreen generateScreen(Screen parent) {
        return new YACLScreen(this, parent);
    }

    public static final class Builder {
        private Component title;
        private final List<ConfigCategory> categories = new ArrayList<>();
        // A screen without a save callback still applies its options; it just persists nothing.
        private Runnable saveFunction = () -> {
        };

        private Builder() {
        }

        public Builder title(Component title) {
            this.title = title;
            return this;
        }

        public Builder category(ConfigCategory category) {
            categories.add(Objects.requireNonNull(category, "category"));
            return this;
        }

        public Builder save(Runnable saveFunction) {
            this.saveFunction = Objects.requireNonNull(saveFunction, "saveFunction");
            return this;
        }

        public YetAnotherConfigLib build() {
            return new YetAnotherConfigLib(Objects.requireNonNull(title, "title"), List.copyOf(categories), saveFunction);
        }
    }
}
