// Stand-in for YACL 3's ListOption: an option whose value is a list the user grows and edits entry by entry.
package dev.isxander.yacl3.api;

import dev.isxander.yacl3.api.controller.ControllerBuilder;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public interface ListOption<T> extends Option<List<T>> {
    static <T> Builder<T> createBuilder() {
        return new Builder<>();
    }

    /**
     * Read-only view of the pending list; it changes through requestSet, insertNewEntry and setEntry.
     */
    @Override
    List<T> pendingValue();

    /**
     * What the "add entry" button does: puts the initial value at the end, or at the start unless
     * insertEntriesAtEnd was set, and gives the new entry's index.
     */
    int insertNewEntry();

    /**
     * What typing into an entry does: replaces the pending entry at index.
     */
    void setEntry(int index, T value);

    final class Builder<T> {
        private Component name;
        private OptionDescription description = OptionDescription.of();
        private List<T> defaultValue;
        private Supplier<List<T>> getter;
        private Consumer<List<T>> setter;
        private Function<Option<T>, ControllerBuilder<T>> controller;
        private T initial;
        private boolean insertEntriesAtEnd;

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

        public Builder<T> binding(List<T> defaultValue, Supplier<List<T>> getter, Consumer<List<T>> setter) {
            this.defaultValue = defaultValue;
            this.getter = getter;
            this.setter = setter;
            return this;
        }

        /**
         * The widget for each entry. The stand-in draws no widgets, so it is only required, as the
         * real library requires it, and never built.
         */
        public Builder<T> controller(Function<Option<T>, ControllerBuilder<T>> controller) {
            this.controller = controller;
            return this;
        }

        public Builder<T> initial(T initial) {
            this.initial = initial;
            return this;
        }

        public Builder<T> insertEntriesAtEnd(boolean insertEntriesAtEnd) {
            this.insertEntriesAtEnd = insertEntriesAtEnd;
            return this;
        }

        public ListOption<T> build() {
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(getter, "binding");
            Objects.requireNonNull(controller, "controller");
            // New entries need a starting value.
            Objects.requireNonNull(initial, "initial");
            return new ListOptionImpl<>(name, description, defaultValue, getter, setter, initial, insertEntriesAtEnd);
        }
    }
}
