package pdf.engine;

import org.robolectric.annotation.Implements;

/**
 * Stand-in for the packaged native PDF library file (libFoxitQuickPDF_18-24-2-0-melrobex-android-*.so)
 * that PdfEngineLoader loads with System.loadLibrary. Registering this shadow makes Robolectric
 * instrument PdfEngineLoader, so that call loads nothing and returns, as on a device where the
 * library is packaged; all of PdfEngineLoader's own code runs unchanged. The library's natives are
 * served by com.lorronor.quickpdflibrary.ShadowFoxitQPLAndroid1823.
 */
@Implements(PdfEngineLoader.class)
public class ShadowPdfEngineLoader {
}
