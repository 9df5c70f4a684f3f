/*
 * Checks a start with the vault and papi flags on: the plugin must enable, log no SEVERE line, and
 * answer a new player's /balance with $0.00.
 */
package com.ixvenix.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class StartTest extends ServerTest {
    @Test
    void enablesFromItsPluginYmlAndAnswersBalance() {
        start(true, true);
        assertTrue(plugin().isEnabled());
        assertEquals(java.util.List.of(), severe());
        Player alex = server.join("Alex");
        assertTrue(run(alex, "/balance").contains("$0.00"), alex.received().toString());
    }
}
