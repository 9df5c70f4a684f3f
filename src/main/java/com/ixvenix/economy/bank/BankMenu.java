/*
 * Shows a player's savings vault as a five-row chest screen and moves money between wallet and
 * vault, either with a click on a fixed-amount button or with an amount typed in chat. open builds
 * an inventory tagged with a Holder, and fillVault lays out its items. onClick routes clicks by
 * the holder's page to vaultClick or clanClick, which call doDeposit, doWithdraw or ask. ask
 * stores a Prompt per player and closes the screen; onChat takes that prompt on the chat thread
 * and hands it to answer on the main thread, which moves the money and reopens the menu. refresh
 * redraws whatever page is still open after each transaction.
 */
package com.ixvenix.economy.bank;

import com.ixvenix.economy.BotchedEconomyPlugin;
import com.ixvenix.economy.api.ClanBankProvider;
import com.ixvenix.economy.api.Currency;
import com.ixvenix.economy.api.TransactionResult;
import com.ixvenix.economy.core.EconomyService;
import com.ixvenix.economy.ui.Ui;
import com.ixvenix.economy.util.Text;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.jetbrains.annotations.NotNull;

/**
 * The vault, as an inventory screen with its own menu title. Moving money takes
 * a click per amount or, for anything else, a typed chat amount.
 *
 * <p>Vault interest is not part of this edition.
 */
public final class BankMenu implements Listener {

    /**
     * The page a Holder is tagged with; it decides which fill method draws the screen and which
     * click handler runs.
     */
    private enum Page { VAULT, CLAN }

    /**
     * Raw slot indexes in the 45-slot top inventory. Slot 10 is row 2, column 2. The first four
     * entries take quick amounts; the fifth is "everything" on the vault page and the typed-amount
     * button on the clan page.
     */
    private static final int[] DEPOSIT_SLOTS  = {10, 11, 12, 13, 14};
    private static final int[] WITHDRAW_SLOTS = {28, 29, 30, 31, 32};
    private static final int CUSTOM_DEPOSIT = 16;
    private static final int CUSTOM_WITHDRAW = 34;
    private static final int HEADER = 4;
    private static final int MIDDLE = 22;
    private static final int CLAN_OR_BACK = 36;
    private static final int CLOSE = 44;

    private final BotchedEconomyPlugin plugin;
    private final EconomyService eco;
    private final BankManager bank;
    /**
     * Pending chat prompts, at most one per player, because a second ask replaces the first. The
     * map is concurrent because onChat removes entries on the chat thread while ask and onQuit
     * write on the main thread.
     */
    private final Map<UUID, Prompt> prompts = new ConcurrentHashMap<>();

    public BankMenu(BotchedEconomyPlugin plugin, EconomyService eco, BankManager bank) {
        this.plugin = plugin;
        this.eco = eco;
        this.bank = bank;
    }

    // --- opening -------------------------------------------------------------

    public void open(Player p) {
        // The holder exists before the inventory so Ui.create can tag it, and inv is set
        // afterwards because getInventory and refresh both read that field.
        Holder h = new Holder(Page.VAULT);
        Inventory inv = Ui.create(h, p, 5,
                plugin.getConfig().getString("bank.menu-title", "Bank Vault"), null, true);
        h.inv = inv;
        fillVault(p, inv);
        p.openInventory(inv);
        // Played only after the screen is open; a sound failure is swallowed inside sound.
        sound(p, "block.iron_door.open", 0.6f, 1.4f);
    }

    public void openClan(Player p) {
        send(p, "<gray>This edition has a savings vault only: no interest and no clan vaults.");
    }

    private void refresh(Player p) {
        // Redraws only while the player's top inventory is still one of these menus. After ask has
        // closed it, this does nothing.
        if (p.getOpenInventory().getTopInventory().getHolder() instanceof Holder h) {
            // The inventory is cleared first so no item from the previous drawing stays behind in
            // a slot the fill method leaves empty.
            if (h.page == Page.VAULT) { h.inv.clear(); fillVault(p, h.inv); }
            else {
                Optional<ClanBankProvider.Info> info =
                        ClanBankProvider.find().flatMap(cb -> cb.info(p));
                // The clan page closes instead of redrawing when no provider or no info is found
                // for the player.
                if (info.isEmpty()) { p.closeInventory(); return; }
                h.inv.clear(); fillClan(p, h.inv, info.get());
            }
        }
    }

    private void fillVault(Player p, Inventory inv) {
        Currency c = bank.currency();
        UUID id = p.getUniqueId();
        // Wallet and stored are read once, so every button on the page shows the same snapshot.
        BigDecimal wallet = bank.wallet(id);
        BigDecimal stored = bank.stored(id);

        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        // The skull gets an owner only when its meta really is a SkullMeta; otherwise it stays a
        // plain head.
        if (head.getItemMeta() instanceof SkullMeta sm) { sm.setOwningPlayer(p); head.setItemMeta(sm); }
        inv.setItem(HEADER, named(head, "<gold><bold>" + Text.escape(p.getName()) + "'s Vault",
                "<gray>Wallet: <green>" + fmt(c, wallet),
                "<gray>In the vault: <gold>" + fmt(c, stored),
                "",
                "<dark_gray>Money in the vault is safe from",
                "<dark_gray>shops and /pay, and earns interest."));

        // Quick deposit buttons, greyed out when the wallet is short, then "everything".
        List<BigDecimal> quick = quickAmounts();
        // Only the first four quick amounts get buttons, and a shorter config leaves the rest
        // empty. A button turns grey when the wallet is short: with a wallet of 950 and an amount
        // of 1000, compareTo gives -1, so it shows gray dye. The button stays clickable, and
        // bank.deposit makes the final decision.
        for (int i = 0; i < 4 && i < quick.size(); i++) {
            BigDecimal a = quick.get(i);
            boolean can = wallet.compareTo(a) >= 0;
            inv.setItem(DEPOSIT_SLOTS[i], named(new ItemStack(can ? Material.LIME_DYE : Material.GRAY_DYE),
                    (can ? "<green>" : "<dark_gray>") + "Deposit " + fmt(c, a),
                    "<gray>Wallet → Vault"));
        }
        // The wallet snapshot is shown here, but vaultClick reads the wallet again at click time.
        inv.setItem(DEPOSIT_SLOTS[4], named(new ItemStack(Material.EMERALD_BLOCK),
                "<green><bold>Deposit everything",
                "<gray>Puts all " + fmt(c, wallet) + " in the vault."));
        inv.setItem(CUSTOM_DEPOSIT, named(new ItemStack(Material.WRITABLE_BOOK),
                "<green>Deposit an amount…", "<gray>Type how much in chat."));

        for (int i = 0; i < 4 && i < quick.size(); i++) {
            BigDecimal a = quick.get(i);
            // Same greying rule as the deposit row, checked against the stored amount instead of
            // the wallet.
            boolean can = stored.compareTo(a) >= 0;
            inv.setItem(WITHDRAW_SLOTS[i], named(new ItemStack(can ? Material.ORANGE_DYE : Material.GRAY_DYE),
                    (can ? "<gold>" : "<dark_gray>") + "Withdraw " + fmt(c, a),
                    "<gray>Vault → Wallet"));
        }
        inv.setItem(WITHDRAW_SLOTS[4], named(new ItemStack(Material.GOLD_BLOCK),
                "<gold><bold>Withdraw everything", "<gray>Takes all " + fmt(c, stored) + " out."));
        inv.setItem(CUSTOM_WITHDRAW, named(new ItemStack(Material.WRITABLE_BOOK),
                "<gold>Withdraw an amount…", "<gray>Type how much in chat."));

        inv.setItem(MIDDLE, named(new ItemStack(Material.CLOCK), "<gold><bold>Savings Vault",
                "<gray>Your coins are safe here.", "",
                "<dark_gray>Deposit and withdraw", "<dark_gray>with the buttons below.", ""));

        inv.setItem(CLAN_OR_BACK, named(new ItemStack(Material.GRAY_BANNER),
                "<gray>Clan Vault", "<dark_gray>Not in this edition."));
        inv.setItem(CLOSE, Ui.close());
        Ui.toolbar(inv, p);
    }

    /**
     * Chooses one of four states from bank.untilNext and bank.ready. A negative value asks for a
     * deposit, a positive value shows the time left, and zero gives either a glowing sunflower to
     * collect the amount ready or a clock offering a new period.
     */
    private ItemStack interestItem(Player p, Currency c) {
        UUID id = p.getUniqueId();
        long until = bank.untilNext(id);
        BigDecimal ready = bank.ready(id);
        String rate = trim(bank.ratePercent());

        List<String> lore = new ArrayList<>();
        lore.add("<gray>Earn <yellow>" + rate + "%</yellow> of your vault every " + periodText() + ".");
        // The cap and minimum lines appear only when those values are positive, so a zero setting
        // leaves them out.
        if (bank.capPerPeriod().signum() > 0)
            lore.add("<dark_gray>Up to " + fmt(c, bank.capPerPeriod()) + " each time.");
        if (bank.minimumToEarn().signum() > 0)
            lore.add("<dark_gray>Keep at least " + fmt(c, bank.minimumToEarn()) + " stored to earn.");
        lore.add("");
        lore.add("<gray>Earning on: <gold>" + fmt(c, bank.earningOn(id)));
        lore.add("<dark_gray>(the least you kept stored since");
        lore.add("<dark_gray> your last collection)");
        lore.add("");
        lore.add("<gray>Collected so far: <green>" + fmt(c, bank.lifetime(id)));
        lore.add("");

        if (until < 0) {
            lore.add("<yellow>Deposit something to start earning.");
            return named(new ItemStack(Material.CLOCK), "<yellow><bold>Daily Interest",
                    lore.toArray(String[]::new));
        }
        if (until > 0) {
            lore.add("<gray>Next collection in <white>" + Interest.duration(until));
            return named(new ItemStack(Material.CLOCK), "<yellow><bold>Daily Interest",
                    lore.toArray(String[]::new));
        }
        if (ready.signum() > 0) {
            lore.add("<green><bold>Ready: " + fmt(c, ready));
            lore.add("<yellow>Click to collect!");
            return glow(named(new ItemStack(Material.SUNFLOWER), "<gold><bold>Collect Interest",
                    lore.toArray(String[]::new)));
        }
        lore.add("<gray>Nothing earned this time.");
        lore.add("<yellow>Click to start a new period.");
        return named(new ItemStack(Material.CLOCK), "<yellow><bold>Daily Interest",
                lore.toArray(String[]::new));
    }

    /**
     * Builds the clan page from the provider's Info. Balance, rank and withdrawLeft come in as
     * strings and are shown as given; a null withdrawLeft shows an unlimited withdraw line.
     */
    private void fillClan(Player p, Inventory inv, ClanBankProvider.Info ci) {
        Currency c = bank.currency();
        inv.setItem(HEADER, glow(named(new ItemStack(Material.WHITE_BANNER),
                "<aqua><bold>" + Text.escape(ci.name()) + " <dark_aqua>[" + Text.escape(ci.tag()) + "]",
                "<gray>Vault: <gold>" + Text.escape(ci.balance()),
                "<gray>Members: <white>" + ci.members(),
                "<gray>Your rank: <white>" + Text.escape(ci.rank()),
                "",
                (ci.canDeposit() ? "<green>✔ You can deposit" : "<red>✘ Your rank can't deposit"),
                (!ci.canWithdraw() ? "<red>✘ Your rank can't withdraw"
                        : ci.withdrawLeft() == null ? "<green>✔ You can withdraw"
                        : "<yellow>✔ You can withdraw " + Text.escape(ci.withdrawLeft()) + " more today"))));

        // Quick buttons, greyed out when the player's rank lacks the permission;
        // each lists where the money moves.
        List<BigDecimal> quick = quickAmounts();
        for (int i = 0; i < 4 && i < quick.size(); i++) {
            // Both rows are drawn in the same pass and greyed by rank permission, not by balance.
            inv.setItem(DEPOSIT_SLOTS[i], named(new ItemStack(ci.canDeposit() ? Material.LIME_DYE : Material.GRAY_DYE),
                    (ci.canDeposit() ? "<green>" : "<dark_gray>") + "Deposit " + fmt(c, quick.get(i)),
                    "<gray>Wallet → Clan vault"));
            inv.setItem(WITHDRAW_SLOTS[i], named(new ItemStack(ci.canWithdraw() ? Material.ORANGE_DYE : Material.GRAY_DYE),
                    (ci.canWithdraw() ? "<gold>" : "<dark_gray>") + "Withdraw " + fmt(c, quick.get(i)),
                    "<gray>Clan vault → Wallet"));
        }
        // On this page the fifth slots open a typed-amount prompt, matching clanClick's handling
        // of DEPOSIT_SLOTS[4] and WITHDRAW_SLOTS[4].
        inv.setItem(DEPOSIT_SLOTS[4], named(new ItemStack(ci.canDeposit() ? Material.EMERALD_BLOCK : Material.GRAY_CONCRETE),
                "<green>Deposit an amount…", "<gray>Type how much in chat."));
        inv.setItem(WITHDRAW_SLOTS[4], named(new ItemStack(ci.canWithdraw() ? Material.GOLD_BLOCK : Material.GRAY_CONCRETE),
                "<gold>Withdraw an amount…", "<gray>Type how much in chat."));

        List<String> log = new ArrayList<>();
        log.add("<gray>Latest activity:");
        if (ci.recent().isEmpty()) log.add("<dark_gray>Nothing yet.");
        for (String l : ci.recent()) log.add("<dark_gray>• <gray>" + Text.escape(l));
        inv.setItem(MIDDLE, named(new ItemStack(Material.BOOK), "<yellow><bold>Clan Ledger",
                log.toArray(String[]::new)));

        // A back button goes in the CLOSE slot, and onClick answers it on the clan page by
        // reopening the vault instead of closing.
        inv.setItem(CLOSE, Ui.back("your vault"));
        Ui.toolbar(inv, p);
    }

    // --- clicks + prompts ----------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH)
    public void onClick(InventoryClickEvent e) {
        // Other inventories are left alone. The event is cancelled before any other check, so even
        // clicks in the player's own inventory, such as shift-clicks, can't move items into the
        // menu.
        if (!(e.getView().getTopInventory().getHolder() instanceof Holder h)) return;
        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player p)) return;
        // Only clicks in the top inventory act, so the raw slot is also the index into the menu.
        if (e.getClickedInventory() != e.getView().getTopInventory()) return;
        int slot = e.getRawSlot();

        if (slot == CLOSE) {
            if (h.page == Page.CLAN) open(p);
            else p.closeInventory();
            return;
        }
        if (h.page == Page.VAULT) vaultClick(p, slot);
        else clanClick(p, slot);
    }

    @EventHandler
    public void onDrag(InventoryDragEvent e) {
        // Drags are cancelled too, since a drag across top slots would place items without a click
        // event.
        if (e.getView().getTopInventory().getHolder() instanceof Holder) e.setCancelled(true);
    }

    private void vaultClick(Player p, int slot) {
        bank.currency();
        List<BigDecimal> quick = quickAmounts();
        // Index 4 is "everything", and its amount is read fresh at click time. An index beyond the
        // quick list yields null, so nothing happens. A zero "everything" amount still reaches
        // doDeposit or doWithdraw, which reply with the empty message.
        for (int i = 0; i < 5; i++) {
            if (slot == DEPOSIT_SLOTS[i]) {
                BigDecimal a = i == 4 ? bank.wallet(p.getUniqueId())
                        : (i < quick.size() ? quick.get(i) : null);
                if (a != null) doDeposit(p, a);
                return;
            }
            if (slot == WITHDRAW_SLOTS[i]) {
                BigDecimal a = i == 4 ? bank.stored(p.getUniqueId())
                        : (i < quick.size() ? quick.get(i) : null);
                if (a != null) doWithdraw(p, a);
                return;
            }
        }
        if (slot == CUSTOM_DEPOSIT || slot == CUSTOM_WITHDRAW) {
            ask(p, Page.VAULT, slot == CUSTOM_DEPOSIT);
            return;
        }
        if (slot == MIDDLE) {
            send(p, "<gray>This edition has a savings vault only: no interest and no clan vaults.");
        } else if (slot == MIDDLE) { collect(p); }
    }

    private void clanClick(Player p, int slot) {
        Optional<ClanBankProvider> cb = ClanBankProvider.find();
        if (cb.isEmpty()) { p.closeInventory(); return; }
        List<BigDecimal> quick = quickAmounts();
        for (int i = 0; i < 4; i++) {
            // The provider is looked up on each click. Amounts go to it as plain strings, so 1E+4
            // becomes "10000" and no exponent form is sent.
            if (slot == DEPOSIT_SLOTS[i] && i < quick.size()) {
                if (cb.get().deposit(p, quick.get(i).toPlainString()))
                    sound(p, "block.chain.place", 1f, 1.2f);
                // Redrawn whether or not the provider reported success; the sound plays only on
                // success.
                refresh(p); return;
            }
            if (slot == WITHDRAW_SLOTS[i] && i < quick.size()) {
                if (cb.get().withdraw(p, quick.get(i).toPlainString()))
                    sound(p, "entity.experience_orb.pickup", 1f, 1f);
                refresh(p); return;
            }
        }
        if (slot == DEPOSIT_SLOTS[4] || slot == WITHDRAW_SLOTS[4])
            ask(p, Page.CLAN, slot == DEPOSIT_SLOTS[4]);
    }

    // --- money movement ------------------------------------------------------

    public void doDeposit(Player p, BigDecimal amount) {
        Currency c = bank.currency();
        // Null, zero and negative amounts stop here before reaching the bank. The message fits the
        // case of "everything" clicked with an empty wallet.
        if (amount == null || amount.signum() <= 0) { send(p, "<red>You have nothing to deposit."); return; }
        TransactionResult r = bank.deposit(p, amount);
        if (r.success()) {
            send(p, "<gray>Deposited <gold>" + fmt(c, amount) + "</gold>. Vault: <gold>"
                    + fmt(c, bank.stored(p.getUniqueId())));
            sound(p, "block.chain.place", 1f, 1.2f);
        } else {
            send(p, failure(r, c, true));
            sound(p, "entity.villager.no", 1f, 1f);
        }
        // Runs after failure too, so the greyed buttons follow the current balances.
        refresh(p);
    }

    public void doWithdraw(Player p, BigDecimal amount) {
        Currency c = bank.currency();
        // A zero amount here comes from "withdraw everything" on an empty vault, hence the
        // wording.
        if (amount == null || amount.signum() <= 0) { send(p, "<red>Your vault is empty."); return; }
        TransactionResult r = bank.withdraw(p, amount);
        if (r.success()) {
            send(p, "<gray>Withdrew <green>" + fmt(c, amount) + "</green>. Vault: <gold>"
                    + fmt(c, bank.stored(p.getUniqueId())));
            sound(p, "entity.experience_orb.pickup", 1f, 1f);
        } else {
            send(p, failure(r, c, false));
            sound(p, "entity.villager.no", 1f, 1f);
        }
        refresh(p);
    }

    public void collect(Player p) {
        send(p, "<gray>This edition has a savings vault only: no interest and no clan vaults.");
    }

    private String failure(TransactionResult r, Currency c, boolean deposit) {
        // Maps the status to a message whose direction depends on the deposit flag. For
        // INSUFFICIENT_FUNDS on a deposit, a null balance is shown as zero. Any other status
        // prints its enum name in lower case.
        return switch (r.status()) {
            case INSUFFICIENT_FUNDS -> deposit
                    ? "<red>You don't have that much. Wallet: <white>"
                    + fmt(c, r.balance() == null ? BigDecimal.ZERO : r.balance())
                    : "<red>Your vault doesn't hold that much.";
            case MAX_BALANCE -> deposit
                    ? "<red>The vault can't hold that much (limit " + fmt(c, bank.maxStored()) + ")."
                    : "<red>Your wallet can't hold that much.";
            case INVALID_AMOUNT -> "<red>That amount isn't valid.";
            case CANCELLED -> "<red>That was blocked.";
            default -> "<red>The bank couldn't do that right now ("
                    + r.status().name().toLowerCase(Locale.ROOT) + ").";
        };
    }

    /** Closes the menu and asks for an amount in chat; the prompt expires after 30 seconds. */
    private void ask(Player p, Page page, boolean deposit) {
        // The expiry is checked only in answer and never on a timer. A stale prompt stays in the
        // map until the player chats or quits, and that next message is still swallowed and
        // answered with "Cancelled."
        prompts.put(p.getUniqueId(), new Prompt(page, deposit, System.currentTimeMillis() + 30_000));
        // Closing the screen lets the player type; refresh then finds no Holder and does nothing.
        p.closeInventory();
        send(p, "<gray>Type how much to <white>" + (deposit ? "deposit" : "withdraw")
                + "</white> in chat, like <yellow>500</yellow>, <yellow>2.5k</yellow> or <yellow>all</yellow>. Type <red>cancel</red> to stop.");
    }

    /**
     * LOWEST lets this listener see the message before others. With ignoreCancelled, chat that is
     * already cancelled leaves the prompt in place.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(AsyncChatEvent e) {
        // remove takes the prompt out in one step, so each prompt answers exactly one message,
        // even if two arrive together.
        Prompt prompt = prompts.remove(e.getPlayer().getUniqueId());
        if (prompt == null) return;
        e.setCancelled(true);
        // Formatting is dropped and whitespace trimmed before matching "cancel", "all" or a
        // number.
        String typed = PlainTextComponentSerializer.plainText().serialize(e.message()).trim();
        Player p = e.getPlayer();
        // The work moves to the main thread for the inventory and economy calls. The player and
        // the typed text are captured here.
        Bukkit.getScheduler().runTask(plugin, () -> answer(p, prompt, typed));
    }

    private void answer(Player p, Prompt prompt, String typed) {
        // The player may have left between the chat and the scheduled task.
        if (!p.isOnline()) return;
        if (System.currentTimeMillis() > prompt.expires() || typed.equalsIgnoreCase("cancel")) {
            send(p, "<gray>Cancelled.");
            return;
        }
        Currency c = bank.currency();
        BigDecimal amount;
        if (typed.equalsIgnoreCase("all")) {
            if (prompt.page() != Page.VAULT) { send(p, "<red>Type a number for the clan vault."); return; }
            // "all" works only for the vault page. It reads the wallet or the vault at answer
            // time, not when the prompt was made.
            amount = prompt.deposit() ? bank.wallet(p.getUniqueId()) : bank.stored(p.getUniqueId());
        } else {
            // Parsing goes through the economy service for this currency. Non-positive results are
            // refused here, so only "all" can pass zero on to doDeposit or doWithdraw.
            Optional<BigDecimal> parsed = eco.parse(c.id(), typed);
            if (parsed.isEmpty() || parsed.get().signum() <= 0) {
                send(p, "<red><white>" + Text.escape(typed) + "</white> isn't a valid amount.");
                return;
            }
            amount = parsed.get();
        }
        if (prompt.page() == Page.VAULT) {
            if (prompt.deposit()) doDeposit(p, amount); else doWithdraw(p, amount);
            // The screen is rebuilt from scratch because ask closed it.
            open(p);
        } else {
            Optional<ClanBankProvider> cb = ClanBankProvider.find();
            if (cb.isEmpty()) return;
            // stripTrailingZeros turns 2500.00 into 2.5E+3, and toPlainString then gives "2500".
            String text = amount.stripTrailingZeros().toPlainString();
            if (prompt.deposit()) cb.get().deposit(p, text); else cb.get().withdraw(p, text);
            // After a clan transaction this calls openClan, which sends the notice message rather
            // than showing a page.
            openClan(p);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) { prompts.remove(e.getPlayer().getUniqueId()); }

    // --- helpers -------------------------------------------------------------

    /**
     * The quick-pick amounts from the config; entries that aren't numbers or
     * aren't positive are skipped.
     */
    private List<BigDecimal> quickAmounts() {
        // Config order is kept, and position decides the button: the first amount goes to slots 10
        // and 28. Each entry is parsed through String.valueOf, so 2.5 becomes "2.5", while "abc"
        // and 0 are skipped.
        List<BigDecimal> out = new ArrayList<>();
        for (Object o : plugin.getConfig().getList("bank.quick-amounts",
                List.of(100, 1000, 10000, 100000))) {
            try {
                BigDecimal a = new BigDecimal(String.valueOf(o));
                if (a.signum() > 0) out.add(a);
            } catch (NumberFormatException ignored) {}
        }
        return out;
    }

    private String periodText() {
        // Clamped to at least one hour: 24 gives "day", 48 gives "2 days" and 36 gives "36 hours".
        long h = Math.max(1, plugin.getConfig().getLong("bank.interest.period-hours", 24L));
        return h == 24 ? "day" : (h % 24 == 0 ? (h / 24) + " days" : h + " hours");
    }

    /**
     * The formatted amount is escaped so it can be placed inside MiniMessage markup.
     */
    private String fmt(Currency c, BigDecimal v) { return Text.escape(eco.format(c.id(), v)); }

    /**
     * Whole rates drop the fraction, so 5.0 shows as "5" and 2.5 stays "2.5".
     */
    private static String trim(double d) { return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d); }

    private void send(Player p, String mini) {
        // Every message gets the same prefix before MiniMessage parsing.
        p.sendMessage(Text.mini("<dark_gray>[<gold>Bank</gold>]</dark_gray> " + mini));
    }

    private static void sound(Player p, String key, float vol, float pitch) {
        // Any Throwable is swallowed, so a sound failure can never interrupt a transaction or a
        // menu redraw.
        try { p.playSound(p.getLocation(), key, vol, pitch); } catch (Throwable ignored) {}
    }

    /**
     * Turns italics off on the name and on each lore line, and an empty string gives a blank line.
     * Adding every ItemFlag hides the extra tooltip sections. The same stack is changed and
     * returned.
     */
    static ItemStack named(ItemStack it, String name, String... lore) {
        ItemMeta meta = it.getItemMeta();
        meta.displayName(Text.mini(name).decoration(TextDecoration.ITALIC, false));
        List<Component> l = new ArrayList<>();
        for (String s : lore) l.add(Text.mini(s).decoration(TextDecoration.ITALIC, false));
        meta.lore(l);
        meta.addItemFlags(ItemFlag.values());
        it.setItemMeta(meta);
        return it;
    }

    private static ItemStack glow(ItemStack it) {
        ItemMeta meta = it.getItemMeta();
        // Forces the enchantment shimmer without adding an enchantment.
        meta.setEnchantmentGlintOverride(true);
        it.setItemMeta(meta);
        return it;
    }

    /** Marker holder; also carries the page and a reference to its live inventory. */
    private static final class Holder implements InventoryHolder {
        /**
         * The page is fixed for the holder's life. inv is set right after Ui.create returns and is
         * null until then.
         */
        final Page page;
        Inventory inv;
        Holder(Page page) { this.page = page; }
        @Override public @NotNull Inventory getInventory() { return inv; }
    }

    /**
     * Holds the page and direction to use when the typed answer arrives; expires is an
     * epoch-millisecond deadline.
     */
    private record Prompt(Page page, boolean deposit, long expires) {}
}
