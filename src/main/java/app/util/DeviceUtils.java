package app.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaDrm;
import android.os.Build;
import android.util.Base64;

import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class DeviceUtils {

    private static final Logger logger = Logger.getLogger("global");

    /**
     * Gets the memory class.
     *
     * @param context The context.
     * @return The application's memory class.
     */
    public static int getMemoryClass(Context context) {
        // Returns 0 when the activity service is unavailable, so callers must treat 0 as unknown
        // rather than as a memory limit in megabytes.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return 0;
        }
        return activityManager.getMemoryClass();
    }

    /**
     * Gets the device ID.
     * <p>
     * Falls back to {@link Build#DEVICE} when the DRM device ID is not available.
     *
     * @return The device ID.
     */
    public static String getDeviceId() {
        // Scheme UUID passed to MediaDrm. If the device does not support that scheme, the
        // constructor throws and the Build fallback applies.
        final UUID widevineUuid = new UUID(-0x121074568629b532L, -0x5c37d8232ae2de13L);
        MediaDrm mediaDrm = null;
        String deviceId = null;
        try {
            // Any failure in construction, the property read or encoding falls back to
            // Build.DEVICE, which is shared by every unit of the same model.
            try {
                mediaDrm = new MediaDrm(widevineUuid);
                final byte[] widevineId = mediaDrm.getPropertyByteArray("deviceUniqueId");
                deviceId = Base64.encodeToString(widevineId, Base64.NO_WRAP);
                logger.log(Level.FINEST, "The deviceID is obtained.");
            } catch (Exception e) {
                logger.log(Level.FINEST,
                        "The deviceID is obtained from the Build.");
                deviceId = Build.DEVICE;
            }
        } finally {
            // Null here means the constructor threw, so there is nothing to release.
            if (mediaDrm != null) {
                mediaDrm.close();
            }
        }
        return deviceId;
    }

    /**
     * Converts a {@link RectF} object to a {@link Rect} object.
     *
     * @param rectF The {@link RectF} object.
     * @return The {@link Rect} object.
     */
    public static Rect toRect(RectF rectF) {
        // The casts truncate toward zero rather than rounding: 1.9 becomes 1 and -1.5 becomes -1.
        return new Rect(
                (int) rectF.left,
                (int) rectF.top,
                (int) rectF.right,
                (int) rectF.bottom);
    }

}
