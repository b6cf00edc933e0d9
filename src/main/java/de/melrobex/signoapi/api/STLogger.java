package de.melrobex.signoapi.api;

import java.util.logging.Logger;

public class STLogger
{
    private static Logger logger = Logger.getLogger("global");

    /**
     * Get the logger.
     *
     * @return The current logger.
     */
    public static Logger getLogger()
    {
        return logger;
    }

    /**
     * Sets a custom Logger inside the SDK.
     *
     * @param logger The logger to set.
     */
    public static void setLogger(Logger logger)
    {
        // Process-wide, with no null check. Classes that fetched the "global" logger themselves
        // keep using that logger.
        STLogger.logger = logger;
    }
}
