package de.melrobex.mobile.signosign;

import android.database.Cursor;
import android.net.Uri;
import androidx.documentfile.provider.DocumentFile;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ProbeScratchTest {
    @Test
    public void probe() throws Exception {
        ShadowLog.stream = System.out;
        FolderDocumentsProvider.register();
        File f = new File(System.getProperty("java.io.tmpdir"), "probe-archive");
        Uri tree = FolderDocumentsProvider.treeUri(f);
        DocumentFile d = DocumentFile.fromTreeUri(RuntimeEnvironment.getApplication(), tree);
        System.out.println("PROBE uri=" + d.getUri() + " isDir=" + d.isDirectory() + " exists=" + d.exists());
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(d.getUri(), new String[]{"mime_type"}, null, null, null)) {
            System.out.println("PROBE cursor=" + c + (c != null && c.moveToFirst() ? " " + c.getString(0) : ""));
        } catch (Throwable t) { t.printStackTrace(System.out); }
    }
}
