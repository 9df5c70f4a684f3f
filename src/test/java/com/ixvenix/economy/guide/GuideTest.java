/*
 * Opens the help books from the sidebar and crates commands, whose first page appears as "[book]
 * page 1: ..." in the simulated server. The test then checks that a rewritten guide.yml is used
 * after a restart, with its <red> markup not shown in the page text.
 */
package com.ixvenix.economy.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import com.ixvenix.economy.ServerTest;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class GuideTest extends ServerTest {
    @Test
    void bsidebarAndCratesGuidesOpenTheirBooksAndAnEditedFileShowsAfterARestart() throws Exception {
        start();
        Player alex = server.join("Alex");
        assertTrue(run(alex, "/bsidebar guide").startsWith("[book] page 1: Economy"), alex.received().toString());
        // Plain /bsidebar only toggles the sidebar and opens no book.
        assertFalse(run(alex, "/bsidebar").contains("[book]"), alex.received().toString());
        assertTrue(run(alex, "/crates guide").startsWith("[book] page 1: Crates"), alex.received().toString());
        // Written while the plugin runs, the new text only appears after the restart below.
        Files.writeString(data("guide.yml").toPath(), "pages: ['<red>New text']");
        restart();
        alex = server.join("Alex");
        assertEquals("[book] page 1: New text", run(alex, "/bsidebar guide"));
    }
}
