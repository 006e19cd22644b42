// Stand-in for Minecraft's chat Component: a translation key shown through the mods' en_us lang files.
package net.minecraft.network.chat;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Component {
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");
    private static Map<String, String> language;

    private final String key;

    private Component(String key) {
        this.key = key;
    }

    public static Component translatable(String key) {
        return new Component(key);
    }

    public String getKey() {
        return key;
    }

    /**
     * The text the game shows: the lang file's entry, or the key itself when no file has it.
     */
    public String getString() {
        return language().getOrDefault(key, key);
    }

    @Override
    public String toString() {
        // Minecraft's components print their structure here, not the shown text.
        return getString();
    }

    private static synchronized Map<String, String> language() {
        if (language == null) {
            Map<String, String> entries = new HashMap<>();
            ClassLoader loader = Component.class.getClassLoader();
            // The game reads assets/<namespace>/lang/en_us.json of every loaded mod.
            try {
                // Takes only the en_us files of mods listed in neoforge.mods.toml, and only once;
                // the game also loads the chosen language and vanilla's strings, and reloads them
                // with resources.
                Enumeration<URL> metadata = loader.getResources("META-INF/neoforge.mods.toml");
                while (metadata.hasMoreElements()) {
                    Matcher modId = MOD_ID.matcher(new String(metadata.nextElement().openStream().readAllBytes(), StandardCharsets.UTF_8));
                    while (modId.find()) {
                        URL lang = loader.getResource("assets/" + modId.group(1) + "/lang/en_us.json");
                        if (lang != null) {
                            try (Reader reader = new InputStreamReader(lang.openStream(), StandardCharsets.UTF_8)) {
                                JsonParser.parseReader(reader).getAsJsonObject().entrySet()
                                        .forEach(entry -> entries.put(entry.getKey(), entry.getValue().getAsString()));
                            }
                        }
                    }
                }
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
            language = entries;
        }
        return language;
    }
}
