/*
 * Runs the app by hand inside Robolectric, starting at the splash screen on storage kept under
 * target/device. It answers the permission prompt by granting everything, then waits for the
 * splash screen to open the album list. It prints each album's id and name, plus any dialog still
 * showing, and can save the screen as a PNG. It asserts nothing; it only prints what it finds.
 */
package com.ax.albumxpresslib;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.elsadex.fp.SuperiaEAlbum.SplashScreen;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host here: starts the app as a launcher (or a file manager or browser, with -Dlaunch.data=URI)
 * would, grants the permissions when asked, lets the splash timer run and prints what the album list then
 * shows; with -Drobolectric.graphicsMode=NATIVE (x86 only) it also saves the screen to target/screen.png. The
 * device's storage is target/device, kept between runs.
 * Run: mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false [-Dlaunch.data=URI]
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // Made absolute and created first, so the app's folders land in the same place on every
        // run and survive between runs.
        File lDevice = new File("target/device").getAbsoluteFile();
        lDevice.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(lDevice.toPath());

        Intent lIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // An empty launch.data keeps the launcher Intent; any other value is opened with
        // ACTION_VIEW, as a file manager or browser would open it.
        String lData = System.getProperty("launch.data", "");
        if (!lData.isEmpty()) {
            lIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(lData));
        }
        lIntent.setClass(RuntimeEnvironment.getApplication(), SplashScreen.class);
        SplashScreen lSplash = Robolectric.buildActivity(SplashScreen.class, lIntent).setup().get();

        // The user presses OK on the explanation and allows every permission asked for.
        Dialog lDialog = ShadowDialog.getLatestDialog();
        // The explanation dialog is pressed only if an AlertDialog is actually showing, then the
        // looper runs its click handler.
        if (lDialog instanceof AlertDialog && lDialog.isShowing()) {
            ((AlertDialog) lDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Robolectric records the permission request as a started Intent, whose extra holds the
        // names the app asked for.
        String[] lPermissions = shadowOf(lSplash).getNextStartedActivity()
                .getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(lPermissions);
        // Permissions the app did not ask for in this request are granted as well, so later
        // screens that check them find them granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_CONTACTS);
        int[] lResults = new int[lPermissions.length];
        java.util.Arrays.fill(lResults, PackageManager.PERMISSION_GRANTED);
        // The grant is delivered by hand with request code 124, with one PERMISSION_GRANTED entry
        // per requested name.
        lSplash.onRequestPermissionsResult(124, lPermissions, lResults);

        Intent lNext = null;
        // Polls for up to 300 rounds of 100 ms, about 30 seconds, for the splash timer to start
        // the next activity.
        for (int i = 0; i < 300 && lNext == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            lNext = shadowOf(lSplash).getNextStartedActivity();
            if (lNext == null) Thread.sleep(100);
        }
        if (lNext == null) {
            System.out.println("The splash screen did not open the album list.");
            return;
        }
        AlbumMainActivity lMain = Robolectric.buildActivity(AlbumMainActivity.class, lNext).setup().get();
        // Gives the album list about two seconds of looper time to scan the device before its
        // contents are printed.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        System.out.println("Albums on the device (" + lDevice + "): " + lMain.myArrayListAlbum.size());
        for (AlbumData lAlbum : lMain.myArrayListAlbum) {
            // Files ending in .xcomplete must be decrypted before they parse as JSON; any other
            // complete file is read as plain text.
            String lText = lAlbum.completeFilePath.endsWith(".xcomplete") ? CommonUtils.getDecryptData(lAlbum.completeFilePath)
                    : CommonUtils.readFile(lAlbum.completeFilePath);
            JSONObject lJson = new JSONObject(lText);
            System.out.println("  " + lJson.optString("AlbumId") + "  " + lJson.optString("AlbumName"));
        }
        Dialog lShown = ShadowDialog.getLatestDialog();
        if (lShown != null && lShown.isShowing()) {
            System.out.println("Dialog shown: " + dialogText(lShown.getWindow().getDecorView()));
        }
        // Without native graphics the picture is blank.
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
            saveScreen(lMain, new File("target/screen.png"));
        }
    }

    /**
     * Walks the view tree depth first, adding each TextView's text and a space; views that are
     * neither text nor groups add nothing.
     */
    private static String dialogText(View theView) {
        if (theView instanceof TextView) {
            return ((TextView) theView).getText() + " ";
        }
        StringBuilder lText = new StringBuilder();
        if (theView instanceof android.view.ViewGroup) {
            android.view.ViewGroup lGroup = (android.view.ViewGroup) theView;
            for (int i = 0; i < lGroup.getChildCount(); i++) {
                lText.append(dialogText(lGroup.getChildAt(i)));
            }
        }
        return lText.toString();
    }

    private static void saveScreen(Activity theActivity, File theFile) throws Exception {
        View lRoot = theActivity.getWindow().getDecorView();
        // Clamped to at least 1 because createBitmap rejects a zero width or height, which an
        // unlaid-out window would give.
        int lWidth = Math.max(lRoot.getWidth(), 1), lHeight = Math.max(lRoot.getHeight(), 1);
        Bitmap lBitmap = Bitmap.createBitmap(lWidth, lHeight, Bitmap.Config.ARGB_8888);
        lRoot.draw(new Canvas(lBitmap));
        try (FileOutputStream lOut = new FileOutputStream(theFile)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            lBitmap.compress(Bitmap.CompressFormat.PNG, 100, lOut);
        }
        System.out.println("Screen saved to " + theFile.getAbsolutePath());
    }
}
