// Paper/Bukkit API stand-in.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            if (new Yaml().load(Files.readString(file.toPath())) instanceof Map map) {
                config.values.putAll(map);
            }
        } catch (IOException | RuntimeException ex) {
            // A missing file prints an error here; Bukkit stays silent.
            System.err.println("Cannot load " + file + ": " + ex);
        }
        return config;
    }
}
