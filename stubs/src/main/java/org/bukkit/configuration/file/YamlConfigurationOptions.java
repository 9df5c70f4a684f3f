/* Stand-in for the Bukkit API's org.bukkit.configuration.file.YamlConfigurationOptions: the header and footer comment lines. */
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Does not extend FileConfigurationOptions, so it has no indent, width or comment-parsing options.
 */
public class YamlConfigurationOptions {
    private List<String> header = List.of(), footer = List.of();

    public List<String> getHeader() { return header; }

    public YamlConfigurationOptions setHeader(List<String> value) {
        header = value == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(value));
        return this;
    }

    public List<String> getFooter() { return footer; }

    public YamlConfigurationOptions setFooter(List<String> value) {
        footer = value == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(value));
        return this;
    }
}
