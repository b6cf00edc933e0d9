package de.melrobex.mobile.signosign;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import de.melrobex.signoapi.main.ui.ViewerTestSupport;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers of the app-shell jobs: waiting for the app's background work, dialogs, test files. */
public final class ShellTestSupport {

    private ShellTestSupport() {
    }

    /** Runs the main looper until the condition holds (the app does work on Dispatchers.Default). */
    static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for: " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static Fragment top(FragmentActivity activity, int containerId) {
        return activity.getSupportFragmentManager().findFragmentById(containerId);
    }

    static Dialog showingDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Waits for a new dialog (other than {@code previous}) to show. */
    static Dialog awaitDialog(Dialog previous) {
        idleUntil("a dialog", () -> showingDialog() != null && showingDialog() != previous);
        return showingDialog();
    }

    static String message(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        assertNotNull("dialog has a message", message);
        return message.getText().toString();
    }

    static void click(Dialog dialog, int which) {
        View button = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        assertNotNull("dialog button " + which, button);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void clickPositive(Dialog dialog) {
        click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** Types into the dialog's input field and presses OK. */
    static void enterAndConfirm(Dialog dialog, String text) {
        EditText input = findEditText(dialog.getWindow().getDecorView());
        assertNotNull("dialog has an input field", input);
        input.setText(text);
        clickPositive(dialog);
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A one-page PDF with a line of text. */
    static File pdf(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ViewerTestSupport.pdf(text));
        return file;
    }

    /** A PKCS#12 file with one key entry (key and store protected by the same password). */
    public static File pkcs12(File file, KeyPair keys, X509Certificate cert, String password) throws Exception {
        file.getParentFile().mkdirs();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("key", keys.getPrivate(), password.toCharArray(), new Certificate[]{cert});
        try (FileOutputStream out = new FileOutputStream(file)) {
            store.store(out, password.toCharArray());
        }
        return file;
    }

    public static KeyStore androidKeyStore() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        return store;
    }
}
