/*
 * Tests how balances are persisted. The files involved are a balances.dat snapshot and a
 * journal.log of changes since it, and the tests check when each file is written. An autosave
 * writes the snapshot and may move a large journal to data/history. On start, journal lines newer
 * than the snapshot are replayed, and a torn last line is skipped. When the snapshot cannot be
 * read, the plugin stays disabled and leaves the file untouched.
 */
package com.ixvenix.economy.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvenix.economy.ServerTest;
import com.ixvenix.economy.core.EconomyService;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Balances on disk: snapshot, journal, autosave, rotation, crash recovery and a failed load. */
class LedgerTest extends ServerTest {

    private BigDecimal balance(UUID id) { return plugin().economy().balance(id, "coins"); }

    @Test
    void balancesSurviveRestartAutosaveWritesAndJournalRotates() throws Exception {
        Files.createDirectories(data("").toPath());
        // Only the rotation limit is set, to 1 MB, and the other settings are left to the plugin.
        Files.writeString(data("config.yml").toPath(), "storage:\n  journal-rotate-mb: 1\n");
        start();
        UUID alex = server.join("Alex").getUniqueId();
        EconomyService eco = plugin().economy();
        // 13,000 separate deposits produce enough journal lines for the rotation checked after the
        // autosave.
        for (int i = 0; i < 13_000; i++) eco.deposit(alex, "coins", BigDecimal.ONE, "test");
        // Before any autosave the snapshot does not hold the final balance.
        assertFalse(Files.readString(data("data/balances.dat").toPath()).contains("13000.00"));
        // 1200 ticks is 60 s at 20 ticks per second.
        server.tick(1200); // the 60 s autosave
        assertTrue(Files.readString(data("data/balances.dat").toPath()).contains("\tcoins\t13000.00"));
        String[] archives = data("data/history").list();
        // Rotation moved the journal into a single archive and left journal.log empty.
        assertEquals(1, archives.length);
        assertTrue(archives[0].matches("journal-.*-s\\d+\\.log"), archives[0]);
        assertEquals(0, Files.size(data("data/journal.log").toPath()));
        // This withdrawal exists only in the fresh journal, so the restart must replay it: 13000 -
        // 0.5 = 12999.50.
        eco.withdraw(alex, "coins", new BigDecimal("0.5"), "test");
        restart();
        assertEquals(new BigDecimal("12999.50"), balance(alex));
    }

    @Test
    void journalNewerThanTheSnapshotIsReplayedAfterACrash() throws Exception {
        start();
        UUID alex = server.join("Alex").getUniqueId();
        Path snap = data("data/balances.dat").toPath();
        // Kept so it can be written back later, giving a snapshot older than Alex's account and
        // both changes.
        byte[] early = Files.readAllBytes(snap);   // the snapshot taken at start, before Alex
        console("eco give Alex 25");
        console("eco take Alex 5");
        server.stop();
        // as if the server died before its last snapshot, mid-way through writing a line
        Files.write(snap, early);
        // An unfinished line with no newline, as a crash mid-write would leave. Loading has to
        // skip it.
        Files.writeString(data("data/journal.log").toPath(), "99\t17", StandardOpenOption.APPEND);
        start();
        // The replayed journal gives 25 - 5 = 20.00, and the account's name is restored with it.
        assertEquals(new BigDecimal("20.00"), balance(alex));
        assertTrue(server.logLines().stream().anyMatch(l -> l.contains("Recovered")));
        assertEquals("Alex", plugin().economy().accountName(alex).orElseThrow());
    }

    @Test
    void failedLoadLeavesBalancesDatUnchanged() throws Exception {
        start();
        console("eco give " + server.join("Alex").getName() + " 5");
        server.stop();
        Path snap = data("data/balances.dat").toPath();
        // Leaves journal.log in place, so only the unreadable snapshot stops the load.
        Files.writeString(snap, "not a snapshot\n");   // journal.log stays
        start();
        assertFalse(plugin().isEnabled());
        assertTrue(severe().stream().anyMatch(l -> l.contains("Could not load balances")));
        server.stop();
        // Stopping a plugin that failed to load must not rewrite the broken snapshot.
        assertEquals("not a snapshot\n", Files.readString(snap));
    }
}
