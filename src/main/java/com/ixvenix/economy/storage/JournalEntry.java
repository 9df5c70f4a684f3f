/*
 * Represents one journal line as an immutable record and converts it to and from tab-separated
 * text. The factories create entries with seq 0 and the current time, the ledger numbers them with
 * withSeq before toLine writes them, and parse turns a line back into an entry or null.
 */
package com.ixvenix.economy.storage;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * One line of the journal. The journal is append-only; its entries are the source of truth between
 * snapshots, and every balance-affecting entry carries the resulting balance ({@code after}), so a
 * replay only has to apply the latest value per account and currency.
 *
 * <p>On disk a line is tab-separated:
 * {@code seq ◦ time ◦ kind ◦ account ◦ currency ◦ after ◦ delta ◦ other ◦ reason}. {@code kind} is a
 * transfer kind for balance lines, or {@code NAME} for a name record where the player's name is
 * stored in {@code reason}. Tabs/newlines in the reason are replaced before writing, so the line
 * format cannot be broken by weird input.
 */
public record JournalEntry(long seq, long time, String kind, UUID account, String currency,
                           BigDecimal after, BigDecimal delta, UUID other, String reason) {

    /**
     * Written in place of an absent other account, a name record's currency, and a null or empty
     * reason; parse turns it back into a null other account.
     */
    static final String NONE = "-";

    /** A committed balance change for one account. */
    public static JournalEntry balance(String kind, UUID account, String currency, BigDecimal after,
                                       BigDecimal delta, UUID other, String reason) {
        return new JournalEntry(0, System.currentTimeMillis(), kind, account, currency, after, delta, other, reason);
    }

    /** A name record so a snapshot knows the name of anyone it holds a balance for. */
    public static JournalEntry name(UUID account, String name) {
        return new JournalEntry(0, System.currentTimeMillis(), "NAME", account, NONE, BigDecimal.ZERO,
                BigDecimal.ZERO, null, name);
    }

    JournalEntry withSeq(long newSeq) {
        return new JournalEntry(newSeq, time, kind, account, currency, after, delta, other, reason);
    }

    String toLine() {
        return seq + "\t" + time + "\t" + kind + "\t" + account + "\t" + currency + "\t"
                + after.toPlainString() + "\t" + delta.toPlainString() + "\t"
                + (other == null ? NONE : other.toString()) + "\t" + clean(reason);
    }

    static JournalEntry parse(String line) {
        // The split limit of 9 keeps any extra tab inside the last field rather than making more
        // fields; a line cut short with fewer than 9 fields yields null.
        String[] p = line.split("\t", 9);
        if (p.length != 9) return null;
        // NumberFormatException from the longs or decimals and a bad UUID both extend
        // IllegalArgumentException, so this one catch covers every malformed field.
        try {
            return new JournalEntry(Long.parseLong(p[0]), Long.parseLong(p[1]), p[2],
                    UUID.fromString(p[3]), p[4], new BigDecimal(p[5]), new BigDecimal(p[6]),
                    NONE.equals(p[7]) ? null : UUID.fromString(p[7]), p[8]);
        } catch (IllegalArgumentException e) {
            return null; // torn last line from a crash, or hand-damaged file
        }
    }

    /**
     * For example a reason "a\tb" is written as "a b", and a null or empty reason is written as
     * "-" and reads back as "-".
     */
    private static String clean(String s) {
        return s == null || s.isEmpty()
                ? NONE
                : s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
    }
}
