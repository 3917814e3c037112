/*
 * Turns relay.toml into a RelayConfig. A missing file is created holding only schema_version and
 * mode, and the defaults are returned. An unparsable file is logged and the defaults are used in
 * memory. Otherwise the named mode's preset is rebuilt with whatever the file overrides. override
 * walks the preset record's components by reflection, maps each camelCase name through snakeCase
 * to a TOML key, descends into sub-tables for nested records and keeps only values that accepts
 * finds of the right type. Wrongly typed values are logged and the preset value stays, so a
 * partial or mistaken file still yields a complete config.
 */
package main.relaynm.common.config;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.RecordComponent;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import main.relaynm.common.RelayNmCommon;

/**
 * Reads relay.toml: "mode" picks a preset, and every other key present overrides that preset's
 * value. Sections and keys are RelayConfig's records and components in snake_case.
 */
public final class RelayConfigLoader {
    private RelayConfigLoader() {
    }

    /**
     * Read and parse failures fall back to the defaults. It throws UncheckedIOException only when
     * a missing file cannot be written.
     */
    public static RelayConfig loadOrCreate(final Path path) {
        if (!Files.exists(path)) {
            final RelayConfig defaults = RelayConfig.defaults();
            try {
                Files.createDirectories(path.getParent());
                // The new file pins only schema_version and the mode id, so every other value
                // comes from the preset at each load. For the defaults this is schema_version = 3
                // and mode = "vanilla_safe", as the tests expect.
                Files.writeString(path, "schema_version = " + defaults.schemaVersion() + "\nmode = \"" + defaults.mode().id() + "\"\n", StandardCharsets.UTF_8);
            } catch (IOException exception) {
                throw new UncheckedIOException("Cannot write " + path, exception);
            }
            RelayNmCommon.LOGGER.info("[RelayNM] Wrote default config to {}", path.toAbsolutePath());
            return defaults;
        }
        final UnmodifiableConfig file;
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            file = new TomlParser().parse(reader);
        } catch (IOException | RuntimeException exception) {
            // A broken file is left as it is for the user to mend, and the defaults run meanwhile.
            RelayNmCommon.LOGGER.warn("[RelayNM] Cannot parse {}, using defaults: {}", path.toAbsolutePath(), exception.getMessage());
            return RelayConfig.defaults();
        }
        // A missing or unknown mode falls back to VANILLA_SAFE inside mode. The empty prefix makes
        // top-level keys log without a section name in front.
        return override(RelayConfig.forMode(mode(file.valueMap().get("mode"))), file, "");
    }

    /**
     * The raw TOML value is matched against each id with equals, so a non-string value never
     * matches and is warned about like an unknown name. Only an absent key (null) falls back
     * without a warning.
     */
    private static RelayMode mode(final Object id) {
        for (RelayMode mode : RelayMode.values()) {
            if (mode.id().equals(id)) {
                return mode;
            }
        }
        if (id != null) {
            RelayNmCommon.LOGGER.warn("[RelayNM] Unknown mode '{}', using {}", id, RelayMode.VANILLA_SAFE.id());
        }
        return RelayMode.VANILLA_SAFE;
    }

    /**
     * Rebuilds the record with each component taken from the section where present and of the
     * right type; nested records read the sub-table of the same name.
     */
    private static <R extends Record> R override(final R preset, final UnmodifiableConfig section, final String prefix) {
        final RecordComponent[] components = preset.getClass().getRecordComponents();
        final Object[] values = new Object[components.length];
        final Class<?>[] types = new Class<?>[components.length];
        try {
            for (int i = 0; i < components.length; i++) {
                final RecordComponent component = components[i];
                types[i] = component.getType();
                // Starting from the preset's value means every component the file leaves alone, or
                // gets wrong, reaches the constructor unchanged.
                values[i] = component.getAccessor().invoke(preset);
                final String key = snakeCase(component.getName());
                final Object value = section.valueMap().get(key);
                // Mode components are never overridden here, because the mode was already chosen
                // from the top-level key and the preset built from it. Without this skip, the
                // string value of mode would fail accepts and log a wrong-type warning.
                if (value == null || types[i] == RelayMode.class) {
                    continue;
                }
                // A table under a record-valued key recurses with the key added to the prefix. For
                // example, threshold under [compression.custom_payload] logs as
                // compression.custom_payload.threshold. A non-table value for a record falls
                // through to accepts and is refused.
                if (values[i] instanceof Record nested && value instanceof UnmodifiableConfig table) {
                    values[i] = override(nested, table, prefix + key + ".");
                } else if (accepts(component.getGenericType(), value)) {
                    // TOML integers arrive as Long, so intValue narrows them to the int component
                    // once accepts has checked that they fit. Lists are copied into an
                    // unmodifiable List.
                    values[i] = value instanceof Number number ? number.intValue() : value instanceof List<?> list ? List.copyOf(list) : value;
                } else {
                    RelayNmCommon.LOGGER.warn("[RelayNM] Ignoring {}{} = {}: wrong type, keeping {}", prefix, key, value, values[i]);
                }
            }
            // A record's canonical constructor takes its components in declaration order, the
            // order getRecordComponents returns, so types and values line up with it.
            final Constructor<?> constructor = preset.getClass().getDeclaredConstructor(types);
            @SuppressWarnings("unchecked")
            final R rebuilt = (R) constructor.newInstance(values);
            return rebuilt;
        } catch (ReflectiveOperationException exception) {
            // Every reflective failure becomes IllegalStateException, including an exception
            // thrown by the record constructor, which arrives wrapped in
            // InvocationTargetException.
            throw new IllegalStateException("Cannot build " + preset.getClass().getSimpleName(), exception);
        }
    }

    /**
     * Only boolean, int, String and List<String> components can be set from the file. Any other
     * type, such as a nested record given a plain value, is refused.
     */
    private static boolean accepts(final Type type, final Object value) {
        if (type == boolean.class) {
            return value instanceof Boolean;
        }
        if (type == int.class) {
            // A Long is accepted only when it survives the int round trip. For example, 5 passes,
            // but 3000000000 narrows to -1294967296 and is refused.
            return (value instanceof Integer || value instanceof Long)
                    && ((Number) value).longValue() == ((Number) value).intValue();
        }
        if (type == String.class) {
            return value instanceof String;
        }
        // The only list type is List<String>.
        return type instanceof ParameterizedType list && list.getRawType() == List.class
                && value instanceof List<?> entries && entries.stream().allMatch(String.class::isInstance);
    }

    private static String snakeCase(final String name) {
        // Inserts an underscore wherever a lowercase letter or digit meets a capital, then
        // lowercases. For example, maxPacketsPerTick becomes max_packets_per_tick, while a run of
        // capitals is not split.
        return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
    }
}
