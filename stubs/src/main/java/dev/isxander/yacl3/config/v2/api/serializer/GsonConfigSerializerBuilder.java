// Stand-in for YACL 3's GsonConfigSerializerBuilder: builds a serializer that keeps a config as a JSON or JSON5 file.
package dev.isxander.yacl3.config.v2.api.serializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import dev.isxander.yacl3.config.v2.api.ConfigClassHandler;
import dev.isxander.yacl3.config.v2.api.ConfigSerializer;
import dev.isxander.yacl3.config.v2.api.SerialEntry;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class GsonConfigSerializerBuilder<T> {
    private final ConfigClassHandler<T> config;
    private Path path;
    private boolean json5;

    private GsonConfigSerializerBuilder(ConfigClassHandler<T> config) {
        this.config = config;
    }

    public static <T> GsonConfigSerializerBuilder<T> create(ConfigClassHandler<T> config) {
        return new GsonConfigSerializerBuilder<>(config);
    }

    public GsonConfigSerializerBuilder<T> setPath(Path path) {
        this.path = path;
        return this;
    }

    public GsonConfigSerializerBuilder<T> setJson5(boolean json5) {
        this.json5 = json5;
        return this;
    }

    public ConfigSerializer<T> build() {
        return new GsonConfigSerializer<>(config, Objects.requireNonNull(path, "path"), json5);
    }

    private static final class GsonConfigSerializer<T> extends ConfigSerializer<T> {
        // Pretty printing gives the two-space layout the entries are indented to; without HTML
        // escaping "<" or "=" in a string stay readable in the file.
        private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

        private final Path path;
        private final boolean json5;
        private final List<Field> fields;

        GsonConfigSerializer(ConfigClassHandler<T> config, Path path, boolean json5) {
            super(config);
            this.path = path;
            this.json5 = json5;
            this.fields = serialFields(config.configClass());
        }

        @Override
        public void save() {
            T instance = config.instance();
            StringBuilder out = new StringBuilder("{\n");
            for (int i = 0; i < fields.size(); i++) {
                Field field = fields.get(i);
                String comment = field.getAnnotation(SerialEntry.class).comment();
                if (json5 && !comment.isEmpty()) {
                    for (String line : comment.split("\n", -1)) {
                        out.append("  // ").append(line).append('\n');
                    }
                }
                // Gson's own output for the field's declared type, indented one level into the object.
                String value = GSON.toJson(read(field, instance), field.getGenericType()).replace("\n", "\n  ");
                out.append("  ").append(GSON.toJson(field.getName())).append(": ").append(value);
                out.append(i < fields.size() - 1 ? ",\n" : "\n");
                if (json5 && i < fields.size() - 1) {
                    out.append('\n');
                }
            }
            out.append("}\n");
            try {
                Path parent = path.toAbsolutePath().getParent();
                if (parent != null) {
                    Files.createDirectories(parent);
                }
                Files.writeString(path, out);
            } catch (IOException exception) {
                throw new UncheckedIOException("Could not write config " + path, exception);
            }
        }

        /**
         * A missing file is written from the instance's current values (the defaults on first
         * start). A key the file lacks keeps the field's value. A file that cannot be read or
         * parsed changes nothing and gives false.
         */
        @Override
        public boolean load() {
            if (!Files.exists(path)) {
                save();
                return true;
            }
            try {
                JsonElement root = JsonParser.parseReader(new StringReader(dropTrailingCommas(Files.readString(path))));
                if (!root.isJsonObject()) {
                    throw new JsonParseException("the file holds no JSON object");
                }
                JsonObject object = root.getAsJsonObject();
                // Every value is decoded before any is set, so a bad entry leaves the instance whole.
                Map<Field, Object> values = new LinkedHashMap<>();
                for (Field field : fields) {
                    JsonElement element = object.get(field.getName());
                    if (element == null) {
                        continue;
                    }
                    Object value = GSON.fromJson(element, TypeToken.get(field.getGenericType()));
                    // null cannot go into a primitive field; treat it like a missing key.
                    if (value != null || !field.getType().isPrimitive()) {
                        values.put(field, value);
                    }
                }
                T instance = config.instance();
                values.forEach((field, value) -> write(field, instance, value));
                return true;
            } catch (IOException | JsonParseException exception) {
                System.err.println("Could not load config " + path + ": " + exception.getMessage());
                return false;
            }
        }

        // Declared order is the order the JDK reports fields in, which is source order.
        private static List<Field> serialFields(Class<?> configClass) {
            List<Field> fields = new ArrayList<>();
            for (Field field : configClass.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (field.isAnnotationPresent(SerialEntry.class) && !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
            return List.copyOf(fields);
        }

        private static Object read(Field field, Object instance) {
            try {
                return field.get(instance);
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }

        private static void write(Field field, Object instance, Object value) {
            try {
                field.set(instance, value);
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }

        /**
         * Gson's lenient mode already reads comments, single quotes and unquoted names, but reads a
         * trailing comma in an array as an extra null and rejects one in an object. This removes
         * each comma whose next token closes an array or object, skipping strings and comments.
         */
        private static String dropTrailingCommas(String text) {
            StringBuilder out = new StringBuilder(text.length());
            int pendingComma = -1;
            int i = 0;
            while (i < text.length()) {
                char c = text.charAt(i);
                if (c == '"' || c == '\'') {
                    int end = i + 1;
                    while (end < text.length() && text.charAt(end) != c) {
                        end += text.charAt(end) == '\\' ? 2 : 1;
                    }
                    end = Math.min(end + 1, text.length());
                    out.append(text, i, end);
                    pendingComma = -1;
                    i = end;
                } else if (c == '#' || text.startsWith("//", i)) {
                    int end = text.indexOf('\n', i);
                    end = end < 0 ? text.length() : end;
                    out.append(text, i, end);
                    i = end;
                } else if (text.startsWith("/*", i)) {
                    int end = text.indexOf("*/", i + 2);
                    end = end < 0 ? text.length() : end + 2;
                    out.append(text, i, end);
                    i = end;
                } else if (Character.isWhitespace(c)) {
                    out.append(c);
                    i++;
                } else {
                    if ((c == ']' || c == '}') && pendingComma >= 0) {
                        out.deleteCharAt(pendingComma);
                    }
                    pendingComma = c == ',' ? out.length() : -1;
                    out.append(c);
                    i++;
                }
            }
            return out.toString();
        }
    }
}
