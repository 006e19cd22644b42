// Stand-in for YACL 3's Option: one setting on a config screen, bound to a getter and setter, with a pending value the user edits.
package dev.isxander.yacl3.api;

import dev.isxander.yacl3.api.controller.ControllerBuilder;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.minecraft.network.chat.Component;

public interface Option<T> {
    static <T> Builder<T> createBuilder() {
        return new Builder<>();
    }

    Component name();

    OptionDescription description();

    /**
     * The value the screen shows, which reaches the config only through applyValue().
     */
    T pendingValue();

    /**
     * What a user does with the widget: changes the pending value only.
     */
    void requestSet(T value);

    /**
     * True when the pending value differs from what the getter returns now.
     */
    boolean changed();

    /**
     * Hands the pending value to the binding's setter.
     */
    void applyValue();

    /**
     * Drops unsaved edits: the pending value becomes the getter's value again.
     */
    void reloadPendingValue();

    final class Builder<T> {
        private Component name;
        private OptionDescription description = OptionDescription.of();
        private T defaultValue;
        private Supplier<T> getter;
        private Consumer<T> setter;
        private Function<Option<T>, ControllerBuilder<T>> controller;

        private Builder() {
        }

        public Builder<T> name(Component name) {
            this.name = name;
            return this;
        }

        public Builder<T> description(OptionDescription description) {
            this.description = description;
            return this;
        }

        public Builder<T> binding(T defaultValue, Supplier<T> getter, Consumer<T> setter) {
            this.defaultValue = defaultValue;
            this.getter = getter;
            this.setter = setter;
            return this;
        }

        /**
         * The stand-in draws no widgets, so the controller is only required, as the real library
         * requires it, and never built.
         */
        public Builder<T> controller(Function<Option<T>, ControllerBuilder<T>> controller) {
            this.controller = controller;
            return this;
        }

        public Option<T> build() {
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(getter, "binding");
            Objects.requireNonNull(controller, "controller");
            return new OptionImpl<>(name, description, getter, setter, UnaryOperator.identity());
        }
    }
}
