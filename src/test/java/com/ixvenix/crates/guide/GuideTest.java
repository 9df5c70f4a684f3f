package com.ixvenix.crates.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import com.ixvenix.economy.ServerTest;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class GuideTest extends ServerTest {
    @Test
    void cratesGuideOpensThePartsBookAndAnEditedFileShowsAfterARestart() throws Exception {
        start();
        Player alex = server.join("Alex");
        assertTrue(run(alex, "/crates guide").startsWith("[book] page 1: Crates"), alex.received().toString());
        assertFalse(run(alex, "/crates help").contains("[book]"), alex.received().toString());
        Files.writeString(data("crates/guide.yml").toPath(), "pages: ['<red>New crates text']");
        restart();
        alex = server.join("Alex");
        assertEquals("[book] page 1: New crates text", run(alex, "/crates guide"));
    }
}
