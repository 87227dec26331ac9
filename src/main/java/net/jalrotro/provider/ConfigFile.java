package net.jalrotro.provider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.jalrotro.exceptions.BadConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.tomlj.Toml;
import org.tomlj.TomlArray;
import org.tomlj.TomlParseResult;

/**
 * A TOML configuration: a file, or the built-in default resource. Keys are dotted
 * ("fpss.enable"); every getter gives null for a missing key.
 */
public class ConfigFile {
    private static final Logger logger = LogManager.getLogger(ConfigFile.class);
    private static final String DEFAULT_CONFIG = "/default_config.toml";

    private final TomlParseResult toml;
    private final Path path;

    /**
     * The built-in default configuration.
     */
    public ConfigFile() throws IOException {
        try (InputStream in = ConfigFile.class.getResourceAsStream(DEFAULT_CONFIG)) {
            this.toml = check(Toml.parse(in), DEFAULT_CONFIG);
        }
        // A null path marks the built-in default; getConfigFilePath depends on this.
        this.path = null;
    }

    /**
     * Reads the file; a file that does not exist yet is first written with the built-in default.
     */
    public ConfigFile(File file) throws IOException {
        // Made absolute so that getParent is not null for a bare name such as "config.toml".
        this.path = file.toPath().toAbsolutePath();
        if (!file.exists()) {
            logger.info("Writing default configuration to {}", path);
            // Creates any missing folders on the way, such as the program folder on a first run.
            Files.createDirectories(path.getParent());
            try (InputStream in = ConfigFile.class.getResourceAsStream(DEFAULT_CONFIG)) {
                // Files.copy throws FileAlreadyExistsException if the file has appeared since the
                // check above.
                Files.copy(in, path);
            }
        }
        // A freshly written default is then parsed like any other file.
        this.toml = check(Toml.parse(path), path.toString());
    }

    private static TomlParseResult check(TomlParseResult result, String source) {
        if (result.hasErrors()) {
            // Only the first parse error is reported.
            throw new BadConfigurationException("Invalid config file " + source + ": " + result.errors().getFirst());
        }
        return result;
    }

    public String getString(String key) {
        return toml.getString(key);
    }

    public Long getLong(String key) {
        // TOML integers come back as Long; narrowing to int is left to callers.
        return toml.getLong(key);
    }

    public Double getDouble(String key) {
        return toml.getDouble(key);
    }

    public Boolean getBoolean(String key) {
        return toml.getBoolean(key);
    }

    public List<String> getStringList(String key) {
        TomlArray array = toml.getArray(key);
        // Each element goes through String.valueOf, so numbers turn into text: [1, 2] gives ["1",
        // "2"].
        return array == null ? null : array.toList().stream().map(String::valueOf).toList();
    }

    /**
     * @throws FileNotFoundException for the built-in default, which has no file
     */
    public Path getConfigFilePath() throws FileNotFoundException {
        if (path == null) {
            throw new FileNotFoundException("Using the built-in default configuration");
        }
        return path;
    }

    /**
     * Every value by its dotted key; arrays as lists.
     */
    public Map<String, Object> getConfigValues() {
        // A LinkedHashMap keeps the order in which the keys are listed.
        Map<String, Object> values = new LinkedHashMap<>();
        // Dotted keys name single values, such as "http.port", not the table "http".
        for (String key : toml.dottedKeySet()) {
            Object value = toml.get(key);
            values.put(key, value instanceof TomlArray array ? array.toList() : value);
        }
        return values;
    }
}
