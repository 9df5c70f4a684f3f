/* Stand-in server internals (not API): finds, orders (depend/softdepend/loadbefore) and constructs the plugins. */
package org.bukkit.standin;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class Loader {
    private Loader() {}

    private record Found(PluginDescriptionFile desc, URL resources, ClassLoader loader, String source) {}

    public static void load(Server server, File pluginsDir, boolean vault, boolean papi, List<AutoCloseable> opened) {
        Logger log = server.getLogger();
        Map<String, Found> found = new LinkedHashMap<>();
        ClassLoader own = Server.class.getClassLoader();
        // The built-ins are added before any plugin.yml, so a Vault or PlaceholderAPI jar in
        // plugins loses the name clash and is dropped with a warning.
        if (vault) add(found, new Found(VaultPlugin.DESCRIPTION, null, own, "built-in Vault"), log);
        if (papi) add(found, new Found(PapiPlugin.DESCRIPTION, null, own, "built-in PlaceholderAPI"), log);
        try {
            // Unlike a real server, every plugin.yml on the class path also becomes a plugin,
            // loaded by this class loader. These are found before the jars, so they win a name
            // clash. Their resources URL is the folder or jar root that holds the file.
            for (URL u : Collections.list(own.getResources("plugin.yml"))) {
                String s = u.toString();
                try (Reader r = new InputStreamReader(u.openStream(), StandardCharsets.UTF_8)) {
                    add(found, new Found(new PluginDescriptionFile(r), new URL(s.substring(0, s.length() - "plugin.yml".length())), own, s), log);
                }
            }
        } catch (Exception e) {
            log.log(Level.SEVERE, "Could not read a plugin.yml on the class path", e);
        }
        File[] jars = pluginsDir.listFiles((d, n) -> n.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) {
                try (JarFile jf = new JarFile(jar)) {
                    ZipEntry e = jf.getEntry("plugin.yml");
                    if (e == null) throw new IllegalArgumentException("Jar does not contain plugin.yml");
                    PluginDescriptionFile d;
                    try (Reader r = new InputStreamReader(jf.getInputStream(e), StandardCharsets.UTF_8)) { d = new PluginDescriptionFile(r); }
                    URL url = jar.toURI().toURL();
                    // Each jar gets its own loader under the class path loader, so a plugin cannot
                    // see another jar's classes, unlike Bukkit, where plugins can load each
                    // other's classes.
                    URLClassLoader cl = new URLClassLoader(new URL[] { url }, own);
                    opened.add(cl);
                    add(found, new Found(d, new URL("jar:" + url + "!/"), cl, "plugins/" + jar.getName()), log);
                } catch (Exception ex) {
                    log.log(Level.SEVERE, "Could not load 'plugins/" + jar.getName() + "' in folder 'plugins'", ex);
                }
            }
        }
        for (Found f : order(found, log)) {
            try {
                Class<?> main = Class.forName(f.desc.getMain(), true, f.loader);
                JavaPlugin p = main.asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
                p.init(server, f.desc, new File(pluginsDir, f.desc.getName()), f.resources, f.loader);
                server.getPluginManager().addPlugin(p);
                p.getLogger().info("Loading server plugin " + f.desc.getFullName());
                p.onLoad();
            } catch (Throwable t) {
                log.log(Level.SEVERE, "Could not load '" + f.source + "' in folder 'plugins'", t);
            }
        }
    }

    private static void add(Map<String, Found> found, Found f, Logger log) {
        Found old = found.putIfAbsent(f.desc.getName(), f);
        if (old != null) log.warning("Ambiguous plugin name `" + f.desc.getName() + "' for `" + old.source + "' and `" + f.source + "': using the first");
    }

    /** Load order: each plugin after its present depend/softdepend and after those that name it in loadbefore. */
    private static List<Found> order(Map<String, Found> found, Logger log) {
        Map<String, Found> left = new LinkedHashMap<>(found);
        for (boolean again = true; again; ) {
            again = false;
            for (Found f : new ArrayList<>(left.values())) {
                List<String> missing = new ArrayList<>(f.desc.getDepend());
                missing.removeAll(left.keySet());
                if (!missing.isEmpty()) {
                    log.severe("Could not load '" + f.source + "' in folder 'plugins': Unknown/missing dependency plugins: " + missing);
                    left.remove(f.desc.getName());
                    again = true;
                }
            }
        }
        Map<String, Set<String>> after = new LinkedHashMap<>();
        for (Found f : left.values()) {
            Set<String> a = after.computeIfAbsent(f.desc.getName(), k -> new HashSet<>());
            a.addAll(f.desc.getDepend());
            a.addAll(f.desc.getSoftDepend());
            for (String b : f.desc.getLoadBefore()) after.computeIfAbsent(b, k -> new HashSet<>()).add(f.desc.getName());
        }
        for (Set<String> a : after.values()) a.retainAll(left.keySet());
        List<Found> out = new ArrayList<>();
        Set<String> done = new HashSet<>();
        while (!left.isEmpty()) {
            Found next = null;
            for (Found f : left.values()) {
                if (done.containsAll(after.get(f.desc.getName()))) { next = f; break; }
            }
            if (next == null) {
                next = left.values().iterator().next();
                log.warning("Circular dependency detected: loading " + next.desc.getName() + " anyway");
            }
            left.remove(next.desc.getName());
            done.add(next.desc.getName());
            out.add(next);
        }
        return out;
    }
}
