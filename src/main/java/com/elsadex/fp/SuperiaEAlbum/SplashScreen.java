/*
 * Sets this app's static CommonUtils settings, shows the app version and a splash image that
 * matches the orientation, then makes sure the runtime permissions are held. Once they are, either
 * at once or through onRequestPermissionsResult with request code 124, callAfterPermission creates
 * the app folder and waits SPLASH_TIME_OUT milliseconds on a Timer before starting
 * LongRunningSplash. That task creates folders and clears the image cache off the UI thread. When
 * it finishes, it opens AlbumMainActivity with the launching intent's data URI, but only if the
 * shared myBackClicked flag was not set by onBackPressed.
 */
package com.elsadex.fp.SuperiaEAlbum;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ax.albumxpresslib.AlbumMainActivity;
import com.ax.albumxpresslib.CommonUtils;
import com.ax.albumxpresslib.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SplashScreen extends Activity {
    boolean button_click = false;
    /**
     * Delay in milliseconds before callAfterPermission starts LongRunningSplash, so 4000 keeps the
     * splash visible for about four seconds after permissions are settled.
     */
    private static int SPLASH_TIME_OUT = 4000;
    String setting = "false";
    ProgressBar myProgressBar;
    String root_sd = "";
    /**
     * Written by onBackPressed and read in onPostExecute, so the next screen is not opened after
     * the user has already backed out of the splash.
     */
    boolean myBackClicked = false;
    JSONObject myAssetsStructureObject = null;
    private File myFilePreference;
    private static Properties myPreferenceProperties;
    TextView myTextViewLoaderSplash;
    /**
     * Stays 1 if the package lookup in onCreate fails; it is handed to LongRunningSplash.
     */
    int versionCode = 1;
    /**
     * Holds the launching intent's data URI as text, or stays empty when there is none; it is
     * forwarded to AlbumMainActivity under the "SendAlbumFileString" extra.
     */
    String myFilePath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash_screen);
        myProgressBar = (ProgressBar) findViewById(R.id.progressBar4);
        myProgressBar.setIndeterminate(true);

        myTextViewLoaderSplash = (TextView) findViewById(R.id.textViewLoaderSplash);
        // External storage root, later passed to callAfterPermission as the parent of the app
        // folder.
        root_sd = Environment.getExternalStorageDirectory().toString();

        // These static fields are assigned before any CommonUtils call in this activity, including
        // clearApplicationData below.
        CommonUtils.AppFolderName = "DgAxSuperiaEAlbum";
        CommonUtils.AdobeClientId = "";
        CommonUtils.AdobeSecretKey = "";
        CommonUtils.AlertTitle = "Superia E Album";
        CommonUtils.PreferenceFileName = "superiaealbumPreference.xml";
        CommonUtils.PublisherId = "-9595";
        CommonUtils.IsOEM = true;
        CommonUtils.IsShowRegistration = false;
        CommonUtils.IsShowOrder = true;
        CommonUtils.SendAlbumFileExtension = ".DgAlbumSuperiaEAlbum";

        CommonUtils.clearApplicationData();

        // If getPackageInfo throws NameNotFoundException, the shown version stays "0.0" and
        // versionCode stays 1.
        String versionName = "0.0";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView myTextViewSplashVersion = (TextView) findViewById(R.id.textViewSplashVersion);
        myTextViewSplashVersion.setText(versionName);

        try {
            // getData() returns null when the activity was started without a data URI, so toString
            // throws and the catch leaves myFilePath empty.
            myFilePath = getIntent().getData().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        ImageView myImageViewSplashScreen = (ImageView) findViewById(R.id.imageViewSplashScreen);
        // The orientation is stored globally and kept current by onConfigurationChanged; here it
        // only picks which splash drawable is shown.
        CommonUtils.Orientation = getResources().getConfiguration().orientation;
        if (CommonUtils.Orientation == Configuration.ORIENTATION_LANDSCAPE) {
            myImageViewSplashScreen.setImageResource(R.drawable.splash_landscap);
        } else {
            myImageViewSplashScreen.setImageResource(R.drawable.splash);
        }
        // Every path through the permission flow either reaches callAfterPermission or ends at a
        // finishing alert.
        askMarshmallowPermissions();
    }

    //region app permission for storage write and external storage
    private void askMarshmallowPermissions() {
        // permissionsList gets every missing permission, while permissionsStrings gets a readable
        // name only when addPermission returns false.
        final List<String> permissionsList = new ArrayList<String>();
        final List<String> permissionsStrings = new ArrayList<String>();

        if (!addPermission(permissionsList, android.Manifest.permission.READ_PHONE_STATE))
            permissionsStrings.add("Get Phone Status");
        if (!addPermission(permissionsList, android.Manifest.permission.READ_CONTACTS))
            permissionsStrings.add("Read Contacts");
        if (!addPermission(permissionsList, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            permissionsStrings.add("Write to storage");


        // Nothing missing continues at once; missing permissions with readable names go through an
        // OK/Cancel dialog first; otherwise the system request is made directly.
        if (permissionsList.size() > 0) {
            if (permissionsStrings.size() > 0) {
                // For example, with phone state and storage listed, the text becomes "You need to
                // grant access to Get Phone Status, Write to storage".
                String message = "You need to grant access to " + permissionsStrings.get(0);
                for (int i = 1; i < permissionsStrings.size(); i++)
                    message = message + ", " + permissionsStrings.get(i);
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Request code 124 must match the case handled in
                        // onRequestPermissionsResult, or the result falls through to super.
                        ActivityCompat.requestPermissions(SplashScreen.this, permissionsList.toArray(new String[permissionsList.size()]),
                                124);
                    }
                };
                showMessageOKCancel(message, listener);
            } else {
                ActivityCompat.requestPermissions(SplashScreen.this, permissionsList.toArray(new String[permissionsList.size()]),
                        124);
            }
        } else {
            callAfterPermission();
        }
    }

    private boolean addPermission(final List<String> permissionsList, final String permission) {
        // A missing permission is always added to the list; the method returns false only when it
        // is missing and the system says no rationale should be shown.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // Check for Rationale Option
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                return false;
        }
        return true;
    }

    private void showMessageOKCancel(final String message, final DialogInterface.OnClickListener okListener) {
        // Not cancelable, so the user has to choose; Cancel replaces the flow with an alert from
        // CommonUtils.showAlertDialogWithFinishActivity.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setCancelable(false)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CommonUtils.showAlertDialogWithFinishActivity(SplashScreen.this, "Please grant all required permissions to continue running the app. Please restart the app and allow permissions.",
                                CommonUtils.AlertTitle, true, -5, null);
                    }
                })
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 124: {
                // Each checked permission starts as granted and is overwritten only by the results
                // actually returned. Permissions this activity never requests, such as CALL_PHONE
                // or WRITE_CONTACTS, therefore pass the check below.
                final Map<String, Integer> perms = new HashMap<String, Integer>();
                // Initial
                perms.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                // Read Phone status
                perms.put(android.Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.CALL_PHONE, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.WRITE_CONTACTS, PackageManager.PERMISSION_GRANTED);

                // permissions and grantResults are parallel arrays of equal length as delivered by
                // the system.
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);

                // Every key was put above, so each get returns a non-null Integer and unboxing
                // cannot fail.
                if (perms.get(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                        && perms.get(android.Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    // All Permissions Granted
                    callAfterPermission();
                } else {// Permission Denied
                    CommonUtils.showAlertDialogWithFinishActivity(SplashScreen.this, "Please grant all required permissions to continue running the app. Please restart the app and allow permissions.",
                            CommonUtils.AlertTitle, true, -5, null);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
    }

    private void callAfterPermission() {
        // Captured by the anonymous TimerTask, which runs after this method has returned.
        String appFolderPath = root_sd;
        CommonUtils.createExDirectory(CommonUtils.AppFolderName, this, appFolderPath);
        CommonUtils.setCommonVariables(this);

        // The TimerTask runs on the Timer's own thread after the delay, and that thread is where
        // LongRunningSplash.execute is called.
        Timer myTime = new Timer();
        myTime.schedule(new TimerTask() {
            public void run() {
                new LongRunningSplash(SplashScreen.this, versionCode, appFolderPath).execute();
            }
        }, SPLASH_TIME_OUT);
    }
    //endregion

    public class LongRunningSplash extends AsyncTask<String, String, String> {
        /**
         * Holds the SplashScreen instance; it is used for folder creation and the error toast.
         */
        protected Context ctx;
        private int myVersionCode;
        private String myAppFolderPath;

        public LongRunningSplash(Context context, int versionCode, String appFolderPath) {
            ctx = context;
            myVersionCode = versionCode;
            myAppFolderPath = appFolderPath;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... aurl) {

            // Runs on the AsyncTask worker thread, after callAfterPermission has already created
            // the app folder with the same path.
            CommonUtils.createRequiredFolders(ctx, myAppFolderPath);

            // The ImageLoader points at the cacheSdCard folder under the app folder and is built
            // here only so that its cache can be cleared.
            ImageLoader imgLoader = new ImageLoader(getApplicationContext(), AlbumMainActivity.IMAGE_LOAD_FROM_FILE, 700, R.drawable.damaged_image, CommonUtils.AppFolderName + "/cacheSdCard");
            imgLoader.clearCache();

            // onPostExecute shows an error toast for "false" and proceeds to the next screen for
            // any other result.
            return "true";
        }

        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread, so the toast and startActivity are safe to call here.
            if (result.equals("false")) {
                Toast.makeText(ctx, "6001 - Error : Unable to load app file, please try again or restoring / reinstall app.", Toast.LENGTH_LONG).show();
            } else if (!myBackClicked) {
                callNextActivity();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed finishes the splash, and the flag then stops a pending onPostExecute
        // from opening AlbumMainActivity.
        myBackClicked = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps CommonUtils.Orientation in step with the device; the splash image chosen in
        // onCreate is not swapped here.
        CommonUtils.Orientation = newConfig.orientation;
    }

    void callNextActivity() {
        Intent next = new Intent(SplashScreen.this, AlbumMainActivity.class);
        next.putExtra("SendAlbumFileString", myFilePath);
        startActivity(next);
        // Finishing removes the splash from the back stack, so Back in AlbumMainActivity does not
        // return here.
        finish();
    }
}
