// Stand-in for YACL 3's YACLScreen: the generated config screen, driven through its options instead of widgets.
package dev.isxander.yacl3.gui;

import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.YetAnotherConfigLib;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;

public class YACLScreen extends Screen {
    private final YetAnotherConfigLib config;
    private final List<Option<?>> options;

    public YACLScreen(YetAnotherConfigLib config, Screen parent) {
        super(config.title());
        this.config = config;
        List<Option<?>> all = new ArrayList<>();
        for (ConfigCategory category : config.categories()) {
            all.addAll(category.options());
        }
        this.options = List.copyOf(all);
        // Options may have been built long before the screen opens; it shows the config as it is now.
        this.options.forEach(Option::reloadPendingValue);
    }

    /**
     * Every category's options, in order.
     */
    public List<Option<?>> options() {
        return options;
    }

    /**
     * What the screen shows: one "name: pending value" line per option.
     */
    public String describe() {
        StringBuilder out = new StringBuilder();
        for (Option<?> option : options) {
            out.append(option.name().getString()).append(": ").append(option.pendingValue()).append('\n');
        }
        return out.toString();
    }

    /**
     * The Save button: applies every changed option, runs the save callback, then shows the
     * config as saved, which the callback may have changed (cleaned lists, for example).
     */
    public void finishOrSave() {
        for (Option<?> option : options) {
            if (option.changed()) {
                option.applyValue();
            }
        }
        config.saveFunction().run();
        options.forEach(Option::reloadPendingValue);
    }
}
