package com.ax.albumxpresslib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.ax.albumxpresslib.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlbumViewTest {

    /**
     * Prefix of every page URL the viewer loads; navigate prepends it so the WebViewClient sees
     * the same URLs the album page would produce.
     */
    private static final String ASSET = "file:///android_asset/Album/";

    /** Fetches the album on the album list and opens it with a tap on its grid item. */
    private AlbumDetailsActivity openAlbum(String theKey) throws Exception {
        // The service must be running and the app settings set before the album list is built,
        // because fetchAlbum downloads over the network into the folders that setUpApp creates.
        startService();
        setUpApp();
        AlbumMainActivity lMain = Robolectric.buildActivity(AlbumMainActivity.class).setup().get();
        fetchAlbum(lMain, theKey);
        // Position 0 is the album just fetched, assuming the list was empty; the view argument is
        // null because only the position is read.
        lMain.myGridViewContentAlbumMain.performItemClick(null, 0, 0);
        // Fails unless the click started AlbumDetailsActivity for result with request code 101.
        return follow(lMain, 101, AlbumDetailsActivity.class);
    }

    /** Starts, with the Intent theCaller built, the activity it started last for theRequestCode. */
    private static <T extends Activity> T follow(Activity theCaller, int theRequestCode, Class<T> theClass) {
        // Reads the newest start-for-result recorded on the caller, so a test must follow each
        // started activity before the caller starts another.
        ShadowActivity.IntentForResult lNext = shadowOf(theCaller).getNextStartedActivityForResult();
        assertEquals(theRequestCode, lNext.requestCode);
        assertEquals(theClass.getName(), lNext.intent.getComponent().getClassName());
        T lActivity = Robolectric.buildActivity(theClass, lNext.intent).setup().get();
        // Runs the work the new activity posted during setup, such as its WebView load, so
        // assertions see the page already loaded.
        shadowOf(Looper.getMainLooper()).idle();
        return lActivity;
    }

    /** Hands theCallee's result back to theCaller for theRequestCode. */
    private static void giveResult(Activity theCaller, int theRequestCode, Activity theCallee) {
        // A result is only handed back once the callee has called finish, which is when its result
        // code and Intent are final.
        assertTrue(theCallee.isFinishing());
        shadowOf(theCaller).callOnActivityResult(theRequestCode, shadowOf(theCallee).getResultCode(),
                shadowOf(theCallee).getResultIntent());
    }

    /** Button frame theNo (1..5) of the details screen's ButtonsFragment. */
    private static View frame(Activity theActivity, int theNo) {
        return ((ViewGroup) theActivity.findViewById(R.id.linearLayoutFragmentParent)).getChildAt(theNo);
    }

    private static WebView webView(DisplayActivity theDisplay) {
        return (WebView) theDisplay.findViewById(R.id.webviewDisplay);
    }

    /** Lets the viewer's WebViewClient handle a URL its page navigates to. */
    private static boolean navigate(DisplayActivity theDisplay, String theUrl) {
        // Uses the very client the activity installed, so the test goes through the activity's own
        // URL handling rather than a loaded page.
        WebViewClient lClient = shadowOf(webView(theDisplay)).getWebViewClient();
        return lClient.shouldOverrideUrlLoading(webView(theDisplay), ASSET + theUrl);
    }

    @Test
    public void detailsShowTheAlbumThePhotographerAndTheButtons() throws Exception {
        AlbumDetailsActivity lDetails = openAlbum("DEMO-0001");
        assertEquals("Demo Wedding", ((TextView) lDetails.findViewById(R.id.textViewAlbumDetailsTitle)).getText().toString());
        assertEquals("Asha Rao", ((TextView) lDetails.findViewById(R.id.textViewAlbumDetailsPhotographerName)).getText().toString());
        assertEquals("Rao Studio", ((TextView) lDetails.findViewById(R.id.textViewAlbumDetailsCompanyName)).getText().toString());
        // Frame 1 stays hidden for this album, and frames 2 to 5 carry the four button labels in
        // order, each label being the frame's first child.
        assertEquals(View.GONE, frame(lDetails, 1).getVisibility());
        String[] lWords = {"View", "Slideshow", "Share", "Share to device"};
        for (int i = 0; i < lWords.length; i++) {
            assertEquals(View.VISIBLE, frame(lDetails, i + 2).getVisibility());
            assertEquals(lWords[i], ((TextView) ((ViewGroup) frame(lDetails, i + 2)).getChildAt(0)).getText().toString());
        }
    }

    @Test
    public void viewerLoadsTheAlbumPageAndFollowsItsActions() throws Exception {
        AlbumDetailsActivity lDetails = openAlbum("DEMO-0001");
        String lDataJson = CommonUtils.SDCardBasePath + "/Album/DEMO-0001/Data.json";
        frame(lDetails, 2).performClick();
        DisplayActivity lViewer = follow(lDetails, 104, DisplayActivity.class);
        String lUrl = shadowOf(webView(lViewer)).getLastLoadedUrl();
        // Matches a view URL for page 1: a hex Path, a twelve digit t value, PgId=1 and an empty
        // number.
        Matcher lMatcher = Pattern.compile(Pattern.quote(ASSET) + "view\\.html\\?Path=([0-9a-f]+)&t=\\d{12}&PgId=1&number=").matcher(lUrl);
        assertTrue(lUrl, lMatcher.matches());
        // Reading the hex group as one big number and taking its bytes as UTF-8 gives back the
        // album's Data.json path.
        assertEquals(lDataJson, new String(new BigInteger(lMatcher.group(1), 16).toByteArray(), "UTF-8"));
        assertNotNull(shadowOf(webView(lViewer)).getJavascriptInterface("DgSuperiaEAlbumWeb"));

        // A true return means the client handled the URL itself: the linkdata value becomes an
        // http URL, opened through a chooser.
        assertTrue(navigate(lViewer, "abhigna.html?linkdata=studio.example/"));
        Intent lChooser = shadowOf(lViewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, lChooser.getAction());
        Intent lLink = lChooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, lLink.getAction());
        assertEquals(Uri.parse("http://studio.example/"), lLink.getData());
        // Back does not finish the viewer. It loads close.html, and the viewer only finishes once
        // that page navigates to close=1.
        lViewer.onBackPressed();
        assertEquals(ASSET + "close.html", shadowOf(webView(lViewer)).getLastLoadedUrl());
        navigate(lViewer, "abhigna.html?close=1");
        assertTrue(lViewer.isFinishing());

        frame(lDetails, 3).performClick();
        DisplayActivity lSlideShow = follow(lDetails, 104, DisplayActivity.class);
        assertTrue(shadowOf(webView(lSlideShow)).getLastLoadedUrl().startsWith(ASSET + "autoplay.html?Path=" + lMatcher.group(1) + "&t="));
        // Hands the slideshow a result for request code 103, as the player does. The page is
        // reloaded with PgId=2 and number=1, the first and third fields of content_custom_data.
        shadowOf(lSlideShow).callOnActivityResult(103, Activity.RESULT_OK, new Intent().putExtra("content_custom_data", "2|dg|1"));
        lUrl = shadowOf(webView(lSlideShow)).getLastLoadedUrl();
        assertTrue(lUrl, lUrl.matches(Pattern.quote(ASSET) + "autoplay\\.html\\?Path=[0-9a-f]+&t=\\d{12}&PgId=2&number=1"));
        Object lApp = shadowOf(webView(lSlideShow)).getJavascriptInterface("DgSuperiaEAlbumWeb");
        // The JavaScript bridge method is found and called by reflection because its class is not
        // visible here, and it must carry @JavascriptInterface for the page to reach it.
        Method lReport = lApp.getClass().getMethod("getCompletionValues", String.class);
        assertTrue(lReport.isAnnotationPresent(JavascriptInterface.class));
        lReport.setAccessible(true);
        // An error string from the page raises the 5001 dialog, and pressing OK finishes the
        // slideshow.
        lReport.invoke(lApp, "Error: no pages");
        press(waitForDialog("5001 - Error", 2000), AlertDialog.BUTTON_POSITIVE);
        assertTrue(lSlideShow.isFinishing());

        // With Data.json gone, View raises the 2002 dialog instead of starting the viewer, and
        // pressing OK closes the details screen too.
        assertTrue(new File(lDataJson).delete());
        frame(lDetails, 2).performClick();
        press(waitForDialog("2002 - Error", 2000), AlertDialog.BUTTON_POSITIVE);
        assertTrue(lDetails.isFinishing());
    }

    @Test
    public void videoPlaysAndTheViewerReopensAtItsPage() throws Exception {
        AlbumDetailsActivity lDetails = openAlbum("DEMO-0001");
        frame(lDetails, 2).performClick();
        DisplayActivity lViewer = follow(lDetails, 104, DisplayActivity.class);
        // Navigating to a video finishes the viewer with a result. That result passes the clip
        // name and page position back to the details screen.
        assertTrue(navigate(lViewer, "abhigna.html?video=clip1.mp4&PgId=2&number=1"));
        giveResult(lDetails, 104, lViewer);

        // Details answers with PlayerActivity on request code 103. The clip name resolves to a
        // path inside the album folder, and the viewer's PgId and number become
        // content_custom_data as 2|dg|1.
        PlayerActivity lPlayer = follow(lDetails, 103, PlayerActivity.class);
        String lClip = CommonUtils.SDCardBasePath + "/Album/DEMO-0001/clip1.mp4";
        assertEquals(lClip, lPlayer.getIntent().getData().getPath());
        assertEquals("DEMO-0001", lPlayer.getIntent().getStringExtra("AlbumId"));
        assertEquals("2|dg|1", lPlayer.getIntent().getStringExtra("content_custom_data"));
        assertEquals(lClip, shadowOf(lPlayer.myVideoView).getVideoPath());
        // Finishing playback returns RESULT_OK with the same content_custom_data, which details
        // uses to reopen the viewer at page 2, item 1.
        shadowOf(lPlayer.myVideoView).getOnCompletionListener().onCompletion(null);
        assertEquals(Activity.RESULT_OK, shadowOf(lPlayer).getResultCode());
        assertEquals("2|dg|1", shadowOf(lPlayer).getResultIntent().getStringExtra("content_custom_data"));
        giveResult(lDetails, 103, lPlayer);

        DisplayActivity lAgain = follow(lDetails, 104, DisplayActivity.class);
        assertTrue(shadowOf(webView(lAgain)).getLastLoadedUrl().endsWith("&PgId=2&number=1"));
    }

    @Test
    public void privateVideoDownloadedInTheViewerMatchesTheListsAndPlaysDecrypted() throws Exception {
        AlbumDetailsActivity lDetails = openAlbum("PRIV-0001");
        // A private album keeps its clip as clip1.axv1. It has the same length as the served mp4
        // but different bytes.
        File lStored = new File(CommonUtils.SDCardBasePath + "/Album/PRIV-0001/clip1.axv1");
        byte[] lFromList = Files.readAllBytes(lStored.toPath());
        byte[] lServed = Files.readAllBytes(Paths.get("stubs/album-service/example/albums/PRIV-0001/clip1.mp4"));
        assertEquals(lServed.length, lFromList.length);
        assertFalse(java.util.Arrays.equals(lServed, lFromList));
        // Deleting the stored clip makes the viewer offer a download, so the test can check that a
        // fresh download gives the same bytes as the list's download.
        assertTrue(lStored.delete());

        frame(lDetails, 2).performClick();
        DisplayActivity lViewer = follow(lDetails, 104, DisplayActivity.class);
        assertTrue(navigate(lViewer, "abhigna.html?video=clip1.mp4&PgId=2&number=1"));
        Dialog lAsk = waitForDialog("not downloaded", 2000);
        lAsk.findViewById(R.id.buttonDialogDownload).performClick();
        // The download runs in the background; the viewer finishes once it is done, so idleUntil
        // keeps the looper turning for up to 20 seconds.
        assertTrue(idleUntil(lViewer::isFinishing, 20000));
        assertArrayEquals(lFromList, Files.readAllBytes(lStored.toPath()));
        giveResult(lDetails, 104, lViewer);

        PlayerActivity lPlayer = follow(lDetails, 103, PlayerActivity.class);
        assertEquals(lStored.getPath(), lPlayer.getIntent().getData().getPath());
        // The player prepares a playable copy in the background before calling setVideoPath. That
        // copy must equal the served mp4 byte for byte.
        assertTrue(idleUntil(() -> shadowOf(lPlayer.myVideoView).getVideoPath() != null, 10000));
        File lPlayed = new File(shadowOf(lPlayer.myVideoView).getVideoPath());
        assertArrayEquals(lServed, Files.readAllBytes(lPlayed.toPath()));
    }

    @Test
    public void failedVideoDownloadInTheViewerAlertsAndBackStillCloses() throws Exception {
        AlbumDetailsActivity lDetails = openAlbum("DEMO-0001");
        String lComplete = CommonUtils.SDCardBasePath + "/Album/DEMO-0001/DEMO-0001.complete";
        org.json.JSONObject lJson = new org.json.JSONObject(CommonUtils.readFile(lComplete));
        // Points BasePath at port 1 on localhost so that the download of the deleted clip fails
        // and raises the 1008 dialog.
        CommonUtils.writeFileToSDCard(lJson.put("BasePath", "http://localhost:1/albums/DEMO-0001").toString(), lComplete);
        assertTrue(new File(CommonUtils.SDCardBasePath + "/Album/DEMO-0001/clip1.mp4").delete());

        frame(lDetails, 2).performClick();
        DisplayActivity lViewer = follow(lDetails, 104, DisplayActivity.class);
        navigate(lViewer, "abhigna.html?video=clip1.mp4&PgId=2&number=1");
        waitForDialog("not downloaded", 2000).findViewById(R.id.buttonDialogDownload).performClick();
        press(waitForDialog("1008 - Error", 10000), AlertDialog.BUTTON_POSITIVE);
        // After the failed download, back must still go through close.html rather than being left
        // stuck.
        lViewer.onBackPressed();
        assertEquals(ASSET + "close.html", shadowOf(webView(lViewer)).getLastLoadedUrl());
    }

    @Test
    public void viewerClosedDuringAVideoDownloadReleasesItsWakeLock() throws Exception {
        AlbumDetailsActivity lDetails = openAlbum("DEMO-0001");
        assertTrue(new File(CommonUtils.SDCardBasePath + "/Album/DEMO-0001/clip1.mp4").delete());
        frame(lDetails, 2).performClick();
        // Built with a controller instead of follow, so the test can destroy the viewer while its
        // download is still running.
        ActivityController<DisplayActivity> lViewer = Robolectric.buildActivity(DisplayActivity.class,
                shadowOf(lDetails).getNextStartedActivityForResult().intent).setup();
        // The viewer takes a wake lock during setup; destroying it mid-download must release that
        // lock.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        navigate(lViewer.get(), "abhigna.html?video=clip1.mp4&PgId=2&number=1");
        waitForDialog("not downloaded", 2000).findViewById(R.id.buttonDialogDownload).performClick();
        lViewer.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
