/*
 * Shows the details of one album passed in through the intent and launches everything the user can
 * do with it. onCreate reads the album's complete file, decrypting it when it is private
 * (.xcomplete), and reads the photographer's profile JSON from storage. It then fills the screen
 * and wires the buttons and the fragment callbacks. Viewing writes videos.json and opens
 * DisplayActivity; onActivityResult then loops between the display (request 104) and the player
 * (request 103), and passes an AutoCloseApp result back up the chain. Sharing either sends text
 * with the preview image, or copies and zips the album folder on a background task and hands the
 * zip to a share chooser. The album id, the photographer id and myAlbumData are set once in
 * onCreate and read by every later step.
 */
package com.ax.albumxpresslib;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.ax.albumxpresslib.CommonUtils.AlertTitle;
import static com.ax.albumxpresslib.CommonUtils.AppFolderName;
import static com.ax.albumxpresslib.CommonUtils.DeleteRecursiveFolder;
import static com.ax.albumxpresslib.CommonUtils.IsOEM;
import static com.ax.albumxpresslib.CommonUtils.IsShowOrder;
import static com.ax.albumxpresslib.CommonUtils.SDCardBasePath;
import static com.ax.albumxpresslib.CommonUtils.SendAlbumFileExtension;
import static com.ax.albumxpresslib.CommonUtils.copyDirectoryOrFile;
import static com.ax.albumxpresslib.CommonUtils.cuBottomViewHeight;
import static com.ax.albumxpresslib.CommonUtils.getStringFromJson;
import static com.ax.albumxpresslib.CommonUtils.putStringToJson;
import static com.ax.albumxpresslib.CommonUtils.readFileFromAssets;
import static com.ax.albumxpresslib.CommonUtils.replaceLast;
import static com.ax.albumxpresslib.CommonUtils.shareDefaultAndroid;
import static com.ax.albumxpresslib.CommonUtils.showAlertDialogWithFinishActivity;

/**
 * Receives the fragment's button callbacks. Button two opens the album normally, button three
 * opens it as a slide show, button four shares text, and button five packages the album.
 */
public class AlbumDetailsActivity extends AppCompatActivity implements ButtonsFragment.FragmentButtonClickHandler {

    /**
     * Loads the album preview and the photographer image from local files, caching them under the
     * app folder's cacheSdCard directory.
     */
    ImageLoader imageLoaderSdCard;
    /**
     * Comes from the "album_data" extra. Its completeFilePath identifies the album folder (the
     * file's parent) and marks a private album by the .xcomplete ending.
     */
    AlbumData myAlbumData;
    String myAlbumName;
    /**
     * Read from the complete file's "AlbumId". It is used in the share text, the order screen and
     * every path used for packaging.
     */
    String myAlbumId;
    String myProfileTitle;
    private Button myButtonAlbumDetailOrder;

    /**
     * Set by displayPhotographerData from the profile's "Name" and "Mobile" keys. Both stay null
     * if the profile cannot be parsed.
     */
    String myPhotographerName;
    String myPhotographerPhone;

    TextView myTextViewAlbumDetailsTitle;
    ImageView myImageViewAlbumDetailsPhotographer;
    TextView myTextViewAlbumDetailsPhotographerName;
    TextView myTextViewAlbumDetailsCompanyName;
    TextView myTextViewAlbumDetailsPleaseWait;
    TextView myTextViewAlbumDetailsPhotographyBy;
    ImageView myImageViewAlbumDetailsPreview;

    /**
     * Stays null when the complete file does not parse, and onCreate then stops before wiring any
     * listener.
     */
    JSONObject myCompleteFilesJsonObject;

    /**
     * Starts at -1, which matches no real orientation value, so the first configuration change
     * always resizes the preview.
     */
    int myCurrentOrientation = -1;

    /**
     * Both values are in dp. onOrientationChange subtracts the bottom height from the screen
     * height and never lets the preview go below the minimum.
     */
    int myMinimumPreviewHeightDP = 200;
    int myBottomViewHeightDP = 230;

    String myPhotographerId = "";

    JSONObject myPhotographerJsonObject;

    /**
     * Remembers the slide-show flag sent back by DisplayActivity, so that the display is reopened
     * in the same mode after the player returns.
     */
    boolean myIsSlideShowOn = false;

    String myGetFragmentString;
    /**
     * Staging folder for packaging. LongRunningZip copies files into it only if it already exists,
     * and passes it to DeleteRecursiveFolder after a successful share.
     */
    String mySendAlbumZipFolderPath = CommonUtils.SDCardBasePath + "/SendAlbumZip";
    File mySendAlbumZipFile = new File(mySendAlbumZipFolderPath);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_details);
        // Shared setup runs before any CommonUtils values such as SDCardBasePath or
        // cuBottomViewHeight are read below.
        CommonUtils.setCommonVariables(AlbumDetailsActivity.this);
        CommonUtils.closeOnCrashApp(this);
        Window window = this.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.activity_theam_color));
        }
        // onCreate dereferences this object straight away, so the caller must always supply the
        // "album_data" extra.
        myAlbumData = (AlbumData) getIntent().getSerializableExtra("album_data");
        imageLoaderSdCard = new ImageLoader(getApplicationContext(), AlbumMainActivity.IMAGE_LOAD_FROM_FILE, 700, R.drawable.damaged_image, AppFolderName + "/cacheSdCard");
        myTextViewAlbumDetailsTitle = (TextView) findViewById(R.id.textViewAlbumDetailsTitle);
        myImageViewAlbumDetailsPhotographer = (ImageView) findViewById(R.id.imageViewAlbumDetailsPhotographer);
        myTextViewAlbumDetailsPhotographerName = (TextView) findViewById(R.id.textViewAlbumDetailsPhotographerName);
        myTextViewAlbumDetailsCompanyName = (TextView) findViewById(R.id.textViewAlbumDetailsCompanyName);
        myTextViewAlbumDetailsPleaseWait = (TextView) findViewById(R.id.textViewAlbumDetailsPleaseWait);
        myTextViewAlbumDetailsPhotographyBy = (TextView) findViewById(R.id.textViewAlbumDetailsPhotographyBy);
        myButtonAlbumDetailOrder = (Button) findViewById(R.id.buttonAlbumDetailOrder);
        // The complete file's ending selects the reader: .xcomplete content goes through
        // getDecryptData, and any other file is read as plain text.
        String completeFilePath = myAlbumData.completeFilePath;
        String completeFileContent;
        // Private albums (.xcomplete) are stored encrypted
        if (completeFilePath.endsWith(".xcomplete")) {
            completeFileContent = CommonUtils.getDecryptData(completeFilePath);
        } else {
            completeFileContent = CommonUtils.readFile(completeFilePath);
        }
        // A parse failure is only logged. The null check below then turns it into error 2001 and
        // returns early, so no button on the screen gets a listener.
        try {
            myCompleteFilesJsonObject = new JSONObject(completeFileContent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (myCompleteFilesJsonObject == null) {
            showAlertDialogWithFinishActivity(AlbumDetailsActivity.this, "2001 - Error : Due to unexpected reason, unable to load app files, Please try again.", AlertTitle, true, -5, null);
            return;
        }
        // Each key that is missing falls back to "", so the title, the ids and the profile title
        // are never null after this point.
        myAlbumName = getStringFromJson(myCompleteFilesJsonObject, "AlbumName", "");
        myTextViewAlbumDetailsTitle.setText(myAlbumName);
        myPhotographerId = getStringFromJson(myCompleteFilesJsonObject, "PhotographerId", "");
        myAlbumId = getStringFromJson(myCompleteFilesJsonObject, "AlbumId", "");
        myProfileTitle = getStringFromJson(myCompleteFilesJsonObject, "ProfileTitle", "");
        // The profile title replaces the fixed "Photography By" label only when the JSON provides
        // a non-empty value.
        if (myProfileTitle.isEmpty()) {
            myTextViewAlbumDetailsPhotographyBy.setText("Photography By");
        } else {
            myTextViewAlbumDetailsPhotographyBy.setText(myProfileTitle);
        }
        // Must run after myPhotographerId is read, because it builds the profile path from that
        // id.
        displayPhotographerData();
        myImageViewAlbumDetailsPreview = (ImageView) findViewById(R.id.imageViewAlbumDetailsPreview);
        // The preview is loaded only when the album supplies a non-empty path. Otherwise the view
        // keeps its layout image.
        if (myAlbumData.albumPreview != null && !myAlbumData.albumPreview.isEmpty()) {
            imageLoaderSdCard.DisplayImage(myAlbumData.albumPreview, myImageViewAlbumDetailsPreview);
        }
        // Sizes the preview once at startup. The method measures the current display itself and
        // does not use the orientation it is passed.
        onOrientationChange(myCurrentOrientation);
        findViewById(R.id.buttonAlbumDetailsBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The know-more icon, the photographer image and the photographer name all open the same
        // profile screen under request code 100.
        findViewById(R.id.imageViewAlbumDetailsKnowMore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callPhotographerDetails();
            }
        });
        findViewById(R.id.imageViewAlbumDetailsPhotographer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callPhotographerDetails();
            }
        });
        findViewById(R.id.textViewAlbumDetailsPhotographerName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callPhotographerDetails();
            }
        });

        // The View button opens the album without a slide show. Tapping the preview, set up below,
        // opens it with one.
        findViewById(R.id.buttonAlbumDetailsView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewClick(false);
            }
        });
        findViewById(R.id.imageButtonAlbumDetailsShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        findViewById(R.id.imageButtonAlbumDetailsCall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_CALL dials the photographer's "Mobile" number directly instead of only
                // filling in the dialer.
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + myPhotographerPhone));
                startActivity(intent);
            }
        });
        findViewById(R.id.imageButtonAlbumDetailsWhatsApp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent is restricted to one package. When that app is missing, startActivity
                // throws ActivityNotFoundException and a toast with 2005 is shown instead.
                Intent whatsappIntent = new Intent();
                whatsappIntent.setPackage("com.whatsapp");
                whatsappIntent.setAction(Intent.ACTION_SEND);
                whatsappIntent.putExtra(Intent.EXTRA_TEXT, "This is my text to send.");
                whatsappIntent.setType("text/plain");
                try {
                    startActivity(whatsappIntent);
                } catch (ActivityNotFoundException anf) {
                    Toast.makeText(AlbumDetailsActivity.this, "2005 : Please install WhatsApp", Toast.LENGTH_LONG).show();
                }
            }
        });
        findViewById(R.id.imageViewAlbumDetailsPreview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewClick(true);
            }
        });
        // The global IsShowOrder flag decides whether the order button is visible at all. GONE
        // also removes its space from the layout.
        if (IsShowOrder) {
            myButtonAlbumDetailOrder.setVisibility(View.VISIBLE);
        } else {
            myButtonAlbumDetailOrder.setVisibility(View.GONE);
        }
        myButtonAlbumDetailOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order screen gets the album name, the data, the id and the photographer id
                // under the extra keys shown.
                startActivity(new Intent(AlbumDetailsActivity.this, OrderActivity.class).putExtra("album_name", myAlbumName).putExtra("album_data", myAlbumData)
                        .putExtra("AlbumId", myAlbumId).putExtra("photographerId", myPhotographerId));
            }
        });
        // The fragment container is given the shared bottom height in pixels. onOrientationChange
        // subtracts the same height when it sizes the preview.
        FrameLayout frameLayoutContainer = (FrameLayout) findViewById(R.id.frameLayoutContainer);
        ViewGroup.LayoutParams dashboardButtonLayoutParams = frameLayoutContainer.getLayoutParams();
        dashboardButtonLayoutParams.height = cuBottomViewHeight;
        frameLayoutContainer.setLayoutParams(dashboardButtonLayoutParams);
        // The fragment is added only on a fresh start. After the activity is recreated, the
        // fragment manager restores the existing fragment, and adding another would stack a
        // duplicate.
        if (savedInstanceState == null) {
            // The asset JSON is passed to ButtonsFragment as the "fragmentString" argument. From
            // it the fragment builds the buttons that call back into the methods below.
            myGetFragmentString = readFileFromAssets("AlbumDetailsFragmentJson.json", AlbumDetailsActivity.this);
            ButtonsFragment newFragment = new ButtonsFragment();
            Bundle args = new Bundle();
            args.putString("fragmentString", myGetFragmentString);
            newFragment.setArguments(args);
            getFragmentManager().beginTransaction().add(R.id.frameLayoutContainer, newFragment).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        CommonUtils.closeOnCrashApp(this);
    }

    private void callPhotographerDetails() {
        // Request code 100 is handled in onActivityResult for auto close, photographer updates and
        // sample-album downloads.
        Intent PhotographerDetailsActivityIntent = new Intent(AlbumDetailsActivity.this, PhotographerDetailsActivity.class).putExtra("photographerId", myPhotographerId);
        startActivityForResult(PhotographerDetailsActivityIntent, 100);
    }

    /**
     * Copies the preview to Temp/share.png and shares that copy. If the copy throws, filePath
     * keeps the original preview path and the share still goes ahead.
     */
    private void shareClick(String DataToShare) {
        String filePath = myAlbumData.albumPreview;
        try {
            String OutputFilePath = SDCardBasePath + "/Temp/share.png";
            copyDirectoryOrFile(new File(myAlbumData.albumPreview), new File(OutputFilePath));
            filePath = OutputFilePath;
        } catch (IOException e) {
            e.printStackTrace();
        }
        shareDefaultAndroid(AlbumDetailsActivity.this, filePath, DataToShare);
    }

    private void viewClick(boolean isSlideShowOn) {
        // The album folder is the parent of the complete file. Data.json must be present there, or
        // the album is reported corrupted with 2002.
        File completeFile = new File(myAlbumData.completeFilePath);
        String AlbumPath = completeFile.getParent();
        File DataFile = new File(AlbumPath + "/Data.json");
        if (DataFile.exists()) {
            // videos.json is rewritten before every opening. The display starts with empty PageNo
            // and VideoNo, and it returns under request 104.
            boolean isWriteSuccess = writeExistingVideoJsonFile(AlbumPath);
            if (isWriteSuccess) {
                Intent display = new Intent(AlbumDetailsActivity.this, DisplayActivity.class);
                display.putExtra("album_data", myAlbumData);
                display.putExtra("slide_show_on", isSlideShowOn);
                display.putExtra("PageNo", "");
                display.putExtra("VideoNo", "");
                startActivityForResult(display, 104);
            } else {
                CommonUtils.showAlertDialogWithFinishActivity(AlbumDetailsActivity.this, "2003 - Error : Unable to write album file, Please try again.", AlertTitle, true, -5, null);
            }
        } else {
            CommonUtils.showAlertDialogWithFinishActivity(AlbumDetailsActivity.this, "2002 - Error : Some files of this album are corrupted, Please download again.", AlertTitle, true, -5, null);
        }
    }

    // Lists the album's videos into videos.json, naming encrypted .axv1 files as .mp4
    private boolean writeExistingVideoJsonFile(String AlbumPath) {
        // Example: a folder with a.mp4, b.axv1 and c.jpg gives
        // {"Videos":[{"FileName":"a.mp4"},{"FileName":"b.mp4"}]}, in the order listFiles returns
        // them. When listFiles returns null, an empty Videos array is still written. The method
        // returns true only when writeFileToSDCard returns 0.
        boolean isWriteSuccess = false;
        JSONObject VideoJsonDataObj = new JSONObject();
        JSONArray VideoArray = new JSONArray();
        File file = new File(AlbumPath);
        File[] files = file.listFiles();
        if (files != null) {
            for (int cnt = 0; cnt < files.length; cnt++) {
                String FilePath = files[cnt].toString();
                if (FilePath.endsWith(".mp4") || FilePath.endsWith(".axv1")) {
                    File VideoFile = new File(FilePath);
                    if (VideoFile.exists()) {
                        String FileName = VideoFile.getName();
                        if (FileName.endsWith(".axv1")) {
                            // The encrypted extension is rewritten to .mp4 in the listed name
                            // only. The file on disk keeps its name.
                            FileName = replaceLast(FileName, ".axv1", ".mp4");
                        }
                        JSONObject VideoJObj = new JSONObject();
                        putStringToJson(VideoJObj, "FileName", FileName);
                        VideoArray.put(VideoJObj);
                    }
                }
            }
        }
        try {
            VideoJsonDataObj.put("Videos", VideoArray);
            String VideoJsonDataString = VideoJsonDataObj.toString();
            String VideoFilePath = AlbumPath + "/" + "videos.json";
            int result = CommonUtils.writeFileToSDCard(VideoJsonDataString, VideoFilePath);
            if (result == 0) {
                isWriteSuccess = true;
            } else {
                isWriteSuccess = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            isWriteSuccess = false;
        }
        return isWriteSuccess;
    }

    private void displayPhotographerData() {
        // For photographer id "p7", the profile is read from
        // SDCardBasePath/Photographer/p7/p7.json.
        String photographerPath = SDCardBasePath + "/Photographer/" + myPhotographerId;
        String photographerJsonFilePath = photographerPath + "/" + myPhotographerId + ".json";
        String PhotographerDataJsonString = CommonUtils.readFile(photographerJsonFilePath);
        try {
            myPhotographerJsonObject = new JSONObject(PhotographerDataJsonString);
            myPhotographerName = getStringFromJson(myPhotographerJsonObject, "Name", "");
            String companyName = getStringFromJson(myPhotographerJsonObject, "CompanyName", "");
            String photoPreview = getStringFromJson(myPhotographerJsonObject, "PhotoPreview", "");
            myPhotographerPhone = getStringFromJson(myPhotographerJsonObject, "Mobile", "");
            // Only the file name of PhotoPreview is used. The image is always loaded from the
            // photographer's own folder.
            File profileImageFile = new File(photoPreview);
            String profileImageName = profileImageFile.getName();
            String profileImagePath = SDCardBasePath + "/Photographer/" + myPhotographerId + "/" + profileImageName;
            myTextViewAlbumDetailsPhotographerName.setText(myPhotographerName);
            myTextViewAlbumDetailsCompanyName.setText(companyName);
            // Clears the cached copy first, so that a reload after photographerUpdated shows the
            // new image and not a stale cached one. A JSON failure leaves the views unchanged.
            imageLoaderSdCard.clearSingleFile(profileImagePath);
            imageLoaderSdCard.DisplayImage(profileImagePath, myImageViewAlbumDetailsPhotographer);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All three request codes first check AutoCloseApp. When it is set, this activity sets the
        // same flag as its own result and finishes, so each screen in the chain closes in turn.
        if (requestCode == 100) {
            if (data != null) {
                boolean CloseApp = data.getBooleanExtra("AutoCloseApp", false);
                if (CloseApp) {
                    Intent responseIntent = new Intent();
                    responseIntent.putExtra("AutoCloseApp", true);
                    setResult(RESULT_OK, responseIntent);
                    finish();
                    return;
                }
                // The profile screen reports an edit through photographerUpdated, and the name,
                // company and image are then reloaded.
                boolean photographerUpdated = data.getBooleanExtra("photographerUpdated", false);
                if (photographerUpdated) {
                    displayPhotographerData();
                }
                boolean downloadSampleAlbum = data.getBooleanExtra("downloadSampleAlbum", false);
                // A sample-album request is forwarded to this activity's caller together with the
                // JSON and both flags, and this screen then finishes.
                if (downloadSampleAlbum) {
                    String sampleAlbumJsonString = data.getStringExtra("sampleAlbumJsonString");
                    Intent responseIntent = new Intent();
                    responseIntent.putExtra("sampleAlbumJsonString", sampleAlbumJsonString);
                    responseIntent.putExtra("downloadSampleAlbum", downloadSampleAlbum);
                    responseIntent.putExtra("photographerUpdated", photographerUpdated);
                    setResult(RESULT_OK, responseIntent);
                    finish();
                }
            }
        } else if (requestCode == 104) {
            // The wait text is hidden whenever the display returns. It is shown again only while
            // the player is being started.
            myTextViewAlbumDetailsPleaseWait.setVisibility(View.GONE);
            if (data != null) {
                boolean CloseApp = data.getBooleanExtra("AutoCloseApp", false);
                if (CloseApp) {
                    Intent responseIntent = new Intent();
                    responseIntent.putExtra("AutoCloseApp", true);
                    setResult(RESULT_OK, responseIntent);
                    finish();
                    return;
                }
                // CompleteDownload means the display wants a file played. The page and the video
                // are packed into one custom string with "|dg|" between them, for example "3" and
                // "2" become "3|dg|2". The player's result returns under request 103.
                boolean CompleteDownload = data.getBooleanExtra("CompleteDownload", false);
                if (CompleteDownload) {
                    myTextViewAlbumDetailsPleaseWait.setVisibility(View.VISIBLE);
                    String FilePath = data.getStringExtra("FilePath");
                    String PageNo = data.getStringExtra("PageNo");
                    String VideoNo = data.getStringExtra("VideoNo");
                    String AlbumId = data.getStringExtra("AlbumId");
                    myIsSlideShowOn = data.getBooleanExtra("slide_show_on", false);
                    startActivityForResult(new Intent(AlbumDetailsActivity.this, PlayerActivity.class).setData(Uri.parse(FilePath)).putExtra("content_id", "")
                                    .putExtra("AlbumId", AlbumId)
                                    .putExtra("content_custom_data", PageNo + "|dg|" + VideoNo).putExtra("content_is_slide_show_on", myIsSlideShowOn)
                                    .putExtra("content_type", 3)
                            , 103);
                }
            }
        } else if (requestCode == 103) {
            if (data != null) {
                boolean CloseApp = data.getBooleanExtra("AutoCloseApp", false);
                if (CloseApp) {
                    Intent responseIntent = new Intent();
                    responseIntent.putExtra("AutoCloseApp", true);
                    setResult(RESULT_OK, responseIntent);
                    finish();
                    return;
                }
                String customData = data.getStringExtra("content_custom_data");
                // "3|dg|2" splits into PageNo "3" and VideoNo "2". For "3|dg|", split drops the
                // trailing empty part, so reading pageAndVideoNo[1] throws. That is caught with
                // PageNo already set to "3" and VideoNo left as "".
                String[] pageAndVideoNo = customData.split("\\|dg\\|");
                // PageNo keeps "1" only when element 0 cannot be read. VideoNo stays "" when the
                // string has no second part.
                String PageNo = "1";
                String VideoNo = "";
                try {
                    PageNo = pageAndVideoNo[0];
                    VideoNo = pageAndVideoNo[1];
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // videos.json is rewritten, then the display is reopened at the page and video the
                // player returned, in the remembered slide-show mode. The display and the player
                // keep alternating through requests 104 and 103 until a result arrives without
                // these flags.
                File completeFile = new File(myAlbumData.completeFilePath);
                String AlbumPath = completeFile.getParent();
                boolean isWriteSuccess = writeExistingVideoJsonFile(AlbumPath);
                if (isWriteSuccess) {
                    Intent display = new Intent(AlbumDetailsActivity.this, DisplayActivity.class);
                    display.putExtra("album_data", myAlbumData);
                    display.putExtra("slide_show_on", myIsSlideShowOn);
                    display.putExtra("PageNo", PageNo);
                    display.putExtra("VideoNo", VideoNo);
                    startActivityForResult(display, 104);
                } else {
                    CommonUtils.showAlertDialogWithFinishActivity(AlbumDetailsActivity.this, "2004 - Error : Unable to write album file, Please try again.", AlertTitle, true, -5, null);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Android calls this only when the activity handles the change itself. The preview is
        // resized only when the orientation really differs from the last one seen.
        if (newConfig.orientation != myCurrentOrientation) {
            myCurrentOrientation = newConfig.orientation;
            onOrientationChange(myCurrentOrientation);
        }
    }

    // Sizes the square preview to fit the screen above the bottom views, never below the minimum
    private void onOrientationChange(int orientation) {
        Point outSize = new Point();
        this.getWindowManager().getDefaultDisplay().getSize(outSize);
        int DisplayHeight = CommonUtils.pixalToDps(AlbumDetailsActivity.this, outSize.y);
        // Example: a screen 640 dp tall and 360 dp wide with a 50 dp bottom view gives
        // 640-230-50=360, and min(360,360)=360. In landscape the same screen gives 360-230-50=80,
        // which is raised to the 200 dp minimum.
        int newWidth = DisplayHeight - myBottomViewHeightDP - CommonUtils.pixalToDps(AlbumDetailsActivity.this, cuBottomViewHeight);
        // Despite its name, newHeight holds the screen width in dp. It only caps the size, so the
        // square preview never becomes wider than the screen.
        int newHeight = CommonUtils.pixalToDps(AlbumDetailsActivity.this, outSize.x);
        newWidth = Math.min(newWidth, newHeight);
        if (newWidth <= myMinimumPreviewHeightDP) {
            newWidth = myMinimumPreviewHeightDP;
        }
        ViewGroup.LayoutParams layoutParams = myImageViewAlbumDetailsPreview.getLayoutParams();
        // Height and width get the same value, which keeps the preview square.
        layoutParams.height = CommonUtils.dpsToPixal(AlbumDetailsActivity.this, newWidth);
        layoutParams.width = CommonUtils.dpsToPixal(AlbumDetailsActivity.this, newWidth);
        myImageViewAlbumDetailsPreview.setLayoutParams(layoutParams);
    }

    @Override
    public void FragmentButtonClickOneComplete(String Caller, String RowString, View v) {
    }

    /**
     * Fragment button two does the same as the View button.
     */
    @Override
    public void FragmentButtonClickTwoComplete(String Caller, String RowString, View v) {
        viewClick(false);
    }

    /**
     * Fragment button three does the same as tapping the preview, so the album opens as a slide
     * show.
     */
    @Override
    public void FragmentButtonClickThreeComplete(String Caller, String RowString, View v) {
        viewClick(true);
    }

    @Override
    public void FragmentButtonClickFourComplete(String Caller, String RowString, View v) {
        // IsOEM shortens the key wording. Example: album "Wedding" with id "A12" and no OEM gives
        // "To view my Album 'Wedding' <message>\nUse Album Key 'A12'.".
        String albumKeyTitle = " Album Key ";
        if (IsOEM) {
            albumKeyTitle = " Album ";
        }
        String DataToShare = "To view my Album '" + myAlbumName + "' " + getResources().getString(R.string.share_normal_album_message) + "\nUse" + albumKeyTitle + "'" + myAlbumId + "'.";
        // For a private album, the text tells the reader to call the photographer for the key
        // instead of showing the album id.
        if (myAlbumData.completeFilePath.endsWith(".xcomplete")) {
            DataToShare = "To view the album '" + myAlbumName + "' " + getResources().getString(R.string.share_private_album_message) + "\nYou can get" + albumKeyTitle + "by calling " + myPhotographerName + " on mobile: " + myPhotographerPhone + ".";
        }
        shareClick(DataToShare);
    }

    @Override
    public void FragmentButtonClickFiveComplete(String Caller, String RowString, View v) {
        // Private albums are never packaged. The message is shown with false passed to the alert
        // helper, whereas the album errors above pass true.
        if (myAlbumData.completeFilePath.endsWith(".xcomplete")) {
            String AlbumKeyTitle = " Album Key ";
            if (IsOEM) {
                AlbumKeyTitle = " Album ";
            }
            String MessageData = "To view the album '" + myAlbumName + "' " + getResources().getString(R.string.share_private_album_message) + "\nYou can get" + AlbumKeyTitle + "by calling " + myPhotographerName + " on mobile: " + myPhotographerPhone + ".";
            showAlertDialogWithFinishActivity(AlbumDetailsActivity.this, MessageData, AlertTitle, false, -5, null);
        } else {
            callShareToAxDialog(this);
        }
    }

    /**
     * Asks for confirmation before packaging. On continue, an existing package at
     * SendAlbums/<id><SendAlbumFileExtension> leads to the delete question first, and otherwise
     * zipping starts at once.
     */
    private void callShareToAxDialog(final Context context) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_share_to_ax);
        TextView textViewDialogShareMessage = (TextView) dialog.findViewById(R.id.textViewDialogShareMessage);
        Button buttonDialogShareAlbumCancel = (Button) dialog.findViewById(R.id.buttonDialogShareAlbumCancel);
        Button buttonDialogShareAlbumContinue = (Button) dialog.findViewById(R.id.buttonDialogShareAlbumContinue);
        textViewDialogShareMessage.setText("This will package the album '" + myAlbumName + "' to share for " + getResources().getString(R.string.app_name) + " on another device. This can take longer time depending on total file size of Album. Do you want to continue?");
        buttonDialogShareAlbumCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        buttonDialogShareAlbumContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File saveAlbumFile = new File(SDCardBasePath + "/SendAlbums/" + myAlbumId + SendAlbumFileExtension);
                if (saveAlbumFile.exists()) {
                    callDeleteShareItem(AlbumDetailsActivity.this);
                } else {
                    new LongRunningZip(AlbumDetailsActivity.this).execute();
                }
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Yes removes the SendAlbums folder before zipping. No zips anyway, and the new zip is written
     * over the same path because FileOutputStream truncates an existing file.
     */
    private void callDeleteShareItem(final Context context) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_continue_delete_share);
        TextView textViewDialogDeleteShareAlbumMessage = (TextView) dialog.findViewById(R.id.textViewDialogDeleteShareAlbumMessage);
        Button buttonDialogDeleteShareAlbumYes = (Button) dialog.findViewById(R.id.buttonDialogDeleteShareAlbumYes);
        Button buttonDialogDeleteShareAlbumNo = (Button) dialog.findViewById(R.id.buttonDialogDeleteShareAlbumNo);
        buttonDialogDeleteShareAlbumYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String SendAlbumPath = SDCardBasePath + "/SendAlbums";
                CommonUtils.DeleteRecursiveFolder(new File(SendAlbumPath), false, true);
                new LongRunningZip(AlbumDetailsActivity.this).execute();
                dialog.cancel();
            }
        });
        buttonDialogDeleteShareAlbumNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new LongRunningZip(AlbumDetailsActivity.this).execute();
                dialog.cancel();
            }
        });

        dialog.show();
    }

    // Copies the album and photographer folders into a staging folder and zips them for sharing
    private class LongRunningZip extends AsyncTask<Void, Void, Boolean> {

        /**
         * The progress dialog is created from the activity context in the constructor and
         * dismissed in onPostExecute.
         */
        private ProgressDialog dialog;
        /**
         * The output path is fixed when the task is created, so onPostExecute shares the same file
         * that doInBackground wrote.
         */
        final String sendAlbumFilePath = SDCardBasePath + "/SendAlbums/" + myAlbumId + SendAlbumFileExtension;
        /**
         * Holds the error text chosen in doInBackground, which onPostExecute shows when the result
         * is false.
         */
        private String myMessage = "";

        public LongRunningZip(Context activity) {
            dialog = new ProgressDialog(activity);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the dialog is visible for the whole
            // copy and zip.
            String msg = "Please wait while packaging Album \u2026";
            dialog.setMessage(msg);
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(final Void... args) {
            boolean result = true;
            // Example: album "A12" and photographer "p7". Album/A12 is copied to SendAlbumZip/A12,
            // and Photographer/p7 to SendAlbumZip/A12/p7. SendAlbumZip/A12 is then zipped into
            // SendAlbums/A12 plus the extension.
            String OldAlbumPath = SDCardBasePath + "/Album/" + myAlbumId;
            File OldAlbumFile = new File(OldAlbumPath);
            String OldPhotographerPath = SDCardBasePath + "/Photographer/" + myPhotographerId;
            File OldPhotographerFile = new File(OldPhotographerPath);
            String newAlbumPath = mySendAlbumZipFile + "/" + myAlbumId;
            File newAlbumFile = new File(newAlbumPath);
            String newPhotographerPath = mySendAlbumZipFile + "/" + myAlbumId + "/" + myPhotographerId;
            File newPhotographerFile = new File(newPhotographerPath);
            String SendAlbumsFolderPath = SDCardBasePath + "/SendAlbums";
            File SendAlbumsFolderFile = new File(SendAlbumsFolderPath);
            try {
                // Files are copied and zipped only if the staging root already exists; otherwise
                // the result is false with error 2007. A failed photographer copy is only logged, so
                // the album is still packaged without it. An IOException reports 2008, and any
                // other exception reports 2009.
                if (mySendAlbumZipFile.exists()) {
                    copyDirectoryOrFile(OldAlbumFile, newAlbumFile);
                    try {
                        copyDirectoryOrFile(OldPhotographerFile, newPhotographerFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The zip is built from the staging copy, so the photographer folder ends up
                    // inside the album's entries.
                    zipDir(sendAlbumFilePath, mySendAlbumZipFolderPath + "/" + myAlbumId);
                } else {
                    myMessage = "2007 - Error : Unable to copy album, Please try again.";
                    result = false;
                }
            } catch (IOException e) {
                e.printStackTrace();
                myMessage = "2008 - Error : Unable to copy album, Please try again.";
                result = false;
            } catch (Exception e) {
                myMessage = "2009 - Error : Unable to package album, Please try again.";
                result = false;
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            dialog.dismiss();
            if (success) {
                shareAlbumWithExternalSharing(sendAlbumFilePath);
                DeleteRecursiveFolder(mySendAlbumZipFile, false, true);
            } else {
                showAlertDialogWithFinishActivity(AlbumDetailsActivity.this, myMessage, AlertTitle, false, -5, null);
            }
        }
    }

    private void shareAlbumWithExternalSharing(String sendAlbumFilePath) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        File shareFile = new File(sendAlbumFilePath);
        // The Uri comes from CommonUtils.getUriFromFile. The chooser opens only if the zip file
        // exists, and it is sent with a generic application type.
        Uri shareUri = CommonUtils.getUriFromFile(AlbumDetailsActivity.this, new File(sendAlbumFilePath));
        if (shareFile.exists()) {
            sharingIntent.setType("application/*");
            sharingIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing File...");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, "Sharing File...");
            startActivity(Intent.createChooser(sharingIntent, "Share File"));
        }
    }

    //ZIP
    private static void zipDir(String zipFileName, String dir) throws Exception {
        // The stream is closed in finally even if addDir throws. The directory's absolute path
        // becomes the base removed from every entry name.
        File dirObj = new File(dir);
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFileName));
        System.out.println("Creating : " + zipFileName);
        try {
            addDir(dirObj, out, dirObj.getAbsolutePath());
        } finally {
            out.close();
        }
    }

    // Adds files recursively, with entry names relative to the given base path
    static void addDir(File dirObj, ZipOutputStream out, String addon) throws IOException {
        // Directories add no entries of their own. The recursion passes the same base, so nested
        // files keep their relative path. Example: with base /sd/SendAlbumZip/A12, the file
        // /sd/SendAlbumZip/A12/p7/p7.json becomes the entry "/p7/p7.json".
        File[] files = dirObj.listFiles();
        byte[] tmpBuf = new byte[1024];
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                addDir(files[i], out, addon);
                continue;
            }
            FileInputStream in = new FileInputStream(files[i].getAbsolutePath());
            System.out.println(" Adding: " + files[i].getAbsolutePath());
            // String.replace removes every occurrence of the base path, not only the leading one.
            String newAddOn = files[i].getAbsolutePath().replace(addon, "");
            out.putNextEntry(new ZipEntry(newAddOn));
            int len;
            // Copies in 1 KB chunks. read returns -1 at the end of the file, which ends the loop
            // before the entry is closed.
            while ((len = in.read(tmpBuf)) > 0) {
                out.write(tmpBuf, 0, len);
            }
            out.closeEntry();
            in.close();
        }
    }

}
