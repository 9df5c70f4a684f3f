package com.ixvenix.common.money;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvenix.economy.ServerTest;
import com.ixvenix.economy.api.BotchedEconomyAPI;
import com.ixvenix.economy.api.event.EconomyTransactionEvent;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

class MoneyTest extends ServerTest {

    @Test
    void depositFallsBackToTheDefaultCurrencyAndWordsRefusals() {
        start();
        Player alex = server.join("Alex");
        Money money = new Money(plugin());
        assertTrue(money.hasCurrency("COINS") && !money.hasCurrency("gems"));
        assertTrue(money.deposit(alex.getUniqueId(), "Gems", 5, "test").ok());
        money.deposit(alex.getUniqueId(), "Gems", 5, "test");
        assertTrue(run(alex, "/balance").contains("$10.00"), alex.received().toString());
        assertEquals(1, server.logLines().stream().filter(l -> l.contains("currency 'Gems' doesn't exist")).count());
        assertEquals(new MoneyResult(MoneyResult.Status.INVALID_AMOUNT, "invalid amount"), money.deposit(alex.getUniqueId(), "", 0, "test"));
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler void refuse(EconomyTransactionEvent e) { e.setCancelled(true); }
        }, plugin());
        assertEquals(new MoneyResult(MoneyResult.Status.REFUSED, "cancelled"), money.deposit(alex.getUniqueId(), "", 5, "test"));
    }

    @Test
    void withoutTheApiOnlyAnAllowedVaultPays() throws java.io.IOException {
        start(true, false);
        server.stop();
        java.nio.file.Path cfg = data("config.yml").toPath();
        java.nio.file.Files.writeString(cfg, java.nio.file.Files.readString(cfg).replace("register-as-economy: false", "register-as-economy: true"));
        start(true, false);
        BotchedEconomyAPI api = BotchedEconomyAPI.find().orElseThrow();
        server.getServicesManager().unregister(BotchedEconomyAPI.class, api);
        Money money = new Money(plugin());
        UUID id = server.join("Alex").getUniqueId();
        assertFalse(money.available());
        assertEquals("none", money.source());
        assertEquals("1,234.50", money.format("", 1234.5));
        assertEquals(new MoneyResult(MoneyResult.Status.NO_ECONOMY, "no economy"), money.deposit(id, "", 5, "test"));
        money.useVault(true);
        assertTrue(money.source().startsWith("Vault ("), money.source());
        assertTrue(money.deposit(id, "gems", 5, "test").ok());
        assertEquals(0, api.balance(id).compareTo(java.math.BigDecimal.valueOf(5)));
    }
}
