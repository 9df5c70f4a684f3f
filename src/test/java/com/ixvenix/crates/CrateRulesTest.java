/*
 * Checks the crate rules on a test server brought up by ServerTest's start: how one reward map is
 * read and which problems it reports, how crates.yml is loaded and filtered, the weighted roll,
 * key batches that can't be spent twice even across a restart, and the offline stash. Each test
 * calls start first; tests that expect data to persist call restart between steps and then rejoin
 * their players.
 */
package com.ixvenix.crates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvenix.economy.ServerTest;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** The rules the crate jobs rest on: reading rewards and crates, the weighted pick, key batches, the stash. */
class CrateRulesTest extends ServerTest {

    @Test
    void rewardReadingTakesTheFirstKindAndReportsBadEntries() {
        start();
        List<String> problems = new ArrayList<>();
        // The map holds both money and item, and the reward is expected to be money. The amount of
        // 5000 is expected back as 2304. The chance is read as the weight. The unknown rarity
        // "mythic" falls back to common and adds a problem. The text "true" for announce leaves
        // announce null.
        Reward r = Reward.read(Map.of("money", "50", "item", "diamond", "amount", 5000, "chance", 3, "rarity", "mythic", "announce", "true"), "r", problems);
        assertEquals(Reward.Kind.MONEY, r.kind);
        assertEquals(50, r.money);
        assertEquals(2304, r.amount);
        assertEquals(3, r.weight);
        assertEquals("common", r.rarity);
        assertNull(r.announce);
        // The blank second command is dropped. The unknown icon is only reported, so the reward is
        // still returned.
        r = Reward.read(Map.of("commands", List.of("say hi", " "), "icon", "air"), "c", problems);
        assertEquals(List.of("say hi"), r.commands);
        // Each null read below adds exactly one line to the shared problems list, in call order,
        // after the two lines from the reads above.
        assertNull(Reward.read(Map.of("money", "lots"), "m", problems));
        assertNull(Reward.read(Map.of("item", "air"), "i", problems));
        assertNull(Reward.read(Map.of("command", List.of(" ")), "e", problems));
        assertNull(Reward.read(Map.of("key", "rare", "weight", -1), "w", problems));
        assertNull(Reward.read(Map.of("amount", 2), "n", problems));
        assertEquals(List.of("r: rarity must be one of [common, uncommon, rare, epic, legendary]", "c: unknown icon 'air'",
                "m: money must be more than 0", "i: unknown item 'air'", "e: command is empty", "w: weight must be more than 0",
                "n: needs one of money, item, kitchen, mobs, box, minion, kit, key, command"), problems);
    }

    @Test
    void loadingKeepsOnlyTheLiteCratesAndReportsProblems() throws Exception {
        start();
        Crates crates = new Crates();
        // An empty configuration gives one problem and no crates.
        assertEquals(List.of("crates.yml has no crates: section"), crates.load(new YamlConfiguration()));
        YamlConfiguration y = YamlConfiguration.loadConfiguration(new StringReader("""
                tiers: {rare: {color: "#ABCDEF"}, epic: {color: blue}}
                crates:
                  Common: {rewards: [{key: mythic}], drops: {Wither: 100, zombie: 0}}
                  rare: {tier: rare, rewards: [{item: bogus}]}
                  epic: {tier: rare, rewards: [{item: stone}]}
                  rare_mining: {tier: rare, skill: mining, rewards: [{item: stone}]}
                  "bad id": {rewards: [{item: stone}]}
                """));
        // The expected problems in order: Common and Wither are lowercased, the zero zombie chance
        // and the named colour blue are rejected, and rare is dropped because its only reward is
        // bad. The missing key target is reported last. Only common survives, the lookup by
        // "COMMON" ignores case, and the tier colour comes back lowercased.
        assertEquals(List.of("crates.yml tiers.epic.color must look like #60a5fa",
                "crates.yml common: drop chance for zombie must be above 0 and at most 100",
                "crates.yml rare reward 1: unknown item 'bogus'", "crates.yml rare: has no rewards, so it was skipped",
                "crates.yml bad id: ids use a-z, 0-9 and _ only",
                "BotchedEconomy+ Lite runs the 4 General crates (common, rare, epic, legendary). 2 other crate(s) in crates.yml were skipped.",
                "crates.yml common: key reward 'mythic' isn't a crate"), crates.load(y));
        assertEquals(List.of("common"), crates.ids());
        assertEquals(Map.of("wither", 100.0), crates.get("COMMON").drops);
        assertEquals("#abcdef", crates.tierColor("rare"));
    }

    @Test
    void theWeightedPickSkipsWhatIsMissingAndFollowsTheWeights() throws Exception {
        start();
        // Reads the private running list of Parts by reflection, because roll needs the live
        // BotchedCrates instance, which is its first entry.
        Field f = com.ixvenix.economy.part.Parts.class.getDeclaredField("running");
        f.setAccessible(true);
        BotchedCrates plugin = (BotchedCrates) ((List<?>) f.get(plugin().parts())).get(0);
        Crates crates = new Crates();
        // The kit reward has weight 1000 but must never be picked. Stone has weight 3 and dirt has
        // none given, so the bounds of 2800 to 3200 stone in 4000 rolls (about 3 in 4) match dirt
        // counting as weight 1.
        crates.load(YamlConfiguration.loadConfiguration(new StringReader(
                "crates: {common: {rewards: [{kit: starter, weight: 1000}, {item: stone, weight: 3}, {item: dirt}]}}")));
        int stone = 0;
        for (int i = 0; i < 4000; i++) {
            Reward r = crates.roll(plugin, crates.get("common"));
            assertFalse(r.kind == Reward.Kind.KIT);
            if (r.icon == Material.STONE) stone++;
        }
        assertTrue(stone > 2800 && stone < 3200, "stone " + stone);
        // With only a kit reward, nothing can be picked and roll returns null.
        crates.load(YamlConfiguration.loadConfiguration(new StringReader("crates: {common: {rewards: [{kit: starter}]}}")));
        assertNull(crates.roll(plugin, crates.get("common")));
    }

    @Test
    void aKeyBatchIsUsedUpOnceEvenAcrossARestart() {
        start();
        Player alex = server.join("Alex");
        server.setOp("Alex", true);
        run(alex, "/crates give Alex common 2");
        // The clone is a copy of the two-key stack, made before one key is spent.
        ItemStack copy = alex.getInventory().getItem(0).clone();
        run(alex, "/crates use common");
        // 140 ticks lets the opening finish before the restart.
        server.tick(140);
        restart();
        alex = server.join("Alex");
        // Putting the copy back after the restart gives two keys from a batch that has one use
        // left: that use succeeds and leaves 1, and the next attempt makes the stack crumble.
        alex.getInventory().setItem(0, copy);
        run(alex, "/crates use common");
        server.tick(140);
        assertEquals(1, alex.getInventory().getItem(0).getAmount());
        assertEquals("[Crates] That key was copied or already used, so it crumbled away.", run(alex, "/crates use common"));
        assertNull(alex.getInventory().getItem(0));
    }

    @Test
    void theStashSurvivesARestartAndIsHandedOverOnce() {
        start();
        server.quit(server.join("Bob"));
        // Bob is offline, so the console's keys go to his stash, which must outlive the restart.
        console("crates give Bob rare 2");
        restart();
        Player bob = server.join("Bob");
        // 40 ticks after joining, the stash is handed over; after the second restart the stash
        // must be empty.
        server.tick(40);
        assertEquals(2, bob.getInventory().getItem(0).getAmount());
        restart();
        bob = server.join("Bob");
        server.tick(40);
        assertNull(bob.getInventory().getItem(0));
    }
}
