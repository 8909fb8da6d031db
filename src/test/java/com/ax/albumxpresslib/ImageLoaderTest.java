/*
 * Drives ImageLoader under Robolectric with PNG files written to external storage and with the
 * local test service, then reads back what the ImageView ends up showing. Each test builds a
 * loader for file or web loading with a target size and a cache folder, calls DisplayImage, then
 * polls until the view shows the stub drawable or a bitmap of the expected size. The expected
 * sizes match halving the source until one more halving would drop below the target: 1000x600 at
 * 400 gives 500x300, 3000x3000 gives 750x750, and 400x400 at 100 gives 100x100.
 */
package com.ax.albumxpresslib;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static com.ax.albumxpresslib.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ImageLoaderTest {

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own view.
     */
    private final ImageView myView = new ImageView(RuntimeEnvironment.getApplication());

    /**
     * Writes an RGB PNG of the given size and returns its path; writing the same name again
     * replaces the file's content.
     */
    private static String png(String theName, int theWidth, int theHeight) throws Exception {
        File lFile = new File(Environment.getExternalStorageDirectory(), theName);
        ImageIO.write(new BufferedImage(theWidth, theHeight, BufferedImage.TYPE_INT_RGB), "png", lFile);
        return lFile.getPath();
    }

    private static ImageLoader loader(int theType, int theSize, String theCache) {
        return new ImageLoader(RuntimeEnvironment.getApplication(), theType, theSize, R.drawable.damaged_image, theCache);
    }

    private String shown() {
        // The stub is recognised by the resource id the shadow drawable records; any other
        // drawable is taken to be a BitmapDrawable.
        if (shadowOf(myView.getDrawable()).getCreatedFromResId() == R.drawable.damaged_image) {
            return "stub";
        }
        Bitmap lBitmap = ((BitmapDrawable) myView.getDrawable()).getBitmap();
        return lBitmap.getWidth() + "x" + lBitmap.getHeight();
    }

    private void waitShown(String theExpected) throws Exception {
        idleUntil(() -> theExpected.equals(shown()), 5000);
        assertEquals(theExpected, shown());
    }

    @Test
    public void fileIsScaledDownAndUndecodableShowsStub() throws Exception {
        // By default Robolectric's BitmapFactory turns any bytes into a bitmap, so without this
        // the text file would decode and the stub would never appear.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        ImageLoader lLoader = loader(AlbumMainActivity.IMAGE_LOAD_FROM_FILE, 400, "cacheSdCard");
        lLoader.DisplayImage(png("big.png", 1000, 600), myView);
        assertEquals("stub", shown());
        waitShown("500x300");
        String lBroken = Environment.getExternalStorageDirectory() + "/broken.png";
        CommonUtils.writeFileToSDCard("not an image", lBroken);
        lLoader.DisplayImage(lBroken, myView);
        // The condition is never true, so this lets background loading run for 500 ms before
        // checking that the stub is still shown.
        idleUntil(() -> false, 500);
        assertEquals("stub", shown());
    }

    @Test
    public void recycledViewAndChangedFileShowLatestImage() throws Exception {
        ImageLoader lLoader = loader(AlbumMainActivity.IMAGE_LOAD_FROM_FILE, 400, "cacheSdCard");
        String lA = png("a.png", 3000, 3000), lB = png("b.png", 300, 200);
        lLoader.DisplayImage(lA, myView);
        // The large file is still loading when the view is given the second path; once that shows,
        // another 500 ms checks that the stale result does not replace it.
        idleUntil(() -> false, 100);
        lLoader.DisplayImage(lB, myView);
        waitShown("300x200");
        idleUntil(() -> false, 500);
        assertEquals("300x200", shown());
        lLoader.DisplayImage(lA, myView);
        waitShown("750x750");
        // This keeps the same path with new content, so clearSingleFile must drop the cached copy
        // or the next DisplayImage would show 750x750 again.
        png("a.png", 200, 100);
        lLoader.clearSingleFile(lA);
        lLoader.DisplayImage(lA, myView);
        waitShown("200x100");
    }

    @Test
    public void webImageIsCachedInFolderAndClearCacheEmptiesIt() throws Exception {
        startService();
        ImageLoader lLoader = loader(AlbumMainActivity.IMAGE_LOAD_FROM_WEB, 100, "Photographer/PG0001/cacheWeb");
        lLoader.DisplayImage("http://localhost:8765/albums/DEMO-0001/Shelf_400X400.dgpng", myView);
        waitShown("100x100");
        File lCache = new File(Environment.getExternalStorageDirectory(), "Photographer/PG0001/cacheWeb");
        // One image loaded from the web leaves exactly one file in the cache folder.
        assertEquals(1, lCache.list().length);
        lLoader.clearCache();
        assertEquals(0, lCache.list().length);
    }
}
