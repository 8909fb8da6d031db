package com.ax.albumxpresslib;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background task that fetches a photographer's details from the Photographer service, writes
 * them to Photographer/<id>/<id>.json with the photo beside it (where the details screens read
 * them), and reports the id to the starting Context.
 */
class LongRunningPhotographerService extends AsyncTask<String, String, String>
{

    /**
     * The Context passed to the constructor must implement this. message is the text to show on
     * failure, jsonApiMessage the service's own ResponseType and theId the photographer id the
     * service answered for.
     */
    public interface LongRunningPhotographerServiceHandler
    {
        void LongRunningPhotographerServiceComplete(boolean isSuccess, boolean isUpdate, String message, String jsonApiMessage, String theId);
    }

    private boolean mySuccess, myUpdate;
    private String messageText = "", myJsonApiMessage = "";
    protected Context ctx;
    private LongRunningPhotographerServiceHandler handler;
    protected ProgressDialog progressDlg;

    private String myPhotographerId;
    String myInfo = "";

    /**
     * When info is empty no dialog is created, so every later dialog call checks myInfo first.
     */
    public LongRunningPhotographerService(Context context, String info, String photographerId)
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
        myPhotographerId = photographerId;
        // Throws ClassCastException unless the Context implements
        // LongRunningPhotographerServiceHandler.
        handler = (LongRunningPhotographerServiceHandler) context;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        if (!myInfo.isEmpty())
            progressDlg.show();
    }

    /**
     * Returns the text to show, or null (an exception) when no usable answer came back.
     */
    @Override
    protected String doInBackground(String... params)
    {
        if (!CommonUtils.isConnected(ctx))
        {
            messageText = "8201 - Error : No internet connection, Please connect and try again.";
            return null;
        }
        try
        {
            JSONObject lRequest = new JSONObject();
            lRequest.put("PhotographerId", myPhotographerId);
            lRequest.put("DeviceId", CommonUtils.MId);
            JSONObject lAnswer = CommonUtils.postToService(ctx, "/AxDevice.svc/Photographer", lRequest);
            if (lAnswer == null)
            {
                messageText = "8205 - Error : The server answered with an error, You may try again later.";
                return null;
            }
            JSONObject lHeader = lAnswer.getJSONObject("ResponseHeader");
            myJsonApiMessage = CommonUtils.getStringFromJson(lHeader, "ResponseType", "");
            String lResponseCode = CommonUtils.getStringFromJson(lHeader, "ResponseCode", "");
            if (!myJsonApiMessage.equalsIgnoreCase("Success") || !lResponseCode.equals("1"))
            {
                // A refusal: the service's ResponseType is the text the user sees.
                messageText = myJsonApiMessage;
                return messageText;
            }

            JSONObject lPhotographer = lAnswer.getJSONObject("ResponseDetail").getJSONObject("Photographer");
            String lId = CommonUtils.getStringFromJson(lPhotographer, "PhotographerId", "");
            // The id becomes a folder name under Photographer, so it must be a plain name, as
            // LongRunningRegistrationService also checks.
            if (lId.isEmpty() || lId.equals(".") || lId.equals("..") || !new File(lId).getName().equals(lId))
                throw new JSONException("Invalid photographer id in response.");
            String lFolder = CommonUtils.SDCardBasePath + "/Photographer/" + lId;
            CommonUtils.createExDirectory(lId, ctx, CommonUtils.SDCardBasePath + "/Photographer");
            // displayDetails looks the photo up by the file name of PhotoPreview in this folder.
            String lPhotoPreview = CommonUtils.getStringFromJson(lPhotographer, "PhotoPreview", "");
            CommonUtils.downloadFile(lPhotoPreview, lFolder + "/" + new File(lPhotoPreview).getName());
            if (CommonUtils.writeFileToSDCard(lPhotographer.toString(), lFolder + "/" + lId + ".json") != 0)
            {
                messageText = "8207 - Error : Unable to save the photographer details, Please try again.";
                return null;
            }
            myPhotographerId = lId;
            myUpdate = true;
            mySuccess = true;
            messageText = myJsonApiMessage;
            return messageText;
        } catch (Exception e)
        {
            if (e instanceof UnknownHostException || e instanceof ConnectException)
                messageText = "8202 - Error : Unable to Connect to the Server as there might be problem with the internet connection or the server may be down, You may try again later.";
            else if (e instanceof ConnectTimeoutException)
                messageText = "8203 - Error : While establishing connection with the server, You may try again later.";
            else if (e instanceof SocketTimeoutException)
                messageText = "8204 - Error : While getting data from the server, You may try again later.";
            else if (e instanceof JSONException)
                messageText = "8205 - Error : The server's answer could not be read, You may try again later.";
            else
                messageText = "8206 - Error : Unable to communicate with the server due to unexpected reason, You may try again later.";
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result)
    {
        if (!myInfo.isEmpty())
            progressDlg.dismiss();
        handler.LongRunningPhotographerServiceComplete(mySuccess, myUpdate, messageText, myJsonApiMessage, myPhotographerId);
    }
}
