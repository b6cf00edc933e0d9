/*
 * Collects stateless Android helpers for the app's screens: tinting and merging drawables,
 * converting dp to pixels, choosing screen orientation, reading shared document URIs and bitmaps,
 * formatting dates, turning error codes into messages, and hashing the settings password. Most
 * helpers stand alone and read system resources or the passed Context directly. Three pieces of
 * companion state are shared: the cached error-message map, which initErrorsMap must fill before
 * getErrorMessageForCode can return anything but the generic error; the public currentLocale,
 * which convertDateToString overwrites; and the screen density read once when the companion loads.
 * hashPassword and isPasswordMatching share one "salt:hash" format.
 */
package de.melrobex.mobile.signosign.util

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Size
import android.view.MenuItem
import android.view.WindowManager
import android.widget.Button

import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.FragmentActivity

import de.melrobex.mobile.signosign.R

import java.io.FileNotFoundException
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatterBuilder
import java.time.format.SignStyle
import java.time.temporal.ChronoField
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.logging.Level
import java.util.logging.Logger
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * All helpers live in the companion object, so callers use them through the class name and never
 * need an instance.
 */
class CommonUtils {
    companion object {
        private val logger: Logger = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME)
        /**
         * Stays null until initErrorsMap runs; it then maps negative numeric code strings such as
         * "-117" to localized messages resolved at that moment.
         */
        private var errorMessageCodeMap: HashMap<String, String>? = null
        /**
         * Publicly writable and reassigned by convertDateToString on each call, so other readers
         * see the locale from the most recent date formatting.
         */
        var currentLocale = Locale.getDefault()
        /**
         * Salt size in bytes; isPasswordMatching uses it to tell a hashed stored value from a
         * plain one.
         */
        private const val PASSWORD_SALT_LENGTH = 16

        /**
         * Scales the colour's existing alpha rather than replacing it, e.g. alpha 255 with ratio
         * 0.5 gives Math.round(127.5) = 128, while alpha 100 with ratio 0.5 gives 50; the RGB
         * channels stay unchanged.
         */
        fun getColorWithAlpha(color: Int, ratio: Float): Int {
            val newColor: Int
            val alpha: Int = Math.round(Color.alpha(color).times(ratio))
            val r: Int = Color.red(color)
            val g: Int = Color.green(color)
            val b: Int = Color.blue(color)

            newColor = Color.argb(alpha, r, g, b)
            return newColor
        }

        /**
         * Places the tinted copy at the end position of the button, the third of the relative
         * start/top/end/bottom slots.
         */
        fun changeOptionsButtonColor(button: Button, drawable: Drawable?, newColor: Int) {
            button.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    null, null, changeDrawableColor(drawable, newColor),
                    null)
        }

        /**
         * Places the tinted copy in the top slot, above the text; a null button is ignored, but
         * the tinted drawable is still built first.
         */
        fun changeToolbarButtonColor(button: Button?, drawable: Drawable?, newColor: Int) {
            val loadedDrawable: Drawable? = changeDrawableColor(drawable, newColor)
            button?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    null, loadedDrawable, null,
                    null)
        }

        /**
         * Cloning through constantState and then calling mutate gives the filter its own state, so
         * other users of the same resource keep their original colour; a null drawable, or one
         * without constant state, yields null.
         */
        fun changeDrawableColor(drawable: Drawable?, newColor: Int): Drawable? {
            var loadedDrawable: Drawable? = drawable?.constantState?.newDrawable()
            loadedDrawable = loadedDrawable?.mutate()
            // SRC_IN keeps the drawable's alpha shape and replaces every visible pixel's colour
            // with newColor.
            val protectionColor: PorterDuffColorFilter = PorterDuffColorFilter(newColor,
                    PorterDuff.Mode.SRC_IN)
            loadedDrawable?.colorFilter = protectionColor
            return loadedDrawable
        }

        /**
         * The result always has the big drawable's pixel size; both layers are drawn from the
         * top-left corner, so any part of the thin bitmap that reaches past those bounds is
         * clipped.
         */
        fun mergeDrawables(
                context: Context,
                drawableBig: Drawable,
                drawableThin: Drawable
        ): Drawable {
            // Drawables without a backing bitmap are rendered into a new one
            val bitmap1: Bitmap = (drawableBig as? BitmapDrawable)?.bitmap
                    ?: Bitmap.createBitmap(
                            drawableBig.intrinsicWidth,
                            drawableBig.intrinsicHeight,
                            Bitmap.Config.ARGB_8888
                    ).apply {
                        // Bounds must match the canvas before draw, otherwise the drawable paints
                        // at whatever bounds it already had.
                        val canvas = Canvas(this)
                        drawableBig.setBounds(0, 0, canvas.width, canvas.height)
                        drawableBig.draw(canvas)
                    }
            val bitmap2: Bitmap = (drawableThin as? BitmapDrawable)?.bitmap
                    ?: Bitmap.createBitmap(
                            drawableThin.intrinsicWidth,
                            drawableThin.intrinsicHeight,
                            Bitmap.Config.ARGB_8888
                    ).apply {
                        val canvas = Canvas(this)
                        drawableThin.setBounds(0, 0, canvas.width, canvas.height)
                        drawableThin.draw(canvas)
                    }

            // A fresh mutable bitmap is needed because a BitmapDrawable's own bitmap may be
            // immutable, and drawing onto it would change the source.
            val mutableBitmap: Bitmap = Bitmap.createBitmap(
                    bitmap1.width,
                    bitmap1.height, Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(mutableBitmap)
            val def = Paint()
            // Alpha 128 of 255 draws the big layer at about half opacity, so it appears dimmed
            // beneath the thin layer.
            def.alpha = 128
            canvas.drawBitmap(bitmap1, 0f, 0f, def)
            // A null Paint draws the thin layer at full opacity on top.
            canvas.drawBitmap(bitmap2, 0f, 0f, null)
            return BitmapDrawable(context.resources, mutableBitmap)
        }

        /**
         * Uses the system density against the 160 dpi baseline and truncates, e.g. 16 dp at 480
         * dpi gives 16 * 3 = 48 px, and 10.5 dp at 240 dpi gives 15.75, which becomes 15.
         */
        fun convertDpToPixel(dp: Float): Int {
            return (dp * (deviceDensityDpi / 160f)).toInt()
        }

        /**
         * Same formula without truncation, for callers that need fractional pixels.
         */
        fun convertDpToPixelF(dp: Float): Float {
            return dp * (deviceDensityDpi / 160f)
        }

        /**
         * Reads the system-wide configuration, not the app's own, so an app-level night-mode
         * override does not change this result.
         */
        fun isDarkModeEnabled(): Boolean {
            return (Resources.getSystem()
                    .configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        }

        /**
         * Read once when the companion is initialized; later density changes are not picked up by
         * the conversion helpers.
         */
        private val deviceDensityDpi =
                Resources.getSystem().displayMetrics.densityDpi

        @Suppress("DEPRECATION")
        fun getScreenSize(context: Context): Size {
            val windowManager = ContextCompat.getSystemService(context, WindowManager::class.java)
            // From API 30 the size comes from the current window metrics; older versions fall back
            // to the default display's metrics.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val bounds = windowManager?.currentWindowMetrics?.bounds
                Size(
                        bounds?.width()!!,
                        bounds.height()
                )
            } else {
                // If no WindowManager is available on this branch, the metrics stay at their
                // defaults and a 0 by 0 size is returned.
                val displayMetrics = DisplayMetrics()
                windowManager?.defaultDisplay?.getMetrics(displayMetrics)
                Size(displayMetrics.widthPixels, displayMetrics.heightPixels)
            }
        }

        /**
         * Forces landscape only on devices below the large screen layout that are not already in
         * landscape; tablets keep their current orientation.
         */
        fun rotateScreenToLandscape(activity: FragmentActivity) {
            val orientation = Resources.getSystem().configuration.orientation
            if (!isTablet(activity) && orientation != Configuration.ORIENTATION_LANDSCAPE) {
                rotateScreen(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity)
            }
        }

        /**
         * Expects the orientation recorded before the signature step and restores portrait only
         * when it went from portrait to landscape on a non-tablet, which undoes the forced
         * rotation from rotateScreenToLandscape.
         */
        fun rotateScreenToPortrait(activity: FragmentActivity, orientationBeforeSignature: Int) {
            val isOrientationBeforeSignaturePortrait =
                    orientationBeforeSignature == Configuration.ORIENTATION_PORTRAIT
            val orientationAfterSignature = Resources.getSystem().configuration.orientation
            val isOrientationAfterSignatureLandscape =
                    orientationAfterSignature == Configuration.ORIENTATION_LANDSCAPE
            val hasOrientationChanged =
                    isOrientationBeforeSignaturePortrait && isOrientationAfterSignatureLandscape

            if (!isTablet(activity) && hasOrientationChanged)
                rotateScreen(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity)
        }


        /**
         * Setting requestedOrientation locks the activity to that orientation until it is set
         * again.
         */
        private fun rotateScreen(screenOrientation: Int, activity: FragmentActivity) {
            activity.requestedOrientation = screenOrientation
        }

        fun isTablet(context: Context): Boolean {
            val screenSize =
                    context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
            // Large and extra-large layouts count as tablets because the size constants grow with
            // the screen class.
            return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE
        }

        /**
         * Tablets get 330 dp and other devices 300 dp, converted to pixels with the system
         * density.
         */
        fun getPopupWindowWidth(context: Context): Int {
            return if (isTablet(context)) convertDpToPixel(330f) else convertDpToPixel(300f)
        }

        /**
         * VIEW intents carry the document in their data URI, SEND intents carry it in
         * EXTRA_STREAM, and any other action gives null.
         */
        fun getDocumentUriFromIntent(intent: Intent): Uri? {
            return if (intent.action == Intent.ACTION_VIEW) {
                intent.data
            } else if (intent.action == Intent.ACTION_SEND) {
                geUriFromParcelableExtra(intent, Intent.EXTRA_STREAM)
            } else
                null
        }

        /**
         * API 33 and later use the typed getter with Uri::class.java; older versions use the
         * untyped deprecated overload.
         */
        private fun geUriFromParcelableExtra(intent: Intent, parcelableExtra: String): Uri? {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(parcelableExtra, Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra(parcelableExtra)
            }
        }

        /**
         * Returns null when the stream cannot be opened, when the resolver gives no stream, or
         * when decoding fails; the stream is closed after decoding through use.
         */
        fun getBitmapFromUri(uri: Uri, contentResolver: ContentResolver): Bitmap? {
            val options = BitmapFactory.Options()
            // RGB_565 uses 2 bytes per pixel instead of 4 and drops the alpha channel.
            options.inPreferredConfig = Bitmap.Config.RGB_565

            var scannedBitmap: Bitmap? = null

            try {
                scannedBitmap = contentResolver.openInputStream(uri)?.use { stream ->
                    BitmapFactory.decodeStream(
                            stream,
                            null,
                            options
                    )
                }
            } catch (e: FileNotFoundException) {
                LogConfigurator.log(logger, Level.SEVERE, "An error occurred by getting the image: ${e.localizedMessage}")
            }

            return scannedBitmap
        }

        /**
         * Reads the EXIF orientation from the file path, not from the bitmap, so the path must
         * point to the image the bitmap was decoded from.
         */
        fun adjustBitmapOrientationIfNeeded(bitmap: Bitmap, photoPath: String): Bitmap {
            val exifInterface = ExifInterface(photoPath)
            val tag = ExifInterface.TAG_ORIENTATION
            // A missing tag yields 0, which falls into the else branch and leaves the bitmap
            // untouched.
            val orientation = exifInterface.getAttributeInt(tag, 0)
            LogConfigurator.log(logger, Level.FINEST, "Bitmap orientation: $orientation")

            val matrix = Matrix()
            val orientationBitmap: Bitmap
            // Only the three pure rotations are handled; mirrored, transposed and normal
            // orientations return the input bitmap as is.
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> {
                    matrix.postRotate(90f)
                }
                ExifInterface.ORIENTATION_ROTATE_180 -> {
                    matrix.postRotate(180f)
                }
                ExifInterface.ORIENTATION_ROTATE_270 -> {
                    matrix.postRotate(270f)
                }
                else -> {
                    LogConfigurator.log(logger, Level.FINEST, "No bitmap alignment performed: $orientation")
                    return bitmap
                }
            }
            // Creates a new bitmap through the matrix with filtering on; for 90 and 270 degrees
            // the result has width and height swapped.
            orientationBitmap = Bitmap.createBitmap(
                    bitmap, 0, 0,
                    bitmap.width, bitmap.height, matrix, true
            )
            return orientationBitmap
        }

        /**
         * The Date's instant is moved into the device's default time zone before the calendar day
         * is taken, so the same instant can map to different days on different devices.
         */
        @RequiresApi(Build.VERSION_CODES.O)
        fun convertDateToLocalDate(date: Date): LocalDate {
            return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate()
        }

        /**
         * Chooses day and month order and the separator from the default locale's country, then
         * appends the year as four or five digits without a sign, e.g. day 7 and month 3 give
         * "07.03." plus the year in Germany, "03/07/" plus the year in the US, and "07-03-" plus
         * the year elsewhere.
         */
        fun convertDateToString(date: LocalDate): String {
            currentLocale = Locale.getDefault()
            // Matching is on the country code only, so a locale without a country uses the dash
            // pattern.
            val formattedPattern: String = when (currentLocale.country) {
                "DE", "AT", "CH" -> "dd.MM."
                "GB", "IE" -> "dd/MM/"
                "US" -> "MM/dd/"
                else -> "dd-MM-"
            }

            // The year is appended separately from the pattern so its width and sign handling are
            // fixed instead of depending on pattern letters.
            val formatter = DateTimeFormatterBuilder()
                    .appendPattern(formattedPattern)
                    .appendValue(ChronoField.YEAR, 4, 5, SignStyle.NEVER)
                    .toFormatter(currentLocale)

            return date.format(formatter)
        }

        /**
         * Returns "Unknown" when the package cannot be found or has no versionName.
         */
        fun getAppVersion(context: Context): String {
            return try {
                // API 33 and later require the PackageInfoFlags overload; the flag value 0
                // requests no extra information in both branches.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.packageManager
                            .getPackageInfo(
                                    context.packageName,
                                    PackageManager.PackageInfoFlags.of(0))
                            .versionName
                            ?: "Unknown"
                } else {
                    @Suppress("DEPRECATION")
                    context.packageManager
                            .getPackageInfo(context.packageName, 0)
                            .versionName
                            ?: "Unknown"
                }
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                "Unknown"
            }
        }

        /**
         * Returns the label from the application info, or a fixed fallback label when the package
         * lookup fails.
         */
        fun getAppName(context: Context): String {
            val packageManager: PackageManager = context.packageManager
            val applicationInfo: ApplicationInfo? = try {
                packageManager.getApplicationInfo(context.packageName, 0)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                null
            }
            // The label and the fallback are both cast to String.
            return (if (applicationInfo != null) {
                packageManager.getApplicationLabel(applicationInfo)
            } else {
                "Uygulama İsmi Bulunamadı"
            }) as String
        }

        /**
         * Colours the whole title with the app colour resource; with a null item the title is
         * built from null and nothing is set.
         */
        fun setMenuItemTitleColorToAppColor(menuItem: MenuItem?, context: Context) {
            val s = SpannableString(menuItem?.title)
            s.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.app_color)), 0, s.length, 0)
            menuItem?.title = s
        }

        /**
         * Colours the title white only when the system night mode is on; otherwise the title is
         * left unchanged.
         */
        fun adjustMenuItemTitleColorForDarkMode(menuItem: MenuItem?) {
            if (isDarkModeEnabled()) {
                val s = SpannableString(menuItem?.title)
                s.setSpan(ForegroundColorSpan(Color.WHITE), 0, s.length, 0)
                menuItem?.title = s
            }
        }

        /**
         * Any parse failure prints the stack trace and yields null instead of throwing.
         */
        fun stringToDate(dateString: String): Date? {
            // The fields are dash-separated, e.g. "2020-01-31-13-05-09"; SimpleDateFormat is
            // lenient by default, so out-of-range values roll over instead of failing.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault())
            val date: Date?
            try {
                date = dateFormat.parse(dateString)
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }
            return date
        }

        /**
         * Compares year, month and day of month in the default time zone and ignores the time of
         * day.
         */
        fun areDatesOnSameDay(date1: Date, date2: Date): Boolean {
            val date1Instance: Calendar = Calendar.getInstance()
            date1Instance.time = date1

            val date2Instance: Calendar = Calendar.getInstance()
            date2Instance.time = date2

            return (date1Instance.get(Calendar.YEAR) == date2Instance.get(Calendar.YEAR) &&
                    date1Instance.get(Calendar.MONTH) == date2Instance.get(Calendar.MONTH) &&
                    date1Instance.get(
                            Calendar.DAY_OF_MONTH
                    ) == date2Instance.get(Calendar.DAY_OF_MONTH))
        }

        /**
         * Unlike getColorWithAlpha, this replaces the alpha outright, e.g. 0.5 gives 127 after
         * truncation, and 1.2 gives 306, which is clamped to 255.
         */
        fun applyOpacityToColor(color: Int, alpha: Float): Int {
            val alphaComponent = (alpha * 255).toInt().coerceIn(0, 255)
            return ColorUtils.setAlphaComponent(color, alphaComponent)
        }

        /**
         * A null code, an unknown code, or a map that initErrorsMap has not yet filled all fall
         * through to the generic unknown-error string.
         */
        fun getErrorMessageForCode(errorCode: String?, context: Context): String {
            errorMessageCodeMap?.get(errorCode)?.let {
                return it
            }
            return context.getString(R.string.general_unknown_error)
        }

        /**
         * Builds the map only on the first call, so messages stay in the language of the context
         * used then, and later calls with another locale do not refresh them.
         */
        fun initErrorsMap(context: Context) {
            if (errorMessageCodeMap == null)
                errorMessageCodeMap = hashMapOf(

                        Pair("-117", context.getString(R.string.sign_errorId117)),
                        Pair("-118", context.getString(R.string.sign_errorId118)),
                        Pair("-119", context.getString(R.string.sign_errorId119)),
                        Pair("-120", context.getString(R.string.sign_errorId120)),
                        Pair("-121", context.getString(R.string.sign_errorId121)),
                        Pair("-122", context.getString(R.string.sign_errorId122)),
                        Pair("-123", context.getString(R.string.sign_errorId123)),
                        Pair("-124", context.getString(R.string.sign_errorId124)),
                        Pair("-125", context.getString(R.string.sign_errorId125)),
                        Pair("-126", context.getString(R.string.sign_errorId126)),
                        Pair("-127", context.getString(R.string.sign_errorId127)),
                        Pair("-128", context.getString(R.string.sign_errorId128)),
                        Pair("-129", context.getString(R.string.sign_errorId129)),
                        Pair("-130", context.getString(R.string.sign_errorId130)),
                        Pair("-131", context.getString(R.string.sign_errorId131)),
                        Pair("-132", context.getString(R.string.sign_errorId132)),
                        Pair("-135", context.getString(R.string.sign_errorId135)),
                        Pair("-136", context.getString(R.string.sign_errorId136)),
                        Pair("-137", context.getString(R.string.sign_errorId137)),
                        Pair("-139", context.getString(R.string.sign_errorId139)),
                        Pair("-145", context.getString(R.string.sign_errorId145)),
                        Pair("-146", context.getString(R.string.sign_errorId146)),
                        Pair("-147", context.getString(R.string.sign_errorId147)),
                        Pair("-150", context.getString(R.string.sign_errorId150)),

                        Pair("-110", context.getString(R.string.new_sign_field_errorId110)),
                        Pair("-112", context.getString(R.string.new_sign_field_errorId112)),
                        Pair("-113", context.getString(R.string.new_sign_field_errorId113)),
                        Pair("-115", context.getString(R.string.new_sign_field_errorId115)),
                        Pair("-116", context.getString(R.string.new_sign_field_errorId116)),
                        Pair("-191", context.getString(R.string.new_sign_field_errorId191)),

                        Pair("-160", context.getString(R.string.image_errorId160)),
                        Pair("-161", context.getString(R.string.image_errorId161)),
                        Pair("-162", context.getString(R.string.image_errorId162)),
                        Pair("-163", context.getString(R.string.image_errorId163)),
                        Pair("-164", context.getString(R.string.image_errorId164)),
                        Pair("-165", context.getString(R.string.image_errorId165)),
                        Pair("-166", context.getString(R.string.image_errorId166)),
                        Pair("-167", context.getString(R.string.image_errorId167)),

                        Pair("-200", context.getString(R.string.note_errorId200)),
                        Pair("-201", context.getString(R.string.note_errorId201)),
                        Pair("-202", context.getString(R.string.note_errorId202))
                )
        }

        /**
         * Salted PBKDF2 hash of a settings password as "salt:hash" in Base64, so the preferences
         * never hold the password itself.
         */
        fun hashPassword(password: String, salt: ByteArray = ByteArray(PASSWORD_SALT_LENGTH).also { SecureRandom().nextBytes(it) }): String {
            // The default salt is 16 fresh random bytes on each call; passing an existing salt
            // with the same password reproduces the same string, which isPasswordMatching relies
            // on. PBKDF2 with HMAC-SHA256 runs 10000 iterations and yields a 256-bit key.
            val hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(PBEKeySpec(password.toCharArray(), salt, 10000, 256)).encoded
            // NO_WRAP keeps each part on one line, and the Base64 alphabet has no colon, so
            // splitting on ':' always gives exactly the two parts.
            return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP)
        }

        /**
         * A null stored value compares unequal to any password and returns false.
         */
        fun isPasswordMatching(storedPassword: String?, password: String): Boolean {
            val parts = storedPassword?.split(':')
            // A salt is only decoded when the value has exactly two parts; bad Base64 becomes null
            // through runCatching instead of throwing.
            val salt = if (parts?.size == 2) runCatching { Base64.decode(parts[0], Base64.NO_WRAP) }.getOrNull() else null
            // A value without a salt was stored as plain text before passwords were hashed.
            if (salt?.size != PASSWORD_SALT_LENGTH) return storedPassword == password
            // Rehashes the entered password with the stored salt and compares the whole
            // "salt:hash" string with the stored one.
            return hashPassword(password, salt) == storedPassword
        }
    }
}
