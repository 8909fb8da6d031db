/*
 * Plays a video in a full-screen black frame with a centred VideoView and a MediaController. The
 * result is set in onCreate, before playback starts, so every way out returns the same extras. A
 * name ending in .axv1 is first written back to plain bytes by LongRunningDecrypt into myTempFile,
 * and playVideo runs only after that task succeeds; any other file plays straight from the
 * intent's data path. onDestroy deletes myTempFile, so the plain copy exists only while this
 * activity does.
 */
package com.ax.albumxpresslib;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Plays the video file given as data. A private album's video (.axv1) is played from a decrypted
 * copy in SDCardBasePath/Temp, removed again on leaving. The result always carries
 * content_custom_data back, so AlbumDetailsActivity reopens the viewer at the video's page.
 */
public class PlayerActivity extends AppCompatActivity {

    VideoView myVideoView;
    /**
     * Stays null unless the source is .axv1. It is set before the decrypt task starts, because
     * that task writes to it and onDestroy deletes it.
     */
    File myTempFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtils.setCommonVariables(this);
        CommonUtils.closeOnCrashApp(this);

        Intent lResultIntent = new Intent();
        lResultIntent.putExtra("content_custom_data", getIntent().getStringExtra("content_custom_data"));
        lResultIntent.putExtra("AutoCloseApp", false);
        // Setting the result here means that finishing from the completion listener or from either
        // error alert needs no further result handling.
        setResult(RESULT_OK, lResultIntent);

        FrameLayout lFrameLayout = new FrameLayout(this);
        lFrameLayout.setBackgroundColor(Color.BLACK);
        myVideoView = new VideoView(this);
        // WRAP_CONTENT with CENTER gravity lets the VideoView size itself to the video, which is
        // then centred on the black frame.
        lFrameLayout.addView(myVideoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(lFrameLayout);
        myVideoView.setMediaController(new MediaController(this));
        myVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer theMediaPlayer) {
                finish();
            }
        });
        myVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer theMediaPlayer, int theWhat, int theExtra) {
                CommonUtils.showAlertDialogWithFinishActivity(PlayerActivity.this,
                        "4002 - Error : Unable to play video, Please try again.", CommonUtils.AlertTitle, true, -5, null);
                // Returning true marks the error as handled, so VideoView does not also call the
                // completion listener.
                return true;
            }
        });

        // The intent's data must be set; a null Uri throws here before any playback starts.
        File lVideoFile = new File(getIntent().getData().getPath());
        if (lVideoFile.getName().endsWith(".axv1")) {
            File lTempFolder = new File(CommonUtils.SDCardBasePath + "/Temp");
            lTempFolder.mkdirs();
            // The plain copy takes the source's name with .mp4 in place of its extension, for
            // example clip1.axv1 becomes Temp/clip1.mp4.
            myTempFile = new File(lTempFolder, CommonUtils.getFilenameWithoutExt(lVideoFile.getName()) + ".mp4");
            new LongRunningDecrypt(lVideoFile, getIntent().getStringExtra("AlbumId")).execute();
        } else {
            playVideo(lVideoFile);
        }
    }

    private void playVideo(File theVideoFile) {
        myVideoView.setVideoPath(theVideoFile.getAbsolutePath());
        myVideoView.start();
    }

    @Override
    protected void onDestroy() {
        if (myTempFile != null) {
            myTempFile.delete();
        }
        super.onDestroy();
    }

    // Undoes the XOR both LongRunningDownload classes apply after the plain 4096-byte header
    private class LongRunningDecrypt extends AsyncTask<Void, Void, Boolean> {

        private ProgressDialog myDialog;
        private File mySourceFile;
        private String myKey;

        LongRunningDecrypt(File theSourceFile, String theAlbumId) {
            mySourceFile = theSourceFile;
            // The key depends on both CommonUtils.MId and the album id, so a file decodes
            // correctly only with the same pair that was used when it was stored.
            myKey = CommonUtils.computeMD5Hash("dgFlick-" + CommonUtils.MId + theAlbumId + "-axMP");
            myDialog = new ProgressDialog(PlayerActivity.this);
        }

        @Override
        protected void onPreExecute() {
            myDialog.setMessage("Please wait..");
            myDialog.setCancelable(false);
            myDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... theParams) {
            try {
                byte[] lKeyBytes = myKey.getBytes("UTF-8");
                InputStream lInput = new FileInputStream(mySourceFile);
                OutputStream lOutput = new FileOutputStream(myTempFile);
                byte[] lBuffer = new byte[1024];
                // Starting at -4096 gives the header bytes negative positions, so they are copied
                // unchanged. With full 1024-byte reads, reads one to four cover positions -4096 to
                // -1, and the fifth read begins at position 0. Position advances by the bytes
                // actually read, so short reads keep the count correct.
                long lEncPos = -4096;
                int lCount;
                while ((lCount = lInput.read(lBuffer)) != -1) {
                    for (int i = 0; i < lCount; i++) {
                        if (lEncPos + i >= 0) {
                            // The key byte is chosen by position modulo key length, so a key of n
                            // bytes is reused every n bytes: position n+3 uses key byte 3.
                            lBuffer[i] ^= lKeyBytes[(int) ((lEncPos + i) % lKeyBytes.length)];
                        }
                    }
                    lEncPos += lCount;
                    // Only lCount bytes are written, so a short final read does not add stale
                    // bytes left in the buffer from the previous read.
                    lOutput.write(lBuffer, 0, lCount);
                }
                lInput.close();
                lOutput.close();
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean theIsSuccess) {
            myDialog.dismiss();
            if (theIsSuccess) {
                // Runs on the main thread, where the VideoView may be touched.
                playVideo(myTempFile);
            } else {
                CommonUtils.showAlertDialogWithFinishActivity(PlayerActivity.this,
                        "4001 - Error : Unable to open video, Please try again.", CommonUtils.AlertTitle, true, -5, null);
            }
        }
    }
}
