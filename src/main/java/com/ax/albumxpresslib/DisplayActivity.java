/*
 * Shows one album in a full-screen WebView that loads a local HTML viewer (view.html, or
 * autoplay.html for a slide show) from the bundle path, passing the hex-encoded Data.json path
 * plus page and video numbers in the query string. The page talks back in two ways: it navigates
 * to abhigna.html URLs, which shouldOverrideUrlLoading turns into closing, opening an external
 * link or handling a video request, and it calls a JavaScript interface registered under a name
 * built from app_name. A video request either returns the local file path to the calling activity
 * as a result or, when the file is missing outside slide-show mode, offers to download it.
 * Downloads go through a queue of DownloadQueue entries that LongRunningDownload consumes one at a
 * time; it resumes partial temp files, XOR-encodes .axv1 targets and drives a progress dialog
 * through shared counter fields. A print adapter that renders one image file as a PDF page is also
 * kept here.
 */
package com.ax.albumxpresslib;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DisplayActivity extends AppCompatActivity {

    /**
     * Hosts the album viewer page; every navigation the page makes passes through the client set
     * in onCreate.
     */
    WebView myWebviewDisplay;
    /**
     * Full wake lock taken in onCreate and released only in onDestroy, so the screen stays on
     * while the album is shown.
     */
    PowerManager.WakeLock wakeLock;
    JSONObject myCompanyJSONObject;
    String myGallerySavedPath = "";
    private String myStrUrl = "";
    private String myWebInterfaceName = null;
    /**
     * The fields from here to myImageData3 hold the arguments of the page's last getValues call;
     * getValues itself acts only on myHdValue.
     */
    private String myHdValue = null;
    private String myCurrentIndexNo = null;
    private String myImageData1 = null;
    private String myCustomJsonPath = null;
    private String myCustomJsonData = null;
    private String myExportImagePath = null;
    private String myTotalImageCount = "0";
    private String myOutputType = null;
    private String myImageData2 = null;
    private String myImageData3 = null;
    Vector printImage = null;
    private static Properties myPrefernceProperties;
    private File myFilePreference;
    String myAlbumBasePath;
    /**
     * Files still to download; the head entry is the one being fetched, and onPostExecute removes
     * it once it finishes.
     */
    private ArrayList<DownloadQueue> myDownloadQueueArrayList;
    Dialog myDialogDownloadProgress;
    /**
     * Running download task, set by callQueueDownload; it is cancelled only while
     * myIsLongRunningDownloadProcess is true.
     */
    AsyncTask myLongRunningDownloadAsyncTask;
    private RelativeLayout myRelativeLayoutProgressBar;
    private TextView myTextViewImxMainDownloadPercent, myTextViewAlbumMainDownloadNoFiles;
    /**
     * myTotalFilesToDownload is the queue size when the queue is filled; myDownloadingFileNo is
     * the 1-based index shown as "n/total" in the progress dialog and advanced after each file.
     */
    private int myTotalFilesToDownload = 0, myDownloadingFileNo = 1;
    /**
     * Byte totals behind the overall percentage: the sum of FileSizeBytes over the queued files,
     * and the listed sizes of files already finished, added in onPostExecute.
     */
    private long myTotalBytesToDownload = 0, myCompleteFileDownloadedBytes = 0;
    private ProgressBar myProgressBarImxMainLineDownload;
    private EditText myEditTextImxMainPercent;
    /**
     * True from a task's onPreExecute until its onPostExecute or a cancel; callQueueDownload
     * starts no new task while it is set.
     */
    private boolean myIsDownloadOn = false;
    /**
     * Set when a LongRunningDownload is constructed and cleared when it ends; the back key,
     * onDestroy and the dialog's cancel button check it before cancelling
     * myLongRunningDownloadAsyncTask.
     */
    Boolean myIsLongRunningDownloadProcess = false;
    AlbumData myAlbumData;
    /**
     * Set to null by getCompletionValues once the page reports its load result.
     */
    private Handler myLoadCompletionCheckerHandler = new Handler();
    Runnable myLoadCompletionCheckerRunnable = null;
    RelativeLayout myRelativeLayoutAviaryDesign;
    ImageView myImageViewAviaryDesign;
    String mySaveFormat = "";
    private String myOutputFilePath = null;
    String myDataJsonPath = "";
    String myAviaryImageReturnPath = "";

    /**
     * Reads the album data and start position from the intent, configures the WebView and its
     * clients, builds the viewer URL and loads it. The load comes last because the JavaScript
     * interface must be registered before the page runs.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display);
        CommonUtils.setCommonVariables(this);
        CommonUtils.closeOnCrashApp(this);

        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.activity_theam_color));
        }
        myDownloadQueueArrayList = new ArrayList<>();

        hideBar();
        // FULL_WAKE_LOCK keeps the screen at full brightness and stays held for the activity's
        // whole life.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");
        wakeLock.acquire();

        // Expected extras: album_data as an AlbumData with bookShelfUrl and completeFilePath set,
        // the PageNo and VideoNo strings, and the slide_show_on flag.
        myAlbumData = (AlbumData) getIntent().getSerializableExtra("album_data");
        myIsSlideShowOn = getIntent().getBooleanExtra("slide_show_on", false);
        String pageNo = getIntent().getStringExtra("PageNo");
        // An empty PageNo opens page 1; an empty VideoNo leaves the number parameter empty.
        if (pageNo.isEmpty()) {
            myPageNo = "1";
        } else {
            myPageNo = pageNo;
        }

        String videoNo = getIntent().getStringExtra("VideoNo");
        if (videoNo.isEmpty()) {
            myVideoNumber = "";
        } else {
            myVideoNumber = videoNo;
        }

        // The on-screen back button finishes without setting a result, unlike the back key, which
        // hands control to close.html.
        findViewById(R.id.buttonBackDisplay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The album folder is the parent of the bookshelf file, and Data.json is read from there.
        File bookShelfFile = new File(myAlbumData.bookShelfUrl);
        myAlbumBasePath = bookShelfFile.getParent();
        myWebviewDisplay = (WebView) findViewById(R.id.webviewDisplay);

        // Clearing cache, history and form data, together with LOAD_NO_CACHE, makes every load
        // read the local files afresh.
        myWebviewDisplay.clearCache(true);
        myWebviewDisplay.clearHistory();
        myWebviewDisplay.clearFormData();
        myWebviewDisplay.setBackgroundColor(getResources().getColor(R.color.activity_theam_color));
        WebSettings webSettings = myWebviewDisplay.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowContentAccess(true);
        // File access is needed because the viewer pages and the album data are loaded from file
        // paths.
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Lets the page start audio or video without a tap from the user.
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // On API 16 and above, pages loaded from file URLs are allowed to reach content from
            // any origin.
            fixNewAndroid(myWebviewDisplay);
        }

        Log.d("MP111", "MP111");

        myWebviewDisplay.setWebChromeClient(new WebChromeClient() {
        });

        // Serves asset URLs that carry a query string on old platforms, and handles the
        // abhigna.html control URLs.
        myWebviewDisplay.setWebViewClient(new WebViewClient() {


            @Override
            public void onPageStarted(WebView webview, String url, Bitmap favicon) {

                Log.d("onPageStarted()", url);

                String searchText = "abhigna.html";
                if (url.contains(searchText)) {
                }

                super.onPageStarted(webview, url, favicon);
            }


            // On API 15 and below, asset URLs with a query string are served by hand: the asset
            // path is cut out of the URL and opened from assets. Newer platforms use the default
            // handling.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                WebResourceResponse response = null;


                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    if (url.indexOf("file:///android_asset") == 0 && url.contains("?")) {


                        url = url.substring(22, url.length()); // removing url scheme 'file:///android_asset'

                        String notes = url.substring(0, url.indexOf("?")); // removing everything after .extension ? to just get the complete correct url

                        InputStream stream;
                        try {
                            stream = getAssets().open(notes);
                            // A missing asset throws IOException and falls through to return null.
                            response = new WebResourceResponse("text/html", "Cp1252", stream); //if file type is HTML else you should choose your approprite file type

                            return response;
                        } catch (IOException e) {

                        }
                    }

                    // Returning null lets the WebView load the request normally.
                    return null;
                } else {
                    return super.shouldInterceptRequest(view, url);
                }

            }

            // Routes abhigna.html URLs: close=1 finishes the activity, video= handles a video
            // request and linkdata= opens an external link. Any other URL returns false, so the
            // WebView loads it.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("shouldOverideUrlLoading", url);
                String searchText = "abhigna.html?close=1";

                if (url.contains(searchText)) {
                    finish();
                } else if (url.contains("abhigna.html?video=")) {
                    try {
                        String completeFilePath = "";

                        // The query is everything after the first '?', and its parameters are read
                        // by position, not by name: first the video file, second the page, third
                        // the video number. "abhigna.html?video=v1.mp4&page=3&number=2" gives file
                        // v1.mp4, page 3 and number 2.
                        String[] queryParams = url.replace(url.substring(0, url.indexOf("?") + 1), "").split("&");

                        String videoParam = queryParams[0];
                        String pageParam = queryParams[1];
                        String numberParam = queryParams[2];

                        String[] videoPair = videoParam.split("=");
                        String[] pagePair = pageParam.split("=");
                        String[] numberPair = numberParam.split("=");

                        String currentPageNo = pagePair[1];

                        String filePathVideo = videoPair[1];
                        String videoNumber;
                        try {
                            // A third parameter with nothing after '=' splits into one element, so
                            // the index fails and the number becomes empty.
                            videoNumber = numberPair[1];
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            videoNumber = "";
                        }

                        // The literal "undefined" means the page passed no video path, and the
                        // activity just closes.
                        if (filePathVideo.equals("undefined")) {
                            finish();
                        } else {
                            String fileContent = null;
                            JSONObject jObject = null;
                            completeFilePath = myAlbumData.completeFilePath;
                            // An empty video path leaves jObject null, which ends in the 2001
                            // error dialog below.
                            if (!filePathVideo.isEmpty()) {
                                // Encrypted albums (.xcomplete) store videos with .axv1 in place
                                // of .mp4. replaceLast swaps the final .mp4 so the existence check
                                // looks for the stored name.
                                if (completeFilePath.endsWith(".xcomplete")) {
                                    fileContent = CommonUtils.getDecryptData(completeFilePath);
                                    filePathVideo = CommonUtils.replaceLast(filePathVideo, ".mp4", ".axv1");
                                } else {
                                    fileContent = CommonUtils.readFile(completeFilePath);
                                }
                                try {
                                    jObject = new JSONObject(fileContent);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (jObject == null) {
                                CommonUtils.showAlertDialogWithFinishActivity(DisplayActivity.this,
                                        "2001 - Error : Due to unexpected reason, unable to load app files, Please try again.",
                                        CommonUtils.AlertTitle, false, -5, null);
                            } else {
                                File completeFile = new File(completeFilePath);
                                File videoFile = new File(completeFile.getParent() + "/" + filePathVideo);
                                // A file that exists goes back to the caller as an OK result
                                // carrying its absolute path, album id, page, video number and
                                // slide-show flag, and the activity finishes.
                                if (videoFile.exists()) {
                                    String albumId = CommonUtils.getStringFromJson(jObject, "AlbumId", "");
                                    Intent returnIntent = new Intent();
                                    returnIntent.putExtra("CompleteDownload", true);
                                    returnIntent.putExtra("FilePath", videoFile.getAbsolutePath());
                                    returnIntent.putExtra("AlbumId", albumId);
                                    returnIntent.putExtra("PageNo", currentPageNo);
                                    returnIntent.putExtra("VideoNo", videoNumber);
                                    returnIntent.putExtra("slide_show_on", myIsSlideShowOn);
                                    setResult(Activity.RESULT_OK, returnIntent);
                                    finish();
                                } else {
                                    // When the file is missing in slide-show mode, the viewer
                                    // reloads at the requested page and number. Otherwise the user
                                    // is asked whether to download the file.
                                    if (myIsSlideShowOn) {
                                        myPageNo = currentPageNo;
                                        myVideoNumber = videoNumber;
                                        myStrUrl = myBaseUrlWithoutPageNo + "&PgId=" + myPageNo + "&number=" + myVideoNumber;
                                        myWebviewDisplay.loadUrl(myStrUrl);
                                    } else {
                                        downloadVideoDialog(DisplayActivity.this, filePathVideo, currentPageNo);
                                    }
                                }

                            }
                            // Outside slide-show mode the URL is consumed here; in slide-show mode
                            // control falls through to the final return false.
                            if (!myIsSlideShowOn) {
                                return true;
                            }
                        }
                    } catch (
                            Exception ex
                            ) {
                        // Any parsing or lookup failure, such as fewer than three parameters,
                        // shows the video-unavailable dialog, which closes the activity.
                        ex.printStackTrace();
                        CommonUtils.showAlertDialogWithFinishActivity(DisplayActivity.this,
                                "Error : Video is not available, Please try reloading project.",
                                CommonUtils.AlertTitle, true, -5, null);
                    }
                } else if (url.contains("abhigna.html?linkdata=")) {


                    // The link is the value of the first parameter, cut at its next '=', so a link
                    // containing '=' keeps only the part before it.
                    String myLinkUrl = url.replace(url.substring(0, url.indexOf("?") + 1), "").split("&")[0].split("=")[1];

                    if (!myLinkUrl.startsWith("http")) {
                        myLinkUrl = "http://" + myLinkUrl;
                    }

                    Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(myLinkUrl));
                    startActivity(Intent.createChooser(linkIntent, "Chose browser"));
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            // Shows the platform's error description as a 6001 toast; this is the older
            // four-argument form of the callback.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(DisplayActivity.this, "6001 - Error! " + description, Toast.LENGTH_SHORT).show();
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        }

        );

        Log.d("MP222", "MP222");
        // The path handed to the viewer page; it is hex-encoded below before it goes into the URL.
        myDataJsonPath = myAlbumBasePath + "/Data.json";
        Log.d("Oncreate.SDCardBasePath", CommonUtils.SDCardBasePath);
        Log.d("MPOncreate_dataJsonPath", myDataJsonPath);
        Log.d("MP333", "MP333");
        File existsFile = new File(myDataJsonPath);
        if (existsFile.exists()) {
            System.out.println("Exist......");
        }

        // Each byte of the path becomes two lowercase hex digits, so "/a" (bytes 0x2f and 0x61)
        // gives "2f61". The loop also prints a per-byte table to standard output.
        String hexValue = "", strFileName = myDataJsonPath;
        byte[] bytes = strFileName.getBytes();
        for (int i = 0; i < bytes.length; i++) {
            hexValue += byteToHex(bytes[i]);
            System.out.println("bytes[" + i + "] " + (i <= 9 ? "  = " : " = ") + (bytes[i] < 9 ? "  " : "") + (bytes[i] > 9 && bytes[i] <= 99 ? " " : "") + bytes[i] +
                    " :  HEX=(0x" + byteToHex(bytes[i]) + ")" +
                    " :  charValue=(" + (char) bytes[i] + ")");
        }
        System.out.println("hexValue:" + hexValue);
        // Timestamp in yyMMddhhmmss with a 12-hour hour field; it goes into the t parameter, so
        // URLs built in different seconds differ.
        Date d = new Date();
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyMMddhhmmss", Locale.US);
        String strDate = sdfDate.format(d);

        // Slide-show mode loads autoplay.html; normal viewing loads view.html with zoom controls
        // off.
        String pageName = "view.html";
        if (myIsSlideShowOn) {
            pageName = "autoplay.html";
        } else {
            webSettings.setBuiltInZoomControls(false);
            webSettings.setDisplayZoomControls(false);
        }
        // The base URL holds everything except PgId and number, so a later page jump only needs
        // those two appended.
        myBaseUrlWithoutPageNo = getResources().getString(R.string.bundle_path) + "/Album/" + pageName + "?Path=" + hexValue + "&t=" + strDate;
        myStrUrl = myBaseUrlWithoutPageNo + "&PgId=" + myPageNo + "&number=" + myVideoNumber;
        Log.v("MPOnCreatestrUrl1", myStrUrl);

        DisplayBrandMobileActivityWebAppInterface displayBrandMobileActivityWebAppInterface = new DisplayBrandMobileActivityWebAppInterface(this);
        // The page must call the interface by this name, which is app_name wrapped as Dg…Web: an
        // app_name of X gives DgXWeb.
        myWebInterfaceName = String.format("Dg%sWeb", getResources().getString(R.string.app_name));
        myWebviewDisplay.addJavascriptInterface(displayBrandMobileActivityWebAppInterface, myWebInterfaceName);
        myWebviewDisplay.loadUrl(myStrUrl);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CommonUtils.closeOnCrashApp(DisplayActivity.this);
    }

    /**
     * Stops any running download and empties the queue, then releases the wake lock taken in
     * onCreate.
     */
    @Override
    protected void onDestroy() {
        if (myIsLongRunningDownloadProcess) {
            myLongRunningDownloadAsyncTask.cancel(true);
            myDownloadQueueArrayList.clear();
            myIsDownloadOn = false;
        }
        if (wakeLock != null) {
            wakeLock.release();
        }
        super.onDestroy();
    }

    /**
     * During a download the back key only cancels it and the activity stays on screen. Otherwise
     * the key loads close.html into the WebView rather than finishing, and the page then decides
     * how to close.
     */
    @Override
    public void onBackPressed() {
        if (myIsLongRunningDownloadProcess) {
            myLongRunningDownloadAsyncTask.cancel(true);
            myDownloadQueueArrayList.clear();
            myIsDownloadOn = false;
        } else {
            String myIndex = getResources().getString(R.string.bundle_path) + "/Album/close.html";
            myWebviewDisplay.loadUrl(myIndex);
        }
    }

    /**
     * Taken from the slide_show_on extra; it selects the viewer page and decides how a missing
     * video is handled.
     */
    private boolean myIsSlideShowOn = false;

    /**
     * Built once in onCreate; shouldOverrideUrlLoading and onActivityResult append PgId and number
     * to it.
     */
    private String myBaseUrlWithoutPageNo = "";
    private String myPageNo = "1";
    private String myVideoNumber = "";


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the new orientation is recorded in CommonUtils; nothing is rebuilt here.
        CommonUtils.Orientation = newConfig.orientation;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
        }
    }


    /**
     * Returns the byte as two lowercase hex digits. The shift widens the byte to int with sign
     * extension, so the mask keeps only the low four bits: for b = -1 (0xff), (b >>> 4) & 0x0f and
     * b & 0x0f are both 15, giving "ff".
     */
    public static String byteToHex(byte b) {
        return new StringBuffer()
                .append(toHexChar((b >>> 4) & 0x0f))
                .append(toHexChar(b & 0x0f))
                .toString();

    }


    /**
     * Maps 0–9 to '0'–'9' and 10–15 to 'a'–'f'; byteToHex masks its inputs, so only 0–15 arrive
     * from there.
     */
    public static char toHexChar(int i) {
        if ((0 <= i) && (i <= 9))
            return (char) ('0' + i);
        else
            return (char) ('a' + (i - 10));
    }

    /**
     * Allows JavaScript in pages loaded from file URLs to reach content from any origin; a
     * NullPointerException from the settings is ignored.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void fixNewAndroid(WebView webView) {
        try {
            webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        } catch (NullPointerException ne) {

        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_display, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // action_settings is consumed and does nothing.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Replaces any existing file at myfilePath with myJsonContent encoded as UTF-8. I/O errors are
     * only logged, so a failure can leave the file deleted or empty.
     */
    void writeToOutputJsonPath(String myfilePath, String myJsonContent, String myOutputJsonPath) {
        File file = new File(myfilePath);
        if (file.exists()) {
            file.delete();
        }
        try {
            file.createNewFile();
            final Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF8"));
            writer.append(myJsonContent);
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * True when page falls inside any range, with both ends inclusive; ranges [0–0] and [2–4]
     * accept pages 0, 2, 3 and 4.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean pageInRange(PageRange[] pageRanges, int page) {
        for (int i = 0; i < pageRanges.length; i++) {
            if ((page >= pageRanges[i].getStart()) && (page <= pageRanges[i].getEnd()))
                return true;
        }
        return false;
    }

    /**
     * Draws the image at the page's top-left corner at its own size, without scaling; the file is
     * decoded again for each page.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void drawPage(PdfDocument.Page page, int pagenumber, String bitmapPath) {
        Canvas canvas = page.getCanvas();
        Paint paint = new Paint();
        Bitmap bitmap = BitmapFactory.decodeFile(bitmapPath);
        canvas.drawBitmap(bitmap, 0, 0, paint);
    }

    /**
     * Print adapter that turns one image file into a PDF page whose size equals the image's width
     * and height. onLayout must run before onWrite: it creates myPdfDocument and records the size,
     * and onWrite closes and clears the document when it is done.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public class MyPrintDocumentAdapter extends PrintDocumentAdapter {
        public PdfDocument myPdfDocument;

        Context context;
        private int pageHeight = 0;
        private int pageWidth = 0;
        /**
         * Fixed at 1; onWrite emits one page for each index below it.
         */
        public int totalpages = 1;
        String myfilePath = "";

        public MyPrintDocumentAdapter(Context context, String filePath) {
            this.context = context;
            myfilePath = filePath;
        }


        @Override
        public void onLayout(PrintAttributes oldAttributes,
                             PrintAttributes newAttributes,
                             CancellationSignal cancellationSignal,
                             LayoutResultCallback callback,
                             Bundle metadata) {
            // A new PDF document is created for each layout pass, using the newly chosen print
            // attributes.
            myPdfDocument = new PrintedPdfDocument(context, newAttributes);

            // decodeFile returns null for a missing or unreadable image, so getHeight throws and
            // the layout fails with "Image Missing.".
            Bitmap bitmap = BitmapFactory.decodeFile(myfilePath);
            try {
                pageHeight = bitmap.getHeight();
                pageWidth = bitmap.getWidth();
            } catch (Exception ex) {

                callback.onLayoutFailed("Image Missing.");
                return;
            }
            // Only the dimensions are needed here, so the bitmap is freed; drawPage decodes it
            // again.
            if (bitmap != null) {
                bitmap.recycle();
            }

            // Respond to cancellation request
            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }

            if (totalpages > 0) {
                PrintDocumentInfo.Builder builder = new PrintDocumentInfo
                        .Builder("print_output.pdf")
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(totalpages);

                PrintDocumentInfo info = builder.build();
                // Passing true reports that the layout changed, so the framework asks for a new
                // write.
                callback.onLayoutFinished(info, true);
            } else {
                callback.onLayoutFailed("Page count is zero.");
            }

        }

        @Override
        public void onWrite(final PageRange[] pageRanges,
                            final ParcelFileDescriptor destination,
                            final CancellationSignal cancellationSignal,
                            final WriteResultCallback callback) {
            // Pages are 0-based, and only indexes inside the requested ranges are rendered.
            for (int i = 0; i < totalpages; i++) {
                if (pageInRange(pageRanges, i)) {
                    // The bitmap's pixel size is used directly as the page size in PDF points
                    // (1/72 inch).
                    PdfDocument.PageInfo newPage = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, i).create();

                    PdfDocument.Page page = myPdfDocument.startPage(newPage);


                    // check for cancellation
                    if (cancellationSignal.isCanceled()) {
                        callback.onWriteCancelled();
                        myPdfDocument.close();
                        myPdfDocument = null;
                        return;
                    }

                    // Draw page content for printing
                    drawPage(page, i, myfilePath);
                    try {
                        // Waits two seconds on each page before finishing it.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Rendering is complete, so page can be finalized.
                    myPdfDocument.finishPage(page);
                }
            }
            // Write PDF document to file
            try {
                // Streams the PDF to the descriptor the print framework supplied. The finally
                // block closes and drops the document on both success and failure, so a further
                // onWrite needs a fresh onLayout.
                myPdfDocument.writeTo(new FileOutputStream(
                        destination.getFileDescriptor()));
            } catch (IOException e) {
                callback.onWriteFailed(e.toString());
                return;
            } finally {
                myPdfDocument.close();
                myPdfDocument = null;
            }

            callback.onWriteFinished(pageRanges);
        }


    }

    /**
     * Starts a system print job for the image at ImageSavedPathTemp, named app_name plus "
     * Document"; the framework then drives onLayout and onWrite.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    void callPrint(String ImageSavedPathTemp) {
        PrintManager printManager = (PrintManager) this
                .getSystemService(Context.PRINT_SERVICE);

        String jobName = getString(R.string.app_name) + " Document";

        printManager.print(jobName, new MyPrintDocumentAdapter(this, ImageSavedPathTemp),
                null);
    }

    /**
     * Appends a non-empty path to printImage, creating the vector on first use; empty paths are
     * ignored.
     */
    void addPrintImagesPath(String myImagePath) {

        if (!myImagePath.isEmpty()) {
            if (printImage == null) {
                printImage = new Vector();
            }
            printImage.add(myImagePath);
        }
    }


    private class DisplayBrandMobileActivityWebAppInterface {
        Activity myActivity;

        /**
         * Instantiate the interface and set the context
         */
        DisplayBrandMobileActivityWebAppInterface(Activity actv) {
            myActivity = actv;
        }

        /**
         * Show a toast from the web page
         */
        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(myActivity, toast, Toast.LENGTH_SHORT).show();
        }


        /**
         * The page calls this with its load result. Any value other than "Success" shows the 5001
         * dialog, which closes the activity. In both cases the load-check handler and runnable are
         * dropped.
         */
        @JavascriptInterface
        public void getCompletionValues(String value) {
            if (!value.equals("Success")) {
                CommonUtils.showAlertDialogWithFinishActivity(DisplayActivity.this,
                        "5001 - Error : Could not display card. Please try again.", CommonUtils.AlertTitle, true, -5, null);
            }
            myLoadCompletionCheckerHandler = null;
            myLoadCompletionCheckerRunnable = null;
        }

        @JavascriptInterface
        public void getValues(String hd, String currentIndexNo, String imageData1, String customJsonPath,
                              String customJsonData, String exportImagePath, String totalImageCount, String outputType,
                              String imageData2, String imageData3) {// JavascriptInterface method invoked from webview html page.

            // All ten arguments are stored before anything is acted on, so the fields reflect the
            // last call even when that call finishes the activity.
            myHdValue = hd;
            myCurrentIndexNo = currentIndexNo;
            myImageData1 = imageData1;
            myCustomJsonPath = customJsonPath;
            myCustomJsonData = customJsonData;
            myExportImagePath = exportImagePath;
            myTotalImageCount = totalImageCount;
            myOutputType = outputType;
            myImageData2 = imageData2;
            myImageData3 = imageData3;

            // An hd of "back" closes the activity, any other non-empty value only keeps the stored
            // values, and an empty value shows the 5002 toast.
            if (myHdValue.length() > 0) {
                if (myHdValue.equals("back")) {
                    finish();
                }
            } else {
                Toast.makeText(DisplayActivity.this, "5002 - Error : While getting values for processing.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Uses the IMMERSIVE_STICKY bit as the marker of the current mode. When the bit is set,
     * hide-navigation, fullscreen and sticky are ORed on, which leaves bits that are already set
     * unchanged. When it is clear, each flag is XOR-flipped, so the result depends on the current
     * bits; flags that are all clear become all three set.
     */
    private void hideBar() {
        //This snippet hides the system bars.
        View decorView = getWindow().getDecorView();
        int uiOptions = decorView.getSystemUiVisibility();
        // (uiOptions | flag) == uiOptions holds only when the flag's bit is already set.
        boolean isImmersiveModeEnabled =
                ((uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiOptions);
        if (isImmersiveModeEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
            decorView.setSystemUiVisibility(uiOptions);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                uiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                uiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                uiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    public void toggleHideyBar() {

        // The UI options currently enabled are represented by a bitfield.
        // getSystemUiVisibility() gives us that bitfield.
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        int newUiOptions = uiOptions;
        // The mode is read only for the log message; the code below flips all three flags whatever
        // their state.
        boolean isImmersiveModeEnabled =
                ((uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiOptions);
        if (isImmersiveModeEnabled) {
            Log.i("Tag", "Turning immersive mode mode off. ");
        } else {
            Log.i("Tag", "Turning immersive mode mode on.");
        }

        // Navigation, fullscreen and sticky immersive flags are toggled together.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
    }

    /**
     * Only request code 103 is handled. The bars are hidden again after 500 ms, and in slide-show
     * mode the returned content_custom_data chooses the page to resume at.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 103) {
            new Handler().postDelayed(new Runnable() {
                       @Override
                       public void run() {
                           hideBar();
                       }
                   }
                    , 500
            );
            if (intent != null) {
                if (myIsSlideShowOn) {
                    String customData = intent.getStringExtra("content_custom_data");
                    // The data has the form "page|dg|video" and is split on the literal |dg|, with
                    // the pipes escaped for the regex. "4|dg|2" gives page 4 and video 2. With
                    // only "4", the second index throws after the page is set, so page 4 loads
                    // with an empty number.
                    String[] pageAndVideoNo = customData.split("\\|dg\\|");
                    String currentPgNo = "1";
                    String videoNumber = "";
                    try {
                        currentPgNo = pageAndVideoNo[0];
                        videoNumber = pageAndVideoNo[1];
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Loads the page directly; myPageNo and myVideoNumber keep their earlier
                    // values.
                    String myFullUrl = myBaseUrlWithoutPageNo + "&PgId=" + currentPgNo + "&number=" + videoNumber;
                    myWebviewDisplay.loadUrl(myFullUrl);
                }
            }
            return;
        }
    }

    /**
     * Confirmation dialog for downloading one missing video. The album's complete file is read,
     * decrypted when its name ends in .xcomplete, to get PhotographerId and BasePath. OK passes
     * these, with the file name and page, to addAlbumsInQueue.
     */
    private void downloadVideoDialog(Context ctx, String theFileName, String thePageNo) {
        final Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_download_video_in_view_mode);
        // This view is looked up in the activity's layout, not in the dialog.
        myRelativeLayoutProgressBar = (RelativeLayout) findViewById(R.id.relativeLayoutProgressBar);
        TextView myTextViewMessage = (TextView) dialog.findViewById(R.id.textViewDialogDownloadMsg);
        Button myButtonOk = (Button) dialog.findViewById(R.id.buttonDialogDownload), myButtonCancel = (Button) dialog.findViewById(R.id.buttonDialogDownloadCancel);

        String completeFileFullSdCardPath = myAlbumData.completeFilePath, completeFileContent = "";
        if (completeFileFullSdCardPath.endsWith(".xcomplete")) {
            completeFileContent = CommonUtils.getDecryptData(completeFileFullSdCardPath);
        } else {
            completeFileContent = CommonUtils.readFile(completeFileFullSdCardPath);
        }
        JSONObject jsonObjectCompleteFiels = null;
        try {
            jsonObjectCompleteFiels = new JSONObject(completeFileContent);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        String albumName = "";

        albumName = CommonUtils.getStringFromJson(jsonObjectCompleteFiels, "AlbumName", "");

        String photographerId = CommonUtils.getStringFromJson(jsonObjectCompleteFiels, "PhotographerId", "");
        String httpBasePath = CommonUtils.getStringFromJson(jsonObjectCompleteFiels, "BasePath", "");

        myButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.cancel();
                addAlbumsInQueue(completeFileFullSdCardPath, photographerId, httpBasePath, theFileName, thePageNo);

            }
        });

        myButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        dialog.show();
    }


    /**
     * Rebuilds the download queue for one video. PhotographerId and BasePath are written into the
     * complete file, which is saved back, re-encrypted when the path ends in .xcomplete. The byte
     * counters are reset, matching Files entries are queued, and callQueueDownload starts the
     * first one. Any failure, such as a missing Files array, shows the 1005 dialog, which closes
     * the activity.
     */
    private void addAlbumsInQueue(String completeFileSdCardPath, String photographerId, String httpBasePath, String theFileName, String thePageNo) {
        String completeFileContent = "";
        if (completeFileSdCardPath.endsWith(".xcomplete")) {
            completeFileContent = CommonUtils.getDecryptData(completeFileSdCardPath);
        } else {
            completeFileContent = CommonUtils.readFile(completeFileSdCardPath);
        }
        try {
            JSONObject jsonObjectCompleteFiels = new JSONObject(completeFileContent);
            CommonUtils.putStringToJson(jsonObjectCompleteFiels, "PhotographerId", photographerId);
            CommonUtils.putStringToJson(jsonObjectCompleteFiels, "BasePath", httpBasePath);
            String albumName = "", albumId = "";
            albumName = CommonUtils.getStringFromJson(jsonObjectCompleteFiels, "AlbumName", "");
            albumId = CommonUtils.getStringFromJson(jsonObjectCompleteFiels, "AlbumId", "");

            if (completeFileSdCardPath.endsWith(".xcomplete")) {
                completeFileContent = CommonUtils.getEncryptedKeyAndData(jsonObjectCompleteFiels.toString());
            } else {
                completeFileContent = jsonObjectCompleteFiels.toString();
            }
            CommonUtils.writeFileToSDCard(completeFileContent, completeFileSdCardPath);
            myTotalBytesToDownload = 0;
            myCompleteFileDownloadedBytes = 0;
            myDownloadQueueArrayList.clear();

            JSONArray jsonArray = jsonObjectCompleteFiels.getJSONArray("Files");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObjectFile = jsonArray.getJSONObject(i);
                DownloadQueue mDownloadQueue = new DownloadQueue();
                mDownloadQueue.fileName = CommonUtils.getStringFromJson(jsonObjectFile, "FileName", "");
                File downloadingFileNameUrl = new File(mDownloadQueue.fileName);
                String downloadingFileName = CommonUtils.getFilenameWithoutExt(downloadingFileNameUrl.getName());

                // An entry is queued only when its name, as returned by getFilenameWithoutExt,
                // plus .mp4 or .axv1 equals theFileName, so both the page's .mp4 form and the
                // stored .axv1 form match.
                if (theFileName.equals(downloadingFileName + ".mp4") || theFileName.equals(downloadingFileName + ".axv1")) {
                    mDownloadQueue.albumName = albumName;

                    mDownloadQueue.downloaded = CommonUtils.getStringFromJson(jsonObjectFile, "Downloaded", "0");
                    mDownloadQueue.uploaded = CommonUtils.getStringFromJson(jsonObjectFile, "Uploaded", "0");
                    mDownloadQueue.fileSizeBytes = CommonUtils.getStringFromJson(jsonObjectFile, "FileSizeBytes", "0");
                    try {
                        // A FileSizeBytes value that is not a number adds nothing to the total.
                        myTotalBytesToDownload = myTotalBytesToDownload + Long.parseLong(mDownloadQueue.fileSizeBytes);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    mDownloadQueue.basePath = httpBasePath;
                    mDownloadQueue.completeFileSdCardPath = completeFileSdCardPath;
                    mDownloadQueue.localFileBasePath = new File(completeFileSdCardPath).getParent();
                    myDownloadQueueArrayList.add(mDownloadQueue);
                }
            }
            // myDownloadingFileNo restarts at 1 for the "n/total" display.
            myTotalFilesToDownload = myDownloadQueueArrayList.size();
            myDownloadingFileNo = 1;
            callQueueDownload(theFileName, thePageNo, albumId);
        } catch (Exception ex) {
            ex.printStackTrace();
            CommonUtils.showAlertDialogWithFinishActivity(DisplayActivity.this,
                    "1005 - Error : Due to unexpected reason unable to download album configuration files, Please contact support.",
                    CommonUtils.AlertTitle, false, -5, null);
        }
    }


    /**
     * Starts a download for the queue head when the queue is non-empty and no task is running. In
     * every other case, including an empty queue after the last file, the progress dialog closes
     * and the video is looked for on disk beside the complete file, under its .axv1 name for
     * .xcomplete albums. A found file goes back to the caller as an OK result with an empty
     * VideoNo; otherwise the video-unavailable dialog closes the activity.
     */
    private void callQueueDownload(String filenameString, String albumPageNo, String albumId) {
        if (myDownloadQueueArrayList != null && myDownloadQueueArrayList.size() > 0 && !myIsDownloadOn) {
            DownloadQueue mDownloadQueue = null;
            if (myDownloadQueueArrayList.size() > 0) {
                mDownloadQueue = myDownloadQueueArrayList.get(0);
            }
            if (mDownloadQueue != null) {
                // Each task starts here, and its onPostExecute calls back into this method, so the
                // queue drains one file at a time.
                myLongRunningDownloadAsyncTask = new LongRunningDownload(mDownloadQueue.ctx, "Please wait..", mDownloadQueue.fileName,
                        mDownloadQueue.fileSizeBytes, mDownloadQueue.uploaded, mDownloadQueue.downloaded,
                        mDownloadQueue.basePath, mDownloadQueue.localFileBasePath, mDownloadQueue.completeFileSdCardPath,
                        mDownloadQueue.albumName, albumPageNo, albumId).execute();
            }
        } else {
            if (myDialogDownloadProgress != null) {
                myDialogDownloadProgress.cancel();
            }
            File completeFile = new File(myAlbumData.completeFilePath);
            File videoFile = new File(completeFile.getParent() + "/" + filenameString);
            if (myAlbumData.completeFilePath.endsWith(".xcomplete")) {
                String axv1File = CommonUtils.replaceLast(filenameString, ".mp4", ".axv1");
                videoFile = new File(completeFile.getParent() + "/" + axv1File);
            }

            if (videoFile.exists()) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("CompleteDownload", true);
                returnIntent.putExtra("FilePath", videoFile.getAbsolutePath());
                returnIntent.putExtra("AlbumId", albumId);
                returnIntent.putExtra("PageNo", albumPageNo);
                returnIntent.putExtra("VideoNo", "");
                returnIntent.putExtra("slide_show_on", myIsSlideShowOn);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            } else {
                CommonUtils.showAlertDialogWithFinishActivity(DisplayActivity.this, "Error : Video is not available, Please try reloading project.",
                        CommonUtils.AlertTitle, false, -5, null);
            }
        }
    }


    /**
     * Downloads one file into a .myTmp temp file next to its target, resuming from the temp file's
     * length, and renames it into place on success. For .mp4 sources of an .xcomplete album the
     * bytes are XOR-encoded with a key as they are written, and the target takes the .axv1
     * extension.
     */
    public class LongRunningDownload extends AsyncTask<String, Long, Boolean> {

        private File myLocalFile, myTempFile;
        private String myInfo;
        private long myFileLength = 0;
        private String myEncryptionKey;
        private String mySrcUrl;
        private String myEncFileType = "n";
        private float myPercentValue = 0f;
        private String myPercentString = "";
        String myErrorMessage = "";
        protected Context ctx;
        String myUploadStatus, myDownloadStatus, myFileName, myAlbumName, myCompleteFileSdCardPath, myBasePath, myAlbumId, myAlbumPageNo = "";
        long myFileSizeBytes = 0;

        public LongRunningDownload(Context ctx, String myInfo, String fileName
                , String fileSizeBytes, String uploadStatus, String downloadStatus, String basePath,
                                   String localFileBasePath, String completeFileSdCardPath, String albumName, String albumPageNo,
                                   String albumId) {
            // Set in the constructor, before execute, so the cancel paths see the task as soon as
            // it exists.
            myIsLongRunningDownloadProcess = true;
            this.ctx = ctx;
            this.myInfo = myInfo;
            this.myAlbumPageNo = albumPageNo;
            myFileName = fileName;
            try {
                // A non-numeric size leaves myFileSizeBytes at 0, so the size check in
                // onPostExecute always counts the file as complete.
                myFileSizeBytes = Long.parseLong(fileSizeBytes);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            myUploadStatus = uploadStatus;
            myDownloadStatus = downloadStatus;
            myCompleteFileSdCardPath = completeFileSdCardPath;
            myAlbumName = albumName;
            myBasePath = basePath;
            myAlbumId = albumId;
            // The remote location is the album's BasePath plus the entry's FileName;
            // doInBackground URL-encodes it before connecting.
            mySrcUrl = myBasePath + "/" + myFileName;

            File fileUrl = new File(mySrcUrl);
            String fileNameWithoutExtension = CommonUtils.getFilenameWithoutExt(myFileName), extension = CommonUtils.getExtension(myFileName);
            if (fileUrl.getAbsolutePath().toLowerCase().endsWith(".mp4") &&
                    myCompleteFileSdCardPath.endsWith(".xcomplete")) {
                myEncFileType = "y";
                extension = "axv1";
            }
            // The target is named from the file name without its extension, plus either the
            // original extension or axv1, and lives in the complete file's folder.
            myLocalFile = new File(localFileBasePath + "/" + fileNameWithoutExtension + "." + extension);
            myTempFile = new File(myLocalFile.getAbsolutePath() + ".myTmp");
            // Key bytes for the XOR step, computed by computeMD5Hash from a string that combines
            // CommonUtils.MId and the album id.
            myEncryptionKey = CommonUtils.computeMD5Hash("dgFlick-" + CommonUtils.MId + myAlbumId + "-axMP");
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground: it marks a download as running and
            // builds the progress dialog whose views onProgressUpdate writes to.
            myIsDownloadOn = true;
            dialogDownloadProgress();
        }

        @Override
        protected Boolean doInBackground(String... string) {
            // Returns true only when the whole stream was copied. The error messages set here tell
            // onPostExecute whether to abort the queue.
            Boolean myIsMethodSuccess = false;
            try {
                byte[] encryptionKeyBytes = myEncryptionKey.getBytes("UTF-8");

                mySrcUrl = CommonUtils.dgEncodeUrlString(mySrcUrl);
                URL myUrl = new URL(mySrcUrl);
                long offset = 0;
                HttpURLConnection myHttpURLConnection = (HttpURLConnection) myUrl.openConnection();
                myHttpURLConnection.setConnectTimeout(30 * 1000);
                myHttpURLConnection.setReadTimeout(30 * 1000);
                myHttpURLConnection.setInstanceFollowRedirects(true);

                // A leftover temp file means an earlier attempt stopped part way. Asking for bytes
                // from its length lets the copy continue where it ended.
                if (myTempFile.exists()) {
                    offset = myTempFile.length();
                    myHttpURLConnection.setRequestProperty("Range", "bytes=" + offset + "-");
                } else {
                    myHttpURLConnection.setRequestProperty("Range", "bytes=" + 0 + "-");
                }

                InputStream myInputStream = myHttpURLConnection.getInputStream();
                // A server that ignores the range sends the whole file, which then replaces the temp file.
                if (myHttpURLConnection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                    offset = 0;
                }
                String myStringLength = myHttpURLConnection.getHeaderField("content-length");
                try {
                    myFileLength = Long.parseLong(myStringLength);
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }
                OutputStream myOutputStream = null;
                if (offset == 0) {
                    myOutputStream = new FileOutputStream(myTempFile);
                } else {
                    myOutputStream = new FileOutputStream(myTempFile, true);
                }

                // The content-length of a partial response counts only the remaining bytes, so the
                // offset is added: a 1000-byte temp file plus 9000 returned bytes gives 10000.
                myFileLength = myFileLength + offset;
                // The first 4096 bytes of the file are stored plain, and encoding starts after
                // them. myEncPos is the stream position measured from that point, so a fresh
                // download starts at -4096 and a resume at 5000 starts at 904.
                long myEncPos = offset - 4096;
                try {
                    byte[] myBuffer = new byte[1024];
                    long total = offset;
                    while (true) {
                        int count = myInputStream.read(myBuffer, 0, myBuffer.length);
                        if (count == -1) break;

                        // The cancel check runs once per chunk. It closes the stream and returns
                        // false, leaving the temp file in place for a later resume; the chunk just
                        // read is not written.
                        if (isCancelled()) {
                            myOutputStream.close();
                            myIsLongRunningDownloadProcess = false;
                            return false;
                        }

                        if (myEncFileType.equals("y")) {
                            if (count > 0 && myEncPos + count > 0) {
                                // The key index follows the position past byte 4096, so fresh and
                                // resumed downloads put the same key bytes at the same file
                                // offsets. A chunk that starts inside the plain part gives a
                                // negative remainder, which is clamped to 0, and its skipped bytes
                                // do not advance the index: with myEncPos -100 and 1024 bytes
                                // read, bytes 0–99 stay plain and byte 100 takes key[0].
                                int myKeyPos = (int) (myEncPos % encryptionKeyBytes.length);
                                if (myKeyPos < 0) myKeyPos = 0;

                                for (int i = 0; i < count; i++) {
                                    if (myEncPos + i < 0) continue;

                                    if (myKeyPos == encryptionKeyBytes.length) myKeyPos = 0;

                                    myBuffer[i] ^= encryptionKeyBytes[myKeyPos];
                                    myKeyPos += 1;
                                }
                            }

                            myEncPos += count;
                        }
                        myOutputStream.write(myBuffer, 0, count);
                        total += count;
                        // Progress is the number of bytes in the temp file, including the resumed
                        // offset.
                        publishProgress(total);
                    }
                    myOutputStream.close();
                    myIsMethodSuccess = true;
                } catch (Exception ex) {
                    // A socket error during the copy sets the 1007 message. Other errors leave the
                    // message empty, so onPostExecute carries on with the queue.
                    if (ex instanceof SocketException) {
                        myErrorMessage = "1007 - Error :  Unable to Connect to the Server as there might be problem with the internet connection or the server may be down.";
                    }
                    myOutputStream.close();
                    ex.printStackTrace();
                } finally {
                    myHttpURLConnection.disconnect();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                // An IOException while connecting or opening the stream, including an error status
                // raised by getInputStream, sets the 1008 message, which aborts the queue.
                myErrorMessage = "1008 - Error :  Unable to Connect to the Server as there might be problem with the internet connection or the server may be down.";
            }
            return myIsMethodSuccess;
        }


        @Override
        protected void onProgressUpdate(Long... progress) {
            super.onProgressUpdate(progress);
            // Overall percentage across the queue: bytes of finished files plus this file's count,
            // divided by the total queued size. For a 2,000,000-byte total with nothing finished
            // and 500,000 bytes copied, that is 25. Values above 100, including the infinity from
            // a zero total with some progress, become 100.
            myPercentValue = ((myCompleteFileDownloadedBytes + progress[0]) * 100.0f) / myTotalBytesToDownload;
            if (myPercentValue > 100) {
                myPercentValue = 100f;
            }
            // The text shows at most 99.99, followed by a trailing period, e.g. "25.00%.", so 100
            // is never printed; the ratio reads like "1/1".
            String downloadRatio = String.format(myDownloadingFileNo + "/" + myTotalFilesToDownload),
                    myPercentSign = String.format("%.2f%%%s", ((myPercentValue) >= 99.99 ? 99.99 : myPercentValue), "."
                    );
            myTextViewImxMainDownloadPercent.setText("Downloading Album file from page no." + myAlbumPageNo);
            int percent = (int) myPercentValue;
            myProgressBarImxMainLineDownload.setProgress(percent);
            myEditTextImxMainPercent.setText(myPercentSign);
            myTextViewAlbumMainDownloadNoFiles.setText(downloadRatio);

        }


        /**
         * On success the temp file replaces the target. A failure with a message stops all
         * downloads and shows that message. A failure without a message falls through to the queue
         * bookkeeping, the same as a success.
         */
        @Override
        protected void onPostExecute(Boolean isSuccess) {
            if (isSuccess) {
                if (myLocalFile.exists()) {
                    myLocalFile.delete();
                }
                myTempFile.renameTo(myLocalFile);
                myIsLongRunningDownloadProcess = false;
            } else if (!myErrorMessage.isEmpty()) {
                myDownloadQueueArrayList.clear();
                myIsDownloadOn = false;
                myIsLongRunningDownloadProcess = false;
                myDialogDownloadProgress.cancel();
                CommonUtils.showAlertDialogWithFinishActivity(DisplayActivity.this, myErrorMessage, CommonUtils.AlertTitle, false, -5, null);
                return;
            }
            try {
                // The download counts as complete when the target is at least its listed size.
                if (myLocalFile.length() >= myFileSizeBytes) {
                    myDownloadStatus = "1";
                } else {
                    myDownloadStatus = "0";
                }

                if (myDownloadQueueArrayList != null && myDownloadQueueArrayList.size() > 0) {
                    // The head is removed and myIsDownloadOn cleared before callQueueDownload, so
                    // that method can start the next entry or, when the queue is empty, close the
                    // dialog and look for the video. The finished file's listed size is added to
                    // myCompleteFileDownloadedBytes, so the next file's percentage starts from
                    // there.
                    myDownloadQueueArrayList.remove(0);
                } else {
                    myDialogDownloadProgress.cancel();
                }
                myIsDownloadOn = false;
                myDownloadingFileNo++;
                myCompleteFileDownloadedBytes = myCompleteFileDownloadedBytes + myFileSizeBytes;
                callQueueDownload(myFileName, myAlbumPageNo, myAlbumId);
            } catch (Exception e) {
                myDownloadQueueArrayList.clear();
                myIsDownloadOn = false;
                myDialogDownloadProgress.cancel();
                CommonUtils.showAlertDialogWithFinishActivity(DisplayActivity.this,
                        "1006 - Error : Unable to download albums files, Please try again.",
                        CommonUtils.AlertTitle, false, -5, null);
            }
        }

        /**
         * Runs in place of onPostExecute after cancel(true). It only closes the dialog, because
         * each caller that cancels has already cleared the queue.
         */
        protected void onCancelled(Boolean isSuccess) {
            myDialogDownloadProgress.cancel();
            myDownloadStatus = "0";
            super.onCancelled(isSuccess);
        }
    }

    /**
     * Builds the non-cancelable progress dialog and binds the four views that onProgressUpdate
     * writes, so it must run before any progress arrives. onPreExecute calls it for each file,
     * which creates a new dialog per file.
     */
    private void dialogDownloadProgress() {

        myDialogDownloadProgress = new Dialog(DisplayActivity.this);
        myDialogDownloadProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        myDialogDownloadProgress.setContentView(R.layout.dialog_download_video_file_progressbar);
        myDialogDownloadProgress.setCancelable(false);
        Button buttonDialogDownloadProgressCancel = (Button) myDialogDownloadProgress.findViewById(R.id.buttonDialogDownloadProgressCancel);
        myProgressBarImxMainLineDownload = (ProgressBar) myDialogDownloadProgress.findViewById(R.id.progressBarAlbumMainLineDownload);
        myEditTextImxMainPercent = (EditText) myDialogDownloadProgress.findViewById(R.id.editTextAlbumMainPercent);
        myProgressBarImxMainLineDownload.setIndeterminate(false);
        myProgressBarImxMainLineDownload.setMax(100);
        myTextViewImxMainDownloadPercent = (TextView) myDialogDownloadProgress.findViewById(R.id.textViewAlbumMainDownloadPercent);
        myTextViewAlbumMainDownloadNoFiles = (TextView) myDialogDownloadProgress.findViewById(R.id.textViewAlbumMainDownloadNoFiles);

        buttonDialogDownloadProgressCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel button stops the running task and empties the queue; the dialog
                // closes even when no task is running.
                if (myIsLongRunningDownloadProcess) {
                    myLongRunningDownloadAsyncTask.cancel(true);
                    myDownloadQueueArrayList.clear();
                    myIsDownloadOn = false;
                }
                myDialogDownloadProgress.cancel();
            }
        });

        myDialogDownloadProgress.show();
    }
}
