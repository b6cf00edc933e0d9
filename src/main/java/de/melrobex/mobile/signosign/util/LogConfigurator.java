/*
 * Attaches a file-backed handler to the shared STLogger logger, driven by default shared
 * preferences. configLogger reads the enable flag, level and log-folder URI. It then either opens
 * or creates a log file through FileReader and installs one StreamHandler, or removes the current
 * handler. That handler is the only state, and flush, closeLogger and releaseLogConfigurator act
 * on it. log writes an entry and then flushes it immediately.
 */
package de.melrobex.mobile.signosign.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;
import androidx.preference.PreferenceManager;

import de.melrobex.signoapi.api.STLogger;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

public class LogConfigurator {

    private final boolean shouldLogToFile = true;
    /**
     * Only stored and returned here; nothing in this class reads it to decide anything.
     */
    private boolean shouldConfigUpdate = false;
    private StreamHandler streamHandler;
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile LogConfigurator instance;

    public boolean isShouldConfigUpdate() {
        return shouldConfigUpdate;
    }

    public void setShouldConfigUpdate(boolean repositoryUriChanged) {
        this.shouldConfigUpdate = repositoryUriChanged;
    }

    private LogConfigurator() {

    }

    public static LogConfigurator getInstance() {
        if (instance == null) {
            synchronized (LogConfigurator.class) {
                if (instance == null) {
                    instance = new LogConfigurator();
                }
            }
        }
        return instance;
    }

    /**
     * Nothing happens if logging is enabled but the folder URI under repositoryKey is empty. In
     * that case any existing handler stays attached, unlike the disabled case.
     */
    public void configLogger(Context context, String repositoryKey) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isLoggingEnable = sharedPreferences.getBoolean("loggingEnable", false);
        if (isLoggingEnable) {
            String logColderUri = sharedPreferences.getString(repositoryKey, "");
            String loggingLevelString = sharedPreferences.getString("loggingLevel", "1");
            int loggingLevel = 1;
            try {
                // A non-numeric stored level keeps the default of 1, which maps to Level.OFF.
                loggingLevel = Integer.parseInt(loggingLevelString);
            } catch (NumberFormatException ignored) {

            }
            final String finalLogColderUri = logColderUri;
            if (finalLogColderUri.isEmpty()) {
                return;
            }

            setupLogger(context, loggingLevel, finalLogColderUri);

        } else {
            closeLogger();
        }
    }

    /**
     * Static so log can call it without an instance. It does nothing before getInstance or after
     * releaseLogConfigurator.
     */
    public static void flush() {
        if (LogConfigurator.instance != null && instance.streamHandler != null) {
            instance.streamHandler.flush();
        }
    }

    private void setupLogger(Context context, int loggingLevel, String finalLogColderUri) {
        Uri logFolder = Uri.parse(finalLogColderUri);
        setLoggerHandler(context, logFolder, loggingLevel);
        // Both the logger and its handler get the same Level, so neither one filters more than the
        // other.
        setLogLevel(loggingLevel);
    }

    private void setLogLevel(int loggingLevel) {
        final Logger logger = STLogger.getLogger();
        Level logLevel = getLogLevel(loggingLevel);
        logger.setLevel(logLevel);
    }

    private void setLoggerHandler(Context context, Uri logFolder, int loggingLevel) {
        String appName = CommonUtils.Companion.getAppName(context);
        String logFilePrefix = appName + "-";
        OutputStream outputStream = null;
        // A file whose name starts with appName plus "-" is appended to. Otherwise a new
        // timestamped file is created, so restarts reuse one file.
        DocumentFile logFileUri = FileReader.Companion.getExistingLogFile(context, logFolder, logFilePrefix);
        if (logFileUri != null) {
            outputStream = FileReader.Companion.getOutputStreamOfDocumentFile(context, logFileUri.getUri());
        } else {
            String logFileName = generateLogFileName(context);
            outputStream = FileReader.Companion.createLogFileAndGetOutputStream(
                    context, logFolder, logFileName);
        }

        if (outputStream != null) {
            try {
                // The previous handler is closed and detached first, so only one handler from this
                // class is on the logger. Any failure is swallowed and leaves logging without a
                // file handler.
                closeLogger();
                initAndConfigStreamHandler(outputStream, loggingLevel);
            } catch (Exception ignored) {

            }
        }
    }

    private void initAndConfigStreamHandler(OutputStream outputStream,
            int loggingLevel) {
        streamHandler = new StreamHandler(outputStream, new SimpleFormatter());
        Level level = getLogLevel(loggingLevel);
        streamHandler.setLevel(level);
        STLogger.getLogger().addHandler(streamHandler);
    }

    /**
     * Maps 1 to OFF, 2 to WARNING, and 3 to ALL. Any other value, such as 0 or 5, also gives ALL.
     */
    private static Level getLogLevel(int loggingLevel) {
        Level level;
        switch (loggingLevel) {
            case 1:
                level = Level.OFF;
                break;
            case 2:
                level = Level.WARNING;
                break;
            case 3:
                level = Level.ALL;
                break;
            default:
                level = Level.ALL;
        }
        return level;
    }

    /**
     * Produces appName, a dash, and the time as year-month-day-hour-minute-second. This matches
     * the prefix that setLoggerHandler searches for.
     */
    private static String generateLogFileName(Context context) {
        String appName = CommonUtils.Companion.getAppName(context);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault());
        Date now = new Date();
        return appName + "-" + formatter.format(now);
    }

    /**
     * The handler is flushed before closing so buffered records reach the file. It is set to null
     * so flush and later closes skip it.
     */
    private void closeLogger() {
        if (streamHandler != null) {
            streamHandler.flush();
            streamHandler.close();
            STLogger.getLogger().removeHandler(streamHandler);
            streamHandler = null;
        }
    }

    /**
     * Clearing instance makes the next getInstance build a new configurator, with
     * shouldConfigUpdate reset to false.
     */
    public void releaseLogConfigurator() {
        closeLogger();
        instance = null;
    }

     /**
      * Flushing after each entry makes the StreamHandler write the record to the file right away
      * instead of buffering it.
      */
     public static void log(Logger logger, Level level, String log) {
        logger.log(level, log);
        flush();
     }

}
