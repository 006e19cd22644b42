// Stand-in for YACL 3's option implementation: keeps the binding and the value being edited.
package dev.isxander.yacl3.api;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.minecraft.network.chat.Component;

class OptionImpl<T> implements Option<T> {
    private final Component name;
    private final OptionDescription description;
    private final Supplier<T> getter;
    private final Consumer<T> setter;
    // Copies values crossing the binding, so a mutable pending value (a list) never aliases the config's.
    private final UnaryOperator<T> copier;
    // Package-private so ListOptionImpl can edit entries in place.
    T pendingValue;

    OptionImpl(Component name, OptionDescription description, Supplier<T> getter, Consumer<T> setter, UnaryOperator<T> copier) {
        this.name = name;
        this.description = description;
        this.getter = getter;
        this.setter = setter;
        this.copier = copier;
        this.pendingValue = copier.apply(getter.get());
    }

    @Override
    public Component name() {
        return name;
    }

    @Override
    public OptionDescription description() {
        return description;
    }

    @Override
    public T pendingValue() {
        return pendingValue;
    }

    @Override
    public void requestSet(T value) {
        pendingValue = copier.apply(value);
    }

    @Override
    public boolean changed() {
        return !Objects.equals(pendingValue, getter.get());
    }

    @Override
    public void applyValue() {
        setter.accept(copier.apply(pendingValue));
    }

    @Override
    public void reloadPendingValue() {
        pendingValue = copier.apply(getter.get());
    }
}
