package unnamed;

import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Logging of the instrumentor (java.util.logging): one line a message, at the level DTXLogLevel
 * names.
 */
public class LogConfig {

    private static final Logger ROOT = Logger.getLogger("");

    private LogConfig() {
    }

    /** Verbose output prints every message at the level set, one line each. */
    public static void setVerbose(boolean verbose) {
        System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s: %5$s%6$s%n");
        for (Handler handler : ROOT.getHandlers()) {
            ROOT.removeHandler(handler);
        }
        ConsoleHandler handler = new ConsoleHandler();
        handler.setFormatter(new SimpleFormatter());
        handler.setLevel(verbose ? Level.ALL : Level.WARNING);
        ROOT.addHandler(handler);
    }

    /** DTXLogLevel: debug, verbose (or finest), info (default), warning, error. */
    public static void setLevel(String logLevel) {
        Level level = Level.INFO;
        if ("debug".equalsIgnoreCase(logLevel)) {
            level = Level.FINE;
        } else if ("verbose".equalsIgnoreCase(logLevel) || "finest".equalsIgnoreCase(logLevel)) {
            level = Level.FINEST;
        } else if ("warning".equalsIgnoreCase(logLevel)) {
            level = Level.WARNING;
        } else if ("error".equalsIgnoreCase(logLevel)) {
            level = Level.SEVERE;
        }
        ROOT.setLevel(level);
    }
}
