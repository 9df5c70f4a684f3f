/*
 * Keeps every account's balance in each currency in memory, and writes each change to the ledger
 * journal before memory is updated. Deposits, withdrawals, sets and transfers follow the same
 * steps. They check the currency, account and amount, then ask the events hook whether to go
 * ahead. Under the gate's read lock and the account monitors they compute the new balance, enforce
 * the zero floor and the cap, journal the change and only then apply it. snapshot takes the gate's
 * write lock to copy every account together with the journal sequence. Rankings come from scanning
 * all accounts and are cached per currency in boards.
 */
package com.ixvenix.economy.core;

import com.ixvenix.economy.api.BalanceEntry;
import com.ixvenix.economy.api.BotchedEconomyAPI;
import com.ixvenix.economy.api.Currency;
import com.ixvenix.economy.api.TransactionResult;
import com.ixvenix.economy.api.TransactionStatus;
import com.ixvenix.economy.api.TransactionType;
import com.ixvenix.economy.storage.JournalEntry;
import com.ixvenix.economy.storage.Ledger;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The single source of truth. Every account, keyed by UUID, carries a map of balances per currency.
 *
 * Each account is synchronized, and operations that touch two accounts lock them in a fixed order
 * so they cannot deadlock.
 */
public final class EconomyService implements BotchedEconomyAPI {

    /** Hard ceiling on any balance. A currency's own maximum only applies when it is at or below this. */
    public static final BigDecimal HARD_MAX = new BigDecimal("1000000000000000");

    /** Names starting with this are hidden from rankings and start every currency at zero. */
    public static final String HIDDEN_PREFIX = "#";

    /**
     * Every shown mutation of a published account appends here first, so memory never holds a
     * change the journal lacks.
     */
    private final Ledger ledger;
    private final Logger log;
    /**
     * Never null after construction, so later allow and changed calls need no null check.
     */
    private final EconomyEvents events;
    /**
     * ConcurrentHashMap rejects null keys, which is why lookups below test the UUID for null
     * first. Accounts are only added, never removed, in this class.
     */
    private final Map<UUID, Account> accounts = new ConcurrentHashMap<>();
    /**
     * Holds one id per lower-cased name; a later put for the same name replaces the earlier id.
     */
    private final Map<String, UUID> nameIndex = new ConcurrentHashMap<>(); // lower-case name -> id
    /** Write operations hold the read side; snapshot() takes the write side so it sees no half-written change. */
    private final ReentrantReadWriteLock gate = new ReentrantReadWriteLock();
    /** Serialises account creation, so two callers can never both register one UUID. Cold path only. */
    private final Object createLock = new Object();
    /**
     * Cleared by setRegistry and setTopOptions, so no ranking outlives the currencies or hidden
     * names it was built with.
     */
    private final Map<String, Board> boards = new ConcurrentHashMap<>(); // currency -> sorted board
    /**
     * Read afresh on each call, so a swap through setRegistry takes effect for the next operation
     * on any thread.
     */
    private volatile CurrencyRegistry registry;
    /** Lower-case names kept off every ranking. */
    private volatile java.util.Set<String> hiddenFromTop = java.util.Set.of();
    /** How long a ranking may stand before the next one rebuilds it. */
    private volatile long topMaxAgeMs = 10_000;

    /**
     * A finished ranking, built once per TTL and then served to every caller in the window,
     * so one sort serves them all.
     */
    private record Board(List<BalanceEntry> sorted, Map<UUID, Integer> ranks,
                         BigDecimal total, long builtAt) {}

    /** An account's display name and its stored balance per currency. */
    private static final class Account {
        final UUID id;
        volatile String name;  // volatile: changed by rename() when a new name is seen
        /** Plain HashMap; accessed inside synchronized(a) once the account is published. */
        final Map<String, BigDecimal> balances = new HashMap<>();
        /**
         * The balances map starts empty; a currency missing from it reads as the starting balance
         * through current().
         */
        Account(UUID id, String name) { this.id = id; this.name = name; }
    }

    public EconomyService(Ledger ledger, CurrencyRegistry registry, Logger log) {
        this(ledger, registry, log, EconomyEvents.BUKKIT);
    }

    public EconomyService(Ledger ledger, CurrencyRegistry registry, Logger log, EconomyEvents events) {
        this.ledger = ledger;
        this.registry = registry;
        this.log = log;
        // A null events argument becomes NONE here.
        this.events = events == null ? EconomyEvents.NONE : events;
    }

    static String cleanName(String name) {
        // Strip control characters then cap length. '#' is allowed in the middle of a name but a
        // leading '#' makes the account hidden - handle with care (see HIDDEN_PREFIX).
        String n = name == null ? "" : name.replaceAll("\\p{Cntrl}", " ").trim();
        // A 70-character name keeps its first 64 characters. A null name, or one made only of
        // control characters and spaces, becomes empty, which createAccount rejects.
        return n.length() > 64 ? n.substring(0, 64) : n;
    }

    private static BigDecimal cap(Currency c) {
        // A currency max of 500 gives a cap of 500. A null max, or one above HARD_MAX, gives
        // HARD_MAX.
        return c.max() != null && c.max().compareTo(HARD_MAX) <= 0 ? c.max() : HARD_MAX;
    }

    // ---------------------------------------------------------------- loading

    /** Load persisted state into memory. */
    public void loadFrom(Ledger.Loaded data) {
        // Takes no locks and writes nothing to the journal, since the data came from storage. An
        // id already in memory is replaced, and a name shared by two ids indexes whichever is
        // loaded last.
        data.names().forEach((id, name) -> {
            Account a = new Account(id, name);
            Map<String, BigDecimal> b = data.balances().get(id);
            if (b != null) {
                a.balances.putAll(b);  // hydrate before publishing - nothing else can see it yet
            }
            accounts.put(id, a);
            nameIndex.put(name.toLowerCase(java.util.Locale.ROOT), id);
        });
    }

    /**
     * Dropping the cached boards makes the next ranking use the new registry's currencies.
     */
    public void setRegistry(CurrencyRegistry registry) { this.registry = registry; boards.clear(); }
    public CurrencyRegistry registry() { return registry; }

    /**
     * Names to keep off every ranking, and how stale a ranking may get. The max age is never
     * less than one second.
     */
    public void setTopOptions(Collection<String> hidden, long maxAgeMs) {
        // Names are lower-cased with Locale.ROOT to match the lookup in buildBoard.
        java.util.Set<String> s = ConcurrentHashMap.newKeySet();
        hidden.forEach(n -> s.add(n.toLowerCase(java.util.Locale.ROOT)));
        this.hiddenFromTop = s;
        // A maxAgeMs of 200 is stored as 1000.
        this.topMaxAgeMs = Math.max(1000, maxAgeMs);
        boards.clear();
    }

    /**
     * Backfill any currency that accounts never received, at its starting balance.
     * Journalled, so it replays.
     */
    public int fillMissingCurrencies() {
        // Counts only backfills that were journalled; a failed save leaves the currency missing,
        // so the next call tries it again.
        int added = 0;
        for (Account a : accounts.values()) {
            for (Currency c : registry.all()) {
                // The lock is taken once per account and currency, so a snapshot can slip in
                // between pairs but never inside one.
                gate.readLock().lock();
                try { synchronized (a) {
                    if (!a.balances.containsKey(c.id())) {
                        // Depends on the account's name: a name with the hidden prefix gets zero
                        // rather than c.starting().
                        BigDecimal start = starting(a, c);
                        ledger.append(List.of(JournalEntry.balance("SET", a.id, c.id(), start, start, null, "starting balance")));
                        a.balances.put(c.id(), start);
                        added++;
                    }
                } } catch (IOException e) {
                    log.log(Level.SEVERE, "Could not save starting balance", e);
                } finally { gate.readLock().unlock(); }
            }
        }
        return added;
    }

    /** Write balances.dat so the journal can be trimmed. */
    public synchronized void snapshot(long rotateBytes) {
        // Copy and rotate under the write lock (no operation is mid-flight, and the sequence read
        // is exact). The disk write happens after the lock is released.
        Map<UUID, String> names = new HashMap<>();
        Map<UUID, Map<String, BigDecimal>> balances = new HashMap<>();
        long seq;
        // Waits for every write that holds the read side to finish and keeps new ones out, so
        // nothing changes while the copy is taken.
        gate.writeLock().lock();
        try {
            // Reading the sequence under the same lock as the copy ties the copy to exactly the
            // journal entries up to seq.
            seq = ledger.currentSeq();
            for (Account a : accounts.values()) {
                names.put(a.id, a.name);
                // No account monitor is needed: every shown mutation of a published account holds
                // the read side, which the write lock excludes. A shallow copy is enough because
                // BigDecimal values are immutable.
                balances.put(a.id, new HashMap<>(a.balances));
            }
            // Rotation happens before the lock is released, so no append can land in the old
            // journal after seq was read.
            ledger.rotateIfLarge(rotateBytes);
        } catch (IOException e) {
            log.log(Level.SEVERE, "Could not rotate journal", e);
            // Returning here means no snapshot is written when rotation fails.
            return;
        } finally {
            gate.writeLock().unlock();
        }
        // Outside the lock: a failed write is only logged, the journal still holds the changes.
        try {
            // The snapshot is labelled with seq, the sequence read under the lock.
            ledger.writeSnapshot(seq, names, balances);
        } catch (IOException e) {
            log.log(Level.SEVERE, "Could not save balances.dat (the journal still has every change)", e);
        }
    }

    public Ledger ledger() { return ledger; }

    public int accountCount() { return accounts.size(); }

    // ---------------------------------------------------------------- the API

    @Override public Currency defaultCurrency() { return registry.defaultCurrency(); }
    @Override public Collection<Currency> currencies() { return registry.all(); }
    @Override public Optional<Currency> currency(String id) { return Optional.ofNullable(registry.get(id)); }

    /**
     * A null id is answered false without touching the map.
     */
    @Override public boolean hasAccount(UUID account) { return account != null && accounts.containsKey(account); }

    @Override
    public boolean createAccount(UUID id, String rawName) {
        String name = cleanName(rawName);
        // Rejected before any lock or journal write happens.
        if (id == null || name.isEmpty()) {
            return false;
        }
        // Check-and-insert in one step, so two callers can never both create the same id.
        synchronized (createLock) {
            Account existing = accounts.get(id);
            if (existing != null) {
                // A known id returns false even when its name changes, so callers can read true as
                // a brand-new account.
                rename(existing, name);  // welcome back: keep the stored balances, pick up a new name
                return false;
            }
            // A name belongs to one account at a time: a clash gets the id's first eight characters appended.
            UUID taken = nameIndex.get(name.toLowerCase(java.util.Locale.ROOT));
            if (taken != null && !taken.equals(id)) {
                // If "Steve" belongs to another id and this id begins "1a2b3c4d", the account is
                // named "Steve-1a2b3c4d". cleanName caps the result at 64 characters again.
                name = cleanName(name + "-" + id.toString().substring(0, 8));
            }
            Account a = new Account(id, name);
            List<JournalEntry> entries = new ArrayList<>();
            entries.add(JournalEntry.name(id, name));
            for (Currency c : registry.all()) {
                // Uses a.name, so an account created with a leading '#' starts at zero in every
                // currency.
                BigDecimal start = starting(a, c);
                a.balances.put(c.id(), start);
                entries.add(JournalEntry.balance("SET", id, c.id(), start, start, null, "starting balance"));
            }
            // One append for the whole account; the account is only published if it was saved.
            gate.readLock().lock();
            // Holding the read side keeps snapshot from rotating the journal in the middle of this
            // append, and from copying the accounts before this one is published.
            try {
                ledger.append(entries);
                // A failed save throws before this and leaves neither map changed.
                accounts.put(id, a);
                nameIndex.put(name.toLowerCase(java.util.Locale.ROOT), id);
            } catch (IOException e) {
                log.log(Level.SEVERE, "Could not save new account for " + name, e);
                return false;
            } finally { gate.readLock().unlock(); }
            return true;
        }
    }

    /** Adopt a new display name, e.g. when a player reconnects under one not seen before. */
    private void rename(Account a, String rawName) {
        String name = cleanName(rawName);
        // An empty or unchanged name returns here without writing to the journal.
        if (name.isEmpty() || name.equals(a.name)) {
            return;
        }
        // Journal it before changing the index: a failed save must leave both looking right. The
        // change is made under the read side, so a snapshot never copies the old name after it.
        gate.readLock().lock();
        try {
            ledger.append(List.of(JournalEntry.name(a.id, name)));
            // The two-argument remove only drops the old key if it still maps to this id, so
            // another account that took the name keeps its entry.
            nameIndex.remove(a.name.toLowerCase(java.util.Locale.ROOT), a.id);
            a.name = name;
            nameIndex.put(name.toLowerCase(java.util.Locale.ROOT), a.id);
        } catch (IOException e) {
            log.log(Level.WARNING, "Could not save name change for " + name, e);
        } finally { gate.readLock().unlock(); }
    }

    @Override
    public Optional<String> accountName(UUID account) {
        // Returns the current display name, which rename may replace at any time.
        Account a = account == null ? null : accounts.get(account);
        return a == null ? Optional.empty() : Optional.of(a.name);
    }

    @Override
    public Optional<UUID> findAccount(String name) {
        // Lookups ignore case because the index stores lower-cased names.
        return name == null ? Optional.empty()
                : Optional.ofNullable(nameIndex.get(name.toLowerCase(java.util.Locale.ROOT)));
    }

    /** Account names starting with a prefix, for command tab-completion. Best-effort; the index is live. */
    public List<String> namesStartingWith(String prefix, int limit) {
        // The prefix is matched case-insensitively, but the stored spelling is returned. The order
        // follows map iteration, not the alphabet.
        String p = prefix.toLowerCase(java.util.Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (Account a : accounts.values()) {
            if (a.name.toLowerCase(java.util.Locale.ROOT).startsWith(p)) {
                out.add(a.name);
                if (out.size() >= limit) {
                    break;
                }
            }
        }
        return out;
    }

    @Override
    public BigDecimal balance(UUID account, String currency) {
        // Unknown currency or account both give zero, which looks the same as a real zero balance.
        Currency c = registry.get(currency);
        Account a = account == null ? null : accounts.get(account);
        if (c == null || a == null) {
            return BigDecimal.ZERO;
        }
        // The balance map is a plain HashMap, so reads go through the account's lock.
        synchronized (a) {
            return current(a, c);
        }
    }

    /** Stored balance, or the starting balance if it was never written. Caller holds the account's lock. */
    private static BigDecimal current(Account a, Currency c) {
        BigDecimal v = a.balances.get(c.id());
        // Stored values are rescaled to the currency's scale on every read.
        return v == null ? starting(a, c) : AmountFormat.scale(v, c);
    }

    /**
     * The balance an account gets before it has ever touched this currency. A normal account
     * starts with c.starting(); a hidden account starts at zero.
     */
    private static BigDecimal starting(Account a, Currency c) {
        // The hidden check reads the current name.
        if (a.name != null && a.name.startsWith(HIDDEN_PREFIX)) {
            return AmountFormat.scale(BigDecimal.ZERO, c);
        }
        return AmountFormat.scale(c.starting(), c);
    }

    @Override
    public boolean has(UUID account, String currency, BigDecimal amount) {
        // A null amount gives false. A balance of 10 against an amount of 10 gives true.
        return amount != null && balance(account, currency).compareTo(amount) >= 0;
    }

    @Override
    public TransactionResult deposit(UUID account, String currency, BigDecimal amount, String reason) {
        return change(TransactionType.DEPOSIT, account, currency, amount, reason);
    }

    @Override
    public TransactionResult withdraw(UUID account, String currency, BigDecimal amount, String reason) {
        return change(TransactionType.WITHDRAW, account, currency, amount, reason);
    }

    @Override
    public TransactionResult set(UUID account, String currency, BigDecimal amount, String reason) {
        return change(TransactionType.SET, account, currency, amount, reason);
    }

    private TransactionResult change(TransactionType type, UUID id, String currency,
                                     BigDecimal raw, String reason) {
        Currency c = registry.get(currency);
        if (c == null) {
            return fail(TransactionStatus.UNKNOWN_CURRENCY, BigDecimal.ZERO);
        }
        Account a = id == null ? null : accounts.get(id);
        if (a == null) {
            return fail(TransactionStatus.NO_ACCOUNT, BigDecimal.ZERO);
        }
        // Scaling happens before the sign check, so validity is judged on the value that would be
        // stored.
        BigDecimal amount = raw == null ? null : AmountFormat.scale(raw, c);
        // SET accepts zero; DEPOSIT and WITHDRAW need a strictly positive amount.
        boolean valid = amount != null && (type == TransactionType.SET ? amount.signum() >= 0 : amount.signum() > 0);
        if (!valid) {
            return fail(TransactionStatus.INVALID_AMOUNT, balance(id, c.id()));
        }
        // The hook runs before any lock is taken, so a slow listener blocks no other account.
        if (!events.allow(type, id, null, c, amount, reason)) {
            return fail(TransactionStatus.CANCELLED, balance(id, c.id()));
        }

        // The read side lets many changes run together while keeping snapshot out.
        gate.readLock().lock();
        BigDecimal before;
        BigDecimal after;
        try {
            synchronized (a) {
                // Read under the account's monitor, so two changes to one account see each other's
                // results in turn.
                before = current(a, c);
                after = switch (type) {
                    case DEPOSIT -> before.add(amount);
                    case WITHDRAW -> before.subtract(amount);
                    default -> amount;
                };
                // A balance of 5 with a withdrawal of 8 gives -3, so the result is
                // INSUFFICIENT_FUNDS and the reported balance stays 5.
                if (after.signum() < 0) {
                    return fail(TransactionStatus.INSUFFICIENT_FUNDS, before);
                }
                // With a cap of 100 and a balance of 150, setting 120 is allowed because it lowers
                // the balance, while depositing 1 is refused.
                if (after.compareTo(cap(c)) > 0 && after.compareTo(before) > 0) {
                    // Only refuse a change that raises a balance past the cap; lowering one is always allowed.
                    return fail(TransactionStatus.MAX_BALANCE, before);
                }
                // Write before mutating. A failed save must leave memory untouched, or the running
                // server shows money a restart would not have.
                try {
                    // The entry stores the new balance and the signed delta, for example 70 and
                    // -30 for a withdrawal of 30 from 100.
                    ledger.append(List.of(JournalEntry.balance(type.name(), id, c.id(), after, after.subtract(before), null, reason)));
                } catch (IOException e) {
                    log.log(Level.SEVERE, "Could not save transaction, it was not applied", e);
                    return fail(TransactionStatus.STORAGE_ERROR, before);
                }
                // Reached only after a successful append, while the monitor and read lock are
                // still held.
                a.balances.put(c.id(), after);
            }
        } finally {
            gate.readLock().unlock();
        }
        // Fires only on success, after both locks are released.
        events.changed(id, c, type, before, after, reason);
        // amount moved: the deposit/withdrawal size, or the absolute change for a set.
        BigDecimal moved = type == TransactionType.SET ? after.subtract(before).abs() : amount;
        // Setting 30 on a balance of 50 reports 20 moved and a balance of 30.
        return new TransactionResult(TransactionStatus.SUCCESS, moved, after);
    }

    @Override
    public TransactionResult transfer(UUID from, UUID to, String currency, BigDecimal raw, String reason) {
        Currency c = registry.get(currency);
        if (c == null) {
            return fail(TransactionStatus.UNKNOWN_CURRENCY, BigDecimal.ZERO);
        }
        Account src = from == null ? null : accounts.get(from);
        Account dst = to == null ? null : accounts.get(to);
        if (src == null || dst == null) {
            // The reported balance is the sender's, which is zero when the sender is the missing
            // account.
            return fail(TransactionStatus.NO_ACCOUNT, balance(from, c.id()));
        }
        // Reached only once both accounts exist, so self-transfers of unknown ids report
        // NO_ACCOUNT instead.
        if (from.equals(to)) {
            return fail(TransactionStatus.SAME_ACCOUNT, balance(from, c.id()));
        }
        final BigDecimal amount = raw == null ? null : AmountFormat.scale(raw, c);
        if (amount == null || amount.signum() <= 0) {
            return fail(TransactionStatus.INVALID_AMOUNT, balance(from, c.id()));
        }
        // Cancel before locks or state are touched - no journal impact, no account locking.
        if (!events.allow(TransactionType.TRANSFER, from, to, c, amount, reason)) {
            return fail(TransactionStatus.CANCELLED, balance(from, c.id()));
        }

        // Lock both accounts in a fixed order (UUID compare) to prevent deadlock.
        Account first = from.compareTo(to) < 0 ? src : dst;
        // A transfer from A to B and one from B to A both lock the lower UUID first, so neither
        // waits on the other in a cycle.
        Account second = first == src ? dst : src;
        BigDecimal srcBefore, dstBefore, srcAfter, dstAfter;
        gate.readLock().lock();
        try {
            synchronized (first) { synchronized (second) {
                srcBefore = current(src, c);
                dstBefore = current(dst, c);
                srcAfter = srcBefore.subtract(amount);
                dstAfter = dstBefore.add(amount);
                if (srcAfter.signum() < 0) {
                    return fail(TransactionStatus.INSUFFICIENT_FUNDS, srcBefore);
                }
                // Unlike change, no before-and-after test is needed here because the receiver's
                // balance always rises. With a cap of 100, a receiver at 95 getting 10 is refused.
                if (dstAfter.compareTo(cap(c)) > 0) {
                    return fail(TransactionStatus.MAX_BALANCE, srcBefore);
                }
                // Both legs in one append, and memory only changes once it has succeeded.
                try {
                    // Both legs go in a single append, so no leg is written without the other.
                    ledger.append(List.of(
                            JournalEntry.balance("TRANSFER_OUT", from, c.id(), srcAfter, amount.negate(), to, reason),
                            JournalEntry.balance("TRANSFER_IN", to, c.id(), dstAfter, amount, from, reason)));
                } catch (IOException e) {
                    log.log(Level.SEVERE, "Could not save transfer, it was not applied", e);
                    return fail(TransactionStatus.STORAGE_ERROR, srcBefore);
                }
                // Both balances change together while both monitors are held, so no reader sees
                // only one leg.
                src.balances.put(c.id(), srcAfter);
                dst.balances.put(c.id(), dstAfter);
            } }
        } finally {
            gate.readLock().unlock();
        }
        // events.changed is called after unlock so listeners don't extend the lock window.
        events.changed(from, c, TransactionType.TRANSFER, srcBefore, srcAfter, reason);
        events.changed(to, c, TransactionType.TRANSFER, dstBefore, dstAfter, reason);
        // amount is always positive; srcAfter is the sender's remaining balance.
        return new TransactionResult(TransactionStatus.SUCCESS, amount, srcAfter);
    }

    // ---------------------------------------------------------------- ranking

    /**
     * Rank every account in this currency. Hidden, unnamed and listed names are left out of the
     * ranking but still counted in the total.
     */
    private Board buildBoard(Currency c) {
        // Each account is locked only while its balance is read, so the board reflects each
        // account at a slightly different moment.
        List<BalanceEntry> all = new ArrayList<>(accounts.size());
        BigDecimal total = BigDecimal.ZERO;
        // Read once, so the whole loop uses the same set.
        java.util.Set<String> hidden = hiddenFromTop;
        for (Account a : accounts.values()) {
            BigDecimal v;
            synchronized (a) { v = current(a, c); }
            // The total includes every account, even those left off the ranking.
            total = total.add(v);
            if (!a.name.startsWith(HIDDEN_PREFIX) && !unnamed(a)
                    && !hidden.contains(a.name.toLowerCase(java.util.Locale.ROOT))) {
                all.add(new BalanceEntry(a.id, a.name, v));
            }
        }
        // Highest balance first, with ties ordered by lower-cased name, so "alice" comes before
        // "Bob" when both hold 50.
        all.sort(Comparator.comparing(BalanceEntry::balance).reversed()
                .thenComparing(e -> e.name().toLowerCase(java.util.Locale.ROOT)));
        Map<UUID, Integer> ranks = new HashMap<>(all.size() * 2);
        for (int i = 0; i < all.size(); i++) {
            // Ranks are 1-based: the top entry gets 1.
            ranks.put(all.get(i).account(), i + 1);
        }
        // List.copyOf gives an immutable list, so the views handed out by top() cannot change the
        // board.
        return new Board(List.copyOf(all), ranks, total, System.currentTimeMillis());
    }

    /** An account whose name is just its own UUID. */
    private static boolean unnamed(Account a) {
        // Compared ignoring case, so the UUID written in upper case also counts as unnamed.
        return a.name.equalsIgnoreCase(a.id.toString());
    }

    /** The current board for a currency, rebuilding it only once the TTL has lapsed. */
    private Board board(Currency c) {
        Board b = boards.get(c.id());
        // With the default 10000 ms, a board built at time t is reused until t+10000 and rebuilt
        // on the first call after that.
        if (b == null || System.currentTimeMillis() - b.builtAt() > topMaxAgeMs) {
            b = buildBoard(c);
            boards.put(c.id(), b);
        }
        return b;
    }

    /** Rebuild the board of every registered currency now. */
    public void refreshBoards() {
        // Each board is replaced wholesale, so readers see either the old ranking or the new one.
        for (Currency c : registry.all()) {
            boards.put(c.id(), buildBoard(c));
        }
    }

    @Override
    public List<BalanceEntry> top(String currency, int offset, int limit) {
        Currency c = registry.get(currency);
        if (c == null || limit <= 0) {
            // An unknown currency or a limit of zero or less gives an empty list.
            return List.of();
        }
        // An explicit top request gets fresh numbers; it also becomes the cached board.
        Board b = buildBoard(c);
        boards.put(c.id(), b);

        // With an offset of 5, a limit of 10 and 8 ranked entries, from is 5 and to is 8. A
        // negative offset is treated as 0.
        int from = Math.min(Math.max(0, offset), b.sorted().size());
        // The long arithmetic keeps from plus a large limit, such as Integer.MAX_VALUE, from
        // overflowing.
        int to = (int) Math.min((long) from + limit, b.sorted().size());
        // The returned list is a view of the board's immutable list, so it cannot be modified.
        return b.sorted().subList(from, to);
    }

    /** The entry at a known rank, from the cached board - building one if none exists or it is stale. */
    public Optional<BalanceEntry> cachedTop(String currency, int index) {
        Currency c = registry.get(currency);
        if (c == null || index < 0) {
            return Optional.empty();
        }
        List<BalanceEntry> s = board(c).sorted();
        // Index is 0-based, whereas rank() is 1-based, so cachedTop(c, 0) holds the account whose
        // rank is 1.
        return index < s.size() ? Optional.of(s.get(index)) : Optional.empty();
    }

    /** Number of ranked accounts on the board for this currency, or 0 for an unknown currency. */
    public int rankedCount(String currency) {
        Currency c = registry.get(currency);
        // Counts only ranked accounts, so hidden, unnamed and listed names are excluded.
        return c == null ? 0 : board(c).sorted().size();
    }

    @Override
    public int rank(UUID account, String currency) {
        Currency c = registry.get(currency);
        if (c == null || account == null) {
            return -1;
        }
        // board() reuses the cached ranking map rather than sorting every account per lookup.
        Integer r = board(c).ranks().get(account);
        // Returns -1 for an unranked account: one that is hidden, unnamed, listed, or created
        // after the board was built.
        return r == null ? -1 : r;
    }

    @Override
    public BigDecimal circulation(String currency) {
        Currency c = registry.get(currency);
        // Builds a new board for every call but does not cache it.
        return c == null ? BigDecimal.ZERO : buildBoard(c).total();
    }

    @Override
    public String format(String currency, BigDecimal amount) {
        Currency c = registry.get(currency);
        // A null amount is formatted as zero. An unknown currency falls back to the plain digits
        // with no style.
        BigDecimal v = amount == null ? BigDecimal.ZERO : amount;
        if (c == null) {
            return v.toPlainString();
        }
        // Amounts are rescaled to the currency before the registry's style for that currency
        // formats them.
        return AmountFormat.format(AmountFormat.scale(v, c), c, registry.style(c).format());
    }

    @Override
    public String formatShort(String currency, BigDecimal amount) {
        Currency c = registry.get(currency);
        BigDecimal v = amount == null ? BigDecimal.ZERO : amount;
        if (c == null) {
            return v.toPlainString();
        }
        return AmountFormat.formatShort(AmountFormat.scale(v, c), c, registry.style(c).shortFormat());
    }

    @Override
    public Optional<BigDecimal> parse(String currency, String input) {
        Currency c = registry.get(currency);
        // An unknown currency gives empty before the input is even read.
        return c == null ? Optional.empty() : AmountFormat.parse(input, c);
    }

    private static TransactionResult fail(TransactionStatus status, BigDecimal balance) {
        // Every failure reports zero moved, together with whichever balance the caller passed in.
        return new TransactionResult(status, BigDecimal.ZERO, balance);
    }
}
