package com.ax.albumxpresslib;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background task that posts an order (item, contact details, album and photographer) to the
 * PlaceOrder service and hands the service's answer to the starting Context.
 */
class LongRunningPlaceOrderService extends AsyncTask<String, String, String>
{

    /**
     * The Context passed to the constructor must implement this; messageText is the text to show,
     * the service's message on success.
     */
    public interface LongRunningPlaceOrderServiceHandler
    {
        void LongRunningPlaceOrderServiceComplete(boolean success, boolean isException, String messageText, String detailsCode);
    }

    private boolean mySuccess, myServiceException;
    private String messageText = "";
    protected Context ctx;
    private LongRunningPlaceOrderServiceHandler handler;
    protected ProgressDialog progressDlg;

    private String myOrderItem, myName, myMobile, myEmail, myPhotographerId, myAlbumId, myPlugin, myDetailsCode = "";
    String myInfo = "";

    /**
     * When info is empty no dialog is created, so every later dialog call checks myInfo first.
     */
    public LongRunningPlaceOrderService(Context context, String info, String orderItem, String name, String mobile, String email,
                                        String photographerId, String albumId, String pluginId)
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
        myOrderItem = orderItem;
        myName = name;
        myMobile = mobile;
        myEmail = email;
        myPhotographerId = photographerId;
        myAlbumId = albumId;
        myPlugin = pluginId;
        // Throws ClassCastException unless the Context implements
        // LongRunningPlaceOrderServiceHandler.
        handler = (LongRunningPlaceOrderServiceHandler) context;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        if (!myInfo.isEmpty())
            progressDlg.show();
    }

    /**
     * Returns the text to show: the service's message when it accepted the order, its own text
     * when it refused it, and null (reported as an exception) when no usable answer came back.
     */
    @Override
    protected String doInBackground(String... params)
    {
        if (!CommonUtils.isConnected(ctx))
        {
            messageText = "8101 - Error : No internet connection, Please connect and try again.";
            return null;
        }
        try
        {
            URL url = new URL(ctx.getResources().getString(R.string.service_base_path) + "/AxDevice.svc/PlaceOrder");
            HttpURLConnection httpcon = (HttpURLConnection) url.openConnection();
            httpcon.setConnectTimeout(20000);
            httpcon.setReadTimeout(30000);
            httpcon.setDoOutput(true);
            httpcon.setRequestProperty("Content-Type", "application/json");
            httpcon.setRequestProperty("Accept", "application/json");
            httpcon.setRequestMethod("POST");
            try
            {
                httpcon.connect();
            } catch (SocketTimeoutException e)
            {
                messageText = "8103 - Error : While establishing connection with the server, You may try again later.";
                return null;
            }

            JSONObject lRequest = new JSONObject();
            lRequest.put("OrderItem", myOrderItem);
            lRequest.put("Name", myName);
            lRequest.put("Mobile", myMobile);
            lRequest.put("Email", myEmail);
            lRequest.put("PhotographerId", myPhotographerId);
            lRequest.put("AlbumId", myAlbumId);
            lRequest.put("PluginId", myPlugin);
            lRequest.put("DeviceId", CommonUtils.MId);
            OutputStreamWriter lWriter = new OutputStreamWriter(httpcon.getOutputStream(), "utf-8");
            lWriter.write(lRequest.toString());
            lWriter.flush();

            int lStatus = httpcon.getResponseCode();
            if (lStatus != 200)
            {
                messageText = "8105 - Error : The server answered with status " + lStatus + ", You may try again later.";
                return null;
            }
            StringBuilder lOutput = new StringBuilder();
            BufferedReader lReader = new BufferedReader(new InputStreamReader(httpcon.getInputStream(), "utf-8"));
            String lLine;
            while ((lLine = lReader.readLine()) != null)
                lOutput.append(lLine).append("\n");
            lReader.close();

            JSONObject lAnswer = new JSONObject(lOutput.toString());
            JSONObject lHeader = lAnswer.getJSONObject("ResponseHeader");
            String lResponseType = CommonUtils.getStringFromJson(lHeader, "ResponseType", "");
            myDetailsCode = CommonUtils.getStringFromJson(lHeader, "ResponseCode", "");
            if (lResponseType.equalsIgnoreCase("Success") && myDetailsCode.equals("1"))
            {
                messageText = CommonUtils.getStringFromJson(lAnswer.getJSONObject("ResponseDetail"), "Message", lResponseType);
                mySuccess = true;
            } else
            {
                // A refusal: the service's ResponseType is the text the user sees.
                messageText = lResponseType;
            }
            return messageText;
        } catch (Exception e)
        {
            if (e instanceof UnknownHostException || e instanceof ConnectException)
                messageText = "8102 - Error : Unable to Connect to the Server as there might be problem with the internet connection or the server may be down, You may try again later.";
            else if (e instanceof SocketTimeoutException)
                messageText = "8104 - Error : While getting data from the server, You may try again later.";
            else if (e instanceof JSONException)
                messageText = "8105 - Error : The server's answer could not be read, You may try again later.";
            else
                messageText = "8106 - Error : Unable to communicate with the server due to unexpected reason, You may try again later.";
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result)
    {
        if (!myInfo.isEmpty())
            progressDlg.dismiss();
        myServiceException = result == null;
        handler.LongRunningPlaceOrderServiceComplete(mySuccess, myServiceException, messageText, myDetailsCode);
    }
}
