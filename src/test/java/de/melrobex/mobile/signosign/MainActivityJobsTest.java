package de.melrobex.mobile.signosign;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.content.res.Configuration;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.KeyEvent;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;

import de.melrobex.mobile.signosign.settings.fragments.LoggingConfigFragment;
import de.melrobex.mobile.signosign.settings.fragments.PrivacyStatementFragment;
import de.melrobex.mobile.signosign.settings.fragments.WorkingFoldersFragment;
import de.melrobex.mobile.signosign.viewer.DocumentHandler;
import de.melrobex.mobile.signosign.viewer.DocumentViewer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import de.melrobex.mobile.signosign.util.LogConfigurator;
import hoststubs.AndroidKeyStoreProvider;
import pdf.engine.ShadowLicensedEngine;

import static de.melrobex.mobile.signosign.ShellTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start and its document manager, from MainActivity: privacy notice on first start,
 * working-folder prompt and folder choice, the three folder tiles opening a PDF in the viewer, the
 * refusal of a folder used twice, and logging into a file of the log folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLicensedEngine.class)
public class MainActivityJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File storage;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        FolderDocumentsProvider.register();
        storage = tmp.newFolder("storage");
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void firstStartShowsPrivacyNoticeThenAsksForTheWorkingFolders() {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        assertTrue(top(activity) instanceof PrivacyStatementFragment);

        shadowOf(activity).clickMenuItem(R.id.action_confirm);
        assertTrue(prefs.getBoolean("privacy_statement", false));
        Dialog prompt = awaitDialog(null);
        assertEquals(activity.getString(R.string.workFolderMissingMessage), message(prompt));
        clickPositive(prompt);

        idleUntil("working folders page", () -> top(activity) instanceof WorkingFoldersFragment);
        WorkingFoldersFragment folders = (WorkingFoldersFragment) top(activity);
        Uri documents = pickFolder(activity, folders, "documentfolder", new File(storage, "Documents"));
        Uri templates = pickFolder(activity, folders, "templatefolder", new File(storage, "Templates"));
        Uri archive = pickFolder(activity, folders, "achivefolder", new File(storage, "Archive"));
        assertEquals(documents.toString(), prefs.getString("documentfolder", ""));
        assertEquals(templates.toString(), prefs.getString("templatefolder", ""));
        assertEquals(archive.toString(), prefs.getString("achivefolder", ""));
        assertEquals("Documents", folders.findPreference("documentfolder").getSummary().toString());

        back(activity);
        assertTrue(top(activity) instanceof DocumentManager);
    }

    @Test
    public void aFolderCannotServeTwoRoles() {
        prefs.edit().putBoolean("privacy_statement", true).commit();
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        clickPositive(awaitDialog(null));
        idleUntil("working folders page", () -> top(activity) instanceof WorkingFoldersFragment);
        WorkingFoldersFragment folders = (WorkingFoldersFragment) top(activity);
        File shared = new File(storage, "Shared");
        pickFolder(activity, folders, "documentfolder", shared);
        Dialog before = showingDialog();

        pickFolder(activity, folders, "templatefolder", shared);
        Dialog refusal = awaitDialog(before);
        assertEquals(String.format(activity.getString(R.string.Folder_is_in_use), activity.getString(R.string.filesfolder)),
                message(refusal));
        assertEquals("", prefs.getString("templatefolder", ""));
    }

    @Test
    public void theThreeFolderTilesOpenAPdfInTheViewer() throws Exception {
        String[][] tiles = {{"documentfolder", "Documents"}, {"templatefolder", "Templates"}, {"achivefolder", "Archive"}};
        int[] tileIds = {R.id.location_documents, R.id.location_templates, R.id.location_archive};
        configured();
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        assertNull("no folder prompt when all folders exist", showingDialog() == null ? null : message(showingDialog()));
        assertTrue(top(activity) instanceof DocumentManager);

        for (int i = 0; i < tiles.length; i++) {
            File pdf = pdf(new File(storage, tiles[i][1] + "/" + tiles[i][1].toLowerCase() + ".pdf"), "Hello " + tiles[i][1]);
            top(activity).requireView().findViewById(tileIds[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
            assertEquals("application/pdf", picker.intent.getType());
            Uri initial = picker.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.class);
            assertEquals(new File(storage, tiles[i][1]).getAbsolutePath(), DocumentsContract.getDocumentId(initial));

            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                    new Intent().setData(FolderDocumentsProvider.documentUri(pdf)));
            idleUntil("viewer with " + pdf.getName(), () -> top(activity) instanceof DocumentViewer);
            DocumentViewer viewer = (DocumentViewer) top(activity);
            idleUntil("document loaded", () -> viewer.getDocumentHandler() != null
                    && pdf.getName().equals(viewer.getDocumentHandler().getDocumentName()));

            back(activity);
            idleUntil("back at the document manager", () -> top(activity) instanceof DocumentManager);
        }
    }

    @Test
    public void openWithStartsTheViewerOnTheDocumentAndBackLeadsToTheDocumentManager() throws Exception {
        configured();
        File pdf = pdf(new File(storage, "Inbox/shared.pdf"), "Hello open with");
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(FolderDocumentsProvider.documentUri(pdf), "application/pdf"));

        awaitViewerWith(activity, "shared.pdf");

        back(activity);
        idleUntil("document manager after the viewer", () -> top(activity) instanceof DocumentManager);
    }

    @Test
    public void openWithAndShareWhileTheAppRunsOpenTheDocumentInTheViewer() throws Exception {
        configured();
        File first = pdf(new File(storage, "Inbox/first.pdf"), "Opened with");
        File second = pdf(new File(storage, "Inbox/second.pdf"), "Shared");
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        MainActivity activity = app.get();
        assertTrue(top(activity) instanceof DocumentManager);

        app.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(FolderDocumentsProvider.documentUri(first), "application/pdf"));
        awaitViewerWith(activity, "first.pdf");
        back(activity);
        idleUntil("document manager after the viewer", () -> top(activity) instanceof DocumentManager);

        app.newIntent(new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, FolderDocumentsProvider.documentUri(second)));
        awaitViewerWith(activity, "second.pdf");
    }

    @Test
    public void aRotationKeepsTheViewerAndARecreationStartsAnew() throws Exception {
        configured();
        File pdf = pdf(new File(storage, "Inbox/turned.pdf"), "Hello rotation");
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW)
                .setDataAndType(FolderDocumentsProvider.documentUri(pdf), "application/pdf")).setup();
        awaitViewerWith(app.get(), "turned.pdf");
        androidx.fragment.app.Fragment viewer = top(app.get());
        int entries = app.get().getSupportFragmentManager().getBackStackEntryCount();

        // rotation is handled in place: the open viewer stays
        Configuration landscape = new Configuration(app.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        app.configurationChange(landscape);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(viewer, top(app.get()));

        // any other recreation starts the app as on a first start: one viewer on the document
        app.recreate();
        awaitViewerWith(app.get(), "turned.pdf");
        assertEquals(entries, app.get().getSupportFragmentManager().getBackStackEntryCount());
    }

    private static void awaitViewerWith(MainActivity activity, String name) {
        idleUntil("viewer with " + name, () -> top(activity) instanceof DocumentViewer
                && ((DocumentViewer) top(activity)).getDocumentHandler() != null
                && name.equals(((DocumentViewer) top(activity)).getDocumentHandler().getDocumentName()));
        DocumentHandler document = ((DocumentViewer) top(activity)).getDocumentHandler();
        assertEquals(DocumentHandler.DocumentOrigin.OPEN_WITH_OR_SHARED, document.getDocumentOrigin());
    }

    @Test
    public void loggingWritesTheAppsLogLinesIntoAFileOfTheLogFolder() throws Exception {
        configured();
        File logs = new File(storage, "Logs");
        prefs.edit().putBoolean("loggingEnable", true)
                .putString("logfolder", FolderDocumentsProvider.treeUri(logs).toString())
                .putString("loggingLevel", "3").commit();
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        assertTrue(top(activity) instanceof DocumentManager);

        // the start-up licence check logs at FINEST: with level "3" (all) it lands in the file
        idleUntil("licence check logged", () -> logText(logs).contains("license status has been checked"));
        File[] files = logs.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().startsWith(activity.getString(R.string.app_name) + "-"));
    }

    @Test
    public void loggingLevelWarningKeepsFinerLinesOutOfTheFile() throws Exception {
        configured();
        File logs = new File(storage, "Logs");
        prefs.edit().putBoolean("loggingEnable", true)
                .putString("logfolder", FolderDocumentsProvider.treeUri(logs).toString())
                .putString("loggingLevel", "2").commit();
        start(new Intent(Intent.ACTION_MAIN));

        Logger logger = Logger.getLogger("global");
        LogConfigurator.log(logger, Level.INFO, "an info line");
        LogConfigurator.log(logger, Level.WARNING, "a warning line");
        String text = logText(logs);
        assertTrue(text.contains("a warning line"));
        assertFalse(text.contains("an info line"));
    }

    @Test
    public void logFolderChosenOnTheStartPromptAppliesWhenThePageIsLeft() throws Exception {
        configured();
        prefs.edit().putBoolean("loggingEnable", true).commit();
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        Dialog prompt = awaitDialog(null);
        assertEquals(activity.getString(R.string.logFolderMissingMessage), message(prompt));
        clickPositive(prompt);
        idleUntil("logging page", () -> top(activity) instanceof LoggingConfigFragment);

        // logging is on without a folder: the page asks for one at once
        File logs = new File(storage, "Logs");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(FolderDocumentsProvider.treeUri(logs)));
        ListPreference level = ((LoggingConfigFragment) top(activity)).findPreference("loggingLevel");
        if (level.callChangeListener("3")) level.setValue("3");
        back(activity);

        LogConfigurator.log(Logger.getLogger("global"), Level.FINE, "a fine line");
        assertTrue(logText(logs).contains("a fine line"));
    }

    private void configured() {
        prefs.edit().putBoolean("privacy_statement", true)
                .putString("documentfolder", FolderDocumentsProvider.treeUri(new File(storage, "Documents")).toString())
                .putString("templatefolder", FolderDocumentsProvider.treeUri(new File(storage, "Templates")).toString())
                .putString("achivefolder", FolderDocumentsProvider.treeUri(new File(storage, "Archive")).toString())
                .commit();
    }

    private static MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static androidx.fragment.app.Fragment top(MainActivity activity) {
        return ShellTestSupport.top(activity, R.id.fragment_container);
    }

    private static void back(MainActivity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a folder preference and answers the folder picker with the folder's tree URI. */
    private static Uri pickFolder(Activity activity, PreferenceFragmentCompat page, String key, File folder) {
        page.findPreference(key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("folder picker started", picker);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        Uri tree = FolderDocumentsProvider.treeUri(folder);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        shadowOf(Looper.getMainLooper()).idle();
        return tree;
    }

    private static String logText(File folder) {
        StringBuilder text = new StringBuilder();
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                try {
                    text.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return text.toString();
    }
}
