// Stand-in for the mod loader's Mixin launch: a Java agent that reads the mods' mixin configs and applies them as classes load.
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinAgent {
    // The `config = "..."` lines of the [[mixins]] tables in neoforge.mods.toml.
    private static final Pattern CONFIG_LINE = Pattern.compile("^\\s*config\\s*=\\s*\"([^\"]+)\"\\s*$");

    private MixinAgent() {
    }

    public static void premain(String args, Instrumentation inst) throws Exception {
        // Name our service outright: sponge-mixin's own service list comes first when its jar precedes the agent
        // on the class path, and ServiceLoader dies on its LaunchWrapper entry (class missing) before reaching ours.
        System.setProperty("mixin.service", AgentMixinService.class.getName());
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);

        Enumeration<URL> tomls = ClassLoader.getSystemResources("META-INF/neoforge.mods.toml");
        while (tomls.hasMoreElements()) {
            for (String config : readConfigs(tomls.nextElement())) {
                Mixins.addConfiguration(config);
            }
        }

        // A real launcher advances the phases as the game starts; gotoPhase is package-private, so reflect.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        IMixinTransformer transformer = AgentMixinService.transformer;
        if (transformer == null) {
            throw new IllegalStateException("Mixin did not offer a transformer to the agent's service");
        }
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String internalName, Class<?> redefined,
                    ProtectionDomain domain, byte[] bytes) {
                // Bootstrap classes (null loader) and the machinery itself are never mixin targets.
                if (loader == null || internalName == null || isExcluded(internalName)) {
                    return null;
                }
                String name = internalName.replace('/', '.');
                try {
                    byte[] result = transformer.transformClassBytes(name, name, bytes);
                    return result == bytes ? null : result;
                } catch (Throwable t) {
                    // The JVM drops exceptions thrown from here silently, so show them.
                    System.err.println("[MixinAgent] failed to transform " + name);
                    t.printStackTrace();
                    return null;
                }
            }
        });
    }

    private static boolean isExcluded(String internalName) {
        return internalName.startsWith("java/")
                || internalName.startsWith("javax/")
                || internalName.startsWith("jdk/")
                || internalName.startsWith("sun/")
                || internalName.startsWith("com/sun/")
                || internalName.startsWith("org/spongepowered/")
                || internalName.startsWith("org/objectweb/asm/")
                || internalName.startsWith("host/MixinAgent")
                || internalName.startsWith("host/Agent");
    }

    private static List<String> readConfigs(URL toml) throws IOException {
        List<String> configs = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(toml.openStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher m = CONFIG_LINE.matcher(line);
                if (m.matches()) {
                    configs.add(m.group(1));
                }
            }
        }
        return configs;
    }
}
