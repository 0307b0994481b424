// Stand-in for NeoForge's ModConfigSpec: config values with defaults and ranges, loaded from a world's "key = value" toml file.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    /**
     * Every value goes back to its default, then takes the file's line for its key when that line
     * parses and is in range.
     */
    public void load(Path file) throws IOException {
        List<String> lines = Files.exists(file) ? Files.readAllLines(file) : List.of();
        for (ConfigValue<?> value : values) {
            value.reset();
            for (String line : lines) {
                int equals = line.indexOf('=');
                // Keys match the full path text before '='; [section] headers are not read,
                // whereas NeoForge's TOML nests dotted paths in tables.
                if (!line.trim().startsWith("#") && equals > 0 && line.substring(0, equals).trim().equals(value.key)) {
                    value.load(line.substring(equals + 1).trim());
                }
            }
        }
    }

    public static class ConfigValue<T> {
        private final String key;
        private final T defaultValue;
        private final Function<String, T> parser;
        private final Predicate<T> validator;
        private T value;

        ConfigValue(String key, T defaultValue, Function<String, T> parser, Predicate<T> validator) {
            this.key = key;
            this.defaultValue = defaultValue;
            this.parser = parser;
            this.validator = validator;
            this.value = defaultValue;
        }

        public T get() {
            return value;
        }

        void reset() {
            value = defaultValue;
        }

        void load(String raw) {
            try {
                T parsed = parser.apply(raw);
                if (parsed != null && validator.test(parsed)) {
                    value = parsed;
                }
            } catch (RuntimeException ignored) {
                // A value that does not parse keeps the default.
            }
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String key, int defaultValue, int min, int max) {
            super(key, defaultValue, raw -> Integer.parseInt(raw), value -> value >= min && value <= max);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(String key, double defaultValue, double min, double max) {
            super(key, defaultValue, raw -> Double.parseDouble(raw), value -> value >= min && value <= max);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String key, boolean defaultValue) {
            super(key, defaultValue, raw -> raw.equals("true") ? Boolean.TRUE : raw.equals("false") ? Boolean.FALSE : null, value -> true);
        }
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();

        /**
         * The comment is dropped here; NeoForge writes it above the value in the config file.
         */
        public Builder comment(String comment) {
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }

        @SuppressWarnings("unchecked")
        public <T> ConfigValue<T> define(String path, T defaultValue) {
            // Only a quoted string parses here, so any non-string default never changes, whereas
            // NeoForge reads any TOML value type.
            return add(new ConfigValue<>(path, defaultValue, raw -> (T) unquote(raw), value -> defaultValue.getClass().isInstance(value)));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path, defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path, defaultValue, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(path, defaultValue, min, max));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(path, defaultValue, Builder::<T>parseList, list -> list.stream().allMatch(elementValidator)));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(List.copyOf(values));
        }

        private static String unquote(String raw) {
            if (raw.length() < 2 || !raw.startsWith("\"") || !raw.endsWith("\"")) {
                throw new IllegalArgumentException("Not a quoted string: " + raw);
            }
            return raw.substring(1, raw.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
        }

        /**
         * Reads ["a", "b"] as a list of strings.
         */
        @SuppressWarnings("unchecked")
        private static <T> List<? extends T> parseList(String raw) {
            if (!raw.startsWith("[") || !raw.endsWith("]")) {
                throw new IllegalArgumentException("Not a list: " + raw);
            }
            List<Object> list = new ArrayList<>();
            // Splitting on every comma breaks a quoted entry holding one, so unquote throws and
            // the list keeps its default; TOML allows such strings.
            for (String entry : raw.substring(1, raw.length() - 1).split(",")) {
                if (!entry.isBlank()) {
                    list.add(unquote(entry.trim()));
                }
            }
            return (List<? extends T>) list;
        }
    }
}
