/*
 * Exposes a build-time string from the native datetimeprovider library.
 */
package de.melrobex.datetimeprovider;

public class DateTimeProvider {
    static {
        System.loadLibrary("datetimeprovider");
    }

    public native String getBuildTime();

}
