package com.ax.albumxpresslib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Properties;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Settings and helpers shared by every screen of the library. The String and boolean settings are
 * assigned by the app's SplashScreen before anything else runs.
 */
public class CommonUtils {

    public static String AppFolderName, AdobeClientId, AdobeSecretKey, AlertTitle, PreferenceFileName, PublisherId,
            SendAlbumFileExtension;
    public static boolean IsOEM, IsShowRegistration, IsShowOrder;
    public static int Orientation, cuBottomViewHeight;

    /**
     * The app's folder on external storage (set by setCommonVariables); albums, photographers,
     * samples, shared packages and temporary files all live under it.
     */
    public static String SDCardBasePath;

    /**
     * This device's id (set by setCommonVariables): sent to the service as DeviceId and part of
     * the key of a private album's videos, so it must not change between runs.
     */
    public static String MId;

    public static final int ALERT_DAILOG_THEME = android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;

    /** Key of the fallback device id in the preference file. */
    private static final String DEVICE_ID_PREFERENCE = "device_id";

    /** Marks the text written by getEncryptedKeyAndData. */
    private static final String ENCRYPTED_HEADER = "AXC1";

    public static void clearApplicationData() {
        AlbumXpress.getInstance().clearApplicationData();
    }

    public static void setCommonVariables(Context theContext) {
        SDCardBasePath = Environment.getExternalStorageDirectory() + "/" + AppFolderName;
        String lId = Settings.Secure.getString(theContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (lId == null || lId.isEmpty()) {
            // No platform id: a random one, kept in the preference file (which clearApplicationData keeps).
            Properties lProperties = loadPreferences(theContext);
            lId = lProperties.getProperty(DEVICE_ID_PREFERENCE, "");
            if (lId.isEmpty()) {
                lId = UUID.randomUUID().toString();
                setSettingPreference(theContext, DEVICE_ID_PREFERENCE, lId);
            }
        }
        MId = lId;
    }

    public static void createExDirectory(String theName, Context theContext, String theBasePath) {
        new File(theBasePath, theName).mkdirs();
    }

    /**
     * theAppFolderPath is the storage root the app folder was made in (see SplashScreen); the
     * folders the jobs write into are made inside AppFolderName there.
     */
    public static void createRequiredFolders(Context theContext, String theAppFolderPath) {
        String lBasePath = theAppFolderPath + "/" + AppFolderName;
        String[] lFolders = {"Album", "Photographer", "SampleAlbum", "SendAlbums", "SendAlbumZip", "Temp"};
        for (String lFolder : lFolders) {
            createExDirectory(lFolder, theContext, lBasePath);
        }
    }

    /**
     * An uncaught exception on any thread finishes the activity's task and ends the process, so
     * the app closes instead of hanging.
     */
    public static void closeOnCrashApp(final Activity theActivity) {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread theThread, Throwable theThrowable) {
                theThrowable.printStackTrace();
                theActivity.finishAffinity();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
    }

    /**
     * Shows the message with an OK button. When theFinishActivity is true, OK finishes the
     * activity, first handing it theResultIntent (when given) with theResultCode.
     */
    public static void showAlertDialogWithFinishActivity(final Activity theActivity, String theMessage, String theTitle,
                                                         final boolean theFinishActivity, final int theResultCode,
                                                         final Intent theResultIntent) {
        new AlertDialog.Builder(theActivity, ALERT_DAILOG_THEME)
                .setTitle(theTitle)
                .setMessage(theMessage)
                .setCancelable(!theFinishActivity)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface theDialog, int theWhich) {
                        theDialog.dismiss();
                        if (theFinishActivity) {
                            if (theResultIntent != null) {
                                theActivity.setResult(theResultCode, theResultIntent);
                            }
                            theActivity.finish();
                        }
                    }
                })
                .show();
    }

    /** Returns the file's text, or "" when it can't be read (so parsing it fails with JSONException). */
    public static String readFile(String thePath) {
        try {
            return new String(readBytes(new FileInputStream(thePath)), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /** Returns 0 when the text was written, -1 otherwise. */
    public static int writeFileToSDCard(String theContent, String thePath) {
        try {
            OutputStream lOutput = new FileOutputStream(thePath);
            try {
                lOutput.write(theContent.getBytes("UTF-8"));
            } finally {
                lOutput.close();
            }
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /** Returns the asset's text, or "" when it can't be read. */
    public static String readFileFromAssets(String theName, Context theContext) {
        try {
            return new String(readBytes(theContext.getAssets().open(theName)), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /** Copies the asset theAssetName to theDestPath; theKind names the file in the log when that fails. */
    public static void copyFilefromAsset(AssetManager theAssetManager, String theAssetName, String theDestPath,
                                         String theKind) {
        try {
            InputStream lInput = theAssetManager.open(theAssetName);
            OutputStream lOutput = new FileOutputStream(theDestPath);
            try {
                copyStream(lInput, lOutput);
            } finally {
                lInput.close();
                lOutput.close();
            }
        } catch (IOException e) {
            Log.e("copyFilefromAsset", "Unable to copy " + theKind + " file " + theAssetName, e);
        }
    }

    /** Returns theDefault when the object is null or has no such key. */
    public static String getStringFromJson(JSONObject theJsonObject, String theKey, String theDefault) {
        if (theJsonObject == null || !theJsonObject.has(theKey)) {
            return theDefault;
        }
        return theJsonObject.optString(theKey, theDefault);
    }

    public static void putStringToJson(JSONObject theJsonObject, String theKey, String theValue) {
        try {
            theJsonObject.put(theKey, theValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Encrypts a private album's project text. A fresh random file key encrypts the text and is
     * itself stored encrypted with the library's key; both use AES-GCM with a random IV:
     * "AXC1:" + Base64(IV + sealed file key) + ":" + Base64(IV + sealed text).
     */
    public static String getEncryptedKeyAndData(String theData) {
        try {
            byte[] lFileKey = new byte[16];
            new SecureRandom().nextBytes(lFileKey);
            byte[] lSealedKey = seal(libraryKey(), lFileKey);
            byte[] lSealedData = seal(lFileKey, theData.getBytes("UTF-8"));
            return ENCRYPTED_HEADER + ":" + Base64.encodeToString(lSealedKey, Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(lSealedData, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to encrypt album file.", e);
        }
    }

    /** Reads a file written with getEncryptedKeyAndData; "" when it can't be read or opened. */
    public static String getDecryptData(String thePath) {
        try {
            String[] lParts = readFile(thePath).trim().split(":");
            if (lParts.length != 3 || !lParts[0].equals(ENCRYPTED_HEADER)) {
                return "";
            }
            byte[] lFileKey = open(libraryKey(), Base64.decode(lParts[1], Base64.NO_WRAP));
            return new String(open(lFileKey, Base64.decode(lParts[2], Base64.NO_WRAP)), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private static byte[] libraryKey() throws Exception {
        byte[] lHash = MessageDigest.getInstance("SHA-256").digest("com.ax.albumxpresslib:xcomplete".getBytes("UTF-8"));
        return Arrays.copyOf(lHash, 16);
    }

    private static byte[] seal(byte[] theKey, byte[] thePlain) throws Exception {
        byte[] lIv = new byte[12];
        new SecureRandom().nextBytes(lIv);
        Cipher lCipher = Cipher.getInstance("AES/GCM/NoPadding");
        lCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(theKey, "AES"), new GCMParameterSpec(128, lIv));
        byte[] lSealed = lCipher.doFinal(thePlain);
        byte[] lResult = Arrays.copyOf(lIv, lIv.length + lSealed.length);
        System.arraycopy(lSealed, 0, lResult, lIv.length, lSealed.length);
        return lResult;
    }

    private static byte[] open(byte[] theKey, byte[] theSealed) throws Exception {
        Cipher lCipher = Cipher.getInstance("AES/GCM/NoPadding");
        lCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(theKey, "AES"), new GCMParameterSpec(128, theSealed, 0, 12));
        return lCipher.doFinal(theSealed, 12, theSealed.length - 12);
    }

    /** MD5 of the UTF-8 text as 32 lowercase hex digits. */
    public static String computeMD5Hash(String theText) {
        try {
            byte[] lDigest = MessageDigest.getInstance("MD5").digest(theText.getBytes("UTF-8"));
            StringBuilder lHex = new StringBuilder();
            for (byte lByte : lDigest) {
                lHex.append(String.format("%02x", lByte & 0xff));
            }
            return lHex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Quotes spaces and other characters a URL may not hold, leaving its structure as it is. */
    public static String dgEncodeUrlString(String theUrl) {
        try {
            URL lUrl = new URL(theUrl);
            return new URI(lUrl.getProtocol(), lUrl.getUserInfo(), lUrl.getHost(), lUrl.getPort(), lUrl.getPath(),
                    lUrl.getQuery(), lUrl.getRef()).toASCIIString();
        } catch (Exception e) {
            e.printStackTrace();
            return theUrl;
        }
    }

    /** Downloads the URL into theDestPath; on failure no partial file is left behind. */
    public static boolean downloadFile(String theUrl, String theDestPath) {
        File lDestFile = new File(theDestPath);
        try {
            HttpURLConnection lConnection = (HttpURLConnection) new URL(theUrl).openConnection();
            lConnection.setConnectTimeout(30000);
            lConnection.setReadTimeout(30000);
            lConnection.setInstanceFollowRedirects(true);
            try {
                if (lConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                InputStream lInput = lConnection.getInputStream();
                OutputStream lOutput = new FileOutputStream(lDestFile);
                try {
                    copyStream(lInput, lOutput);
                } finally {
                    lInput.close();
                    lOutput.close();
                }
            } finally {
                lConnection.disconnect();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            lDestFile.delete();
            return false;
        }
    }

    /**
     * Posts theRequest as JSON to theServicePath of the album service (R.string.service_base_path)
     * and returns its answer, or null when it answers with a status other than 200. A time-out
     * while connecting comes as ConnectTimeoutException, one while reading as SocketTimeoutException.
     */
    public static JSONObject postToService(Context theContext, String theServicePath, JSONObject theRequest)
            throws IOException, JSONException {
        URL lUrl = new URL(theContext.getResources().getString(R.string.service_base_path) + theServicePath);
        HttpURLConnection lConnection = (HttpURLConnection) lUrl.openConnection();
        lConnection.setConnectTimeout(20000);
        lConnection.setReadTimeout(30000);
        lConnection.setDoOutput(true);
        lConnection.setRequestProperty("Content-Type", "application/json");
        lConnection.setRequestProperty("Accept", "application/json");
        lConnection.setRequestMethod("POST");
        try {
            lConnection.connect();
        } catch (SocketTimeoutException e) {
            throw new ConnectTimeoutException(e.getMessage());
        }
        try {
            OutputStream lOutput = lConnection.getOutputStream();
            lOutput.write(theRequest.toString().getBytes("UTF-8"));
            lOutput.close();
            if (lConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return new JSONObject(new String(readBytes(lConnection.getInputStream()), "UTF-8"));
        } finally {
            lConnection.disconnect();
        }
    }

    public static boolean isConnected(Context theContext) {
        ConnectivityManager lManager = (ConnectivityManager) theContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo lNetworkInfo = lManager.getActiveNetworkInfo();
        return lNetworkInfo != null && lNetworkInfo.isConnected();
    }

    /**
     * theDeleteSelf: the file or folder itself goes, with everything in it. Otherwise the folder
     * stays and is emptied of its files, and of its sub-folders too when theDeleteSubFolders.
     */
    public static void DeleteRecursiveFolder(File theFile, boolean theDeleteSelf, boolean theDeleteSubFolders) {
        File[] lChildren = theFile.listFiles();
        if (lChildren != null) {
            for (File lChild : lChildren) {
                if (!lChild.isDirectory()) {
                    lChild.delete();
                } else if (theDeleteSelf || theDeleteSubFolders) {
                    DeleteRecursiveFolder(lChild, true, true);
                }
            }
        }
        if (theDeleteSelf) {
            theFile.delete();
        }
    }

    /** Copies a folder with all it holds, or a single file, to theDest. */
    public static void copyDirectoryOrFile(File theSource, File theDest) throws IOException {
        if (theSource.isDirectory()) {
            if (!theDest.isDirectory() && !theDest.mkdirs()) {
                throw new IOException("Unable to create " + theDest);
            }
            String[] lChildren = theSource.list();
            if (lChildren == null) {
                throw new IOException("Unable to list " + theSource);
            }
            for (String lChild : lChildren) {
                copyDirectoryOrFile(new File(theSource, lChild), new File(theDest, lChild));
            }
        } else {
            InputStream lInput = new FileInputStream(theSource);
            try {
                OutputStream lOutput = new FileOutputStream(theDest);
                try {
                    copyStream(lInput, lOutput);
                } finally {
                    lOutput.close();
                }
            } finally {
                lInput.close();
            }
        }
    }

    public static String getFilenameWithoutExt(String theFileName) {
        int lDot = theFileName.lastIndexOf('.');
        return lDot < 0 ? theFileName : theFileName.substring(0, lDot);
    }

    /** The extension without its dot; "" when there is none. */
    public static String getExtension(String theFileName) {
        int lDot = theFileName.lastIndexOf('.');
        return lDot < 0 ? "" : theFileName.substring(lDot + 1);
    }

    /** Replaces the last occurrence of theTarget (plain text, not a pattern). */
    public static String replaceLast(String theText, String theTarget, String theReplacement) {
        int lIndex = theText.lastIndexOf(theTarget);
        if (lIndex < 0) {
            return theText;
        }
        return theText.substring(0, lIndex) + theReplacement + theText.substring(lIndex + theTarget.length());
    }

    public static int dpsToPixal(Context theContext, int theDps) {
        return Math.round(theDps * theContext.getResources().getDisplayMetrics().density);
    }

    public static int pixalToDps(Context theContext, int thePixals) {
        return Math.round(thePixals / theContext.getResources().getDisplayMetrics().density);
    }

    /** Stores the value in the preference file, keeping the values already there. */
    public static void setSettingPreference(Context theContext, String theKey, String theValue) {
        Properties lProperties = loadPreferences(theContext);
        lProperties.setProperty(theKey, theValue);
        try {
            OutputStream lOutput = new FileOutputStream(theContext.getFileStreamPath(PreferenceFileName));
            try {
                lProperties.storeToXML(lOutput, null);
            } finally {
                lOutput.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static Properties loadPreferences(Context theContext) {
        Properties lProperties = new Properties();
        File lFile = theContext.getFileStreamPath(PreferenceFileName);
        if (lFile.exists()) {
            try {
                InputStream lInput = new FileInputStream(lFile);
                try {
                    lProperties.loadFromXML(lInput);
                } finally {
                    lInput.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return lProperties;
    }

    /** Opens the share chooser with the image and the text. */
    public static void shareDefaultAndroid(Context theContext, String theImagePath, String theText) {
        Intent lIntent = new Intent(Intent.ACTION_SEND);
        lIntent.setType("image/*");
        lIntent.putExtra(Intent.EXTRA_STREAM, getUriFromFile(theContext, new File(theImagePath)));
        lIntent.putExtra(Intent.EXTRA_TEXT, theText);
        lIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        theContext.startActivity(Intent.createChooser(lIntent, "Share"));
    }

    /** A content Uri other apps may read, from the FileProvider the manifest declares. */
    public static Uri getUriFromFile(Context theContext, File theFile) {
        return FileProvider.getUriForFile(theContext, theContext.getPackageName() + ".fileprovider", theFile);
    }

    public static void sendEmail(Context theContext, String theAddress) {
        Intent lIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + theAddress));
        theContext.startActivity(Intent.createChooser(lIntent, "Send email"));
    }

    public static boolean ValidEmail(String theEmail) {
        return Patterns.EMAIL_ADDRESS.matcher(theEmail).matches();
    }

    private static byte[] readBytes(InputStream theInput) throws IOException {
        ByteArrayOutputStream lOutput = new ByteArrayOutputStream();
        try {
            copyStream(theInput, lOutput);
        } finally {
            theInput.close();
        }
        return lOutput.toByteArray();
    }

    private static void copyStream(InputStream theInput, OutputStream theOutput) throws IOException {
        byte[] lBuffer = new byte[8192];
        int lCount;
        while ((lCount = theInput.read(lBuffer)) != -1) {
            theOutput.write(lBuffer, 0, lCount);
        }
    }
}
