/*
 * Registers a VaultBridge as Bukkit's Economy provider at Highest priority and removes it again.
 * register must run first, because checkOthers and unregister compare against the stored bridge.
 * checkOthers logs a warning for every other Economy registration, plus one more if the provider
 * Bukkit reports as active is not the bridge.
 */
package com.ixvenix.economy.hook;

import com.ixvenix.economy.core.EconomyService;

import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;

/**
 * Sits between the service and Vault: registers our {@link VaultBridge} at the
 * top priority so every plugin that asks Vault for an economy gets ours, then
 * warns if another economy is registered too or Vault picked a different one -
 * players would otherwise end up with two separate balances.
 */
public final class VaultHook {

    private final Plugin plugin;
    private VaultBridge bridge;

    public VaultHook(Plugin plugin) {
        this.plugin = plugin;
    }

    public void register(EconomyService eco) {
        // The enabled supplier is the plugin's own isEnabled, so Vault sees the bridge as disabled
        // whenever the plugin is.
        bridge = new VaultBridge(eco, plugin::isEnabled);
        Bukkit.getServicesManager().register(Economy.class, bridge, plugin, ServicePriority.Highest);
        plugin.getLogger().info("Registered with Vault: plugins that use Vault now use BotchedEconomy balances.");
    }

    /** Call after every other plugin has had its turn registering. */
    public void checkOthers() {
        Logger log = plugin.getLogger();
        // getRegistration gives the highest-priority registration, which is the provider handed to
        // anyone asking for an Economy.
        RegisteredServiceProvider<Economy> active = Bukkit.getServicesManager().getRegistration(Economy.class);
        for (RegisteredServiceProvider<Economy> r : Bukkit.getServicesManager().getRegistrations(Economy.class)) {
            // Compares by identity against the exact instance registered, so only this bridge is
            // skipped.
            if (r.getProvider() == bridge) continue;
            log.warning("Another economy is also registered with Vault: "
                    + r.getProvider().getName() + " (from " + r.getPlugin().getName() + "). "
                    + "Players would have two separate balances. Turn that plugin's economy off so everything uses BotchedEconomy.");
        }
        if (active != null && active.getProvider() != bridge) {
            log.warning("Vault is using " + active.getProvider().getName() + " instead of BotchedEconomy.");
        }
    }

    public void unregister() {
        if (bridge != null) {
            Bukkit.getServicesManager().unregister(Economy.class, bridge);
            // Cleared so that a second unregister call does nothing.
            bridge = null;
        }
    }
}
