package de.melrobex.mobile.signosign;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import hoststubs.AndroidKeyStoreProvider;
import licenceserver.RefusingLicenceServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start on this host: builds MainActivity as the launcher would and lets it run.
 * The host does its part only: it registers the key store a device has, grants the manifest's
 * INTERNET permission and starts the licence server stand-in. With -Dpdf=/path/x.pdf
 * the app is started with VIEW of that file ("open with").
 *
 * mvn test -Dtest=StartExample [-Dpdf=/path/x.pdf]
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        // what the device and its installer give the app: the key store, the manifest's INTERNET
        // permission, and a reachable licence server (the stand-in, which refuses)
        AndroidKeyStoreProvider.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        RefusingLicenceServer.start();

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String pdf = System.getProperty("pdf", "");
        if (!pdf.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(pdf)), "application/pdf");
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        System.out.println("[start] " + intent.getAction() + (pdf.isEmpty() ? "" : " " + pdf)
                + " -> on screen: " + (top == null ? "nothing" : top.getClass().getSimpleName()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            TextView message = dialog.findViewById(android.R.id.message);
            System.out.println("[start] dialog: " + (message == null ? dialog : message.getText()));
        }
    }
}
