// Stand-in for YACL 3's OptionDescription: the text shown beside an option.
package dev.isxander.yacl3.api;

import java.util.List;

import net.minecraft.network.chat.Component;

public final class OptionDescription {
    private final List<Component> lines;

    private OptionDescription(List<Component> lines) {
        this.lines = lines;
    }

    public static OptionDescription of(Component... lines) {
        return new OptionDescription(List.of(lines));
    }

    public List<Component> lines() {
        return lines;
    }
}
