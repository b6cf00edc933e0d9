/*
 * Stand-in for the native libdatetimeprovider behind de.melrobex.datetimeprovider.DateTimeProvider (its
 * JNI getBuildTime()). A Robolectric shadow that answers the app's real build time, written by the build
 * (android-res.sh) into the class path as de/melrobex/datetimeprovider/build-time in the C
 * __DATE__ __TIME__ form "MMM dd yyyy HH:mm:ss" that licence.LicenceFileInterpreter parses. The native
 * library load of the static initializer is left out. Registered in src/test/resources/robolectric.properties.
 */
package de.melrobex.datetimeprovider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@Implements(DateTimeProvider.class)
public class ShadowDateTimeProvider {

    private static final String BUILD_TIME = "build-time";

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected String getBuildTime() {
        try (InputStream in = DateTimeProvider.class.getResourceAsStream(BUILD_TIME)) {
            if (in == null) {
                throw new IllegalStateException("The build time was not written by the build: " + BUILD_TIME);
            }
            return new String(in.readAllBytes(), StandardCharsets.US_ASCII).trim();
        } catch (IOException e) {
            throw new IllegalStateException("The build time could not be read", e);
        }
    }
}
