/*
 * Runs one order request off the UI thread. The constructor stores the order fields and, when info
 * is non-empty, builds a progress dialog that onPreExecute shows. doInBackground builds a JSON
 * request, posts it with CommonUtils.postToService and records the outcome in mySuccess,
 * messageText and myDetailsCode. onPostExecute reads those fields on the UI thread, dismisses the
 * dialog and reports to the handler.
 */
package com.ax.albumxpresslib;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.conn.ConnectTimeoutException;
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
        /**
         * detailsCode is the header's ResponseCode, or "" when no header was read; success is true
         * only for ResponseType "Success" with code "1", and isException is true when
         * doInBackground returned null.
         */
        void LongRunningPlaceOrderServiceComplete(boolean success, boolean isException, String messageText, String detailsCode);
    }

    private boolean mySuccess, myServiceException;
    private String messageText = "";
    protected Context ctx;
    private LongRunningPlaceOrderServiceHandler handler;
    protected ProgressDialog progressDlg;

    /**
     * Only myDetailsCode starts as ""; the others are all assigned in the constructor, and
     * myDetailsCode keeps "" when an early failure ends the task before the header is read.
     */
    private String myOrderItem, myName, myMobile, myEmail, myPhotographerId, myAlbumId, myPlugin, myDetailsCode = "";
    String myInfo = "";

    public LongRunningPlaceOrderService(Context context, String info, String orderItem, String name, String mobile, String email,
                                        String photographerId, String albumId, String pluginId)
    {
        ctx = context;
        myInfo = info;
        // The dialog exists only for a non-empty info, and every later use checks myInfo the same
        // way, so progressDlg is never touched while it is null.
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
        // With no active network, nothing is sent and the null result reports code 8101 as an
        // exception.
        if (!CommonUtils.isConnected(ctx))
        {
            messageText = "8101 - Error : No internet connection, Please connect and try again.";
            return null;
        }
        try
        {
            JSONObject lRequest = new JSONObject();
            lRequest.put("OrderItem", myOrderItem);
            lRequest.put("Name", myName);
            lRequest.put("Mobile", myMobile);
            lRequest.put("Email", myEmail);
            lRequest.put("PhotographerId", myPhotographerId);
            lRequest.put("AlbumId", myAlbumId);
            lRequest.put("PluginId", myPlugin);
            // CommonUtils.setCommonVariables must have run before this, since it sets MId.
            lRequest.put("DeviceId", CommonUtils.MId);
            JSONObject lAnswer = CommonUtils.postToService(ctx, "/AxDevice.svc/PlaceOrder", lRequest);
            // postToService returns null for any HTTP status other than 200.
            if (lAnswer == null)
            {
                messageText = "8105 - Error : The server answered with an error, You may try again later.";
                return null;
            }
            // getJSONObject throws JSONException when ResponseHeader is absent, which the catch
            // turns into code 8105, the same code as a non-200 answer.
            JSONObject lHeader = lAnswer.getJSONObject("ResponseHeader");
            String lResponseType = CommonUtils.getStringFromJson(lHeader, "ResponseType", "");
            myDetailsCode = CommonUtils.getStringFromJson(lHeader, "ResponseCode", "");
            if (lResponseType.equalsIgnoreCase("Success") && myDetailsCode.equals("1"))
            {
                // Falls back to ResponseType when ResponseDetail has no Message; a missing
                // ResponseDetail throws before mySuccess is set, so an accepted order is then
                // reported as an 8105 exception.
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
            // postToService turns a time-out while connecting into ConnectTimeoutException and
            // leaves a read time-out as SocketTimeoutException, so the two get codes 8103 and
            // 8104.
            if (e instanceof UnknownHostException || e instanceof ConnectException)
                messageText = "8102 - Error : Unable to Connect to the Server as there might be problem with the internet connection or the server may be down, You may try again later.";
            else if (e instanceof ConnectTimeoutException)
                messageText = "8103 - Error : While establishing connection with the server, You may try again later.";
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
        // For example, no network gives a null result and true here, while a refusal returns the
        // ResponseType text, so this is false and mySuccess stays false.
        myServiceException = result == null;
        handler.LongRunningPlaceOrderServiceComplete(mySuccess, myServiceException, messageText, myDetailsCode);
    }
}
