/*
 * Wraps java.util.logging in one static logger that writes timestamped lines to the console, to
 * rotating files under the app's files directory, or to both. A Builder collects the handlers and
 * a formatter, and init attaches them to a fresh anonymous logger. Until init has run, d and e
 * drop messages silently, so init must come before any logging that should be kept.
 */
package co.evrato.mercury;

import android.content.Context;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class MLog
{
    public static Logger logger;

    /**
     * Each record becomes a short date and time, the level name, the message and a line separator,
     * followed by the stack trace of any attached throwable. The date, args and pattern fields are
     * reused across calls, so format is synchronized to stop concurrent records from overwriting
     * each other's timestamp.
     */
    static public class SimpleFormatter extends Formatter {
        public Date date = new Date();
        public Object[] args = new Object[1];
        public String lineSeparator = System.getProperty("line.separator");
        public MessageFormat messageFormat;

        @Override
        public synchronized String format(LogRecord record) {
            StringBuffer sb = new StringBuffer();
            date.setTime(record.getMillis());
            args[0] = date;
            StringBuffer text = new StringBuffer();
            // The pattern is built on the first format call and reused after that.
            if (messageFormat == null) {
                messageFormat = new MessageFormat("{0,date,short} {0,time} ");
            }
            messageFormat.format(args, text, null);
            sb.append(text);


            String message = formatMessage(record);
            sb.append(record.getLevel().getName());
            sb.append(" ");
            sb.append(message);
            sb.append(lineSeparator);
            // If printing the trace fails, the exception is ignored and the line is still returned
            // without the trace.
            if (record.getThrown() != null) {
                try {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    record.getThrown().printStackTrace(pw);
                    pw.close();
                    sb.append(sw.toString());
                } catch (Exception ex) {
                }
            }
            return sb.toString();
        }
    }

    static public class Builder {
        public ConsoleHandler consoleHandler;
        public FileHandler fileHandler;
        /**
         * Passing null to format leaves the handlers with their own default formatter, because
         * init skips setFormatter when it is null.
         */
        public Formatter formatter = new SimpleFormatter();

        public Builder console() {
            consoleHandler = new ConsoleHandler();
            return this;
        }

        public Builder file(Context context) throws Exception {
            String logsFolderPath = getLogsFolderPath(context);
            new File(logsFolderPath).mkdirs();

            // Keeps up to 3 files of 3 * 1024 * 1024 = 3,145,728 bytes each and appends across
            // restarts; with a count above one and no %g in the pattern, FileHandler adds a
            // generation number to the file name.
            return file(logsFolderPath + File.separator + "log.txt", 3 * 1024 * 1024, 3, true);
        }

        public Builder format(Formatter formatter) {
            this.formatter = formatter;
            return this;
        }

        public Builder file(String pattern, int limit, int count, boolean append) throws Exception {
            this.fileHandler = new FileHandler(pattern, limit, count, append);
            return this;
        }
    }

    static public void init(Builder builder) {
        // Each call replaces the logger with a new anonymous one that carries only this builder's
        // handlers.
        logger = Logger.getAnonymousLogger();

        // Without this, records would also reach the root logger's own handler and could print
        // twice.
        logger.setUseParentHandlers(false);

        if(builder.consoleHandler != null) {
            if(builder.formatter != null) {
                builder.consoleHandler.setFormatter(builder.formatter);
            }
            logger.addHandler(builder.consoleHandler);
        }

        if(builder.fileHandler != null) {
            if(builder.formatter != null) {
                builder.fileHandler.setFormatter(builder.formatter);
            }
            logger.addHandler(builder.fileHandler);
        }
    }

    /**
     * d logs at INFO and e logs at SEVERE, each joining the tag and the message with one space.
     */
    public static void d(String tag, String message) {
        if(logger != null) {
            logger.info(tag + " " + message);
        }
    }

    public static void e(String tag, String message) {
        if(logger != null) {
            logger.severe(tag + " " + message);
        }
    }

    public static String getLogsFolderPath(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/logs";
    }
}
