/* Stand-in for the Bukkit API's org.bukkit.configuration.file.YamlConfiguration, on SnakeYAML nodes so comments survive load and save. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.AnchorNode;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();
    /**
     * Plain SafeConstructor and Representer here: maps carrying the "==" key stay maps and
     * ConfigurationSerializable values get no special form, unlike the real YamlConstructor and
     * YamlRepresenter.
     */
    private final Constructor constructor;
    private final Representer representer;
    private final Yaml yaml;

    public YamlConfiguration() {
        LoaderOptions lo = new LoaderOptions();
        lo.setProcessComments(true);
        lo.setMaxAliasesForCollections(Integer.MAX_VALUE);
        lo.setCodePointLimit(Integer.MAX_VALUE);
        DumperOptions dumper = new DumperOptions();
        dumper.setProcessComments(true);
        // Indent and width are fixed here; the real class sets them from options() before each
        // save.
        dumper.setIndent(2);
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setWidth(4096);
        dumper.setSplitLines(false);
        dumper.setAllowUnicode(true);
        constructor = new Constructor(lo);
        representer = new Representer(dumper);
        representer.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        yaml = new Yaml(constructor, representer, dumper, lo);
    }

    public YamlConfigurationOptions options() { return options; }

    @Override
    public String saveToString() {
        MappingNode node = toNode(this);
        List<String> header = new LinkedList<>(options.getHeader());
        if (!header.isEmpty()) header.add(null);   // a blank line parts the header from the first key's comments
        node.setBlockComments(lines(header));
        node.setEndComments(lines(options.getFooter()));
        StringWriter out = new StringWriter();
        yaml.serialize(node, out);
        String dump = out.toString();
        return dump.equals("{}\n") ? "" : dump;
    }

    private MappingNode toNode(MemorySection section) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            Object v = section.get(key, null);
            Node k = representer.represent(key);
            Node value = v instanceof MemorySection s ? toNode(s) : representer.represent(v instanceof ConfigurationSection s ? s.getValues(false) : v);
            k.setBlockComments(lines(section.getComments(key)));
            tuples.add(new NodeTuple(k, value));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Node node;
        try {
            node = yaml.compose(new StringReader(contents));
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        }
        for (String k : getKeys(false)) set(k, null);
        options.setHeader(null).setFooter(null);
        if (node == null) return;
        if (!(node instanceof MappingNode root)) throw new InvalidConfigurationException("Top level is not a Map.");
        List<String> header = text(root.getBlockComments());
        if (header.isEmpty() && !root.getValue().isEmpty()) {
            // SnakeYAML gives the file's opening comments to the first key: up to its last blank line they are the header
            Node first = root.getValue().get(0).getKeyNode();
            List<CommentLine> c = first.getBlockComments();
            int blank = -1;
            if (c != null) for (int i = 0; i < c.size(); i++) if (c.get(i).getCommentType() == CommentType.BLANK_LINE) blank = i;
            if (blank >= 0) {
                header = text(c.subList(0, blank + 1));
                first.setBlockComments(new ArrayList<>(c.subList(blank + 1, c.size())));
            }
        }
        LinkedList<String> h = new LinkedList<>(header);
        if (!h.isEmpty()) h.removeLast();
        while (!h.isEmpty() && h.peek() == null) h.remove();
        options.setHeader(h).setFooter(text(root.getEndComments()));
        try {
            fromNode(root, this);
        } catch (YAMLException | ClassCastException e) {
            throw new InvalidConfigurationException(e);
        }
    }

    private void fromNode(MappingNode input, ConfigurationSection section) {
        constructor.flatten(input);
        for (NodeTuple t : input.getValue()) {
            String key = String.valueOf(constructor.construct(t.getKeyNode()));
            Node v = t.getValueNode();
            while (v instanceof AnchorNode a) v = a.getRealNode();
            if (v instanceof MappingNode m) fromNode(m, section.createSection(key));
            else section.set(key, constructor.construct(v));
            // Only the block comments above a key are kept; the real loader also keeps the inline
            // comments on the value.
            section.setComments(key, text(t.getKeyNode().getBlockComments()));
        }
    }

    /** SnakeYAML comment lines to Bukkit's: null for a blank line, the text without "# " otherwise. */
    private static List<String> text(List<CommentLine> lines) {
        List<String> out = new ArrayList<>();
        if (lines != null) for (CommentLine c : lines) {
            if (c.getCommentType() == CommentType.BLANK_LINE) out.add(null);
            else if (c.getCommentType() == CommentType.BLOCK) out.add(c.getValue().startsWith(" ") ? c.getValue().substring(1) : c.getValue());
        }
        return out;
    }

    private static List<CommentLine> lines(List<String> text) {
        List<CommentLine> out = new ArrayList<>();
        for (String s : text) {
            out.add(s == null ? new CommentLine(null, null, "", CommentType.BLANK_LINE)
                    : new CommentLine(null, null, s.isEmpty() ? s : " " + s, CommentType.BLOCK));
        }
        return out;
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException | java.nio.file.NoSuchFileException ignored) {
        } catch (IOException | InvalidConfigurationException e) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }

    /** SafeConstructor with its node-level steps opened up. */
    private static final class Constructor extends SafeConstructor {
        Constructor(LoaderOptions options) { super(options); }

        Object construct(Node node) { return constructObject(node); }

        void flatten(MappingNode node) { flattenMapping(node); }
    }
}
