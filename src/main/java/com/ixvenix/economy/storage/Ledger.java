/*
 * Persists balances as a snapshot file plus an append-only text journal, and rebuilds the
 * in-memory maps from them at startup. load must run first: it reads the snapshot, replays newer
 * journal entries through apply, sets the sequence counter and opens the journal writer. After
 * that, append, rotateIfLarge and close share that writer under the object's lock. append numbers
 * each batch from the counter, and currentSeq tags a snapshot written by writeSnapshot so later
 * replays skip entries it already holds. replayFiles picks the archives, oldest first, that load
 * and history read, and each archive's name carries its last seq for that choice.
 */
package com.ixvenix.economy.storage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Durable storage for Botched Economy: a write-ahead journal of committed transactions plus a
 * snapshot of all balances.
 *
 * <ul>
 *   <li>{@link #append} writes a batch of entries on consecutive seq lines and, if configured, syncs
 *       the file before returning. A crash mid-write leaves behind at most a torn final line, which
 *       {@link JournalEntry#parse} rejects and replay skips.</li>
 *   <li>{@link #load} replays journal archives plus the live journal on top of the snapshot, so
 *       changes made after the last snapshot are not lost.</li>
 *   <li>The journal is plain text, one tab-separated entry per line.</li>
 * </ul>
 *
 * <p>Files (all in the data directory): {@code balances.dat} (snapshot), {@code journal.log} (live,
 * append-only), {@code history/} (rotated archives, name sort = oldest first).
 */
public final class Ledger {

    /**
     * The snapshot's first line is this prefix followed by the seq it covers; for example "seq=42"
     * means entries 1 to 42 are already in the balances.
     */
    private static final String SNAPSHOT_HEADER = "#BotchedEconomy snapshot seq=";
    /** Journal archives searched by {@link #history} (the most recent ones), and legacy archives replayed. */
    private static final int ARCHIVES_TO_REPLAY = 3;

    private final Path snapshotFile, journalFile, archiveDir;
    private final Logger log;
    private final boolean fsync;

    private FileOutputStream journalStream; // kept for fsync and for closing after a failure
    private Writer journal;                 // null once closed (post-shutdown appends must fail)
    /**
     * Last sequence number handed out; load sets it from the highest replayed seq, and append
     * advances it only after a batch has been written.
     */
    private long seq;

    public Ledger(Path dataDir, Logger log, boolean fsync) {
        this.snapshotFile = dataDir.resolve("balances.dat");
        this.journalFile = dataDir.resolve("journal.log");
        this.archiveDir = dataDir.resolve("history");
        this.log = log;
        this.fsync = fsync;
    }

    /**
     * Loads the last snapshot, replays the journal archives and the live journal on top (only
     * entries past the snapshot's seq, so nothing is applied twice), and opens the journal for
     * appending. Unreadable lines in the live journal are skipped with a warning.
     */
    public synchronized Loaded load() throws IOException {
        Files.createDirectories(archiveDir);
        Map<UUID, String> names = new HashMap<>();
        Map<UUID, Map<String, BigDecimal>> balances = new HashMap<>();
        // Stays 0 when there is no snapshot, so every journal entry with seq 1 or more is
        // replayed.
        long snapSeq = 0;

        if (Files.exists(snapshotFile)) {
            try (BufferedReader r = Files.newBufferedReader(snapshotFile, StandardCharsets.UTF_8)) {
                String header = r.readLine();
                if (header == null || !header.startsWith(SNAPSHOT_HEADER))
                    throw new IOException("balances.dat has an unknown format");
                // A header number that does not parse makes load throw, whereas a bad body line is
                // only skipped with a warning.
                snapSeq = Long.parseLong(header.substring(SNAPSHOT_HEADER.length()).trim());
                String line;
                while ((line = r.readLine()) != null) {
                    // "A" lines hold account and name, and "B" lines hold account, currency and
                    // amount; other prefixes or field counts are ignored without a warning.
                    String[] p = line.split("\t");
                    try {
                        if (p.length == 3 && p[0].equals("A")) {
                            names.put(UUID.fromString(p[1]), p[2]);
                        } else if (p.length == 4 && p[0].equals("B")) {
                            balances.computeIfAbsent(UUID.fromString(p[1]), k -> new HashMap<>())
                                    .put(p[2], new BigDecimal(p[3]));
                        }
                    } catch (IllegalArgumentException e) {
                        log.warning("Skipping bad line in balances.dat: " + line);
                    }
                }
            }
        }

        // Starting at snapSeq means an empty journal leaves the counter where the snapshot ended,
        // so new entries continue after it.
        long maxSeq = snapSeq;
        int replayed = 0;
        for (Path file : replayFiles(snapSeq)) {
            for (JournalEntry e : read(file)) {
                if (e.seq() <= snapSeq) continue; // already inside the snapshot
                // Entries are applied in file order, so for each account and currency the last one
                // read wins; this depends on replayFiles returning files oldest first.
                apply(e, names, balances);
                maxSeq = Math.max(maxSeq, e.seq());
                replayed++;
            }
        }
        if (replayed > 0) log.info("Recovered " + replayed + " transactions from the journal.");
        this.seq = maxSeq;
        // Opening after replay means the trailing-newline repair in openJournal runs before any
        // new line is appended.
        openJournal();
        return new Loaded(names, balances);
    }

    private static void apply(JournalEntry e, Map<UUID, String> names,
                              Map<UUID, Map<String, BigDecimal>> balances) {
        // Balance entries carry the resulting amount, so apply sets the value rather than adding
        // delta; applying the same entry twice gives the same result.
        if (e.kind().equals("NAME")) {
            names.put(e.account(), e.reason());
        } else {
            names.putIfAbsent(e.account(), e.account().toString()); // placeholder until a name record
            balances.computeIfAbsent(e.account(), k -> new HashMap<>()).put(e.currency(), e.after());
        }
    }

    /**
     * Appends a commit as one batch: assigns consecutive sequence numbers, writes all lines, flushes
     * and syncs once (if fsync is enabled). On a write error the batch's lines are cut off, the
     * journal is reopened, the sequence counter is not advanced and the exception propagates; the
     * caller must not touch memory.
     *
     * @return the entries with their sequence numbers filled in
     */
    public synchronized List<JournalEntry> append(List<JournalEntry> entries) throws IOException {
        if (journal == null) throw new IOException("The economy is shut down (journal closed)");
        List<JournalEntry> numbered = new ArrayList<>(entries.size());
        StringBuilder sb = new StringBuilder();
        // Counts in a local so seq is untouched if the write fails; for example seq 10 and three
        // entries gives seqs 11, 12 and 13, and seq becomes 13 only afterwards.
        long next = seq;
        for (JournalEntry e : entries) {
            JournalEntry n = e.withSeq(++next);
            numbered.add(n);
            sb.append(n.toLine()).append('\n');
        }
        // Where the file ended before this batch, so a failed batch can be cut off again.
        long before = journalStream.getChannel().size();
        try {
            // All lines go out in one write, so a batch is flushed and synced together; an empty
            // list writes nothing and leaves seq unchanged.
            journal.write(sb.toString());
            journal.flush(); // out of the Buffered*'s buffer...
            if (fsync) journalStream.getFD().sync(); // ...and onto the disk before we count it done
        } catch (IOException e) {
            // Lines that reached the file are cut off, so replay never applies a batch reported as
            // failed and the next batch's seqs appear only once.
            try { journalStream.getChannel().truncate(before); } catch (IOException ignored) { }
            reopenAfterFailure();
            throw e;
        }
        // Reached only when the write, the flush and the optional sync have all succeeded.
        seq = next;
        return numbered;
    }

    /** Last sequence number handed out — used to tag a snapshot so replay knows what it contains. */
    public synchronized long currentSeq() {
        return seq;
    }

    /**
     * Rolls the live journal into {@code history/} once it has grown to {@code maxBytes} or more.
     */
    public synchronized void rotateIfLarge(long maxBytes) throws IOException {
        // Files.size throws if journal.log is missing; after load, openJournal has created it.
        if (Files.size(journalFile) < maxBytes) return;
        // Closing first flushes, and syncs if enabled, so the archive holds every buffered line
        // before it is moved.
        closeJournal();
        // The millisecond stamp makes archive names sort oldest first as text, which replayFiles
        // relies on.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date());
        // A fresh journal.log is opened and seq keeps counting, so its first line continues after
        // the archive's last seq. It is reopened even when the move fails, so appends go on.
        try {
            // The last seq assigned in the archive is in the name, so replay can skip archives
            // that the snapshot already covers without reading them.
            Files.move(journalFile, archiveDir.resolve("journal-" + stamp + "-s" + seq + ".log"));
        } finally {
            openJournal();
        }
    }

    /** The last seq carried by an archive's name, or {@code -1} for files without one. */
    static long archiveSeq(Path p) {
        String n = p.getFileName().toString();
        // For a name ending "-s120.log", i points at "-s" and the digits before ".log" give 120;
        // anything else there gives -1.
        int i = n.lastIndexOf("-s");
        if (i < 0 || !n.endsWith(".log")) return -1;
        try {
            return Long.parseLong(n.substring(i + 2, n.length() - 4));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Writes the given state to {@code balances.dat} via a temp file and a rename (atomic where the
     * file system supports it). Call only at a consistent moment, with every commit up to
     * {@code atSeq} applied to {@code balances}.
     */
    public void writeSnapshot(long atSeq, Map<UUID, String> names, Map<UUID, Map<String, BigDecimal>> balances)
            throws IOException {
        // The temp file sits beside the target so the rename stays in one directory; if a crash
        // happens while writing, the old balances.dat stays intact.
        Path tmp = snapshotFile.resolveSibling("balances.dat.tmp");
        try (BufferedWriter w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
            // load compares against this atSeq and skips every entry up to it, so an atSeq above
            // what balances actually hold would make replay skip those commits.
            w.write(SNAPSHOT_HEADER + atSeq + "\n");
            for (Map.Entry<UUID, String> n : names.entrySet())
                w.write("A\t" + n.getKey() + "\t" + n.getValue() + "\n");
            for (Map.Entry<UUID, Map<String, BigDecimal>> a : balances.entrySet())
                for (Map.Entry<String, BigDecimal> b : a.getValue().entrySet())
                    w.write("B\t" + a.getKey() + "\t" + b.getKey() + "\t" + b.getValue().toPlainString() + "\n");
        }
        try {
            Files.move(tmp, snapshotFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            Files.move(tmp, snapshotFile, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * The newest {@code limit} balance-affecting entries for an account, newest first, read from disk
     * across the most recent archives plus the live journal. The lock is held only while the file
     * list is gathered.
     */
    public List<JournalEntry> history(UUID account, int limit) throws IOException {
        // Files are read oldest first and each match is pushed to the front, so the deque stays
        // newest first; beyond limit the oldest is dropped from the back. For example, limit 2 and
        // matches e1, e2, e3 leave [e3, e2].
        Deque<JournalEntry> found = new ArrayDeque<>();
        List<Path> files;
        synchronized (this) {
            // With -1 no archive is skipped by seq, but only the newest few are read, so older
            // history is not returned.
            files = replayFiles(-1); // recent archives + journal.log
        }
        for (Path file : files) {
            List<JournalEntry> entries;
            // A rotation moved the live journal into history/ while the list was read; start over
            // with the new list, which holds it under its archive name.
            try { entries = read(file); } catch (NoSuchFileException moved) { return history(account, limit); }
            for (JournalEntry e : entries) {
                if (!e.account().equals(account) || e.kind().equals("NAME")) continue;
                found.addFirst(e);
                if (found.size() > limit) found.removeLast();
            }
        }
        return new ArrayList<>(found);
    }

    /** Flush and close the journal. Further appends fail (used at shutdown). */
    public synchronized void close() {
        try {
            closeJournal();
        } catch (IOException e) {
            log.severe("Could not close journal: " + e.getMessage());
        }
    }

    // --- internals ---------------------------------------------------------------------------

    /** The journal files to read, oldest first, ending with the live journal. Archives without a seq
     *  in the name are limited to the newest {@value #ARCHIVES_TO_REPLAY}. With {@code snapSeq >= 0}
     *  every numbered archive with a last-seq past it is included; with {@code snapSeq < 0} (history)
     *  only the newest {@value #ARCHIVES_TO_REPLAY} numbered archives are. */
    private List<Path> replayFiles(long snapSeq) throws IOException {
        List<Path> numbered = new ArrayList<>();
        List<Path> legacy = new ArrayList<>();
        if (Files.isDirectory(archiveDir)) {
            try (Stream<Path> s = Files.list(archiveDir)) {
                s.filter(p -> p.getFileName().toString().startsWith("journal-"))
                        .sorted() // oldest-first with the timestamped naming
                        .forEach(p -> {
                            long last = archiveSeq(p);
                            // Legacy archives carry no seq in the name, so they cannot be skipped
                            // by seq and are always candidates.
                            if (last < 0) legacy.add(p);
                            else if (snapSeq < 0 || last > snapSeq) numbered.add(p);
                        });
            }
        }
        // Only the last three legacy archives in name order are kept, and they go before all the
        // numbered ones.
        List<Path> files = new ArrayList<>(
                legacy.size() > ARCHIVES_TO_REPLAY ? legacy.subList(legacy.size() - ARCHIVES_TO_REPLAY, legacy.size())
                        : legacy);
        if (snapSeq < 0 && numbered.size() > ARCHIVES_TO_REPLAY) {
            files.addAll(numbered.subList(numbered.size() - ARCHIVES_TO_REPLAY, numbered.size()));
        } else {
            files.addAll(numbered); // replay needs every archive past the snapshot
        }
        // The live journal always comes last because it holds the newest entries.
        if (Files.exists(journalFile)) files.add(journalFile);
        return files;
    }

    /** Reads a journal file, skipping unparsable lines (with a warning for the live journal). */
    private List<JournalEntry> read(Path file) throws IOException {
        List<JournalEntry> out = new ArrayList<>();
        try (BufferedReader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            String line;
            while ((line = r.readLine()) != null) {
                // Blank lines are skipped without a warning.
                if (line.isBlank()) continue;
                JournalEntry e = JournalEntry.parse(line);
                if (e == null) {
                    // Typically the torn last line of the live journal after a crash.
                    if (file.equals(journalFile)) log.warning("Skipping unreadable journal line (likely from a crash; that change was never applied).");
                    continue;
                }
                out.add(e);
            }
        }
        return out.isEmpty() ? Collections.emptyList() : out;
    }

    private void openJournal() throws IOException {
        // Make sure the file ends with a newline before we append (a crash may have left a torn line
        // with no '\n'; without this, the next entry would be fused onto it and lost to the skip).
        if (Files.exists(journalFile) && Files.size(journalFile) > 0) {
            try (var raf = new RandomAccessFile(journalFile.toFile(), "rw")) {
                // Reads the last byte; if it is not a newline one is added, so a torn fragment
                // stays on its own line and parse rejects only that line.
                raf.seek(raf.length() - 1);
                if (raf.read() != '\n') {
                    raf.seek(raf.length());
                    raf.write('\n');
                }
            }
        }
        // Append mode keeps the existing lines, and the stream is held apart from the writer so
        // its file descriptor can be synced.
        journalStream = new FileOutputStream(journalFile.toFile(), true);
        journal = new BufferedWriter(new OutputStreamWriter(journalStream, StandardCharsets.UTF_8));
    }

    private void reopenAfterFailure() {
        // Best effort: a failed write or sync leaves the stream in a bad state; close it and reopen
        // so that (once the disk recovers) payments work again.
        try {
            if (journalStream != null) journalStream.close();
        } catch (IOException ignored) {
        }
        // journal is cleared before reopening, so if openJournal fails, append throws its
        // shut-down IOException instead of writing to the broken stream.
        journal = null;
        journalStream = null;
        try {
            openJournal();
        } catch (IOException e) {
            log.severe("Could not reopen the journal; payments will fail until the disk problem is fixed: " + e.getMessage());
        }
    }

    private void closeJournal() throws IOException {
        // The null check makes repeated closes harmless; closing the BufferedWriter also closes
        // journalStream beneath it.
        if (journal != null) {
            journal.flush();
            if (fsync) journalStream.getFD().sync();
            journal.close();
            // From here append refuses with an IOException until openJournal runs again.
            journal = null;
        }
    }

    /** A loaded snapshot + replayed journal: names and balances, keyed by account uuid. */
    public record Loaded(Map<UUID, String> names, Map<UUID, Map<String, BigDecimal>> balances) {
    }
}
