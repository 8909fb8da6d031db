/*
 * Checks sharing from the album details screen in three forms: the preview with the album key, the
 * contact-only share of a private album, and an album packaged with its photographer into a file.
 * That packaged file is then opened on a fresh device through the splash screen. Every test first
 * fetches an album from the local test service and opens it from the album list. Shares are read
 * from the chooser intent the screen starts, and the content Uri inside it is resolved through the
 * content resolver to show that it serves the expected file.
 */
package com.ax.albumxpresslib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.ViewGroup;

import com.elsadex.fp.SuperiaEAlbum.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static com.ax.albumxpresslib.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /** Fetches theKey on the album list and opens it from the grid, as a user does. */
    private static AlbumDetailsActivity openFetched(String theKey) throws Exception {
        startService();
        setUpApp();
        forgetFileProviderRoots();
        AlbumMainActivity lMain = Robolectric.buildActivity(AlbumMainActivity.class).setup().get();
        fetchAlbum(lMain, theKey);
        // Position 0 is the album just fetched.
        lMain.myGridViewContentAlbumMain.performItemClick(null, 0, 0);
        return Robolectric.buildActivity(AlbumDetailsActivity.class, shadowOf(lMain).getNextStartedActivity()).setup().get();
    }

    /** Clicks button frame theNo (1..5) of the details screen. */
    private static void frame(Activity theActivity, int theNo) {
        ((ViewGroup) theActivity.findViewById(R.id.linearLayoutFragmentParent)).getChildAt(theNo).performClick();
    }

    /** The intent handed to the share chooser, once the chooser is started. */
    private static Intent shared(Activity theActivity) throws Exception {
        // Preparing the share runs in the background, so the chooser may start well after the
        // click.
        assertTrue(idleUntil(() -> shadowOf(theActivity).peekNextStartedActivity() != null, 20000));
        Intent lChooser = shadowOf(theActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, lChooser.getAction());
        return lChooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The shared stream is a FileProvider content Uri that serves theFile to the receiving app. */
    private static void assertServes(Intent theSend, File theFile) {
        Uri lUri = theSend.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", lUri.getScheme());
        // The row's display name and size must equal the file's, which ties the Uri to that exact
        // file.
        try (Cursor lRow = RuntimeEnvironment.getApplication().getContentResolver().query(lUri, null, null, null, null)) {
            assertTrue(lRow.moveToFirst());
            assertEquals(theFile.getName(), lRow.getString(lRow.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(theFile.length(), lRow.getLong(lRow.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    /** Share to device, Continue on the package dialog; returns the dialog shown next. */
    private static Dialog shareToDevice(AlbumDetailsActivity theDetails) {
        // Frame 5 is share to device; its first dialog names the album to be packaged.
        frame(theDetails, 5);
        Dialog lDialog = shownDialog();
        assertTrue(text(lDialog).contains("package the album 'Demo Wedding'"));
        lDialog.findViewById(R.id.buttonDialogShareAlbumContinue).performClick();
        return shownDialog();
    }

    @Test
    public void shareSendsPreviewAndAlbumKey() throws Exception {
        AlbumDetailsActivity lDetails = openFetched("DEMO-0001");
        frame(lDetails, 4);
        Intent lSend = shared(lDetails);
        // The preview is copied byte for byte from the album's 700x700 shelf image to
        // Temp/share.png.
        File lShared = new File(CommonUtils.SDCardBasePath + "/Temp/share.png");
        assertServes(lSend, lShared);
        assertArrayEquals(Files.readAllBytes(new File(CommonUtils.SDCardBasePath + "/Album/DEMO-0001/Shelf_700X700.dgpng").toPath()),
                Files.readAllBytes(lShared.toPath()));
        assertEquals("To view my Album 'Demo Wedding' "
                + lDetails.getString(R.string.share_normal_album_message) + "\nUse Album 'DEMO-0001'.", lSend.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void privateAlbumSharesPhotographerContactAndIsNeverPackaged() throws Exception {
        AlbumDetailsActivity lDetails = openFetched("PRIV-0001");
        frame(lDetails, 4);
        // A private album shares the photographer's name and numbers instead of the album key.
        String lContact = "To view the album 'Private Engagement' "
                + lDetails.getString(R.string.share_private_album_message)
                + "\nYou can get Album by calling Asha Rao on mobile: +91 90000 00001/+91 90000 00002.";
        assertEquals(lContact, shared(lDetails).getStringExtra(Intent.EXTRA_TEXT));
        frame(lDetails, 5);
        // Share to device shows the same contact text in a dialog and starts nothing, so
        // SendAlbums stays empty.
        waitForDialog(lContact, 2000);
        assertNull(shadowOf(lDetails).getNextStartedActivity());
        assertEquals(0, new File(CommonUtils.SDCardBasePath + "/SendAlbums").list().length);
    }

    @Test
    public void shareToDevicePackagesAlbumWithPhotographer() throws Exception {
        AlbumDetailsActivity lDetails = openFetched("DEMO-0001");
        File lPackage = new File(CommonUtils.SDCardBasePath + "/SendAlbums/DEMO-0001.DgAlbumSuperiaEAlbum");
        shareToDevice(lDetails);
        assertServes(shared(lDetails), lPackage);
        List<String> lEntries = new ArrayList<>();
        try (ZipInputStream lZip = new ZipInputStream(new FileInputStream(lPackage))) {
            // Entry names start with a slash; the package must hold the .complete file, the clip
            // and the photographer's folder.
            for (ZipEntry lEntry; (lEntry = lZip.getNextEntry()) != null; ) {
                lEntries.add(lEntry.getName());
            }
        }
        assertTrue(lEntries.toString(), lEntries.contains("/DEMO-0001.complete") && lEntries.contains("/clip1.mp4")
                && lEntries.stream().anyMatch(e -> e.startsWith("/PG0001/")));
        // The staging folder is empty again once the package is written.
        assertEquals(0, new File(CommonUtils.SDCardBasePath + "/SendAlbumZip").list().length);

        // A package made before: "Yes" clears SendAlbums first and packages again.
        File lOld = new File(CommonUtils.SDCardBasePath + "/SendAlbums/old" + CommonUtils.SendAlbumFileExtension);
        assertTrue(lOld.createNewFile());
        // Yes on the existing-package dialog deletes every file in SendAlbums, including unrelated
        // ones, before packaging again.
        shareToDevice(lDetails).findViewById(R.id.buttonDialogDeleteShareAlbumYes).performClick();
        assertServes(shared(lDetails), lPackage);
        assertFalse(lOld.exists());

        // Without the staging folder nothing is shared: 2007.
        assertTrue(new File(CommonUtils.SDCardBasePath + "/SendAlbumZip").delete());
        shareToDevice(lDetails).findViewById(R.id.buttonDialogDeleteShareAlbumNo).performClick();
        waitForDialog("2007 - Error", 10000);
        assertNull(shadowOf(lDetails).getNextStartedActivity());
    }

    @Test
    public void sharedPackageOpensOnAnotherDevice() throws Exception {
        AlbumDetailsActivity lDetails = openFetched("DEMO-0001");
        shareToDevice(lDetails);
        shared(lDetails);
        // The package arrives on a fresh device in its Download folder.
        File lReceived = new File(Environment.getExternalStorageDirectory(), "Download/DEMO-0001" + CommonUtils.SendAlbumFileExtension);
        lReceived.getParentFile().mkdirs();
        // The copy is taken before the whole base folder is deleted, so the package is the only
        // album data left.
        Files.copy(new File(CommonUtils.SDCardBasePath + "/SendAlbums/" + lReceived.getName()).toPath(), lReceived.toPath());
        CommonUtils.DeleteRecursiveFolder(new File(CommonUtils.SDCardBasePath), true, true);

        SplashScreen lSplash = Robolectric.buildActivity(SplashScreen.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(lReceived)))
                .setup().get();
        // The first splash dialog is accepted, then the permission request is answered with three
        // grants (0 is PERMISSION_GRANTED) under request code 124.
        press(shownDialog(), AlertDialog.BUTTON_POSITIVE);
        String[] lAsked = shadowOf(lSplash).getNextStartedActivity()
                .getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        lSplash.onRequestPermissionsResult(124, lAsked, new int[]{0, 0, 0});
        assertTrue(idleUntil(() -> shadowOf(lSplash).peekNextStartedActivity() != null, 10000));
        Intent lOpen = shadowOf(lSplash).getNextStartedActivity();
        // The splash screen's intent carries the package, so the album list imports it on start.
        AlbumMainActivity lMain = Robolectric.buildActivity(AlbumMainActivity.class, lOpen).setup().get();
        assertTrue(idleUntil(() -> lMain.myArrayListAlbum.size() == 1, 10000));
        // The imported album is marked Share 1, and its photographer folder is moved out of the
        // album into Photographer/PG0001.
        assertEquals("1", completeFile("Album", "DEMO-0001").getString("Share"));
        File lAlbum = new File(CommonUtils.SDCardBasePath + "/Album/DEMO-0001");
        assertTrue(new File(lAlbum, "clip1.mp4").exists());
        assertFalse(new File(lAlbum, "PG0001").exists());
        assertTrue(new File(CommonUtils.SDCardBasePath + "/Photographer/PG0001").list().length > 0);
        lMain.myGridViewContentAlbumMain.performItemClick(null, 0, 0);
        assertEquals(AlbumDetailsActivity.class.getName(), shadowOf(lMain).getNextStartedActivity().getComponent().getClassName());

        // Opened again: the album is already here, so the user is asked before it is overwritten.
        File lStray = new File(lAlbum, "stray.txt");
        assertTrue(lStray.createNewFile());
        Robolectric.buildActivity(AlbumMainActivity.class, lOpen).setup();
        // No keeps the present copy, stray file included; Yes overwrites it, removing the stray
        // file and writing a new .complete with Share 1.
        press(waitForDialog("already exists in your collection", 2000), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(lStray.exists());
        Robolectric.buildActivity(AlbumMainActivity.class, lOpen).setup();
        press(waitForDialog("already exists in your collection", 2000), AlertDialog.BUTTON_POSITIVE);
        assertTrue(idleUntil(() -> !lStray.exists() && completeFile("Album", "DEMO-0001") != null
                && "1".equals(completeFile("Album", "DEMO-0001").optString("Share")), 10000));
    }
}
