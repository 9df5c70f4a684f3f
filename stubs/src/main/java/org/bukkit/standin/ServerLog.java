/* Stand-in server internals (not API): the console log, every JUL record printed to stdout as "[LEVEL] message" and kept. */
package org.bukkit.standin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public final class ServerLog extends Handler {
    private final List<String> lines = new ArrayList<>();
    private final Formatter text = new Formatter() {
        @Override public String format(LogRecord r) { return formatMessage(r); }
    };

    /** Makes this the only handler of the root logger (a previous server's handler goes). */
    public void install(Logger server) {
        Logger root = Logger.getLogger("");
        for (Handler h : root.getHandlers()) root.removeHandler(h);
        root.addHandler(this);
        root.setLevel(Level.INFO);
        server.setLevel(Level.INFO);
    }

    @Override
    public void publish(LogRecord r) {
        if (!isLoggable(r)) return;
        StringBuilder sb = new StringBuilder("[").append(r.getLevel().getName()).append("] ").append(text.formatMessage(r));
        if (r.getThrown() != null) {
            StringWriter w = new StringWriter();
            r.getThrown().printStackTrace(new PrintWriter(w));
            sb.append(System.lineSeparator()).append(w.toString().stripTrailing());
        }
        String line = sb.toString();
        synchronized (lines) { lines.add(line); }
        System.out.println(line);
    }

    public List<String> lines() {
        synchronized (lines) { return new ArrayList<>(lines); }
    }

    @Override public void flush() { System.out.flush(); }

    @Override public void close() { }
}
