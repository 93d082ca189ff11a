// Stand-in for the Bukkit API: a configuration kept as a YAML file (the YAML itself is SnakeYAML's).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            // Malformed YAML throws out of here, where Bukkit logs it and returns an empty
            // configuration.
            Map<String, Object> loaded = new Yaml().load(Files.readString(file.toPath()));
            config.root = loaded != null ? loaded : new LinkedHashMap<>();
        } catch (IOException e) {
            // A missing or unreadable file gives an empty configuration, as on a real server
        }
        return config;
    }

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(options).dump(root);
    }
}
