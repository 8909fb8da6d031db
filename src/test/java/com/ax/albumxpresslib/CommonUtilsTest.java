/*
 * Unit tests for CommonUtils helpers, each run against the settings and folders that setUpApp
 * creates, with scratch files under the Temp folder. They cover sealing and reading private album
 * files, recursive delete and copy, the XML settings file, URL encoding, hashing, JSON lookup with
 * defaults, the alert that finishes an activity, and the crash handler. The file helper writes
 * through CommonUtils itself, so reads and writes go through the same code.
 */
package com.ax.albumxpresslib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.util.Properties;

import static com.ax.albumxpresslib.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

    /**
     * Scratch root under the app's SD card folder, set per test once setUpApp has filled in
     * SDCardBasePath.
     */
    private String myBase;

    @Before
    public void setUp() {
        setUpApp();
        myBase = CommonUtils.SDCardBasePath + "/Temp";
    }

    /**
     * Parent folders are created first because writeFileToSDCard is given only the full path.
     */
    private File file(String thePath, String theText) {
        new File(thePath).getParentFile().mkdirs();
        CommonUtils.writeFileToSDCard(theText, thePath);
        return new File(thePath);
    }

    @Test
    public void privateAlbumFileReadsBackAndDamagedOneReadsEmpty() {
        // Non-ASCII characters check that encryption and decryption round-trip multibyte text
        // without damage.
        String lJson = "{\"AlbumId\":\"PRIV-0001\",\"AlbumName\":\"Hochzeit Müller – 結婚式\"}";
        String lPath = myBase + "/PRIV-0001.xcomplete";
        String lSealed = CommonUtils.getEncryptedKeyAndData(lJson);
        file(lPath, lSealed);
        assertEquals(lJson, CommonUtils.getDecryptData(lPath));
        // The stored file must not show the JSON in plain text.
        assertFalse(CommonUtils.readFile(lPath).contains("AlbumName"));
        int i = lSealed.length() - 10;
        // Changes one character ten from the end, to B if it was A and to A otherwise, so the
        // content always differs. The damaged file then decrypts to an empty string rather than
        // throwing.
        file(lPath, lSealed.substring(0, i) + (lSealed.charAt(i) == 'A' ? 'B' : 'A') + lSealed.substring(i + 1));
        assertEquals("", CommonUtils.getDecryptData(lPath));
        assertEquals("", CommonUtils.getDecryptData(myBase + "/missing.xcomplete"));
    }

    @Test
    public void deleteRecursiveFolderFlags() {
        File lSend = file(myBase + "/SendAlbums/a.zip", "z").getParentFile();
        file(lSend + "/old/b.txt", "b");
        // With these flags the folder itself stays but ends up empty, including its nested
        // subfolder.
        CommonUtils.DeleteRecursiveFolder(lSend, false, true);
        assertTrue(lSend.isDirectory());
        assertEquals(0, lSend.list().length);

        File lAlbum = file(myBase + "/Album/DEMO-0001/DEMO-0001.complete", "{}").getParentFile();
        file(lAlbum + "/PG0001/photo.png", "p");
        // With the first flag true, the album folder is removed together with its files and page
        // folders.
        CommonUtils.DeleteRecursiveFolder(lAlbum, true, false);
        assertFalse(lAlbum.exists());

        // A plain file passed in is deleted too.
        File lSingle = file(myBase + "/x.complete", "{}");
        CommonUtils.DeleteRecursiveFolder(lSingle, true, true);
        assertFalse(lSingle.exists());
    }

    @Test
    public void copyDirectoryOrFileCopiesFoldersAndFiles() throws Exception {
        file(myBase + "/src/a.txt", "A");
        file(myBase + "/src/PG0001/photo.png", "P");
        // Copying a folder creates the destination tree, including subfolders; the second call
        // below copies a single file to a new name.
        CommonUtils.copyDirectoryOrFile(new File(myBase + "/src"), new File(myBase + "/zip/DEMO-0001"));
        assertEquals("A", CommonUtils.readFile(myBase + "/zip/DEMO-0001/a.txt"));
        assertEquals("P", CommonUtils.readFile(myBase + "/zip/DEMO-0001/PG0001/photo.png"));
        CommonUtils.copyDirectoryOrFile(new File(myBase + "/src/a.txt"), new File(myBase + "/b.txt"));
        assertEquals("A", CommonUtils.readFile(myBase + "/b.txt"));
    }

    @Test
    public void settingPreferenceKeepsOtherValues() throws Exception {
        Context lContext = RuntimeEnvironment.getApplication();
        // Each call must rewrite the settings file without dropping keys already there, so both
        // values are read back from the stored XML properties.
        CommonUtils.setSettingPreference(lContext, "registration", "true");
        CommonUtils.setSettingPreference(lContext, "reg_name", "Ann");
        Properties lProperties = new Properties();
        try (FileInputStream lIn = new FileInputStream(lContext.getFileStreamPath(CommonUtils.PreferenceFileName))) {
            lProperties.loadFromXML(lIn);
        }
        assertEquals("true", lProperties.getProperty("registration"));
        assertEquals("Ann", lProperties.getProperty("reg_name"));
    }

    @Test
    public void urlHashAndJsonHelpers() throws Exception {
        String lUrl = CommonUtils.dgEncodeUrlString("http://localhost:8765/albums/DEMO-0001/My page 1.png");
        // The space in the path is encoded, and URI parsing turns it back into the original path.
        assertFalse(lUrl.contains(" "));
        assertEquals("/albums/DEMO-0001/My page 1.png", new URI(lUrl).getPath());
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", CommonUtils.computeMD5Hash(""));
        // The default is returned both for a null object and for a missing key; only a present key
        // gives its value.
        assertEquals("x", CommonUtils.getStringFromJson(null, "Share", "x"));
        assertEquals("0", CommonUtils.getStringFromJson(new JSONObject("{\"A\":\"1\"}"), "Share", "0"));
        assertEquals("1", CommonUtils.getStringFromJson(new JSONObject("{\"A\":\"1\"}"), "A", "0"));
    }

    @Test
    public void alertFinishesActivityOnOkOnlyWhenAsked() {
        Activity lActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // With the finish flag false, OK only closes the dialog. With it true, OK finishes the
        // activity with the given result code and the very same Intent instance.
        CommonUtils.showAlertDialogWithFinishActivity(lActivity, "1011 - Error : x", "T", false, -5, null);
        press(shownDialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(lActivity.isFinishing());
        Intent lResult = new Intent().putExtra("k", "v");
        CommonUtils.showAlertDialogWithFinishActivity(lActivity, "7003 - Error : y", "T", true, 7, lResult);
        press(shownDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(lActivity.isFinishing());
        assertEquals(7, shadowOf(lActivity).getResultCode());
        assertSame(lResult, shadowOf(lActivity).getResultIntent());
    }

    @Test
    public void uncaughtExceptionFinishesTheActivity() throws Exception {
        Activity lActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // closeOnCrashApp replaces the process-wide default handler, so the old one is put back in
        // finally to keep other tests unaffected.
        Thread.UncaughtExceptionHandler lOld = Thread.getDefaultUncaughtExceptionHandler();
        try {
            CommonUtils.closeOnCrashApp(lActivity);
            // The exception is thrown on a separate thread so that it reaches the default handler;
            // join waits until the handler has run.
            Thread lThread = new Thread(() -> {
                throw new IllegalStateException("crash");
            });
            lThread.start();
            lThread.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(lOld);
        }
        assertTrue(lActivity.isFinishing());
    }
}
