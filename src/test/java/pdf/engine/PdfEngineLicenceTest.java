package pdf.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import app.error.SignatureException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Without the test-only licence shadow the stand-in refuses the (absent) key. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PdfEngineLicenceTest {

    @Test
    public void withoutKeyGetEngineReportsInvalidKey() throws Exception {
        try {
            PdfEngineLoader.create().getEngine();
            fail("the engine must not be built without a key");
        } catch (SignatureException e) {
            assertEquals("Internal error - invalid key", e.getMessage());
        }
    }
}
