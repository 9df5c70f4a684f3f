/* Stand-in server internals (not API): the console; ticks 20 times a second and runs stdin lines on the tick thread. */
package org.bukkit.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/**
 * Unlike a real server console, which runs each input line as a command, this console first tries
 * the verbs listed in HELP and the "name: command" form that acts as a player, and only hands the
 * remaining lines to dispatchCommand; it also holds back input while a "wait" is pending, and
 * stops the server at end of input.
 */
public final class Main {
    private static final String EOF = new String("<eof>");
    private static final Pattern AS_PLAYER = Pattern.compile("^([A-Za-z0-9_]{1,16}):\\s+/?(.+)$");
    private static final String HELP = """
            Console verbs (any other line runs as a console command, leading '/' optional):
              join <name> | quit <name> | op <name> | deop <name> | perm <name> <perm> [true|false]
              sneak <name> [true|false]
              <name>: /<command...>            the player runs a command
              chat <name> <text...> | tab <name> <command line...>   (what tab offers; a trailing space counts)
              click <name> <slot> [left|right|shift] | drag <name> <slot> <slot>... | close <name>
              inv <name> | sidebar <name> | give <name> <MATERIAL> [amount] | hold <name> <hotbar slot>
              look <name> <x> <y> <z> | lookentity <name> <index|uuid> | entities <name>
              rightclick <name> | leftclick <name>   (the looked-at entity, else block)
              break <name> | place <name> <MATERIAL>
              move <name> <x> <y> <z> [world] | tp <name> <x> <y> <z> [world]
              damage <name> <amount> [by-name] | kill <name> <ENTITY_TYPE>
              wait <ticks> | tick <n> | block <x> <y> <z> [world] | worlds | help | stop""";

    private final Server server;
    private long waitUntil;
    private static volatile boolean interrupted;

    private Main(Server server) { this.server = server; }

    public static void main(String[] args) throws InterruptedException {
        System.setProperty("java.util.logging.manager", KeepLogs.class.getName());
        boolean vault = false, papi = false;
        File root = new File("run");
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--vault" -> vault = true;
                case "--papi" -> papi = true;
                case "--root" -> root = new File(args[++i]);
                default -> {
                    System.err.println("Usage: [--vault] [--papi] [--root DIR]");
                    System.exit(2);
                }
            }
        }
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (IOException ignored) {
            }
            lines.add(EOF);
        }, "console reader");
        reader.setDaemon(true);
        Server server = StandIn.start(root, vault, papi);
        reader.start();
        Main console = new Main(server);
        Thread tickThread = Thread.currentThread();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {   // Ctrl-C: stop cleanly on the tick thread
            if (!server.isRunning()) return;
            interrupted = true;
            try { tickThread.join(30_000); } catch (InterruptedException ignored) { }
        }));
        long next = System.nanoTime();
        while (server.isRunning()) {
            if (interrupted) {
                server.stop();
                return;
            }
            String line;
            while (server.isRunning() && console.waitUntil <= server.currentTick() && (line = lines.poll()) != null) {
                if (line == EOF) server.stop();
                else console.run(line);
            }
            if (!server.isRunning()) break;
            server.tick();
            next += TimeUnit.MILLISECONDS.toNanos(50);
            long sleep = next - System.nanoTime();
            if (sleep > 0) TimeUnit.NANOSECONDS.sleep(sleep);
            else next = System.nanoTime();
        }
        System.exit(0);
    }

    private void run(String raw) {
        String line = raw.trim();
        if (line.isEmpty() || line.startsWith("#")) return;
        try {
            Matcher m = AS_PLAYER.matcher(line);
            if (m.matches()) {
                Actions.command(player(m.group(1)), m.group(2));
                return;
            }
            String[] a = line.split("\\s+");
            if (!verb(a, line, raw)) server.dispatchCommand(server.getConsoleSender(), line);
        } catch (Usage u) {
            System.out.println(u.getMessage());
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            System.out.println("Bad input: " + line + " (type help)");
        } catch (RuntimeException e) {
            server.getLogger().log(Level.SEVERE, "Console line failed: " + line, e);
        }
    }

    private boolean verb(String[] a, String line, String raw) {
        switch (a[0].toLowerCase(Locale.ROOT)) {
            case "help" -> System.out.println(HELP);
            case "stop" -> server.stop();
            case "join" -> server.join(a[1]);
            case "quit" -> server.quit(player(a[1]));
            case "op", "deop" -> {
                boolean op = a[0].equalsIgnoreCase("op");
                server.setOp(a[1], op);
                System.out.println("Made " + a[1] + (op ? " a server operator" : " no longer a server operator"));
            }
            case "perm" -> player(a[1]).grant(a[2], a.length < 4 || Boolean.parseBoolean(a[3]));
            case "sneak" -> player(a[1]).setSneaking(a.length < 3 || Boolean.parseBoolean(a[2]));
            case "chat" -> Actions.chat(player(a[1]), rest(line, 2));
            case "tab" -> {
                List<String> offered = server.tabComplete(player(a[1]), rest(raw.stripLeading(), 2));
                System.out.println("Completions:" + (offered.isEmpty() ? "" : " " + String.join(", ", offered)));
            }
            case "click" -> {
                String kind = a.length > 3 ? a[3].toLowerCase(Locale.ROOT) : "left";
                ClickType type = switch (kind) {
                    case "left" -> ClickType.LEFT;
                    case "right" -> ClickType.RIGHT;
                    case "shift" -> ClickType.SHIFT_LEFT;
                    default -> throw new Usage("click <name> <slot> [left|right|shift]");
                };
                Actions.click(player(a[1]), Integer.parseInt(a[2]), type);
            }
            case "drag" -> {
                int[] slots = new int[a.length - 2];
                for (int i = 2; i < a.length; i++) slots[i - 2] = Integer.parseInt(a[i]);
                Actions.drag(player(a[1]), slots);
            }
            case "close" -> Actions.close(player(a[1]));
            case "inv" -> System.out.println(Actions.describeInventory(player(a[1])));
            case "sidebar" -> System.out.println(Actions.describeSidebar(player(a[1])));
            case "give" -> {
                Material mat = material(a[2]);
                Player p = player(a[1]);
                int left = 0;
                for (ItemStack it : p.getInventory().addItem(new ItemStack(mat, a.length > 3 ? Integer.parseInt(a[3]) : 1)).values()) left += it.getAmount();
                System.out.println("Gave " + a[1] + " " + mat + (left > 0 ? " (" + left + " did not fit)" : ""));
            }
            case "hold" -> player(a[1]).getInventory().setHeldItemSlot(Integer.parseInt(a[2]));
            case "look" -> {
                Player p = player(a[1]);
                Block b = p.getWorld().getBlockAt(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]));
                Actions.look(p, b);
                System.out.println(a[1] + " looks at " + describe(b));
            }
            case "lookentity" -> {
                Player p = player(a[1]);
                List<Entity> near = near(p);
                Entity e = null;
                if (a[2].matches("\\d+")) e = Integer.parseInt(a[2]) < near.size() ? near.get(Integer.parseInt(a[2])) : null;
                else for (Entity n : near) if (n.getUniqueId().equals(UUID.fromString(a[2]))) e = n;
                if (e == null) throw new Usage("No such entity near " + a[1] + " (see: entities " + a[1] + ")");
                Actions.look(p, e);
                System.out.println(a[1] + " looks at " + e.getType() + " " + e.getName());
            }
            case "entities" -> {
                List<Entity> near = near(player(a[1]));
                if (near.isEmpty()) System.out.println("No entities near " + a[1]);
                for (int i = 0; i < near.size(); i++) {
                    Entity e = near.get(i);
                    Location l = e.getLocation();
                    System.out.printf(Locale.ROOT, "%d: %s '%s' %s at %.1f %.1f %.1f%n", i, e.getType(), e.getName(), e.getUniqueId(), l.getX(), l.getY(), l.getZ());
                }
            }
            case "rightclick", "leftclick" -> {
                Player p = player(a[1]);
                boolean right = a[0].equalsIgnoreCase("rightclick");
                Entity e = p.getTargetEntity(5);
                if (e == null) Actions.interactBlock(p, right);
                else if (right) Actions.interactEntity(p, e);
                else if (e instanceof LivingEntity le) Actions.damage(le, 1, p);
                else System.out.println("Can't hit " + e.getType());
            }
            case "break" -> {
                Player p = player(a[1]);
                Block b = p.getTargetBlockExact(5);
                if (b == null) throw new Usage(a[1] + " looks at no block (look <name> <x> <y> <z>)");
                Actions.breakBlock(p, b);
            }
            case "place" -> {
                Player p = player(a[1]);
                Block b = p.getTargetBlockExact(5);
                if (b == null) throw new Usage(a[1] + " looks at no block (look <name> <x> <y> <z>)");
                Actions.placeBlock(p, b.getType().isAir() ? b : b.getRelative(BlockFace.UP), material(a[2]));
            }
            case "move", "tp" -> {
                Player p = player(a[1]);
                Location to = new Location(a.length > 5 ? world(a[5]) : p.getWorld(),
                        Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]));
                if (a[0].equalsIgnoreCase("move")) Actions.move(p, to);
                else p.teleport(to);
            }
            case "damage" -> Actions.damage(player(a[1]), Double.parseDouble(a[2]), a.length > 3 ? player(a[3]) : null);
            case "kill" -> {
                Player p = player(a[1]);
                EntityType type;
                try { type = EntityType.valueOf(a[2].toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException e) { throw new Usage("No entity type " + a[2]); }
                if (!(p.getWorld().spawnEntity(p.getLocation(), type) instanceof LivingEntity mob)) throw new Usage(type + " is not a mob");
                Actions.kill(p, mob);
            }
            case "wait" -> waitUntil = server.currentTick() + Long.parseLong(a[1]);
            case "tick" -> server.tick(Integer.parseInt(a[1]));
            case "block" -> {
                World w = a.length > 4 ? world(a[4]) : server.getWorlds().get(0);
                System.out.println(describe(w.getBlockAt(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]))));
            }
            case "worlds" -> {
                for (World w : server.getWorlds()) System.out.println(w.getName() + " (" + w.getPlayers().size() + " players)");
            }
            default -> { return false; }
        }
        return true;
    }

    private Player player(String name) {
        Player p = Bukkit.getPlayerExact(name);
        if (p == null) throw new Usage("No player named " + name + " is online (join " + name + ")");
        return p;
    }

    private World world(String name) {
        World w = server.getWorld(name);
        if (w == null) throw new Usage("No world named " + name);
        return w;
    }

    private static Material material(String name) {
        Material m = Material.matchMaterial(name);
        if (m == null) throw new Usage("No material " + name);
        return m;
    }

    /** Entities within 16 blocks of the player, nearest first (the player left out). */
    private static List<Entity> near(Player p) {
        List<Entity> out = new ArrayList<>(p.getWorld().getNearbyEntities(p.getLocation(), 16, 16, 16));
        out.remove(p);
        Location at = p.getLocation();
        out.sort(Comparator.comparingDouble((Entity e) -> e.getLocation().distanceSquared(at)).thenComparing(e -> e.getUniqueId().toString()));
        return out;
    }

    private static String describe(Block b) {
        return b.getWorld().getName() + " " + b.getX() + " " + b.getY() + " " + b.getZ() + ": " + b.getBlockData().getAsString();
    }

    private static String rest(String line, int words) {
        String[] parts = line.split("\\s+", words + 1);
        if (parts.length <= words) throw new Usage("Missing text");
        return parts[words];
    }

    /** Keeps the log handlers through JVM shutdown (the JDK's LogManager drops them), so a Ctrl-C stop still logs. */
    public static final class KeepLogs extends java.util.logging.LogManager {
        @Override public void reset() { }
    }

    private static final class Usage extends RuntimeException {
        Usage(String message) { super(message); }
    }
}
