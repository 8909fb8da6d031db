package com.ax.albumxpresslib;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers: the settings SplashScreen makes, the album service stand-in, and waiting on the app. */
final class AppTestSupport {

    private AppTestSupport() {
    }

    /** What SplashScreen sets and creates before the album list opens. */
    static void setUpApp() {
        CommonUtils.AppFolderName = "DgAxSuperiaEAlbum";
        CommonUtils.AlertTitle = "Superia E Album";
        CommonUtils.PreferenceFileName = "superiaealbumPreference.xml";
        CommonUtils.PublisherId = "-9595";
        CommonUtils.IsOEM = true;
        CommonUtils.IsShowRegistration = false;
        CommonUtils.IsShowOrder = true;
        CommonUtils.SendAlbumFileExtension = ".DgAlbumSuperiaEAlbum";
        String lRoot = Environment.getExternalStorageDirectory().toString();
        CommonUtils.createExDirectory(CommonUtils.AppFolderName, RuntimeEnvironment.getApplication(), lRoot);
        CommonUtils.setCommonVariables(RuntimeEnvironment.getApplication());
        CommonUtils.createRequiredFolders(RuntimeEnvironment.getApplication(), lRoot);
    }

    /**
     * Starts the album service stand-in (stubs/album-service) on R.string.service_base_path's port, once per test
     * run, on a copy of its example folder; returns that folder (orders.txt is written there).
     */
    static File startService() throws Exception {
        String lRunning = System.getProperty("albumservice.data");
        if (lRunning != null) {
            return new File(lRunning);
        }
        Path lExample = Paths.get("stubs/album-service/example").toAbsolutePath();
        Path lData = Files.createTempDirectory("album-service");
        try (Stream<Path> lFiles = Files.walk(lExample)) {
            for (Path lFile : (Iterable<Path>) lFiles::iterator) {
                Path lTarget = lData.resolve(lExample.relativize(lFile).toString());
                if (Files.isDirectory(lFile)) {
                    Files.createDirectories(lTarget);
                } else {
                    Files.copy(lFile, lTarget, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        Class.forName("AlbumService").getMethod("main", String[].class)
                .invoke(null, (Object) new String[]{lData.toString(), "8765"});
        System.setProperty("albumservice.data", lData.toString());
        return lData.toFile();
    }

    /** Runs the main looper, letting background tasks go on, until theCondition holds or theMillis pass. */
    static boolean idleUntil(Callable<Boolean> theCondition, long theMillis) throws Exception {
        long lEnd = System.currentTimeMillis() + theMillis;
        while (System.currentTimeMillis() < lEnd) {
            shadowOf(Looper.getMainLooper()).idle();
            if (theCondition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return theCondition.call();
    }

    /** The newest dialog, if it is still showing. */
    static Dialog shownDialog() {
        Dialog lDialog = ShadowDialog.getLatestDialog();
        return lDialog != null && lDialog.isShowing() ? lDialog : null;
    }

    /** All text a dialog (or any view tree) shows. */
    static String text(View theView) {
        if (theView instanceof TextView) {
            return ((TextView) theView).getText() + " ";
        }
        StringBuilder lText = new StringBuilder();
        if (theView instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) theView).getChildCount(); i++) {
                lText.append(text(((ViewGroup) theView).getChildAt(i)));
            }
        }
        return lText.toString();
    }

    static String text(Dialog theDialog) {
        return theDialog == null ? "" : text(theDialog.getWindow().getDecorView());
    }

    /** Waits for a dialog whose text contains theText. */
    static Dialog waitForDialog(String theText, long theMillis) throws Exception {
        idleUntil(() -> text(shownDialog()).contains(theText), theMillis);
        Dialog lDialog = shownDialog();
        assertTrue("expected a dialog with \"" + theText + "\", shown: " + text(lDialog), text(lDialog).contains(theText));
        return lDialog;
    }

    /** Presses a button of an AlertDialog (AlertDialog.BUTTON_POSITIVE, ...) and lets its handler run. */
    static void press(Dialog theDialog, int theWhich) {
        ((android.app.AlertDialog) theDialog).getButton(theWhich).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The album's .complete or .xcomplete file as JSON, or null while it is missing or unreadable. */
    static JSONObject completeFile(String theAlbumFolder, String theAlbumId) {
        File lPlain = new File(CommonUtils.SDCardBasePath + "/" + theAlbumFolder + "/" + theAlbumId + "/" + theAlbumId + ".complete");
        File lPrivate = new File(CommonUtils.SDCardBasePath + "/" + theAlbumFolder + "/" + theAlbumId + "/" + theAlbumId + ".xcomplete");
        try {
            if (lPlain.exists()) {
                return new JSONObject(CommonUtils.readFile(lPlain.getPath()));
            }
            if (lPrivate.exists()) {
                return new JSONObject(CommonUtils.getDecryptData(lPrivate.getPath()));
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Fetches an album by key the way a user does on the album list (the + button, the key, Get, full download)
     * and waits until all its files are down.
     */
    static void fetchAlbum(AlbumMainActivity theActivity, String theKey) throws Exception {
        theActivity.findViewById(R.id.fab).performClick();
        Dialog lKeyDialog = waitForDialog("Album", 5000);
        String[] lParts = theKey.split("-");
        ((EditText) lKeyDialog.findViewById(R.id.editTextDialogDownloadAccessCodeStart)).setText(lParts[0]);
        ((EditText) lKeyDialog.findViewById(R.id.editTextDialogDownloadAccessCodeEnd)).setText(lParts[1]);
        lKeyDialog.findViewById(R.id.buttonDialogDownloadGet).performClick();
        idleUntil(() -> completeFile("Album", theKey) != null && shownDialog() != null
                && shownDialog().findViewById(R.id.buttonDone) != null
                || "Yes".equals(completeFileValue(theKey, "DownloadTypeAsked")), 20000);
        Dialog lTypeDialog = shownDialog();
        if (lTypeDialog != null && lTypeDialog.findViewById(R.id.buttonDone) != null) {
            lTypeDialog.findViewById(R.id.buttonDone).performClick();
        }
        assertTrue("album " + theKey + " did not download",
                idleUntil(() -> "1".equals(completeFileValue(theKey, "CompleteDownload")), 30000));
    }

    private static String completeFileValue(String theAlbumId, String theKey) {
        JSONObject lJson = completeFile("Album", theAlbumId);
        return lJson == null ? null : lJson.optString(theKey, null);
    }

    /** FileProvider caches its roots statically; call before sharing so it maps this test's fresh storage. */
    static void forgetFileProviderRoots() throws Exception {
        java.lang.reflect.Field lCache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        lCache.setAccessible(true);
        ((java.util.Map<?, ?>) lCache.get(null)).clear();
    }
}
