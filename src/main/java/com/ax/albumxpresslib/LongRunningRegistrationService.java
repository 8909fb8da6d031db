/*
 * Registers an album with the server off the main thread and stores the album files on the SD
 * card. The constructor keeps the user's details and the Context, which must implement
 * LongRunningRegistrationServiceHandler. onPreExecute shows an optional progress dialog.
 * doInBackground posts the details as JSON, parses the reply, and downloads the album project
 * file, the cover image and the photographer data. onPostExecute turns the returned string into a
 * success flag and passes the gathered fields to the handler, so the handler sees the paths, codes
 * and message left by the last path that ran.
 */
package com.ax.albumxpresslib;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Properties;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONObject;

class LongRunningRegistrationService extends AsyncTask<String, String, String>
{

    /**
     * Callback the Context must implement; the constructor casts the Context to it, so any other
     * Context makes construction fail with ClassCastException.
     */
    public interface LongRunningRegistrationServiceHandler
    {
        void LongRunningRegistrationServiceComplete(boolean success, String theName, String theEmail, String theMobile,
                                                    String theAccessCode, boolean isException, String theMessage, String theResponseCode, String theExpiryDate, String theCompleteFileSdCardPath, String thePhotographerId, String thePlayHttpSourcePath);
    }

    /**
     * Set only in onPostExecute, when the result is null, which covers a non-200 status,
     * connection and parse errors and failed downloads, as opposed to a ResponseType returned by
     * the server.
     */
    private boolean myServiceException;

    /**
     * Starts as "false" and keeps that value when the server answers with a status other than 200,
     * so the handler then receives "false" as the message.
     */
    private String messageText = "false";
    protected Context ctx;
    private LongRunningRegistrationServiceHandler handler;
    protected ProgressDialog progressDlg;


    private String myName = "", myMobile = "", myEmail = "", myDetailsCode = "", myExpiryDate = "",
            myAccessCode = "";

    String myInfo = "";
    String myPlugin, myAlbumBaseFolderName;

    /**
     * info must not be null, since isEmpty is called on it; an empty info means no dialog is
     * created, and every later dialog call is skipped by the same check.
     */
    public LongRunningRegistrationService(Context context, String info, String name, String email, String mobile,
                                          String accessCode, String pluginId, String albumBaseFolderName)
    {
        ctx = context;
        myInfo = info;
        if (!myInfo.isEmpty())
        {
            progressDlg = new ProgressDialog(context, ProgressDialog.THEME_HOLO_DARK);
            progressDlg.setMessage(info);
            progressDlg.setIndeterminate(true);
            progressDlg.setCancelable(false);
        }
        myPlugin = pluginId;
        myServiceException = false;
        myMobile = mobile;
        myEmail = email;
        myName = name;
        myAccessCode = accessCode;
        myAlbumBaseFolderName = albumBaseFolderName;
        handler = (LongRunningRegistrationServiceHandler) context;
    }

    private File myFilePreference;
    private static Properties myPreferenceProperties;

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        if (!myInfo.isEmpty())
            progressDlg.show();
    }


    String myCompleteFileSdCardPath, myPhotographerId, myHttpBasePath;

    @Override
    protected String doInBackground(String... params)
    {

        // The endpoint is the service_base_path string resource with "/AxDevice.svc/Fetch"
        // appended.
        String serviceUrl = ctx.getResources().getString(R.string.service_base_path) + "/AxDevice.svc/Fetch";
        System.out.println("url:" + serviceUrl);
        StringBuilder output = new StringBuilder();
        try
        {
            URL url = new URL(serviceUrl);
            HttpURLConnection httpcon = (HttpURLConnection) url.openConnection();
            // Gives up after 20 seconds while connecting and 30 seconds while waiting for data; a
            // timeout lands in the outer catch, which picks the message.
            httpcon.setConnectTimeout(20000);
            httpcon.setReadTimeout(30000);
            httpcon.setDoOutput(true);
            httpcon.setDoInput(true);
            httpcon.setRequestProperty("Content-Type", "application/json");
            httpcon.setRequestProperty("Accept", "application/json");
            httpcon.setRequestProperty("charset", "utf-8");
            httpcon.setRequestMethod("POST");

            // Send JSON request

            String versionName = "0.0";
            // If the package lookup fails, the request carries the version "0.0".
            try
            {
                PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                versionName = pinfo.versionName;
            } catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }

            // Mobile, email, name and access code go through JSONObject.quote, which adds the
            // surrounding quotes and escapes characters such as quotes and backslashes; the other
            // values are placed between literal quotes as they are.
            String sendJSON = "{ \"Mobile\": " + JSONObject.quote(myMobile) + "," + "\"DeviceId\": \"" + CommonUtils.MId
                    + "\",\"Email\": " + JSONObject.quote(myEmail) + "," + "\"Name\": " + JSONObject.quote(myName) + "," + "\"AccessCode\": "
                    + JSONObject.quote(myAccessCode) + "," + "\"Version\": \"" + versionName + "\"," + "\"OS\": \""
                    + "ADRICARDXPRESS" + "\",\"PluginId\": \"" + myPlugin + "\"}";

            // The body must be written and the writer closed before getResponseCode, which waits
            // for the server's reply.
            OutputStreamWriter writerJSON = new OutputStreamWriter(httpcon.getOutputStream());
            writerJSON.write(sendJSON); // writing the JSON at the
            // time of send
            writerJSON.close();

            // Get Response
            int status = httpcon.getResponseCode();
            // Only status 200 is read; any other status nulls output, so the task returns null
            // with messageText still "false".
            if (status == 200)
            {
                InputStreamReader in = new InputStreamReader(httpcon.getInputStream(), "utf-8");
                BufferedReader br = new BufferedReader(in);
                String line;
                while ((line = br.readLine()) != null)
                {
                    output.append(line + "\n");
                }
                br.close();
            } else
            {
                output = null;
            }
            httpcon.disconnect();
            if (output == null)
            {
                return null;
            }

            publishProgress("Please wait, querying data from server .... ");
            try
            {
                String jsonString = output.toString();
                // A reply that is a single object is wrapped in brackets, so both "{...}" and
                // "[{...},{...}]" parse as an array and share the loop below.
                if(!jsonString.startsWith("["))
                {
                    jsonString = "["+jsonString+"]";
                }
                JSONArray jArray = new JSONArray(jsonString);
                // On the first object each branch either returns or sets an error message; after
                // an error the loop moves to the next object, and if none returns, the method
                // reaches the final return null.
                for (int k = 0; k < jArray.length(); k++)
                {
                    JSONObject jsonObj = jArray.getJSONObject(k);

                    JSONObject responseHeaderObj = jsonObj.getJSONObject("ResponseHeader");

                    String responseType = CommonUtils.getStringFromJson(responseHeaderObj, "ResponseType", "");
                    myDetailsCode = CommonUtils.getStringFromJson(responseHeaderObj, "ResponseCode", "");

                    // Only ResponseType "Success" in any case together with ResponseCode "1" leads
                    // to the downloads; "success" with "1" passes, while "Success" with "2" takes
                    // the next branch.
                    if (responseType.equalsIgnoreCase("Success") && myDetailsCode.equals("1"))
                    {
                        messageText = responseType;

                        JSONObject responseDetailObj = jsonObj.getJSONObject("ResponseDetail");

                        JSONObject contentObj = responseDetailObj.getJSONObject("Content");
                        String completeFilePath = CommonUtils.getStringFromJson(contentObj, "CompleteFile", "");
                        String previewImage = CommonUtils.getStringFromJson(contentObj, "PreviewImage", "");
                        String albumAccessCode = CommonUtils.getStringFromJson(contentObj, "AccessCode", "");
                        String albumType = CommonUtils.getStringFromJson(contentObj, "AlbumType", "");
                        // The access code from the reply becomes a folder name, so it must first
                        // resolve inside the album base folder; a failed check throws into the
                        // inner catch and gives message 8003.
                        if (!isInsideFolder(CommonUtils.SDCardBasePath + "/"+myAlbumBaseFolderName, albumAccessCode))
                            throw new IOException("Invalid album access code in response.");
                        CommonUtils.createExDirectory(albumAccessCode, ctx, CommonUtils.SDCardBasePath + "/"+myAlbumBaseFolderName);

                        URL completeFileUrl = new URL(completeFilePath);
                        File completeFile = new File(completeFileUrl.getPath());
                        String basePath = completeFile.getParent();
                        URL urlbasePath = new URL(completeFileUrl.getProtocol(), completeFileUrl.getHost(), completeFileUrl.getPort(), basePath);
                        myHttpBasePath = urlbasePath.toString();

                        String AlbumFolderSdCard = CommonUtils.SDCardBasePath + "/"+myAlbumBaseFolderName+"/" + albumAccessCode;
                        String extension = ".complete";
                        // With AlbumType "Private" the project file is saved as ".xcomplete",
                        // otherwise as ".complete"; a private album with code "AB12" gives
                        // ".../AB12/AB12.xcomplete".
                        if(albumType.equals("Private"))
                            extension = ".xcomplete";
                        myCompleteFileSdCardPath = AlbumFolderSdCard + "/" + albumAccessCode + extension;
                        File ff = new File(myCompleteFileSdCardPath);
                        // If the project file already exists, the registration stops with message
                        // 8009 and nothing is downloaded.
                        if (!ff.exists())
                        {
                            boolean completeFileSuccess = CommonUtils.downloadFile(completeFilePath, myCompleteFileSdCardPath);
                            // Runs before completeFileSuccess is checked: the downloaded file is
                            // read, AlbumType is added to its JSON, and the result of
                            // CommonUtils.getEncryptedKeyAndData is written back over the same
                            // path; a failure here is only printed and the file stays as
                            // downloaded.
                            if(albumType.equals("Private"))
                            {
                                String completeFileContent = CommonUtils.readFile(myCompleteFileSdCardPath);
                                try{
                                    JSONObject jsonCompleteObj = new JSONObject(completeFileContent);
                                    CommonUtils.putStringToJson(jsonCompleteObj, "AlbumType", albumType);
                                    completeFileContent = CommonUtils.getEncryptedKeyAndData(jsonCompleteObj.toString());
                                    CommonUtils.writeFileToSDCard(completeFileContent, myCompleteFileSdCardPath);
                                }catch (Exception e)
                                {
                                    e.printStackTrace();
                                }

                            }
                            if (completeFileSuccess)
                            {
                                // The cover is saved in the album folder under the last segment of
                                // PreviewImage, so ".../img/cover.jpg" becomes "<album
                                // folder>/cover.jpg".
                                String previewImageFilePath = AlbumFolderSdCard + "/" + new File(previewImage).getName();
                                boolean previewFileSuccess = CommonUtils.downloadFile(previewImage, previewImageFilePath);
                                if (previewFileSuccess)
                                {
                                    JSONObject photographerObj = responseDetailObj.getJSONObject("Photographer");
                                    myPhotographerId = CommonUtils.getStringFromJson(photographerObj, "PhotographerId", "");
                                    // The same containment check as for the access code, here for
                                    // the photographer id that names a folder under Photographer.
                                    if (!isInsideFolder(CommonUtils.SDCardBasePath + "/Photographer", myPhotographerId))
                                        throw new IOException("Invalid photographer id in response.");
                                    CommonUtils.createExDirectory(myPhotographerId, ctx, CommonUtils.SDCardBasePath + "/Photographer");
                                    String photoPreviewImage = CommonUtils.getStringFromJson(photographerObj, "PhotoPreview", "");
                                    File photoPreviewFile = new File(photoPreviewImage);
                                    CommonUtils.downloadFile(photoPreviewImage, CommonUtils.SDCardBasePath + "/Photographer/" + myPhotographerId + "/" + photoPreviewFile.getName());
                                    // The whole photographer object is stored as "<id>.json" in
                                    // that photographer's folder.
                                    CommonUtils.writeFileToSDCard(photographerObj.toString(), CommonUtils.SDCardBasePath + "/Photographer/" + myPhotographerId + "/" + myPhotographerId + ".json");
                                    // messageText holds the ResponseType that matched "Success",
                                    // which onPostExecute turns into success.
                                    return messageText;

                                } else
                                {
                                    // The project file goes too, so that a retry fetches the album again.
                                    ff.delete();
                                    messageText = "8001 - Error : Downloading album cover file.";
                                    myDetailsCode = "11";
                                }
                            } else
                            {
                                messageText = "8002 - Error : Downloading album project file.";
                                myDetailsCode = "11";
                            }
                        }
                        else
                        {
                            // The message names the access code the user entered, not the one in
                            // the reply.
                            messageText = "8009 - Error : Album configuration file of '" + myAccessCode + "' already exists in your list. ";
                            myDetailsCode = "11";
                        }
                    } else if (myDetailsCode.equals("2"))
                    {
                        messageText = responseType;
                        return messageText;
                    } else
                    {
                        messageText = responseType;
                        return messageText;
                    }

                }


            } catch (Exception e)
            {
                // Parse errors, missing keys, bad URLs and a failed containment check all end
                // here, and the method then reaches the final return null.
                messageText = "8003 - Error : While getting data from server.";
                e.printStackTrace();
            }


        } catch (Exception e)
        {
            // The exception type picks the message: unknown host gives 8004, connect timeout 8005,
            // socket timeout 8006 and anything else 8007.
            if (e instanceof UnknownHostException)
            {
                messageText = "8004 - Error : Unable to Connect to the Server as there might be problem with the internet connection or the server may be down, You may try again later.";
            } else if (e instanceof ConnectTimeoutException)
                messageText = "8005 - Error : While establishing connection with the server, You may try again later.";
            else if (e instanceof SocketTimeoutException)
                messageText = "8006 - Error : While getting data from the server, You may try again later.";
            else
                messageText = "8007 - Error : Unable to communicate with the server due to unexpected reason, You may try again later.";

            return null;
        }
        return null;


    }


    /**
     * Resolves both paths canonically, which follows ".." segments and symbolic links, and accepts
     * the child only if it equals the base or lies below it: with base "/sd/Albums", "AB12" gives
     * "/sd/Albums/AB12" and passes, "../x" gives "/sd/x" and fails, and "../AlbumsX" fails because
     * the prefix includes the separator.
     */
    private static boolean isInsideFolder(String baseFolder, String childName) throws IOException
    {
        String basePath = new File(baseFolder).getCanonicalPath();
        String targetPath = new File(baseFolder, childName).getCanonicalPath();
        return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    }

    @Override
    protected void onProgressUpdate(String... values)
    {
        super.onProgressUpdate(values);
        // Puts the text from publishProgress into the dialog; a single value is passed each time.
        if (!myInfo.isEmpty())
            progressDlg.setMessage(values[0]);
    }

    @Override
    protected void onPostExecute(String result)
    {
        if (!myInfo.isEmpty())
            progressDlg.dismiss();
        boolean success;

        // Only a result equal to "Success" ignoring case counts as success; a null result also
        // marks an exception, while any other non-null text, such as a ResponseType returned for
        // code "2", is a plain failure.
        if (result != null && result.equalsIgnoreCase("Success"))
            success = true;
        else
        {
            success = false;
            if (result == null)
                myServiceException = true;
        }


        // hand off the data to our parent
        handler.LongRunningRegistrationServiceComplete(success, myName, myEmail, myMobile, myAccessCode, myServiceException, messageText, myDetailsCode, myExpiryDate,myCompleteFileSdCardPath, myPhotographerId, myHttpBasePath);
    }


}
