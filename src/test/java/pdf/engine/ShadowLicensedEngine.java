package pdf.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test-only: lets a test begin behind the PDF engine's licence check. The project holds no key, so
 * FoxitPdfEngine.verifyLicense() fails in the program; a test that needs a working engine applies
 * this shadow with {@code @Config(shadows = ShadowLicensedEngine.class)}. Never registered in
 * robolectric.properties, so the program's start stays behind the check.
 */
@Implements(FoxitPdfEngine.class)
public class ShadowLicensedEngine {

    @Implementation
    protected int verifyLicense() {
        return 0;
    }
}
