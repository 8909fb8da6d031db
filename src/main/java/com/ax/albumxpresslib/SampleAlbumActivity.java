/*
 * Shows a photographer's sample album, fetching it first when needed. openSampleAlbum checks the
 * access code, sets myCompleteFilePath and then branches. If the .complete file already says
 * CompleteDownload "1", the album opens in AlbumDetailsActivity under request 101. Otherwise the
 * .complete file is deleted and LongRunningRegistrationService is started; its callback starts
 * LongRunningSampleDownload. That task reads the file list the service wrote, downloads each file,
 * rewrites the .complete file and then shows the album. myCompleteFilePath is shared by every
 * later step, so openSampleAlbum must run before any of them.
 */
package com.ax.albumxpresslib;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Opens a photographer's sample album for AlbumMainActivity (request 105): fetches it through the service into
 * SampleAlbum/<AccessCode>/, downloads its files, sets CompleteDownload "1" in its .complete file and shows it in
 * AlbumDetailsActivity; an album already complete is shown at once. AutoCloseApp is handed back to the caller.
 */
public class SampleAlbumActivity extends AppCompatActivity implements LongRunningRegistrationService.LongRunningRegistrationServiceHandler {

    /**
     * Set again on each openSampleAlbum call, so picking another sample album moves all later
     * steps to that album's folder.
     */
    String myCompleteFilePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtils.setCommonVariables(this);
        CommonUtils.closeOnCrashApp(this);
        // After recreation the album screen started below is still open; its result comes to onActivityResult.
        if (savedInstanceState == null) {
            openSampleAlbum(getIntent().getStringExtra("sampleAlbumJsonString"));
        }
    }

    // The sample album entry is {"AccessCode":..., "PreviewImage":...}; its folder must lie directly in SampleAlbum
    private void openSampleAlbum(String theJsonString) {
        File lSampleAlbumBase = new File(CommonUtils.SDCardBasePath + "/SampleAlbum");
        String lAccessCode = "";
        boolean lIsSampleFolder = false;
        try {
            lAccessCode = CommonUtils.getStringFromJson(new JSONObject(theJsonString), "AccessCode", "");
            // Accepts the code only if its canonical folder sits directly inside SampleAlbum.
            // "AB12" passes. "../x" resolves outside the folder, "a/b" has SampleAlbum/a as its
            // parent, and "." resolves to SampleAlbum itself, so all three fail. An empty code
            // short-circuits, and a parse error or null string leaves the flag false.
            lIsSampleFolder = !lAccessCode.isEmpty() && new File(lSampleAlbumBase, lAccessCode).getCanonicalFile().getParentFile().equals(lSampleAlbumBase.getCanonicalFile());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!lIsSampleFolder) {
            CommonUtils.showAlertDialogWithFinishActivity(this, "9001 - Error : Unable to get sample album, Please try again.", CommonUtils.AlertTitle, true, -5, null);
            return;
        }
        // For code AB12 this is <SDCardBasePath>/SampleAlbum/AB12/AB12.complete.
        myCompleteFilePath = lSampleAlbumBase + "/" + lAccessCode + "/" + lAccessCode + ".complete";
        // Only the exact value "1" counts as complete; "0", a missing key or a missing file all
        // lead to a fresh fetch.
        if (CommonUtils.getStringFromJson(readCompleteFile(), "CompleteDownload", "").equals("1")) {
            showSampleAlbum();
        } else {
            // A part-fetched sample is fetched again, since the service never overwrites an existing .complete (8009).
            new File(myCompleteFilePath).delete();
            // This activity is passed as the Context, so its
            // LongRunningRegistrationServiceComplete receives the outcome.
            new LongRunningRegistrationService(this, "Please wait, getting sample album...", "", "", "", lAccessCode, "ZD" + CommonUtils.PublisherId, "SampleAlbum").execute();
        }
    }

    // Null when the .complete file is missing or unreadable
    private JSONObject readCompleteFile() {
        try {
            // Any failure, whether reading the file or parsing the JSON, is turned into null.
            return new JSONObject(CommonUtils.readFile(myCompleteFilePath));
        } catch (Exception e) {
            return null;
        }
    }

    // The album opens as AlbumMainActivity opens any album
    private void showSampleAlbum() {
        String lFolder = new File(myCompleteFilePath).getParent();
        AlbumData lAlbumData = new AlbumData();
        lAlbumData.basePath = CommonUtils.SDCardBasePath + "/SampleAlbum";
        lAlbumData.bookShelfUrl = lFolder + "/Shelf_400X400.dgpng";
        File lPreview = new File(lFolder + "/Shelf_700X700.dgpng");
        if (!lPreview.exists()) {
            lPreview = new File(lFolder + "/Shelf_700X700.dgjpg");
        }
        // The preview prefers the .dgpng file, falls back to the .dgjpg file, and becomes an empty
        // string when neither exists.
        lAlbumData.albumPreview = lPreview.exists() ? lPreview.getAbsolutePath() : "";
        lAlbumData.completeFilePath = myCompleteFilePath;
        // Request code 101 is the only one onActivityResult acts on.
        startActivityForResult(new Intent(this, AlbumDetailsActivity.class).putExtra("album_data", lAlbumData), 101);
    }

    @Override
    public void LongRunningRegistrationServiceComplete(boolean theSuccess, String theName, String theEmail, String theMobile, String theAccessCode, boolean theIsException,
                                                       String theMessage, String theDetailsCode, String theExpiryDate, String theCompleteFileSdCardPath, String thePhotographerId, String theHttpBasePath) {
        if (theSuccess) {
            // Of the callback's values, only the photographer id and the HTTP base path are used;
            // the download task stores both in the .complete file.
            new LongRunningSampleDownload(thePhotographerId, theHttpBasePath).execute();
        } else {
            CommonUtils.showAlertDialogWithFinishActivity(this, theMessage, CommonUtils.AlertTitle, true, -5, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, or no data (for example a back press without a result), falls
        // through to finish with no result set, which returns RESULT_CANCELED.
        if (requestCode == 101 && data != null) {
            if (data.getBooleanExtra("AutoCloseApp", false)) {
                Intent lResultIntent = new Intent();
                lResultIntent.putExtra("AutoCloseApp", true);
                setResult(RESULT_OK, lResultIntent);
            } else if (data.getBooleanExtra("downloadSampleAlbum", false)) {
                // Another sample album was picked on the photographer's page of this one.
                openSampleAlbum(data.getStringExtra("sampleAlbumJsonString"));
                return;
            }
        }
        finish();
    }

    // Downloads every file the .complete lists from the album's service folder into its SampleAlbum folder
    private class LongRunningSampleDownload extends AsyncTask<Void, String, Boolean> {
        /**
         * Created when the task is constructed, which happens in the service callback.
         */
        ProgressDialog myProgressDialog = new ProgressDialog(SampleAlbumActivity.this, ProgressDialog.THEME_HOLO_DARK);
        String myPhotographerId;
        String myHttpBasePath;

        LongRunningSampleDownload(String thePhotographerId, String theHttpBasePath) {
            myPhotographerId = thePhotographerId;
            myHttpBasePath = theHttpBasePath;
        }

        @Override
        protected void onPreExecute() {
            myProgressDialog.setMessage("Please wait, downloading sample album...");
            myProgressDialog.setCancelable(false);
            myProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... theParams) {
            // The .complete file written by the registration service supplies the Files list. If
            // that file cannot be read, getJSONArray fails inside the try and the task returns
            // false.
            JSONObject lJsonObject = readCompleteFile();
            String lFolder = new File(myCompleteFilePath).getParent();
            // Starts as "1" and becomes "0" on the first failed file. The loop keeps going, so the
            // other files are still fetched and each success is marked Downloaded "1".
            String lComplete = "1";
            try {
                CommonUtils.putStringToJson(lJsonObject, "PhotographerId", myPhotographerId);
                CommonUtils.putStringToJson(lJsonObject, "BasePath", myHttpBasePath);
                JSONArray lFiles = lJsonObject.getJSONArray("Files");
                for (int i = 0; i < lFiles.length(); i++) {
                    JSONObject lFileJsonObject = lFiles.getJSONObject(i);
                    String lFileName = CommonUtils.getStringFromJson(lFileJsonObject, "FileName", "");
                    // With three files the dialog shows "Downloading file 1/3", then 2/3 and 3/3.
                    publishProgress("Downloading file " + (i + 1) + "/" + lFiles.length());
                    if (CommonUtils.downloadFile(CommonUtils.dgEncodeUrlString(myHttpBasePath + "/" + lFileName), lFolder + "/" + lFileName)) {
                        CommonUtils.putStringToJson(lFileJsonObject, "Downloaded", "1");
                    } else {
                        lComplete = "0";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            // Written even after a failure, so the file records which entries arrived. Because the
            // value is then not "1", the next open deletes the file and fetches the whole album
            // again.
            CommonUtils.putStringToJson(lJsonObject, "CompleteDownload", lComplete);
            // Success needs both the write to return 0 and every file to have downloaded.
            return CommonUtils.writeFileToSDCard(lJsonObject.toString(), myCompleteFilePath) == 0 && lComplete.equals("1");
        }

        @Override
        protected void onProgressUpdate(String... theValues) {
            myProgressDialog.setMessage(theValues[0]);
        }

        @Override
        protected void onPostExecute(Boolean theSuccess) {
            myProgressDialog.dismiss();
            if (theSuccess) {
                showSampleAlbum();
            } else {
                CommonUtils.showAlertDialogWithFinishActivity(SampleAlbumActivity.this, "9002 - Error : Unable to download sample album files, Please try again.", CommonUtils.AlertTitle, true, -5, null);
            }
        }
    }
}
