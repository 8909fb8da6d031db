/*
 * Covers the start of the app and the first album fetch: the splash screen's launch dialog, its
 * permission request and the timed hand-off to the album list, then fetching an album by key from
 * the local test service. Permission requests are answered by reading back the names Robolectric
 * recorded in the started intent and calling onRequestPermissionsResult with request code 124.
 */
package com.ax.albumxpresslib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.elsadex.fp.SuperiaEAlbum.SplashScreen;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static com.ax.albumxpresslib.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartAndFetchTest {

    private SplashScreen startSplash() {
        SplashScreen lSplash = Robolectric.buildActivity(SplashScreen.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // The splash screen shows a dialog on launch, and it must be accepted before the screen
        // asks for permissions.
        press(shownDialog(), AlertDialog.BUTTON_POSITIVE);
        return lSplash;
    }

    /** Answers the permission request the splash screen made with theResults. */
    private static void answerPermissions(SplashScreen theSplash, int[] theResults) {
        String[] lAsked = shadowOf(theSplash).getNextStartedActivity()
                .getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        theSplash.onRequestPermissionsResult(124, lAsked, theResults);
    }

    @Test
    public void grantedPermissionsOpenTheAlbumList() throws Exception {
        SplashScreen lSplash = startSplash();
        // 0 is PERMISSION_GRANTED, one for each of the three permissions asked.
        answerPermissions(lSplash, new int[]{0, 0, 0});
        assertTrue(idleUntil(() -> {
            return shadowOf(lSplash).peekNextStartedActivity() != null;
        }, 10000));
        Intent lNext = shadowOf(lSplash).getNextStartedActivity();
        assertEquals(AlbumMainActivity.class.getName(), lNext.getComponent().getClassName());
        // A plain launch passes an empty package path to the album list, and the staging folder
        // SendAlbumZip is created along the way.
        assertEquals("", lNext.getStringExtra("SendAlbumFileString"));
        assertTrue(lSplash.isFinishing());
        assertTrue(new File(CommonUtils.SDCardBasePath + "/SendAlbumZip").isDirectory());
    }

    @Test
    public void backDuringTheSplashDelayOpensNoAlbumList() throws Exception {
        SplashScreen lSplash = startSplash();
        answerPermissions(lSplash, new int[]{0, 0, 0});
        // Back during the delay still lets the folder be made but keeps the album list from
        // starting; the 1 s wait is expected to time out.
        lSplash.onBackPressed();
        assertTrue(idleUntil(() -> new File(CommonUtils.SDCardBasePath + "/SendAlbumZip").isDirectory(), 10000));
        assertFalse(idleUntil(() -> shadowOf(lSplash).peekNextStartedActivity() != null, 1000));
    }

    @Test
    public void deniedPermissionShowsTheClosingAlert() throws Exception {
        SplashScreen lSplash = startSplash();
        // Denying any one permission, here the second, is enough to raise the closing alert.
        answerPermissions(lSplash, new int[]{0, PackageManager.PERMISSION_DENIED, 0});
        Dialog lAlert = waitForDialog("Please grant all required permissions", 2000);
        press(lAlert, AlertDialog.BUTTON_POSITIVE);
        assertTrue(lSplash.isFinishing());
    }

    @Test
    public void albumFetchedByKeyIsDownloadedAndListed() throws Exception {
        startService();
        setUpApp();
        AlbumMainActivity lMain = Robolectric.buildActivity(AlbumMainActivity.class).setup().get();
        fetchAlbum(lMain, "DEMO-0001");
        // The .complete file records the fetched key, and the clip and Data.json are downloaded
        // alongside it.
        JSONObject lComplete = completeFile("Album", "DEMO-0001");
        assertEquals("DEMO-0001", lComplete.getString("AlbumId"));
        assertTrue(new File(CommonUtils.SDCardBasePath + "/Album/DEMO-0001/clip1.mp4").exists());
        assertTrue(new File(CommonUtils.SDCardBasePath + "/Album/DEMO-0001/Data.json").exists());
        assertEquals(1, lMain.myArrayListAlbum.size());
    }
}
