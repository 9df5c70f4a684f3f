/*
 * Tests clan vaults on a simulated server, where each test writes vault file c1 with tag ABC plus
 * extra YAML, starts the plugin and reads the loaded vault back by that id. The first test has an
 * opped player whose member commands report the vaults as turned off but who still opens vault ABC
 * through the staff command. That player changes settings in the menu and reads the log, and a
 * restart then shows the settings were saved. The second test calls the rights check directly: a
 * member is refused while vaults are off, and once opped the player gets full rights in admin mode
 * despite the page lock.
 */
package com.ixvenix.economy.vaults;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.standin.Actions;
import org.junit.jupiter.api.Test;

import com.ixvenix.economy.ServerTest;

class ClanVaultTest extends ServerTest {

    /**
     * Writes the file before start() so the plugin finds it when loading. Files.writeString does
     * not create parent folders, so mkdirs comes first. The key "c1" matches the id line written
     * into the file.
     */
    private ClanVault startWithVault(String yml) throws Exception {
        File f = data("vaults/clanvaults/c1.yml");
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), "id: c1\ntag: ABC\n" + yml);
        start();
        return plugin().vaults().vaults().get("c1");
    }

    @Test
    void offForMembersButStaffOpenSettingsAndLog() throws Exception {
        // The old log line is expected later at the end of the history, after the new entry, with
        // its &7 colour code gone.
        startWithVault("log:\n- '&7old line'\n");
        Player alex = server.join("Alex");
        server.setOp("Alex", true);
        assertTrue(run(alex, "/clanvault").contains("Clan vaults are turned off on this server."));
        assertTrue(run(alex, "/clan vault").contains("Clan vaults are turned off on this server."));
        run(alex, "/bvaults vault abc");
        assertTrue(Actions.describeInventory(alex).startsWith("Open: \"Clan Vault [ABC]"));
        Actions.click(alex, Gui.EXTRA, ClickType.RIGHT);             // log button, right: settings
        server.tick(1);
        Actions.click(alex, 12, ClickType.LEFT);                     // Member access: TAKE wraps to NONE
        Actions.click(alex, 14, ClickType.SHIFT_LEFT);               // Member limit: none -> 10
        Actions.click(alex, 14, ClickType.RIGHT);                    // 9
        Actions.click(alex, 36, ClickType.LEFT);                     // page 1 for Moderator and up
        String menu = Actions.describeInventory(alex);
        assertTrue(menu.contains("12: BARRIER x1 'Access: No access'") && menu.contains("Can take 9 items a day")
                && menu.contains("36: LIGHT_BLUE_STAINED_GLASS_PANE x1 'Page 1' [Only Moderator and up"), menu);
        Actions.click(alex, 53, ClickType.LEFT);                     // back to the vault
        server.tick(1);
        // Clears earlier chat so the history check below sees only what the left click sent.
        alex.clearReceived();
        Actions.click(alex, Gui.EXTRA, ClickType.LEFT);              // log button, left: history
        server.tick(1);
        // The messages are joined into one string so contains and endsWith can check across lines.
        String log = String.join("\n", alex.received());
        assertTrue(log.contains("[ABC] vault log (page 1/1)") && log.contains("Alex set Member access set to No access")
                && log.endsWith("- old line"), log);
        // Reloading from disk shows the menu changes were saved to the vault file, so the vault is
        // looked up again.
        restart();
        ClanVault v = plugin().vaults().vaults().get("c1");
        // Index 0 of pageRank is the page shown as "Page 1". The three values are checked as one
        // list so a failure shows all of them.
        assertEquals(List.of(Access.NONE, 9, VRank.MODERATOR), List.of(v.accessOf(VRank.MEMBER), v.limitOf(VRank.MEMBER), v.pageRank(0)));
    }

    @Test
    void rightsIgnoreRankRulesOnlyForStaff() throws Exception {
        ClanVault v = startWithVault("access: {OWNER: NONE, ADMIN: VIEW, BOSS: TAKE}\ntake-limit: {OWNER: 0, MEMBER: 5}\n"
                + "page-rank: {'0': ADMIN, '1': nobody}\n");
        VaultsModule m = plugin().vaults();
        Player alex = server.join("Alex");
        VaultsModule.Rights r = m.rights(alex, v, 0, VaultsModule.Mode.MEMBER);
        assertFalse(r.view());
        assertEquals("Clan vaults are turned off on this server.", r.why());
        // In admin mode a player who is not op gets a different reason from the one in member
        // mode.
        assertEquals("You don't have permission for that any more.", m.rights(alex, v, 0, VaultsModule.Mode.ADMIN).why());
        server.setOp("Alex", true);
        r = m.rights(alex, v, 0, VaultsModule.Mode.ADMIN);             // page 1 is locked to Admin: staff pass
        assertTrue(r.view() && r.deposit() && r.take());
        assertEquals(-1, r.limit());
    }
}
