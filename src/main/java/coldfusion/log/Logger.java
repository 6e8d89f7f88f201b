/*
 * Writes log entries by category. getLogger hands out one cached Logger per name, and each level
 * method calls log, which drops entries below the current level. log formats one CSV line plus any
 * stack trace and passes the text to write, which appends it to the category's file. The level and
 * the log folder are looked up on every entry, so changes take effect without a restart.
 */
package coldfusion.log;

import coldfusion.server.CFService;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A log category (such as coldfusion.application) writing to its own file in the server's logs
 * folder (logs under the server root, see CFService): the category's name without the
 * "coldfusion." prefix, plus ".log" (application.log, server.log...). Each entry is one line of
 * quoted, comma-separated fields: severity, thread, date, time and message; a throwable's stack
 * trace follows it. Entries below the level (system property coldfusion.log.level: DEBUG, INFO,
 * WARN or ERROR; INFO by default) are dropped.
 */
public class Logger
{
    /**
     * Levels are ordered by severity and double as indexes into LEVEL_NAMES.
     */
    public static final int DEBUG = 0;
    public static final int INFO = 1;
    public static final int WARN = 2;
    public static final int ERROR = 3;

    private static final String[] LEVEL_NAMES = { "DEBUG", "INFO", "WARN", "ERROR" };
    private static final Map<String, Logger> loggers = new ConcurrentHashMap<>();

    private final String name;
    private final String fileName;

    private Logger(String name, String fileName)
    {
        this.name = name;
        this.fileName = fileName;
    }

    public static Logger getLogger(String name)
    {
        // computeIfAbsent gives every caller of one name the same Logger, so its synchronized
        // write keeps their entries from interleaving.
        return loggers.computeIfAbsent(name, n -> new Logger(n, fileNameOf(n)));
    }

    /** The log file of a category: coldfusion.x writes x.log; the RAG audit log has its own name. */
    static String fileNameOf(String name)
    {
        if (CFLogs.PREFIX_RAGAUDIT_LOG.equals(name))
            return CFLogs.RAGAUDIT_LOG_FILE;
        String base = name.startsWith("coldfusion.") ? name.substring("coldfusion.".length()) : name;
        // Characters other than letters, digits, dot, underscore and hyphen become underscores, so
        // coldfusion.my app gives my_app.log.
        return base.replaceAll("[^A-Za-z0-9._-]", "_") + ".log";
    }

    /** The folder the log files are in. */
    public static File getLogDirectory()
    {
        return new File(CFService.getPath() + "logs");
    }

    /** The current level: entries of lower severity are dropped. */
    public static int getLevel()
    {
        // Read on every call; WARNING is accepted for WARN, and any other unknown value falls back
        // to INFO.
        String level = System.getProperty("coldfusion.log.level", "INFO").trim().toUpperCase(Locale.ROOT);
        for (int i = 0; i < LEVEL_NAMES.length; i++) {
            if (LEVEL_NAMES[i].equals(level) || (level.equals("WARNING") && i == WARN))
                return i;
        }
        return INFO;
    }

    public File getLogFile()
    {
        return new File(getLogDirectory(), fileName);
    }

    public boolean isDebugEnabled()
    {
        return getLevel() <= DEBUG;
    }

    public void debug(Object message)
    {
        log(DEBUG, message, null);
    }

    public void debug(Object message, Throwable t)
    {
        log(DEBUG, message, t);
    }

    public void info(Object message)
    {
        log(INFO, message, null);
    }

    public void info(Object message, Throwable t)
    {
        log(INFO, message, t);
    }

    public void warn(Object message)
    {
        log(WARN, message, null);
    }

    public void warn(Object message, Throwable t)
    {
        log(WARN, message, t);
    }

    public void error(Object message)
    {
        log(ERROR, message, null);
    }

    public void error(Object message, Throwable t)
    {
        log(ERROR, message, t);
    }

    private void log(int level, Object message, Throwable t)
    {
        // With the default INFO level, debug entries return here before any formatting.
        if (level < getLevel())
            return;
        Date now = new Date();
        StringBuilder line = new StringBuilder();
        // New SimpleDateFormat instances are made for each entry, since that class keeps mutable
        // state and log itself isn't synchronized.
        line.append(quote(LEVEL_NAMES[level])).append(',')
            .append(quote(Thread.currentThread().getName())).append(',')
            .append(quote(new SimpleDateFormat("MM/dd/yy", Locale.US).format(now))).append(',')
            .append(quote(new SimpleDateFormat("HH:mm:ss", Locale.US).format(now))).append(',')
            .append(quote(String.valueOf(message)))
            .append(System.lineSeparator());
        if (t != null) {
            StringWriter trace = new StringWriter();
            t.printStackTrace(new PrintWriter(trace));
            // The stack trace goes after the quoted line as it is, unquoted and on its own lines.
            line.append(trace);
        }
        write(line.toString());
    }

    private static String quote(String s)
    {
        // Inner quotes are doubled and line breaks become spaces, so say "hi" is written as "say
        // ""hi""" and the entry stays on one line.
        return '"' + s.replace("\"", "\"\"").replace("\r", " ").replace("\n", " ") + '"';
    }

    private synchronized void write(String text)
    {
        File file = getLogFile();
        try {
            // The logs folder is created, if needed, on every write.
            Files.createDirectories(file.getParentFile().toPath());
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ex) {
            // If the file can't be written, the entry goes to standard error, prefixed with the
            // category name, instead of being lost.
            System.err.print("[" + name + "] " + text);
        }
    }
}
