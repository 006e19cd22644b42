// Stand-in for NeoForge's mod loading: builds the mod bus and the container, and constructs a mod's client entry classes.
package host;

import java.lang.reflect.Constructor;
import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

public final class StandInLoader {
    private StandInLoader() {
    }

    /**
     * Constructs each @Mod class of the mod that runs on the client, handing each constructor the
     * bus, the container or the side by the types it asks for.
     */
    public static LoadedMod load(String modId, String... entryClasses) throws ReflectiveOperationException {
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer();
        for (String entryClass : entryClasses) {
            Class<?> type = Class.forName(entryClass);
            Mod mod = type.getAnnotation(Mod.class);
            if (mod == null || !mod.value().equals(modId) || !List.of(mod.dist()).contains(Dist.CLIENT)) {
                continue;
            }
            Constructor<?> constructor = type.getConstructors()[0];
            Object[] arguments = new Object[constructor.getParameterCount()];
            for (int i = 0; i < arguments.length; i++) {
                Class<?> parameter = constructor.getParameterTypes()[i];
                arguments[i] = parameter == IEventBus.class ? modBus : parameter == ModContainer.class ? container : Dist.CLIENT;
            }
            constructor.newInstance(arguments);
        }
        return new LoadedMod(modBus, container);
    }

    public record LoadedMod(IEventBus modBus, ModContainer container) {
    }
}
