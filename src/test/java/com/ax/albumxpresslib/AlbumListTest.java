/*
 * Robolectric tests for the album list, covering resumed and retried downloads, album links,
 * deletion, private albums and fetch errors. They drive AlbumMainActivity and SplashScreen through
 * AppTestSupport helpers against a local service from startService; the folder it returns is read
 * as the album files the service serves. Outcomes are checked from files under
 * CommonUtils.SDCardBasePath/Album and from dialogs found by a piece of their text. The helpers
 * here type a key, read an album's CompleteDownload flag, and rewrite DEMO-0001's .complete file
 * so that a later tap resumes only clip1.mp4.
 */
package com.ax.albumxpresslib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.elsadex.fp.SuperiaEAlbum.SplashScreen;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import static com.ax.albumxpresslib.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The album list: resuming and retrying downloads, album links, deleting, private albums, fetch errors. */
@RunWith(RobolectricTestRunner.class)
public class AlbumListTest {

    private static String album(String theAlbumId) {
        return CommonUtils.SDCardBasePath + "/Album/" + theAlbumId;
    }

    /** The + button, the key typed in two parts, Get. */
    private static void askForKey(AlbumMainActivity theMain, String theStart, String theEnd) throws Exception {
        // The key is typed in two halves: start "NONE" and end "0000" appear in the error text as
        // 'NONE-0000'.
        theMain.findViewById(R.id.fab).performClick();
        Dialog lDialog = waitForDialog("Album:", 5000);
        ((EditText) lDialog.findViewById(R.id.editTextDialogDownloadAccessCodeStart)).setText(theStart);
        ((EditText) lDialog.findViewById(R.id.editTextDialogDownloadAccessCodeEnd)).setText(theEnd);
        lDialog.findViewById(R.id.buttonDialogDownloadGet).performClick();
    }

    private static boolean isComplete(String theAlbumId) {
        JSONObject lComplete = completeFile("Album", theAlbumId);
        // A missing or unreadable file counts as not complete; only the exact value "1" counts as
        // complete.
        return lComplete != null && "1".equals(lComplete.optString("CompleteDownload"));
    }

    /** Points DEMO-0001's stored download base at theBasePath and marks clip1.mp4 as still to download. */
    private static void setBasePathAndClipMissing(String theBasePath) throws JSONException {
        String lPath = album("DEMO-0001") + "/DEMO-0001.complete";
        JSONObject lJson = new JSONObject(CommonUtils.readFile(lPath));
        // The test relies on a resumed download reading BasePath from this file, so changing it
        // redirects where clip1.mp4 is fetched from.
        lJson.put("BasePath", theBasePath).put("CompleteDownload", "0");
        JSONArray lFiles = lJson.getJSONArray("Files");
        for (int i = 0; i < lFiles.length(); i++) {
            if (lFiles.getJSONObject(i).getString("FileName").equals("clip1.mp4")) {
                lFiles.getJSONObject(i).put("Downloaded", "0");
            }
        }
        CommonUtils.writeFileToSDCard(lJson.toString(), lPath);
    }

    @Test
    public void brokenDownloadResumesFromItsTempFileAndRetries() throws Exception {
        File lData = startService();
        setUpApp();
        byte[] lServed = Files.readAllBytes(new File(lData, "albums/DEMO-0001/clip1.mp4").toPath());
        // 150 bytes left by an earlier try; not the served ones, so a download from the start would show
        new File(album("DEMO-0001")).mkdirs();
        byte[] lKept = new byte[150];
        Arrays.fill(lKept, (byte) 'x');
        // The kept bytes are placed in clip1.mp4.myTmp, the partial file a resumed download is
        // expected to continue.
        Files.write(new File(album("DEMO-0001"), "clip1.mp4.myTmp").toPath(), lKept);
        AlbumMainActivity lMain = Robolectric.buildActivity(AlbumMainActivity.class).setup().get();
        fetchAlbum(lMain, "DEMO-0001");
        byte[] lExpected = lServed.clone();
        // The expected file is the served clip with its first 150 bytes replaced by 'x'. It
        // matches only if the download appended after the kept 150 bytes instead of starting over.
        Arrays.fill(lExpected, 0, 150, (byte) 'x');
        File lClip = new File(album("DEMO-0001"), "clip1.mp4");
        assertArrayEquals(lExpected, Files.readAllBytes(lClip.toPath()));
        // The partial file is gone once the clip is finished.
        assertFalse(new File(album("DEMO-0001"), "clip1.mp4.myTmp").exists());

        // the server can't be reached: tapping the unfinished album offers a retry
        setBasePathAndClipMissing("http://localhost:1/albums/DEMO-0001");
        // Position 0 is DEMO-0001, the only album in the grid.
        lMain.myGridViewContentAlbumMain.performItemClick(null, 0, 0);
        Dialog lRetry = waitForDialog("Do you want to retry?", 20000);
        // The failed attempt leaves CompleteDownload "0".
        assertFalse(isComplete("DEMO-0001"));
        // the server is back: Retry downloads the file again after its 5 s pause
        setBasePathAndClipMissing("http://localhost:8765/albums/DEMO-0001");
        lRetry.findViewById(R.id.buttonDialogAlbumRetry).performClick();
        // Advances the main looper's clock past the pause so the retry runs; idleUntil then polls
        // for up to 20 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(idleUntil(() -> isComplete("DEMO-0001"), 20000));
        // This time the whole served clip arrives with no 'x' prefix, since no partial file was
        // left to resume.
        assertArrayEquals(lServed, Files.readAllBytes(lClip.toPath()));
    }

    @Test
    public void albumLinkOpensTheKeyDialogOrTheAlbumOnTheDevice() throws Exception {
        Intent lLink = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/album?key=DEMO-0001"));
        SplashScreen lSplash = Robolectric.buildActivity(SplashScreen.class, lLink).setup().get();
        // The positive button of the first dialog leads SplashScreen to request permissions. The
        // test reads the requested names from that started intent and answers request 124 with 0,
        // PERMISSION_GRANTED, for each of them.
        press(shownDialog(), AlertDialog.BUTTON_POSITIVE);
        String[] lAsked = shadowOf(lSplash).getNextStartedActivity()
                .getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        lSplash.onRequestPermissionsResult(124, lAsked, new int[]{0, 0, 0});
        assertTrue(idleUntil(() -> shadowOf(lSplash).peekNextStartedActivity() != null, 10000));
        Intent lNext = shadowOf(lSplash).getNextStartedActivity();
        // The link reaches AlbumMainActivity unchanged as SendAlbumFileString.
        assertEquals("http://localhost/album?key=DEMO-0001", lNext.getStringExtra("SendAlbumFileString"));

        Robolectric.buildActivity(AlbumMainActivity.class, lNext).setup();
        Dialog lDialog = waitForDialog("Would you like to download this album?", 2000);
        assertEquals("DEMO", ((EditText) lDialog.findViewById(R.id.editTextDialogDownloadAccessCodeStart)).getText().toString());
        // With DEMO-0001 not yet on the device, the key dialog opens with the link's key split at
        // the hyphen: "DEMO" and "0001".
        assertEquals("0001", ((EditText) lDialog.findViewById(R.id.editTextDialogDownloadAccessCodeEnd)).getText().toString());
        lDialog.dismiss();

        new File(album("DEMO-0001")).mkdirs();
        CommonUtils.writeFileToSDCard("{\"AlbumId\":\"DEMO-0001\"}", album("DEMO-0001") + "/DEMO-0001.complete");
        AlbumMainActivity lMain = Robolectric.buildActivity(AlbumMainActivity.class, lNext).setup().get();
        ShadowActivity.IntentForResult lOpened = shadowOf(lMain).getNextStartedActivityForResult();
        assertEquals(AlbumDetailsActivity.class.getName(), lOpened.intent.getComponent().getClassName());
        // Once DEMO-0001.complete exists, the same link opens AlbumDetailsActivity directly under
        // request 101 and shows no dialog.
        assertEquals(101, lOpened.requestCode);
        assertNull(shownDialog());

        Robolectric.buildActivity(AlbumMainActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                AlbumMainActivity.class).putExtra("SendAlbumFileString", "http://localhost/album?key=../x")).setup();
        // A key containing a path part such as "../x" is refused with an alert that contains 1013.
        waitForDialog("1013", 2000);
    }

    @Test
    public void longPressDeletesTheAlbum() throws Exception {
        setUpApp();
        new File(album("DEMO-0001")).mkdirs();
        CommonUtils.writeFileToSDCard("{\"AlbumId\":\"DEMO-0001\"}", album("DEMO-0001") + "/DEMO-0001.complete");
        CommonUtils.writeFileToSDCard("page", album("DEMO-0001") + "/page1.png");
        AlbumMainActivity lMain = Robolectric.buildActivity(AlbumMainActivity.class).setup().get();
        assertEquals(1, lMain.myArrayListAlbum.size());
        // The long-click listener is called directly for position 0, the only album.
        lMain.myGridViewContentAlbumMain.getOnItemLongClickListener()
                .onItemLongClick(lMain.myGridViewContentAlbumMain, null, 0, 0);
        waitForDialog("Do you want to delete this album?", 2000).findViewById(R.id.buttonDialogAlbumDelete).performClick();
        // The whole folder is removed, including page1.png, and the album also leaves the list.
        assertFalse(new File(album("DEMO-0001")).exists());
        assertEquals(0, lMain.myArrayListAlbum.size());
    }

    @Test
    public void privateAlbumIsStoredEncrypted() throws Exception {
        File lData = startService();
        setUpApp();
        AlbumMainActivity lMain = Robolectric.buildActivity(AlbumMainActivity.class).setup().get();
        fetchAlbum(lMain, "PRIV-0001");
        String lComplete = album("PRIV-0001") + "/PRIV-0001.xcomplete";
        // The .xcomplete file is not plain JSON, yet getDecryptData gives back JSON with the right
        // AlbumId.
        assertThrows(JSONException.class, () -> new JSONObject(CommonUtils.readFile(lComplete)));
        assertEquals("PRIV-0001", new JSONObject(CommonUtils.getDecryptData(lComplete)).getString("AlbumId"));
        assertFalse(new File(album("PRIV-0001"), "clip1.mp4").exists());
        byte[] lServed = Files.readAllBytes(new File(lData, "albums/PRIV-0001/clip1.mp4").toPath());
        byte[] lStored = Files.readAllBytes(new File(album("PRIV-0001"), "clip1.axv1").toPath());
        assertEquals(lServed.length, lStored.length);
        // The stored .axv1 has the same length as the served clip and the same first 4096 bytes.
        // Every byte after the header differs, matching the header PlayerActivity's decrypt leaves
        // unchanged.
        assertArrayEquals(Arrays.copyOf(lServed, 4096), Arrays.copyOf(lStored, 4096));
        for (int i = 4096; i < lServed.length; i++) {
            assertNotEquals("byte " + i, lServed[i], lStored[i]);
        }
    }

    @Test
    public void unknownOrMissingKeyShowsTheError() throws Exception {
        startService();
        setUpApp();
        AlbumMainActivity lMain = Robolectric.buildActivity(AlbumMainActivity.class).setup().get();
        askForKey(lMain, "NONE", "0000");
        // An unknown key produces an alert that names the key as typed.
        press(waitForDialog("The album key 'NONE-0000' is not known", 20000), AlertDialog.BUTTON_POSITIVE);
        askForKey(lMain, "DEMO", "");
        // An empty second half gives an alert containing 1008.
        waitForDialog("1008", 2000);
    }

    @Test
    public void failedCoverDownloadLeavesNoProjectFileSoAFetchAgainWorks() throws Exception {
        File lCover = new File(startService(), "albums/DEMO-0001/Shelf_400X400.dgpng");
        File lAside = new File(lCover.getPath() + ".aside");
        setUpApp();
        AlbumMainActivity lMain = Robolectric.buildActivity(AlbumMainActivity.class).setup().get();
        // Moving the cover aside makes the service unable to serve it, so the fetch fails with
        // 8001.
        assertTrue(lCover.renameTo(lAside));
        try {
            askForKey(lMain, "DEMO", "0001");
            press(waitForDialog("8001", 20000), AlertDialog.BUTTON_POSITIVE);
        } finally {
            // Restored in finally, so the served folder is intact even when the first fetch fails
            // differently.
            assertTrue(lAside.renameTo(lCover));
        }
        fetchAlbum(lMain, "DEMO-0001");
        // A second fetch of the same key succeeds and lists exactly one album, so the failed fetch
        // left nothing that blocks it.
        assertEquals(1, lMain.myArrayListAlbum.size());
    }

    @Test
    public void minimalDownloadLeavesVideosOutAndAFetchAgainGives8009() throws Exception {
        startService();
        setUpApp();
        AlbumMainActivity lMain = Robolectric.buildActivity(AlbumMainActivity.class).setup().get();
        askForKey(lMain, "DEMO", "0001");
        // The download-type dialog is recognised by its Done button.
        assertTrue(idleUntil(() -> shownDialog() != null && shownDialog().findViewById(R.id.buttonDone) != null, 20000));
        Dialog lType = shownDialog();
        lType.findViewById(R.id.radioButtonMinimalDownload).performClick();
        lType.findViewById(R.id.buttonDone).performClick();
        assertTrue(idleUntil(() -> isComplete("DEMO-0001"), 30000));
        // A minimal download skips clip1.mp4 but still stores pages such as page3.png.
        assertFalse(new File(album("DEMO-0001"), "clip1.mp4").exists());
        assertTrue(new File(album("DEMO-0001"), "page3.png").exists());
        assertEquals(1, lMain.myArrayListAlbum.size());

        askForKey(lMain, "DEMO", "0001");
        // Fetching a key whose .complete file already exists gives 8009.
        waitForDialog("8009", 20000);
    }
}
