/*
 * Evaluates board and line conditions by splitting the text on || and then && without parentheses,
 * resolving placeholders in each operand and comparing the results. test drives the split, single
 * chooses between a comparison and plain truthiness, and compare and num decide between numeric
 * and text ordering.
 */
package com.ixvenix.economy.board;

import org.bukkit.entity.Player;

/**
 * A small expression language for line and board conditions.
 *
 * <ul>
 *   <li>{@code !} negation, {@code &&} and, {@code ||} or</li>
 *   <li>comparison: {@code == != < > <= >=} (numeric when both sides are numbers,
 *       otherwise case-insensitive string comparison)</li>
 *   <li>a bare operand is true unless it is empty, {@code 0}, {@code false},
 *       {@code no}, {@code none}, or the unranked marker {@code -}</li>
 * </ul>
 *
 * <p>Placeholders are resolved in each operand, so every operand is literal
 * text by the time it is compared.
 */
public final class Condition {

    /**
     * Two-character operators are tried first, so a >= b is not split at the >.
     */
    private static final String[] OPS = {">=", "<=", "!=", "==", ">", "<"};

    private Condition() {}

    /** Evaluate {@code expr} for {@code p}. A null or blank condition is true. */
    public static boolean test(Placeholders ph, Player p, String expr) {
        if (expr == null || expr.isBlank()) {
            return true;
        }
        // Split on || first (lower precedence), then && inside each part.
        for (String any : expr.split("\\|\\|")) {
            // a && b || c is read as (a && b) or c; the first group whose parts all pass ends the
            // search with true.
            boolean all = true;
            for (String part : any.split("&&")) {
                if (!single(ph, p, part.trim())) {
                    all = false;
                    break;
                }
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private static boolean single(Placeholders ph, Player p, String e) {
        for (String op : OPS) {
            int i = e.indexOf(op);
            // i > 0 requires text before the operator, so an expression that starts with ! is a
            // negation, not a comparison.
            if (i > 0) {
                String a = ph.apply(p, e.substring(0, i).trim()).trim();
                String b = ph.apply(p, e.substring(i + op.length()).trim()).trim();
                return compare(a, b, op);
            }
        }
        boolean negate = e.startsWith("!");
        String v = ph.apply(p, negate ? e.substring(1).trim() : e).trim();
        // Negation flips truthiness: if x resolves to 0, then !x is true.
        return truthy(v) != negate;
    }

    static boolean truthy(String v) {
        String l = v.toLowerCase(java.util.Locale.ROOT);
        return !l.isEmpty() && !l.equals("0") && !l.equals("false")
                && !l.equals("no") && !l.equals("none") && !l.equals("-");
    }

    private static boolean compare(String a, String b, String op) {
        java.math.BigDecimal na = num(a);
        java.math.BigDecimal nb = num(b);
        // Both sides must parse as numbers for a numeric compare; then 10 > 9 is true, whereas as
        // text "10" sorts before "9".
        int cmp = (na != null && nb != null) ? na.compareTo(nb) : a.compareToIgnoreCase(b);
        return switch (op) {
            case ">=" -> cmp >= 0;
            case "<=" -> cmp <= 0;
            case "!=" -> cmp != 0;
            case "==" -> cmp == 0;
            case ">" -> cmp > 0;
            default -> cmp < 0;
        };
    }

    private static java.math.BigDecimal num(String s) {
        // Tolerate the number formats placeholders produce: commas, currency signs.
        String c = s.replace(",", "").replaceAll("^[^0-9.\\p{L}-]+", "");
        // Commas and leading symbols are dropped, so $1,250.50 reads as 1250.50. Leading letters
        // stay, so Bob12 does not match, nor does a suffix such as 1.2k; the compare falls back to
        // text.
        if (!c.matches("-?\\d+(\\.\\d+)?")) {
            return null;
        }
        return new java.math.BigDecimal(c);
    }
}
