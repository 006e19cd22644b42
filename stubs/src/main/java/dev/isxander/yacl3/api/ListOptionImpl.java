// Stand-in for YACL 3's list option implementation: a pending list that entries are added to and typed into.
package dev.isxander.yacl3.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

final class ListOptionImpl<T> extends OptionImpl<List<T>> implements ListOption<T> {
    private final T initial;
    private final boolean insertEntriesAtEnd;

    ListOptionImpl(Component name, OptionDescription description, List<T> defaultValue, Supplier<List<T>> getter, Consumer<List<T>> setter, T initial, boolean insertEntriesAtEnd) {
        super(name, description, getter, setter, ArrayList::new);
        this.initial = initial;
        this.insertEntriesAtEnd = insertEntriesAtEnd;
    }

    @Override
    public List<T> pendingValue() {
        return Collections.unmodifiableList(pendingValue);
    }

    @Override
    public int insertNewEntry() {
        int index = insertEntriesAtEnd ? pendingValue.size() : 0;
        pendingValue.add(index, initial);
        return index;
    }

    @Override
    public void setEntry(int index, T value) {
        pendingValue.set(index, value);
    }
}
